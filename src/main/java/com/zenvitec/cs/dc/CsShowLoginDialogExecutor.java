/*
 * A singleton that shows the login page from a worker thread and blocks that thread until the UI
 * answers. executeSync posts a task to the UI thread, then sleeps in 10 ms steps while the
 * volatile waitForUICallback flag stays true. The UI handlers, reached through
 * CsShowLoginDialogCallback, store the entered values in volatile fields and record a
 * CsLoginResponse in loginResponsee. Some handlers also clear the flag to release the caller.
 * Results from the re-login and password-reset sub-executors come back through the on*SubExecutor
 * methods, which replace loginResponsee and notify the dialog on the UI thread. clear() resets the
 * result between runs.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.cabinet.user.LoginUser;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * ログインダイアログ表示処理を実際に行うExecutorクラス。
 */
public class CsShowLoginDialogExecutor implements ICsUISyncExecutor {
	/** クラスのインスタンス */
	private static CsShowLoginDialogExecutor _instance = new CsShowLoginDialogExecutor();

	/**
	 * @return クラスのインスタンス
	 */
	public static CsShowLoginDialogExecutor getInstance() {
		return _instance;
	}

	/** 処理終了後呼び出すメソッド */
	private ICabinetUserAction m_afterAction;
	
	public void setAfterAction(final ICabinetUserAction action){
		// Only onDismiss runs this action, and it always passes false.
		m_afterAction = action; 
	}
	
	/** スタートアップモードで動作しているかを示すフラグ */
	private boolean m_startUpMode = false;
	
	public void setStartupMode(final boolean onStartUp){
		m_startUpMode = onStartUp;
	}

	/**
	 * コンストラクタ。
	 */
	private CsShowLoginDialogExecutor() {
	}

	/**
	 * UIからの応答待ちを終了する。
	 */
	public void endProcess() {
		// Clearing the flag lets the loop in executeSync return on its next check.
		waitForUICallback = false;
	}

