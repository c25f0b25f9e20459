/*
 * Owns one native configuration handle created in the constructor, and forwards every setter and
 * getter to the native side with that handle. dispose releases the handle once and zeroes it, and
 * finalize calls dispose as a fallback.
 */
package com.zenvitec.mazec;

public class RACConfig
{
	/**
	 * School year values run from 0 (unspecified) to 7. With a kanji recognition mode of 0 to 2,
	 * they form the two arguments of setRecognitionConfig.
	 */
	static public int SCHOOL_YEAR_UNSPECIFIED	= 0;
	static public int SCHOOL_YEAR_SHOGAKU1		= 1;
	static public int SCHOOL_YEAR_SHOGAKU2		= 2;
	static public int SCHOOL_YEAR_SHOGAKU3		= 3;
	static public int SCHOOL_YEAR_SHOGAKU4		= 4;
	static public int SCHOOL_YEAR_SHOGAKU5		= 5;
	static public int SCHOOL_YEAR_SHOGAKU6		= 6;
	static public int SCHOOL_YEAR_CHUGAKU		= 7;
	
	static public int KANJI_RECOGNITION_MODE_DEFAULT		= 0;
	static public int KANJI_RECOGNITION_MODE_ONLY_LEARNED	= 1;
	static public int KANJI_RECOGNITION_MODE_LEARNED_PRECED	= 2;
	
	/**
	 * Zero means no native object; it is the state before creation and after dispose.
	 */
	private long mHandle = 0;
	
	public static native long createJNI();
	protected static native void destroyJNI(long handle);
	protected static native void setLanguageJNI(long handle, String lang);
	protected static native String getLanguageJNi(long handle);
	protected static native void setFilterJNI(long handle, int filter);
	protected static native void setConversionEnabledJNI(long handle, boolean enabled);
	protected static native void setConversionLearningEnabledJNI(long handle, boolean enabled);
	protected static native void setRecognitionConfigJNI(long handle, int kanjiRecognitionMode, int kanjiSchoolYear);
	
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}
	
	public RACConfig()
	{
		mHandle = createJNI();
	}
	
	public void dispose()
	{
		// The zero check makes dispose idempotent, so an explicit dispose followed by finalize
		// destroys the handle only once.
		if(mHandle != 0){
			destroyJNI(mHandle);
			mHandle = 0;
		}
	}
	
	public long getHandle()
	{
		return this.mHandle;
	}
	
	public String getLanguage()
	{
		return getLanguageJNi(mHandle);
	}
	
	public void setLanguage(String lang)
	{
		setLanguageJNI(mHandle, lang);
	}
	
	public void setFilter(int filter)
	{
		setFilterJNI(mHandle, filter);
	}
	
	public void setConversionEnabled(boolean enabled)
	{
		setConversionEnabledJNI(mHandle, enabled);
	}

	public void setConversionLearningEnabled(boolean enabled)
	{
		setConversionLearningEnabledJNI(mHandle, enabled);
	}	
	
	public void setRecognitionConfig(int kanjiRecognitionMode, int kanjiSchoolYear)
	{
		setRecognitionConfigJNI(mHandle, kanjiRecognitionMode, kanjiSchoolYear);
	}
}
