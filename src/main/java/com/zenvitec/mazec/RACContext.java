/*
 * Holds the per-language engines for one session: a config, a recognizer and its recognition
 * context, and a converter. activate builds them once from a config, setLang rebuilds them for
 * another language, and delete tears them all down, including disposing the config it was given.
 * It also hands out two synchronized, increasing id counters.
 */
package com.zenvitec.mazec;

import android.content.Context;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognizer;

public class RACContext
{
	private String				mLang = null;
	private RACConfig			mConfig = null;
	private HwRecognizer		mRecognizer = null;
	private HwRecognitionContext	mHwrContext = null;
	private ConvertEngine		mConverter = null;
	private Context 			mCtx = null;
	private boolean				mIsActive = false;
	
	private int					mConvertMethodId = 0;
	private int					mHandwritingMethodId = 0;
	
	public RACContext(Context ctx)
	{
		mCtx = ctx;
		mIsActive = false;
	}
		
	public void activate(RACConfig newConfig)
	{
		// Works only on the first call while inactive and with a non-null config; later calls are
		// ignored until delete resets mIsActive.
		if( !mIsActive ){
			if( newConfig != null ){
				// The resource directory is set before the recognizer and converter are created
				// from it.
				MazecRACLibJNI.setIMResourceDirectory(MazecIms.getInstance().getLangDicDir());
				
				mLang = newConfig.getLanguage();
				mConfig = newConfig;
				// 認識器の種別: 1 = 日本語, 4 = その他
				if(mLang.equals("ja_JP")){
					mRecognizer = HwRecognizer.createRecognizer(mCtx, 1, mLang);
				} else{
					mRecognizer = HwRecognizer.createRecognizer(mCtx, 4, mLang);
				}
				// The context is made from the recognizer just created, so the recognizer must
				// exist before this line.
				mHwrContext = mRecognizer.createContext(mConfig);
				mConverter = ConvertEngine.createConverter(mCtx, mLang);
				
				mIsActive = true;
			}
		}
	}
	
	protected void finalize()
	{
		delete();
	}
	
	public void delete()
	{
		// The context is destroyed before its recognizer, the reverse of the order they are
		// created in.
		if(mHwrContext != null){
			mRecognizer.destroyContext(mHwrContext);
			mHwrContext = null;
			mRecognizer.destroy();
			mRecognizer = null;
		}

		if(mConverter != null){
			mConverter.destroy();
			mConverter = null;
		}
		
		if(mConfig != null){
			// The config passed to activate is disposed here, so callers must not use that
			// RACConfig after delete.
			mConfig.dispose();
			mConfig = null;
		}
		
		mIsActive = false;
	}
	
	public void setLang(String newLang)
	{
		if( !isActive() ){
			return;
		}
		
		// Returns when the language is unchanged. A null newLang skips this check, tears
		// everything down, and leaves the recognizer, context and converter null.
		if( newLang != null){
			if( newLang.equals(mLang) ){
				return;
			}
		}

		if(mHwrContext != null){
			mRecognizer.destroyContext(mHwrContext);
			mHwrContext = null;
			mRecognizer.destroy();
			mRecognizer = null;
		}
		
		if(mConverter != null){
			mConverter.destroy();
			mConverter = null;
		}

		mLang = newLang;
		mConfig.setLanguage(mLang);
		
		// For example, switching from "ja_JP" to "en_US" destroys the type-1 recognizer and
		// creates a type-4 one for the new language.
		if(mLang != null){
			if(mLang.equals("ja_JP")){
				mRecognizer = HwRecognizer.createRecognizer(mCtx, 1, mLang);
			} else{
				mRecognizer = HwRecognizer.createRecognizer(mCtx, 4, mLang);
			}
			mHwrContext = mRecognizer.createContext(mConfig);
			
			mConverter = ConvertEngine.createConverter(mCtx, mLang);
		}
	}

	public String getLang()
	{
		return mLang;
	}
	
	public void changeFilter(int filter)
	{
		mConfig.setFilter(filter);
	}
	
	public RACConfig getConfig()
	{
		return mConfig;
	}
	
	public HwRecognitionContext getHwrContext()
	{
		return mHwrContext;
	}
	
	public HwRecognizer getRecognizer()
	{
		return mRecognizer;
	}
	
	public ConvertEngine getConverter()
	{
		return mConverter;
	}
	
	public boolean isActive()
	{
		return mIsActive;
	}
	
	/**
	 * Increments and returns the counter under the object lock. A caller that kept an earlier id
	 * can compare it with getConvertMethodId to see whether a newer id has been issued since.
	 */
	public synchronized int newConvertMethodId()
	{
		mConvertMethodId = mConvertMethodId + 1;
		return mConvertMethodId;
	}
	
	public synchronized int getConvertMethodId()
	{
		return mConvertMethodId;
	}
	
	public synchronized int newHandwritingMethodId()
	{
		mHandwritingMethodId = mHandwritingMethodId + 1;
		return mHandwritingMethodId;
	}
	
	public synchronized int getHandwritingMethodId()
	{
		return mHandwritingMethodId;
	}
}
