/*
 * Asks for a WebDAV folder name and, on Done with a non-empty name, passes it to the
 * IWebDavCreatFolderDialogAfterAction given to the constructor before the base Done handling runs.
 * The typed text is copied into _folderName when the view is destroyed and put back when the same
 * instance builds its dialog again.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;

//
// ファイル選択画面　WebDAV フォルダ作成ダイアログ
//
public class WebDavCreateFolder extends UiDialog {

	private String _folderName = null;                     // フォルダ名
	private EditText _editText;
	IWebDavCreatFolderDialogAfterAction mAction;

	/**
	 * Leaves mAction null, so Done then only goes through the base class; the framework uses this
	 * no-argument constructor when it recreates the fragment.
	 */
	public WebDavCreateFolder()
	{

	}

	public WebDavCreateFolder(IWebDavCreatFolderDialogAfterAction action)
	{
		mAction=action;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	/**
	 * ダイアログボックスの初期化
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//ユーザーが入力することがあるため
		this.enableAutoDetectTextViewMode();
		mViewId = R.layout.dialog_webdav_create_folder;
		mTitleId = R.string.Cabinet_CreateFolder_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// 変数初期化
		_editText = (EditText) dialog.findViewById(R.id.CreateFolder_EditText);

		if (_folderName != null)
			_editText.setText(_folderName);

		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The text is kept after the base call so the next onCreateDialog of this instance can
		// refill the field.
		if(_editText != null)
		{
			_folderName = _editText.getText().toString();

		}

	}

	/**
	 * ダイアログボックスの「完了」ボタンの処理
	 *
	 * @param view
	 *            ...     View
	 */
	@Override
	public void onDone(View view) {
		if (!isInputCheck()) {
			// 入力判定に引っかかったので処理は何もしない
			// 呼び出し側に影響を与えないようにする
			return;
		}

		// The action runs before super.onDone, with the name already checked to be non-empty.
		if(mAction!=null)
		{
			mAction.action(_folderName);
		}

		super.onDone(view);
	}

	/**
	 * ダイアログボックスの「キャンセル」ボタンの処理
	 *
	 * @param view
	 *            ...     View
	 */
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/**
	 * 入力判定
	 *
	 * @return trueの場合は判定OK
	 *            falseの場合は判定NG
	 */
	private boolean isInputCheck() {

		// フォルダ名取得
		_folderName = _editText.getText().toString();

		// An empty string shows an alert and keeps the dialog open; any other text, even a single
		// space, passes.
		if ((_folderName != null) && (_folderName.length() != 0)) { // 入力あり
			// 入力判定OK
			return true;
		}

		// フォルダ名が未入力の場合、アラートダイアログ表示
		CabinetUtils
				.showMsgDialog(
						getActivity(),
						getResources().getString(
								R.string.Cabinet_CreateFolder_Alert_No_Title));

		return false;
	}

	public interface IWebDavCreatFolderDialogAfterAction
	{
		void action(String name);
	}
}
