/*
 * Lists the user dictionary words held by the conversion engine and lets the user edit or delete
 * each one through dialogs. updateLanguage picks the language from the default shared preferences,
 * creates a ConvertEngine for it and loads its user words into mWordList, which the list adapter
 * shows. Tapping a row opens an edit dialog: Update replaces the word in the engine, and Delete
 * asks for confirmation before removing it. After any change the list is reloaded from the engine.
 * The engine is destroyed in onPause and recreated in onResume, so it exists only while the
 * activity is in the foreground.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.ui.UserDictionaryWordListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class UserDictionaryActivity extends Activity implements LangResouceManager.Listener {
	UserDictionaryWordListAdapter mAdapter;
	ConvertEngine mConverter = null;
	/**
	 * Set each time createEditWordDialog runs, so onUpdate reads the fields of the most recently
	 * built edit dialog.
	 */
	EditText mEditWordText;
	EditText mEditWordRead;
	/**
	 * Chosen by updateLanguage and reused by onResume to recreate the engine in the same language.
	 */
	String mLang;

	// リスト
	ArrayList<MmjiWord> mWordList = new ArrayList<MmjiWord>();

	// 各画面表示時処理
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Runs before mAdapter exists, so updateWordList fills mWordList but skips
        // notifyDataSetChanged; the adapter built below wraps the already filled list.
        updateLanguage();

		// レイアウト
		setContentView(RHelper.getResource("layout.user_dictionary_word_list"));

		// ユーザ単語一覧
		final ListView lstWords = (ListView) findViewById(RHelper.getResource("id.user_dictionary_word_list"));

		// フッターレイアウト
		TextView lblFooter = (TextView) findViewById(RHelper.getResource("id.im_user_dict_label"));
		lblFooter.setVisibility(View.GONE);

		// アダプタ
		mAdapter = new UserDictionaryWordListAdapter(UserDictionaryActivity.this, mWordList);
		lstWords.setAdapter(mAdapter);

		// リスト選択
		lstWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

				// The item comes from mWordList through the adapter, and the dialog's buttons act
				// on this same object.
				MmjiWord item = (MmjiWord) ((ListView) parent).getItemAtPosition(pos);


				// ユーザ単語編集ダイアログ生成
				final AlertDialog dialog = createEditWordDialog(UserDictionaryActivity.this, item);

				// ユーザ単語編集ダイアログ表示
				dialog.show();
			}
		});

	}


	@Override
	protected void onDestroy() {
		// ベースを呼び出し
		super.onDestroy();
	}


	/*
	 * 言語を設定し入力設定の画面を更新するメソッドを呼び出す
	 */
	private void updateLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A language without user word support falls back to the default, so the engine below
		// always uses a language that has user words.
		mLang = prefs.getString("input_language", MazecConfig.DEFAULT_LANG);
		if (!MazecConfig.isUserWordAvailable(mLang)) {
			// デフォルト言語にする
			mLang = MazecConfig.DEFAULT_LANG;
		}

		// 変換エンジン生成
		mConverter = ConvertEngine.createConverter(this, mLang);

		// 変換エンジンからユーザ単語を取得
		updateWordList();
	}


	/**
	 * ポーズ
	 *
	 */
	protected void onPause() {

		// Nulling the field after destroy is what tells onResume to build a new engine; between
		// onPause and onResume mConverter is null.
		if (mConverter != null) {
			mConverter.destroy();
			mConverter = null;
		}

		super.onPause();
	}

	/**
	 * リジューム
	 *
	 */
	protected void onResume() {
		super.onResume();

		if (mConverter == null) {
			mConverter = ConvertEngine.createConverter(this, mLang);
		}
	}

	/**
	 * ユーザ単語編集ダイアログ生成
	 *
	 */
	private AlertDialog createEditWordDialog(final Context ctx, final MmjiWord data) {

		// ユーザ単語編集ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// The view is inflated without a parent because the dialog hosts it through setView.
		View view = LayoutInflater.from(ctx).inflate(RHelper.getResource("layout.user_dictionary_edit_word_dialog"), null);
		builder.setView(view);
		builder.setTitle(RHelper.getResource("string.dialog_title_edit_user_dictionary_word"));
		builder.setPositiveButton(RHelper.getResource("string.dialog_button_update"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				onUpdate(dialog, data);
			}
		});
		builder.setNeutralButton(RHelper.getResource("string.dialog_button_delete"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				onDelete(dialog, data);
			}
		});
		// A null listener means Cancel only closes the dialog and changes nothing.
		builder.setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), null);
		final AlertDialog dialog = builder.create();

		// フッターレイアウト
		TextView lblFooter = (TextView) view.findViewById(RHelper.getResource("id.im_user_dict_label"));
		lblFooter.setVisibility(View.GONE);

		// ユーザ単語
		mEditWordText = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_word"));
		// Both the word and the reading are capped at 50 characters as they are typed.
		mEditWordText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		mEditWordText.setText(data.getCandidate());

		// ユーザ読み
		mEditWordRead = (EditText) view.findViewById(RHelper.getResource("id.edit_text_user_reading"));
		mEditWordRead.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
		mEditWordRead.setText(data.getReading());

		return dialog;
	}


	/**
	 * ユーザ単語一覧更新
	 *
	 */
	private void updateWordList() {

		// Clearing first makes each call replace the list rather than append to it; with no engine
		// the list ends up empty.
		mWordList.clear();

		if (mConverter != null) {
			MmjiWord[] words = mConverter.userWords();
			mWordList.addAll(Arrays.asList(words));
		}

		// 再表示
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * ユーザ単語更新
	 *
	 */
	private void onUpdate(final DialogInterface dialog, final MmjiWord data) {

		// ユーザ単語
		String newWordText = mEditWordText.getText().toString();
		// ユーザ読み
		String newWordRead = mEditWordRead.getText().toString();



		// The word is checked before the reading, so if both are empty only the missing-word
		// message is shown.
		boolean noInput = false;
		int msgId = -1;

		if (newWordText.length() == 0) {
			noInput = true;
			msgId = RHelper.getResource("string.msg_word_not_input");

		} else if (newWordRead.length() == 0) {
			noInput = true;
			msgId = RHelper.getResource("string.msg_reading_not_input");
		}

		if (noInput) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msgId);
			builder.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null);
			AlertDialog dialog2 = builder.create();
			dialog2.show();

			// Returning here leaves the engine and the list unchanged.
			return;
		}

		dialog.dismiss();

		// ユーザ単語を更新
		mConverter.removeUserWord(data);
		mConverter.addUserWord(new MmjiWord(newWordText, newWordRead));

		// 更新
		updateWordList();
	}

	/**
	 * ユーザ単語削除
	 *
	 */
	private void onDelete(final DialogInterface parentDialog, final MmjiWord word) {

		// 確認ダイアログ表示
		String format = getString(RHelper.getResource("string.msg_confirm_delete_user_dictionary_word"));
		// The format string receives the candidate as its first argument and the reading as its
		// second.
		String str = String.format(format, word.getCandidate(), word.getReading());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		builder.setPositiveButton(RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 単語を削除
				mConverter.removeUserWord(word);

				// リスト更新
				updateWordList();

				// ダイアログを閉じる
				dialog.dismiss();
				// After a deletion both the confirmation and the edit dialog are closed, since the
				// edited word no longer exists.
				parentDialog.dismiss();
			}
		});
		builder.setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Cancel closes only the confirmation, leaving the edit dialog open.
				dialog.cancel();
			}
		});
		AlertDialog dialog2 = builder.create();
		dialog2.show();
	}

	@Override
	public void initialLanguagesInstalled() {
		// The activity unregisters itself first, then reloads the language, engine and word list.
		LangResouceManager.getInstance(this).removeListener(this);
		updateLanguage();
	}
}
