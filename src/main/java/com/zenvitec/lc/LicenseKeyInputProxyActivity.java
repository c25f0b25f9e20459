/*
 * Hosts the license check before the app starts. A background AsyncTask runs the check and then
 * starts StartupActivity and finishes this activity. While visible, the activity registers itself
 * with UiCurrentActivityManager so other code can find it as the current activity. The back key is
 * swallowed, so the user cannot leave while the check runs.
 */
package com.zenvitec.lc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;

public class LicenseKeyInputProxyActivity extends AppCompatActivity {
	
	// ======== static メゾット ========
	public static void show(FragmentActivity activity) {
		// NEW_TASK allows starting from a context outside a task, and SINGLE_TOP reuses an
		// instance already on top.
		Intent intent = new Intent(activity, LicenseKeyInputProxyActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	// ======== protected メゾット ========
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiCurrentActivityManager.getInstance().registerActivity(this);
		
		final FragmentActivity activity = this;
		
		// ライセンスチェック後に StartupActivity を表示する.
		AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {
			// Runs off the main thread, so checkLicense waits for its own task to finish before
			// StartupActivity is started.
			@Override
			protected Void doInBackground(Void...param) {
				// ライセンスチェック.
				LicenseChecker.checkLicense(activity, true);
				
				// StartupActivityに繋ぐ.
				Intent intent = new Intent(activity, StartupActivity.class);
				startActivity(intent);
				finish();
				
				return null;
			}
		};
		execute.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dialogs are dismissed only when the activity is really finishing, not on an ordinary
		// pause.
		if(isFinishing()) {
			UiDialog.dismissAllDialogs();
		}
		
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return false; // 何もしない（戻させない）.
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
