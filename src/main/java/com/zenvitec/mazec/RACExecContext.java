/*
 * Wraps one native execution handle, whose value is passed to the recognize calls. cancel forwards
 * a cancel request only while the handle is non-zero.
 */
package com.zenvitec.mazec;

public class RACExecContext
{
	private long mHandle = 0;
	
	public static native long createJNI();
	protected static native void destroyJNI(long handle);
	protected static native void cancelExecJNI(long handle);
	
	public RACExecContext()
	{
		mHandle = createJNI();
	}
	
	protected void finalize()
	{
		dispose();
	}
	
	public void dispose()
	{
		if(mHandle != 0){
			destroyJNI(mHandle);
			mHandle = 0;
		}
	}
	
	public long getHandle()
	{
		return mHandle;
	}
	
	public void cancel()
	{
		if(mHandle != 0){
			cancelExecJNI(mHandle);
		}
	}
}
