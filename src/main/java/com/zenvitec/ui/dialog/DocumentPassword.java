/*
 * Lets the user turn a document password on or off and type a new one, then hands the result to a
 * DocumentSettings2 parent. The caller must call setParent and setPasswordHash before showing. A
 * non-empty hash marks the checkbox and shows a placeholder hint instead of any text. Focusing the
 * text field clears the stored hash, so from then on onDone needs a new password. onDone either
 * keeps the existing password, clears it, or checks a typed one in the background and closes the
 * dialog only if checkPassword succeeds.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;

import java.security.NoSuchAlgorithmException;

/**
 * ドキュメントのパスワード設定-シートダイアログ.
 *
 */
public class DocumentPassword extends UiDialog {
	private static final String KEY_ISCHECKED = "ischecked";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_PASSWORD_HASH  = "passwordHash";
	private DocumentSettings2 _parent;
	private CheckBox _chkPassword;
	private EditText _txtPassword;
	private String _passwordHash;

	/**
	 * ダイアログ生成.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean isChecked;
		String  password;
		if(savedInstanceState != null) {
			isChecked = savedInstanceState.getBoolean(KEY_ISCHECKED);
			password = savedInstanceState.getString(KEY_PASSWORD);
			_passwordHash = savedInstanceState.getString(KEY_PASSWORD_HASH); 
			// After recreation an empty typed password falls back to the saved hash, so the
			// placeholder hint still shows if the old password is kept.
			if(password.length() == 0){ 
				password = _passwordHash;
			}
		} else {
			isChecked = (_passwordHash != null && _passwordHash.length() > 0);
			password = _passwordHash;
		}

		mViewId = R.layout.dialog_doc_password;
		mTitleId = R.string.Password_Title;
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		Window window = dlg.getWindow();
		// Focus starts on the checkbox with the keyboard hidden, so the stored hash stays until
		// the user focuses the text field.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		_chkPassword = (CheckBox)dlg.findViewById(R.id.dlg_doc_password_chk);
		_txtPassword = (EditText)dlg.findViewById(R.id.dlg_doc_password_txt);
		
		if(password != null && password.length() > 0){
			_txtPassword.setHint("\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf\u25cf");
		}
		_chkPassword.setChecked(isChecked);
		_txtPassword.setEnabled(isChecked);
		_chkPassword.requestFocus();
		
		_txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == true){
					// Clearing the hash makes a later empty done fail with the empty-password
					// error instead of keeping the old password.
					_passwordHash = null;
					_txtPassword.setHint(null);
				}
			}
		});
		_chkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_txtPassword.setEnabled(isChecked);
				// Unchecking pulls focus back to the checkbox, which also takes it off the now
				// disabled text field.
				if(isChecked){
					_chkPassword.setFocusableInTouchMode(false);
				}else {
					_chkPassword.setFocusableInTouchMode(true);
					_chkPassword.requestFocus();
				}
			}
		});
		
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	/**
	 * 完了ボタンイベント.
	 */
	@Override
	public void onDone(final View view) {
		if (_chkPassword.isChecked() == true) {
			final String password = _txtPassword.getText().toString();
			if(password == null || password.length() == 0){
				// Checked, empty text and a remaining hash falls through to super.onDone without
				// calling the parent, so the existing password is kept.
				if (_passwordHash == null) {
					// 新しくパスワードを入れる場合は空は許されない
					CmUtils.confirmDialog(getActivity(), R.string.Password_Error_Empty, 0, null);
					_txtPassword.requestFocus();
					return;
				}
			} else {
				// The check runs off the caller's thread. The dialog is closed only after
				// checkPassword succeeds; on failure it stays open with no message.
				CmTaskManager.getInstance().runOnBackground(new Runnable() {
					@Override
					public void run() {
						if(checkPassword(password)){
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									DocumentPassword.super.onDone(view);
								}});
						}
					}
				});
				return;
			}
		} else {
			// パスワード無しの返信
			_parent.setReturnPassword(null, null);
		}
		super.onDone(view);
	}
	
	/**
	 * キャンセルボタンイベント.
	 */
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(KEY_ISCHECKED, _chkPassword.isChecked());
		// The raw typed text is saved so it can be shown again after recreation; see the fallback
		// in onCreateDialog.
		outState.putString(KEY_PASSWORD, _txtPassword.getText().toString());
		outState.putString(KEY_PASSWORD_HASH, _passwordHash);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	public void setParent(DocumentSettings2 parent) {
		_parent = parent;
	}

	public void setPasswordHash(String passwordHash) {
		_passwordHash = passwordHash;
	}

	private boolean checkPassword( final String password) {
		HashGenerator md5Sum;
		try {
			md5Sum = new HashGenerator(HashGenerator.Algorithm.SHA1);
		} catch (NoSuchAlgorithmException e) {
			// SHA1が使えない場合は想定しない
			e.printStackTrace();
			return false;
		}
		// The hash combines the typed text with the secret seed and is passed to
		// UiPasswordDialog.checkPassword; a null PBE or any exception means failure.
		md5Sum.append(password);
		md5Sum.appendSecretSeed();
		final String newPasswordHash = md5Sum.getHashString();
		PBE pbe;
		try {
			pbe = UiPasswordDialog.checkPassword(newPasswordHash);
		} catch (Exception e) {
			CmLog.error(e);
			return false;
		}
		if (pbe == null) {
			return false;
		}
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The typed password and its hash are posted to the parent before this method
				// returns true, after which run() posts the dialog close.
				_parent.setReturnPassword(password, newPasswordHash);
			}});
		return true;
	}
}
