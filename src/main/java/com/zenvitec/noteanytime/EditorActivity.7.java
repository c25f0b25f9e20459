package com.zenvitec.noteanytime;
import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ctold.template.CtTemplateManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.network.NwProxyAuthManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.dl.NtDLEnv;
import com.zenvitec.nt.dl.NtFontDownloader;
import com.zenvitec.nt.dl.NtMazecDownloader;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PoisonousMushroomCreatorDialog;
import com.zenvitec.ui.library.develop.StoreServerSelectDialog;
import com.zenvitec.un.form.UnBGFormUnit;

public final class EditorActivity
	extends AppCompatActivity
	implements
		MenuEventListener,
		ActionBarButton.IActionBarContainer,
		INtEditor,
		HistoryBarDriver.OnHistoryBarHeightChangeListener
{
	NtEditorWindowController _editorWindow;
	MainViewport _rootView;

	@Override
	public boolean doCommand(PopupCommand cmdId)
	{
		// True means the command was handled here. Only the default branch returns false, so the
		// caller can route unknown commands elsewhere.
		boolean ret = true;

		switch( cmdId)
		{
			// 挿入
			case NEW_DUMMY_UNIT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_ADD_DUMMY_UNIT, null);
				break;

			case LIBRARY_PUTIN_PARTS:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PUTIN_PARTS, null);
				break;

			case ADD_SHAPE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PUTIN_SHAPE, null);
				break;

			case LIBRARY_SELECT_PHOTOLIBRARY:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
				break;

			case LIBRARY_CAPTURE_CAMERA:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_TAKE_A_PICTURE, null);
				break;

			case NEW_WEB_UNIT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_READ_WEBPAGE, null);
				break;

			case NEW_TEXT_UNIT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_ADD_TEXT_UNIT, null);
				break;

			case COPY_PAGE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PAGE_COPY, null);
				break;

			case PASTE_PAGE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PAGE_PASTE, null);
				break;

			case SPRITE_TEST:
				_rootView.entanglement();
				break;

			case DUMP_DOCUMENT:
				getDocument().dump();
				break;

			case SCREEN_SIZE:
				// Assumes the current page's form layer has an UnBGFormUnit as child 0. Any other
				// layout throws ClassCastException or IndexOutOfBoundsException here.
				DfController layerSet = (DfController)_editorWindow.getDocument().getMainSheet().getCurrentPage()
						.getChildren().get(NtLayerController.LayerIndex.FORM.intValue());
				UnBGFormUnit formUnit = (UnBGFormUnit)layerSet.getChild( 0);
				formUnit.sampling();
				break;

			case SYSTEM_RESET:
			{
				// Both settings stores are reset before the confirmation is shown, so the dialog
				// appears only after the reset calls return.
				NtSystemSettings.getInstance().resetAllSettings();
				CtTemplateManager.instance().resetAllSettings();
				AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
				builder.setMessage("リセットしました。");
				builder.setTitle("システム設定の初期化");
				builder.setPositiveButton(R.string.Msg_OK, null );
				builder.setCancelable(true);
				builder.create().show();
				break;
			}

			case ADD_NOTE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_NEW_DOCUMENT, null);
				break;

			case COPY_NOTE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_COPY_CURRENT_DOC, null);
				break;

			case ADD_NOTE_SELECTFORM:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_NEW_DOCUMENT_SELECT_PAPER, null);
				break;

			case ADD_PAGE_SELECTFORM:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SELECTFORM_NEW_PAGE, null);
				break;

			case ADD_PAGE_SELECTDOC:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SELECTDOC_NEW_PAGE, null);
				break;

			case ADD_PAGE:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_NEW_PAGE, null);
				break;

			case NEW_DOCTEMPLATE_FROM_CURRENT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT, null);
				break;
				
			case COLLABO_NEW_NORMAL_DOCUMENT: 
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_COLLABO_NEW_NORMAL_DOCUMENT, null);
				break;

			case COLLABO_NEW_COLLABO_DOCUMENT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_COLLABO_NEW_COLLABO_DOCUMENT, null);
				break;
				
			case ZOOM_PAPER_ALL:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_ZOOM_ENTIRE_PAPER, null);
				break;

			case ZOOM_PAPER_WIDTH:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null );
				break;

			case SHOW_SEARCH_TEXT_BAR:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null );
				break;

			case SHARE_FORMAT_IMAGE:
				NtShare.shareCurrentPageAsImage(getDocument(),null);
				break;

			case SHARE_FORMAT_PDF:
				NtShare.shareAsPdf(getDocument(),null,null);
				break;

			case SHARE_FORMAT_DOC:
				NtShare.shareAsAtdoc(getDocument(),VcRecordingsDef.VcConvOption.SHARED,null);
				break;

			case SENDWINDOW_PRINT:
			case SEND_TARGET_SERVICE_APPLICATION:
			case SEND_TARGET_SERVICE_FILE:
			case SEND_TARGET_SERVICE_WEBDAV:
			case SEND_TARGET_SERVICE_ALBUM:
				// All five send targets open the same send dialog, which tells them apart by
				// cmdId.
				showSendDialog(cmdId, true);
				break;

			case SAVE_ALBUM_SELECTION:         //選択範囲
			{
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SAVE_ALBUM_SELECTION, null );
				break;
			}
			case SAVE_ALBUM_THISPAGE:          //このページ
			{
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SAVE_ALBUM_THISPAGE, null );
				break;
			}
			case SAVE_ALBUM_ALLPAGE:           //すべてのページ
			{
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_SAVE_ALBUM_ALLPAGE, null );
				break;
			}

			case PAPER_SELECT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PAPER_SELECT, null );
				break;

			case PAPER_SIZE_SETTING:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PAPER_SIZE_SETTING, null );
				break;

			case PAPER_BACK_SETTING:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_PAPER_BACK_SETTING, null );
				break;

			case COVER_SELECT_AND_INSERT:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_COVER_SELECT_AND_INSERT, null );
				break;
				
			case PDF_LOCATION:
			{
				CmContext context = new CmContext();
				// The activity travels to the command under its class's simple name as the key, so
				// the receiving side must look it up with the same key.
				context.setExtData( EditorActivity.class.getSimpleName(), this);
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PDF_LOCATION,context); 
				break;
			}
			
			case DOCUMENT_SETTING:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_DOCUMENT_SETTING, null );
				break;

			case DOCUMENT_SETTING2:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_DOCUMENT_SETTING2, null );
				break;

			case NOTETEMPLATE_SETTING:
				_editorWindow.getCommandManager().execCommand( NtCommand.CMD_NOTETEMPLATE_SETTING, null );
				break;

			case EXPORT:
				break;

			case DEBUG_MENU:
				openDebugMenu();
				break;
			case DEBUG_MENU2:
				openDebugMenu2();
				break;
			case STOP_FILELOG:
				// The log-processing process is stopped before file logging itself is stopped.
				PmCentre.detox("PMVLOGMR");	// ログ処理プロセスを停止
				CmLog.stopFileLog();
				break;

			case DUMMY_PROMOTION_COUNTER_RESET:
				PromotionDialogManager.Instance().debugSetCounter( 0);
				break;

			case DUMMY_CUSTOMER_RATING_PROMOTION_COUNTER_SET:
				PromotionDialogManager.Instance().debugSetCounter( 16);
				break;

			case DUMMY_SNS_PROMOTION_COUNTER_SET:
				PromotionDialogManager.Instance().debugSetCounter( 3);
				break;

			case DUMMY_DIGITAL_CABINET_PROMOTION_COUNTER_SET:
				PromotionDialogManager.Instance().debugSetCounter( 10);
				break;

			case DUMMY_GOLDSERVICE_PROMOTION_COUNTER_SET:
				PromotionDialogManager.Instance().debugSetCounter( 50);
				break;

			case SELECT_DC_SERVER:
			{
				FragmentManager fm = getSupportFragmentManager();
				// Each server type uses its own fragment tag, so different selectors may be open
				// together while duplicates of one are not.
				Fragment dialogFragment = fm.findFragmentByTag("DCServerSelectDialog");
				if (dialogFragment == null) {
					StoreServerSelectDialog ft = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_DC_SERVER);
					ft.show(fm, "DCServerSelectDialog");
				}
				break;
			}
			case SELECT_STORE_SERVER:
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment dialogFragment = fm.findFragmentByTag("StoreServerSelectDialog");
				if (dialogFragment == null) {
					StoreServerSelectDialog ft = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_STORE_SERVER);
					ft.show(fm, "StoreServerSelectDialog");
				}
				break;
			}
			case SELECT_LOBBY_SERVER:
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment dialogFragment = fm.findFragmentByTag("LobbyServerSelectDialog");
				if (dialogFragment == null) {
					StoreServerSelectDialog ft = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_LOBBY_SERVER);
					ft.show(fm, "LobbyServerSelectDialog");
				}
				break;
			}
			case SELECT_EDITIT_SERVER:
			{
				FragmentManager fm = getSupportFragmentManager();
				Fragment dialogFragment = fm.findFragmentByTag("EditItServerSelectDialog");
				if (dialogFragment == null) {
					StoreServerSelectDialog ft = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_EDITIT_SERVER);
					ft.show(fm, "EditItServerSelectDialog");
				}
				break;
			}

			case UPDATE_SYSINFO:
				NtSysInfoManager.updateSysInfo();
				break;

			case CLEAR_PROXY_AUTH_INFO:	// デバッグ
				NwProxyAuthManager.clearProxyAuthInfo();
				break;

			case DBG_UNINSTALL_MAZEC_DIC:
				NtMazecDownloader.uninstall();
				break;

			case DBG_UNINSTALL_FONT:
				NtFontDownloader.uninstall();
				break;

			case DBG_DOWNLOAD_SP_TEST_MODE:
				NtDLEnv.toggleSpecialDebugMode();
				// Downloaded dictionaries and fonts are removed only when the mode has just been
				// switched on, not when it is switched off.
				if( NtDLEnv.getSpecialDebugMode())
				{
					NtMazecDownloader.uninstall();
					NtFontDownloader.uninstall();
				}
				break;

			case EXPORT_POISONOUS_MUSHROOM:
			{
				// requestPermissions only starts an asynchronous prompt. The check below runs
				// before the user answers, so on the first grant the dialog opens only when the
				// command is chosen again.
				if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					String[] permissions_strs = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					requestPermissions(permissions_strs, 14);
				}

				if (CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					FragmentManager fm = getSupportFragmentManager();
					Fragment dialogFragment = fm.findFragmentByTag("PoisonousMushroomCreatorDialog");
					// The tag lookup keeps repeated taps from stacking a second copy of the same
					// dialog.
					if (dialogFragment == null) {
						PoisonousMushroomCreatorDialog ft = new PoisonousMushroomCreatorDialog();
						ft.show(fm, "PoisonousMushroomCreatorDialog");
					}
				}
				break;
			}

			case DUMMY_LIBRARY_ITEM_DOWNLOAD_DELETE:
				LbLibraryItemManager.getInstance().cleanupDownloadItem();
				break;
			case DUMMY_LIBRARY_SHEET_DOWNLOAD_DELETE:
				LbLibrarySheetTemplateManager.getInstance().cleanupDownloadSheetTemplate();
				break;

			case DUMMY_LIBRARY_ITEM_SYSTEM_REINSTALL:
			{
				Runnable doRun = new Runnable() {
					@Override
					public void run() {
						LbLibraryItemManager.getInstance().setupSystemItem(true);
					}
				};
				CmTaskManager.IOnCompleted doComplete = new CmTaskManager.IOnCompleted() {
					@Override
					public void onCompleted(Throwable throwable) {
						CabinetUtils.showMsgDialog(NtEditorWindowController.getCurrentActivity(), "アイテムを再インストールしました。");
					}
				};
				// Reinstall runs off the UI thread. The completion message is shown whatever
				// throwable is passed in, and it goes to whichever activity is current when the
				// task finishes.
				CmTaskManager.getInstance().ensureRunOnBackground(doRun, null, doComplete);
				break;
			}
			case DUMMY_LIBRARY_SHEET_SYSTEM_REINSTALL:
			{
				Runnable doRun = new Runnable() {
					@Override
					public void run() {
						LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(true);
					}
				};
				CmTaskManager.IOnCompleted doComplete = new CmTaskManager.IOnCompleted() {
					@Override
					public void onCompleted(Throwable throwable) {
						CabinetUtils.showMsgDialog(NtEditorWindowController.getCurrentActivity(), "用紙を再インストールしました。");
					}
				};
				CmTaskManager.getInstance().ensureRunOnBackground(doRun, null, doComplete);
				break;
			}
			case DUMMY_LIBRARY_BGIMAGE_SYSTEM_REINSTALL:
			{
				Runnable doRun = new Runnable() {
					@Override
					public void run() {
						LbLibraryBgImageManager.getInstance().setupSystemItem(true);
					}
				};
				CmTaskManager.IOnCompleted doComplete = new CmTaskManager.IOnCompleted() {
					@Override
					public void onCompleted(Throwable throwable) {
						CabinetUtils.showMsgDialog(NtEditorWindowController.getCurrentActivity(), "背景画像を再インストールしました。");
					}
				};
				CmTaskManager.getInstance().ensureRunOnBackground(doRun, null, doComplete);
				break;
			}

			default:
				ret = false;
				break;
		}

		return ret;
	}

