/*
 * Acts as the launch screen that decides where the app opens: onCreate checks the license cache,
 * login state and school license, may start a background V2 item migration, and either hands off
 * to widget configuration or sets up the progress layout. Navigation is held back until NtStartup
 * no longer needs this screen. onResume registers listeners on three library version keys of
 * NtUserDefaults, and each change retries startMainActivity. Once allowed, that method removes the
 * listeners and processIntentCommand routes the intent's command to the editor, a template copy or
 * the cabinet. Resource download callbacks drive the same progress views meanwhile.
 */
package com.zenvitec.noteanytime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.fw.DmEventParam;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDocumentManagerInitializer;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.nt.NtClientSettingsStore;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.dl.INtResourceDownloadStatusOutput;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;

/**
 * スタートアップ画面表示実装
 *
 */
public final class StartupActivity extends AppCompatActivity implements INtResourceDownloadStatusOutput {
// Fields
    private ICmEventHandler<NtUserDefaults> _itemHandler;   // アイテムの登録があれば起動される。
    /**
     * These handler fields keep the exact listener instances so clearUserDefaultsListener can
     * remove them; null means not currently registered.
     */
    private ICmEventHandler<NtUserDefaults> _sheetHandler;  // ひな形の登録があれば起動される
    private ICmEventHandler<NtUserDefaults> _bgImageHandler;  // 背景画像の登録があれば起動される
    // ウィジェットショートカットのお片づけ
    private static 	ICmEventHandler<DmEventParam> _trashListener = new ICmEventHandler<DmEventParam>() {
		@Override
		public void invoke(DmEventParam arg) {
			// ごみ箱に移動したドキュメントのショートカットをウィジェットから削除する
			String docid = (String) arg.getParam("docId");
			ShortcutManager.removeShortcutFromWidget("Open", docid);
		}
    };
    private static 	ICmEventHandler<DmEventParam> _updateListener = new ICmEventHandler<DmEventParam>() {
		@Override
		public void invoke(DmEventParam arg) {
			// 何もしない
		}
    };

    // コマンドラインの拡張パラメータ
    public static final String EXTRA_CMD = "LaunchCommand";
    /**
     * Extra keys read by processIntentCommand; EXTRA_ENTITY_ID carries the template entity id used
     * by NewNote, while EXTRA_DOC_ID serves both edit commands.
     */
    public static final String EXTRA_DOC_ID = "docId";
    public static final String EXTRA_FOLDER_PATH = "folderPath";
    public static final String EXTRA_ENTITY_ID = "entityId";

    // コマンドの種類
    public static final String CMD_EditNote = "EditNote";
    /**
     * Differs from EditNote only in that a document that is a template is opened as a new copy
     * instead of edited in place.
     */
    public static final String CMD_EditNote2 = "EditNote2";
    public static final String CMD_NewNote = "NewNote";
    public static final String CMD_Folder = "Folder";

    /**
     * Handled in onCreate before NtStartup.initialize and before any layout is set, so widget
     * configuration opens without the startup screen.
     */
    public static final String CMD_WidgetConfig = "WidgetConfig";

    /**
     * While true, onCreate skips the V2 migration; startCabinet resets it and starts the login
     * sync, so that sync runs at most once per set.
     */
    public static boolean onLogin = false;

	//---------------------------------------------------------------------------------
	// @name Activity Event
	//---------------------------------------------------------------------------------
	//@{

