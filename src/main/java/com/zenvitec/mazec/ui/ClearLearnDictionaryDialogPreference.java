/*
 * On a positive close, clears the learned words of a converter for each language the language
 * resource manager lists. Each converter is created only for this clear and destroyed right after
 * it. Nothing happens on cancel.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.converter.ConvertEngine;

public class ClearLearnDictionaryDialogPreference extends DialogPreference {

	public ClearLearnDictionaryDialogPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearLearnDictionaryDialogPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			Context context = getContext();
			LangResouceManager langResourceManager = LangResouceManager.getInstance(context);
			java.util.List<String> available_langs = langResourceManager.getAvailableLanguages(true, true);
			for(String language : available_langs) {
				ConvertEngine convertEngine = ConvertEngine.createConverter(getContext(), language);
				// createConverter can return null for a language, and that language is skipped
				// without clearing.
				if(convertEngine != null) {
					convertEngine.clearLearnWords();
					convertEngine.destroy();
				}
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
