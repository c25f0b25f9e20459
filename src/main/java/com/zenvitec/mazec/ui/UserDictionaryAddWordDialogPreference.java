/*
 * Dialog for adding a word and its reading to the user dictionary of the selected input language.
 * onBindDialogView resolves the language and sets up both fields. showDialog rewires the add
 * button so the dialog closes only when addWord succeeds. addWord validates the input, checks the
 * word count, stores the word through a ConvertEngine, and notifies the inherited listeners.
 */
package com.zenvitec.mazec.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

public class UserDictionaryAddWordDialogPreference extends UpdateLangDialogPreference {

	private EditText mEditTextWord;
	private EditText mEditTextReading;
	private String mLang;

	public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDialog();
	}

	public UserDictionaryAddWordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDialog();
	}
	
	private void initDialog() {
		setDialogLayoutResource(RHelper.getResource("layout.user_dictionary_add_word_dialog"));
		setPositiveButtonText(RHelper.getResource("string.dialog_button_add"));
		setNegativeButtonText(RHelper.getResource("string.dialog_button_cancel"));
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Falls back to the default language when the saved one has no user dictionary.
		mLang = prefs.getString("input_language", MazecConfig.DEFAULT_LANG);
		if (!MazecConfig.isUserWordAvailable(mLang))
			mLang = MazecConfig.DEFAULT_LANG;

		final TextView label = (TextView) view.findViewById(RHelper.getResource("id.im_user_dict_label"));
		label.setVisibility(View.GONE);
		
		mEditTextWord = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_word"));
		// Each field is capped at 50 characters.
		mEditTextWord.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		
		mEditTextReading = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_reading"));
		mEditTextReading.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// Setting the button's own click listener after super.showDialog bypasses AlertDialog's
		// automatic dismissal. An input error therefore leaves the dialog open with the text kept.
		final Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(addWord()) {
					getDialog().dismiss();
				}
			}
		});
	}
	
	/**
	 * Returns false after showing a message if the word is empty (checked first), the reading is
	 * empty, or 2000 words are already stored. Otherwise it adds the word, releases the engine,
	 * fires the update event, and returns true.
	 */
	private boolean addWord() {
		String word = mEditTextWord.getText().toString();
		String reading = mEditTextReading.getText().toString();
		
		// -1 means no error was found.
		int errMsg = -1;
		if (word.length() == 0) {
			errMsg = RHelper.getResource("string.msg_word_not_input");
		} else if (reading.length() == 0) {
			errMsg = RHelper.getResource("string.msg_reading_not_input");
		}
		
		if (errMsg != -1) {
			new AlertDialog.Builder(getDialog().getContext())
				.setMessage(errMsg)
				.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
				.create().show();
			return false;
		}
		
		// ユーザ辞書登録個数をチェックする
		ConvertEngine converter = ConvertEngine.createConverter(getContext(), mLang);
		int userWordsNum = converter.userWords().length;
		if (userWordsNum >= 2000) {
			Context context = getDialog().getContext();
			String format = context.getResources().getString(RHelper.getResource("string.msg_too_many_user_words"));
			String msg = String.format(format, 2000);
			new AlertDialog.Builder(context)
					.setMessage(msg)
					.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
					.create().show();
			converter.destroy();
			return false;
		}
		
		converter.addUserWord(new MmjiWord(word, reading));
		converter.destroy();
		fireUpdateEvent();
		
		return true;
	}
}