//-------------------------------------------------------------------------
	//リクエストコード enum
	public enum RequestCode {
		AddImageUnit(1),
		EditImage(2),
		AddByCamera(4),
		GetImage(5),
		InAppPurchase(6),
		AddWebPage(7),
		UpdateWebPage(8),
		DocThumbnailImage(9),
		ExtensionKit(10),
		ExtensionKitCallGooglePlay(11),
		AddFromAlbum(12),
		AddVideoUnit(13),
		AddVideoByCamera(14),
        Unknown(-1);

        private int _intValue;

        private RequestCode(int value) {
            _intValue = value;
        }

        public int intValue() {
            return _intValue;
        }

        /**
         * Linear scan over all constants. Unmatched values, including the unused 3, map to Unknown
         * (-1) instead of throwing like the built-in valueOf(String).
         */
        public static RequestCode valueOf(int val) {
            for (RequestCode c : values()) {
                if (c.intValue() == val) return c;
            }
            return Unknown;
        }
    }

	@Deprecated
	public abstract static class OnActivityResult {
		public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
		/**
		 * Runs commands through the singleton window controller, not through this activity's
		 * _editorWindow field.
		 */
		protected void execCommand(NtCommand cmd, CmContext context) {
			NtEditorWindowController.getInstance().getCommandManager().execCommand( cmd, context );
		}
	}

	private OnActivityResult _onActivityResults = null;  //一時的な

	public void
	openActivity(RequestCode requestCode, Intent homeIntent)
	{
		// Clears any callback left by an earlier deprecated call, so a stale callback is not fired
		// for this request's result.
		_onActivityResults = null;
		// Failures to start, such as no activity matching the intent, are logged and swallowed
		// here. The deprecated overloads let them propagate to the caller.
		try {
			startActivityForResult(homeIntent, requestCode.intValue());
		}
		catch (Throwable e) {
			CmLog.error(e, "cannot start activity.");
		}
	}

	@Deprecated
	public void openActivity(RequestCode requestCode, Intent homeIntent, OnActivityResult onResult) {
		// Only one callback is held at a time. Opening a second activity before the first returns
		// replaces the first callback, and that result is then dispatched to the newer one.
		_onActivityResults = onResult;
		startActivityForResult(homeIntent, requestCode.intValue());
	}

	@Deprecated
	public void openActivity(final RequestCode requestCode, final PendingIntent homeIntent, final OnActivityResult onResult) throws IntentSender.SendIntentException {
		_onActivityResults = onResult;
		Intent fillInIntent = new Intent();
		// Sends an empty fill-in intent with zero flag mask, zero flag values and zero extra
		// flags, so the pending intent is used as it was built.
		startIntentSenderForResult(homeIntent.getIntentSender(), requestCode.intValue(), fillInIntent, 0, 0, 0);
	}


    /**
     * Called with the raw request code. The callback is registered once and fired once: it is
     * cleared after it runs, so a later result with no new registration reaches only the
     * superclass handler.
     */
    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current activity is registered again before any callback runs, so code inside the
		// callback that looks up the current activity gets this one.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		if(_onActivityResults!=null){
			// An int with no matching constant arrives as RequestCode.Unknown, so callbacks must
			// handle Unknown rather than expect null.
			_onActivityResults.onActivityResult(RequestCode.valueOf(requestCode), resultCode, data);
			_onActivityResults = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
