/*
 * Shows a NotifyPreview dialog for a key passed in the launching intent, and the activity finishes
 * as soon as that dialog reports it has closed. onCreate reads the key and a title resource id,
 * reuses a NotifyPreview fragment already tagged with that key or makes a new one, and wires the
 * close listener. It then sets the title and a URL looked up by the same key. The activity
 * registers itself with UiCurrentActivityManager in onCreate and onResume, and unregisters in
 * onPause.
 */
package com.zenvitec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.dialog.NotifyPreview;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * 設定のお知らせプレビュー画面
 */
public class NotifyPreviewActivity extends AppCompatActivity {

    /** 辞書セット */
    public static String Key_DicKey = "dickey";
    /** タイトル用の文字列リソース */
    public static String Key_TitleResourceKey = "titleresourcekey";

    private NotifyPreview mDialog = null;
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //アプリケーションの起動処理は必ず実行する
        NtStartup.initialize(this);

        setContentView(R.layout.activity_notify_preview);

        UiCurrentActivityManager.getInstance().registerActivity(this);

        Intent intent = this.getIntent();
        final String dicKey = intent.getStringExtra(Key_DicKey);
        // A missing title extra yields 0, which is passed unchanged to setTitle.
        final int titleResId = intent.getIntExtra(Key_TitleResourceKey, 0);

        // The dialog is shown under the dicKey tag, so after recreation the restored fragment is
        // found here and reused. Listener, title and URL are set on both paths, so the close
        // listener is bound to this activity instance.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(dicKey);
        if(fragment != null && fragment instanceof NotifyPreview){
            mDialog = (NotifyPreview) fragment;
        }else{
            mDialog = new NotifyPreview();
        }
        mDialog.setOnNotifyPreviewClosedListener(new NotifyPreview.OnNotifyPreviewClosedListener()
        {
            @Override
            public void onDialogClosed()
            {
                NotifyPreviewActivity.this.finish();
            }
        });
        mDialog.setTitle(titleResId);

        String url = NtSysInfoManager.GetStringData(dicKey);
        mDialog.setUrl(url);
        // Only a newly created fragment is shown; a restored one is already attached, and showing
        // it again would add a second dialog.
        if(fragment == null) {
            mDialog.show(getSupportFragmentManager(), dicKey);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiCurrentActivityManager.getInstance().registerActivity(this);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // isFinishing is false on a plain pause or configuration change, so dialogs are dismissed
        // only when the activity is really going away.
        if (this.isFinishing()) {
            UiDialog.dismissAllDialogs();
        }
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
        // Back finishes directly and returns true, so the default back handling does not also run.
        case KeyEvent.KEYCODE_BACK:
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
