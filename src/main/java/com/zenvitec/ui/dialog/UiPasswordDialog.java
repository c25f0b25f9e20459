/*
 * Asks for a password in a retained dialog fragment and turns a correct entry into a PBE for a
 * background caller that blocks until the user finishes. checkPassword and getDecrypter post the
 * dialog to the UI thread, then wait on a SyncPbe whose one-count latch is released by the first
 * final result: a PBE on a match, or null on cancel. A wrong entry opens a fresh dialog showing
 * the Password_Error_Wrong message, and this repeats until a match or a cancel. The listener
 * travels through CmUtils retain data keyed by an int in the arguments, and sCurrent tracks the
 * open dialog for dismissAllDialogs.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.HashGenerator;
import com.zenvitec.cm.PBE;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiEditText;

import java.util.concurrent.CountDownLatch;

public class UiPasswordDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
	/**
	 * 完了時のイベント
	 */
	public interface IOnResult
	{
		void onResult(String pwd);
	}

	/**
	 * パラメータの設定.
	 *
	 * @param title			タイトル文字列ID
	 * @param msg			メッセージ文字列ID
	 * @param listener		完了リスナー
	 */
	public void setParams(int title, int msg, IOnResult listener)
	{
		Bundle args = getArguments();
		if(args == null) {
			args = new Bundle();
			setArguments(args);
		}
		// Title and message are string resource IDs; a message ID of 0 means no message text is
		// set.
		args.putInt(KEY_TITLE, title);
		args.putInt(KEY_MESSAGE, msg);
		args.putInt(KEY_LISTENER, CmUtils.setRetainData(listener));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.setRetainInstance(true);

		int title = 0;
		int msg = 0;

		UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
		FragmentActivity mCurrentActivity = am.getCurrentActivity();
		Bundle args = getArguments();
		if(args != null) {
			title = args.getInt(KEY_TITLE);
			msg = args.getInt(KEY_MESSAGE);
		}
		AlertDialog.Builder dialog = CmUtils.createAlertDialog(mCurrentActivity);
		dialog.setTitle(title);
		dialog.setIcon(R.drawable.ic_launcher);
		dialog.setPositiveButton(R.string.Msg_OK, this);
		dialog.setNegativeButton(R.string.Msg_CANCEL, this);
		AlertDialog dlg = dialog.create();

		// inflate dialog_password
		mView = dlg.getLayoutInflater().inflate(R.layout.dialog_password, null);
		UiEditText edit = mView.findViewById(R.id.password);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Go on the keyboard acts like OK and then dismisses the dialog explicitly, since
				// no button press closes it.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onClick(null, DialogInterface.BUTTON_POSITIVE);
					dismiss();
					return true;
				}
				return false;
			}
		});
		if(msg != 0) {
			TextView tx = mView.findViewById(com.zenvitec.video.R.id.message);
			tx.setText(msg);
		}
		// mPwd holds the text saved by onSaveInstanceState, so a rebuilt dialog of this retained
		// instance shows the same input.
		if (mPwd !=null) {
			edit.setText(mPwd);
		}

		dlg.setView(mView);

		// 自身を保管
		sCurrent = this;

		return dlg;
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message keeps the retained instance from being dismissed when its
		// old dialog is torn down.
		if (this.getDialog() != null && this.getRetainInstance())
			this.getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}



	/**
	 * インスタンス保存
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		EditText edit = mView.findViewById(R.id.password);
		mPwd = edit.getText().toString();
	}


	@SuppressWarnings("unchecked")
	private IOnResult getOnResultListener()
	{
		// リスナー取得.
		Bundle args = getArguments();
		if(args == null) return null;
		// Clears sCurrent only if it still points at this dialog.
		if(this == sCurrent) sCurrent = null;
		return (IOnResult)CmUtils.getAndRemoveRetainData(args.getInt(KEY_LISTENER));
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		IOnResult onDismiss = getOnResultListener();
		if(onDismiss != null) {
			String password = null;
			// Cancel leaves password null, which the check callbacks turn into a null PBE result.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				EditText edit = mView.findViewById(R.id.password);
				password = edit.getText().toString();
			}
			onDismiss.onResult(password);
		}
	}


	/**
	 * パスワードの入力ダイアログを非同期表示.
	 *
	 * @param hashPwd
	 * @param onResult
	 * @param syncPbe
	 * @param msgid
	 */
	private static void
	asyncCheckPassword(final String hashPwd, final IPbeResult onResult, final SyncPbe syncPbe, int msgid)
	{
		// 入力ダイアログを表示.
		UiPasswordDialog dialog = new UiPasswordDialog();
		dialog.setParams(R.string.Password_Input, msgid, new UiPasswordDialog.IOnResult() {
			@Override
			public void onResult(String pwd)
			{
				// A null entry or a cancelled wait ends the loop with a null result, releasing the
				// waiting thread with no PBE.
				if(pwd == null || syncPbe.isCancelling()) {
					onResult.onResult(null);
					return;
				}

				try {
					// パスワードをsha1でハッシュ化して合っているかチェック
					HashGenerator hash = new HashGenerator(HashGenerator.Algorithm.SHA1);
					hash.append(pwd);
					hash.appendSecretSeed();
					if(hash.getHashString().equals(hashPwd)) {
						// 一致、PBEを作成して結果通知.
						PBE pbe = new PBE();
						pbe.setPassword(pwd);
						onResult.onResult(pbe);
						return;
					}
				} catch(Exception e) {
					// An exception during hashing is logged and treated like a wrong password, so
					// the prompt is shown again.
					CmLog.error(e);
				}

				// パスワードが不一致.
				// 再入力.
				asyncCheckPassword(hashPwd, onResult, syncPbe, R.string.Password_Error_Wrong);
			}
		});

		UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
		FragmentActivity owner = am.getCurrentActivity();
		dialog.setCancelable(false);
		dialog.show(owner.getSupportFragmentManager(),"acheckPassword");
	}

	public static PBE
	checkPassword(final String hashPwd) throws Exception {
		CmTaskManager tm = CmTaskManager.getInstance();
		// Must run on a background thread, because it blocks in waitFor until the dialog loop
		// reports.
		if(!tm.isBackgroundThread()) throw new IllegalThreadStateException("syncCheckPasseord() / must be called from sub-thread.");

		final SyncPbe syncPbe = new SyncPbe();

		tm.suppressWaitScreen(true);
		try {
			tm.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// msgid 0 makes the first prompt show no message; each retry passes
					// Password_Error_Wrong instead.
					asyncCheckPassword(hashPwd, new IPbeResult(){
						@Override
						public void onResult(PBE pbe)
						{
							syncPbe.setResult(pbe);
						}
					}, syncPbe, 0);
				}
			});
			// Blocks until setResult counts the latch down once; later setResult calls can't block
			// it again.
			syncPbe.waitFor();
		} catch(Exception e) {
			CmLog.error(e);
			// If waiting or posting fails, the cancel flag makes a still-open dialog's next answer
			// report null instead of retrying.
			syncPbe.cancel();
			tm.suppressWaitScreen(false);
			throw(e);
		}
		tm.suppressWaitScreen(false);

		// Null when the user cancelled; otherwise the PBE built from the matching password.
		return syncPbe.result();
	}


	/**
	 * PBE取得完了時のイベント
	 */
	public interface IPbeResult
	{
		void onResult(PBE pbe);
	}
	/**
	 * パスワード一致を確認して非同期でPBEを作成
	 *
	 * @param refPwd
	 * @param onResult
	 * @param syncPbe
	 * @param pbe
	 * @param msgid
	 * @return
	 */
	private static UiPasswordDialog
	asyncGetDecrypter(final byte[] refPwd, final IPbeResult onResult, final SyncPbe syncPbe, final PBE pbe, int msgid)
	{
		// 暗号化用のパスフレーズを取得.
		UiPasswordDialog inst = new UiPasswordDialog();
		// Every retry receives the same PBE object, so each new entry's setPassword overwrites the
		// previous wrong one.
		inst.setParams(R.string.Password_Input, msgid, new UiPasswordDialog.IOnResult() {
			@Override
			public void onResult(String pwd)
			{
				if(pwd == null || syncPbe.isCancelling()) {
					onResult.onResult(null);
					return;
				}

				// The entry is set on pbe and checked against refPwd. A failed check or an
				// exception leads to another prompt.
				try {
					// 検証用ベリファイアを作成.
					pbe.setPassword(pwd);
					// 一致をチェック.
					if(pbe.checkPassword(refPwd)) {
						onResult.onResult(pbe);
						return;
					}
				} catch(Exception e) {
					CmLog.error(e);
				}

				// 入力を再度促す.
				asyncGetDecrypter(refPwd, onResult, syncPbe, pbe, R.string.Password_Error_Wrong);
			}
		});
		UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
		FragmentActivity owner = am.getCurrentActivity();
		inst.setCancelable(false);
		inst.show(owner.getSupportFragmentManager(), "getDecrypter");
		return inst;
	}

	/**
	 * パスワードを取得してPBEを作成
	 *
	 * <pre>
	 * バックグラウンドスレッドから呼び出す.
	 * </pre>
	 *
	 * @param refPwd
	 * @return
	 * @throws Exception
	 */
	public static PBE
	getDecrypter(final byte[] refPwd) throws Exception
	{
		CmTaskManager tm = CmTaskManager.getInstance();
		if(!tm.isBackgroundThread()) throw new IllegalThreadStateException("getDecrypter() / must be called from sub-thread.");

		final SyncPbe syncPbe = new SyncPbe();

		tm.suppressWaitScreen(true);
		try {
			tm.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// One PBE is created on the UI thread per getDecrypter call and shared by all
					// retries of that call.
					PBE pbe = new PBE();
					asyncGetDecrypter(refPwd, new IPbeResult() {
						@Override
						public void onResult(PBE pbe)
						{
							syncPbe.setResult(pbe);
						}
					}, syncPbe, pbe, 0);
				}
			});
			syncPbe.waitFor();
		} catch(Exception e) {
			CmLog.error(e);
			syncPbe.cancel();
			tm.suppressWaitScreen(false);
			throw(e);
		}
		tm.suppressWaitScreen(false);
		return syncPbe.result();
	}


	/**
	 * ダイアログを閉じる.
	 * <pre>
	 * ※前のアクティビティに戻った際などに呼ぶ.
	 * </pre>
	 */
	@Override
	public void dismissAllowingStateLoss()
	{
		// While a listener is still stored, only the cancel result is sent and the superclass
		// dismissal is not called here. Without a listener, the dialog is dismissed directly.
		final IOnResult onDismiss_ = getOnResultListener();
		if(onDismiss_ != null) {
			// キャンセルとして結果通知.
			onDismiss_.onResult(null);
		} else {
			super.dismissAllowingStateLoss();
		}
	}
	/**
	 * 「アクティビティ終了」を受信した際に任意のActivityで呼ぶと開いているダイアログをキャンセルします
	 * <pre>
	 * ※前のアクティビティに戻った際などに呼ぶ.
	 * </pre>
	 */
	public static void dismissAllDialogs()
	{
		if(sCurrent != null) sCurrent.dismissAllowingStateLoss();
	}



	/**
	 * PBE同期オブジェクト
	 */
	private static class SyncPbe
	{
		public SyncPbe()
		{
			// With a count of 1, the first setResult releases waitFor. mPbe is written before
			// countDown, so the waiting thread sees it after await returns.
			mLatch = new CountDownLatch(1);
			mPbe = null;
			mCancelling = false;
		}
		public void setResult(PBE pbe)
		{
			mPbe = pbe;
			mLatch.countDown();
		}
		public void waitFor() throws InterruptedException
		{
			mLatch.await();
		}
		public PBE result()
		{
			return mPbe;
		}
		public void cancel()
		{
			// Only read by the dialog callbacks; setting it doesn't release the latch.
			mCancelling = true;
		}
		public boolean isCancelling()
		{
			return mCancelling;
		}
		private CountDownLatch mLatch;
		private PBE mPbe;
		private boolean mCancelling;
	}


	/**
	 * ビュー.
	 */
	View mView;



	/**
	 * 自身を保管.
	 */
	private static UiPasswordDialog sCurrent;

	private static final String KEY_TITLE = "TitleId";
	private static final String KEY_MESSAGE = "Messageid";
	private static final String KEY_LISTENER = "Listener";


	/**
	 * Password text kept across recreation of the retained fragment.
	 */
	String mPwd=null;

}