	/**
	 * call by Android system
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // ライセンスチェック
        if (!LicenseChecker.isLicenseCacheValid(this)) {
            // ライセンスがなければ終了する
            finish();

            // Returning before any settings or layout work leaves the activity finishing, which
            // onResume checks before registering listeners.
            return;
        }


        NtSystemSettings.initialize(this);
        
		// ログイン済みでない場合、ログイン画面表示
		if (LoginPageActivity.isAlreadyLoggedIn() == false) {
			// This activity finishes at once; the flag asks the login screen to finish itself
			// after login completes.
			LoginPageActivity.startLoginActivity(this,
				true /* ログイン完了後にこのアクティビティを自動的に終了するかどうか */);
			finish();		
            
            
            return;
		}

        // 幼稚園ライセンスアカウントかチェックし、幼稚園ライセンス状況を共有管理にキャッシュする。
	    CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Null user info or an invalid app license skips both the school license cache and the
        // migration.
        if(userInfo != null && userInfo.isAppLicenseValid()){
            ScSchoolManager.sharedInstance().updateSchoolUserLicense(userInfo);
            // V2マイアイテム対応 Start
            if (!onLogin) {
                doMigrationV2MyItem();
            }
            // V2マイアイテム対応 End
        }
		// A missing widget id extra defaults to 0 and is passed on unchanged as "appWidgetId".
		if (CMD_WidgetConfig.equals(getIntent().getStringExtra(EXTRA_CMD))) {
			// コンフィグアクティビティを表示する
			int widgetId = getIntent().getIntExtra(ShortcutManager.EXTRA_APPWIDGET_ID, 0);
			Intent nextIntent = new Intent(CmUtils.getApplicationContext(), AnytimeAppWidgetConfig.class);
			nextIntent.putExtra("appWidgetId", widgetId);
			startActivity(nextIntent);
			finish();
		}
		else {
			// The layout must be set here because processIntentCommand and the download callbacks
			// look up progress views with findViewById and dereference them without null checks.
			NtStartup.initialize(this);

			setContentView(R.layout.activity_startup);
			
			// カレントアクティビティ設定
			UiCurrentActivityManager.getInstance().registerActivity(this);
			UiButtonHeader button = (UiButtonHeader)findViewById(R.id.progressCancelButton); 
			button.setTitle(R.string.Button_Cancel_J);
			button.setImageResource(R.drawable.control_button_header_blue);
			
			// メインへの遷移は、onResumeから行う
		}
	}

	/**
	 * 初回起動が完了した時、もしくは、通常起動の時に呼ばれる。
	 * インテントのコマンドに従って次の画面を開く
	 */
	public void startMainActivity() {
		// Called by each version-key listener and once directly from registUserDefaultsListener;
		// returning early leaves the listeners registered, so a later library change retries.
		if (NtStartup.isNeedDisplayStartupActivity()) {
			// 自分がまだ表示されるタイミングではないのに呼ばれているので、無視
			return;
		}
		// Listeners are removed before routing so further version changes cannot dispatch the
		// command a second time.
		clearUserDefaultsListener();
		// 画面を開く
		Intent intent = getIntent();
		// Uses the launch intent; onNewIntent passes its intent directly without setIntent, so a
		// later retry here still sees the original command.
		processIntentCommand(intent);
	}

	/*
	 * Android システムからの Intent を処理する
	 */
	private void processIntentCommand(Intent intent) {
		// 進捗表示を隠す
		findViewById(R.id.progressText).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);

		// インテントからパラメータを取り出す
		String cmd = intent.getStringExtra(EXTRA_CMD);
		String folderPath = intent.getStringExtra(EXTRA_FOLDER_PATH);
		// A missing folder path yields a null item; when the folder exists it becomes the current
		// folder before any command is dispatched.
		CabinetTreeItem path = (folderPath != null) ? CabinetTreeItem.createFromAbsPath(folderPath) : null;

		if (FolderTreeViewFragment.existsFolder(path)) {
			   FolderTreeViewFragment.setCurrentFolder(this, path);
		}
		if (CMD_EditNote.equals(cmd)) {
			startActivity(createOpenDocIntent(null, intent.getStringExtra(EXTRA_DOC_ID), false));
			finish();
		}
		else if (CMD_EditNote2.equals(cmd)) {
			// テンプレートならコピーして開く
			startActivity(createOpenDocIntent(null, intent.getStringExtra(EXTRA_DOC_ID), true));
			finish();
		}
		else if (CMD_NewNote.equals(cmd)) {
			String docId = intent.getStringExtra(EXTRA_ENTITY_ID);
			createDocumentFromDocumentTemplate(docId);
			finish();
		}
		else {
			// No edit or new-note command: pending editor restore data takes priority over the
			// cabinet.
			if (NtDocumentEditor.isExistRestoreData()) {
				// For Folder the editor is discarded and this activity only finishes, so no
				// cabinet is started from here.
				if (CMD_Folder.equals(cmd)) {
					// EditorActivityの破棄
    				EditorActivity.discardActivity(this);
    				finish();
				}
				else {
					Intent nextIntent = new Intent(this, EditorActivity.class);
					nextIntent.putExtra("command", "restore");
					nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(nextIntent);
					finish();
				}
				// Returning here keeps startCabinet from opening a second screen over the editor.
				return;
			}
			startCabinet(cmd);
		}
	}

	/*
	 * ノート起動
	 */
	private Intent createOpenDocIntent(String driveId, String docId, boolean followTemplateFlag) {
		// Callers in this class always pass a null driveId.
		Intent intent = new Intent(this, EditorActivity.class);
		intent.putExtra("driveid", driveId);
		intent.putExtra("docid", docId);

		boolean isTemplate = false;
		if (followTemplateFlag) {
			// Only EditNote2 asks for the template check; for a template doc EditNote2 yields
			// "copyFromTemplateAsNew" with giveTags true, while EditNote on the same doc yields
			// "editNote".
			isTemplate = DvmUtil.isTemplate(driveId, docId);
		}

		if (isTemplate) {
			intent.putExtra("command", "copyFromTemplateAsNew");
			intent.putExtra("giveTags", true);
		}
		else {
			intent.putExtra("command", "editNote");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CmLog.debug("StartupActivity#onNewIntent() called");

		// An intent ignored here is not stored, so its command is dropped rather than retried.
		if (NtStartup.isNeedDisplayStartupActivity()) {
			// 自分がまだ表示されるタイミングではないのに呼ばれているので、無視
			return;
		}

		processIntentCommand(intent);
	}

	/**
	 * キャビネット画面を開く
	 * @param cmd 起動コマンド
	 */
	private void startCabinet(String cmd) {
		Intent nextIntent;
		NtUserDefaults settings = NtUserDefaults.getInstance();
		// The stored ordinal selects the view mode, defaulting to Normal's ordinal when the key is
		// unset; a stored ShareView ordinal selects ShareView.
		MainActivity.CabinetViewMode viewMode = MainActivity.CabinetViewMode.values()[settings.getIntValue("MMJNtCabinetViewMode", MainActivity.CabinetViewMode.Normal.ordinal())];
		// Set for every route, including Folder, which always opens MainActivity even in share
		// view mode.
		MainActivity._IsShareViewMode = (viewMode == MainActivity.CabinetViewMode.ShareView);

		if (CMD_Folder.equals(cmd)) {
			nextIntent = new Intent(this, MainActivity.class);
		}
		else {
			if (viewMode == MainActivity.CabinetViewMode.ShareView) {
				nextIntent = new Intent(this, ShareViewActivity.class);
			}
			else {
				nextIntent = new Intent(this, MainActivity.class);
			}
		}
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextIntent);
		finish();
		// The flag is cleared before starting the sync so a later cabinet start does not repeat
		// it.
		if(onLogin){
    		onLogin = false;
    		DmDCSyncManager.getInstance().startLoginSync(this);
    	}
	}

	/*
	 * ドキュメントテンプレートのコピー
	 */
	private void createDocumentFromDocumentTemplate(String documentEntityId) {
		Intent nextIntent = new Intent(this, EditorActivity.class);
		nextIntent.putExtra("command", "copyFromTemplate");
		nextIntent.putExtra("docid", documentEntityId);
		nextIntent.putExtra("contentsFile", LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(documentEntityId));

		DvmDriveManager driveManager = DvmDriveManager.getInstance();
		ArrayList<Object> tags = new ArrayList<Object>();
		// Tags are copied from the current folder only when there is no current drive; otherwise
		// the editor receives an empty tag list.
		if (driveManager.getCurrentDrive() == null) {
			tags = new ArrayList<Object>(driveManager.getCurrentFolder());
		}
		ArrayList<CharSequence> charSeq = getTagNameStringList(tags);
		nextIntent.putCharSequenceArrayListExtra("tags", charSeq);
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(nextIntent);
	}

	/**
	 * タグ名 の 文字列のリストを返す
	 * @return 文字列のリスト
	 *
	 * NOTE ArrayList<CharSequence>にしないと、Intentへの代入がうまくいかない
	 */
	private static ArrayList<CharSequence> getTagNameStringList(ArrayList<Object> tags) {
		int count = tags.size();
		ArrayList<CharSequence> ret = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Each element is cast, so a tag that is not a CharSequence throws ClassCastException.
			ret.add((CharSequence) tags.get(i));
		}
		return ret;
	}

	/**
	 * Called from onResume; each listener is stored in its field as it is added, then
	 * startMainActivity runs once in case startup already finished before any change event.
	 */
	void registUserDefaultsListener() {
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        // アイテム登録されたときも画面遷移を再試行する。
        defaults.addOnChangeListener("LibraryItemVersion", _itemHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        });
        // ひな形が登録されたときも画面遷移を再試行する。
        defaults.addOnChangeListener("LibraryTemplateVersion", _sheetHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        });
        // 背景画像が登録されたときも画面遷移を再試行する。
        defaults.addOnChangeListener("LibraryBgImageVersion", _bgImageHandler = new ICmEventHandler<NtUserDefaults>() {
			@Override
			public void invoke(NtUserDefaults arg) {
				startMainActivity();
			}
        });

		// 再度、処理が流れるかどうか処理する
		startMainActivity();
	}

	/**
	 * The null checks let this run repeatedly, as it does from both startMainActivity and onPause.
	 */
	void clearUserDefaultsListener() {
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        if (_itemHandler != null) {
	        defaults.removeOnChangeListener("LibraryItemVersion", _itemHandler);
	        _itemHandler = null;
        }
        if (_sheetHandler != null) {
	        defaults.removeOnChangeListener("LibraryTemplateVersion", _sheetHandler);
	        _sheetHandler = null;
        }
        if (_bgImageHandler != null) {
	        defaults.removeOnChangeListener("LibraryBgImageVersion", _bgImageHandler);
	        _bgImageHandler = null;
        }
	}

	/**
	 * call by Android system
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * call by Android system
	 */
	@Override
	protected void onResume() {
		super.onResume();
	    // An activity that finished in onCreate (no licence, login first, widget config) has no
	    // layout and must not listen for the startup to end.
	    if (isFinishing()) {
	        return;
	    }
	    // カレントアクティビティ設定
	    UiCurrentActivityManager.getInstance().registerActivity(this);

	    // Paired with clearUserDefaultsListener in onPause, so retries happen only while this
	    // screen is in the foreground.
	    registUserDefaultsListener();
	}


	/**
	 * call by Android system
	 */
	@Override
	protected void onPause() {
		super.onPause();
	    // カレントアクティビティ解除
	    UiCurrentActivityManager.getInstance().unregisterActivity(this);
			// Dialogs are dismissed only when the activity is finishing, not on an ordinary pause.
			if (isFinishing()) {
			UiDialog.dismissAllDialogs();	// 終了時はダイアログを全て破棄する。
		}

		clearUserDefaultsListener();
	}


	/**
	 * 進捗メッセージを表示する
	 * @param text 表示するメッセージ
	 */
	void showInfoLabelText(String text) {
		// The view may be absent when no layout was set, so the message and ring are updated only
		// if the text view exists.
		TextView textView = (TextView)findViewById(R.id.progressText);
		if (textView != null) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);

			View ring = findViewById(R.id.progressRing);
			if (ring != null) {
				ring.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * 表示メッセージを変更する
	 * @param str 表示するメッセージ
	 */
	public void showInfoLabelTextOnMainThread(final String str) {
		try {
			// The update is posted to the UI thread; a failure to post is logged and not rethrown.
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					showInfoLabelText(str);
				}
			});
		}
		catch (Exception e) {
			CmLog.error(e, "StartupActivity:showInfoLabelTextOnMainThread error.");
		}
	}

	/**
	 * 表示中のメッセージを返す。表示されていなければnull
	 */
	public String getInfoLabelText() {
		TextView textView = (TextView)findViewById(R.id.progressText);
		if (textView != null) {
			// Returns null whenever the text is hidden, including after processIntentCommand hides
			// it before routing.
			if (textView.getVisibility() == View.VISIBLE) {//Show
				return textView.getText().toString();
			}
		}
		return null;
	}

	// V2マイアイテム対応 バックグラウンドでマイグレーションを行う
	private void doMigrationV2MyItem() {
		// The server version is restored first so the migration check sees it; migration runs only
		// if not already done.
		CmTaskManager.getInstance().runOnBackground(new Runnable(){
			@Override
			public void run() {
				// 同期用ファイルを持ってきて、V1かV2かを取得
				NtClientSettingsStore.restoreDocumentManagerVersionFromServer();

				// マイグレーションの実施
				if(!DvmDocumentManagerInitializer.isMigrationDone()) {
					DvmDocumentManagerInitializer.migration();
				}
			}

		}, null, null);
	}

	// V2マイアイテム対応 End

	/* ############################## implements INtResourceDownloadStatusOutput ############################## */
	// リソースをダウンロードする際に、メッセージと進捗状況を伝える。
	@Override
    public void beginResourceDownload(String infoLabel, View.OnClickListener listener) {
		// Cancelボタンは最初は隠す。
		TextView textView = ((TextView)findViewById(R.id.progressText));
		// The cancel button stays hidden until setResourceDownloadCancellable is called, while the
		// ring is replaced by the download panel.
		textView.setText(infoLabel);
		textView.setVisibility(View.VISIBLE);
		((ProgressBar)findViewById(R.id.downloadProgress)).setProgress(0);
		UiButtonHeader button = (UiButtonHeader)findViewById(R.id.progressCancelButton);  // とりあえず消す。
		button.setOnClickListener(listener);
		button.setVisibility(View.INVISIBLE);

        findViewById(R.id.progressRing).setVisibility(View.GONE);	// ぐるぐる表示の止め
		findViewById(R.id.downloadPanel).setVisibility(View.VISIBLE);
	}

    @Override
    public void setResourceDownloadCancellable() {
    	findViewById(R.id.progressCancelButton).setVisibility(View.VISIBLE);
	}

    @Override
	public void progressResourceDownload(int progress) {
		((ProgressBar)findViewById(R.id.downloadProgress)).setProgress(progress);
	}

    /**
     * Restores the initializing message and ring and detaches the cancel listener, but leaves the
     * cancel button's visibility as it was.
     */
    @Override
	public void endResourceDownload() {
    	// プログレスバーを戻す。
		((TextView)findViewById(R.id.progressText)).setText(getResources().getText(R.string.Msg_First_Time_Initializing));
		((UiButtonHeader)findViewById(R.id.progressCancelButton)).setOnClickListener(null);
		findViewById(R.id.progressRing).setVisibility(View.VISIBLE);
		findViewById(R.id.downloadPanel).setVisibility(View.GONE);
	}
	/* ############################## end of implements INtResourceDownloadStatusOutput ############################## */
}
