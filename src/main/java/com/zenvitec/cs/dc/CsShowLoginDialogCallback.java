/*
 * Forwards button clicks and view teardown from both the login user dialog and the login page to
 * the singleton CsShowLoginDialogExecutor. Input strings are read from the parameter map under
 * fixed keys. The onDone flag is shared by both screens and is set by either OnDone callback. If a
 * teardown arrives before that flag is set, a cancel is recorded first, so the executor's waiting
 * thread ends with a cancel result.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.LoginPageTaskCallBack;
import com.zenvitec.nt.cabinet.user.LoginUserTaskCallBack;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;

import java.io.Serializable;
import java.util.Map;

/**
 * ユーザログインダイアログコールバッククラス。
 */
public class CsShowLoginDialogCallback implements LoginUserTaskCallBack, LoginPageTaskCallBack, Serializable {
	private static final long serialVersionUID = 3145066708997046780L;
	/** 終了状態を保持する */
	private boolean onDone = false;

	/**
	 * 処理終了後呼び出すメソッドを設定する。
	 * 
	 * @param action
	 *            処理終了後に呼び出すメソッド
	 */
	public CsShowLoginDialogCallback(final ICabinetUserAction action) {
		// Only the dialog teardown handler uses this action. The no-arg constructor leaves it
		// null, so that handler then skips it.
		m_afterAction = action;
	}
	
	/** 画面破棄後に処理を行うクラス */
	private ICabinetUserAction m_afterAction;

	/**
	 * コンストラクタ。
	 */
	public CsShowLoginDialogCallback() {
	}

	/**
	 * ログインボタンクリックされた後呼び出すメソッド。<br />
	 * 入力値を取得してログイン処理に渡す。
	 */
	@Override
	public void OnClickLoginButton_LoginUserTaskCallBack(Map<String, Object> paramMap) {
		// Values are cast to String from the "mailaddress" and "password" keys. A missing key
		// passes null on, and a non-String value throws ClassCastException.
		CsShowLoginDialogExecutor
				.getInstance()
				.onHandleLogin(
						(String) paramMap.get("mailaddress"),
						(String) paramMap.get("password"));
	}

	/**
	 * キャンセルボタン（バツ印ボタン）クリックされた後呼び出すメソッド。
	 */
	@Override
	public void OnClickCancelButton_LoginUserTaskCallBack() {
		CsShowLoginDialogExecutor.getInstance().onHandleCancelLogin();
	}

	/**
	 * 新規登録ボタンクリックされた後呼び出すメソッド。<br />
	 * 新規登録の意志を伝える。
	 */
	@Override
	public void OnClickReentryButton_LoginUserTaskCallBack() {
		CsShowLoginDialogExecutor.getInstance().onHandleRegister();
	}
	
	@Override
	public void OnDestroyView_LoginUserTaskCallBack() {
		// The cancel must be recorded before onDestroyView releases the executor's wait. Otherwise
		// the waiting thread would read whatever response was stored earlier.
		if (!onDone) {
			CsShowLoginDialogExecutor.getInstance().onHandleCancelLogin();
		}
		if(m_afterAction != null){
			// The after-action always receives false here, whatever the outcome of the dialog.
			m_afterAction.action(false);
		}
		CsShowLoginDialogExecutor.getInstance().onDestroyView();
	}

	@Override
	public void OnClickForgotPassButton_LoginUserTaskCallBack(Map<String, Object> paramMap) {
		// Only the mail address is taken from the map for a password reset.
		String mailAddress = (String) paramMap.get("mailaddress");
		CsShowLoginDialogExecutor.getInstance().onHandleResetPassword(mailAddress);
	}

	@Override
	public void OnDone_LoginUserTaskcallback() {
		// Nothing in this class clears the flag again, so every later teardown on this instance
		// skips the cancel.
		onDone = true;
	}

	// --------------------------------------------------------------------------------------------------
	// LoginPageTaskCallBack
	// --------------------------------------------------------------------------------------------------
	@Override
	public void OnClickLoginButton_LoginPageTaskCallBack(Map<String, Object> paramMap) {
		// The login page supplies three values under "cologinid", "loginname" and "password",
		// which go to the three-argument overload.
		CsShowLoginDialogExecutor
				.getInstance()
				.onHandleLogin(
						(String) paramMap.get("cologinid"),
						(String) paramMap.get("loginname"),
						(String) paramMap.get("password"));
	}


	@Override
	public void OnClickCancelButton_LoginPageTaskCallBack() {
		CsShowLoginDialogExecutor.getInstance().onHandleCancelLogin();
	}


	@Override
	public void OnClickReentryButton_LoginPageTaskCallBack() {
		CsShowLoginDialogExecutor.getInstance().onHandleRegister();
	}

	@Override
	public void OnDestroyView_LoginPageTaskCallBack() {
		// Same ordering as the dialog teardown: cancel first if not done, then release. No
		// after-action runs here.
		if (!onDone) {
			CsShowLoginDialogExecutor.getInstance().onHandleCancelLogin();
		}
		CsShowLoginDialogExecutor.getInstance().onDestroyView();
	}


    @Override
    public void OnDone_LoginPageTaskcallback() {
        onDone = true;
    }
}
