/*
 * Asks for a server URL in a single text field. The field is pre-filled from setServerURL or from
 * saved state. The done button, the IME done action or an Enter key press copies the text into
 * _serverURL, which callers read with getServerURL. Saving state stores the field's live text, so
 * an unfinished edit survives recreation.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

public class SetOnPremisesServerURLDialog extends UiDialog {

	private EditText _txtServerURL;
	private final static String KEY_SERVERURL = "serverurl";
	
	private String _serverURL = "";
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if ( savedInstanceState != null ) {
			// Saved text takes priority over a value passed to setServerURL, and it falls back to
			// "" when the key is missing.
			_serverURL = savedInstanceState.getString(KEY_SERVERURL, "");
		}
		
		mViewId = R.layout.cabinet_dialog_set_onpremises_serverurl;
		mTitleId = R.string.ForBiz_Set_ServerUrl_Title;		
		mDone = true;
		mCancel = true;
		mClose = false;	// Close not used
		
		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_txtServerURL = (EditText) dlg.findViewById(R.id.set_serverurl_txt_url);
		_txtServerURL.setText(_serverURL);
		_txtServerURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 決定等の Enter キーはOKボタン操作扱いにする
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER 
								|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// Only key-down Enter events count, so one key press does not trigger twice.
					// Returning true consumes the action.
					onDone(v);
					return true;
				}
				return false;
			}
		});
	
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View v) {
		// The text is captured before super.onDone, so it is in place when the base class finishes
		// the dialog.
		_serverURL = _txtServerURL.getText().toString();
		super.onDone(v);
	}
	
	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(KEY_SERVERURL, _txtServerURL.getText().toString());

		savedInstanceState.putBoolean(Key_ReconstructDialogFlag, true);
	}
	
	public String getServerURL() {
		return _serverURL;
	}

	public void setServerURL(String serverURL) {
		_serverURL = serverURL;
	}

}
