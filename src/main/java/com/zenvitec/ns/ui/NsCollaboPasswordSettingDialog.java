/*
 * Dialog for turning a collaboration password on or off and entering a new one. An existing
 * password is known only through m_passwordHash and shown as a dummy hint; typing, focusing the
 * field or unchecking the box discards that hash. On Done a new password is hashed and verified on
 * a background thread, then handed to the change action on the UI thread before the dialog closes;
 * with the box unchecked the action gets null. Checkbox state and typed text are carried across
 * recreation by two one-shot fields filled in onSaveInstanceState.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.security.NoSuchAlgorithmException;

@SuppressWarnings({"unused","unchecked"})
public class NsCollaboPasswordSettingDialog extends UiDialog {
	// Hint standing in for an existing password, whose plain text is not held by this dialog.
	private static final String PASSWORD_DUMMY = "●●●●●●●●●●";

	// パスワード アクション
	public IChangePasswordAction m_changePasswordAction;

	// Set by the caller; receives the new password, or null when the password is turned off.
	public interface IChangePasswordAction
	{
		public void action(String password);
	}

	// 画面オブジェクト
	CheckBox m_passwordCheckBox;
	EditText m_passwordText;

	// 状態保持用
	String m_passwordHash = null;
	// Non-null only between onSaveInstanceState and the next onCreateDialog that gets past the
	// restore check, which applies and clears it.
	Boolean m_savePasswordCheck = null;
	String m_savedPassword = null;

	/**
	 * 画面設定
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){

		mV4Compatible = true;

		// 状態復元による再作成かどうか
		boolean isRestored = (mViewId == -1 && savedInstanceState != null);

		// 外側の画面をdisableにする
		setModal(true);
		setCancelable(false);

		// 各種定数設定
		mViewId = R.layout.dialog_collabo_password_setting;
		mTitleId = R.string.CreateShareNoteDlg_Btn_Password;

		mDone = true;
		mCancel = true;
		mBack = false;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// isRestored is true only when this instance had not yet set mViewId, since it is assigned
		// above, and saved state exists; such an instance returns the bare dialog without
		// listeners or restored values.
		if(isRestored)
			return dlg;

		dlg.getWindow().setSoftInputMode(
	    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//リクエストフォーカスを設定
		m_passwordCheckBox = (CheckBox)dlg.findViewById(R.id.dlg_docinfo_pass_chk);

        //パスワードのチェックボックスにフォーカスを当てる
        m_passwordCheckBox.requestFocus();

		// パスワード編集・変更されたら再度Hashを計算させるためm_passwordHashを破棄
		m_passwordText = (EditText)dlg.findViewById(R.id.dlg_docinfo_pass_edit);
		m_passwordText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Only the first edit after a stored hash acts here; afterwards the hash is null
				// and later edits change nothing.
				if ( m_passwordHash != null && m_passwordHash.length() > 0 )
				{
					m_passwordHash = null;
					m_passwordText.setHint(null); // 破棄してしまったので●《ダミーhint》をクリアしなければならない
				}
			}
		});

		m_passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus)
				{
					m_passwordText.setHint(null);
					m_passwordHash = null;
				}
			}
		});

		// ダミー表示
		boolean existPassword = (m_passwordHash != null && m_passwordHash.length() > 0);
		// The dummy is only a hint, so the field's text stays empty and an empty Done keeps the
		// stored hash.
		m_passwordText.setHint(existPassword ? PASSWORD_DUMMY : null);

		// パスワード設定済み、または保存されたチェック状態がオンならチェックを入れる
		if ( existPassword )
		{
			m_passwordCheckBox.setChecked(true);
			m_passwordText.setEnabled(true);
		}
		else if ( m_savePasswordCheck != null && m_savePasswordCheck.booleanValue() )
		{
			m_passwordCheckBox.setChecked(true);
			m_passwordText.setEnabled(true);
		}
		// Cleared after use so a later onCreateDialog on this instance does not apply it again.
		m_savePasswordCheck = null;

		if ( m_savedPassword != null && m_savedPassword.length() > 0 )
		{
			m_passwordText.setText(m_savedPassword);
			m_passwordText.setHint(null);
		}
		m_savedPassword = null;

		// チェックボックスの状態に合わせてパスワード入力欄を活性・非活性にする
		m_passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				m_passwordText.setEnabled(isChecked);
				if(isChecked)
				{
                    //パスワード入力欄にフォーカスを移し、チェックボックスはタッチでフォーカスを取らないようにする
                    m_passwordText.requestFocus();
                    // Keeps the checkbox from taking focus back on touch while the field is in
                    // use; unchecking restores it.
                    m_passwordCheckBox.setFocusableInTouchMode(false);

    				// キーボードも出す
    				try
    				{
    					InputMethodManager imm;
    					// Any failure while showing the keyboard is ignored; the field stays
    					// enabled and focused.
    					Context context = NtEditorWindowController.getCurrentActivity();
    		            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    		            if(imm != null) imm.showSoftInput(m_passwordText, InputMethodManager.SHOW_IMPLICIT);
    				}
    				catch(Exception e)
    				{ }
				}
				else
				{
                   m_passwordCheckBox.setFocusableInTouchMode(true);
                   m_passwordCheckBox.requestFocus();

                   // Unchecking drops the stored password even if the box is checked again, so
                   // Done then needs a newly typed one.
                   m_passwordHash = null;
                   m_passwordText.setHint(null); // passwordHashは保持しているけどこのタイミングで消したい
				}
			}
		});

		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		m_savePasswordCheck = new Boolean(m_passwordCheckBox.isChecked());
		m_savedPassword = m_passwordText.getText().toString();

	    super.onSaveInstanceState(outState);
	}

	/**
	 * チェックボックスにチェックがあるかないかを判定してアクションを起こす
	 */
	@Override
	public void onDone(final View view)
	{
		// Empty text with a stored hash closes without calling the action, keeping the password;
		// empty text without one shows an error and stays open; non-empty text is verified first.
		if(m_passwordCheckBox.isChecked())
		{
			// 新規 or 編集
			String password = m_passwordText.getText().toString();

			// パスワードが変更されなければm_passwordHashはそのままであるべき
			if( password == null || password.length() == 0 )
			{
				if ( m_passwordHash == null )
				{
					CmUtils.confirmDialog(getActivity(), R.string.Password_Error_Empty, 0, null);
					m_passwordText.requestFocus();
					return;
				}
			}
			else
			{
				CmTaskManager.getInstance().runOnBackground(new Runnable(){
					@Override
					public void run()
					{
						// ここで入力されたパスワードを使って pbe が取得できるかチェック
						if ( !checkPassword(password))
						{
							// A rejected password shows nothing and leaves the dialog open.
							return;
						}

						CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable(){
							@Override
							public void run()
							{
								// パスワードのアクションを起こす
								if(m_changePasswordAction != null) m_changePasswordAction.action(password);

								// Closes the dialog on the main thread once the action has run.
								NsCollaboPasswordSettingDialog.super.onDone(view);
							}
						});
					}
				});

				// Returns so the dialog closes only from the background path after a successful
				// check.
				return;
			}
		}
		else
		{
			// パスワードなし
			if(m_changePasswordAction != null) m_changePasswordAction.action(null);
		}

		super.onDone(view);
	}

	/**
	 * パスワードの確認を行う<br>
	 * @param password
	 * @return ok true
	 */
	boolean checkPassword(String password)
	{
		// パスワードから pbe を取得できるかチェック
		HashGenerator generator = null;
		try
		{
			// Hashes the password with SHA-1 plus the generator's secret seed; the check passes
			// only if UiPasswordDialog.checkPassword returns a PBE without throwing.
			generator = new HashGenerator(HashGenerator.Algorithm.SHA1);
		}
		catch ( NoSuchAlgorithmException e )
		{
			CmLog.error(e, "NsCollaboPasswordSettingDialog#new HashGenerator");
			return false;
		}

		generator.append(password);
		generator.appendSecretSeed();
		String hashlizedPassword = generator.getHashString();

		PBE pbe;
		try
		{
			pbe = UiPasswordDialog.checkPassword(hashlizedPassword);
		}
		catch (Exception e1)
		{
			CmLog.error(e1);
			return false;
		}

		if ( pbe == null )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
