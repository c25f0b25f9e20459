/*
 * Routes each incoming launch intent to the screen that can handle it, then finishes itself.
 * onCreate first runs gate checks for the license cache, a restored state, login and startup, and
 * any failed check finishes the activity. A copy of the launching intent is then sent by MIME type
 * to ImportActivity or EditorActivity. Rejected input shows a confirm dialog instead, and the
 * activity finishes only when that dialog's button is pressed. Registering with
 * UiCurrentActivityManager before such a dialog pairs with the unregister call in onPause.
 */
package com.zenvitec.noteanytime;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.dialog.UiDialog;

public class EntryActivity extends AppCompatActivity {
	// Activity ----
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CmLog.debug("EntryActivity: onCreate");		
		
		// チェック: アプリケーションを実行する資格があるか。
		if (!LicenseChecker.isLicenseCacheValid(this)) {
			CmLog.debug("EntryActivity: invalid license.");
			finish();
			return;
		}
		
		// チェック: onCreate()は一度しか来ないはず。
		if (savedInstanceState != null) {
			CmLog.debug("EntryActivity: never restored.");
			finish();
			return;
		}

        /* 起動時のシステム設定の値の反映 */
        NtSystemSettings.initialize(this);
        
		// チェック: ログイン済か - ログインしていなければログイン画面を起動
		if (!LoginPageActivity.isAlreadyLoggedIn()) {
			// ログイン画面を起動してこのActivityは終了
			CmLog.debug("EntryActivity: switch to LoginPageActicity.");
			LoginPageActivity.startLoginActivity(this, true);
			finish();
			return;
		}

		// While startup is still needed, the request is dropped. StartupActivity is launched only
		// when no NtStartup instance exists yet, so a second launch during startup does not start
		// another one.
		if (NtStartup.isNeedToStartup()) {
			CmLog.debug("EntryActivity ... to be initialized. (ignore request)");
			
			// 起動処理が未実行なら StartupActivity を起動して要求は無視する
			if (NtStartup.getInstance() == null) {
				CmLog.debug("EntryActivity: switch to StartupActivity.");
				startActivity(new Intent(CmUtils.getApplicationContext(), StartupActivity.class));
			}
			finish();
			return;
		}		
		else {
			// 初回起動後はこちらで
			NtStartup.initialize(this);
		}
		
		// The copy keeps the caller's data, type and extras for the target activity. CLEAR_TOP
		// clears any activities above an existing instance of the target in its task.
		Intent intent = new Intent(this.getIntent());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// 起動元の振り分け
		String mimeType = IntentContent.getMimeType(intent);
		boolean docExists = false;
		// Matching is case-insensitive, so "APPLICATION/PDF" also lands here. Document types,
		// octet-stream, btshare types and types CmUtils treats as unknown all go to
		// ImportActivity.
		if ("application/vnd.zenvitec.atdoc".equalsIgnoreCase(mimeType) ||
			"application/octet-stream".equalsIgnoreCase(mimeType) ||
			"application/pdf".equalsIgnoreCase(mimeType) ||
			"application/atdoc".equalsIgnoreCase(mimeType)) {
			// atdoc または pdf であること。
			docExists = true;
		}
		// btshare の MIMETYPE であること
		else if ("application/vnd.zenvitec.btshare".equalsIgnoreCase(mimeType) ||
				 "application/btshare".equalsIgnoreCase(mimeType)) {
			docExists = true;
		}
		else if (CmUtils.isUnknownMimeType(mimeType)) {
			docExists = true;
		}
		
		if (docExists) {
			intent.putExtra("closeDocument", true);
			intent.setClass(EntryActivity.this, ImportActivity.class);
			// Only PDFs get the extra "insertable" flag. Other document types get only
			// "closeDocument".
			if("application/pdf".equalsIgnoreCase(mimeType)) {
				intent.putExtra("insertable", true);
			}
			CmLog.debug("EntryActivity: accepts docs or pdfs ... switch to ImportActivity");
			startActivity(intent);
		}
		else if (CmUtils.isImage(mimeType)) {
			// 画像の場合、ドキュメントを開いている場合は開いているドキュメントにインポートする
			NtEditorWindowController edtWndCtlr = NtEditorWindowController.getInstance();
			// An image goes to EditorActivity only when the editor controller exists and holds a
			// document. Otherwise it goes to ImportActivity.
			if(edtWndCtlr != null && edtWndCtlr.getDocument() != null) {
				// ドキュメントが開いているなら開いているドキュメントに画像のインポートを行う。
				CmLog.debug("EntryActivity: accepts images as ImageUnit ... switch to EditorActivity");
				intent.setClass(this, EditorActivity.class);
			} else {
				// ドキュメントが開いていない時は画像をバックグラウンドにするためにImportActivityを使用する
				CmLog.debug("EntryActivity: accepts images as BackgroundUnit ... switch to ImportActivity (for School)");
				intent.setClass(this, ImportActivity.class);
			}
			startActivity(intent);
		} 
		else if ("text/plain".equalsIgnoreCase(mimeType)) {
			// アプリからtxtファイルが来た場合 => テキストユニット
			String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
			// A text intent with a missing or empty EXTRA_TEXT is rejected.
			if (txt == null || txt.length() == 0) {
				// txtファイルにテキストが無かった場合 => NG
				CmLog.debug("EntryActivity: reject text file.");
				UiCurrentActivityManager.getInstance().registerActivity(this);
				CmUtils.confirmDialog(this,  R.string.Msg_Error_ImportInvalidFileType_Message, R.string.app_name, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						return;
					}
				});
				// Returning here skips the finish() at the end, so the activity stays open until
				// the dialog button calls finish().
				return;
			}
			else {
				// テキスト本来の用途
				intent.setClass(EntryActivity.this, EditorActivity.class);
				CmLog.debug("EntryActivity: accepts text ... switch to EditorActivity");
				startActivity(intent);
			}
		}
		else if ("application/vnd.zenvitec.atdoc.page".equalsIgnoreCase(mimeType)) {
			intent.setClass(EntryActivity.this, EditorActivity.class);
			CmLog.debug("EntryActivity: accepts atdoc pages ... switch to EditorActivity");
			startActivity(intent);
		}	
		else {
			// これ以外の形式は未対応
			CmLog.debug("EntryActivity: reject unknown type.");
			UiCurrentActivityManager.getInstance().registerActivity(this);
			CmUtils.confirmDialog(this,  R.string.Msg_Error_ImportInvalidFileType_Message, R.string.app_name, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						return;
					}
			});
			return;
		}
						

		// Every branch that started another activity reaches this line and ends this one.
		finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CmLog.debug("EntryActivity: has been destroyed.");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents delivered to an existing instance are only logged and never dispatched.
		CmLog.debug("EntryActivity: onNewIntent ... ignored.");
	}

    @Override
    protected void onPause() {
        super.onPause();

        // When the activity is finishing, all open dialogs are dismissed so none stay open after
        // it closes.
        if (isFinishing()) {
            // 終了時はダイアログを強制的に消す。
            UiDialog.dismissAllDialogs();
        }

        UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }
}
