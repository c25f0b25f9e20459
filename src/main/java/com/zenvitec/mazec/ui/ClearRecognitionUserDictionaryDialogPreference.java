/*
 * On a positive close, starts clearing the implicitly learned characters in the recognition user
 * dictionary of each listed language that supports recognition learning. Each clear reports back
 * through a result receiver, which posts the rest of the work to a Handler. Once every started
 * dictionary has reported, the parent's update event fires.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RecognitionUserDictionary;
import com.zenvitec.mazec.RecognizerUserDictionaryResultReceiverAdapter;

public class ClearRecognitionUserDictionaryDialogPreference extends UpdateLangDialogPreference {
	Handler mHandler;
	
	// クリア処理中のユーザー辞書の数
	int mUserRecogDictCount;

	public ClearRecognitionUserDictionaryDialogPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearRecognitionUserDictionaryDialogPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// This Handler runs its posts on this thread only after the current call returns, so
			// no decrement can happen before the loop has counted every dictionary.
			mHandler = new Handler();
			mUserRecogDictCount = 0;
			Context context = getContext();
			LangResouceManager langResourceManager = LangResouceManager.getInstance(context);
			java.util.List<String> available_langs = langResourceManager.getAvailableLanguages(true, true);
			for(String language : available_langs) {
				if(MazecConfig.isRecognitionLearningAvailable(language) == false)
				{
					continue;
				}

				final RecognitionUserDictionary recognitionUserDictionary = RecognitionUserDictionary.create(language, context);
				mUserRecogDictCount++;
			    recognitionUserDictionary.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
			        @Override
			        public void clearImplicitLearnCharsResult(final RecognitionUserDictionary sender, int result) {
			        	// ハンドラに投げて後で実行する
			        	mHandler.postDelayed(new Runnable(){
			        		@Override
			        		public void run() {
								sender.dispose();
								// The dictionary is disposed before the count drops, and
								// fireUpdateEvent runs when the last one reports, e.g. the third
								// of three. If no language qualifies, it never runs.
								mUserRecogDictCount--;
								if(mUserRecogDictCount <= 0) {
									fireUpdateEvent();
								}			        			
			        		}
			        	}, 0);
			        }
			    });
			    recognitionUserDictionary.clearImplicitLearnChars();
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