	/** UIスレッドでログイン画面を表示し、UIからの応答があるまで待機する */
	@Override
	public void executeSync() throws InterruptedException {
        // Each run decides from the last recorded response. A cancel or NO_ERROR result ends the
        // wait at once. Any other state, including no response yet, opens the login page unless it
        // is already open.
        CmTaskManager.getInstance().safeRunOnUIThread(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        waitForUICallback = true;

                        // キャンセルで終了した場合は何もせず終了する
                        if (loginResponsee != null && loginResponsee.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER) {
                            waitForUICallback = false;
                            closeUI();
                            return null;
                        }

                        // 一度ログイン成功したかをチェックする。
                        CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                        if (loginResponsee != null && loginResponsee.errorCode == CsCloudServiceErrorCode.NO_ERROR) {
                            waitForUICallback = false;
                            closeUI();
                        }
                        else {
                            // ログインダイアログが表示済みか確認
                            if( loginActivityOpened == false ) {
                                CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no current activity the page cannot be shown, so
                                        // the run is recorded as a user cancel and released at
                                        // once.
                                        if( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull() != null ) {
                                            loginActivityOpened = true;

                                            LoginPageActivity.showLoginPage();

                                        }
                                        else {
                                            onHandleCancelLogin();
                                            waitForUICallback = false;
                                        }

                                    }
                                });
                            }
                        }
                        return null;
                    }
		        }
		        );
		// An interrupt during the sleep surfaces to the caller as InterruptedException.
		while (waitForUICallback) {
			Thread.sleep(10);
		}
	}

	/* *****************************************************
	 * フィールドメンバ
	 * ***************************************************** */
	/** ログインダイアログ */
	private LoginUser ui;

    /**
     * Read and written only inside tasks posted to the UI thread.
     */
    private Boolean loginActivityOpened = false;

	/**
	 * ログイン画面の表示済みフラグを解除する。
	 */
	private void closeUI() {
	    // The reset is posted to the UI thread so it is ordered with the code there that checks
	    // and sets the flag.
	    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                loginActivityOpened = false;
            }
        });
	}

	/* *****************************************************
	 * パラメータ設定、結果参照
	 * ***************************************************** */

	/** メールアドレス */
	volatile String email;
	/** パスワード */
	volatile String password;
    /** 自動ログインフラグ */
    volatile boolean autoLogin;

	/** cologinid */
	volatile String coLoginId;
	
	/** ログイン名 */
	volatile String loginName;


	/**
	 * （外部コンポーネントから実行される可能性のある）ログイン結果受け取りメソッド。
	 * 
	 * @param mailAddress
	 *            メールアドレス
	 * @param password
	 *            パスワード
	 */
	public void onHandleLogin(String mailAddress, String password) {
        // autoLogin is set only by this mail-address overload.
        email = mailAddress;
        this.password = password;
        autoLogin = true;

		CsLoginResponse loginResponse = new CsLoginResponse();
		loginResponse.errorMessage = "";
		loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		loginResponse.errorCode = CsCloudServiceErrorCode.TODO_DO_OLGIN;

		loginResponsee = loginResponse;
		// Releases the waiting thread, which then reads the result through getResponseState.
		waitForUICallback = false;
	}

	/**
	 * （外部コンポーネントから実行される可能性のある）ログイン結果受け取りメソッド。
	 * 
	 * @param coLoginId cologinid
     * @param loginName loginname
	 * @param password
	 *            パスワード
	 */
	public void onHandleLogin(String coLoginId, String loginName, String password) {
	    // This overload leaves email and autoLogin untouched, and clear() does not reset them
	    // either. Values from an earlier mail-address login therefore remain.
	    this.coLoginId = coLoginId;
		this.loginName = loginName;
		this.password = password;

        CsLoginResponse loginResponse = new CsLoginResponse();
        loginResponse.errorMessage = "";
        loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        loginResponse.errorCode = CsCloudServiceErrorCode.TODO_DO_OLGIN;

        loginResponsee = loginResponse;

        waitForUICallback = false;
	}


	/** ログインがキャンセルされた時の処理 */
	public void onHandleCancelLogin() {
		// Unlike the login handlers, this does not release the wait. The teardown's onDestroyView
		// releases it, and the caller then sees CANCEL_FROM_USER.
		CsLoginResponse loginResponse = new CsLoginResponse();
		loginResponse.errorMessage = "";
		loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		loginResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;

		loginResponsee = loginResponse;
	}

	/** 「新規登録」で処理終了された時の処理 */
	public void onHandleRegister() {
		CsLoginResponse loginResponse = new CsLoginResponse();
		loginResponse.errorMessage = "";
		loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		loginResponse.errorCode = CsCloudServiceErrorCode.TODO_SHOW_REGISTERDIALOG;

		loginResponsee = loginResponse;
	}

	/**
	 * 「パスワード再発行」で処理終了された時の処理
	 * 
	 * @param mailAddress
	 *            メールアドレス
	 */
	public void onHandleResetPassword(String mailAddress) {
		email = mailAddress;

		CsLoginResponse loginResponse = new CsLoginResponse();
		loginResponse.errorMessage = "";
		loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		loginResponse.errorCode = CsCloudServiceErrorCode.TODO_RESET_PASSWORD;

		loginResponsee = loginResponse;
		
		waitForUICallback = false;
	}
	
    public void closeDialog() {
        // Same result as onHandleCancelLogin, but this also releases the waiting thread at once.
        CsLoginResponse loginResponse = new CsLoginResponse();
        loginResponse.errorMessage = "";
        loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        loginResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;

        loginResponsee = loginResponse;
        
        waitForUICallback = false;
    }

	/** メインスレッドの待ちのロックオブジェクト的な役割をする変数群 */
	volatile private boolean waitForUICallback = false;

	@Override
	public void clear() {
		coLoginId = null;
		loginName = null;
		password = null;
		waitForUICallback = false;
		// Dropping the result makes the next executeSync take the page-showing branch instead of
		// ending on the old result.
		loginResponsee = null;
	}

	/**
	 * 生成されたビューを参照する。
	 * @throws UnsupportedOperationException このクラスからは参照できない
	 */
	@Override
	public Object getCreatedView() {
		throw new UnsupportedOperationException("Fools look at a pig's butt");
	}

	/** ログイン結果参照 */
	private volatile CsResponseBaseAbstract loginResponsee;

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return loginResponsee;
	}

	@Override
	public void onSuccessSubExecutor(final ICsExecutor sub) {
	    // Copied to a final local so the posted Runnable uses the dialog reference seen at this
	    // moment.
	    final LoginUser _ui = ui;

		// ログインの結果情報を取得して処理続行する。
		if (sub instanceof CsReLoginExecutor) {
		    final CsReLoginExecutor reloginExecutor = (CsReLoginExecutor) sub;
			// ログイン成功をUIに通知する
            if ( _ui != null) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        _ui.onHandleLoginResponseSuccess(reloginExecutor.getResponseState());
                    }
                });
            }
            // The re-login result replaces loginResponsee. If it carries NO_ERROR, the next
            // executeSync closes and returns at once.
            loginResponsee = sub.getResponseState();
		}
		else if (sub instanceof CsResetPasswordExecutor) {
		    final CsResetPasswordExecutor resetPassExecutor = (CsResetPasswordExecutor) sub;
			// パスワード再発行の成功をUIに通知する。
            if( _ui != null ) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        _ui.onHandleResetPasswordSuccess(resetPassExecutor.getResponseState());
                    }
                });
            }
			// After a password reset the result is dropped, so the next executeSync goes back to
			// the page-showing branch.
			loginResponsee = null;
		}

		// The sub-executor is cleared only after its response has been read above.
		sub.clear();
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
	    final LoginUser _ui = ui;
	    // With no dialog attached the result is still recorded, but no UI is notified.
	    if( _ui == null ) {
	        loginResponsee = sub.getResponseState();
	        sub.clear();
	        return;
	    }

		// ログインの結果情報を取得して処理続行する。
		if (sub instanceof CsReLoginExecutor) {
		    final CsReLoginExecutor reloginExecutor = (CsReLoginExecutor) sub;
		    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _ui.onHandleLoginResponseFail(reloginExecutor.getResponseState());
                }
            });
		}
		else if (sub instanceof CsResetPasswordExecutor) {
		    final CsResetPasswordExecutor resetPassExecutor = (CsResetPasswordExecutor) sub;
			// パスワード再発行の失敗をUIに通知する。
		    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _ui.onHandleResetPasswordFail(resetPassExecutor.getResponseState());
                }
            });
		}

		// The failure response is recorded for any sub type, including ones not matched above.
		loginResponsee = sub.getResponseState();

		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		// A cancelled sub-executor's state is stored as is, without notifying the dialog.
		loginResponsee = sub.getResponseState();

		sub.clear();
	}

	/**
	 * @see CsShowLoginDialogCallback
	 */
    public void onDestroyView() {
        closeUI();
        // Reached from both teardown paths. It releases the waiting thread with whatever response
        // was recorded before the call.
        waitForUICallback = false;
    }

	/**
	 * @see CsShowLoginDialogCallback
	 */
	public void onCloseDialog(boolean onDone, boolean retry) {
		// Only a close without completion and with retry requested becomes a register request.
		// mDone is set first so a later onDismiss does not overwrite that result with a cancel.
		if (!onDone && retry) {
			mDone = true;
			onHandleRegister();
		}
	}

	/**
	 * These keys match the literals that CsShowLoginDialogCallback reads from its maps.
	 */
	public static final String Key_Mailaddress = "mailaddress";
	public static final String Key_SavePassword = "savepassword";
	public static final String Key_Password = "password";

	/**
	 * @see CsShowLoginDialogCallback
	 */
	public void onClickLoginButton(HashMap<String, Object> paramMap) {
		onHandleLogin(
				(String) paramMap.get(Key_Mailaddress),
				(String) paramMap.get(Key_Password));
	}

	/**
	 * @see CsShowLoginDialogCallback
	 */
	public void onClickForgotPassButton(HashMap<String, Object> paramMap) {
		onHandleResetPassword((String) paramMap.get(Key_Mailaddress));
	}

	/* ****************************************
	 * ダイアログ表示における共通処理
	 * **************************************** */
	/** 終了状態を保持する */
	private boolean mDone = false;

	public void onDone() {
		// clear() does not reset mDone, so once set it stays set for the life of the singleton.
		mDone = true;
	}

	public void onDismiss() {
	    // Same order as the callback's dialog teardown: record a cancel if not done, run the
	    // after-action with false, then release the wait.
	    if (!mDone) {
            onHandleCancelLogin();
        }
	    if(m_afterAction != null){
            m_afterAction.action(false);
        }
	    onDestroyView();
	}


	private boolean _notRecovery = false;

	public void setNotRecovery(boolean recovery) {
		_notRecovery = recovery;
	}
}
