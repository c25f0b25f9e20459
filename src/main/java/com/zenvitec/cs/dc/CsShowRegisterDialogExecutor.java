/*
 * A package-private singleton that shows the user registration dialog from a worker thread and
 * blocks that thread until the dialog responds. executeSync posts a task to the UI thread, then
 * polls the volatile waitForUICallback flag. The dialog's callback stores the input or a cancel in
 * registerResponse, and onDismiss releases the wait. The stored result decides each later run:
 * -206 ends it, 0 ends it once the dialog has been dismissed, and anything else shows a new dialog
 * if none is held. Sub-executor results are stored and forwarded to the dialog on the UI thread.
 */
package com.zenvitec.cs.dc;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.EntryUser;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

/**
 * ユーザ登録ダイアログ表示の同期処理部分。
 */
class CsShowRegisterDialogExecutor implements ICsUISyncExecutor {

	/** Executorのインスタンス */
	private static CsShowRegisterDialogExecutor _instance = new CsShowRegisterDialogExecutor();

	/** @return シングルトンのインスタンス */
	public static CsShowRegisterDialogExecutor getInstance() {
		return _instance;
	}
	
	/**
	 * コンストラクタ。
	 */
	private CsShowRegisterDialogExecutor() {
	}

	/** 実際にユーザに登録情報を入力させるダイアログ */
	private EntryUser ui;

	/** 登録ダイアログが閉じられたか */
	private volatile boolean endAfterProc = false;
	
	/** UIスレッドで登録ダイアログを表示し、UIからの応答があるまで待機する */
	@Override
	public void executeSync() throws InterruptedException {
        CmTaskManager.getInstance().safeRunOnUIThread(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        waitForUICallback = true;

                        // キャンセルで終了した場合は何もせず終了する
                        if (registerResponse != null && registerResponse.errorCode == -206) {
                            waitForUICallback = false;
                            closeUI();
                            return null;
                        }

                        // 登録成功済みなら、ダイアログが閉じられていれば終了する。
                        if (registerResponse != null && registerResponse.errorCode == 0) {
                            if (endAfterProc) {
                                waitForUICallback = false;
                                closeUI();
                            }
                        } else if (ui == null) {
                            // 登録ダイアログを作成する。
                            EntryUser user = new EntryUser(new CsShowRegisterDialogCallback());

                            // 現在のアクティビティを取得する
                            FragmentActivity activity = UiCurrentActivityManager
                                    .getInstance().getCurrentActivityOrNull();
                            if (activity != null) {
                                // 登録ダイアログを表示する。
                                user.showDialog(activity.getSupportFragmentManager());
                                // ui is assigned only after the dialog has been shown.
                                ui = user;
                                waitForUICallback = true;
                            } else {
                                // With no current activity the run ends as a cancel (-206) and is
                                // released at once.
                                onHandleCancelRegister();
                                waitForUICallback = false;
                            }
                        }
                        return null;
                    }
                });
		
		// The thread sleeps 10 ms between checks, and an interrupt surfaces as
		// InterruptedException.
		while (waitForUICallback) {
			Thread.sleep(10);
		}
	}

	/* *****************************************************
	 * パラメータ設定、結果参照
	 * ***************************************************** */
	/** ニックネーム */
	String nickName;
	/** メールアドレス */
	String email;
	/** パスワード */
	String password;

	/**
	 * （外部コンポーネントから実行される可能性のある）登録情報受け取りメソッド。
	 * 
	 * @param nickName
	 *            ニックネーム
	 * @param email
	 *            メールアドレス
	 * @param password
	 *            パスワード
	 */
	public void onHandleRegister(String nickName, String email, String password) {
		this.email = email;
		this.nickName = nickName;
		this.password = password;
		
		CsRegisterResponse loginResponse = new CsRegisterResponse();
		loginResponse.errorMessage = "";
		loginResponse.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		// -201 marks that registration data was entered. The status and message are the same fixed
		// values on every response built here.
		loginResponse.errorCode = -201;

		registerResponse = loginResponse;
		
		waitForUICallback = false;
	}

	/**
	 * （外部コンポーネントから実行される可能性のある）登録キャンセルを受け取るメソッド。
	 */
	public void onHandleCancelRegister() {
		CsRegisterResponse response = new CsRegisterResponse();
		response.errorMessage = "";
		response.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		
		// The wait is not released here; onDismiss ends it.
		response.errorCode = -206;
		
		registerResponse = response;
	}
	
	/** メインスレッドの待ちのロックオブジェクト的な役割をする変数群 */
	volatile private boolean waitForUICallback = false;

	@Override
	public void clear() {
		// With ui dropped, the next executeSync creates a fresh dialog and callback.
		ui = null;
		registerResponse = null;
		waitForUICallback = false;
		endAfterProc = false;
	}

	/** 登録結果参照 */
	private volatile CsResponseBaseAbstract registerResponse;

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return registerResponse;
	}

	/**
	 * 登録ダイアログの参照を解除する。
	 */
	private void closeUI() {
	    CmTaskManager.getInstance().safeRunOnUIThread(
	    	new Runnable() {
				@Override
				public void run() {
					if (ui != null) {
						ui = null;
					}
				}
	        });
	}

	@Override
	public Object getCreatedView() {
		// Returns null before a dialog is shown and after closeUI has run.
		return ui;
	}
	
	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		final EntryUser ui = this.ui;
		// The cast requires the sub-executor to report a CsRegisterResponse; any other type throws
		// ClassCastException.
		final CsRegisterResponse registerResponse = (CsRegisterResponse) sub.getResponseState();

		// With no dialog the failure is neither stored nor cleared, so registerResponse keeps its
		// earlier value.
		if (ui == null) {
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(
				new Runnable() {
					@Override
					public void run() {
						ui.onHandleEntryResponseFail(registerResponse);
					}
				});

		this.registerResponse = registerResponse;

		sub.clear();
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		final EntryUser ui = this.ui;
		final CsRegisterResponse registerResponse = (CsRegisterResponse) sub.getResponseState();

		// Unlike failure, a success is stored and the sub cleared even when no dialog is held.
		if (ui != null) {
			CmTaskManager.getInstance().safeRunOnUIThread(
					new Runnable() {
						@Override
						public void run() {
							ui.onHandleEntryResponseSuccess(registerResponse);
						}
					});
		}

		this.registerResponse = registerResponse;

		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		registerResponse = sub.getResponseState();
		sub.clear();
	}

	/**
	 * @see CsShowRegisterDialogCallback
	 */
	public void onDismiss() {
		closeUI();
		// Setting endAfterProc lets a run that already holds result 0 finish instead of waiting
		// again.
		endAfterProc = true;
		waitForUICallback = false;
	}
}
