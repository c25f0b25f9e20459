/*
 * Shows the file selection screen's create-folder dialog and keeps the typed name in _folderName,
 * which callers read with getFolderName. The name is refreshed from the EditText on every Done
 * press and on pause, saved to the Bundle on state save, and put back into the field when the
 * dialog is rebuilt.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;

//
// ファイル選択画面ツールバー フォルダ作成ダイアログボックス
//
public class UiFileSelectionCreateFolder extends UiDialog {

	private String _folderName = null;                     // フォルダ名
	private EditText _editText;

	/**
	 * ダイアログボックスの初期化
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The layout and title IDs are set before super.onCreateDialog builds the dialog, and the
		// EditText lookup below depends on that layout.
		mViewId = R.layout.dialog_file_selection_create_folder;
		mTitleId = R.string.Cabinet_CreateFolder_Title;
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// 変数初期化
		_editText = (EditText)dialog.findViewById(R.id.CreateFolder_EditText);

		// 画面回転時のダイアログ再生成
		if (savedInstanceState != null) {
			// フォルダ名前
			_folderName = savedInstanceState.getString("folderName");
		}

		// Null only when nothing was saved and setFolderName was never called, which leaves the
		// field as the layout defines it. A saved name takes precedence over a preset one.
		if (_folderName != null)
			_editText.setText(_folderName);

		return dialog;
	}


	/**
	 * ダイアログボックスの「完了」ボタンの処理
	 *
	 * @param
	 *		view			...		View
	 */
	@Override
	public void onDone(View view) {
		// On failure the base onDone is skipped, so the dialog stays open and nothing is reported.
		if (!isInputCheck()) {
			// 入力判定に引っかかったので処理は何もしない
			// 呼び出し側に影響を与えないようにする
			return;
		}

		super.onDone(view);
	}


	/**
	 * ダイアログボックスの「キャンセル」ボタンの処理
	 *
	 * @param
	 *		view			...		View
	 */
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}


	/**
	 * 入力判定
	 *
	 * @return
	 *		true	...	 判定OK
	 *		false	...	 判定NG
	 */
	private boolean isInputCheck() {

		// フォルダ名取得
		_folderName = _editText.getText().toString();

		// Only the empty string fails here: a name of one space has length 1 and passes.
		if ((_folderName != null) && (_folderName.length() != 0)) {          // 入力あり
			// 入力判定OK
			return true;
		}

		// フォルダ名が未入力の場合、アラートダイアログ表示
		CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_CreateFolder_Alert_No_Title));

		return false;
	}


	/**
	 * フォルダ名取得
	 *
	 * @return
	 *		_folderName			...		フォルダ名
	 */
	public String getFolderName() {
		return _folderName;
	}


	/**
	 * フォルダ名設定
	 *
	 * @param
	 *		folderName			...		フォルダ名
	 */
	public void setFolderName(String folderName) {
		_folderName = folderName;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		outState.putString("folderName", _editText.getText().toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Copies the live text so getFolderName returns what was typed even when the dialog is
		// left without Done.
		_folderName = _editText.getText().toString();
	}


}
