/*
 * Shows a username and password prompt as a retained AlertDialog fragment and reports the entered
 * pair, or two nulls on cancel, to an IOnResult listener. setParams puts the title and message in
 * the arguments Bundle and stores the listener under an int key from CmUtils.setRetainData.
 * onClick and dismissAllowingStateLoss fetch the listener back through getOnResultListener.
 * openLoginDialog must be called off the UI thread and posts the dialog to the UI thread with the
 * wait screen suppressed. The static sCurrent points at the last built dialog that hasn't fetched
 * its listener, so dismissAllDialogs can cancel it.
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
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiEditText;

public class UiLoginDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
	public interface IOnResult
	{
		void onResult(String username, String password);
	}
	public interface ILoginResult
	{
		/**
		 * 結果取得.
		 *
		 * @param cancel		true:キャンセルされた
		 */
		void onResult(boolean cancel);
	}

	/**
	 * パラメータの設定.
	 *
	 * @param title
	 * @param msg
	 * @param username
	 * @param password
	 * @param listener
	 */
	public void setParams(String title, String msg, String username, String password,IOnResult listener)
	{
		// Reuses an existing arguments Bundle, so a second call overwrites the three keys in
		// place.
		Bundle args = getArguments();
		if(args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, msg);
		args.putInt(KEY_LISTENER, CmUtils.setRetainData(listener));

		// The initial texts are held in fields, not in the Bundle; onCreateDialog copies them into
		// the edit fields and onSaveInstanceState refreshes them.
		mUsername=username;
		mPassword=password;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Keeps this instance across configuration changes, which is what lets mUsername and
		// mPassword survive a rebuild of the dialog.
		this.setRetainInstance(true);

		String title = null;
		String msg = null;

		UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
		FragmentActivity mCurrentActivity = am.getCurrentActivity();
		Bundle args = getArguments();
		if(args != null) {
			title = args.getString(KEY_TITLE);
			msg = args.getString(KEY_MESSAGE);
		}
		// Both buttons route to onClick, which tells them apart by its which argument.
		AlertDialog.Builder dialog = CmUtils.createAlertDialog(mCurrentActivity);
		dialog.setTitle(title);
		dialog.setPositiveButton(R.string.Msg_OK, this);
		dialog.setNegativeButton(R.string.Msg_CANCEL, this);
		AlertDialog dlg = dialog.create();

		// inflate dialog_login_basic
		mView = dlg.getLayoutInflater().inflate(R.layout.dialog_login_basic, null);
		mTextEditUsername = mView.findViewById(R.id.username);
		mTextEditUsername.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next on the username keyboard moves focus to the password field, and returning
				// true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (mTextEditPassword != null) mTextEditPassword.requestFocus();
					return true;
				}
				return false;
			}
		});
		mTextEditPassword = mView.findViewById(R.id.password);
		mTextEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Go acts like OK: the listener gets the typed pair, then the dialog is dismissed
				// explicitly because no button press closes it.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					onClick(null, DialogInterface.BUTTON_POSITIVE);
					dismiss();
					return true;
				}
				return false;
			}
		});

		// Without a message, the layout's message view keeps its own text.
		if(msg != null) {
			TextView tx = mView.findViewById(com.zenvitec.video.R.id.message);
			tx.setText(msg);
		}
		if (mUsername !=null) {
			mTextEditUsername.setText(mUsername);
		}
		if (mPassword !=null) {
			mTextEditPassword.setText(mPassword);
		}


		// The view is attached to the built dialog, and the instance is then stored in sCurrent
		// for dismissAllDialogs.
		dlg.setView(mView);

		// 自身を保管
		sCurrent = this;

		return dlg;
	}

	@Override
	public void onDestroyView()
	{
		// Clearing the dismiss message keeps a retained instance from being dismissed along with
		// the dialog that is torn down during recreation.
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
		// Copies the current texts so the next onCreateDialog of this retained instance can refill
		// both fields.
		mUsername=ETUsername().getText().toString();
		mPassword=ETPassword().getText().toString();
	}


	@SuppressWarnings("unchecked")
	private IOnResult getOnResultListener()
	{
		// リスナー取得.
		Bundle args = getArguments();
		if(args == null) return null;
		// Fetching the listener marks this dialog as finished, so it is dropped from sCurrent. A
		// different dialog already stored there is left alone.
		if(this == sCurrent) sCurrent = null;
		return (IOnResult)CmUtils.getAndRemoveRetainData(args.getInt(KEY_LISTENER));
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		IOnResult onDismiss = getOnResultListener();
		if(onDismiss != null) {
			String password = null;
			String username = null;

			// Any button other than OK reports null for both values, which stands for cancel.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				username = ETUsername().getText().toString();
				password = ETPassword().getText().toString();
			}
			onDismiss.onResult(username, password);
		}
	}


	/**
	 * ユーザー名とパスワードの入力ダイアログを非同期表示.
	 *
	 * @param title
	 * @param msgid
	 * @param username
	 * @param password
	 * @param onResult
	 */
	private static void
	asyncCheckPassword(final String title, final String msgid, final String username, final String password, final ILoginResult onResult)
	{
		// 入力ダイアログを表示.
		UiLoginDialog ui = new UiLoginDialog();
		ui.setParams(title, msgid, username, password, new UiLoginDialog.IOnResult() {
			@Override
			public void onResult(String username, String password) {
			}
		});

		UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
		FragmentActivity owner = am.getCurrentActivity();
		ui.setCancelable(false);
		ui.show(owner.getSupportFragmentManager(),"UiLoginDialog");
	}

	/**
	 * ユーザー名とパスワードの入力ダイアログを開く.
	 *
	 * <pre>
	 * バックグラウンドスレッドから呼び出す.
	 * </pre>
	 *
	 * @param title			タイトル
	 * @param message		メッセージ
	 * @param username		ユーザー名
	 * @param password		パスワード
	 * @throws Exception
	 */
	public static void openLoginDialog(final String title,final String message, final String username, final String password) throws Exception
	{
		CmTaskManager tm = CmTaskManager.getInstance();
		// Throws IllegalThreadStateException when called on a thread that CmTaskManager doesn't
		// report as a background thread.
		if(!tm.isBackgroundThread()) throw new IllegalThreadStateException("openLoginDialog() / must be called from sub-thread.");

		// The wait screen is suppressed while the dialog is posted. It is turned back on after
		// success, and in the catch block before the exception is rethrown.
		tm.suppressWaitScreen(true);
		try {
			tm.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					asyncCheckPassword(title, message, username, password, new UiLoginDialog.ILoginResult(){
						@Override
						public void onResult(boolean cancel)
						{
						}
					});
				}
			});
		} catch(Exception e) {
			CmLog.error(e);
			tm.suppressWaitScreen(false);
			throw(e);
		}
		tm.suppressWaitScreen(false);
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
		// Reports null for both values before closing, so the listener learns the dialog ended as
		// a cancel.
		final IOnResult onDismiss_ = getOnResultListener();
		if(onDismiss_ != null) {
			// キャンセルとして結果通知.
			onDismiss_.onResult(null, null);
		}
		super.dismissAllowingStateLoss();
	}
	/**
	 * 「アクティビティ終了」を受信した際に任意のActivityで呼ぶと開いているダイアログをキャンセルします
	 * <pre>
	 * ※前のアクティビティに戻った際などに呼ぶ.
	 * </pre>
	 */
	public static void dismissAllDialogs()
	{
		// Only the most recently built dialog that hasn't fetched its listener can be reached
		// here.
		if(sCurrent != null) sCurrent.dismissAllowingStateLoss();
	}


	/**
	 * エディットテキスト.
	 * @return
	 */
	private EditText ETUsername(){
		return mTextEditUsername;
	}
	private EditText ETPassword(){
		return mTextEditPassword;
	}

	/**
	 * ビュー.
	 */
	UiEditText mTextEditUsername;
	UiEditText mTextEditPassword;
	View mView;


	/**
	 * 自身を保管.
	 */
	private static UiLoginDialog sCurrent;

	private static final String KEY_TITLE = "TitleString";
	private static final String KEY_MESSAGE = "MessageString";
	private static final String KEY_LISTENER = "Listener";


	String mUsername=null;
	String mPassword=null;


}
