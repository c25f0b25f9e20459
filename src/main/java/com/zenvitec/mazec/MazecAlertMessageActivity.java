/*
 * Shows one alert dialog. The message resource id, an optional store URI and an optional
 * keyboard-switch flag arrive as intent extras. onCreate reads the extras and adds up to two
 * action buttons, falling back to a single OK button when neither is requested. It then sets a
 * show listener that adjusts button text and a dismiss listener that finishes the activity, so the
 * activity lives only as long as the dialog.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

public class MazecAlertMessageActivity extends Activity {
	/**
	 * Intent extra keys read in onCreate: the message id must be put as an int, the URI as a
	 * String and the switch flag as a boolean under these names.
	 */
	public static String KEY_MSG_ID = "message-id";
	public static String KEY_MARKET_URI = "market-uri";
	public static String KEY_SWITCH_IME = "switch-ime";
	
	private AlertDialog mAlertDialog = null;
	
	public MazecAlertMessageActivity() {
		super();
	}
	
	/*
	 * (non Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//
		// インテントより表示メッセージを取得
		//
		Intent			intent = getIntent();
		// A missing extra yields 0, which is passed straight to setMessage.
		final int		msg_id = intent.getIntExtra(KEY_MSG_ID, 0);
		// Null when the extra is absent, and null is what suppresses the store button.
		final String	androidMarketUrl = intent.getStringExtra(KEY_MARKET_URI);
		final boolean	bIme = intent.getBooleanExtra(KEY_SWITCH_IME, false);
		
		//
		// ダイアログ生成
		//
		AlertDialog.Builder builder
			= new AlertDialog.Builder(this)
			.setMessage(msg_id);
		
		int nButton = 0;
		
		// マーケット表示
		if (androidMarketUrl != null) {
			builder.setPositiveButton(RHelper.getResource("string.dialog_button_to_android_market"), new DialogInterface.OnClickListener() {
				
				@Override public void onClick(DialogInterface dialog, int which) {
					// Google Playを開く
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(androidMarketUrl));
					// NEW_TASK lets the viewer start in its own task, because this activity
					// finishes as soon as the dialog is dismissed after the click.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			// nButton counts the optional buttons so the OK fallback is added only when neither
			// was added.
			nButton++;
		}
		
		// キーボード切り替え
		if (bIme) {
			builder.setNeutralButton(RHelper.getResource("string.dialog_button_switch_ime"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Switches to another input method through the shared service instance, then
					// hides that service's own window.
					MazecIms ims = MazecIms.getInstance();
					
					ims.switchInputMethod();
					ims.requestHideSelf(0);
				}
			});
			nButton++;
		}
		
		// Example: no URI and the flag false leaves nButton at 0, so a single OK button with a
		// null listener is added; pressing it only dismisses the dialog.
		if (nButton <= 0) {
			builder.setPositiveButton(RHelper.getResource("string.dialog_button_ok"), null);
		}
		
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		mAlertDialog = builder.create();
		// Button text is changed in onShow because getButton has views to return only after the
		// dialog is shown; the null checks cover button slots that were never set.
		mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override public void onShow(DialogInterface dialog) {
				Button btnPositive = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button btnNegative = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				Button btnNeutral = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (btnPositive != null) btnPositive.setAllCaps(false);
				if (btnNegative != null) btnNegative.setAllCaps(false);
				if (btnNeutral != null) btnNeutral.setAllCaps(false);
			}
		});
		// Every dismissal, whether by a button, back or a tap outside, finishes the activity so it
		// does not linger without a dialog.
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		mAlertDialog.show();
	}
	
}
