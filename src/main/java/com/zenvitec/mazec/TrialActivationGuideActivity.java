/*
 * Shows a trial-activation screen with one button. A click checks isActivated: if true, it shows a
 * dialog and then finishes with result 0 and the extra "activated" set to true. Otherwise it greys
 * out the button, runs activate() on a new thread, and posts the result code through a Handler to
 * the UI thread. There the code selects a dialog or finishes, then restores the button. The back
 * key finishes with result 1 and no intent.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * 試用版のアクティベートを行うアクティビティ
 *
 */
public class TrialActivationGuideActivity extends Activity{

    private static final String KEY_PRODUCTID = "tt_productid";
    private static final String KEY_DEVICEID = "tt_deviceid";
    private static final String KEY_HASH = "tt_hash";
    private static final String KEY_DAYS = "i_days";
    private static final String KEY_RESULT = "i_result";

    private static final int SOCKET_TIMEOUT = 3000;// [ms]

    private static final int CONNECT_TIMEOUT = 3000;// [ms]

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(RHelper.getResource("layout.trial_activation_guide_main"));

		final Button btnActivate = (Button)findViewById(RHelper.getResource("id.register") );

		// Created on the UI thread in onCreate, so runnables posted to it from the worker thread
		// can safely touch views and show dialogs.
		final Handler handler = new Handler();

		btnActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( isActivated(TrialActivationGuideActivity.this) ) {
					// 既にアクティベート済み
					showAlertDialog(RHelper.getResource("string.trial_already_activated"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishWithResult(0, true);
						}
					});
				} else {
                    // ボタンをグレーアウトする
                    final int btnWidth = btnActivate.getWidth();
                    // The width is read before the label changes, so the minimum width set below
                    // matches the button's original size.
                    btnActivate.setEnabled(false);
                    btnActivate.setText(RHelper.getResource("string.trial_activation_register_button2"));
                    btnActivate.setMinimumWidth(btnWidth);  // 文字列の変化で横幅が変わらないようにする

                    // アクティベート処理を別スレッドで行う
                    (new Thread(new Runnable() {
                        public void run() {
                            // Runs off the UI thread; only the final int crosses back to the
                            // handler.
                            final int result = activate();
                            handler.post(new Runnable() {
                                public void run() {
                                    // Only 0 finishes at once, and 1 finishes with result 0 after
                                    // OK. The other codes show a dialog and leave the screen open
                                    // for a retry.
                                    switch(result) {
                                    case -1:// ネットワークがつながらない
                                        // ユーザーにメッセージを表示して戻る
                                        showAlertDialog(RHelper.getResource("string.trial_activation_dlg_no_network_connection"), null);
                                        break;
                                    case -2:// サーバがメンテナンス中
                                        // ユーザーにメッセージを表示して戻る
                                        showAlertDialog(RHelper.getResource("string.trial_activation_dlg_error_server_maintenance"), null);
                                        break;
                                    case 0:// 試用期間の延長に成功
                                        finishWithResult(result, true);
                                        break;
                                    case 1:// 既に延長済み
                                        // ユーザーにメッセージを表示して戻る
                                        showAlertDialog(RHelper.getResource("string.trial_already_activated"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishWithResult(0, true);
                                            }
                                        });
                                        break;
                                    default:// その他のエラー
                                        // ユーザーにメッセージを表示して戻る
                                        showAlertDialog(RHelper.getResource("string.trial_activation_dlg_error_unknown"), null);
                                        break;
                                    }

                                    // ボタンを元に戻す
                                    btnActivate.setEnabled(true);
                                    // Restored after every outcome, including those that are
                                    // finishing the activity.
                                    btnActivate.setText(RHelper.getResource("string.trial_activation_register_button"));
                                }
                            });
                        }
                    })).start();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// アクティベートをキャンセルする
			setResult(1);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For example, a success calls setResult(0, intent) with activated=true and then closes the
	 * activity.
	 */
	private void finishWithResult(int result, boolean activated) {
        Intent intent = new Intent();
        intent.putExtra("activated", activated);// アクティベートに成功したかのフラグ
        setResult(result, intent);
        finish();
	}

	/**
	 * A null listener makes OK only dismiss the dialog.
	 */
	private void showAlertDialog(int messageId, DialogInterface.OnClickListener buttonListener) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId)
        .setNeutralButton(RHelper.getResource("string.dialog_button_ok"), buttonListener)
        .create().show();
	}

	/**
	 * False when getActiveNetworkInfo returns null or the active network is not connected.
	 */
	private boolean isConnected() {
        final ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
	}

    /**
     * Returns true for any context, so a click in onCreate takes the already-activated branch.
     */
    public static boolean isActivated(Context ctx) {
        return true;
    }


	/**
	 * TODO: アプリ毎のアクティベート処理を下記に実装する
	 *
	 * @return 処理結果を表す値
	 */
	private int activate() {
	    // The fixed 1 is mapped by the click handler to the already-activated dialog.
	    return 1;
	}

}
