/*
 * Defines a dialog that renames a document. It shows the current title with the creation and
 * update times, validates the entry on Done, stores a changed title through the drive's document
 * manager, then notifies media upload and logs the operation. State survives dialog recreation
 * through TitleEditParam. onCreateDialog loads the param from the saved bundle when there is one;
 * otherwise it reads the document metadata. Either way it refills _param at the end, so
 * onSaveInstanceState always has the ids, the original title and the latest typed text.
 * _defaultTitle holds the title as it was before editing and is what onDone compares against to
 * detect a change.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.DvmDocumentManagerResult;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.media.MediaUploadManager2;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiTextView;

import java.text.DateFormat;
import java.util.Date;

public class TitleEdit extends UiDialog {
	private String _docId;
	private String _driveId;

	private String _defaultTitle;		// 変更前のタイトル
	private EditText _editText;
	/**
	 * Key under which _param is saved and restored.
	 */
	public static String TAG = "TitleEditParam";

	public static class TitleEditParam
		implements Parcelable
	{
		/**
		 * Set to true once onCreateDialog has filled the param. A restored param with this flag
		 * makes the dialog reuse the saved ids and titles instead of re-reading metadata.
		 */
		public boolean isReadFlg;

		public String docID;
		public String driveID;
		public String title;
		public String defaultTitle;

		public TitleEditParam()	{
			isReadFlg = false;
		}

		/**
		 * Read order must match writeToParcel exactly: flag, title, docID, driveID, then
		 * defaultTitle. The flag travels as a one-element boolean array.
		 */
		public TitleEditParam(Parcel in) {
			boolean[] flg = new boolean[1];

			in.readBooleanArray(flg);
			isReadFlg = flg[0];

			title = in.readString();
			docID = in.readString();
			driveID = in.readString();
			defaultTitle = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			boolean flg[] = new boolean[1];

			flg[0] = isReadFlg;

			dest.writeBooleanArray(flg);

			dest.writeString(title);
			dest.writeString(docID);
			dest.writeString(driveID);
			dest.writeString(defaultTitle);
		}

		public static final Parcelable.Creator<TitleEditParam> CREATOR
		= new Parcelable.Creator<TitleEditParam>() {

			@Override
			public TitleEditParam createFromParcel(Parcel source) {
				return new TitleEditParam(source);
			}

			@Override
			public TitleEditParam[] newArray(int size) {
				return new TitleEditParam[size];
			}
		};
	}

	/** 画面描画用パラメータ */
	public TitleEditParam _param = new TitleEditParam();

	/**
	 * 引数無しのコンストラクタはAndroidのリフレクションを用いたオブジェクト生成時に必要とされる
	 */
	public TitleEdit() {}

	/**
	 * These ids are used only on first creation. After recreation they are taken from the restored
	 * _param.
	 */
	public TitleEdit(String docId, String driveId) {
		_docId = docId;
		_driveId = driveId;
	}

	// 指定した日時をローカライズ形式の文字列に変換する
	private String getDateString(Date aTimeStamp) {
		final Context context = CmUtils.getApplicationContext();
		final DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		final DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
		// Joins the user's locale date format and time format with a single space.
		return df.format(aTimeStamp) + " " + tf.format(aTimeStamp);
	}

	/** ダイアログ作成 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		enableAutoDetectTextViewMode();
		
		if(savedInstanceState != null) {
			_param = savedInstanceState.getParcelable(TitleEdit.TAG);
		}

		mViewId = R.layout.dialog_title_edit;
		mTitleId = R.string.Cabinet_TitleEdit_Title;
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The restored ids must be in place before the metadata lookup below, which needs _driveId
		// and _docId.
		if(_param.isReadFlg){
			_defaultTitle = _param.defaultTitle;
			_docId        = _param.docID;
			_driveId      = _param.driveID;
		}

		final EditText mTitleEdit = (EditText)dialog.findViewById(R.id.Title_EditText);
		_editText = mTitleEdit;

		mTitleEdit.setHint(getResources().getString(R.string.Cabinet_NoTitle));

		// Copies the full text on every change, so a state saved at any moment holds what the user
		// has typed so far.
		mTitleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				_param.title = _editText.getText().toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		try {
			DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(_driveId);
			DvmDocumentMetaDataBean dmd = dm.getDocumentInfo(_docId);
			String docTitl = dmd.getTitle();

			Date docCrea = dmd.getContentsCreate();
			Date docBkup = dmd.getContentsUpdate();

			// On first creation, a blank stored title is replaced by the localized untitled text
			// and recorded as the original title. On a restored dialog, the typed text is used and
			// _defaultTitle already came from the param.
			if(!_param.isReadFlg){
				if (docTitl == null || docTitl.length() == 0) {
					docTitl = getResources().getString(R.string.Cabinet_NoTitle);
				}
				_defaultTitle = docTitl;
			}
			else{
				docTitl = _param.title;
			}

			// The untitled text is never placed in the field; the field stays empty so the hint
			// shows. The cursor is put at the end of a real title.
			if(docTitl != null && !getResources().getString(R.string.Cabinet_NoTitle).equals(docTitl)){
				mTitleEdit.setText(docTitl);
				mTitleEdit.setSelection(docTitl.length());
			}

			UiTextView edit = (UiTextView)dialog.findViewById(R.id.dlg_title_edit_createtime);
			edit.setText(getDateString(docCrea));

			edit = (UiTextView)dialog.findViewById(R.id.dlg_title_edit_timestamp);
			edit.setText(getDateString(docBkup));

		} catch (CmException e) {
			// If the lookup fails, the title and dates stay unset, but the param is still filled
			// below.
			CmLog.error(e, "[TitleEdit] :: ERROR onCreateDialog:");
		}

		// Records the current ids and original title so the next recreation takes the restored
		// branch.
		_param.isReadFlg = true;
		_param.defaultTitle = _defaultTitle;
		_param.docID        = _docId;
		_param.driveID      = _driveId;

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(TitleEdit.TAG, _param);
		outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
	}

	@Override
	public void onDone(View v) {
		// An empty entry is treated as the untitled text, so clearing the field counts as a change
		// unless the document was already untitled.
		String newTitle = _editText.getText().toString();

		if (newTitle == null || newTitle.length() == 0) {
			newTitle = getResources().getString(R.string.Cabinet_NoTitle);
		}

		// タイトルのエラーチェック
		String errString = CabinetUtils.getValidDocumentTitleError(newTitle);
		// An invalid title shows the error message and returns before super.onDone.
		if(errString != null && errString.length() > 0) {
			CabinetUtils.showMsgDialog(getActivity(), errString);
			return;
		}

		// デフォルトタイトルが変更されていたら（「（無題）」はdefaultTitleになっているはず）
		if(_defaultTitle != null && !_defaultTitle.equals(newTitle)) {
			// Runs only when the entry differs from the original title; an unchanged title skips
			// storing, and super.onDone still runs.
			try {
				// タイトル格納
				DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(_driveId);
				dm.getDocumentInfo(_docId);

				DvmDocumentManagerResult r = dm.updateDocumentTitle(_docId, newTitle);
				// A failed update only shows an error. The media notice and the operation log
				// run only when the update succeeded.
				if (r.succeeded() == false) {
					CabinetUtils.dvmErrorAnalize(getActivity(), r);
				} else {
					uploadMediaTitle(newTitle);
					String driveName = CabinetUtils.getDriveName(_driveId);
					// Builds the document's absolute path from its tag list, for use in the log
					// message.
					String newPath = CabinetUtils.createAbsPath(dm.getAbsPathMatchTags(dm.getTagNameListForDocument(_docId)));
					// Logs operation 415 with a message of the form "[ drive ] : [ path ] : [ old
					// ] → [ new ]".
					CabinetUserUtils.logOperation(415,
							String.format("[ %s ] : [ %s ] : [ %s ] → [ %s ]", driveName, newPath, _defaultTitle, newTitle));
				}
			} catch (CmException e) {
				CmLog.error(e, "[TitleEdit] :: ERROR onDone:");
			}
		}
		// Reached after an unchanged title, a successful store, a failed store or a caught
		// exception alike.
		super.onDone(v);
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	/**
	 * クイック編集でドキュメントを開き、メディアにタイトル変更を通知する
	 * @param title メディアタイトル
	 */
	void uploadMediaTitle(final String title) {
		// Opens a quick-edit editor, passes it to media upload with the new title, and in finally
		// closes it in Discard mode whenever it was opened. If the open fails, it returns without
		// notifying. Exceptions are logged and not rethrown, so a failure here never blocks
		// onDone.
		if (title == null) { return; }
		DmDocumentManagerCloseMode closeMode = DmDocumentManagerCloseMode.Discard;
		IDvmDocumentEditor editor = null;
		try {
			DvmDMResultWithEditor r = DvmDriveManager.getInstance().getDvmDocumentManager(_driveId).openEditorForQuickEdit(_docId);
			if (r.succeeded() == false) {
				return;
			}
			editor = r.getDocumentEditor();
			MediaUploadManager2.SharedInstance().notifyDocumentTitleChanged(editor, title);
		} catch (Exception e) {
			CmLog.error(e, "[TitleEdit] :: ERROR onDone:");
		} finally {
			if(editor != null) {
				editor.closeInMode(closeMode);
			}
		}
	}
}
