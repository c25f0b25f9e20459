package com.zenvitec.noteanytime;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.ctold.template.CtTemplateManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditManager;
import com.zenvitec.forSchool.offlineEdit.ScOfflineEditModeInfoView;
import com.zenvitec.forSchool.qrcode.ScQRCodeCommand;
import com.zenvitec.forSchool.ui.ScDeadlineInfoView;
import com.zenvitec.forSchool.ui.ScEditLayerInfoView;
import com.zenvitec.forSchool.ui.ScPersonalModeInfoView;
import com.zenvitec.forSchool.ui.ScScoreInfoView;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.MediaUploadManager;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.network.NwProxyAuthManager;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUnitEditUserInfoView;
import com.zenvitec.nt.NtUnitStateManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.dl.NtDLEnv;
import com.zenvitec.nt.dl.NtFontDownloader;
import com.zenvitec.nt.dl.NtMazecDownloader;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.CommandFloater;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.ZoomBar;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.cabinet.ShareViewObserver;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.DocumentThumbnail;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.dialog.PoisonousMushroomCreatorDialog;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.develop.StoreServerSelectDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.sound.UnSoundUnit;
import com.zenvitec.un.sound.UnSoundUnitRecorder;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.video.UnVideoPlayerLayer;
import com.zenvitec.video.AmvFullscreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// ノート描画アクティビティ
// ・ActionBarコントロールのevent処理
// ・PageList/JumpListの対応も行う
//=============================================================================
public final class EditorActivity extends AppCompatActivity implements
		MenuEventListener,
		ActionBarButton.IActionBarContainer,
		INtEditor,
		HistoryBarDriver.OnHistoryBarHeightChangeListener {
    /**
     * Values for the "command" extra. onCreate and onNewIntent compare against the same literal
     * strings rather than these constants, so a changed value here must also be changed there.
     */
    public static final String CMD_NewNote = "newNote";
	public static final String CMD_EditNote = "editNote";
	public static final String CMD_EditImportedNote = "editImportedNote";
	public static final String CMD_EditImportedNoteForAudio = "editImportedNoteForAudio";
    public static final String CMD_CopyNote = "copyNote";
    public static final String CMD_InsertNote = "insertNote";
    public static final String CMD_StartGuide = "startGuide";
    public static final String CMD_Restore = "restore";
    public static final String CMD_DeliverCollaborize = "deliverCollaborize";
    /** 废弃编辑 */
    public static final String CMD_DiscardActivity = "discardActivity";
    public static final String CMD_CopyFromTemplateAsNew = "copyFromTemplateAsNew";
    public static final String CMD_CopyFromTemplate = "copyFromTemplate";

    /**
     * Intent extra keys for launching this activity. onCreate and onNewIntent read the literal
     * strings directly, so renaming a value here does not change what they read.
     */
    public static final String Key_Command = "command";
    public static final String Key_OrgCommand = "orgCommand";
    public static final String Key_Tags = "tags";
    public static final String Key_GiveTags = "giveTags";
    public static final String Key_ContentsFile = "contentsFile";
    public static final String Key_EditorExternalCommand = "editorExternalCommand";
	public static final String Key_DocID = "docid";
	public static final String Key_DriveID = "driveid";
	public static final String Key_CopiedDocID = "copiedDocId";
	public static final String Key_PageID = "pageid";
	public static final String Key_IsReadOnly = "IsReadOnly";
	public static final String Key_PBE = "pbe";
	public static final String Key_FolderPath = "folderPath";
	public static final String Key_NoteTemplateDocID = "noteTemplateDocId";
	public static final String Key_NoteTemplateDriveID = "noteTemplateDriveId";
	public static final String Key_SrcInfo = "srcInfo";

    private static final float MENU_TOP_MARGIN = 8.0f;
    private static final float MENU_BUTTON_WIDTH = 42.0f;
	private static final boolean S_RETURN_TO_CABINET_ON_FINISHING_PAUSE = false;

	/**
	 * Fragment tags. The lookups below use the same literal strings ("CommandFloater", "Playlist",
	 * "PlayerBar", "ZoomBar", "DetailWindow") rather than these constants.
	 */
	private static final String TAG_COMMAND_FLOATER = "CommandFloater";
	private static final String TAG_PLAYLIST = "Playlist";
	private static final String TAG_PLAYERBAR = "PlayerBar";
	private static final String TAG_ZOOMBAR = "ZoomBar";
	private static final String TAG_DWINDOW = "DetailWindow";

	/**
	 * Records where _deadlineInfoView is parented: true while it sits in R.id.main (initViewport
	 * adds it there and onCreate sets true), false once moveDeadlineInfoView has moved it into
	 * R.id.deadlineInfoArea.
	 */
	boolean						m_onEditAreaView;				// 描画エリア上にあるかどうか。true:描画エリア上.

	// =============================================================================
	// 静的メンバ変数
	// =============================================================================
	private static EditorActivity _instance;
    /**
     * Identity of the open note, taken from launch extras or from the document editor.
     * MainViewport.editDocument reads _copiedDocID, _isReadOnly and _pageID through _instance, and
     * onSaveInstanceState stores the ids.
     */
    String _documentID = null, _driveID = null, _copiedDocID = null, _pageID = null;
    boolean _isReadOnly = false;

    /**
     * Set from NtEditorWindowController.createInstance in onCreate and nulled by
     * detachEditorWindowController. Several command paths call through it directly, so they rely
     * on it being set between onCreate and detach.
     */
    NtEditorWindowController _editorWindow; //< 本クラスが表示しているウインドウ

	//--------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results are ignored when no editor window controller exists; the cases below execute
		// commands through it.
		if (null == NtEditorWindowController.getInstance()) {
			return;
		}

		// Only successful results go on. A cancelled camera capture returns here, so s_photoFile
		// or s_videoFile keeps its value until the next capture chooses a new file.
		if (resultCode != Activity.RESULT_OK) { // dialog was canceled
			return;
		}

		// command stays CMD_INVALID for the fragment cases (GetImage, DocThumbnailImage), which
		// hand the data to a dialog and never reach the job queue.
		NtCommand command = NtCommand.CMD_INVALID;
		CmContext context = null;

		// RequestCode.valueOf searches the enum by number; codes not listed there come back as
		// Unknown and take the default branch, which passes the result to _onActivityResult and
		// any pending OnActivityResult callback.
		RequestCode requestCode2 = RequestCode.valueOf(requestCode);

		switch (requestCode2) {
		case AddWebPage: {
			// WebPageActivity leaves its page capture in the static capturedBlob; prepareWebPage
			// clears it before each launch, so the value here belongs to this result.
			String url = intent.getStringExtra("url");
			context = new CmContext();
			context.setExtData("url", url);
			context.setExtData("imageSource", WebPageActivity.capturedBlob);
			command = NtCommand.CMD_ADD_WEB_UNIT;
		} break;
		case UpdateWebPage: {
			NtEditorWindowController.getInstance().changeToSelectModeIfNoteSelectMode();
			String uid = intent.getStringExtra("unitId");
			String url = intent.getStringExtra("url");
			context = new CmContext();
			context.setExtData("unitId", uid);
			context.setExtData("url", url);
			context.setExtData("imageSource", WebPageActivity.capturedBlob);
			command = NtCommand.CMD_INTERNAL_UPDATE_WEB_PAGE;
		} break;
		// The picked image's content URI becomes the image source.
		case AddImageUnit: {
			context = new CmContext();
			context.setExtData("imageSource", intent.getData());
			command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
		} break;
		// The camera app wrote the photo into s_photoFile (see openCamera). When that file lies in
		// the gallery folder it is registered with the gallery; otherwise "deleteFile" tells the
		// add command to remove the cache copy after import.
		case AddByCamera: {
			context = new CmContext();
			context.setExtData("imageSource", s_photoFile);
			if( s_saveToGallery ){
				CmUtils.registerImageToGallery(this, s_photoFile,null );
			}else{
				context.setExtData("deleteFile", true);
			}
			// Cleared so a later result cannot reuse the same capture file.
			s_photoFile = null;
			command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
		} break;
		// The paper-background picker result goes straight to the PaperBackground dialog if it is
		// still attached; if that dialog is gone, the choice is dropped.
		case GetImage: {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("PaperBackground");
			if (fragment != null) {
                ((PaperBackground)fragment).setSelectImage(intent.getData());
            }

		} break;
		// Same hand-off for the document thumbnail dialog, found by its TAG.
		case DocThumbnailImage: {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(DocumentThumbnail.TAG);
			if (fragment != null) {
                ((DocumentThumbnail)fragment).setSelectImage(intent.getData());
            }

		} break;
		// A picked video is passed as a raw source with "trimming" as its sub-mode for
		// CMD_ADD_VIDEO_UNIT.
		case AddVideoUnit: {
			context = new CmContext();
			context.setExtData("videoRawSource", intent.getData());
			context.setExtData("videoAddSub", "trimming");
			command = NtCommand.CMD_ADD_VIDEO_UNIT;
		} break;
		// Camera video follows the photo rules: registered with the gallery when kept there,
		// otherwise flagged with videoDelOnClose so the cache file is removed.
		case AddVideoByCamera: {
			context = new CmContext();
			context.setExtData("videoRawSource", s_videoFile);
			context.setExtData("videoAddSub", "trimming");
			if( s_saveToGallery ){
				CmUtils.registerVideoToGallery(this, s_videoFile,null );
			}else{
				context.setExtData("videoDelOnClose", true);
			}
			s_videoFile = null;
			command = NtCommand.CMD_ADD_VIDEO_UNIT;
		} break;
		// Codes this switch does not handle go to _onActivityResult, which returns early and calls
		// super itself.
		default: {
			_onActivityResult(requestCode, resultCode, intent);
			return;
		}
		}

		// addOrExecute queues the command while the note is still loading (released by noteLoaded)
		// and otherwise runs it at once on a background thread.
		if (NtCommand.CMD_INVALID != command) {
			_firstJob.addOrExecute(command, context);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	//--------------------------------------------------------------------------------
	private void setInsertImportedDocJob(Intent intent) {
		// The extra is removed before use, so the same intent delivered again cannot insert twice.
		// A null from popTemporaryDocument queues nothing.
		String docKey = intent.getStringExtra("importedDocId");
		if (null != docKey) {
			intent.removeExtra("importedDocId");
			NtDocumentEditor importedDoc = NtDocument.popTemporaryDocument(docKey);
			if (null != importedDoc) {
				CmContext context = new CmContext();
				context.setExtData("insDoc", importedDoc);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_INSERT_DOCUMENT, context);
			}
		}
	}

    //--------------------------------------------------------------------------------
    @Override
    public void closeDetailWindowAndEnsurePenMode() {
        // Closes the detail window, then puts the note into edit mode.
        this.closeDetailWindow();

        NtNoteController noteController = this.getMainSheet();
        if (null != noteController) {
            NoteMode noteMode = noteController.getNoteMode();

            noteController.requestForEditMode();

            // The mode is read before requestForEditMode. Only when it was neither PEN nor SELECT
            // does CMD_SET_NOTEMODE switch to PEN, so users in pen or select mode keep their tool.
            boolean isSelectCmd = (  (  (noteMode == NoteMode.PEN) || (noteMode == NoteMode.SELECT)  ) ? true : false );
            if ( ! isSelectCmd ) {
                CmContext context = new CmContext();
                context.setExtData("index", NoteMode.PEN);
                NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
            }
        }
    }

	//--------------------------------------------------------------------------------
	@Override
	public void selectImageAndAddUnit() {
        // Same preparation as the other insert actions, run before the picker opens.
        this.closeDetailWindowAndEnsurePenMode();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		// The chooser result comes back through onActivityResult as RequestCode.AddImageUnit,
		// whose data URI becomes the image source.
		Intent chooser = Intent.createChooser(intent, title);

		openActivity(RequestCode.AddImageUnit, chooser);
	}
	//--------------------------------------------------------------------------------
	static public File createUniqueFile(String nPrefix, String nSuffix, File targetParent){
        // Builds names as prefix + timestamp + suffix. While a file of that name exists it appends
        // a counter after the timestamp, e.g. IMG_<date>.JPG, then IMG_<date>0.JPG,
        // IMG_<date>1.JPG. The loop ends at the first free name; the file itself is not created.
        String dateNow = CmUtils.getDateStringNow();
        String path = dateNow;
        int index = 0;
        File f = null;
        for(;;){
            String name = nPrefix + path + nSuffix;
            f = new File(targetParent.getPath() + "/" + name);
            if( !f.exists() ){
                break;
            }
            path = dateNow + Integer.toString( index );
            index++;
        }
		return f;
	}
	//--------------------------------------------------------------------------------
	// QRコードリーダー を起動するときにカメラパーミッションの確認をする
	@Override
	public void qrCodeReader(boolean checkPermission) {
		// requestPermissions returns at once, so on a first request the second hasPermission check
		// still fails and the method returns. Request code 28 in onRequestPermissionsResult calls
		// back with checkPermission false once the camera is granted.
		if(checkPermission) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 28);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
		// The reader is started relative to the current page's root unit controller, so a main
		// sheet is needed; without one nothing happens.
		NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			NtUnitController parentUnitController = noteController.getCurrentPage().getCurrentRootUnitController();

			CmContext context = new CmContext();
			ScQRCodeCommand.handleQRCodeReader(context, parentUnitController);
		}
	}
    //--------------------------------------------------------------------------------
    // カメラ起動するときにパーミッションの確認をする
    @Override
    public void captureImageAndAddUnit(boolean checkPermission) {
		// Two permission gates in order: camera (request code 1), then external storage (code 9).
		// Each request returns at once. Case 1 of the result handler re-enters this method with
		// false, and case 9 goes straight to createCaptureFile and openCamera.
		if(checkPermission) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 1);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
        // Runs only after the camera check has passed, so the detail window stays open while that
        // permission is pending.
        this.closeDetailWindowAndEnsurePenMode();
		// ストレージへのアクセス権があるかを確かめる
		if(!CmUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
			// The storage request is made after the detail window is closed; case 9 in the result
			// handler resumes from the file creation step.
			String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			requestPermissions(permissions,9);
		}
		// ストレージのアクセス権がない場合は抜ける
		if(!CmUtils.hasPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
			return;
		}
		// createCaptureFile must come first: it sets s_photoFile, whose URI openCamera passes as
		// EXTRA_OUTPUT.
		createCaptureFile();
        openCamera();
    }
	/**
	 * Chooses the folder for a new photo and whether it stays in the gallery. Fallbacks in order:
	 * the picture directory (only when keeping in the gallery is wanted and external storage is
	 * mounted), the external cache directory, then the internal cache directory. Each fallback
	 * sets s_saveToGallery false, so a file outside the picture directory is treated as temporary
	 * and deleted after import.
	 */
	void createCaptureFile(){
		// The AppClearCaptureImage feature overrides the user's SaveCameraRoll setting, which
		// defaults to true.
		if( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCaptureImage) ){
			s_saveToGallery = false;
		}else{
			s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll",true );
		}
		// Only a mounted external storage state allows the picture directory or the external cache
		// to be used.
		boolean isStorageMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File folder = null;
		if( isStorageMount ){
			if( s_saveToGallery ){
				folder = CmUtils.getPictureDir();
			}
			if( folder==null ){
				s_saveToGallery = false;
				folder = getExternalCacheDir();
			}
		}
		if( folder==null ){
			s_saveToGallery = false;
			folder = getCacheDir();
		}
		// The name is unique within the chosen folder, for example IMG_<date>.JPG.
		s_photoFile = createUniqueFile("IMG_",".JPG",folder);
    }
	/**
	 * The camera app writes into the file behind imageUri. s_photoFile is static, so
	 * onActivityResult can still find it if this activity is recreated while the camera is in
	 * front.
	 */
	void openCamera(){
		Uri imageUri = CmUtils.getUriFromFile( s_photoFile, this );
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
		openActivity(RequestCode.AddByCamera, intent );
	}

	//--------------------------------------------------------------------------------
	@Override
	public void selectVideoAndAddUnit(boolean checkPermission) {
		// Storage gate with request code 26; on grant, case 26 calls back with checkPermission
		// false.
		if(checkPermission) {
			// ストレージへのアクセス権があるかを確かめる
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permissions, 26);
			}
			// ストレージのアクセス権がない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return;
			}
		}
		closeDetailWindowAndEnsurePenMode();
		// The picked video returns as RequestCode.AddVideoUnit and is added with trimming.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		Intent chooser = Intent.createChooser(intent, title);
		openActivity(RequestCode.AddVideoUnit, chooser);
	}

	//--------------------------------------------------------------------------------
	@Override
	public void captureVideoAndAddUnit(boolean cameraRP,boolean storageRP){
		// cameraRP and storageRP say which gates still need checking. The result handler narrows
		// them: case 24 (camera granted) re-enters with (false, true), case 25 (storage granted)
		// with (false, false).
		if(cameraRP) {
			// カメラのパーミッションを確認する
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				String permissions[] = {Manifest.permission.CAMERA};
				requestPermissions(permissions, 24);
			}
			// 許可されない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.CAMERA)) {
				return;
			}
		}
		if(storageRP) {
			// ストレージへのアクセス権があるかを確かめる
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permissions, 25);
			}
			// ストレージのアクセス権がない場合は抜ける
			if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				return;
			}
		}
		// Same order as for photos: choose the file, then launch the recorder with it as output.
		closeDetailWindowAndEnsurePenMode();
		createVideoCaptureFile();
		openVideoCamera();
	}
	/**
	 * Same folder fallback as createCaptureFile, but with the movie directory and s_videoFile,
	 * giving names such as MOV_<date>.MP4 or MOV_<date>0.MP4.
	 */
	void createVideoCaptureFile(){
		if( NtFeatureManager.getInstance().isAvailable(NtFeature.AppClearCaptureImage) ){
			s_saveToGallery = false;
		}else{
			s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll",true );
		}
		boolean isStorageMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File folder = null;
		if( isStorageMount ){
			if( s_saveToGallery ){
				folder = CmUtils.getMovieDir();
			}
			if( folder==null ){
				s_saveToGallery = false;
				folder = getExternalCacheDir();
			}
		}
		if( folder==null ){
			s_saveToGallery = false;
			folder = getCacheDir();
		}
		s_videoFile = createUniqueFile("MOV_",".MP4",folder);
	}
	/**
	 * The video recorder writes into s_videoFile; onActivityResult reads it under
	 * RequestCode.AddVideoByCamera.
	 */
	void openVideoCamera(){
		Uri videoUri = CmUtils.getUriFromFile( s_videoFile, this );
		Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, videoUri );
		openActivity(RequestCode.AddVideoByCamera, intent );
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
		// An interrupted request delivers empty arrays: nothing was granted.
		if (permissions.length == 0 || grantResults.length == 0) {
			// super still sees the empty result.
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			return;
		}
		// ここで扱わないリクエストは録音コントローラーに回す
		boolean handled = true;

		// Codes are the literals passed to requestPermissions: 1, 9, 11, 12, 14, 24, 25, 26 and 28
		// in this class, others from code that calls into it. Each case reads only permissions[0]
		// and grantResults[0], and the requests in this class each ask for a single permission.
		switch( requestCode ){
			case 1:{
				// カメラを使う
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						captureImageAndAddUnit(false);
					}
				}
			} break;
			// Code 5 handles the microphone request made for a sound unit.
			case 5: {
				// サウンドレコーダーを使う
				UnSoundUnit unit = UnSoundUnit.getPermissionCheckUnit();
				// The sound unit that asked for the microphone waits in UnSoundUnit's static slot;
				// it is read and the slot cleared on every result, so a later request starts
				// clean.
				final UnSoundUnit soundUnit = unit;
				// 一度終わったら次回用にクリア
				UnSoundUnit.setPermissionCheckUnit(null);

				// On grant, recording starts on a background thread. On denial, the privacy
				// message is shown on the UI thread and the note loses focus.
				if( Manifest.permission.RECORD_AUDIO.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
						@Override
						public void run(){
							if(soundUnit != null) {
								soundUnit.record();
							}
						}
					}, null, null);
				}else {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
						public void run(){
							Resources r = getResources();
							AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
							builder.setMessage( r.getString(R.string.MMJNT_LSTR_VOICE_MIC_PRIVACY_OFF_ERR_MSG_AND));
							builder.setPositiveButton(r.getString(R.string.Msg_OK),null);

							AlertDialog alert = builder.create();
							alert.show();

							NtDocument doc = getDocument();
							if (doc != null) {
								NtNoteController noteController = doc.getMainSheet();
								if (noteController != null) {
									noteController.requestKillFocus();
								}
							}
						}
					});
				}
			} break;
			// Codes 6, 7 and 27 rerun the import command that needed read access (document, PDF,
			// audio).
			case 6: {
				// ドキュメント読み込み
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_DOCUMENT, context);
					}
				}
			} break;
			case 7: {
				// PDF読み込み
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_PDF, context);
					}
				}
			} break;
			// Code 9 needs no camera check, because captureImageAndAddUnit only requests storage
			// after camera access is held.
			case 9: {
				// カメラで撮影した画像の保存先
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						createCaptureFile();
						openCamera();
					}
				}
			} break;
			// Codes 11 and 12 reopen the send dialog with checkStoragePermission false, so the
			// check is not repeated.
			case 11: // ファイルで送信
			{
				//ストレージライトパーミッションの許可がおりたら、もう一度ダイアログを開く
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						showSendDialog(PopupCommand.SEND_TARGET_SERVICE_FILE,false);
					}
				}
			} break;
			case 12: // アルバムへ送信
			{
				//ストレージライトパーミッションの許可がおりたら、もう一度ダイアログを開く
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM,false);
					}
				}
			} break;
			// Code 13: distribution by file runs on a background thread with this activity passed
			// along.
			case 13: //Collaboでのローカルファイル共有
			{
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						final EditorActivity activity = this;
						CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
							@Override
							public void run() {
								NsCollaboCommand.handleCollaboDistributeByFile(activity);
							}
						}, null, null);
					}
				}
			} break;
			// Code 14 shows the dialog only if one with this tag is not already attached, the same
			// guard as the EXPORT_POISONOUS_MUSHROOM path in doCommand.
			case 14: // PoisonousMushroomCreatorDialog を開く
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						FragmentManager fm = getSupportFragmentManager();
						Fragment fragmentD = fm.findFragmentByTag("PoisonousMushroomCreatorDialog");
						if (fragmentD == null) {
							new PoisonousMushroomCreatorDialog().show(fm, "PoisonousMushroomCreatorDialog");
						}
					}
				}
			} break;
			// Codes 15 to 17 run the album save command that asked for storage access: selection,
			// this page, all pages.
			case 15: // WRITE_EXTERNAL_STORAGE パーミッション許可後 選択範囲をアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, context);
					}
				}
			} break;
			case 16: // WRITE_EXTERNAL_STORAGE パーミッション許可後 ページをアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, context);
					}
				}
			} break;
			case 17: // WRITE_EXTERNAL_STORAGE パーミッション許可後 全ページをアルバムに保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, context);
					}
				}
			} break;
			// Code 23: NtShare keeps the pending target file and wave name statically; both must
			// be present for the m4a save.
			case 23: // WRITE_EXTERNAL_STORAGE パーミッション許可後 Share用の録音データをm4aで保存
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						File f = NtShare.getSaveToFile();
						String waveFileName = NtShare.getSaveFileName();
						if( f!=null && waveFileName!=null ){
							NtShare.saveAsM4a( f, waveFileName );
						}
					}
				}
			} break;
			// Code 24: camera granted for video; re-entry still checks storage.
			case 24: // ビデオカメラを使う(ストレージへのアクセス権も必要)
			{
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						captureVideoAndAddUnit(false,true);
					}
				}
			} break;
			// Code 25: storage granted for video; re-entry skips both checks.
			case 25: // ビデオカメラを使う(ストレージへのアクセス権)
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						captureVideoAndAddUnit(false,false);
					}
				}
			} break;
			// Code 26: storage granted for choosing a video from the album.
			case 26: // アルバムからビデオを入れる(ストレージへのアクセス権も必要)
			{
				if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						selectVideoAndAddUnit(false);
					}
				}
			} break;
			case 27:    // 音声読み込み
			{
				if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						CmContext context = new CmContext();
						_editorWindow.getCommandManager().execCommand(NtCommand.CMD_IMPORT_AUDIO, context);
					}
				}
			} break;
			// Code 28: camera granted for the QR reader.
			case 28:    // QRコードのリーダーを使う
			{
				if(Manifest.permission.CAMERA.equals(permissions[0])) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						qrCodeReader(false);
					}
				}
			} break;
			// Any other code is left to the recording controller below.
			default:
				handled = false;
				break;
		}

		// Unhandled codes go to the main sheet's recording controller, which is assumed to have
		// made the request.
		if( handled==false ){
			NtDocument doc = getDocument();
			if( doc!=null ){
				NtNoteController noteController = doc.getMainSheet();
				if( noteController!=null ){
					VcRecordingsController recordingsController = noteController.getRecordingsController();
					if( recordingsController!=null ){
						recordingsController.onRequestPermissionsResult(requestCode,permissions,grantResults);
					}
				}
			}
		}

		// super is called for handled and unhandled codes alike, so the base class can dispatch
		// results for requests it tracks.
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	//--------------------------------------------------------------------------------

	// =============================================================================
	// メンバ変数
	// =============================================================================
	EditorActivityModeBarController _modeBarController;

	//バインドにより実装庁イメージの動的変更を実現するオブジェクト
	FxManager _fxmanager;

    @Override
    public NtJumpList<?> getJumpList() {
        return _jumpList;
    }

    /**
     * Shows the playlist on tablet-size screens only.
     */
    @Override
    public void showPlaylist() {

        // tablet-size only
        if (!CmUtils.isTabletSize(this)) {
            return;
        }

        // already playlist showing
        if (isShowPlaylist()) {
            return;
        }

        // no playlist yet, create it hidden.
        if (getPlaylist() == null) {
            // Created lazily in R.id.playlist_layer and added hidden, so showFragment below is the
            // one place it becomes visible.
            FragmentManager fragManager = getSupportFragmentManager();
            _playlist = new VcPlaylist();
            fragManager.beginTransaction().add(R.id.playlist_layer, _playlist, "Playlist").hide(_playlist).commit();
        }

        // show playlist
        showFragment(_playlist);
    }

    /**
     * Hiding the player bar also hides the playlist. Both go through goneFragment, which is queued
     * if state is already saved.
     */
    @Override
    public void hidePlayerBar() {
        if (!isShowPlayerBar()) {
            return;
        }
        goneFragment(_playerBar);
        hidePlaylist();
    }

    @Override
    public void hidePlaylist() {
        if (!isShowPlaylist()) {
            return;
        }
        goneFragment(_playlist);
    }

    /**
     * Lets callers holding an INtEditor test whether it is this activity type.
     */
    @Override
    public boolean isInstance(Object object) {
        return (object instanceof EditorActivity);
    }

    @Override
    public FxManager getFxmanager() {
        return _fxmanager;
    }

    @Override
    public RelativeLayout GetJumpLocationView() {
        return (RelativeLayout) findViewById(R.id.JumpLocationView);
    }

    /**
     * History menu items are offered only on phone-size screens with a history bar driver; tablets
     * get null.
     */
    @Override
    public ArrayList<UiMenuItem> getMruItemMenu() {
        if (!CmUtils.isTabletSize(this)) {
            if (_historyBarDriver != null) {
                return (_historyBarDriver.getMenuItems());
            }
        }
        return null;
    }

    /**
     * Passes a help anchor to the FX manager.
     */
    public void setHelpItem(FxManagerDef.FxId fxid, View v, Rect anchorRect, FxManager.FxAnchorState minState) {
        _fxmanager.setHelpItem(fxid, v, anchorRect, minState);
    }

    /**
     * For the file and album targets the storage permission is requested first (codes 11 and 12).
     * The method returns right away and the result handler calls back with checkStoragePermission
     * false. Other targets go straight on.
     */
    public void showSendDialog(final PopupCommand id, boolean checkStoragePermission) {
        if (checkStoragePermission) {
            if (id == PopupCommand.SEND_TARGET_SERVICE_FILE) {
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                }
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            } else if (id == PopupCommand.SEND_TARGET_SERVICE_ALBUM) {
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                }
                if (!CmUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
            }
        }
        // The dialog is built only after NsCollaboCommand reports all collaborative data received;
        // a cancel ends the flow with no dialog.
        NsCollaboCommand.execActionAterReceiveAllData(new INsCollaboAction() {
            @Override
            public void action(boolean isCancelled) {
                // cancel
                if (isCancelled) {
                    return;
                }

                // Holds text taken from selected text units. It stays empty for the album and
                // print targets, and SendDialog.textEnabled is set from whether it got a value.
                Mutable<String> sendTextMutable = new Mutable<String>();
                NtEditorWindowController wndController = NtEditorWindowController.getInstance();
                NtNoteController noteController = wndController.getMainSheet();
                if (noteController == null) {
                    return;
                }

                // The document is captured final for the close listener; a missing main sheet ends
                // the flow above.
                final NtDocument document = noteController.getDocument();


                // Application, WebDav and File
                if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id || PopupCommand.SEND_TARGET_SERVICE_WEBDAV == id || PopupCommand.SEND_TARGET_SERVICE_FILE == id) {

                    // check selected

                    NtUnitController focusUnit = noteController.getFocusUnit();
                    // Text units come from the focused unit when it is itself a text unit, or from
                    // the selected children of a focused DrUnUnitController; any other focus
                    // yields none.
                    ArrayList<UnTextUnit> textUnits = null;

                    if (focusUnit != null) {
                        if (focusUnit instanceof UnTextUnit) {
                            textUnits = new ArrayList<UnTextUnit>();
                            textUnits.add((UnTextUnit) focusUnit);
                        } else if (focusUnit instanceof DrUnUnitController) {
                            List<NtUnitController> selectedUntList = ((DrUnUnitController) focusUnit).getSelectedUnitControllers();
                            if (selectedUntList != null) {
                                for (NtUnitController selectedUnit : selectedUntList) {
                                    if (selectedUnit instanceof UnTextUnit) {
                                        if (textUnits == null) {
                                            textUnits = new ArrayList<UnTextUnit>();
                                        }
                                        textUnits.add((UnTextUnit) selectedUnit);
                                    }
                                }
                            }
                        }
                    }

                    // set text
                    if (textUnits != null) {
                        // Empty extracted text counts as no text, so the text choices stay
                        // disabled.
                        String text = UnTextUnit.extractTextInTextUnits(textUnits);
                        if (null != text && 0 != text.length()) {
                            sendTextMutable.setValue(text);
                        }
                    }
                }

                // show dialog
                final SendDialog dlg = new SendDialog(id);
                // Text export is enabled only when selected text was found above.
                dlg.textEnabled = null != sendTextMutable.getValue();
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
                    @Override
                    public void onDialogClosed(String dialogTag, Bundle bundle, boolean ok) {

                        // ok false means the dialog closed without confirming.
                        if (ok == false)
                            return;

                        // For each target a non-empty sendUserDicList selects the multi-user
                        // variant of the share, save or export call, otherwise the single-document
                        // call. Jpeg then branches on the page choice.
                        if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            if (SendDialog.Type.Pdf == type) {
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.shareAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.shareAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                SendDialog.Page page = dlg.getSelectedPage();
                                if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        // The multi-user image share of the current page passes
                                        // the same index as start and end; page 3 becomes the
                                        // range 3 to 3.
                                        int pageIndex = noteController.getCurrentPage().getPageIndex();
                                        NtShare.shareMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, pageIndex, pageIndex);
                                    } else {
                                        NtShare.shareCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page || SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.shareMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.sharePageImagesAsOneFile(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.Text == type) {
                                NtShare.shareAsText(sendTextMutable.getValue(), null);
                            } else if (SendDialog.Type.TextFile == type) {
                                NtShare.shareAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.shareAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.shareAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_FILE == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            SendDialog.Page page = dlg.getSelectedPage();

                            if (SendDialog.Type.Pdf == type) {
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.saveAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.saveAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                // A SelectedArea choice saves the selected area as an image,
                                // reading the document through getDocument rather than the
                                // captured one.
                                if (SendDialog.Page.SelectedArea == page) {
                                    NtShare.saveSelectedAreaAsImage(getDocument(), null);
                                } else if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        int pageIndex = noteController.getCurrentPage().getPageIndex();
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, pageIndex, pageIndex);
                                    } else {
                                        NtShare.saveCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.saveAllPagesAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.saveMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.saveSelectedPagesAsImage(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.Text == type || SendDialog.Type.TextFile == type) {
                                NtShare.saveAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.saveAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.saveAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_ALBUM == id) {
                            SendDialog.Page page = dlg.getSelectedPage();
                            if (SendDialog.Page.SelectedArea == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, null);
                            } else if (SendDialog.Page.All == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, null);
                            } else if (SendDialog.Page.Current == page) {
                                wndController.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, null);
                            }
                        } else if (PopupCommand.SEND_TARGET_SERVICE_WEBDAV == id) {
                            SendDialog.Type type = dlg.getSelectedType();
                            if (SendDialog.Type.Pdf == type) {
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.ExportWebDavAsMultiUserPdf(document, dlg.sendUserDicList, dlg.allInOnePDF, dlg.getPageRange());
                                } else {
                                    NtShare.ExportWebDavAsPdf(document, dlg.getPageRange(), null);
                                }
                            } else if (SendDialog.Type.Jpeg == type) {
                                SendDialog.Page page = dlg.getSelectedPage();
                                if (SendDialog.Page.Current == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.ExportWebDavMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.ExportWebDavCurrentPageAsImage(document, null);
                                    }
                                } else if (SendDialog.Page.All == page || SendDialog.Page.Selected == page) {
                                    if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                        NtShare.ExportWebDavMultiUserPageImagesAsOneFile(document, dlg.sendUserDicList, dlg.fromPageIndex, dlg.toPageIndex);
                                    } else {
                                        NtShare.ExportWebDavPageImagesAsOneFile(document, dlg.fromPageIndex, dlg.toPageIndex, null);
                                    }
                                }
                            } else if (SendDialog.Type.TextFile == type || SendDialog.Type.Text == type) {
                                NtShare.ExportWebDavAsTextFile(sendTextMutable.getValue(), document, null);
                            } else if (SendDialog.Type.NoteAnytime == type) {
                                VcRecordingsDef.VcConvOption voiceOption = dlg.isIncludeVoiceFile();
                                if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                    NtShare.ExportWebDavAsMultiUserAtdoc(document, voiceOption, dlg.sendUserDicList);
                                } else {
                                    NtShare.ExportWebDavAsAtdoc(document, voiceOption, null);
                                }
                            }
                        } else if (PopupCommand.SENDWINDOW_PRINT == id) {

                            if (dlg.sendUserDicList != null && dlg.sendUserDicList.size() > 0) {
                                NtShare.printAsMultiUserPdf(document, dlg.sendUserDicList, dlg.getPageRange());
                            } else {
                                NtShare.printAsPdf(document, dlg.getPageRange(), null);
                            }
                        }
                    }
                });

                // Posted to the UI thread, so the dialog shows from whichever thread the
                // collaboration callback runs on.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        dlg.safeShow("SendDialog");
                    }
                });
            }
        }, this);

    }

    /**
     * Registered in onCreate as the feature-change handler. It refreshes the text style bar
     * buttons and the collabo bar on the UI thread after feature availability changes.
     */
    private void onFeatureConditionChanged(NtFeatureManager fman) {
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                NtTextUnitInputStyleBar styleBar = getTextUnitInputStyleBar();
                if (styleBar != null) {
                    styleBar.resetButtonStyle();
                }

                NsCollaboModeViewBase bar = getCollaboModeBar();
                if (bar != null) {
                    bar.onFeatureConditionChanged(getActivity());
                }
            }
        });
    }

    /**
     * Showing the keyboard refreshes the page buttons. When bShowSoftInput is false, the buttons
     * are hidden only if the detector also reports the keyboard gone.
     */
    @Override
    public void updatePageNavigationButtonsByShowSoftInput(boolean bShowSoftInput) {
        if (bShowSoftInput == true) {
            updatePageNavigationButtons();
        } else if (!isSoftInputVisible()) {
            hidePageNavigationButtons();
        }
    }

    @Override
    public ScOfflineEditModeInfoView getOfflineEditModeInfoView() {
        return _offlineEditModeInfoView;
    }

    @Override
    public ScEditLayerInfoView getEditLayerInfoView() {
        return _editLayerInfoView;
    }

    @Override
    public ScPersonalModeInfoView getPersonalModeInfoView() {
        return _personalModeInfoView;
    }

    @Override
    public void updateScoreInfoViewPosition() {
        if (_scoreInfoView != null) {
            _scoreInfoView.updatePosition();
        }
    }

    /**
     * View changes are made on the UI thread through CmTaskManager, as views require.
     */
    @Override
    public void hideEditLayerInfo() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _editLayerInfoView.hide();
            }
        });
    }

    /**
     * Show a small info-box.
     */
    @Override
    public void showEditLayerInfo(final String message, final int color) {
        // The top margin is reset before showing, so the box starts at its base position.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                editLayerInfoResetMargin();
                _editLayerInfoView.show(message, color);
            }
        });
    }

    /**
     * Editor Barが表示されているかどうかでInfo viewの表示位置を変化させる.
     * Editor Barが表示されていないときは, right marginを222dipにする.
     */
    public void updateEditLayerInfoPosition() {
        // The right margin is 10 dp with the editor bars shown and 222 dp without; at a density of
        // 2.0 that is 20 px versus 444 px.
        int rightMargin = (int) CmUtils.dipToPx(10.0f);
        Boolean showActionBar = isShowEditorBars();
        if (!showActionBar) {
            rightMargin = (int) CmUtils.dipToPx(222.0f);
        }
        _editLayerInfoView.setRightMargin(rightMargin);
        editLayerInfoResetMargin();
    }

    /**
     * Only writes the margin when it is not already 0, which avoids extra layout requests.
     */
    @Override
    public void editLayerInfoResetMargin() {
        if (_editLayerInfoView.getTopMargin() != 0) {
            _editLayerInfoView.setTopMargin(0);
        }
    }

    @Override
    public void hidePersonalModeInfo() {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _personalModeInfoView.hide();
            }
        });
    }

    /**
     * Show a small info-box.
     */
    @Override
    public void showPersonalModeInfo(final String personalName) {
        // Position is updated from the bar state before the box appears.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                updatePersonalModeInfoPosition();
                _personalModeInfoView.show(personalName);
            }
        });
    }

    /**
     * Enables or disables the personal mode info's previous and next buttons on the UI thread.
     */
    @Override
    public void prevNextButtonEnabled(final boolean bEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            public void run() {
                _personalModeInfoView.prevNextButtonEnabled(bEnabled);
            }
        });
    }

    @Override
	public View getShowDetailWindowButton() {
		return findViewById(R.id.editor_bottombar_dwindow);
	}

	/**
	 * Ignored while CmTaskManager reports a busy task. The fragment is created once in
	 * gadget_layer; later opens reuse it through getDetailWindow.
	 */
	void openDetailWindow() {
		// ロック中は何もしない
		if (CmTaskManager.getInstance().isBusy()) return;

		// getDetailWindow also finds a fragment that the manager restored after recreation, so a
		// second one is not added.
		if (getDetailWindow() == null) {
			FragmentManager fm = getSupportFragmentManager();
			_detailWindow = new DetailWindow();
			fm.beginTransaction().add(R.id.gadget_layer, _detailWindow, "DetailWindow").commit();
		}

		// hide the page list and jump list while the detail window is shown
		if (getPageListViewStatus() == 0) {
			// Status codes follow View visibility: 0 shown, 4 hidden but laid out, 8 gone. Only a
			// shown list is switched to 4; a gone list stays gone.
			setPageListViewStatus(4);
		}
		if (getJumpListViewStatus() == 0) {
			setJumpListViewStatus(4);
		}

		// The note records detail-window mode, which reflectDetailWindowMode reads after
		// recreation to decide whether to keep the fragment.
		NtNoteController ncon = getMainSheet();
		if (ncon != null) ncon.setDetailWindowMode(true);

		showFragment(_detailWindow);
		// COND_DETAILWINDOW belongs to the detail window; COND_SHOWNAVIBAR, set in hideEditorBars and
		// showEditorBars, belongs to the editor bars.
		setScrollButtonsCondition(ScrollButtonManager.COND_DETAILWINDOW, true);
	}

	/**
	 * Does nothing when the fragment is missing or detached from an activity. The page and jump
	 * lists hidden by openDetailWindow stay hidden.
	 */
	@Override
	public void closeDetailWindow() {
		// getActivity is null once the fragment has been detached, and hiding it then is skipped.
		if (getDetailWindow() == null || _detailWindow.getActivity() == null) return;
		
		NtNoteController ncon = getMainSheet();
		if (ncon != null) ncon.setDetailWindowMode(false);
		
		hideFragment(_detailWindow);
		setScrollButtonsCondition(ScrollButtonManager.COND_DETAILWINDOW, false);
	}

	/**
	 * Open means the fragment exists and is not hidden.
	 */
	public boolean isDetailWindowOpen() {
		if (getDetailWindow() == null) return false;
		if (_detailWindow.isHidden() == true) return false;
		return true;
	}

	@Override
	public void refreshDetailWindow() {
		if (getDetailWindow() != null) {
			_detailWindow.refresh();
		}
	}

	/**
	 * Called from onCreate. If the note is not in detail-window mode, a restored detail window
	 * fragment is hidden and forgotten; otherwise it stays as restored.
	 */
	private void reflectDetailWindowMode() {
		NtNoteController ncon = getMainSheet();
		if (ncon != null && ncon.isDetailWindowMode() == true) {
			return;
		}

		if (getDetailWindow() != null) {
			goneFragment(_detailWindow);
			_detailWindow = null;
		}
	}

	/**
	 * A fragment tagged "UserView" blocks BACK from returning to the cabinet in onKeyDown.
	 */
	public boolean isUserViewOpen() {
	    return (getSupportFragmentManager().findFragmentByTag("UserView") != null);
	}

    // ----- Instance Field ------------------------------------------------------------------
    FrameLayoutDetectableSoftInput _detectableSI;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CmLog.debug("EditorActivity.onCreate");

		// Startup initialisation runs before anything else in the editor.
		NtStartup.initialize(this);

		// Only one editor is kept in _instance. A second onCreate before the first's onDestroy
		// tears the first down at once, so the static state (OwnerView, RetainData) refers to this
		// one.
		if (_instance != null && this != _instance)
		{
			// 2nd EditorActivity が生成される場合には先に1st EditorActivityをDestroyする
			CmLog.info("2nd EditorActivity is created before destroying 1st EditorActivity.");
			_instance.execDestroy();
		}

		// From here OwnerView and MainViewport reach this activity through _instance.
		_instance = this;

		Intent intent = getIntent();
		// An absent intent or extras bundle becomes an empty Bundle, so later getString calls
		// return null instead of throwing.
		Bundle extras = intent != null ? intent.getExtras() : new Bundle();
		if(extras == null)
		{
			extras = new Bundle();
		}

		String command;
		NtDocumentEditor retainedDocEditor = null;

		// Fresh launch: the command comes from the "command" extra. With none, existing restore
		// data selects "restore", otherwise "newNote". A recreated activity takes "restore",
		// though the RetainData branch below runs first when retained data exists.
		if (savedInstanceState == null)
		{
			if (extras != null)
			{
				command = extras.getString("command");
				CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, command=%s", command != null ? command : "(null)");
			}
			else
			{
				CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, no extras");
				command = null;
			}

			if (command == null)
			{
				if (NtDocumentEditor.isExistRestoreData())
				{
					command = "restore";
				}
				else
				{
					command = "newNote";
				}
			}

			// Editor state from an earlier instance is taken here and RetainData is cleared. So on
			// a fresh launch the RetainData test below is false, and retainedDocEditor is used
			// only by the restore branch.
			retainedDocEditor = RetainData.getDocumentEditor();
			if (retainedDocEditor != null)
			{
				CmLog.debug("EditorActivity: has RetainData with valid document editor, maybe it is chromebook.");
			}
			RetainData.clearData();//保存されているのでデータをクリアしておく.
		}
		else
		{
			CmLog.debug("EditorActivity.onCreate: savedInstanceState!=null, set CMD_Restore");
			command = "restore";
		}

		// Marks the editor alive for fatal-error tracking and resets the FatalErrorOnEditing flag.
		_errorListener.onCreate();

		//current Activity登録.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_editor_kindle);

		// The history bar driver calls back into this activity through
		// OnHistoryBarHeightChangeListener.
		_historyBarDriver = new HistoryBarDriver(this, this);

		_fxmanager = new FxManager(this);

		_detectableSI=(FrameLayoutDetectableSoftInput)findViewById(R.id.detectable_soft_input);


		// Creates the window controller singleton that the static getInstance calls in this class,
		// FirstJob and RetainData resolve.
		_editorWindow = NtEditorWindowController.createInstance(this);

		NtMazecImsManager.getInstance().onCreateEditorActivity(this);

		//Deadline
		_deadlineInfoView = new ScDeadlineInfoView(this);
		// The deadline view starts in R.id.main, where initViewport adds it.
		m_onEditAreaView = true;

		//Score
		_scoreInfoView = new ScScoreInfoView(this);

		//EditLayer
		_editLayerInfoView = new ScEditLayerInfoView(this);

		//PersonalMode
		_personalModeInfoView = new ScPersonalModeInfoView(this);

		//OfflineEditMode
		_offlineEditModeInfoView = new ScOfflineEditModeInfoView(this);

		_dungeonMap = new UiDungeonMapView(this);

		_searchTextBar = new NtSearchTextBar(this);

		// Top app bar height changes reach onTopAppBarHeightChanged, which adjusts the editing
		// area and the info views.
		getTopAppBar().onStatusChangedListener.add(this, new ICmEventHandler<ActionBar.StatusChangedEventArg>()
		{
			@Override
			public void invoke(ActionBar.StatusChangedEventArg arg)
			{
				EditorActivity.this.onTopAppBarHeightChanged(arg);
			}
		});

		_menu = (CustomMenuView)findViewById(R.id.CustomMenuView);
		_hover = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);

		// Anchors the fullscreen menu help to the hover selector's show-bar button.
		_fxmanager.setHelpItem(FxManagerDef.FxId.FXUIID_FULLSCREEN_MENU,_hover.getShowBarBtn(),null, FxManager.FxAnchorState.TOP);

		// The hover selector stays only on tablet-size screens with HoverSelectorEnable set.
		boolean hoverSelectorEnable = NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable",false);
		if(CmUtils.isTabletSize(this) == false || hoverSelectorEnable == false)
		{
			_hover.hide();
		}
				
		_modeBarController = new EditorActivityModeBarController(this);

		// Applies fragment requests queued while state was saved and clears _fragmentSaved, so
		// showFragment and hideFragment commit directly from here on.
		processFragmentStateRequests();

		// Must follow fragment restoration, since it inspects the restored detail window.
		reflectDetailWindowMode();

		// Registered once per instance; execDestroy removes it.
		if (_featureChangedEventHandler == null)
		{
			_featureChangedEventHandler = new NtFeatureManager.FeatureChangedEventHandler()
			{
				@Override
				public void invoke(NtFeatureManager arg)
				{
					onFeatureConditionChanged(arg);
				}
			};

			NtFeatureManager.getInstance().addFeatureChangedEventListener(_featureChangedEventHandler);
		}

		try
		{
			// ShowError carries the error view mode (see transitionToErrorView) across recreation.
			// A non-zero value forces this branch even without retained data.
			int showErr = 0;
			if (savedInstanceState != null)
			{
				showErr = savedInstanceState.getInt("ShowError");
			}
			// Recreation path: the retained viewport, cursors, job queue and soft-input view are
			// reused instead of new ones, so the loaded note is not reopened.
			if (RetainData.getDocumentEditor() != null || showErr != 0)
			{
				//前回実行時にRetainDataが保存されているときは,そのデータを使用する.
				_documentEditor = RetainData.getDocumentEditor();
				if (_documentEditor != null)
				{
					_documentID = _documentEditor.getDocumentID();
					_driveID = _documentEditor.getDriveID();
				}
				// These may be null when only ShowError forced this branch.
				_rootView = RetainData.getViewport();
				_textCursors = RetainData.getTextCursors();
				_firstJob = RetainData.getFirstJob();
				_viewForSoftInput = RetainData.getViewForSoftInput();

				// List states come back as 0, 4 or 8 and are applied by initControls.
				if (savedInstanceState != null)
				{
					_pageListShown = savedInstanceState.getInt("PageListShown");
					_jumpListShown = savedInstanceState.getInt("JumpListShown");
					_jumpListPosition = savedInstanceState.getInt("JumpListPosition");
				}
				_fullScreen = savedInstanceState != null ? savedInstanceState.getBoolean("FullScreen") : false;

				// The init calls attach the retained views to this activity's new layout and need
				// a viewport, so they run only when one was retained.
				if (_rootView != null)
				{
					initViewport();
					initTextCursorView();
					initViewForSoftInput();
					initControls(savedInstanceState);
				}

				// With a loaded sheet, the UI is bound to it straight away instead of waiting for
				// addMainView.
				NtNoteController mainSheet = getMainSheet();
				if (mainSheet != null)
				{
					bindUIToDocument(mainSheet, savedInstanceState);
					NtNoteController.NoteMode noteMode = mainSheet.getNoteMode();
					// Hover and FX UI are told the current note mode, so their selections match
					// the note.
					_hover.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());
					FxManager fxmanager = _fxmanager;
					if (fxmanager != null)
					{
						fxmanager.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, noteMode.intValue());
					}
				}
				restoreControlStates();

				// Collaborative documents hide the edit area when ScSchoolManager does not allow
				// showing it.
				NtDocument document = getDocument();
				if (document != null && document.isCollabo() && !ScSchoolManager.sharedInstance().canShowEditAreaView())
				{
					setEditAreaVisibility(false);
				}
				_deadlineInfoView.updateStatus();
				_scoreInfoView.updateStatus();

				// Restores the error screen and skips the rest of onCreate, including RetainData
				// storage and receiver registration.
				if (showErr != 0)
				{
					transitionToErrorView(showErr);
					return;
				}
			}
			else if (command.equals("restore") || command.equals("discardActivity")
					|| command.equals("insertNote")
					)
			{
				//Restore起動の場合は、Restoreする
				CmLog.info("EditorActivity#onCreate: CMD_Restore (%s)", retainedDocEditor != null ? "reusing DocEditor" : "normal flow");

				// restore, discardActivity and insertNote all restore the note in progress; the
				// latter two then queue a close or an insertion behind it.
				restoreEditingNote(retainedDocEditor);

				// 破棄起動の場合は、最初のジョブとしてドキュメントを閉じる
				if ("discardActivity".equals(command))
				{
					// The close waits on _firstJob and runs once the restored note reports loaded.
					_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
				}
				else if ("insertNote".equals(command))
				{
					// The imported document named in the intent is inserted once loading ends.
					setInsertImportedDocJob(intent);
				}

			}
			else
			{
				// Edit commands: the ids come from extras and decide how the editor is obtained;
				// op tells the viewport how the document is being opened.
				_documentID = extras.getString("docid");
				_driveID = extras.getString("driveid");
				_pageID = extras.getString("pageid");
				_isReadOnly = extras.getBoolean("IsReadOnly");

				// Edit is the default operation; each branch below may replace it.
				NtEditorWindowController.EditOperation op = NtEditorWindowController.EditOperation.Edit;

				if (command.equals("newNote"))
				{
					ArrayList<Object> tags = getTags(extras);
					// A new note is copied from the fixed system sheet template with the given
					// tags.
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(null).copyDocumentFromSheetTemplate("com.zenvitec.noteanytime.sheet.system001.001", tags);

					if (result == null || result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Template;
				}
				else if (command.equals("copyNote"))
				{
					// An existing document is copied and the copy is edited.
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).editCopiedDocument(_documentID);

					if (result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Copy;
				}
				else if (command.equals("copyFromTemplate"))
				{
					// Without a note template id, the document id is treated as a sheet template;
					// with one, the template is copied as a new document into driveid's document
					// manager. An original command of CMD_DELIVER_BLANK_PAPER switches op to its
					// BlankPaper variant.
					String driveid = extras.getString("driveid");
					String templateDriveId = extras.getString("noteTemplateDriveId");
					String templateDocId = extras.getString("noteTemplateDocId");
					ArrayList<Object> tags = getTags(extras);
					NtCommand orgCommand = (NtCommand)extras.get("orgCommand");
					DvmDMResultWithEditor result;
					if (templateDocId == null)
					{
						result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).copyDocumentFromSheetTemplate(_documentID, tags);
						op = NtEditorWindowController.EditOperation.Template;
						if (orgCommand != null && orgCommand == NtCommand.CMD_DELIVER_BLANK_PAPER)
						{
							op = NtEditorWindowController.EditOperation.TemplateForBlankPaper;
						}
					}
					else
					{
						result = DvmDriveManager.getInstance().getDvmDocumentManager(templateDriveId).copyDocumentAsNew(templateDocId, tags, DvmDriveManager.getInstance().getDvmDocumentManager(driveid));
						op = NtEditorWindowController.EditOperation.Copy;
						if (orgCommand != null && orgCommand == NtCommand.CMD_DELIVER_BLANK_PAPER)
						{
							op = NtEditorWindowController.EditOperation.CopyForBlankPaper;
						}
					}
					// A failed copy shows error view mode 2 and returns to the cabinet.
					if (result == null || result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}
					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
				}
				else if (command.equals("copyFromTemplateAsNew"))
				{
					// giveTags is passed to the copy, which creates a new document from this one.
					boolean giveTags = extras.getBoolean("giveTags");
					DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(_driveID).copyDocumentAsNew(_documentID, giveTags);
					if (result.succeeded() == false)
					{
						onDriveDocumentManagerError(result.GetErrorInfo());
						return;
					}

					_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					op = NtEditorWindowController.EditOperation.Copy;
				}
				else
				{
					// The remaining commands open an existing document. An unknown command throws
					// EA003, which the catch below turns into the note-load error screen.
					if (command.equals("editNote"))
					{
						op = NtEditorWindowController.EditOperation.Edit;
					}
					else if (command.equals("startGuide"))
					{
						op = NtEditorWindowController.EditOperation.StartGuide;
					}
					else if (command.equals("editImportedNote"))
					{
						op = NtEditorWindowController.EditOperation.Import;
					}
					else if (command.equals("deliverCollaborize"))
					{
						op = NtEditorWindowController.EditOperation.DeliverCollaborize;
					}
					else if (command.equals("editImportedNoteForAudio"))
					{
						op = NtEditorWindowController.EditOperation.ImportAudioNew;
					}
					else
					{
						throw new CmException("EA003", "unknown command.");
					}

					// A non-empty copiedDocId means a copy is being edited: its temporary document
					// is preferred, and when reopening through the drive manager the drive id is
					// passed as null.
					String copiedDocid = extras.getString("copiedDocId");
					boolean isCopyDocid = copiedDocid != null && copiedDocid.isEmpty() == false;
					if (isCopyDocid)
					{
						_copiedDocID = copiedDocid;
					}

					// 一時リソースフォルダが残っている場合には優先して使用する.
					if (isCopyDocid)
					{
						// A temporary document left over for the id is taken and removed from the
						// temporary store.
						_documentEditor = NtDocument.popTemporaryDocument(_copiedDocID);
					}
					else
					{
						_documentEditor = NtDocument.popTemporaryDocument(_documentID);
					}

					// The drive manager opens the document only when no temporary document was
					// stored, honouring _isReadOnly.
					if (_documentEditor == null)
					{
						String driveid = isCopyDocid ? null : _driveID;
						String editDocid = isCopyDocid ? _copiedDocID : _documentID;

						DvmDMResultWithEditor result = DvmDriveManager.getInstance().getDvmDocumentManager(driveid).editDocument(editDocid, _isReadOnly);

						if (result.succeeded() == false)
						{
							onDriveDocumentManagerError(result.GetErrorInfo());
							return;
						}
						_documentEditor = (NtDocumentEditor)result.getDocumentEditor();
					}

					// A PBE passed in extras becomes the editor's encryptor.
					PBE pbe = extras.getParcelable("pbe");
					if (pbe != null)
					{
						_documentEditor.setEncryptor(pbe);
					}

					// Source-app details go into the document's "?editstatus" model; saveOnClose
					// reads "srcInfo" back to send the note to that app.
					Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable("srcInfo");
					if (srcInfo != null)
					{
						this.setSrcInfo(_documentEditor, srcInfo);
					}
				}

				// createViewport puts _firstJob into loading state and adds the MainViewport; the
				// document opens on the viewport's first size change.
				createViewport(op);
				createTextCursorView();
				// No soft-input view is carried into a fresh launch.
				_viewForSoftInput = null;
				initControls(null);

				// インポート起動の場合のみ外部コマンド処理を実行する。
				Bundle externalCommandBundle = extras.getBundle("editorExternalCommand");
				// External commands are honoured only for editImportedNote launches, and they wait
				// on _firstJob until the note loads.
				if(externalCommandBundle != null && "editImportedNote".equals(command)){
					EditorExternalCommand editorExternalCommand = new EditorExternalCommand(externalCommandBundle);
					_firstJob.addOrExecute(editorExternalCommand.getCommand(), editorExternalCommand.getContext());
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure while preparing shows the load-error screen and returns before the
			// receiver is registered.
			CmLog.error(e);
			onNoteLoadError(e);
			return;
		}

		// The prepared objects are kept in the controller's retained data, so a recreated activity
		// takes them up in the branch above.
		RetainData.setDocumentEditor(_documentEditor);
		RetainData.setViewport(_rootView);
		RetainData.setTextCursors(_textCursors);

		RetainData.setFirstJob(_firstJob);

		try
		{
			// Android Share からの貼り付け
			String action = intent.getAction();
			// Content shared from another app becomes a paste job; bad parameters are logged and
			// ignored.
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action))
			{
				setPasteObjectJob(intent);
			}
		}
		catch (Exception e)
		{
			//起動時の失敗は無視し、エラーログ出力のみを行う。(パラメタが不正な場合など)
			CmLog.error(e);
		}

		// Connectivity broadcasts update the online state for collaboration and media uploads;
		// execDestroy unregisters the receiver.
		m_connectivityActionReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Without a collaboration manager the broadcast is ignored, including for uploads.
				if (NsCollaboManager.getInstance() == null)
				{
					return;
				}

				ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				boolean networkConn = (networkInfo != null && networkInfo.isConnected());
				NsCollaboManager.getInstance().didChangeConnectionMode(networkConn);
				MediaUploadManager manager = MediaUploadManager.SharedInstance();
				if (manager != null)
				{
					manager.didChangeConnectionMode(networkConn);
				}
			}
		};

		registerReceiver(m_connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Refreshes the idle timer setting for the collaboration session.
		if (NsCollaboManager.getInstance() != null)
		{
			NsCollaboManager.getInstance().updateIdleTimerDisabled();
		}

		// The base help group starts for commands that open or create a document, not for restore,
		// discard or insert.
		if (command.equals("newNote")
				|| command.equals("editNote")
				|| command.equals("copyNote")
				|| command.equals("copyFromTemplateAsNew")
				|| command.equals("copyFromTemplate")
				|| command.equals("startGuide")
				|| command.equals("editImportedNote")
				|| command.equals("editImportedNoteForAudio")
				)
		{
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_BASE);
		}

		// Info view margins depend on whether the editor bars are shown, which initControls has
		// settled by now.
		updateEditLayerInfoPosition();
		updatePersonalModeInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
	}

	/**
	 * Uses the retained editor when one exists; otherwise a new NtDocumentEditor is filled from
	 * restore data on a background thread. On success documentEditorPrepared(Restore) opens the
	 * note; on failure the user goes back to the cabinet.
	 */
	private void restoreEditingNote(final NtDocumentEditor restoringDocEditor)
	{
		CmLog.debug("restoring editing note...");
		// A retained editor is reused as it is; only a new one needs restoring.
		if (restoringDocEditor != null)
		{
			_documentEditor = restoringDocEditor;
		}
		else
		{
			_documentEditor = new NtDocumentEditor();
		}
		createEmptyViewport();
		createTextCursorView();
		_viewForSoftInput = null;
		initControls(null);

		// Captured final for the background task and its completion callback.
		final NtDocumentEditor editor = _documentEditor;
		final MainViewport viewport = _rootView;
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
		{
			@Override
			public void run() {
				// A retained editor is already filled and skips the restore step, going straight
				// to completion with no error.
				if (editor != restoringDocEditor) {
					NtDocumentEditor result = NtDocumentEditor.restoreCurrentEditing(NtEditorWindowController.getCurrentActivity(), editor);
					if (result == null) {
						CmLog.debug("EA0002:cannot restore editing state.");
						// Thrown so onCompleted gets a non-null error and returns to the cabinet.
						throw new CmException("EA0002", "cannot restore editing state.");
					}
				}
			}
		}, null, new CmTaskManager.IOnCompleted()
		{
			@Override
			public void onCompleted(final Throwable e)
			{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The completion work is moved to the UI thread, where
						// documentEditorPrepared and returnToCabinet run.
						if (e == null)
						{
							viewport.documentEditorPrepared(NtEditorWindowController.EditOperation.Restore);
						}
						else
						{
							CmLog.error(e, "Restore Failed");
							EditorActivity.this.returnToCabinet();
						}
					}
				});
			}
		});
	}

	/**
	 * Switches to another editor, keeps RetainData in step and refreshes the ids; passing the
	 * current editor changes nothing.
	 */
	@Override
	public void updateDocumentEditor(NtDocumentEditor documentEditor)
	{
		if (_documentEditor != documentEditor)
		{
			_documentEditor = documentEditor;
			RetainData.setDocumentEditor(_documentEditor);
			_documentID = documentEditor.getDocumentID();
			_driveID = documentEditor.getDriveID();
		}
	}
    /**
     * Found or created lazily by getPlayerBar under the tag "PlayerBar"; execDestroy nulls it.
     */
    VcPlayerBar _playerBar;

    /**
     * Fans a command's enabled state out to this activity's own buttons and to the mode bar, FX
     * manager, hover selector, menu, player bar and scroll buttons. Fields are copied to locals
     * before the null test, so the test and the call use the same object.
     */
    @Override
    public void notifyEnableCommand(final NtCommand aCommandId, final boolean aIsEnabled) {
        // コマンドを有効/無効化する

        final NtCommand tCommandId = aCommandId;
        // Only these commands change buttons owned by this activity; all commands still reach the
        // listeners below.
        switch (tCommandId) {
            // Undo/Redoボタンの状態を更新する
            case CMD_UNDO:
            case CMD_REDO:
                enableUndoRedo(tCommandId, aIsEnabled);
                break;
            case CMD_SEND:
                enableButtonOnUIThread(R.id.editor_commandbar_btn_share, aIsEnabled);
                break;
            case CMD_PAGE_JUMP:
                _pageList.enableView(aIsEnabled);
                break;
            case CMD_PAGE_FORW:
            case CMD_PAGE_BACKW:
                updatePageNavigationButtons();
                break;
            case CMD_NEW_PAGE:
                pageAddButtonSetting(aIsEnabled);
                break;
            case CMD_JUMP_FORW:
            case CMD_JUMP_BACKW:
                updateJumpNavigationButtons();
                break;
            // The detail window button reacts only when the MMJDetailWindowButtonVisible setting
            // is on; otherwise it stays as initControls left it.
            case CMD_DETAIL_WINDOW:
                if (NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible", false)) {
                    showHideButtonOnUIThread(R.id.editor_bottombar_dwindow, aIsEnabled);
                }
                break;
            case CMD_SET_NOTEMODE:
                // While note mode cannot be changed, the jump list's add button is disabled as
                // well.
                NtJumpList<?> jumpList = _jumpList;
                if (jumpList != null) {
                    jumpList.setAddButtonEnabled(aIsEnabled);
                }
                break;
            default:
                break;
        }

        final EditorActivityModeBarController modeBarController = _modeBarController;
        if (modeBarController != null) {
            modeBarController.notifyEnableCommand(tCommandId, aIsEnabled);
        }

        // The FX manager and hover selector are updated on the UI thread; the menu, player bar and
        // scroll buttons are called on the caller's thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                FxManager fxmanager = _fxmanager;
                if (fxmanager != null) {
                    fxmanager.notifyEnableCommand(tCommandId, aIsEnabled);
                }
                CustomHoverSelectorView hover = _hover;
                if (hover != null) {
                    hover.notifyEnableCommand(tCommandId, aIsEnabled);
                }
            }
        });
        CustomMenuView menu = _menu;
        if (menu != null) {
            menu.notifyEnableCommand(aCommandId, aIsEnabled);
        }
        VcPlayerBar playerBar = _playerBar;
        if (playerBar != null) {
            playerBar.processEnableCommand(aCommandId, aIsEnabled);
        }
        ScrollButtonManager scrollButtonManager = _scrollButtonManager;
        if (scrollButtonManager != null) {
            scrollButtonManager.notifyEnableCommand(tCommandId, aIsEnabled);
        }
    }

    /**
     * Missing views are skipped. aByAlpha dims a disabled view to half opacity; the undo and redo
     * buttons pass false and rely on the enabled state alone.
     */
    void enableButton(int aId, boolean aEnabled, boolean aByAlpha) {
        View v = findViewById(aId);
        if (v == null) {
            return;
        }
        v.setEnabled(aEnabled);
        if (aByAlpha) {
            // 無効時は半透明にする
            v.setAlpha(aEnabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Posted to the UI thread, so command notifications from any thread may call it.
     */
    void enableButtonOnUIThread(final int aId, final boolean aEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                enableButton(aId, aEnabled, true);
            }
        });
    }

    /**
     * Hidden buttons use INVISIBLE and keep their space in the bar.
     */
    void showHideButton(int aId, boolean aShow) {
        View v = findViewById(aId);
        if (v == null) {
            return;
        }
        v.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
    }

    void showHideButtonOnUIThread(final int aId, final boolean aShow) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                showHideButton(aId, aShow);
            }
        });
    }

    /**
     * The undo and redo buttons are the floater's, switched on the UI thread.
     */
    void enableUndoRedo(final NtCommand aCommandId, final boolean aIsEnabled) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                switch (aCommandId) {
                    case CMD_UNDO:
                        enableButton(R.id.floater_undo, aIsEnabled, false);
                        break;
                    case CMD_REDO:
                        enableButton(R.id.floater_redo, aIsEnabled, false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void notifyEditModeChanged(final NtDocument.EditMode aModeId) {
        // 編集モード変更通知で画面の更新などを行う
        final NtDocument.EditMode tEditModeId = aModeId;

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateDetailAndViewModeButton();
                // Scroll-button condition COND_VIEWMODE is set in view and laser modes only.
                setScrollButtonsCondition(ScrollButtonManager.COND_VIEWMODE, tEditModeId == NtDocument.EditMode.VIEWMODE || tEditModeId == NtDocument.EditMode.LASERMODE);
                // Rechecks the add-page button for the new mode.
                pageAddButtonSetting(tEditModeId);
            }
        });
    }

    @Override
    public void notifyTitleUpdated(final String aTitle) {
        // ドキュメントのタイトル更新通知で画面の更新などを行う
        final String tTitle = aTitle;

        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                TextView tTitleView = (TextView)findViewById(R.id.editor_title_text);
                if (tTitleView != null) {
                    tTitleView.setText(tTitle);
                }
                // The history bar shows the title too, so it is told of the change.
                _historyBarDriver.notifyTitleChanged();
            }
        });
    }

    /**
     * Resets list state for a newly opened document: page list hidden (4), jump list gone (8), no
     * jump position. It then hides whichever list is showing, together with the player bar and
     * playlist.
     */
    private void initItemList() {
        _pageListShown = 4;
        _jumpListShown = 8;
        _jumpListPosition = -1;

        // Each list is closed only if it is currently visible; scroll-button condition COND_PAGELIST matches
        // the page list and COND_JUMPLIST the jump list, the same pairing used in the setters.
        if (_pageList.isVisible()) {
            // The page list becomes hidden (4) and the jump list gone (8), matching the statuses
            // set above.
            hideFragment(_pageList);
            setScrollButtonsCondition(ScrollButtonManager.COND_PAGELIST, false);
        }
        if (_jumpList.isVisible()) {
            goneFragment(_jumpList);
            setScrollButtonsCondition(ScrollButtonManager.COND_JUMPLIST, false);
        }
        if (isShowPlayerBar()) { hidePlayerBar(); }
        if (isShowPlaylist()) { hidePlaylist(); }
    }

    /**
     * Page mode means the page list button is visible, which updatePageNavigationButtons decides
     * from _pageListShown.
     */
    @Override
    public boolean isPageMode() {
        View view = findViewById(R.id.editor_bottombar_pagelist);
        return (view.getVisibility() == View.VISIBLE);
    }

    // リストボタンのラベル更新
    @Override
    public void updatePageLabel() {
        // Label updates can be paused with setStopUpdateListLabel.
        if (_stopUpdateListLabel) {
            return;
        }

        // ページリストボタンラベル更新処理
        if (findViewById(R.id.editor_bottombar_pagelist) == null) {
            // ボタンがまだ無い場合は何もしない
            return;
        }

        // Captured final for the posted task.
        final NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            final TextView label = (TextView) findViewById(R.id.editor_bottombar_pagelist_tab_label);
            // The label and the navigation buttons are refreshed together on the UI thread.
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {

                @Override
                public void run() {
                    _pageList.updateTabLabel(sheet, label);
                    updatePageNavigationButtons();
                }
            });
        }
    }

    // ページ追加ボタンの表示をコマンドの状態にあわせる
    public void pageAddButtonSetting(NtDocument.EditMode editMode) {
        // Takes enable from whether CMD_NEW_PAGE is surely enabled.
        NtCommandManager manager = _editorWindow.getCommandManager();
        boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_NEW_PAGE);
        pageAddButtonSetting(enable);
    }

    /**
     * Re-runs itself on the UI thread when called elsewhere.
     */
    public void pageAddButtonSetting(final boolean enable) {
        CmTaskManager instance = CmTaskManager.getInstance();
        if (!instance.isUIThread()) {
            instance.safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    pageAddButtonSetting(enable);
                }
            });
            return;
        }
        // The add button appears only for a writable document with NewPageToLast available and a
        // page list status of 0. enable then chooses VISIBLE or INVISIBLE; in every other case it
        // is GONE.
        NtDocument tDocument = getDocument();
        int visibility = View.GONE;
        if (tDocument != null &&
                !tDocument.isReadOnly() && NtFeatureManager.getInstance().isAvailable(NtFeature.NewPageToLast) &&
                (_pageListShown != 4 && _pageListShown != 8)) {
            visibility = enable ? View.VISIBLE : View.INVISIBLE;
        }
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(visibility);
    }

    /**
     * Sets bottom bar button visibility from _pageListShown: 0 shows the list button with add and
     * hides previous and next; 8 removes the list button; 4 (list closed) shows previous and next
     * by command state while the bars are visible. It ends by rechecking the add button.
     */
    @Override
    public void updatePageNavigationButtons() {
        CmTaskManager instance = CmTaskManager.getInstance();
        // Reposts to the UI thread, since it touches views.
        if (!instance.isUIThread()) {
            instance.safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    updatePageNavigationButtons();
                }
            });
            return;
        }
        switch (_pageListShown) {
            case 0:
                    // 表示
                    findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
                    findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.VISIBLE);
                    // タブ表示
                    findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            case 8:
                // 非表示
                findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.GONE);
                // タブ表示
                findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            case 4:
                // With the bars hidden the buttons stay as hidePageNavigationButtons set them, and
                // the add-button check at the end is skipped.
                if (!isShowEditorBars()) {
                    return;
                }
                // 表示
                findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
                // Command states need a loaded sheet; before one exists only the list button is
                // shown.
                if (getMainSheet() != null) {
                    // Commandの有効化判定を行う
                    NtCommandManager commandManager = _editorWindow.getCommandManager();
                    boolean havePrev = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
                    boolean haveNext = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_FORW);
                    // Viewの有効無効の判定
                    findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(havePrev ? View.VISIBLE : View.INVISIBLE);
                    // A missing previous page uses INVISIBLE and keeps its space; a missing next
                    // page uses GONE and frees it.
                    findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(haveNext ? View.VISIBLE : View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.GONE);
                    // タブ表示
                    findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        // The final add-button check follows the edit mode of the main sheet.
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet != null) {
            pageAddButtonSetting(mainSheet.getEditMode());
        }
    }

    /**
     * INVISIBLE everywhere keeps the bar's layout while the editor bars are hidden;
     * updatePageNavigationButtons brings them back.
     */
    private void hidePageNavigationButtons()
    {
        findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.INVISIBLE);

        // タブ表示
        findViewById(R.id.editor_bottombar_jumplist_change_tab_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * A tab tap flips 4 and 0 and closes the detail window; status 8 (jump list active) only
     * refreshes the buttons. Ignored while busy.
     */
    private void togglePageList() {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        switch (_pageListShown) {
            case 4:
                // 表示
                setPageListViewStatus(0);

                closeDetailWindow();
                break;
            case 0:
                // 非表示
                setPageListViewStatus(4);

                closeDetailWindow();
                break;
            case 8:
                updatePageNavigationButtons();

                updateDetailAndViewModeButton();
                break;
            default:
                break;
        }
    }

    /**
     * ページ一覧へ切り替え
     */
    @Override
    public void changeToPageList() {
        // The jump list is set gone before the page list opens, so only one list shows.
        setJumpListViewStatus(8);
        setPageListViewStatus(0);

        closeDetailWindow();
    }

    /**
     * Returns 0, 4 or 8, the same codes as View visibility.
     */
    @Override
    public int getPageListViewStatus() {
        return _pageListShown;
    }

    @Override
    public void setPageListViewStatus(int aStatus) {
        // Opening (0) is refused without a command manager or when CMD_OPEN_PAGELIST is not surely
        // enabled; the status is then left as it was. Hiding is always accepted.
        if (aStatus == 0) {
            NtCommandManager manager = getCommandManager();
            if (manager == null) {
                return;
            }
            boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_OPEN_PAGELIST);
            if (!enable) {
                return;
            }
        }
        // Stored before the refreshes below, so they read the new value.
        _pageListShown = aStatus;
        setFragmentState(_pageList, aStatus);
        // Scroll buttons are hidden while the page list is shown.
        setScrollButtonsCondition(ScrollButtonManager.COND_PAGELIST, aStatus == 0);
        // リストボタンのラベル更新
        updatePageLabel();
        // ページ移動ボタンを状態を更新する
        updatePageNavigationButtons();

        // The detail window button and the info icons depend on the list state, so they are
        // refreshed too.
        updateDetailAndViewModeButton();

        updatePageButtonInfoIcon();
        updatePageListSchoolPageTypeIcon();
        ScDeadlineInfoView deadlineInfoView = _deadlineInfoView;
        if (deadlineInfoView != null) {
            deadlineInfoView.updatePosition(this);
        }
    }

    /**
     * True whenever the jump list button is not visible.
     */
    public boolean isPageListActive() {
        return !isJumpListActive();
    }

    /** タブに提出・配布ドキュメントでの変更があることを示すアイコン表示の制御
     */
    @Override
    public void updatePageButtonInfoIcon() {
        // Non-collaborative documents leave the icon as it is.
        NtDocument ntDocument = getDocument();
        if (ntDocument == null || !ntDocument.isCollabo()) {
            return;
        }

        // The icon shows only while the page list is not open and ScSchoolManager reports an
        // updated booth; an open list always gives INVISIBLE.
        int visibility = View.INVISIBLE;
        if (_pageListShown != 0) {
            NsCollaboSettings nsCollaboSettings = (NsCollaboSettings)ntDocument.getDocumentSettingsForType("MMJNsShareSettings");
            if (nsCollaboSettings != null) {
                visibility = ScSchoolManager.sharedInstance().existUpdatedBooth(nsCollaboSettings) ?
                        View.VISIBLE : View.INVISIBLE;
            }
        }
        updatePageButtonInfoIcon(visibility);
    }

    // このメンバーの表示制御のみ個別にやりたい場合
    @Override
    public void updatePageButtonInfoIcon(int visibility) {
        // Missing views are skipped.
        View v = findViewById(R.id.editor_bottombar_pagelist_infoIcon);
        if (v == null) {
            return;
        }
        v.setVisibility(visibility);
    }

    /** ページリストのインフォアイコン表示の制御
     */
    public void updatePageListInfoIcon() {
        // null asks the page list to update every item.
        updatePageListInfoIcon(null);
    }

    /**
     * A page id limits the update to that page.
     */
    @Override
    public void updatePageListInfoIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updateInfoIcon(pageId);
        }
    }

    /**
     * null updates every item.
     */
    public void updatePresenterViewingPageIcon() {
        updatePresenterViewingPageIcon(null);
    }

    @Override
    public void updatePresenterViewingPageIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updatePresenterViewingPageIcon(pageId);
        }
    }

    /**
     * null updates every item.
     */
    public void updatePageListTagIcon() {
        updatePageListTagIcon(null);
    }

    /** ページリストのタグアイコン表示を更新 **/
    public void updatePageListTagIcon(String pageId) {
        NtPageList<?> pageList = _pageList;
        if (pageList != null) {
            pageList.updateTagIcon(pageId);
        }
    }

    // ページ表示非表示の制御
    public void setVisiblePageListTab(boolean visible) {
        // Shows or hides both sets of navigation buttons together; showing recomputes them from
        // the current list states.
        if (visible) {
            updatePageNavigationButtons();
            updateJumpNavigationButtons();
        } else {
            hidePageNavigationButtons();
            hideJumpNavigationButtons();
        }
    }

    @Override
    public void updateJumpLabel() {
        // Same pause flag as updatePageLabel.
        if (_stopUpdateListLabel) {
            return;
        }

        // ジャンプリストボタンラベル更新処理
        if (findViewById(R.id.editor_bottombar_jumplist) == null) {
            // ボタンがまだ無い場合は何もしない
            return;
        }

        // The label is refreshed on the UI thread with the current main sheet.
        if (getMainSheet() != null) {
            final TextView label = (TextView) findViewById(R.id.editor_bottombar_jumplist_tab_label);
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                        _jumpList.updateTabLabel(getMainSheet(), label);
                        updateJumpNavigationButtons();
                }
            });

        }
    }

    /**
     * Same pattern as the page buttons, for _jumpListShown. Previous and next also need the jump
     * list to have an item in that direction, and status 8 also removes the page list's switch
     * tab.
     */
    private void updateJumpNavigationButtons() {
        CmTaskManager instance = CmTaskManager.getInstance();
        if (!instance.isUIThread()) {
            instance.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateJumpNavigationButtons();
                }
            });
            return;
        }
        // 0 shown, 8 gone, 4 closed with navigation shown.
        switch (_jumpListShown) {
            case 0:
                // 表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
                findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
                findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.GONE);
                // タブ表示
                findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.VISIBLE);
                break;
            // The jump list is not the active list, so its button and the switch tab are removed.
            case 8:
                // 非表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.GONE);
                // タブ非表示
                findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.GONE);
                break;
            // Closed list: navigation buttons are shown only with the editor bars visible.
            case 4:
                if (!isShowEditorBars()) {
                    return;
                }
                // 表示
                findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
                if (getMainSheet() != null) {
                    // Commandの有効化判定を行う
                    NtCommandManager commandManager = _editorWindow.getCommandManager();
                    // Both the command state and the list's own history must allow the move.
                    boolean havePrev = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_BACKW) && _jumpList.havePrev();
                    boolean haveNext = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_FORW) && _jumpList.haveNext();
                    // Viewの有効無効の判定
                    findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(havePrev ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(haveNext ? View.VISIBLE : View.GONE);
                    findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart of hidePageNavigationButtons for the jump list.
     */
    private void hideJumpNavigationButtons()
    {
        findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.INVISIBLE);

        // タブ表示
        findViewById(R.id.editor_bottombar_pagelist_change_tab_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * A tab tap flips 4 and 0 and closes the detail window; status 8 only refreshes the buttons.
     * Ignored while busy.
     */
    private void toggleJumpList() {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        // 4 opens the list, 0 closes it, 8 (page list active) leaves it.
        switch (_jumpListShown) {
            case 4:
                // 表示
                setJumpListViewStatus(0);

                closeDetailWindow();
                break;
            case 0:
                // 非表示
                setJumpListViewStatus(4);

                closeDetailWindow();
                break;
            case 8:
                updateJumpNavigationButtons();
                break;
            default:
                break;
        }

        updateDetailAndViewModeButton();
    }

    /**
     * ジャンプリストへ切り替え
     */
    @Override
    public void changeToJumpList() {
        // The page list is set gone before the jump list opens, so only one list shows.
        setPageListViewStatus(8);
        setJumpListViewStatus(0);
        closeDetailWindow();
    }

    @Override
    public int getJumpListViewStatus() {
        return _jumpListShown;
    }

    @Override
    public void setJumpListViewStatus(int aStatus) {
        // Opening needs a command manager and CMD_OPEN_JUMPLIST surely enabled; otherwise the
        // status is left unchanged.
        if (aStatus == 0) {
            NtCommandManager manager = getCommandManager();
            if (manager == null) {
                return;
            }
            boolean enable = manager.isCommandSurelyEnabled(NtCommand.CMD_OPEN_JUMPLIST);
            if (!enable) {
                return;
            }
        }
        // Stored before the label and button refreshes, which read it.
        _jumpListShown = aStatus;
        setFragmentState(_jumpList, aStatus);
        setScrollButtonsCondition(ScrollButtonManager.COND_JUMPLIST, aStatus == 0);

        // ジャンプリストボタンのラベル更新
        updateJumpLabel();
        // ジャンプ移動ボタンの状態を更新する
        updateJumpNavigationButtons();
        updateDetailAndViewModeButton();

        ScDeadlineInfoView deadlineInfoView = _deadlineInfoView;
        if (deadlineInfoView != null) {
            deadlineInfoView.updatePosition(this);
        }
    }

    /**
     * Negative when there is no next entry; the canPerform and perform methods rely on that.
     */
    private int getNextLinkJump() {
        return _jumpList.getNextLinkJump();
    }

    /**
     * Enabled exactly when getNextLinkJump finds an entry.
     */
    public boolean canPerformLinkJumpForward() {
        return (getNextLinkJump() >= 0);
    }

    @Override
    public void performLinkJumpForward() {
        // Does nothing when no entry exists in that direction.
        int index = getNextLinkJump();
        if (index >= 0) {
            // Selects the entry in the jump list, which carries out the jump.
            _jumpList.selectItem(index, true, false);
        }
    }

    private int getPrevLinkJump() {
        return _jumpList.getPrevLinkJump();
    }

    public boolean canPerformLinkJumpBackward() {
        return (getPrevLinkJump() >= 0);
    }

    @Override
    public void performLinkJumpBackward() {
        int index = getPrevLinkJump();
        if (index >= 0) {
            _jumpList.selectItem(index, true, false);
        }
    }

    /**
     * Active means the jump list button is VISIBLE, which happens for status 0, or for status 4
     * with the bars shown; isPageListActive is the negation.
     */
    public boolean isJumpListActive() {
        return (findViewById(R.id.editor_bottombar_jumplist).getVisibility() == View.VISIBLE);
    }

    /**
     * Finds a fragment that the manager restored after recreation by tag before reporting none.
     */
    @Override
    public DetailWindow getDetailWindow() {
        if (_detailWindow == null) {
            _detailWindow = (DetailWindow)getSupportFragmentManager().findFragmentByTag("DetailWindow");
        }
        return _detailWindow;
    }
    /**
     * Found by tag in getPlaylist or created in showPlaylist.
     */
    VcPlaylist _playlist;
    /**
     * Created in onCreate and added to R.id.main by initViewport.
     */
    NtSearchTextBar _searchTextBar;
    /**
     * The text location picker fragment, found in initControls and kept gone until shown.
     */
    NtSetTextLocation _textUnitLocation;

    @Override
    public void addWebPage() 
    {
        // Closes the detail window and ensures an edit mode before adding a new web unit.
        closeDetailWindowAndEnsurePenMode();

        this.prepareWebPage(null, null, false, false);
    }

    @Override
    public void prepareWebPage(final String unitId, String initUrl, boolean isReplace, boolean readOnly)
    {
        // Clears the shared capture so an image from an earlier page cannot be attached to this
        // result.
        WebPageActivity.capturedBlob = null;
        Intent intent = new Intent(this, WebPageActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Default URL: the customised MMJAppWebUnitDefaultUrl when that feature is on and the
        // value is not blank, otherwise the built-in start page.
        if (initUrl == null) {
            if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppWebUnitDefaultUrl)) {
                initUrl = NtFeatureManager.getCustomizeSettingString("MMJAppWebUnitDefaultUrl");
                if (initUrl == null || initUrl.trim().length() == 0) {
                    initUrl = "https://www.google.com";
                }
            } else {
                initUrl = "https://www.google.com";
            }
        }
        RequestCode requestCode = RequestCode.AddWebPage;
        intent.putExtra("url", initUrl);
        // A unit id means an existing web unit is updated: the request code becomes UpdateWebPage
        // and the id returns in the result.
        if (unitId != null) {
            intent.putExtra("unitId", unitId);
            requestCode = RequestCode.UpdateWebPage;
        }
        // isReplace and readOnly are passed through to the web page activity.
        intent.putExtra("isReplace", isReplace);
        intent.putExtra("readOnly", readOnly);

        openActivity(requestCode, intent);
    }

    /**
     * Ｄｏｃが持つ表紙の画像を設定する。
     * 
     * 画像選択ダイアログを表示し、選んだ画像をＤｏｃの表紙に設定する。
     */
    @Override
    public void selectDocThumbnailImage()
    {
        // Launched through the current activity from NtEditorWindowController, so the result
        // arrives in that instance's onActivityResult under DocThumbnailImage.
        EditorActivity editor = (EditorActivity)NtEditorWindowController.getCurrentActivity();

        // 画像選択ダイアログを表示して画像を選択してもらう
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
		
        String title = this.getResources().getString(R.string.Documentsetting_Thumbnail);
        Intent chooser = Intent.createChooser(intent, title);
		
        editor.openActivity(RequestCode.DocThumbnailImage, chooser);
    }

    /**
     * The result is handed to the PaperBackground dialog by the GetImage case of onActivityResult.
     */
    @Override
    public void selectImageForPaperBackground()
    {    
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
		
        String title = this.getResources().getString(R.string.SheetBackGround_Image);
        Intent chooser = Intent.createChooser(intent, title);
		
        this.openActivity(RequestCode.GetImage, chooser);
    }

    @Override
    public void addPartsFromLibrary(final CmContext options) {
        // The dialog tag also guards against re-entry: while either the "initializing" alert or
        // the library dialog is attached, more taps return at once.
        final FragmentManager fm = getSupportFragmentManager();

        // 二度押し制御
        if (fm.findFragmentByTag("NtEditorWindowController#handlePutInParts") != null) {
            return;
        }
        closeDetailWindowAndEnsurePenMode();

        // ライブラリの初期化を終えていることを確認する
        if (NtUserDefaults.getInstance().getIntValue("LibraryItemVersion", -1) != 4) {
            // Library item data must be at version 4; until then an "initializing" message is
            // shown under the same tag instead of the library.
            Resources res = getResources();
            AlertDialog.Builder builder =
                CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
            builder.setTitle(res.getString(R.string.Library_Title));
            builder.setMessage(res.getString(R.string.Library_Msg_Initializing));
            builder.setPositiveButton(res.getString(R.string.Msg_OK), null);
            UiAlertDialog dialog = new UiAlertDialog(builder);
            dialog.show(fm, "NtEditorWindowController#handlePutInParts");
            return;
        }

        // 後段の処理で必要となるデータを事前準備する。
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            // Page data loads on a background thread; the dialog is then created on the UI thread
            // with it.
            @Override
            public void run ()
            {
                // ライブラリの情報をロードしておく
                final List pageData = LbLibraryItemManager.getInstance().loadPageDataArray();

                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run ()
                    {
                        LibraryViewDialog dialog = new LibraryViewDialog(pageData);
                        dialog.setCmContext(options);
                        dialog.show(fm, "NtEditorWindowController#handlePutInParts");
                    }
                });

            }
        }, null, null);
    }

    @Override
    public void addShape(CmContext options)
    {
        // The shape list's tag guards against opening it twice.
        final FragmentManager fm = this.getSupportFragmentManager();

        // 二度押し制御
        if (fm.findFragmentByTag("NtEditorWindowController#handlePutInShape") != null) {
            return;
        }

        // 詳細ウィンドウを閉じて必要ならペンを選択しておく
        closeDetailWindowAndEnsurePenMode();

        // デフォルト値をとりだす
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        // Shape defaults come from NtUserDefaults. ShapeLineDash entries are converted to floats;
        // a present dash pattern also picks the second standard pen, as the comment below says.
        ArrayList<Float> pattern = null;
        List linePattern = defaults.getListValue("ShapeLineDash");
        if (linePattern != null) {
            pattern = new ArrayList<Float>(linePattern.size());
            for (int i = 0; i < linePattern.size(); i++) {
                pattern.add(CmUtils.toFloat(linePattern.get(i)));
            }
        }
        // Colors, alphas, widths, fill type and arrow settings as last stored; missing values are
        // filled in below.
        List<Integer> lineColors = defaults.getListValue("ShapeLineColors");
        float lineAlpha       = defaults.getFloatValue("ShapeLineAlpha", 1.0f);
        float lineWidth       = defaults.getFloatValue("ShapeLineWidth", 1.0f);
        String fillType       = defaults.getStringValue("ShapeFillType");
        List <Integer> fColors= defaults.getListValue("ShapeFillColors");
        float fillAlpha       = defaults.getFloatValue("ShapeFillAlpha", 1.0f);
        String arrowType      = defaults.getStringValue("ShapeArrowType");
        String arrowKinds     = defaults.getStringValue("ShapeArrowKinds");

        // 線種の設定がなければ standard1、あれば standard2 のペンを使う
        String penId = (pattern == null ? "com.zenvitec.pen.builtin.standard1": "com.zenvitec.pen.builtin.standard2");
        // The pen template's default style is filled in below and passed to ShapeList.
        NtSystemPenSettings penSettings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
        NtPenStyle style = penSettings.getPenTemplateById(penId).getDefaultStyle();

        // line
        if (lineColors == null) {
            // With no stored line colors, alpha and width are also reset to 1.0, so stored alpha
            // and width without colors are ignored.
            lineColors = new ArrayList<Integer>() {{
                add(Color.argb(255, 0, 0, 0));
            }}; // 黒で初期化
            lineAlpha = 1.0f;
            lineWidth = 1.0f;
        }
        // lineColors is non-null here, so the line settings are always applied.
        if (lineColors != null) {
            style.setInkColors(lineColors);
            style.setLineColor(style.getInkColors().get(0));
            style.inkType = "standard";
            style.lineAlpha = lineAlpha;
            style.lineWidth = lineWidth;
            style.lineDash = pattern;
        }

        // fill
        if (fColors == null) {
            // With no stored fill colors, fill type is "none" and the pink default is also written
            // to the shape fill color history.
            ArrayList<Integer> defaultFillColors = new ArrayList<Integer>() {{
                add(Color.argb(255, 0xff, 0xd4, 0xd4));
            }};     // 薄いピンクで初期化
            style.fillType = "none";
            style.setFillColors(defaultFillColors);
            style.fillAlpha = 1.0f;
            NtInkManager.saveColorHistory(defaultFillColors, "ShapeFillColorHistory");
        }
        if (fColors != null) {
            // No stored fill type: one color gives "standard", several give "gradation".
            if (fillType == null) {
                style.fillType = (fColors.size() > 1 ? "gradation":"standard");
            } else {
                style.fillType = fillType;
            }
            style.setFillColors(fColors);
            style.fillAlpha = fillAlpha;
        }

        // arrow
        style.hasArrow = true;
        // No stored arrow type gives "none" with "default" kinds; a stored type is used with
        // whatever kinds was stored, which may be null.
        if (arrowType==null) {
            arrowType = "none";
            arrowKinds = "default";
        }
        if (arrowType != null) {
            style.arrowType = arrowType;
            style.arrowKinds = arrowKinds;
        }

        // 設定を渡して挿入動作開始
        ShapeList shapeList = new ShapeList(style);
        // The caller's options travel with the shape list.
        shapeList.setCmContext(options);
        shapeList.show(fm, "NtEditorWindowController#handlePutInShape");
    }

    /**
     * ペンモードに変更し、ペンツールを選択する
     */
    private void ensureEditMode()
    {
        // モード変更
        CmContext options = new CmContext();
        // Runs two commands in order: pen mode first, then the pen tool.
        options.setExtData("index", NtNoteController.NoteMode.PEN);
        _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, options);

        // ペンを選択
        _editorWindow.getCommandManager().execCommand(NtCommand.CMD_NAV_PENTOOL, null);
    }

    /**
     * 他のアプリから渡された内容を、種類に応じたジョブとして登録または実行する
     */
    private void setPasteObjectJob(final Intent intent) {
        // Uses the intent's MIME type, or, when it has none, the type of the content resolved
        // through IntentContent.
        String mimeType = intent.getType();
        if (mimeType == null) {
            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            mimeType = content.getMimeType();
        }

        if (CmUtils.isImage(mimeType)) {
            // 型が画像ならばイメージユニットを挿入する
            final NtDocument document = this.getDocument();
            // Collaborative documents refuse image imports and show a message instead.
            if (document != null && document.isCollabo()) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run () {
                        CmUtils.confirmDialog(document.getEditorDelegate().getActivity(), R.string.Message_CannotImportToCollaboDocument, R.string.Title_Import, null);
                    }
                });
                return;
            }
            this.ensureEditMode();

            // The resolved content itself is the image source.
            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            CmContext options = new CmContext();
            options.setExtData("imageSource", content);
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT, options);

        } else if (mimeType.equalsIgnoreCase("text/plain")) {
            // 型がテキストならテキストユニットを挿入する
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            // Text without EXTRA_TEXT is read from the shared file. A missing file, unreadable
            // content or an exception drops the paste without a message.
            if (text == null) {
                // テキストがnullの場合は、渡されたファイルから読み込む
                IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
                try {
                    File file = content.getFile();
                    if (file == null) {
                        return;
                    }
                    String str = CmUtils.readStringFromFile(file);
                    if (str == null) {
                        return;
                    }
                    text = str;
                } catch (Exception e) {
                    return;
                } finally {
                    // The content is disposed on every path out of the try.
                    content.dispose();
                }
            }

            this.ensureEditMode();

            CmContext options = new CmContext();
            options.setExtData("insText", text);
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT, options);

        } else if (mimeType.equalsIgnoreCase("application/vnd.zenvitec.atdoc.page")) {
            // ページのUriを渡された場合はページを挿入する
            Uri uri = intent.getData();
            // A page URI is required; without one nothing is pasted.
            if (uri == null) return;

            this.ensureEditMode();

            CmContext options = new CmContext();
            options.setExtData("insPage", uri);
            _firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_PAGE, options);
        } else if (CmUtils.isAudio(mimeType)) {
            // Audio is imported from the resolved file's path.
            this.ensureEditMode();

            IntentContent content = IntentContent.getContent(intent, this.getContentResolver(), null);
            CmContext options = new CmContext();
            options.setExtData("importFilePath", content.getFile().getPath());
            _firstJob.addOrExecute(NtCommand.CMD_SOUND_UNIT_ADD_FROM_FILE, options);
        }
    }

    //------- キー入力に関するメソッド
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // NtMazecImsManager sees keys first when in use and can consume them.
        if (NtMazecImsManager.isUseMazec()) {
            if (NtMazecImsManager.getInstance().onKeyDown(keyCode, event)) {
                return true;
            }
        }

        // Ctrl shortcuts map to paste, cut, copy, undo, redo and select-all, and consume the key.
        boolean ctrl = event.isCtrlPressed();
        if (ctrl) {
            if (keyCode == KeyEvent.KEYCODE_V) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_PASTE, new CmContext());
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_X) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_CUT, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_C) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_COPY, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_Z) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_UNDO, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_Y) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_REDO, null);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_A) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_SELECT_ALL, null);
                return true;
            }
        }

        // MENU closes an open menu or else opens the main menu. On phones it is ignored while the
        // collabo dialog is shown. The key is not consumed here and still reaches super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (CmUtils.isTabletSize(this) || !((NsCollaboModeDialog)getCollaboModeBar()).isShow()) {
                // コラボメッセージ表示中は、MENUキーを受け付けない。
                if (!NtEditorWindowController.closeMenu()) {
                    openMainMenu(null);
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Escape is always consumed, even when nothing was open.
            handleEscapeKey();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first dismisses transient UI through handleEscapeKey.
            if (handleEscapeKey()) {
                return true;
            }

            // With nothing open and no user view, BACK returns to the cabinet; with a user view
            // open the key goes to super.
            if (!isUserViewOpen()) {
                this.returnToCabinet();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses one layer per call, in order: text location picker, menus, phone collabo dialog,
     * detail window. Returns false when none was open.
     */
    private boolean handleEscapeKey()
    {
        // テキスト位置指定中
        if (_textUnitLocation != null && _textUnitLocation.isVisible()) {
            // The picker is cancelled, not confirmed.
            _textUnitLocation.cancel();
            return true;
        }

        // closeMenu reports whether a menu was open.
        if (NtEditorWindowController.closeMenu()) {
            return true;
        }

        // コラボメッセージ表示
        if (!CmUtils.isTabletSize(this)) {
            // On phones the collabo bar is a dialog with its own back handling.
            NsCollaboModeDialog collaboModeBar = (NsCollaboModeDialog)getCollaboModeBar();
            if (collaboModeBar.isShow()) {
                collaboModeBar.onBackKeyDown();
                return true;
            }
        }

        // 詳細ウィンドウ表示中
        if (isDetailWindowOpen()) {
            // The detail window is the last layer checked.
            closeDetailWindow();
            return true;
        }

        return false;
    }

    /**
     * Key releases go to the IMS manager first, as in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (NtMazecImsManager.isUseMazec()) {
            if (NtMazecImsManager.getInstance().onKeyUp(keyCode, event)) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Clamps the requested factor so the resulting zoom stays within the viewport's limits, then
     * turns aScale into the factor actually applied. With zoom 2.0, aScale 3.0 and a maximum of
     * 4.0: scale 4.0, aScale 2.0.
     */
    void zoomAt(float aScale, PointF aCenterSp) {
        NtNoteController noteController = getMainSheet();
        if (noteController != null) {
            Viewport viewport = noteController.getViewport();
            float scale = noteController.getZoom() * aScale;
            scale = Math.min(viewport.getMaxZoomScale(), scale);
            scale = Math.max(viewport.getMinZoomScale(), scale);
            aScale = scale / noteController.getZoom();

            Stage stage = viewport.getStage();
            NtPageController pageController = noteController.getCurrentPage();

            // 中心を基準にズーム
            PointF offset = viewport.getContentOffset();
            // The content offset is moved in sprite coordinates so the point under aCenterSp stays
            // put: new = center + (old − center) / aScale. Center 100, old 40, aScale 2 gives 70.
            PointF spOffset = stage.stageToSprite(offset);
            spOffset.x = aCenterSp.x + (spOffset.x - aCenterSp.x) / aScale;
            spOffset.y = aCenterSp.y + (spOffset.y - aCenterSp.y) / aScale;

            // Zoom is set first, then the offset computed for it.
            noteController.setZoom(scale, true);
            pageController.setViewportOffset(spOffset, false);
        }
    }

    /**
     * Memory details for the log: available bytes, threshold and the low-memory flag.
     */
    private String getMemoryInfo()
    {
        ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityMgr.getMemoryInfo(memInfo);
        return String.format(Locale.US, "Memory Available=%d, threshold=%d (lowMemory=%s)",
                memInfo.availMem, memInfo.threshold, Boolean.toString(memInfo.lowMemory));
    }

    /**
     * Passes the warning to the main sheet; any exception is logged and not rethrown.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            CmLog.info("onLowMemory..." + this.getMemoryInfo());
            NtNoteController sheet = this.getMainSheet();
            if (sheet != null) {
                sheet.onMemoryWarning();
            }
        } catch (Exception e) {
            CmLog.error(e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The memory text is joined to the format string before formatting, so the %d in both log
        // lines is filled from level.
        CmLog.info("onTrimMemory(%d)...before" + this.getMemoryInfo(), level);
        NtNoteController sheet = this.getMainSheet();
        if (sheet != null) {
            sheet.onMemoryWarning();
        }
        CmLog.info("onTrimMemory(%d)...after " + this.getMemoryInfo(), level);
    }

    /**
     * The soft-keyboard detector is the FrameLayoutDetectableSoftInput found in onCreate.
     */
    @Override
    public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener l) {
        _detectableSI.setOnShowHideSoftInputListener(l);
    }

    @Override
    public boolean isSoftInputVisible() {
        return _detectableSI.isSoftInputVisible();
    }

    @Override
    public void setSoftInputDetectable(boolean enabled) {
        _detectableSI.setDetectable(enabled);
    }

    // Attributes -------------------------------------------------------------------------------

    HistoryBarDriver _historyBarDriver;
	/**
	 * Created lazily by _onShowScrollButtonsChanged in initControls and unbound in execDestroy.
	 */
	ScrollButtonManager _scrollButtonManager;
    /**
     * The one view attached to take soft-keyboard input; it survives recreation through
     * RetainData.
     */
    private View _viewForSoftInput;

    /**
     * Replaces the current soft-input view: the old one is detached first, so at most one is
     * attached.
     */
    @Override
    public void attachViewForSoftInput( View view ) {
        detachViewForSoftInput( _viewForSoftInput );
        _viewForSoftInput = view;
        attachViewForSoftInput();
    }

    /**
     * Inserted into R.id.main's parent at index − 1, below main in drawing order, then focused so
     * the keyboard targets it.
     */
    private void attachViewForSoftInput() {
        if( _viewForSoftInput == null ) return;
        View main          = findViewById( R.id.main );
        ViewGroup parent = (ViewGroup)main.getParent();
        int index          = parent.indexOfChild( main );
        parent.addView( _viewForSoftInput, index-1 ); // Note: z-order top -> down.
        _viewForSoftInput.requestFocus();
    }

    /**
     * Only the view currently attached can detach itself; a stale view is ignored.
     */
    @Override
    public void detachViewForSoftInput( View view ) {
        if( _viewForSoftInput != view ) return;
        detachViewForSoftInput();
    }

    /**
     * Removes the view from its parent if it has one and forgets it.
     */
    private void detachViewForSoftInput() {
        if( _viewForSoftInput == null ) return;
        ViewGroup parent = (ViewGroup)_viewForSoftInput.getParent();
        if( parent != null ) parent.removeView( _viewForSoftInput );
        _viewForSoftInput   = null;
    }

    /**
     * Called by MainViewport once the document finishes loading; releases the jobs queued in
     * _firstJob.
     */
    void doAtFirst() {
        // ドキュメントがオープンされた段階で利用可とする。
        _firstJob.noteLoaded();

    }

    /**
     * PaintResponse 1 gives a minimum paint interval of 30, 2 gives 60, and any other value 0.
     */
    @Override
    public void setMinPaintInterval( NtUserDefaults arg, Viewport viewport ) {
        if( viewport != null ) {
            switch( arg.getIntValue( "PaintResponse", 0 )) {
                case 1:  { viewport.setMinPaintInterval( 30 ); break; }
                case 2:  { viewport.setMinPaintInterval( 60 ); break; }
                case 0:
                default: { viewport.setMinPaintInterval( 0  ); break; }
            }
        }
    }

    /**
     * Adds _rootView to R.id.main and sets it up; after recreation this moves the retained
     * viewport into the new layout.
     */
    void initViewport() {
        RelativeLayout parent = (RelativeLayout)findViewById(R.id.main);
        parent.addView(_rootView);
        // Drag and pan thresholds scale with screen density: at 320 dpi the drag threshold is
        // about 37.6 and the pan threshold about 150.2.
        int densityDpi = CmUtils.getDisplayMetrics().densityDpi;

        // ドラッグ/パン判定の閾値は画面密度(dpi)に比例させる
        _rootView.setDragThreshold( 0.11737089F * densityDpi );
        _rootView.setPanThreshold ( 0.46948355F * densityDpi );

        // Half the display size on each side is allowed as scroll margin; a 1600×2560 display
        // gives 800 horizontally and 1280 vertically.
        SizeF  displaySize = getDisplaySize();
        float  halfWidth  = (displaySize.width / 2.0f);
        float  halfHeight = (displaySize.height / 2.0f);

        _rootView.setScrollableMargin( halfWidth, halfHeight, halfWidth, halfHeight );

        // Page turning is handled by EditorTurnPage for this activity.
        _rootView.setTurnOverMediator( new EditorTurnPage(this) );

        // using about performanceMode
        NtUserDefaults uds = NtUserDefaults.getInstance();
        // Applies the current PaintResponse once, then follows changes; detachViewport removes the
        // listener.
        _paintResponseChangedListener.invoke( uds );
        uds.addOnChangeListener( "PaintResponse", _paintResponseChangedListener );

        // Info views are added after the viewport, so they are drawn above it.
        if( _deadlineInfoView  != null ) { parent.addView( _deadlineInfoView ); }
        if( _scoreInfoView     != null ) { parent.addView( _scoreInfoView    ); }
        if( _editLayerInfoView != null ) { parent.addView( _editLayerInfoView ); }
        if( _personalModeInfoView != null ) { parent.addView( _personalModeInfoView ); }
        if( _offlineEditModeInfoView != null ) { parent.addView( _offlineEditModeInfoView ); }

        // The map and the search bar are added last and so draw on top.
        if (_dungeonMap    != null) {
            parent.addView( _dungeonMap );
        }
        if (_searchTextBar != null) {
            parent.addView( _searchTextBar );
        }
    }

    /**
     * The three cursor images are inserted right after main in its parent, so they draw above the
     * page.
     */
    private void initTextCursorView() {
        View main          = findViewById( R.id.main );
        ViewGroup parent = (ViewGroup)main.getParent();
        int index          = parent.indexOfChild( main );
        parent.addView( _textCursors._ins , index+1 );
        parent.addView( _textCursors._selL, index+2 );
        parent.addView( _textCursors._selR, index+3 );
    }
    /**
     * Insertion and selection cursor images, created by createTextCursorView or taken from
     * RetainData.
     */
    private TextCursors _textCursors;
	/**
	 * Shuts down the viewport and reads srcInfo, cancels any page restore, then closes the
	 * document on a background thread. On completion it notifies the note list or share view
	 * observer, then logs out or starts an auto sync for the drive.
	 */
	private void saveOnClose(final boolean bLogout) {
		Map<String, Object> srcinfo = null;
		NtNoteController mainSheet = this.getMainSheet();
		if (mainSheet != null) {
			// Must run while the main sheet is still reachable; detachEditorWindowController below
			// removes that access.
			mainSheet.shutdownViewport();
			srcinfo = mainSheet.getEditValueAsDictionary("srcInfo");
		}
		// Cancels a running "RestoringPage" task; the runnable passed in does nothing.
		try {
			// 頁復元実行中の場合はキャンセルする.
			CmTaskManager.getInstance().cancelAndRunOnBackground("RestoringPage", new Runnable() {
				@Override
				public void run() {
					// run any terminating(cancelling) process here.
				}
			});
		} catch (Exception ex) {
			CmLog.error(ex, "Negligible exception.");
		} finally {

			// The window is kept in a local because detachEditorWindowController nulls the field
			// just below.
			final NtEditorWindowController window = _editorWindow;
			if (window != null) {
				final String docid = window.getDocumentID();
				final String driveId = window.getDriveID();
				CmLog.debug("saving %s", docid);
				// CLOSING stays true until the background close completes.
				NtDocumentEditor.CLOSING = true;
				// Detached before the background close; the runnable keeps its own reference to
				// the window.
				detachEditorWindowController();
				_documentEditor = null;
				final Map srcInfoCopy = srcinfo;
				final EditorActivity activity = this;
				CmTaskManager.getInstance().ensureRunOnBackground(
					new Runnable() {
						@Override
						public void run() {
							// Source-app details mean the note is sent back to that app before it
							// is closed.
							if (srcInfoCopy != null) {
								handleSendToSrcApp(window.getDocument(), srcInfoCopy);
							}
							window.closeDocument(NtEditorWindowController.DiscardOption.Auto);
						}
					},
					null,
					new CmTaskManager.IOnCompleted() {
						// Runs whether or not the close threw; an error is only logged.
						@Override
						public void onCompleted(final Throwable error) {
							NtDocumentEditor.CLOSING = false;
							CmLog.debug("finished saving %s", docid);
							if (error != null)
								CmLog.error(error, "NoteSaveError");
							// Whichever cabinet view is in use is told the document changed.
							if (MainActivity._IsShareViewMode) {
								ShareViewObserver.getInstance().notifyRequest(driveId, docid);
							}
							else {
								NoteListObserver.getInstance().notifyRequest(driveId, docid);
							}

							// Logout replaces the auto sync.
							if (bLogout) {
								MainActivity.Logout(activity);
							} else {
								DmDCSyncManager.getInstance().checkAndRunAutoSync(CmUtils.getApplicationContext(), false, driveId);
							}
						}
					});
			}
			// RetainData is cleared so a later onCreate does not resume the closed note.
			_viewForSoftInput = null;
			RetainData.clearData();
		}
	}

	/**
	 * Reads "package", "class" and "sendbackformat" from the stored source info.
	 */
	private void handleSendToSrcApp(NtDocument doc, Map<String, Object> srcinfo) {
		this.handleSendToSrcApp(doc,
			CmUtils.toString(srcinfo.get("package")),
			CmUtils.toString(srcinfo.get("class")),
			CmUtils.toString(srcinfo.get("sendbackformat")));
	}
	/**
	 * sendbackFormat picks the export: "atdoc" (collaborative notes as at-share, others with voice
	 * included) or "pdf"; any other value sends nothing.
	 */
	public void handleSendToSrcApp(NtDocument doc, final String srcPackage, final String srcClass, final String sendbackFormat) {
		NtShare.ISendAction _sendAction = new NtShare.ISendAction() {
			@Override
			public void sendFile(final File file, final String mimeType, String subject, String text, String[] addressArray) {
				// The finished file goes back in a SENDBACK intent addressed to the source package
				// and class, started from whichever activity is current; a missing receiver is
				// ignored.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
					@Override public void run(){
						FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						Uri uri = CmUtils.getUriFromFile(file, activity);
						Intent intent = new Intent("com.zenvitec.note.SENDBACK");
						intent.setClassName(srcPackage, srcClass);
						intent.setDataAndType(uri, mimeType);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				});
			}
			@Override
			public void sendFiles(List<File> listFiles, String mimeType) {
			}
		};

		// Collaborative notes use the at-share form, ordinary notes the at-doc form.
		if("atdoc".equals(sendbackFormat)){
			if (doc.isCollabo()) {
				NtShare.shareAsAtshare(doc, null, null, _sendAction);//コラボノートの場合はat-share
			} else {
				NtShare.shareAsAtdoc(doc, VcRecordingsDef.VcConvOption.INCLUDED, null, _sendAction);//通常ノートの場合はat-doc
			}

		}else if("pdf".equals(sendbackFormat)){
			NtShare.shareAsPdf(doc, null, null, _sendAction);
		}
	}

	/**
	 * 廃止すとき用のアクティビティ（動画表示など）を廃止
	 */
	public static void discardActivity(FragmentActivity activityFrom) {
		// Starts this activity with command discardActivity; onNewIntent or onCreate then queues
		// CMD_CLOSE_DOCUMENT.
		Intent intent = new Intent(CmUtils.getApplicationContext(), EditorActivity.class);
		intent.putExtra("command", "discardActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP/*EditorActivityを起動すれば上のvideoActivityをfinishしてくれるので*/);
		activityFrom.startActivity(intent);
	}

	/* (非 Javadoc)
	 *
	 * @see com.zenvitec.nt.INtEditor#isClosing()
	 */
	@Override
	public boolean isClosing() {
		// Read under the same lock that returnToCabinetInternal uses to set it.
		synchronized (this) {
			return this.mClosing;
		}
	}

	/*
	 * ログアウト.
	 */
	public void Logout() {
		// Closing with logout.
		returnToCabinetInternal(true);
	}

	/**
	 * Same path as the done button.
	 */
	@Override
	public void closeDocument() {
		returnToCabinet();
	}

	/*
	 * カビネットに戻る
	 */
	public void returnToCabinet() {
		// Returns early once closing has started. In trial mode it asks first and goes on only
		// after the positive answer.
		synchronized (this) {
			if (this.mClosing)
				return;
		}

		// トライアル機能が有効な場合.
		if ( NtTrialManager.getInstance().isTrialMode() ) {
			CmUtils.yesNoDialog(this, R.string.Trial_Msg_Ask_Finish_Trial_Mode,
				0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						returnToCabinetInternal(false);
					}
				}, false);
		}
		else {
			returnToCabinetInternal(false);
		}
	}

    private ArrayList<Object>
            getTags( Bundle bundle )
    {
        // Copies the "tags" CharSequences into an Object list; a missing list gives an empty one.
        ArrayList<CharSequence> sequence
                = bundle.getCharSequenceArrayList( "tags" );
        ArrayList<Object> ret = new ArrayList<>();
        if ( sequence != null )
        {
            int count = sequence.size();
            for ( int i = 0; i < count; i++ ) {
                ret.add( sequence.get( i )) ;
            }
        }
        return ret;
    }

    /**
     * Writes srcInfo into the document's "?editstatus" model; nothing happens if either is
     * missing.
     */
    public void setSrcInfo(NtDocumentEditor documentEditor, Map<String, Object> srcInfo) {
        if( srcInfo == null ) return;

        IModel editStatus = documentEditor.getModelManager().getRootModel().getPropertyAsModel( "?editstatus" );
        if( editStatus == null ) return;

        editStatus.setProperty("srcInfo", srcInfo);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a new launch request while this editor exists, such as the CLEAR_TOP launch from
        // discardActivity.
        super.onNewIntent(intent);
        CmLog.debug("EditorActivity.onNewIntent");


        try {
            String action = intent.getAction();
            // A null action means a note command from this app; SEND and VIEW are shares from
            // other apps.
            if (action == null) // open note
            {
                //
                // Intent レスポンスを開く (open note)
                //
                Bundle extras   = intent.getExtras();
                String command  = extras.getString("command");
                // Commands that open a document by id become CMD_OPEN_DOCID jobs.
                if( "editNote".equals( command )
                        || "editImportedNote".equals( command ) // インポートノート編集(新規ノート)
                        || "editImportedNoteForAudio".equals( command )	// 音声を録音
                        )
                {
                    // No id, or the id of the open document outside trial mode, ends handling
                    // without reopening.
                    String docID	= extras.getString("docid");
                    if( docID == null )
                    {
                        return;
                    }
                    // 同じドキュメントが既に開かれている場合は開き直さない(トライアルモード時を除く)
                    if( docID.equals( _documentID ) && !NtTrialManager.getInstance().isTrialMode() )
                    {
                        return;
                    }
                    // The id, drive, encryptor, edit operation and source info travel to
                    // CMD_OPEN_DOCID in this context.
                    CmContext context	= new CmContext();
                    context.setExtData( "entityId", docID );
                    context.setExtData( "driveId", extras.getString("driveid" ));
                    PBE encryptor = (PBE)extras.getParcelable( "pbe" );
                    if( encryptor != null ) {
                        context.setExtData( "encryptor", encryptor );
                    }
                    // editNote leaves editOperation unset; the import commands mark theirs.
                    if( "editImportedNote".equals( command )) // インポートノート編集(新規ノート)
                    {
                        context.setExtData( "editOperation", NtEditorWindowController.EditOperation.Import );
                    }
                    else if( "editImportedNoteForAudio".equals( command ))	// 音声を録音
                    {
                        context.setExtData( "editOperation", NtEditorWindowController.EditOperation.ImportAudioNew );
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable("srcInfo");
                    if( srcInfo != null ) {
                        context.setExtData("srcInfo", srcInfo);
                    }
                    // Waits on _firstJob if the current note is still loading.
                    _firstJob.addOrExecute(NtCommand.CMD_OPEN_DOCID, context);
                }
                else if( "copyFromTemplate".equals( command ) )
                {
                    // Creating from a document template needs the template id, the contents file
                    // and the tags.
                    String entityId	= extras.getString( "docid" );
                    if( entityId == null ) {
                        return;
                    }

                    CmContext context       = new CmContext();
                    context.setExtData( "entityId", entityId );
                    context.setExtData( "storageFile", (File)extras.getSerializable( "contentsFile" ) );
                    context.setExtData( "tags", getTags(extras) );
                    _firstJob.addOrExecute( NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context );
                }
                else if ( "discardActivity".equals( command ) )
                {
                    // The current document is closed as a queued job.
                    _firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
                }
                else if( "insertNote".equals( command )) // インポートノート編集(既存ノート)
                {
                    // Inserts the imported document into the open note.
                    setInsertImportedDocJob(intent);
                }
            }
            else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) // paste objects
            {
                //
                // Intent レスポンスからペーストボード(pasteboard)へスクラップオブジェクトを追加する (paste objects)
                //
                setPasteObjectJob( intent );
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged; the current note stays open.
            CmLog.error(ex);
        }
    }

    @Override
    public void editDocument(
            String                                                  driveID,
            String                                                  entityID,
            PBE                                                     pbe,
            NtEditorWindowController.EditOperation                   operation,
            Map<String, Object>                                     srcInfo) {
        // Closes the current document and dismisses dialogs before the drive's document manager
        // provides an editor.
        _driveID      = driveID;
        _documentID = entityID;
        _editorWindow.closeDocument( NtEditorWindowController.DiscardOption.Auto );

        UiDialog.dismissAllDialogs();

        //
        // ドキュメント編集の準備
        //
        DvmUtil.sdDocumentManager(_driveID).editDocument( _documentID
                , false /* isEditingNewDocument */
                , new SdSuccessBlock() {
                    @Override
                    public Void call() throws Exception {
                        @SuppressWarnings("unchecked")
                        Map<String,Object> firstArg =
                                getArgument();
                        // The success block stores the editor in _documentEditor, which the
                        // statements after the call use.
                        _documentEditor = (NtDocumentEditor) firstArg.get( "editor" );

                        return null;
                    }
                },
                null // error (no handling)
        );
        // Keeps the retained editor in step with the new one.
        RetainData.setDocumentEditor( _documentEditor );
        if ( pbe != null )
        {
            _documentEditor.setEncryptor( pbe );
        }
        setSrcInfo(_documentEditor, srcInfo);
        // The viewport then opens the document with the requested operation.
        _rootView.documentEditorPrepared( operation );
    }

    /**
     * On the UI thread it reposts itself to a background thread, so modalConfirmDialog is never
     * called from the UI thread; returnToCabinet follows once it returns.
     */
    private void showErrorAndBackToCabinet(final String msg, final String title) {
        CmTaskManager tm = CmTaskManager.getInstance();

        if( tm.isUIThread() ) {
            tm.ensureRunOnBackground( new Runnable(){
                @Override
                public void run() {
                    showErrorAndBackToCabinet( msg, title );
                }
            }, null, null);

            return;
        }

        CmUtils.modalConfirmDialog(this, msg, title);
        returnToCabinet();
    }

    /**
     * Picks the message: the unsupported-version and invalid-company-id codes have their own
     * strings; any other error, CmException or not, gets the generic import message.
     */
    private String ntGetErrorMessage( Throwable e ) {
        if( e instanceof CmException ) {
            CmException ce = (CmException) e;
            if( ce.getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue() ) {
                return CmUtils.loadString(R.string.Msg_Error_UnsupportedVersion);
            }
            if( ce.getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue() ) {
                return CmUtils.loadString(R.string.Msg_Error_Load_Note_Invalid_CompanyId);
            }
        }
        return CmUtils.loadString(R.string.Msg_Error_Import_Note);
    }

    /**
     * Shows error view mode 1, then the dialog that leads back to the cabinet.
     */
    private void onNoteLoadError( Throwable e ) {
        if (e != null) {
            CmLog.error(e, "EditorActivity.onNoteLoadError" );
        }
        transitionToErrorView( 1 );
        showErrorAndBackToCabinet( ntGetErrorMessage( e ), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title) );
    }

    /**
     * Mode 2 marks a drive manager failure; the message comes from the SdError.
     */
    private void onDriveDocumentManagerError(SdError e) {
        // prompt error dialog and return to cabinet
        transitionToErrorView( 2 );
        showErrorAndBackToCabinet(
                CabinetUtils.sdGetErrorMessage( e ),
                CmUtils.loadString(R.string.Msg_Error_Load_Note_Title) );
    }

    /**
     * Shows or removes (GONE) the editing area, the bottom bar, the TLE input and the collabo bar
     * together on the UI thread.
     */
    public void setEditAreaVisibility(final boolean visible) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int visibility = visible ? View.VISIBLE : View.GONE;
                FragmentManager manager = getSupportFragmentManager();

                // only visible the content's view
                findViewById( R.id.editing_area_root ).setVisibility( visibility );
                // The bottom bar fragment follows the same visibility through setFragmentState.
                Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
                setFragmentState(bottomBar, visibility);
                findViewById(R.id.inputViewForTLE).setVisibility(visibility);
                NsCollaboModeViewBase collabo = getCollaboModeBar();
                if( collabo != null ) {
                    if( visible ) collabo.show();
                    else          collabo.hide();
                }

                // 非表示時は文字範囲設定のfragmentも閉じる
                if (!visible) {
                    // Hiding also removes the text location fragment.
                    Fragment atL = manager.findFragmentById(R.id.setTextUnitLocation);
                    setFragmentState(atL, View.GONE);
                }
            }
        });
    }

    // 0... no error.
    // 1... note load error
    // 2... drive*() error.
    // 3... Not Found
    // 4... Password Protected Document
    // 5... Password Protected Room
    private void transitionToErrorView( final int mode ) {
        // Must run on the UI thread. If posting there fails, the user is sent back to the cabinet.
        CmTaskManager tm = CmTaskManager.getInstance();

        if( tm.isUIThread() == false ) {
            if (!tm.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    transitionToErrorView(mode);
                }
            })) {
                returnToCabinet();
            }
            return;
        }

        // _showError is saved as ShowError, so recreation shows the error screen again.
        _showError = mode;
        FragmentManager manager = getSupportFragmentManager();

        // only visible the content's view
        findViewById( R.id.editing_area_root ).setVisibility( View.GONE );
        // The editor UI is taken away piece by piece, leaving only the title bar's remaining
        // controls.
        Fragment atL       = manager.findFragmentById(R.id.setTextUnitLocation);
        setFragmentState(atL, View.GONE);

        Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
        setFragmentState(bottomBar, View.GONE);
        findViewById( R.id.inputViewForTLE ).setVisibility( View.GONE );
        findViewById( R.id.actionbar_left_sep ).setVisibility(View.GONE);
        findViewById( R.id.editor_modebar ).setVisibility(View.GONE);
        findViewById( R.id.editor_offline_edit_status_view ).setVisibility(View.GONE);
        findViewById( R.id.mode2infoview ).setVisibility(View.GONE);
        findViewById( R.id.editor_commandbar_btn_newdoc ).setVisibility(View.GONE);

        View title = findViewById( R.id.editor_title_text );
        if( title!=null) {
            title.setVisibility( View.GONE );
        }

        NsCollaboModeViewBase collabo = getCollaboModeBar();
        if( collabo != null ) collabo.hide();

        // Modes 3 to 5 show the retry panel: 4 and 5 have password messages with an open button, 3
        // (and any other value reaching the switch) the not-available message with retry. Modes 1
        // and 2 only hide the editor UI.
        if( mode == 3 || mode == 4 || mode == 5 ) {
            int messageResourceId;
            int buttonTextResourceId;
            switch(mode) {
                case 4:
                    // ドキュメント 要パスワード
                    messageResourceId = R.string.App_Document_Password_Protected;
                    buttonTextResourceId = R.string.SomethingWrong_Open;
                    break;

                case 5:
                    // ルーム 要パスワード
                    messageResourceId = R.string.App_Secure_Room_Password_Protected;
                    buttonTextResourceId = R.string.SomethingWrong_Open;
                    break;

                case 3:
                default:
                    // document not found
                    messageResourceId = R.string.App_DocumentNotAvailable;
                    buttonTextResourceId = R.string.App_Retry;
                    break;
            }
            View error_info = findViewById( R.id.error_info );
            error_info.setVisibility( View.VISIBLE );

            TextView texts = (TextView)findViewById( R.id.open_error_title );
            texts.setText( messageResourceId );

            UiButton button = (UiButton)error_info.findViewById( R.id.button_retry );
            button.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // リトライボタンが押されたら、直前まで編集していたドキュメントを再びオープンする。
                    NtMRUDocList.Item selected = NtMRUDocList.getInstance().getCurrentSelection();
                    // Retry reopens the MRU list's current selection; with none, nothing happens.
                    if( selected == null ) return;

                    NtEditorWindowController.openDocumentFromTab( selected,
                            true,
                            true
                    );
                }
            } );
            button.setMainTitle(CmUtils.loadString( buttonTextResourceId ));
        }
    }

    /**
     * Reverses transitionToErrorView, except that the offline edit status and mode2 info views
     * stay GONE.
     */
    private void transitionToNormalView() {
        CmTaskManager tm = CmTaskManager.getInstance();

        if( tm.isUIThread() == false ) {
            tm.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    transitionToNormalView();
                }
            });
            return;
        }

        _showError = 0;
        FragmentManager manager = getSupportFragmentManager();

        // only visible the content's view
        findViewById( R.id.editing_area_root ).setVisibility( View.VISIBLE );
        Fragment bottomBar = manager.findFragmentById(R.id.bottombar);
        setFragmentState(bottomBar, View.VISIBLE);
        findViewById( R.id.inputViewForTLE ).setVisibility( View.VISIBLE );
        findViewById( R.id.actionbar_left_sep ).setVisibility(View.VISIBLE);
        findViewById( R.id.editor_modebar ).setVisibility(View.VISIBLE);
        findViewById(R.id.editor_offline_edit_status_view).setVisibility(View.GONE);
        findViewById(R.id.mode2infoview).setVisibility(View.GONE);
        findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.VISIBLE);

        View title = findViewById( R.id.editor_title_text );
        if( title!=null ) {
            title.setVisibility( View.VISIBLE );
        }

        NsCollaboModeViewBase collabo = getCollaboModeBar();
        if( collabo != null ) collabo.show();

        View error_info = findViewById( R.id.error_info );
        error_info.setVisibility( View.GONE );
    }

    /**
     * Without a mode, a load error is shown as mode 3, document not available.
     */
    @Override
    public void errorInLoadingNote( Throwable e ) {
        errorInLoadingNote( e, 3 );
    }

    @Override
    public void errorInLoadingNote( Throwable e, int mode ) {
        // A cancelled password prompt turns any mode into 4.
        if (e != null ) {
            CmLog.error( e, "EditorActivity.errorInLoadingNote" );
            // パスワード認証がキャンセルされた場合はパスワード保護ドキュメントとしてエラー画面を出す
            if( e instanceof CmException ) {
                CmException ce = (CmException) e;
                if( ce.getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()){
                    mode = 4;
                }
            }
        }
        transitionToErrorView( mode );
    }

    /**
     * Restores the normal editor UI after a load error has been cleared.
     */
    @Override
    public void resetNoteLoadingError() {
        transitionToNormalView();
    }

	/**
	 * _firstJob enters loading state before the viewport exists, so jobs queued in the rest of
	 * onCreate wait for noteLoaded.
	 */
	private void createViewport( NtEditorWindowController.EditOperation mode ) {
        _firstJob.startLoading();
        
        // This constructor arms the handler that opens the document with mode on the first size
        // change.
        _rootView = new MainViewport( getApplicationContext(), mode );
        initViewport();
    }

	/**
	 * The viewport has no open-document handler; restoreEditingNote later calls
	 * documentEditorPrepared.
	 */
	private void createEmptyViewport() {
		_firstJob.startLoading();
		
		_rootView = new MainViewport( getApplicationContext() );
		initViewport();
		
	}

    /**
     * Sizes and offsets are in dp. The pivot is set to the negated translation, so scaling turns
     * around the untranslated origin: the insertion cursor moves 21 dp left and pivots at x = 21
     * dp, its horizontal centre.
     */
    private ImageView createTextCursorImageView( int resource, int width, int height, float left, float top )
    {
        ImageView v = new ImageView( getApplicationContext() );
        v.setImageResource( resource );
        // dp values are rounded to whole pixels for the layout size.
        v.setLayoutParams( new FrameLayout.LayoutParams( Math.round(CmUtils.dipToPx(width)), Math.round(CmUtils.dipToPx(height))) );
        v.setTranslationX( CmUtils.dipToPx( left ));
        v.setTranslationY( CmUtils.dipToPx( top  ));
        v.setPivotX      (-CmUtils.dipToPx( left ));
        v.setPivotY      (-CmUtils.dipToPx( top  ));
        // Cursors start hidden until a text unit shows them.
        v.setVisibility( View.INVISIBLE );

        return v;
    }

    /**
     * Builds the insertion cursor and left and right selection handles, then inserts them above
     * the page.
     */
    private void createTextCursorView() {
        _textCursors = new TextCursors();
        _textCursors._ins  = createTextCursorImageView( R.drawable.text_ins_cur  , 42, 42 , -21, 0 );
        _textCursors._selL = createTextCursorImageView( R.drawable.text_sel_cur_l, 28, 35, -24, -1 );
        _textCursors._selR = createTextCursorImageView( R.drawable.text_sel_cur_r, 28, 35,  -5, -1 );

        initTextCursorView();
    }

    /**
     * A retained soft-input view is attached again in the new layout.
     */
    private void initViewForSoftInput() {
        if( _viewForSoftInput == null ) return;
        attachViewForSoftInput();
    }

	/**
	 * Added to R.id.main by initViewport, bound to the sheet in bindUIToDocument and unbound in
	 * execDestroy.
	 */
	UiDungeonMapView _dungeonMap;
    /**
     * Interprets taps and flings on the title text; created in initControls.
     */
    GestureDetector _titleGestureDetector;

    // UI
    NtPageList<?>			_pageList;
    /**
     * Found in the layout by initControls; the page list is the other list in _pageList.
     */
    NtJumpList<?> _jumpList;

    DetailWindow _detailWindow;                      //< 詳細メニューウインドウ
	ScPersonalModeInfoView _personalModeInfoView;//PersonalMode
	ScOfflineEditModeInfoView _offlineEditModeInfoView; // オフライン編集モード
	ScEditLayerInfoView _editLayerInfoView;//EditLayer
	ScScoreInfoView _scoreInfoView;					// 採点した得点

	ScDeadlineInfoView _deadlineInfoView;//Deadline

    /** 現在開いている(編集している)ドキュメントエディタ */
    NtDocumentEditor                _documentEditor;

    /** メインのビューポート */
    MainViewport                    _rootView;

	/**
	 * Maps popup menu commands to editor commands or direct actions. Returns false for commands it
	 * does not handle, so onOptionsItemSelected can fall back to super.
	 */
	@Override
	public boolean doCommand(PopupCommand cmdId)
	{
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

			// Runs the viewport's sprite test.
			case SPRITE_TEST:
				_rootView.spriteTest();
				break;

			// Dumps the current document.
			case DUMP_DOCUMENT:
				getDocument().dump();
				break;

			// Samples the form unit: the first child of the FORM layer of the current page.
			case SCREEN_SIZE:
				DfController layerSet = _editorWindow.getDocument().getMainSheet().getCurrentPage()
						.getChildren().get(NtLayerController.LayerIndex.FORM.intValue());
				UnBGFormUnit formUnit = (UnBGFormUnit)layerSet.getChild( 0);
				formUnit.sampling();
				break;

			// Resets system and template settings, then shows a fixed confirmation.
			case SYSTEM_RESET:
			{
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

			// All send targets go through showSendDialog with the permission check on.
			case SENDWINDOW_PRINT:
			case SEND_TARGET_SERVICE_APPLICATION:
			case SEND_TARGET_SERVICE_FILE:
			case SEND_TARGET_SERVICE_WEBDAV:
			case SEND_TARGET_SERVICE_ALBUM:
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
				
			// PDF_LOCATION passes this activity in the context under the class's simple name.
			case PDF_LOCATION:
			{
				CmContext context = new CmContext();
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

			// EXPORT is accepted with no action.
			case EXPORT:
				break;

			case DEBUG_MENU:
				openDebugMenu();
				break;
			case DEBUG_MENU2:
				openDebugMenu2();
				break;
			// The log process is stopped before file logging ends.
			case STOP_FILELOG:
				PmCentre.detox("PMVLOGMR");	// ログ処理プロセスを停止
				CmLog.stopFileLog();
				break;

			// These debug entries set the promotion dialog counter to fixed values.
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

			// Each server selection dialog is shown only if one with its tag is not already
			// attached.
			case SELECT_DC_SERVER:
			{
				FragmentManager fm = getSupportFragmentManager();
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

			// Refreshes system information.
			case UPDATE_SYSINFO:
				NtSysInfoManager.updateSysInfo();
				break;

			// Clears stored proxy credentials.
			case CLEAR_PROXY_AUTH_INFO:	// デバッグ
				NwProxyAuthManager.clearProxyAuthInfo();
				break;

			case DBG_UNINSTALL_MAZEC_DIC:
				NtMazecDownloader.uninstall();
				break;

			case DBG_UNINSTALL_FONT:
				NtFontDownloader.uninstall();
				break;

			// Turning the special download mode on also uninstalls the downloaded dictionary and
			// fonts.
			case DBG_DOWNLOAD_SP_TEST_MODE:
				NtDLEnv.toggleSpecialDebugMode();
				if( NtDLEnv.getSpecialDebugMode())
				{
					NtMazecDownloader.uninstall();
					NtFontDownloader.uninstall();
				}
				break;

			case EXPORT_POISONOUS_MUSHROOM:
			{
				if (!CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					// Storage gate with request code 14; on grant, case 14 opens the dialog.
					String[] permissions_strs = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					requestPermissions(permissions_strs, 14);
				}

				if (CmUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					// Reached when permission was already held.
					FragmentManager fm = getSupportFragmentManager();
					Fragment dialogFragment = fm.findFragmentByTag("PoisonousMushroomCreatorDialog");
					if (dialogFragment == null) {
						PoisonousMushroomCreatorDialog ft = new PoisonousMushroomCreatorDialog();
						ft.show(fm, "PoisonousMushroomCreatorDialog");
					}
				}
				break;
			}

			// Removes downloaded library items or sheet templates.
			case DUMMY_LIBRARY_ITEM_DOWNLOAD_DELETE:
				LbLibraryItemManager.getInstance().cleanupDownloadItem();
				break;
			case DUMMY_LIBRARY_SHEET_DOWNLOAD_DELETE:
				LbLibrarySheetTemplateManager.getInstance().cleanupDownloadSheetTemplate();
				break;

			// Each reinstall runs on a background thread; the completion message appears whether
			// or not it threw.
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
		/**
		 * Numbers passed to startActivityForResult; onActivityResult maps them back with valueOf.
		 */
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
        /**
         * Returned by valueOf for any number not listed, for example 3.
         */
        Unknown(-1);

        private int _intValue;

        private RequestCode(int value) {
            _intValue = value;
        }

        public int intValue() {
            return _intValue;
        }

        /**
         * Linear search over the values; the first match wins.
         */
        public static RequestCode valueOf(int val) {
            for (RequestCode c : values()) {
                if (c.intValue() == val) return c;
            }
            return Unknown;
        }
    }
    /**
     * Page list status in View visibility values: 0 shown, 4 hidden, 8 gone. It starts hidden.
     */
    int _pageListShown = 4;

	//JumpList
	int _jumpListShown = 8;
    /**
     * Jump list index, restored into the list by initControls and initJumpList; initItemList sets
     * -1.
     */
    int _jumpListPosition = 0;

    boolean         _stopUpdateListLabel = false;   // ページリスト/ジャンプリストのラベルを更新させない
	/**
	 * Connectivity receiver registered in onCreate and unregistered in execDestroy.
	 */
	BroadcastReceiver m_connectivityActionReceiver;

	/**
	 * What isShowEditorBars returns; changed by hideEditorBars, showEditorBars and initControls.
	 */
	boolean _actionBarShown = true;

	//Menu
	CustomMenuView _menu = null;
    /**
     * Hover selector found in onCreate; execDestroy nulls it.
     */
    CustomHoverSelectorView _hover = null;

    /**
     * Tracks whether fatal errors happen during editing; follows this activity's lifecycle.
     */
    FatalErrorListener _errorListener = new FatalErrorListener();
    /**
     * Registered on the sheet by bindUIToDocument and removed in execDestroy.
     */
    private OnViewportSizeChangedHandler _onViewportSizeChangedHandler = null;

	//================================================================
	// コントロールの初期化
	//================================================================
	void initControls(Bundle savedInstanceState)
	{
		// Restores bar visibility from the saved bundle, wires listeners and applies list states.
		// Called with null on a first start, where each saved flag takes its default.
		FragmentManager fragmentManager = getSupportFragmentManager();
		NtUserDefaults df = NtUserDefaults.getInstance();

		// 専用ActionBarの表示/非表示を設定
		// アクションバーは初期では表示、以前の状態を復元するだけ
		boolean ActionBarShown;
		{
			// The action bar is shown unless the bundle says otherwise; a hidden bar also clears
			// _actionBarShown.
			if (savedInstanceState != null) {
				ActionBarShown = savedInstanceState.getBoolean("ActionBarShown");
			}else {
				ActionBarShown = true;
			}
			if(!ActionBarShown) {
				hideFragment(fragmentManager.findFragmentById(R.id.actionbar));
				_actionBarShown = false;
			}
		}

		// 下部コントロールバーの表示/非表示を設定
		boolean BottomBarShown;
		{
			// Bottom bar visibility follows the same rule, defaulting to shown.
			BottomBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("BottomBarShown") : true;
			if(!BottomBarShown) {
				hideFragment(fragmentManager.findFragmentById(R.id.bottombar));
			}
		}

        // 編集画面コマンドボタンの左右配置を設定（setting画面で変更した場合も）
        _onCommandButtonAlignmentChanged.invoke(df);
        // Applied once now and again on each change of CommandButtons; execDestroy removes the
        // listener.
        df.addOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);

		//---------------------------------------------
		// PageListの表示/非表示を設定
		//---------------------------------------------

		// BottomBarコントロールの初期化
		_pageList = (NtPageList<?>)fragmentManager.findFragmentById(R.id.pagelist);

		// The values 0, 4 and 8 match View.VISIBLE, View.INVISIBLE and View.GONE, so the switch
		// chooses between a shown list, a hidden list that keeps its space, and a removed list.
		// With the field default of 4 the page list starts hidden, and its scroll buttons are
		// switched off through setScrollButtonsCondition(ScrollButtonManager.COND_PAGELIST, false).
		switch(_pageListShown){
		// Shown list: only its margin needs adjusting.
		case 0:
			_pageList.updateListMargin();
			break;

		// Hidden list: the fragment is hidden and scroll buttons return.
		case 4:
			hideFragment(_pageList);
			setScrollButtonsCondition(ScrollButtonManager.COND_PAGELIST, false);
			break;

		// Gone list: same as hidden for the fragment and scroll buttons.
		case 8:
			goneFragment(_pageList);
			setScrollButtonsCondition(ScrollButtonManager.COND_PAGELIST, false);
			break;
		}

		//---------------------------------------------
		// JumpListの表示/非表示を設定
		//---------------------------------------------
		_jumpList = (NtJumpList<?>)fragmentManager.findFragmentById(R.id.jumplist);

		// Same status codes for the jump list.
		switch(_jumpListShown){
		// Opening the jump list also adjusts the page list's margin and reselects the saved
		// position.
		case 0:
			_pageList.updateListMargin();
			_jumpList.selectItem(_jumpListPosition, true, true);
			break;

		case 4:
			hideFragment(_jumpList);
			setScrollButtonsCondition(ScrollButtonManager.COND_JUMPLIST, false);
			break;

		case 8:
			goneFragment(_jumpList);
			setScrollButtonsCondition(ScrollButtonManager.COND_JUMPLIST, false);
			break;
		}

		// With the bars hidden, the list tabs and their buttons are hidden too.
		if(!_actionBarShown)
			setVisiblePageListTab(false);

		//---------------------------------------------
		// SetTextLocationViewの表示状態を復元
		//---------------------------------------------
		boolean setTextUnitLocationShown = savedInstanceState != null ? savedInstanceState.getBoolean("SetTextUnitLocationShown") : false;

		// The picker fragment always starts gone and is reopened only if it was showing and a main
		// sheet exists.
		_textUnitLocation = (NtSetTextLocation)fragmentManager.findFragmentById(R.id.setTextUnitLocation);
		setFragmentState(_textUnitLocation, View.GONE);

		if(setTextUnitLocationShown && getMainSheet() != null)
			showSetTextUnitLocationView(getMainSheet());

		//---------------------------------------------
		// UnTextUnitの編集ユーザ表示を復元。
		//---------------------------------------------
		boolean unTextEditUserInfoShown = savedInstanceState != null ? savedInstanceState.getBoolean("UnTextEditUserInfoViewShown") : false;

		// The text editor-user view also starts gone; the state manager decides whether to bring
		// it back.
		setTextEditUserInfoViewVisibility(View.GONE);

		if(unTextEditUserInfoShown && getMainSheet() != null)
			UnTextUnitStateManager.sharedInstance().checkRestoreEditUserInfo();

		//---------------------------------------------
		// NtUnitの編集ユーザ表示を復元
		//---------------------------------------------
		boolean unitEditUserInfoShown = savedInstanceState != null ? savedInstanceState.getBoolean("UnitEditUserInfoViewShown") : false;

		// Same pattern for the unit editor-user view.
		setUnitEditUserInfoViewVisibility(View.GONE);

		if(unitEditUserInfoShown && getMainSheet() != null)
			NtUnitStateManager.sharedInstance().checkRestoreEditUserInfo();

		//---------------------------------------------
		// CollaboモードActionBarの表示状態を復元
		//---------------------------------------------
		if(!checkCollaboModeBar()){
			// A collabo bar restored in the form for the other screen size was removed; setup
			// stops and the user returns to the cabinet.
			returnToCabinet();
			return;
		}

		//---------------------------------------------
		// 検索テキストBarの表示状態を復元
		//---------------------------------------------
		boolean searchTextBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("SearchTextBarShown") : false;

		// The search bar stays in the layout and is only made invisible.
		_searchTextBar.setVisibility(searchTextBarShown ? View.VISIBLE : View.INVISIBLE);


		//---------------------------------------------
		// スタイルバーの復元
		//---------------------------------------------
		boolean TextUnitInputStyleBarShown = savedInstanceState != null ? savedInstanceState.getBoolean("TextUnitInputStyleBarShown") : false;
		// The style bar follows its saved state, subject to whether it may be shown.
		setTextUnitInputStyleBarVisible(TextUnitInputStyleBarShown);

		//---------------------------------------------
		// VoicePalletの復元
		//---------------------------------------------
		boolean VoicePalletShown = savedInstanceState != null ? savedInstanceState.getBoolean("VoicePalletShown") : false;

		// コントロールバーの操作状態を初期化
		_modeBarController.resumeEtc(ActionBarShown,VoicePalletShown);
		// The mode bar gets the restored action bar and voice palette flags above, then the
		// collabo mode and button states.
		_modeBarController.collaboModeChanged();
		_modeBarController.updateButtonState();


		// command-bar: 完了(ノートから戻る)
		findViewById(R.id.editor_commandbar_btn_done).setOnClickListener(new View.OnClickListener() {
			// The done button returns to the cabinet.
			@Override public void onClick(View v) {
				returnToCabinet();
			}
		});

		// The new-document button opens the add menu only once the note is prepared.
		findViewById(R.id.editor_commandbar_btn_newdoc).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(_editorWindow != null && _editorWindow.isNotePrepared()) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_ADD_MENU, v, new Rect(), FxManager.FxAnchorState.TOP);
				}
			}
		});

		// The FX manager builds the right-side navigation buttons into this container.
		LinearLayout navibarleftsep = (LinearLayout) findViewById(R.id.actionbar_left_sep);
		_fxmanager.makeNaviBarRightBtns(navibarleftsep);

		// command-bar: ページリスト表示/非表示
		findViewById(R.id.editor_bottombar_pagelist_tab).setOnClickListener(new View.OnClickListener() {
			// List tabs toggle their lists; prev and next run the matching commands.
			@Override public void onClick(View v) {
				togglePageList();
			}
		});

		// command-bar: 前のページ へ
		findViewById(R.id.editor_bottombar_pagelist_prev).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_BACKW, null);
			}
		});

		// command-bar: 次のページ へ
		findViewById(R.id.editor_bottombar_pagelist_next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, null);
			}
		});

		// command-bar: ページを追加
		findViewById(R.id.editor_bottombar_pagelist_add).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, null);
			}
		});

		{
			NtUserDefaults.getInstance();
			// Both switch tabs open the same page-list FX menu anchored to the tapped tab.
			final View v = findViewById(R.id.editor_bottombar_jumplist_change_tab);
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View __v) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_PAGE_LIST_MENU, v, null, FxManager.FxAnchorState.BOTTOM);
				}
			});
			v.setVisibility(View.VISIBLE);
		}

		// command-bar: ジャンプリスト表示/非表示
		findViewById(R.id.editor_bottombar_jumplist_tab).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleJumpList();
			}
		});

		// command-bar: 前のジャンプ項目へ
		findViewById(R.id.editor_bottombar_jumplist_prev).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				performLinkJumpBackward();
			}
		});

		// command-bar: 次のジャンプ項目へ
		findViewById(R.id.editor_bottombar_jumplist_next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				performLinkJumpForward();
			}
		});

		{
			final View v = findViewById(R.id.editor_bottombar_pagelist_change_tab);
			v.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View __v) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_PAGE_LIST_MENU, v, null, FxManager.FxAnchorState.BOTTOM);
				}
			});
		}

		// 詳細ウィンドウの開閉ボタン
		final View detailWindowButton = findViewById(R.id.editor_bottombar_dwindow);
		// The detail window button toggles the window.
		detailWindowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isDetailWindowOpen()) {
					closeDetailWindow();
				}else {
					openDetailWindow();
				}
			}
		});

		// 設定値に応じてボタンの表示を切り替える（既定は非表示）
		if(NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible",false)) {
			detailWindowButton.setVisibility(View.VISIBLE);
		}else {
			detailWindowButton.setVisibility(View.INVISIBLE);
		}

		//==========================
		// ActionBarのタイトルのタップ/フリック操作
		//==========================
		View editor_title = findViewById(R.id.editor_title_text);
		// Title gestures: a single tap opens the document settings, not in share mode and only
		// when the command is surely enabled.
		if(editor_title != null){
			_titleGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
	        	@Override
	            public boolean onSingleTapConfirmed(MotionEvent e) {
	                // シングルタップ
	        		if(!NsCollaboManager.isShare()) {
						NtEditorWindowController editorWindow = _editorWindow;
						if(editorWindow != null) {
							NtCommandManager commandManager = editorWindow.getCommandManager();
							if (commandManager.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_SETTING2)) {
								commandManager.execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
							}
						}
	        		}
	                return true;
	            }

	        	@Override
	        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        		// A fling counts as vertical when |dy| exceeds |dx| by more than 50 px with
	        		// |vy| above 200. Upward closes the history bar if it is open, else hides the
	        		// editor bars; downward shows the history bar. dy −120, dx 30, vy −800 is
	        		// upward.
	        		try{
		        		float diffY = e2.getY() - e1.getY();
		        		float diffX = e2.getX() - e1.getX();
		        		if (Math.abs(diffY) - Math.abs(diffX) > 50) {

		        			if (diffY < -50.0D && Math.abs(velocityY) > 200.0D){

		        	            // 上方向へのフリック
		        				if(_historyBarDriver.isHistoryBarVisible()){
		        					_historyBarDriver.setVisibility(false);
		        				}else{
		        					hideEditorBars();
		        				}
		        	            return true;
		        			}

		        			if (diffY > 50.0D && Math.abs(velocityY) > 200.0D){

		        				_historyBarDriver.setVisibility(true);
		        	            return true;
		        			}

		        		}else if(Math.abs(diffX) - Math.abs(diffY) > 50){

		        			// Horizontal flings (same 50 and 200 margins) work only on tablet-size
		        			// screens: left hides the mode bar, right shows it.
		        			if(!CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())){
		        				return false;
		        			}

		        			// Tablet表示のみ
		        			if (diffX < -50.0D && Math.abs(velocityX) > 200.0D){

		        				_modeBarController.changeModeBarVisible(false);
		        	            return true;
		        			}

		        			if (diffX > 50.0D && Math.abs(velocityX) > 200.0D){

		        				_modeBarController.changeModeBarVisible(true);
		        	            return true;
		        			}
		        		}
	        		}catch(Exception e){
	        			CmLog.error(e);
	        		}

	        		return false;
	        	}

	        	// onDown returns true so the detector receives the rest of the gesture.
	        	@Override
	        	public boolean onDown(MotionEvent e) {
	        		return true;
	        	}
	    	});

			// All touches on the title go to the detector.
			editor_title.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return _titleGestureDetector.onTouchEvent(event);
				}
			});
		}

		// Hover selector state and hint help visibility come back from the bundle.
		if(savedInstanceState != null){
			int[] HoverData = savedInstanceState.getIntArray("HoverData");
			if(HoverData != null){
				((CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView)).resume_restorData(HoverData);
			}

			int hitHelplist[] = savedInstanceState.getIntArray("HitHelpVisibleList");

			_fxmanager.restoreHintHelpVisibleList(hitHelplist);
		}

		// オートスクロールボタンの状態を復元
		_onShowScrollButtonsChanged.invoke(df);
		df.addOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);

		// 移動ボタンの表示切替
		updateDetailAndViewModeButton(ActionBarShown);


		// コラボ用ボタンの設定
		setCollaboModeBarListeners();

		// 検索用テキストバーの位置を設定
		_searchTextBar.updatePosition(ActionBarShown,0);


		// The MRU selection is restored by document id.
		if(savedInstanceState != null){

			String historybarselection = savedInstanceState.getString("HistoryBarSelection");
			if(historybarselection != null) {
				NtMRUDocList mru = NtMRUDocList.getInstance();
				mru.setCurentSelection(historybarselection);
			}
		}

		// ジャンプ編集中の復元
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		// A sheet still in jump setting mode resumes it; the edit layer info is recomputed if it
		// was showing.
		if(ewc != null){
			NtNoteController sheet = ewc.getMainSheet();
			if(sheet != null){

				if(sheet.getCurrentNoteMode() == NtNoteController.NoteMode.JUMP_SETTING){
					sheet.resumeJumpSettingMode();
				}
			}

			if(savedInstanceState != null){

				if(savedInstanceState.getBoolean("EditLayerInfo")){
					if(sheet != null) {
						sheet.updateEditLayerInfo();
					}
				}
			}

		}

		// インフォメーションビューの表示は毎回updateして復元
		if(savedInstanceState != null){

			// Info views are recomputed from the current managers rather than from saved text.
			if(savedInstanceState.getBoolean("PersonalModeInfo")){
				ScSchoolManager.sharedInstance().updatePersonalModeInfoView();
			}

			// Offline mode follows the collaboration manager's current connection status.
			if(savedInstanceState.getBoolean("OfflineEditModeInfo")){
				NsCollaboManager colManager = NsCollaboManager.getInstance();
				ScOfflineEditManager.sharedInstance().updateOfflineEditModeInfo(colManager.connectStatus() == NsCollaboManager.ConnectStatus.OFFLINE);
			}
		}

		// 締切情報ビューの位置を更新
		if(_deadlineInfoView != null) {
			// The deadline view's position depends on the bar states set above.
			_deadlineInfoView.updatePosition(this);
		}

		// The direction velocity view keeps its saved visibility.
		if(savedInstanceState != null){

			boolean DirectionVelocityViewShown = savedInstanceState.getBoolean("DirectionVelocityViewShown");
			findViewById(R.id.direction_velocity_view).setVisibility(DirectionVelocityViewShown ? View.VISIBLE : View.GONE);
		}
	}

	// オートスクロールボタン (OneTapScroller) の表示設定
	public static boolean isOneTapScrollerEnabled()
	{
		// Uses the shared user defaults.
		return EditorActivity.isOneTapScrollerEnabled(NtUserDefaults.getInstance());
	}

	public static boolean isOneTapScrollerEnabled(NtUserDefaults userDefaults)
	{
		if(!NtFeatureManager.getInstance().isAvailable(NtFeature.OneTapScroller))
			return false;
		return false;
	}

	void resetBtnOnClickListeners(){
		// Clears click listeners on command and bottom bar buttons during execDestroy, so they
		// stop referring to this activity; missing ids are skipped.
		int[] idList = {
			R.id.editor_commandbar_btn_done,
			R.id.editor_commandbar_btn_newdoc,
			R.id.editor_commandbar_btn_undo,
			R.id.editor_commandbar_btn_redo,
			R.id.editor_commandbar_btn_share,
			R.id.editor_commandbar_btn_anytime,
			R.id.editor_bottombar_pagelist_tab,
			R.id.editor_bottombar_pagelist_prev,
			R.id.editor_bottombar_pagelist_next,
			R.id.editor_bottombar_jumplist_change_tab,
			R.id.editor_bottombar_jumplist_tab,
			R.id.editor_bottombar_jumplist_prev,
			R.id.editor_bottombar_jumplist_next,
			R.id.editor_bottombar_pagelist_change_tab,
			R.id.editor_bottombar_dwindow,
		};
		for(int buttonId:idList){
			View v = findViewById(buttonId);
			if(v == null) {
				continue;
			}
			v.setOnClickListener(null);
		}
	}

	//================================================================
	// 初期化後に、ノートUIをノートに結びつける
	//================================================================
	void bindUIToDocument(final NtNoteController sheet, final Bundle savedInstanceState)
	{
		//---------------------------------------------
		// 各コントロールをシートに結びつける
		//---------------------------------------------
		{
			// Binds the sheet-dependent UI once a note controller exists: map, scroll buttons,
			// page and jump lists, title, and a viewport size handler that execDestroy removes.
			if (_dungeonMap != null) {
				_dungeonMap.bind(sheet);
			}
		}

		{
			if(_scrollButtonManager != null)
				_scrollButtonManager.bind(sheet);
		}

		{
			// savedInstanceState is passed on; initPageList and initJumpList read it only when
			// their list is showing (status 0).
			initPageList(sheet, savedInstanceState);
		}

		{
			initJumpList(sheet, savedInstanceState);
		}

		{
			// [ editor_title_text ]
			// ドキュメントの表題を設定
			TextView txv = (TextView)findViewById(R.id.editor_title_text);
			// The title shows the document's UI title.
			if(txv != null){
				NtDocument doc = sheet.getDocument();
				txv.setText(doc.getDocumentTitleForUi());
			}
		}

		//---------------------------------------------
		// Viewportサイズ変更時のハンドラを登録する
		//---------------------------------------------
		{
			// Kept in a field so execDestroy can remove it from the sheet.
			_onViewportSizeChangedHandler = new OnViewportSizeChangedHandler();
			sheet.onViewportSizeChangedEventListener.add(_onViewportSizeChangedHandler);
		}
	}

	//================================================================
	// コントロールの状態をドキュメントの状態に合わせます
	//================================================================
	void restoreControlStates()
	{
		// 元に戻す/やり直し
		{
			// Undo and redo buttons are synced from the document.
			NtDocument doc = getDocument();
			if(doc != null) {
				doc.updateUndoRedoCommandState();
			}
		}


		// 試用モードでは「送る」を無効化する
		if(NtTrialManager.getInstance().isTrialMode()) {
			// Trial mode greys out sending.
			this._editorWindow.getCommandManager().enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.DISABLE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public SizeF getDisplaySize() {
		// Full display metrics in pixels; initViewport and the document open use this size.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return new SizeF(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	protected void onPause()
	{
		// When finishing, recordings stop, text unit processes are suspended, a collaborative room
		// socket logs out in the background and all dialogs close. On every pause the document is
		// suspended, an open text location picker is cancelled and the activity is unregistered.
		super.onPause();

		CmLog.debug("EditorActivity.onPause");

		//---------------------------------------------
		// 終了処理
		//---------------------------------------------
		if(this.isFinishing()){
			CmLog.info("EditorActivity.onPause ... finishing.");
			NtDocument doc = getDocument();

			if(doc != null){
				NtNoteController sheet = doc.getMainSheet();

				if(sheet != null){
					// 録音の終了処理
					{
						// Both the sheet's recording controller and the static sound recorder are
						// told the document is closing.
						VcRecordingsController recordController = sheet.getRecordingsController();
						if(recordController != null)
							recordController.handleCloseDocument();
					}

					{
						UnSoundUnitRecorder.handleCloseDocument();
					}
				}
			}

			// Text unit background work is asked to suspend.
			UnTextUnitStateManager textStateManager = UnTextUnitStateManager.sharedInstance();
			if(textStateManager != null)
				textStateManager.requestSuspendProcess();

			// コラボ接続をログアウト

			if(doc != null && doc.isCollabo())
				CmTaskManager.getInstance().ensureRunOnBackground(new Runnable(){
					// The room socket logout runs on a background thread.
					@Override
					public void run() {
						NsCollaboManager.getInstance().logoutRoomSocket();
					}},null,null);

			UiDialog.dismissAllDialogs();
		}

		{
			// Runs on every pause, finishing or not.
			NtDocument doc = getDocument();
			if(doc != null) {
				doc.onSuspend();
			}
		}

		// PAUSE時に表示中であればキャンセルとする
		if(_textUnitLocation != null && _textUnitLocation.isVisible()){

			// Cancelled only if its view is actually on screen.
			View view = _textUnitLocation.getView();
			if(view != null && view.isShown()){

				_textUnitLocation.cancel();
			}
		}

		// pauseのたびにActivityの登録を解除する
		UiCurrentActivityManager.getInstance().unregisterActivity(this);

		// Stops fatal errors from being recorded as happening during editing while paused;
		// onResume registers again.
		_errorListener.onPause();
	}

	@Override
	public void onStart(){
		super.onStart();
	}

    /**
     * Error view mode: 0 none, 1 to 5 as in transitionToErrorView; saved as ShowError.
     */
    int _showError = 0;
    String _errorMessage = null;

    /**
     * Restored from the bundle in onCreate and saved again in onSaveInstanceState.
     */
    boolean _fullScreen = true;
	/**
	 * True from onSaveInstanceState until processFragmentStateRequests. While true, fragment show
	 * and hide are recorded instead of committed, because committing after state is saved raises
	 * an IllegalStateException.
	 */
	boolean _fragmentSaved = false;

    /**
     * Callback for the five-argument showActionMenu; receives the selected item's param.
     */
    public interface Completion {
        void action(Object param);
    }
    /**
     * Pending fragment states keyed by tag, or by id for untagged fragments, with values 0, 4 or
     * 8. A later request for the same key overwrites the earlier one.
     */
    HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<>();
    HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<>();

    private void processFragmentStateRequests()
    {
        // The saved flag is cleared first, so setFragmentState below commits instead of queuing
        // again.
        _fragmentSaved = false;
        if (_fragmentStateRequestByTag.isEmpty() && _fragmentStateRequestById.isEmpty())
            return;
        
        FragmentManager fm = getSupportFragmentManager();
        
        // Fragments no longer found are skipped and their requests dropped.
        for (Map.Entry<String, Integer> entry: _fragmentStateRequestByTag.entrySet())
        {
            Fragment f = fm.findFragmentByTag(entry.getKey());
            if (f != null)
                setFragmentState(f, entry.getValue());
        }
        for (Map.Entry<Integer, Integer> entry: _fragmentStateRequestById.entrySet())
        {
            Fragment f = fm.findFragmentById(entry.getKey());
            if (f != null)
                setFragmentState(f, entry.getValue());
        }
        // Both maps are emptied once replayed.
        _fragmentStateRequestByTag.clear();
        _fragmentStateRequestById.clear();
    }

    /**
     * Hides the phone keyboard, then anchors the menu to the button's window rectangle widened by
     * its margins: a 100×40 button with 8 px margins becomes 116×56.
     */
    public void showActionMenu(ArrayList<UiMenuItem> menus, View button)
    {
        hideSoftImput();

		CustomMenuView menu = this._menu;

		Rect rect = CmUtils.transformRect(new Rect(0, 0, button.getWidth(), button.getHeight()), button, null);
		
		//ButtonのMarginを適用させてくれないのでMarginを計算して補正
		ViewGroup.MarginLayoutParams lpa = (ViewGroup.MarginLayoutParams)button.getLayoutParams();
		rect.left   -= lpa.leftMargin;
		rect.top    -= lpa.topMargin;
		rect.right  += lpa.rightMargin;
		rect.bottom += lpa.bottomMargin;
		
		menu.ShowActionMenu(menus, this, rect);
    }

    /**
     * Falls back to zero margins when the button's layout params have none. A selection goes to
     * completion; closing cancels every open menu.
     */
    public void showActionMenu(ArrayList<UiMenuItem> menus, final View button, final CustomMenuView.MenuDirection dir, final boolean hideSoftInput,  final Completion completion)
    {
        final CustomMenuView menu = this._menu;
        
        Rect rect = CmUtils.transformRect(new Rect(0, 0, button.getWidth(), button.getHeight()), button, null);
        
        //ButtonのMarginを適用させてくれないのでMarginを計算して補正
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(0, 0);
        ViewGroup.LayoutParams plp = button.getLayoutParams();
        if (plp instanceof ViewGroup.MarginLayoutParams) {
            lp = (ViewGroup.MarginLayoutParams) plp;
        }
        
        rect.left   -= lp.leftMargin;
        rect.top    -= lp.topMargin;
        rect.right  += lp.rightMargin;
        rect.bottom += lp.bottomMargin;
        
        menu.ShowActionMenu(menus, new MenuEventListener() {
            @Override
            public void onSelect(View sender, Object param, Object param2) {
            
                completion.action(param);
            
            }
        }, new MenuCloseEventListener() {
            @Override
            public void onClose() {
                menu.cancelAllMenus();
            }
        }, button, rect, dir);
    }

    public void hideSoftImput() {
        
        // Phone-size only: if the focused unit is a text unit, the keyboard of its soft-input view
        // is hidden.
        if (!CmUtils.isTabletSize(this)) {
            NtEditorWindowController ewc   = _editorWindow;
            NtDocument               doc   = (ewc != null) ? ewc.getDocument()              : null;
            NtNoteController         note  = (doc != null) ? doc.getMainSheet()             : null;
            NtUnitController         unit  = (note != null) ? note.getFocusUnit()           : null;
            
            if (unit instanceof UnTextUnit) {
                View ecv = ((UnTextUnit)unit).getViewForSoftInput();
                _editorWindow.hideSoftInput(ecv);
            }
        }
    }

    /**
     * Adds main menu items to uiitems by which commands are surely enabled: note and template
     * settings (not in trial mode), a paper submenu, PDF location, a send submenu, and "Stop Log"
     * while file logging is on.
     */
    public void setMainMenu(ArrayList<UiMenuItem> uiitems)
    {
        NtCommandManager mgr = getCommandManager();
        
        if (mgr == null)
            return;
        
        if (!NtTrialManager.getInstance().isTrialMode())
        {
            if (mgr.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_SETTING2)) {
                UiMenuItem item = new UiMenuItem();
                item.set_command(PopupCommand.DOCUMENT_SETTING2);
                item.set_captionid(R.string.DocumentSetting_Note_Setting);
                item.set_NormalIcon_resid(R.drawable.menuicon_doc_setting_n);
                item.set_PushIcon_resid(R.drawable.menuicon_doc_setting_n);
                uiitems.add(item);
                
            }
            if (mgr.isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING)) {
                
                UiMenuItem item = new UiMenuItem();
                item.set_command(PopupCommand.NOTETEMPLATE_SETTING);
                item.set_captionid(R.string.Editor_NoteTemplate_Setting);
                item.set_NormalIcon_resid(R.drawable.menuicon_doc_setting_n);
                item.set_PushIcon_resid(R.drawable.menuicon_doc_setting_n);
                uiitems.add(item);
            }
        }
        
        // Assumes an open document with a main sheet and current page.
        NtPageController page = _editorWindow.getDocument().getMainSheet().getCurrentPage();
        // Paper select and background entries also need the current page to accept a background
        // image.
        boolean canChangeBg = page.canSetBackgroundImage();

        { // paperメニュー
            ArrayList<UiMenuItem> items =  new ArrayList<UiMenuItem>();
            
            {       // paper
                if (canChangeBg && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SELECT)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_SELECT);
                    item.set_captionid(R.string.Menu_Paper_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_change_n);
                    items.add(item);
                }
                
            }
            
            {	// papersize
                
                if (_editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SIZE_SETTING)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_SIZE_SETTING);
                    item.set_captionid(R.string.Menu_Paper_Size_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_size_n);
                    items.add(item);
                    
                }
                
            }
            {       // background
                if (canChangeBg && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_BACK_SETTING)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.PAPER_BACK_SETTING);
                    item.set_captionid(R.string.Menu_Background_Prop);
                    item.set_NormalIcon_resid(R.drawable.menuicon_paper_bg_n);
                    items.add(item);
                }
                
            }
            
            { 		// 表紙合成メニュー
                
                if (_editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COVER_SELECT_AND_INSERT)) {
                    
                    UiMenuItem item = new UiMenuItem();
                    item.set_command(PopupCommand.COVER_SELECT_AND_INSERT);
                    item.set_captionid(R.string.SelectCoverAndInsertMenu);
                    item.set_NormalIcon_resid(R.drawable.menuicon_front_cover);
                    items.add(item);
                }
                
            }
            // The paper submenu is added only when it has entries.
            if (!items.isEmpty()) {
                
                UiMenuItem item = new UiMenuItem(items, R.string.Menu_PaperOrBackground_Prop, R.drawable.menuicon_paper_setting_n, R.drawable.menuicon_paper_setting_n);
                uiitems.add(item);
            }
        }
        
        // PDF location applies only to pages with a PDF background.
        if (page.isBackgroundPDF() && _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PDF_LOCATION)) {
            
            UiMenuItem item = new UiMenuItem();
            item.set_command(PopupCommand.PDF_LOCATION);
            item.set_captionid(R.string.Menu_Pdf_Location);
            item.set_NormalIcon_resid(R.drawable.mnu_icon_pdf_location_n);
            item.set_PushIcon_resid(R.drawable.mnu_icon_pdf_location_n);
            uiitems.add(item);
        }

        {
            // The send submenu always has the application, file and album entries, plus print when
            // possible.
            ArrayList<UiMenuItem> items =  new ArrayList<UiMenuItem>();
            
            setShareMenu(items);
            
            {

                UiMenuItem item = new UiMenuItem(items, R.string.Menu_Send, R.drawable.menuicon_send_appli_n, R.drawable.menuicon_send_appli_n);
                uiitems.add(item);
            }
        }
        
        // Offered only while file logging runs.
        if (CmLog.isFileLogEnabled()) {
            UiMenuItem item = new UiMenuItem();
            item.set_command(PopupCommand.STOP_FILELOG);
            item.set_caption("Stop Log");
            uiitems.add(item);
        }
        
    }

    /**
     * Ignored while busy; with no button, the FX main menu view is the anchor.
     */
    public void openMainMenu(View button) {

        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        View anchorview = button;

        if (anchorview == null) {
            anchorview = _fxmanager.getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);
        }

		_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_MAIN_MENU, anchorview, null, FxManager.FxAnchorState.TOP);
    }

    /**
     * Ignored while busy, like the main menu.
     */
    public void openShareMenu(View button) {
        if (CmTaskManager.getInstance().isBusy()) {
            return;
        }

        ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
        showActionMenu(items, button);
    }

    /**
     * Application, file and album are always listed; print only when printing is available and the
     * document can produce a PDF.
     */
    private void setShareMenu(ArrayList<UiMenuItem> items) {
        boolean canCreatePdf = getDocument().canCreatePdf();
        boolean isPrinter = NtPrintPDF.canPrint();
        UiMenuItem item = null;

        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_APPLICATION, null, R.string.SendWindow_Application, R.drawable.menuicon_send_appli_n, R.drawable.menuicon_send_appli_n);
        items.add(item);
        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_FILE, null, R.string.Share_SaveToFile, R.drawable.menuicon_send_file_n, R.drawable.menuicon_send_file_n);
        items.add(item);
        item = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_ALBUM, null, R.string.Save_To_Album, R.drawable.menuicon_send_file_n, R.drawable.menuicon_send_file_n);
        items.add(item);

        if (isPrinter && canCreatePdf) {
            item = new UiMenuItem();
            item.set_command(PopupCommand.SENDWINDOW_PRINT);
            item.set_captionid(R.string.SendWindow_Print);
            item.set_NormalIcon_resid(R.drawable.menuicon_send_printer_n);
            items.add(item);
        }
    }

    /**
     * Static; null when no editor window controller exists.
     */
    private static NtCommandManager getCommandManager() {
        
        NtEditorWindowController    ewc = NtEditorWindowController.getInstance();
        if (ewc == null) {
            return null;
        }
        
        return ewc.getCommandManager();
    }

    /*************************************************************/
    // dialog
    /*************************************************************/

    @Override
    public void showDebugMenu() {
        
        // Debug items are anchored on the main menu's FX view.
        View ecv = _fxmanager.getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);

        ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
        
        appendDebugMenu(items);
        showActionMenu(items, ecv);
        
    }

    /*************************************************************/
    // event handler
    /*************************************************************/

    
    @Override
    public void onSelect(View v, Object param, Object param2)
    {
        // Menu selections carry an NtCommand with its context, run through the command manager, or
        // a PopupCommand, handled by doCommand.
        if (param instanceof NtCommand) {
            if (_editorWindow != null) {
                NtCommandManager mgr = _editorWindow.getCommandManager();
                mgr.execCommand((NtCommand)param, (CmContext)param2);
            }
        }
        else if (param instanceof PopupCommand) {
            doCommand((PopupCommand)param);
        }
    }

    /*************************************************************/
    // UI event
    /*************************************************************/
    

    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // With no UiDialog present and focus regained, the focused text unit shows the keyboard
        // again, unless the search field holds focus.
        if (UiDialog.Exists() == false) {
            
            if (hasFocus) {
                
                View focusView = getCurrentFocus();
                
                if(focusView != null && focusView.getId() == R.id.stb_keyword) {
                    //何もしない　キーボードが消えるのを防ぐ
                } else {
                    //フォーカスが移動
                    UnTextUnit focusUnit = UnTextUnit.getFocusedTextUnit();
                    if (focusUnit != null) {
                        focusUnit.focusToViewForSoftInputAndShowSoftInput();
                    }
                }
            }
        }
        // super runs in every case.
        super.onWindowFocusChanged(hasFocus);
    }

    /*************************************************************/
    // ScrollButtonManager
    /*************************************************************/

    
    
    private void setScrollButtonsCondition(int cond, boolean hide)
    {
        // Each condition is a separate hide flag in the scroll button manager; calls made before
        // the manager exists are dropped.
        if(_scrollButtonManager != null) {
            _scrollButtonManager.setHideCondition(cond, hide);
        }
    }

    /*********************
     * INtEditor method
     */

    @Override
    public boolean notifySelectCommand(NtCommand command, int mode_or_type)
    {
        // Returns the hover selector's answer, or true when the detail window accepts the command.
        boolean canUndoRedo = false;

        
        // The mode bar, hover selector with its tiny palette, detail window, FX manager and player
        // bar all see the selection.
        if (_modeBarController != null) {
            _modeBarController.notifySelectCommand(command, mode_or_type);
        }
        if (_hover != null) {
            canUndoRedo = _hover.notifySelectCommand(command, mode_or_type);
            UiTinyPalletViewGroup tpg = _hover.getTinyPallet();
            if (tpg != null) tpg.notifySelectCommand(command, mode_or_type);
        }
        if ((getDetailWindow() != null) && (_detailWindow.notifySelectCommand(command, mode_or_type))) {
            canUndoRedo = true;
        }

        // Scroll buttons are hidden while in text mode.
        if (command == NtCommand.CMD_SET_NOTEMODE)
        {
            // the scroll buttons are hidden while in text mode
            setScrollButtonsCondition(ScrollButtonManager.COND_TEXTMODE, NtNoteController.NoteMode.valueOf(mode_or_type) == NtNoteController.NoteMode.TEXT);
        }
        

        if (_fxmanager != null) {
            _fxmanager.notifySelectCommand(command, mode_or_type);
        }

        if(_playerBar != null) {
            _playerBar.processSelectCommand(command, mode_or_type);
        }
 
        
        return canUndoRedo;
    }

    /*************************************************************/
    // 文字トレイ位置指定ビュー関連
    /*************************************************************/

    @Override
    public boolean isShowTextUnitLocationView()
    {
        // False when the picker fragment was not found.
        boolean retFlg = false;
        if (_textUnitLocation != null) {
            retFlg = _textUnitLocation.isVisible();
        }
        return retFlg;
    }
    @Override
    public void cancelSetTextUnitLocationView()
    {
        if (_textUnitLocation != null) {
            _textUnitLocation.cancel();
        }
    }
    /**
     * Uses the default listener.
     */
    public void showSetTextUnitLocationView(final NtNoteController note)
    {
        showSetTextUnitLocationView(note, null);
    }

    @Override
    public void showSetTextUnitLocationView(final NtNoteController note, NtSetTextLocation.NtSetTextLocationListener listener)
    {
        // The default listener closes the picker on a tap and ignores the other callbacks.
        if(listener == null) {
            listener = new NtSetTextLocation.NtSetTextLocationListener() {
                @Override
                public void tapped(boolean tappedBack) {
                    closeSetTextUnitLocationView();
                }
                @Override
                public void createTextUnit(PointF posOnCanvas) {
                }
                @Override
                public void tappedInTextUnit(NtUnitController textUnitCon, NtFocusOption option) {
                }
            };
        }

        // The note sets up the fragment before it is shown.
        note.setSetTextLocationViewSettings(_textUnitLocation);
        _textUnitLocation.setTextLocationListener(listener);
        setFragmentState(_textUnitLocation, View.VISIBLE);
    }

    @Override
    public void closeSetTextUnitLocationView()
    {
        // The listener is cleared before the fragment goes, so no callback arrives afterwards.
        _textUnitLocation.setTextLocationListener(null);
        setFragmentState(_textUnitLocation, View.GONE);
    }

    /*************************************************************/
    // INtEditor realization
    /*************************************************************/

    @Override
    public View getInputViewForTLE() {
        
        return findViewById(R.id.inputViewForTLE);
    }

    /*************************************************************/
    // INtEditor realization
    /*************************************************************/


    @Override
    public void collaboModeChanged(boolean isCollaboMode) {
        
        
        // Mode bar, hover palette, history bar and navigation buttons all follow the collaboration
        // mode.
        this._modeBarController.collaboModeChanged();
        
        this._hover.updateSharePallet(false);
        
        this._historyBarDriver.onCollaboModeChanged(isCollaboMode);
        
        this._fxmanager.updateNaviBarRightBtns(isCollaboMode);
        
    }

    @Override
    public void updateButtonStatus() {
        // Refreshes the tiny palette's detail view and the band button image.
        this._hover.getTinyPallet().updateDetailView();
        
        this._hover.updateBandButtonImage();
    }

    @Override
    public void updateSharePallet(boolean isRightAlign) {
        
        this._hover.updateSharePallet(isRightAlign);
    }

    /*************************************************************/
    // 文字トレイ・ユニット編集認証関係
    /*************************************************************/

    @Override
    public final UnTextEditUserInfoView getUnTextEditUserInfoView()
    {
        // Looked up in the layout on every call.
        return (UnTextEditUserInfoView) findViewById(R.id.unTextEditUserInfoView);
    }
    @Override
    public void setTextEditUserInfoViewVisibility(int visible)
    {
        UnTextEditUserInfoView eiv = getUnTextEditUserInfoView();
        if (eiv != null) {
            eiv.setVisibility(visible);
        }
    }
    @Override
    public final NtUnitEditUserInfoView getUnitEditUserInfoView()
    {
        return (NtUnitEditUserInfoView) findViewById(R.id.unitEditUserInfoView);
    }
    @Override
    public void setUnitEditUserInfoViewVisibility(int visible)
    {
        NtUnitEditUserInfoView eiv = getUnitEditUserInfoView();
        if (eiv != null) {
            eiv.setVisibility(visible);
        }
    }

    /*************************************************************/
    // プレイヤーバー関連
    /*************************************************************/

    @Override
    public VcPlayerBar getPlayerBar() {
        return getPlayerBar(true);
    }

    /**
     * create false only looks the fragment up; create true adds it, hidden, in playerbar_layer
     * when missing.
     */
    public VcPlayerBar getPlayerBar(boolean create) {
        if(_playerBar == null) {
            FragmentManager fm = getSupportFragmentManager();
            _playerBar = (VcPlayerBar) fm.findFragmentByTag("PlayerBar");
            if(_playerBar == null && create) {
                _playerBar = new VcPlayerBar();
                fm.beginTransaction().add(R.id.playerbar_layer, _playerBar, "PlayerBar").hide(_playerBar).commit();
            }
        }
        return _playerBar;
    }

    /**
     * Looks the fragment up by tag once; showPlaylist creates it.
     */
    @Override
    public VcPlaylist getPlaylist() {
        if(_playlist == null) {
            FragmentManager fm = getSupportFragmentManager();
            _playlist = (VcPlaylist) fm.findFragmentByTag("Playlist");
        }
        return _playlist;
    }

    /**
     * A player bar that was never created counts as not shown, and none is created here.
     */
    @Override
    public Boolean isShowPlayerBar() {
        if(getPlayerBar(false) == null) {
            return false;
        }
        return _playerBar.isHidden() ? false : true;
    }

    @Override
    public Boolean isShowPlaylist() {
        if (getPlaylist() == null) {
            return false;
        }
        return _playlist.isHidden() ? false : true;
    }

    @Override
    public void showPlayerBar(boolean showPlaylist) {
        // Already shown means nothing to do; otherwise the bar is created if needed and shown,
        // optionally with the playlist.
        if(isShowPlayerBar()) {
            return;
        }
        if(getPlayerBar() == null) {
            return;
        }
        showFragment(_playerBar);
        if(showPlaylist) {
            showPlaylist();
        }
    }
    /**
     * Set once by returnToCabinetInternal under the activity lock; isClosing and returnToCabinet
     * read it.
     */
    private boolean mClosing = false;
    /**
     * Replaced by the retained instance when the activity is recreated.
     */
    FirstJob _firstJob = new FirstJob();
    /**
     * Registered in onCreate, removed in execDestroy.
     */
    private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;
    /**
     * Applies PaintResponse changes to the current _rootView.
     */
    private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();

    // Hides or shows the bottom bar command alignment area depending on the "CommandButtons" setting
    private ICmEventHandler<NtUserDefaults> _onCommandButtonAlignmentChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults defaults) {
            // CommandButtons 0 removes the alignment area (GONE); any other value, 1 by default,
            // leaves it INVISIBLE.
            int alignment = defaults.getIntValue("CommandButtons", 1);
            findViewById(R.id.editor_bottombar_commands_align).setVisibility(alignment == 0 ? View.GONE : View.INVISIBLE);
        }
    };

    // Creates the scroll button manager lazily and binds it to the main sheet
    private ICmEventHandler<NtUserDefaults> _onShowScrollButtonsChanged = new ICmEventHandler<NtUserDefaults>() {
        @Override
        public void invoke(NtUserDefaults defaults) {
            // Created the first time the setting is applied; later changes leave the existing
            // manager as it is.
            if (_scrollButtonManager == null) {
                _scrollButtonManager = new ScrollButtonManager((RelativeLayout) findViewById(R.id.main));
                _scrollButtonManager.bind(getMainSheet());
            }
        }
    };

    public EditorActivityModeBarController getModeBarController() {
		return _modeBarController;
	}

    /**
     * The shared static OwnerView, which forwards to _instance.
     */
    @Override
    public INtOwnerView getOwnerView() {
        return ownerView;
    }

    /**
     * null once the window controller is detached.
     */
    public NtDocument getDocument() {
    	return _editorWindow != null ? _editorWindow.getDocument() : null;
    }

    /**
     * null when the controller or its document is missing.
     */
    public NtNoteController getMainSheet() {
    	if (_editorWindow == null) {
			return null;
		} else {
			NtDocument doc = _editorWindow.getDocument();
			return doc != null ? doc.getMainSheet() : null;
		}
    }

	@Override
	public CustomMenuView getMenu() {
		return _menu;
	}

	@Override
	public CustomHoverSelectorView getHover() {
		return _hover;
	}

    /**
     * Compares today with a fixed calendar point. Once that point is reached it shows a message
     * that cannot be cancelled, whose OK opens MainActivity and finishes this one. Calendar months
     * are zero-based, hence 6 − 1.
     */
    private boolean checkExpirationDate() {
    	/* beta only */
    	Calendar expirationDate = Calendar.getInstance();
    	expirationDate.set(2013, 6 - 1, 1, 0, 0, 0);
    	Calendar todayDate = Calendar.getInstance();
    	if (todayDate.compareTo(expirationDate) >= 0) {
    		AlertDialog.Builder builder = CmUtils.createAlertDialog(this);
    		Resources resources = this.getResources();
    		builder.setMessage(resources.getString(R.string.Msg_Error_Expired_Beta));
    		builder.setPositiveButton(resources.getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				Intent intent = new Intent(_instance, MainActivity.class);
    				startActivity(intent);
    				finish();
    			}
    		});
    		builder.setCancelable(false);
    		builder.create().show();
    		return false;
    	}
    	return true;
    }

    /**
     * Bundle keys. onSaveInstanceState and the restore code use the same literal strings directly.
     */
    static final String KEY_DocumentId = "docid";
	static final String KEY_DriveId = "driveid";
	static final String KEY_PageId = "pageid";
	static final String KEY_CopiedDocId = "copiedDocId";
	static final String KEY_IsReadOnly = "IsReadOnly";

	static final String KEY_FullScreen = "FullScreen";
	static final String KEY_ActionBarShown = "ActionBarShown";

	static final String KEY_HistoryTabSelection = "HistoryBarSelection";

	static final String KEY_PageListShown = "PageListShown";
	static final String KEY_JumpListShown = "JumpListShown";
	static final String KEY_JumpListPosition = "JumpListPosition";

	static final String KEY_ShowError = "ShowError";

    static final String KEY_UnTextEditUserInfoViewShown = "UnTextEditUserInfoViewShown";
    static final String KEY_UnitEditUserInfoViewShown = "UnitEditUserInfoViewShown";
    static final String KEY_TextUnitInputStyleBarShown = "TextUnitInputStyleBarShown";
    static final String KEY_SetTextUnitLocationShown = "SetTextUnitLocationShown";
    static final String KEY_SearchTextBarShown = "SearchTextBarShown";
    static final String KEY_BottomBarShown = "BottomBarShown";
    static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	static final String KEY_DirectionVelocityViewShown = "DirectionVelocityViewShown";
    static final String KEY_VoicePalletShown = "VoicePalletShown";

    static final String KEY_ListMultiSelectionMode = "ListMultiSelectionMode";
    static final String KEY_ListMultiSelections = "ListMultiSelections";

    static final String KEY_HoverData = "HoverData";

    static final String KEY_PersonalModeInfo = "PersonalModeInfo";
    static final String KEY_OfflineEditModeInfo = "OfflineEditModeInfo";
    static final String KEY_EditLayerInfo = "EditLayerInfo";

    /**
     * Written as true by onSaveInstanceState.
     */
    static final String KEY_Resumed = "IWillBeBack";

	static final boolean SHOW_STATUSBAR_ALWAYS = true;
	static final boolean SUPPRESS_ROTATION_ON_LOADING = false;
    /**
     * Indexed by menu item id in onOptionsItemSelected, so item ids must equal PopupCommand
     * ordinals.
     */
    static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();

    /**
     * Static, so the pending capture target survives recreation while the camera app is in front.
     */
    static boolean s_saveToGallery = false;
    static File s_photoFile = null;
    static File s_videoFile = null;

    static boolean _hasGuidanceShown = false;

	/**
	 * Colour steps for setDirectionVelocity, from low to high speed.
	 */
	private static int directionVelocityBlackColor = Color.parseColor("#ff000000");
	private static int directionVelocityBrownColor = Color.parseColor("#ff661a00");
	private static int directionVelocityOrangeColor = Color.parseColor("#ffcc1a00");
	private static int directionVelocityRedColor = Color.parseColor("#ffff1a00");

	/**
	 * The right margin is 10 dp with bars shown and 206 dp without; the top margin is then reset.
	 */
	public void updatePersonalModeInfoPosition()
	{
		final int margin = (int)CmUtils.dipToPx(10.0f);
		final int rightMargin = !isShowEditorBars() ? (int)CmUtils.dipToPx(206.0f) : margin;
		_personalModeInfoView.setRightMargin(rightMargin);
		personalModeInfoResetMargin();
	}

	@Override
	public void personalModeInfoResetMargin()
	{
		if (_personalModeInfoView.getTopMargin()!=0)
			_personalModeInfoView.setTopMargin(0);
	}

	/**
	 * Hidden on the UI thread.
	 */
	@Override
	public void hideOfflineEditModeInfo()
	{
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				_offlineEditModeInfoView.hide();
			}
		});
	}

	@Override
	public void showOfflineEditModeInfo(final String text)
	{
		// Shows the text, then updates the mode bar's collaboration state on the UI thread.
		final EditorActivityModeBarController modeBarController = _modeBarController;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateOfflineEditModeInfoPosition();
				_offlineEditModeInfoView.show(text);
				modeBarController.collaboModeChanged();
			}
		});
	}

	/**
	 * The right margin is 10 dp with bars shown and 222 dp without.
	 */
	public void updateOfflineEditModeInfoPosition()
	{
		final int margin = (int)CmUtils.dipToPx(10.0f);
		final int rightMargin = !isShowEditorBars() ? (int)CmUtils.dipToPx(222.0f) : margin;
		_offlineEditModeInfoView.setRightMargin(rightMargin);
		offlineEditModeInfoResetMargin();
	}

	@Override
	public void offlineEditModeInfoResetMargin()
	{
		if (_offlineEditModeInfoView.getTopMargin()!=0)
			_offlineEditModeInfoView.setTopMargin(0);
	}

	// Viewportのサイズ変更時に各情報ビューの位置を調整する
	private void onViewportSizeChangedHandler()
	{
		// Resets the info views' margins and repositions the score view after the viewport
		// resizes.
		editLayerInfoResetMargin();
		personalModeInfoResetMargin();
		updateScoreInfoViewPosition();
		offlineEditModeInfoResetMargin();
	}

	@Override
	public void updatePageListSchoolPageTypeIcon()
	{
		updatePageListSchoolPageTypeIcon(null);
	}

	/**
	 * null updates every page.
	 */
	@Override
	public void updatePageListSchoolPageTypeIcon(String pageId)
	{
		final NtPageList<?> pageList = _pageList;
		if (pageList!=null)
			pageList.updateSchoolPageTypeIcon(pageId);
	}

	/**
	 * Looked up in the layout on every call.
	 */
	@Override
	public UnVideoPlayerLayer getVideoPlayerLayer()
	{
		return (UnVideoPlayerLayer)findViewById(R.id.videoPlayerLayer);
	}

	/**
	 * Shows the direction velocity view or removes it (GONE).
	 */
	public void	setDirectionVelocityEnabled(final boolean enabled)
	{
		final View velocityView = findViewById(R.id.direction_velocity_view);
		if (velocityView!=null)
			velocityView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	public void	setDirectionVelocity(final double velocity)
	{
		final TextView velocityTextView = (TextView)findViewById(R.id.direction_velocity_text);
		if (velocityTextView!=null) {
			// One decimal place; colour steps at 10, 20 and 40: 15.3 is brown, 40.0 red.
			velocityTextView.setText(String.format("%.1f", velocity));
			final int color = velocity<10.0 ? directionVelocityBlackColor :
							  velocity<20.0 ? directionVelocityBrownColor :
							  velocity<40.0 ? directionVelocityOrangeColor :
											  directionVelocityRedColor;
			velocityTextView.setTextColor(color);
		}
	}

	public ScDeadlineInfoView getDeadlineInfoView() { return _deadlineInfoView; }
	public ScScoreInfoView getScoreInfoView() { return _scoreInfoView; }

	/**
	 * overlap true moves the view from deadlineInfoArea into R.id.main over the editing area and
	 * hides the area; false moves it back and shows the area. m_onEditAreaView records the side;
	 * when no move is needed, forceLayout only reapplies layout params.
	 */
	public void moveDeadlineInfoView(final boolean overlap, final boolean forceLayout)
	{
		if (_deadlineInfoView==null)
			return;

		if (overlap) {
			if (!m_onEditAreaView) {
				final RelativeLayout deadlineView = (RelativeLayout)findViewById(R.id.deadlineInfoArea);
				final RelativeLayout mainView = (RelativeLayout)findViewById(R.id.main);
				if (deadlineView!=null && mainView!=null) {
					deadlineView.removeView(_deadlineInfoView);
					mainView.addView(_deadlineInfoView);
					deadlineView.setVisibility(View.GONE);

					m_onEditAreaView = true;
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
				}
			} else {
				if (forceLayout)
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
			}
		} else {
			if (m_onEditAreaView) {
				final RelativeLayout mainView = (RelativeLayout) findViewById(R.id.main);
				final RelativeLayout deadlineView = (RelativeLayout) findViewById(R.id.deadlineInfoArea);
				if (deadlineView != null && mainView != null) {
					mainView.removeView(_deadlineInfoView);
					deadlineView.addView(_deadlineInfoView);
					deadlineView.setVisibility(View.VISIBLE);

					m_onEditAreaView = false;
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
				}
			} else {
				if (forceLayout)
					_deadlineInfoView.setLayoutParams(overlap, EditorActivity.this);
			}
		}
	}

	@Override public FragmentActivity getActivity() { return this; }

	/**
	 * These status bar, zoom bar and debug menu hooks have empty bodies.
	 */
	public void hideStatusBar() {}
	@Override public void showStatusBar() {}
	@Override public boolean onCreateOptionsMenu(Menu menu) { return false; }

	public void	showZoomBar(final boolean show) {}

	// 未実装
	private void	openDebugMenu() {}
	private void	openDebugMenu2() {}
	void	appendDebugMenu(ArrayList<UiMenuItem> menuItemList) {}

    /**
     * Static, so the window controller can reach the current editor without holding an activity.
     */
    private static final INtOwnerView ownerView = new OwnerView();

    /**
     * Registered with the application's fatal-error event from onCreate to onDestroy. While the
     * activity is resumed (mAlive), a fatal error stores FatalErrorOnEditing as true. It returns
     * false in every case.
     */
    static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener {
    	boolean mAlive = false;

		@Override
		public boolean onFatalError(Thread t, Throwable e) {
			try {
				if (mAlive) {
					NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", true);
				}
				return false;
			}
			catch (Throwable ee) {
				CmLog.error(ee);
				return false;
			}
		}

    	/**
    	 * onCreate marks the activity alive and resets the stored flag to false.
    	 */
    	void onCreate() {
    		mAlive = true;
			NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", false);
    		NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
    	}

    	/**
    	 * Unregisters from the fatal-error event.
    	 */
    	void onDestroy() {
    		NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
    	}

    	void onResume() {
    		mAlive = true;
    	}

    	void onPause() {
    		mAlive = false;
    	}
    }

    // Forwards owner-view requests to the current editor instance
    static final class OwnerView implements INtOwnerView {
        /**
         * Forwards to _instance and does nothing when no editor exists.
         */
        @Override
        public void addMainView(DfNoteController rootController) {
            if (_instance != null) {
                _instance.addMainView(rootController);
            }
        }

        @Override
        public Context getAndroidContext() {
            return _instance;
        }

        /**
         * Dereferences _instance directly, so it needs a live editor.
         */
        @Override
        public Viewport getViewport() {
            return _instance.getViewport();
        }

        @Override
        public INtEditor getEditor() {
            return _instance;
        }
    }

    /**
     * Reapplies the paint interval whenever PaintResponse changes.
     */
    private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults> {
        @Override
        public void invoke(NtUserDefaults arg) {
            setMinPaintInterval(arg, _rootView);
        }
    }

	// /////////////////////////////////////////////////////////////////////////////
	// MainViewport class
	// Viewportのサイズが最初に取得できる状況の後に処理を行うので、その時点まで遅延させるためのクラス
	// /////////////////////////////////////////////////////////////////////////////
	private static class MainViewport extends Viewport
	{
		/**
		 * Turns true on the first size change; until then opening the document waits.
		 */
		private boolean _initialized = false;
		/**
		 * Fires the open handler once, with the first size.
		 */
		private CmEventListener<ViewSizeChangedArg> onSizeChangedListener;
		/**
		 * Opens the document; nulled after its single use.
		 */
		private ICmEventHandler<ViewSizeChangedArg> _handler;
		/**
		 * Viewport with no open handler; documentEditorPrepared arms one later.
		 */
		public MainViewport(Context context)
		{
			super(context);
			_handler = null;
		}

		/**
		 * Arms the handler that opens the document with mode once the view has a size.
		 */
		public MainViewport(Context context, final NtEditorWindowController.EditOperation mode)
		{
			super(context);
			initOpenDocumentHandler(mode);
		}

		private void initOpenDocumentHandler(final NtEditorWindowController.EditOperation mode)
		{
			_handler = new ICmEventHandler<ViewSizeChangedArg>()
			{
				@Override
				public void invoke(ViewSizeChangedArg arg)
				{
					editDocument(mode);
				}
			};
			onSizeChangedListener = new CmEventListener<>();
			onSizeChangedListener.add(_handler);
		}

		/**
		 * Opens the prepared editor through the controller with this activity's display size and
		 * page id and, for copies or read-only opens, an MRU entry built from the ids.
		 */
		private void editDocument(final NtEditorWindowController.EditOperation mode) {
			// 編集開始処理
			NtEditorWindowController controller = NtEditorWindowController.getInstance();
			if (controller == null) {
				return;
			}

			final EditorActivity activity = _instance;
			try {
				NtMRUDocList.MinItem docMinItem = null;
				// Copied and read-only documents get an MRU item with the drive id, document id
				// and read-only flag.
				if (_instance._copiedDocID != null && !_instance._copiedDocID.isEmpty()) {//コピーされたドキュメントの場合
					docMinItem = new NtMRUDocList.MinItem(_instance._driveID, _instance._documentID, _instance._isReadOnly);
				} else if (_instance._isReadOnly) {
					docMinItem = new NtMRUDocList.MinItem(_instance._driveID, _instance._documentID, _instance._isReadOnly);
				}
				controller.editDocument(ownerView, activity._documentEditor, activity.getDisplaySize(), mode, _instance._pageID, docMinItem,
						new NtEditorWindowController.ILoadCompleted() {
							@Override
							public void onDocumentCompleted(boolean result, Throwable e) {
								// Success resets the restore counter and releases _firstJob. A
								// cancelled password prompt returns to the cabinet; any other
								// error shows the load-error screen.
								if (e == null) {
									final NtUserDefaults ud = NtUserDefaults.getInstance();
									ud.setValue("DocumentEditorRestoringCount", 0);
									activity.doAtFirst();
								} else {
									// パスワード認証がキャンセルされた場合はキャビネットに戻る
									if (e instanceof CmException && ((CmException) e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
										activity.returnToCabinet();
									} else {
										activity.onNoteLoadError(e);
									}
								}
							}
						});
			} catch (Throwable e) {
				activity.onNoteLoadError(e);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Fires once with the first size, then detaches the handler, so later resizes do not
			// reopen the document.
			if (!_initialized) {
				_initialized = true;
				if (onSizeChangedListener != null) {
					onSizeChangedListener.fire(new ViewSizeChangedArg(w, h, oldw, oldh));
					onSizeChangedListener.remove(_handler);
				}
				_handler = null;
			}
		}

		public void documentEditorPrepared(final NtEditorWindowController.EditOperation mode)
		{
			final CmTaskManager taskManager = CmTaskManager.getInstance();
			// Moves itself to the UI thread.
			if (!taskManager.isUIThread()) {
				taskManager.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						documentEditorPrepared(mode);
					}
				});
				return;
			}

			// Before the first layout it arms the deferred handler; afterwards it opens at once.
			if (!_initialized) {
				initOpenDocumentHandler(mode);
			} else {
				editDocument(mode);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// On ACTION_UP, a focusable but unfocused viewport hands focus to the focused text
			// unit's input view (showing the keyboard) or takes it itself.
			if( event.getAction() == MotionEvent.ACTION_UP )
			{
				// ビューがフォーカスを持ってない場合はフォーカスを持てるようにする.
				if( this.isFocusable() && this.isFocusableInTouchMode() && !this.isFocused() ) 
				{
					UnTextUnit unTextUnit = UnTextUnit.getFocusedTextUnit();
					if( unTextUnit != null )
					{
						unTextUnit.focusToViewForSoftInputAndShowSoftInput( true );
					}
					else
					{
						requestFocus();
					}
				}
			}
			return super.onTouchEvent( event );
		}
	}

	/**
	 * Forwards the sheet's viewport size change to the info view repositioning.
	 */
	private class OnViewportSizeChangedHandler implements ICmEventHandler<CmContext> {
        @Override
        public void invoke(CmContext arg) {
            onViewportSizeChangedHandler();
        }
	}

	/**
	 * Queue for commands that must wait for the note to load. startLoading switches to queuing,
	 * addOrExecute either appends or runs on a background thread, and noteLoaded hands the queued
	 * jobs to one background task and leaves loading state. Access is synchronized on the
	 * instance.
	 */
	static class FirstJob
	{
		private ArrayList<Runnable> _jobs = null;
		private boolean _isLoading = false;

		public void startLoading()
		{
			synchronized (this) {
				_isLoading = true;
			}
		}

		public boolean isLoading()
		{
			synchronized (this) {
				return _isLoading;
			}
		}

		/**
		 * Does nothing without a controller or command manager.
		 */
		private void exec(final NtCommand command, final CmContext context)
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			if (editor==null)	return;
			final NtCommandManager cmdMng = editor.getCommandManager();
			if (cmdMng==null)	return;
			cmdMng.execCommand(command, context);
		}

		private void addInternal(final NtCommand command, final CmContext context)
		{
			if (_jobs==null)	_jobs = new ArrayList<>();
			_jobs.add(new Runnable()
			{
				@Override
				public void run()
				{
					exec(command, context);
				}
			});
		}

		/**
		 * Always queues, even when not loading; such jobs run at the next noteLoaded.
		 */
		public void add(final NtCommand command, final CmContext context)
		{
			synchronized (this) {
				addInternal(command, context);
			}
		}

		public void addOrExecute(final NtCommand command, final CmContext context)
		{
			synchronized (this) {
				// Checked under the lock, so a job is either queued before noteLoaded takes the
				// list or run directly.
				if (_isLoading) {
					addInternal(command, context);
					return;
				}
			}
			// Runs outside the lock, on a background thread.
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
			{
				@Override
				public void run()
				{
					exec(command, context);
				}
			}, null, null);
		}

		public void noteLoaded()
		{
			synchronized (this) {
				// The queue is detached under the lock. The background task runs jobs in insertion
				// order while holding the same lock, so add and addOrExecute wait while the batch
				// runs.
				final ArrayList<Runnable> jobs = _jobs;
				if (jobs != null) {
					_jobs = null;
					CmTaskManager.getInstance().ensureRunOnBackground(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (FirstJob.this) {
								for (final Runnable job : jobs)
									job.run();
								jobs.clear();
							}
						}
					}, null, null);
				}
				// Loading ends even when nothing was queued.
				_isLoading = false;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ViewSizeChangedArg class
	// /////////////////////////////////////////////////////////////////////////////
	static class ViewSizeChangedArg
	{
		/**
		 * Sizes passed with the first size change.
		 */
		public int	w, h, oldw, oldh;

		public ViewSizeChangedArg(int w, int h, int oldw, int oldh)
		{
			this.w		= w;
			this.h		= h;
			this.oldw	= oldw;
			this.oldh	= oldh;
		}
	}

    /**
     * Refreshes the jump label on the UI thread when the link jump set changes size;
     * detachEditorWindowController removes and disposes it.
     */
    static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
        EditorActivity mOwner;
        LinkJumpChangeListener(EditorActivity owner) {
            mOwner = owner;
        }
        @Override
        public void sizeChanged() {
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    mOwner.updateJumpLabel();
                }
            });
        }
        public void dispose() {
            mOwner = null;
        }
    }

	// /////////////////////////////////////////////////////////////////////////////
	// RetainData class
	// /////////////////////////////////////////////////////////////////////////////
	private static class RetainData
	{
		/**
		 * Keys in the controller's NtRetainData; the editor and cursor entries use the literals
		 * "documentEditor" and "textCursors".
		 */
		private static final String KEY_MAINVIEWPORT = "mainViewport";
		private static final String KEY_VIEWFORSOFTINPUT = "viewForSoftInput";
		private static final String KEY_FIRSTJOB = "firstJob";

		/**
		 * Reads use the existing store and yield null without a controller.
		 */
		private static NtRetainData getRetainData()
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			return editor!=null ? editor.getRetainData() : null;
		}

		/**
		 * Writes create the store if needed.
		 */
		private static NtRetainData createRetainData()
		{
			final NtEditorWindowController editor = NtEditorWindowController.getInstance();
			return editor!=null ? editor.createRetainData() : null;
		}

		private static void setData(String key, Object value)
		{
			NtRetainData retainData = createRetainData();
			if (retainData!=null)
				retainData.set(key, value);
		}

		private static Object getData(String key)
		{
			NtRetainData retainData = getRetainData();
			return retainData!=null ? retainData.get(key) : null;
		}

		/**
		 * Empties the store so the next onCreate starts fresh.
		 */
		public static void clearData()
		{
			NtRetainData retainData = getRetainData();
			if (retainData!=null)	retainData.clear();
		}

		// ノートエディタの取得/設定
		public static void setDocumentEditor(NtDocumentEditor documentEditor)
		{
			// Stored under "documentEditor".
			setData("documentEditor", documentEditor);
		}

		public static NtDocumentEditor getDocumentEditor()
		{
			return (NtDocumentEditor)getData("documentEditor");
		}

		public static void setViewport(MainViewport viewport)
		{
			setData(KEY_MAINVIEWPORT, viewport);
		}

		public static MainViewport getViewport()
		{
			return (MainViewport)getData(KEY_MAINVIEWPORT);
		}

		// 現在選択状態のカーソルを取得/保存
		public static void setTextCursors(TextCursors textCursors)
		{
			setData("textCursors", textCursors);
		}

		public static TextCursors getTextCursors()
		{
			return (TextCursors)getData("textCursors");
		}

		public static void setViewForSoftInput(View viewForSoftInput)
		{
			setData(KEY_VIEWFORSOFTINPUT, viewForSoftInput);
		}

		public static View getViewForSoftInput()
		{
			return (View) getData(KEY_VIEWFORSOFTINPUT);
		}

		/**
		 * Carries queued jobs across recreation, so work queued before it still runs when the note
		 * loads.
		 */
		public static void setFirstJob(FirstJob firstJob)
		{
			setData(KEY_FIRSTJOB, firstJob);
		}

		public static FirstJob getFirstJob()
		{
			return (FirstJob)getData(KEY_FIRSTJOB);
		}
	};

    /**
     * 同期的にキャビネットに戻ります。
     */
    private void returnToCabinetInternal(final boolean bLogout) {
        // mClosing is set under the activity lock, so the close runs only once; it is never reset.
        synchronized (this) {
            if (this.mClosing) {
                return;
            }
            this.mClosing = true;
        }

        // 全画面動画表示を閉じる
        AmvFullscreenActivity.Companion.close();

        // ダイアログを閉じる
        UiDialog.dismissAllDialogs();

        // Ids and tags are read before saveOnClose detaches the window controller.
        NtDocument document = getDocument();
        final String drive = (document == null) ? null : document.getDriveID();
        final String doc = (document == null) ? null : document.getDocumentID();
        final List<Object> tags = (document == null) ? null : document.getDocumentTags();

        Intent intet;

        Activity activity = null;
        // A save failure is logged; the activity still leaves.
        try {
            saveOnClose(bLogout);
        } catch (Throwable t) {
            CmLog.error(t);
        }

        // カレントAcitivityが本インスタンス以外の場合、本インスタンスはすでに死んでるので、終了するだけとする
        activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        // If another activity is current, this instance only finishes, without starting the
        // cabinet.
        if (activity != this) {
            finish();
            return;
        }

        // ドキュメントリストに戻る
        final NtUserDefaults viewSettings = NtUserDefaults.getInstance();
        // The cabinet view mode picks ShareViewActivity for ShareView (not on logout), otherwise
        // MainActivity.
        final MainActivity.CabinetViewMode viewMode = MainActivity.CabinetViewMode.values()[viewSettings.getIntValue(
                "MMJNtCabinetViewMode",
                MainActivity.CabinetViewMode.Normal.ordinal())];
        if (viewMode == MainActivity.CabinetViewMode.ShareView && !bLogout) {
            intet = new Intent(this, ShareViewActivity.class);
        } else {
            intet = new Intent(this, MainActivity.class);
        }

        // Tells the cabinet whether to log out and which document was closed.
        intet.putExtra("Logout", bLogout);
        intet.putExtra("fromEditorActivity", doc);

        // 最後に選択されたノートを表示対象として渡す
        NtMRUDocList.ItemBase item = NtMRUDocList.getInstance().getLastSelectedItem();
        if (item != null) {
            intet.putExtra("driveId", item.driveId());
            intet.putExtra("docId", item.docId());

            // Tags are sent only when the last selected MRU item is the closed document; otherwise
            // docTags is null.
            if (CmUtils.equalsString(drive, item.driveId()) &&
                    CmUtils.equalsString(doc, item.docId())) {
                intet.putStringArrayListExtra("docTags", (ArrayList)tags);
            } else {
                intet.putStringArrayListExtra("docTags", null);
            }
        } else {
            intet.putExtra("driveId", (String)null);
            intet.putExtra("docId", (String)null);
        }

        // CLEAR_TOP returns to an existing cabinet instance, followed by the slide transition.
        intet.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intet);
        this.finish();

        this.overridePendingTransition( R.anim.slide_in_notelist_from_left, R.anim.slide_out_editor);
    }

    // Activity life cycle overridden methods
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Fragment requests queued during saving are applied once restoration finishes.
        this.processFragmentStateRequests();
    }

    /**
     * Activity stateを保存する.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CmLog.debug("EditorActivity.onSaveInstanceState");

        // Marks the state as saved by this activity.
        outState.putBoolean("IWillBeBack", true);
        outState.putInt("ShowError", this._showError);
        outState.putInt("PageListShown", this._pageListShown);
        outState.putInt("JumpListShown", this._jumpListShown);
        // -1 when there is no jump list.
        outState.putInt("JumpListPosition", this._jumpList!=null ? this._jumpList.getSelectedIndex() : -1);

        // _pageListShown == View.VISIBLE means status 0. Multi-selection is saved for whichever
        // list is open, the page list first; otherwise an empty list is stored.
        if (_pageListShown==View.VISIBLE && this._pageList.isMultiSelectMode()) {
            ArrayList<Integer> listMultiSelections = this._pageList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList("ListMultiSelections", listMultiSelections);
        }
        else if (_jumpListShown==View.VISIBLE && this._jumpList.isMultiSelectMode()) {
            ArrayList<Integer> listMultiSelections = this._jumpList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList("ListMultiSelections", listMultiSelections);
        }
        else {
            outState.putBoolean("ListMultiSelectionMode", false);
            outState.putIntegerArrayList("ListMultiSelections", new ArrayList<Integer>());
        }

        // Overlay visibility is saved so initControls can restore it.
        outState.putBoolean("SetTextUnitLocationShown", _textUnitLocation != null ? _textUnitLocation.isVisible() : false);
        UnTextEditUserInfoView userInfo = getUnTextEditUserInfoView();
        outState.putBoolean("UnTextEditUserInfoViewShown", userInfo != null && userInfo.getVisibility() == View.VISIBLE);
        outState.putBoolean("FullScreen", _fullScreen);
        outState.putString("docid", this._documentID);
        outState.putString("driveid", this._driveID);
        outState.putBoolean("IsReadOnly", this._isReadOnly);

        // Hover selector state as an int array.
        CustomHoverSelectorView hover = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
        if (hover != null) {
            outState.putIntArray( "HoverData", hover.get_restorData() );
        }

        // SearchTextBar, TextUnitInputStyleBar, VoicePallet
        if (_searchTextBar != null) {
            outState.putBoolean("SearchTextBarShown", _searchTextBar.getVisibility() == View.VISIBLE);
        }
        // Style bar and voice palette flags for initControls.
        outState.putBoolean("TextUnitInputStyleBarShown", this.getTextUnitInputStyleBarVisible());

        UiTinyPalletViewGroup voicePallet = UiTinyPalletViewGroup.getPallet();
        if (voicePallet != null) {
            outState.putBoolean( "VoicePalletShown", voicePallet.getVoicePalletShown() );
        }

        // From here, fragment show and hide are queued until processFragmentStateRequests.
        this._fragmentSaved = true;

        // Bar fragments count as shown only if they exist and are visible.
        storeFragmentState(outState, R.id.actionbar, "ActionBarShown");
        storeFragmentState(outState, R.id.bottombar, "BottomBarShown");

        // The MRU selection is saved by document id.
        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item selection = mru.getCurrentSelection();
        if (selection != null) {
            outState.putString("HistoryBarSelection", selection.docId());
        }
        // Hint help visibility list from the FX manager.
        outState.putIntArray( "HitHelpVisibleList", _fxmanager.getHintHelpVisibleList() );

        // Show layer info
        {
            // Info view flags; the views are rebuilt rather than restored.
            outState.putBoolean( //
                    "EditLayerInfo", //
                    _editLayerInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // Show PersonalMode info
        {
            outState.putBoolean( //
                    "PersonalModeInfo", //
                    _personalModeInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // Show OfflineEditMode info
        {
            outState.putBoolean( //
                    "OfflineEditModeInfo", //
                    _offlineEditModeInfoView.getVisibility() == View.VISIBLE //
            );
        }

        // direction velocity view
        {
            // Saved visibility of the direction velocity view.
            View dirVelFrame = findViewById( R.id.direction_velocity_view );
            outState.putBoolean( "DirectionVelocityViewShown", dirVelFrame.getVisibility() == View.VISIBLE );
        }

    }

    // Fragment のVisible状態を state bundle に保存する.
    private void storeFragmentState(Bundle state, int frId, String key) {
        // A missing fragment is saved as not visible.
        Fragment fr = getSupportFragmentManager().findFragmentById(frId);
        boolean isVisible = (fr!=null) && fr.isVisible();
        state.putBoolean(key, isVisible);
    }

    // ドキュメントを開き、対応したUIを追加します
    private void addMainView(final DfNoteController rootController) {
        // Called through OwnerView when the controller attaches a note: resets the lists, then
        // binds the UI on the UI thread.
        this.initItemList();
        CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
            @Override
            public void run() {
                bindUIToDocument((NtNoteController) rootController, null);
            }
        });
    }

    /**
     * While set, the page and jump list labels are not updated.
     */
    @Override
    public void setStopUpdateListLabel(boolean stopUpdateListLabel) {
        this._stopUpdateListLabel = stopUpdateListLabel;
    }

    @Override
    public NtSearchTextBar getSearchTextBar() {
        return _searchTextBar;
    }

    /**
     * Positions the search bar from the action bar state.
     */
    @Override
    public void updateSearchTextBarPosition() {
        if (_searchTextBar != null) {
            _searchTextBar.updatePosition(_actionBarShown, 0);
        }
    }

    /**
     * Looked up in the layout on every call.
     */
    @Override
    public NtTextUnitInputStyleBar getTextUnitInputStyleBar() {
        return (NtTextUnitInputStyleBar)findViewById(R.id.textunit_input_style_bar);
    }

    @Override
    public boolean getTextUnitInputStyleBarVisible() {
        NtTextUnitInputStyleBar styleBar = this.getTextUnitInputStyleBar();
        return styleBar != null && styleBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setTextUnitInputStyleBarVisible(boolean value) {
        // Does nothing once the window controller is detached.
        if (_editorWindow == null) {
            return;
        }
        // 表示はスタイルバーを出せる場合のみ、非表示は常に行う
        if (NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown(getActivity()) && value || !value) {
            // && binds before ||, so the test reads (allowed && value) || !value.
            this.getTextUnitInputStyleBar().setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    private void initPageList(final NtNoteController sheet, final Bundle savedInstanceState) {
        // Page changes update the label on the UI thread; detachEditorWindowController removes the
        // listener by owner.
        sheet.onPageChangedEventListener.add( this, new ICmEventHandler<PageEventContext>() {
            @Override
            public void invoke(final PageEventContext arg) {
                CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
                    @Override
                    public void run() {
                        updatePageLabel();
                    }
                });
            }
        });

        this.updatePageNavigationButtons();

        // The list starts at the sheet's current page.
        this._pageList.initializeList(sheet, sheet.getCurrentPageIndex());
        this.updatePageLabel();

        // The bundle is read only when the page list is showing. addMainView passes null after
        // initItemList set status 4, so the read is skipped there.
        if (this._pageListShown==View.VISIBLE && savedInstanceState.getBoolean("ListMultiSelectionMode")) {
            ArrayList<Integer> listMultiSelections = savedInstanceState.getIntegerArrayList("ListMultiSelections");
            this._pageList.setMultiselections(listMultiSelections);
        }
        this._pageList.updateListMargin();
        this.updatePageListInfoIcon();
        this.updatePageButtonInfoIcon();

        // SCHOOL DOCUMENT
        this.updatePageListTagIcon();
        this.updatePageListSchoolPageTypeIcon();
        // SCHOOL DOCUMENT

    }

    private void initJumpList( final NtNoteController sheet, final Bundle savedInstanceState) {
        // The link-jump listener is added once; detachEditorWindowController removes it.
        if (this._linkJumpChangeListener == null ) {
            this._linkJumpChangeListener = new LinkJumpChangeListener(this);
            sheet.getLinkJumpManager().addListener(this._linkJumpChangeListener);
        }

        this.updateJumpNavigationButtons();

        // Starts at the saved position, -1 after initItemList.
        this._jumpList.initializeList(sheet, this._jumpListPosition);
        this.updateJumpLabel();

        // Same rule as the page list: the bundle is read only when this list is showing.
        if (this._jumpListShown==View.VISIBLE && savedInstanceState.getBoolean("ListMultiSelectionMode")) {
            ArrayList<Integer> listMultiSelections = savedInstanceState.getIntegerArrayList("ListMultiSelections");
            this._jumpList.setMultiselections(listMultiSelections);
        }
        this._jumpList.updateListMargin();
    }

    /********************************************************************************************/
    // INtEditor

    @Override
    public Viewport getViewport() {
        // The MainViewport, or null after detachViewport.
        return _rootView;
    }

    public boolean isTopAppBarVisible() {
        return _actionBarShown;
    }

    @Override
    public int getTopAppBarHeight() {
        // 0 when the bar is hidden or its view is missing.
        if (_actionBarShown) {
            ActionBar main = this.getTopAppBar();
            if (main != null) {
                View view = main.getView();
                if (view != null) {
                    return view.getHeight();
                }
            }
        }
        return 0;
    }

    public ActionBar getTopAppBar() {
        FragmentManager mgr = this.getSupportFragmentManager();
        return (ActionBar)mgr.findFragmentById(R.id.actionbar);
    }

    @Override
    public void setActionBarButtonPressed(View btn, PointF pos, boolean pressed) {
        // Pressed or selected buttons get the pushed background, the share variant in share mode;
        // other buttons have no background.
        boolean schoolMode = NsCollaboManager.isShare();

        if (pressed) {
            if (schoolMode) {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push_share);
            } else {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push);
            }
        }
        else if (btn.isSelected()) {
            if (schoolMode) {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push_share);
            } else {
                btn.setBackgroundResource(R.drawable.bar_btn_base_push);
            }
        }
        else {
            btn.setBackgroundDrawable(null);    // 変なメソッド名だが setBackground だと API16 以降
        }
    }

    @Override
    public ViewGroup getActionBarButtonsLayer() {
        return (ViewGroup)findViewById(R.id.actionbar_button_layer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu item ids index MENU_ID_MAP; unhandled commands go to super.
        PopupCommand cmd = EditorActivity.MENU_ID_MAP[item.getItemId()];
        if (this.doCommand(cmd)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/********************************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();
		CmLog.debug("EditorActivity.onResume");
		// Errors count as during editing again, and the activity registers as current.
		_errorListener.onResume();

		UiCurrentActivityManager.getInstance().registerActivity(this);

		// Stops here when the window controller is gone.
		if(_editorWindow == null) return;
		// Refreshes FX notifications, the detail window button and fragment requests queued while
		// paused.
		_fxmanager.updateNotify();
		updateDetailAndViewModeButton();
		processFragmentStateRequests();
		// ページ描画
		NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			NtPageController pageController = noteController.getCurrentPage();
			if (pageController != null) {
				pageController.updateSprite(ControllerContext.MediaType.MEDIATYPE_NONE);
			}
		}

		// Collaboration and uploads get the current online state on every resume.
		if (NsCollaboManager.getInstance() != null) {
			Context context = CmUtils.getApplicationContext();
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				boolean isOnline = (info != null && info.isConnected());
				NsCollaboManager.getInstance().didChangeConnectionMode(isOnline);

				MediaUploadManager manager = MediaUploadManager.SharedInstance();
				if (manager != null)
					manager.didChangeConnectionMode(isOnline);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		CmLog.debug("EditorActivity.onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CmLog.debug("EditorActivity.onRestart");
		// Redraws the retained viewport on restart.
		if (_rootView != null) {
			_rootView.setNeedsDisplay();
		}
	}

	/**
	 * Releases what onCreate registered: listeners, receiver, controllers and views. Also called
	 * on an earlier instance when a second one is created.
	 */
	private void execDestroy() {
		NtMazecImsManager.getInstance().onNAEditorActivityExecDestory();

		AmvFullscreenActivity.Companion.close();

		final UnTextEditUserInfoView userInfoView = this.getUnTextEditUserInfoView();
		if (null != userInfoView) {
			userInfoView.clearPopupInfos();
		}
		// Feature and viewport listeners come off before the window controller is detached.
		if(_featureChangedEventHandler!=null){
			NtFeatureManager.getInstance().removeFeatureChangedEventListener(_featureChangedEventHandler);
			_featureChangedEventHandler = null;
		}
		final NtNoteController ctrl = this.getMainSheet();
		if (null != ctrl) {
			ctrl.onViewportSizeChangedEventListener.remove(_onViewportSizeChangedHandler);
			_onViewportSizeChangedHandler = null;
		}

		// References to views and fragments are dropped.
		_documentEditor = null;
		_menu = null;
		_hover=null;
		_playerBar = null;
		_playlist = null;

		detachEditorWindowController();
		if(_historyBarDriver!=null){
			_historyBarDriver.dispose();
			_historyBarDriver=null;
		}
		if(_dungeonMap!=null){
			_dungeonMap.unbind();
			_dungeonMap=null;
		}

		if (_scrollButtonManager != null) {
			_scrollButtonManager.unbind();
			_scrollButtonManager = null;
		}
		detachViewport();
		detachTextCursorView();
		// The soft-input view is retained before detaching, so a recreated activity can attach it
		// again.
		RetainData.setViewForSoftInput( _viewForSoftInput );
		detachViewForSoftInput();

		// mainActivityの状態は残し、自分自身がインスタンスだった場合解除する
		if ( _instance == this ) {
			// _instance is cleared only if it still points to this activity.
			_instance = null;
		}
		resetBtnOnClickListeners();

		// User-default listeners added by initControls are removed.
		NtUserDefaults uds = NtUserDefaults.getInstance();
		uds.removeOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);
		uds.removeOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);

		_errorListener.onDestroy();
		removeCollaboModeBarListeners();

		// The receiver is unregistered once and the field cleared.
		if(m_connectivityActionReceiver != null)
		{
			unregisterReceiver(m_connectivityActionReceiver);
			m_connectivityActionReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CmLog.debug("EditorActivity.onDestroy");
		// The IMS manager is told before execDestroy runs.
		NtMazecImsManager.getInstance().onDestroyEditorActivity(this);
		execDestroy();
	}

	void detachEditorWindowController() {
		// Unhooks page change and link-jump listeners from the sheet, destroys the list fragments'
		// state and detaches the controller from this activity, then nulls it so getDocument
		// returns null.
		if(_editorWindow != null) {
			NtNoteController ctrl = this.getMainSheet();
			if ( null != ctrl ) {
				ctrl.onPageChangedEventListener.remove(this);
				if(_linkJumpChangeListener!=null) {
					ctrl.getLinkJumpManager().removeListener(_linkJumpChangeListener);
					_linkJumpChangeListener.dispose();
					_linkJumpChangeListener = null;
				}
			}
			// Disposes the listener even when no sheet was found to remove it from.
			if(_linkJumpChangeListener!=null) {
				_linkJumpChangeListener.dispose();
				_linkJumpChangeListener = null;
			}
			if(_pageList!=null){
				_pageList.destroy();
			}
			if(_jumpList!=null){
				_jumpList.destroy();
			}
			// The controller stops referring to this activity.
			_editorWindow.detachView(this);
			_editorWindow = null;
		}
	}

	void detachViewport() {
		// ビューをルートビューから外す.
		if ( null != _rootView ) {
			// The PaintResponse listener comes off with the viewport, and the page-turn mediator
			// is cleared.
			NtUserDefaults uds = NtUserDefaults.getInstance();
			uds.removeOnChangeListener("PaintResponse", _paintResponseChangedListener);
			RelativeLayout parent = (RelativeLayout)_rootView.getParent();
			if ( null != parent ) {
				parent.removeView(_rootView);
			}
			_rootView.setTurnOverMediator(null);
			_rootView = null;
		}
	}
	void detachTextCursorView() {
		// All three cursors share one parent, taken from the insertion cursor.
		if ( null != _textCursors ) {
			ViewGroup parent = (ViewGroup)_textCursors._ins.getParent();
			parent.removeView(_textCursors._ins);
			parent.removeView(_textCursors._selL);
			parent.removeView(_textCursors._selR);
			_textCursors = null;
		}
	}
    /**
     * Created by initJumpList, disposed by detachEditorWindowController.
     */
    private LinkJumpChangeListener _linkJumpChangeListener = null;

    /**
     * Callback form of activity results: the pending one is held in _onActivityResults and
     * delivered by _onActivityResult for codes that onActivityResult does not handle itself.
     */
    @Deprecated
    static public abstract class OnActivityResult {
		/**
		 * Runs a command on the current window controller's command manager.
		 */
		protected void execCommand(NtCommand cmd, CmContext context) {
			NtEditorWindowController.getInstance().getCommandManager().execCommand( cmd, context );
		}
		abstract public void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
	}

	/**
	 * The one pending callback; each openActivity call replaces or clears it.
	 */
	private OnActivityResult _onActivityResults = null;  //一時的な

	public void
	openActivity(RequestCode requestCode, Intent homeIntent)
	{
		// Clears any pending callback so the result goes through onActivityResult's switch; launch
		// failures are logged.
		_onActivityResults = null;
		try {
			startActivityForResult(homeIntent, requestCode.intValue());
		}
		catch (Throwable e) {
			CmLog.error(e, "cannot start activity.");
		}
	}

	@Deprecated
	public void openActivity(RequestCode requestCode, Intent homeIntent, OnActivityResult onResult) {
		// Sets the callback, then launches; a launch error propagates.
		_onActivityResults = onResult;
		startActivityForResult(homeIntent, requestCode.intValue());
	}

	@Deprecated
	public void openActivity(final RequestCode requestCode, final PendingIntent homeIntent, final OnActivityResult onResult) throws IntentSender.SendIntentException {
		_onActivityResults = onResult;
		// The PendingIntent is sent with an empty fill-in intent and no flag changes.
		Intent fillInIntent = new Intent();
		startIntentSenderForResult(homeIntent.getIntentSender(), requestCode.intValue(), fillInIntent, 0, 0, 0);
	}

    /**
     * Registers as current activity again, since activity results arrive before onResume, then
     * delivers to and clears the pending callback.
     */
    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		UiCurrentActivityManager.getInstance().registerActivity(this);

		if(_onActivityResults!=null){
			_onActivityResults.onActivityResult(RequestCode.valueOf(requestCode), resultCode, data);
			_onActivityResults = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// collabo mode
	private NsCollaboModeViewBase mCollaboModeBar = null;
    /**
     * The 20 dp gap between the collabo bar and the detail window button;
     * onCollaboModeBarWidthChanged uses the same literal.
     */
    private final int SPACE_BETWEEN_COLLABOBAR_AND_DETAILWINBTN=20;
    private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;

	/**
	 * Looks the fragment up by tag once. The cast depends on screen size: a bar on tablets, a
	 * dialog on phones.
	 */
	@Override
	public NsCollaboModeViewBase getCollaboModeBar() {
		if (mCollaboModeBar == null) {
			if (CmUtils.isTabletSize(this)) {
				mCollaboModeBar = (NsCollaboModeBar)getSupportFragmentManager().findFragmentByTag("CollaboModeBar");
			} else {
				mCollaboModeBar = (NsCollaboModeDialog)getSupportFragmentManager().findFragmentByTag("CollaboModeBar");
			}
		}
	    return mCollaboModeBar;
	}

	/**
	 * Creates the fragment if absent: tablets add an NsCollaboModeBar and hook its width listener,
	 * phones add a dialog. Only tablets show it here.
	 */
	@Override
	public void openCollaboModeBar() {
		if (getCollaboModeBar() == null) {
			// Open CollaboModeBar
			if (CmUtils.isTabletSize(this)) {
				mCollaboModeBar = new NsCollaboModeBar();
				getSupportFragmentManager().beginTransaction().add(R.id.collabobar_layer, mCollaboModeBar, "CollaboModeBar").commit();
				setCollaboModeBarListeners(); 
			} else {
				mCollaboModeBar = new NsCollaboModeDialog();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				getSupportFragmentManager().beginTransaction().add(R.id.collabo_mode_dialog_layer, mCollaboModeBar, "CollaboModeBar").commit();
				transaction.hide(mCollaboModeBar);
				transaction.commit();
			}
		}
		
		if (CmUtils.isTabletSize(this)) {
			showFragment(mCollaboModeBar);
			mCollaboModeBar.show();
		}
	}

	/**
	 * After a configuration change the restored fragment may be the form for the other screen
	 * size. It is removed at once and false is returned, which initControls treats as a reason to
	 * return to the cabinet.
	 */
	public boolean checkCollaboModeBar() {
	    FragmentManager fm = getSupportFragmentManager();
	    NsCollaboModeViewBase collaboModeBar = (NsCollaboModeViewBase)fm.findFragmentByTag("CollaboModeBar");
	    if(collaboModeBar != null){
	    	FragmentTransaction ft = fm.beginTransaction();
	    	boolean isTablet = CmUtils.isTabletSize(this);
	    	boolean removeFlg = false;

	    	// タブレットの時
	    	if(isTablet){
	    		// dialogだった時はremove
	    		if(collaboModeBar instanceof NsCollaboModeDialog){
	    			removeFlg = true;
	    		}
	    		// スマホの時
	    	}else{
	    		// collabomodeBarだった時はremove
	    		if(collaboModeBar instanceof NsCollaboModeBar){
	    			removeFlg = true;
	    		}
	    	}
	    	if(removeFlg){
	    		ft.remove(collaboModeBar).commit();
	    		fm.executePendingTransactions();
	    		return false;
	    	}
	    }
	    return true;
	}

	/**
	 * Shifts the detail window button by 20 dp plus the bar width, and sets the main view, right
	 * hit area and hover padding to the width. Width 300 px at density 2 gives a 340 px button
	 * margin.
	 */
	private void onCollaboModeBarWidthChanged(int width) {
		// Set detail window button margin
		View detailbtn = findViewById(R.id.editor_bottombar_dwindow);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)detailbtn.getLayoutParams();
		int rightMargin = (int)CmUtils.dipToPx(20) + width;
		if (rightMargin != lp.rightMargin) {
			lp.rightMargin = rightMargin;
			detailbtn.setLayoutParams(lp);
			detailbtn.requestLayout();	
		}
		// set hover
		if (_hover != null) {
			_hover.collaboModeBarWidthChanged(width);
		}
		// set main view
		View main = findViewById(R.id.main);
		FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)main.getLayoutParams();
		if (frameLayoutParams != null) frameLayoutParams.rightMargin = width;
		if (main != null) main.requestLayout();
		// set right_hitarea
		ImageView hitArea = (ImageView) findViewById(R.id.right_hitarea);
		if (hitArea != null) {
			FrameLayout.LayoutParams hitareaFrameLayoutParams = (FrameLayout.LayoutParams)hitArea.getLayoutParams();
			if (hitareaFrameLayoutParams != null) {
				hitareaFrameLayoutParams.rightMargin = width;
				hitArea.requestLayout();
			}
		}

		// set collabo mode margin
		if (_hover != null) {
			_hover.updatePaddingRight(width);	
		}
	}

	/**
	 * Tablet only and added once: a non-null width listener means it is already registered.
	 */
	private void setCollaboModeBarListeners() {
		if (CmUtils.isTabletSize(this)) {
			if (getCollaboModeBar() != null && mCollaboModeBarWidthChanged == null) {
				mCollaboModeBarWidthChanged = new NsCollaboModeViewBase.ICollaboModeBarWidthChanged() {
					@Override
					public void onWidthChanged(int width) {
						onCollaboModeBarWidthChanged(width);
					}
				};
				mCollaboModeBar.addStateChangedListener(mCollaboModeBarWidthChanged);
			}
		}
	}

	/**
	 * Removes the width listener added by setCollaboModeBarListeners.
	 */
	private void removeCollaboModeBarListeners() {
		if (CmUtils.isTabletSize(this)) {
			if (mCollaboModeBarWidthChanged != null) {
				mCollaboModeBar.removeStateChangedListener(mCollaboModeBarWidthChanged);
				mCollaboModeBarWidthChanged = null;
			}
		}
	}

	@Override
	public void closeCollaboModeBar() {
		// Nothing to close when the fragment is missing or detached; phones keep the dialog as it
		// is.
		if (getCollaboModeBar() == null || mCollaboModeBar.getActivity() == null) return;
		
		if (CmUtils.isTabletSize(this)) {
			mCollaboModeBar.hide();
			hideFragment(mCollaboModeBar);
		} 
	}

	/**
	 * Visible only when the bars are shown, the detail window is closed, CMD_DETAIL_WINDOW is
	 * enabled (or no manager exists yet) and the setting is on.
	 */
	private void updateDetailAndViewModeButton(boolean isShowBars) {
		NtCommandManager commandManager = null;
		if (_editorWindow != null) commandManager = _editorWindow.getCommandManager();
		
		boolean visible =   isShowBars
						  && !isDetailWindowOpen()
						  && (commandManager == null || commandManager.isCommandEnabled(NtCommand.CMD_DETAIL_WINDOW))
						  && NtUserDefaults.getInstance().getBoolValue("MMJDetailWindowButtonVisible", false);
		
		View button = findViewById(R.id.editor_bottombar_dwindow);
		if (button != null) button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void updateDetailAndViewModeButton() {
		updateDetailAndViewModeButton(isShowEditorBars());
	}

	/**
	 * Converts the window point into the action bar's coordinates and tests it against the bar's
	 * bounds; a hidden bar never contains it.
	 */
	@Override
	public boolean containsInEditorBars(PointF point) {
		FragmentManager fm = getSupportFragmentManager();
		ActionBar actionBar = fm != null ? (ActionBar)fm.findFragmentById(R.id.actionbar) : null;
		if (actionBar != null && actionBar.isVisible()) {
			RectF rect = new RectF(0, 0, actionBar.getView().getWidth(), actionBar.getView().getHeight());
			point = CmUtils.transformPoint(point, null, actionBar.getView());
			if (rect.contains(point.x, point.y)) return true;
		}
		
		return false;
	}

	/**
	 * Same test for the collabo bar.
	 */
	@Override
	public boolean containsInCollaboModeBar(PointF point) {
		NsCollaboModeViewBase collaboModeBar = getCollaboModeBar();
		if (collaboModeBar != null && collaboModeBar.isVisible()) {
			RectF rect = new RectF(0, 0, collaboModeBar.getView().getWidth(), collaboModeBar.getView().getHeight());
			point = CmUtils.transformPoint(point, null, collaboModeBar.getView());
			if (rect.contains(point.x, point.y)) return true;
		}
		
		return false;
	}

	@Override
	public boolean isShowEditorBars() {
		return _actionBarShown;
	}

	/**
	 * The top margin is the bar height minus 5 px: 120 gives 115, and hidden bars give −5.
	 */
	private void adjustEditingArea(int topAppBarHeight) {
		ViewGroup editingAreaRoot = (ViewGroup)findViewById(R.id.editing_area_root);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)editingAreaRoot.getLayoutParams();
		lp.topMargin = topAppBarHeight - 5;
		editingAreaRoot.requestLayout();
		DetailWindow detailWindow = getDetailWindow();
		if (detailWindow != null && !detailWindow.isHidden()) detailWindow.updateMarginHandlePosition();
	}

	@Override
	public void hideEditorBars() {
		// Does nothing while the editing area is GONE, as on the error screen.
		View v = findViewById(R.id.editing_area_root);
		if (v != null && v.getVisibility() == View.GONE) return;
		
		adjustEditingArea(0);

		setScrollButtonsCondition(ScrollButtonManager.COND_SHOWNAVIBAR, false);
		NtNoteController noteController = getMainSheet();
		// Text mode keeps the status bar.
		boolean isTextMode = (noteController != null && noteController.getNoteMode() == NtNoteController.NoteMode.TEXT);
		if (!isTextMode) {  // text mode does not hide the status bar
			hideStatusBar();
		}
		_hover.showShowBarBtn();
		hideFragment((ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar));
		// _actionBarShown changes before the updates below, which read isShowEditorBars.
		_actionBarShown = false;

		setVisiblePageListTab(false);
		updateDetailAndViewModeButton(false);
		
		_searchTextBar.updatePosition(false, 0);
		
		NsCollaboModeViewBase collaboModeBar = mCollaboModeBar;
		if(collaboModeBar != null){
			collaboModeBar.hide();
		}
		updatePersonalModeInfoPosition();
		updateEditLayerInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
		
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	@Override
	public void showEditorBars() {
		setScrollButtonsCondition(ScrollButtonManager.COND_SHOWNAVIBAR, true);
		showStatusBar();
		_hover.hideShowBarBtn();
		showFragment((ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar));
		_actionBarShown = true;

		// The height is read after the bar fragment is shown and used for the editing area margin.
		int actionBarHeight = getTopAppBarHeight();

		setVisiblePageListTab(true);
		updateDetailAndViewModeButton(true);
		
		_searchTextBar.updatePosition(true, 0);
		
		NsCollaboModeViewBase collaboModeBar = mCollaboModeBar;
		if(collaboModeBar != null){
			collaboModeBar.show();
		}

		adjustEditingArea(actionBarHeight);
		
		updatePersonalModeInfoPosition();
		updateEditLayerInfoPosition();
		updateScoreInfoViewPosition();
		updateOfflineEditModeInfoPosition();
		
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	/**
	 * Repositions the search bar, info views, hint help and editing area for the new bar height.
	 */
	private void onTopAppBarHeightChanged(ActionBar.StatusChangedEventArg e) {
		updateSearchTextBarPosition();

		// The new height comes with the event.
		int actionBarHeight = e.getHeight();

		getPlaylist();
		editLayerInfoResetMargin();
		personalModeInfoResetMargin();
		updateScoreInfoViewPosition();
		offlineEditModeInfoResetMargin();
		
		_fxmanager.updateHintHelp();
		adjustEditingArea(actionBarHeight);
	}

    private Runnable _historyBarHeightChangedRunnable = null;
	@Override
	public void onHistoryBarHeightChanged() {
		// One runnable is created and reused; it is posted rather than run inline.
		if (_historyBarHeightChangedRunnable == null) {
			_historyBarHeightChangedRunnable = new Runnable() {
				@Override
				public void run() {
					// With the bars hidden only the search bar is repositioned.
					if (_actionBarShown) {
						ActionBar actionBar = (ActionBar)getSupportFragmentManager().findFragmentById(R.id.actionbar);
						View actionBarView = actionBar != null ? actionBar.getView() : null;
						if (actionBarView != null) {
							int topAppBarHeight = actionBarView.getHeight();
							adjustEditingArea(topAppBarHeight);
							editLayerInfoResetMargin();
							personalModeInfoResetMargin();
							updateScoreInfoViewPosition();
							offlineEditModeInfoResetMargin();
						}
						_fxmanager.updateHintHelp();
					}
					updateSearchTextBarPosition();
                }
			};
		}

		CmTaskManager.getInstance().safeRunOnUIThreadAsync(_historyBarHeightChangedRunnable, 0);
	}

	/**
	 * The deadline view moves with the bottom bar.
	 */
	@Override
	public void hideBottomBar() {
		hideFragment(getSupportFragmentManager().findFragmentById(R.id.bottombar));
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}
	@Override
	public void showBottomBar() {
		showFragment(getSupportFragmentManager().findFragmentById(R.id.bottombar));
		if (_deadlineInfoView != null) _deadlineInfoView.updatePosition(this);
	}

	/**
	 * Does nothing when there is no zoom bar.
	 */
	public void hideZoomBar() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("ZoomBar");
		if(f != null) {
			hideFragment(f);
		}
		return;
	}

	/**
	 * Returns the existing ZoomBar or adds a new one, hidden, to R.id.main.
	 */
	public ZoomBar createZoomBar() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("ZoomBar");
		ZoomBar zoomBar = (ZoomBar)f;
		if(f == null) {
			zoomBar = new ZoomBar();
			fm
			.beginTransaction()
			.add(R.id.main,zoomBar,"ZoomBar")
			.hide(zoomBar)
			.commit();
		}
		return zoomBar;
	}
	/**
	 * Removes the zoom bar if present.
	 */
	public void destroyZoomBar() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment zoomBar = fm.findFragmentByTag("ZoomBar");
		if(zoomBar != null) fm.beginTransaction().remove(zoomBar).commit();
	}

	/**
	 * The show flag only picks the transition; an existing floater is shown either way.
	 */
	public void showCommandFloater(boolean show) {
		Fragment f = getSupportFragmentManager().findFragmentByTag("CommandFloater");
		if(f != null) {
			showFragment(f, show ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE );
		}
		return;
		
	}
	public void hideCommandFloater() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("CommandFloater");
		if(f != null) {
			hideFragment(f);
		}
		return;
	}
	/**
	 * Same pattern as createZoomBar for the command floater.
	 */
	public CommandFloater createCommandFloater() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("CommandFloater");
		CommandFloater commandFloater = (CommandFloater)f;
		if(f == null) {
			commandFloater = new CommandFloater();
			fm
			.beginTransaction()
			.add(R.id.main,commandFloater,"CommandFloater")
			.hide(commandFloater)
			.commit();
		}
		return commandFloater;
	}
	/**
	 * Removes the command floater if present.
	 */
	public void destroyCommandFloater() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment commandFloater = fm.findFragmentByTag("CommandFloater");
		if(commandFloater != null) fm.beginTransaction().remove(commandFloater).commit();
	}

	// ************************************************************
	//  Fragment Management In ActivityState
	// ************************************************************
	public void showFragment(Fragment frag) {
		showFragment(frag, FragmentTransaction.TRANSIT_NONE);
	}
	/**
	 * After onSaveInstanceState the request is queued as state 0 instead of being committed.
	 */
	void showFragment(Fragment frag, int transit) {
		if (_fragmentSaved == true) {
			requestFragmentState(frag, 0);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.show(frag);
			transaction.setTransition(transit);
			transaction.commit();
		}
	}

	/**
	 * state uses View visibility constants; other values do nothing.
	 */
	void setFragmentState(Fragment frag, int state) {
		switch (state) {
		case View.VISIBLE:
			showFragment(frag);
			break;
		case View.INVISIBLE:
			hideFragment(frag);
			break;
		case View.GONE:
			goneFragment(frag);
			break;
		}
	}

    /**
     * After saving, queued as 4; otherwise hidden with no transition.
     */
    public void hideFragment(Fragment frag) {
        if (_fragmentSaved == true) {
            requestFragmentState(frag, 4);
        } else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(frag);
			transaction.setTransition(0);
			transaction.commit();
		}
    }
	/**
	 * Commits the same hide as hideFragment; only the queued state (8) differs, which matters when
	 * it is replayed through setFragmentState.
	 */
	void goneFragment(Fragment frag) {
		if (_fragmentSaved == true) {
            requestFragmentState(frag, 8);
        } else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.hide(frag);
			transaction.setTransition(0);
			transaction.commit();
		}		
	}

	/**
	 * Tagged fragments are keyed by tag, others by id; processFragmentStateRequests finds them the
	 * same way.
	 */
	private void requestFragmentState(Fragment frag, int state) {
		String tag = frag.getTag();
		if (tag != null && tag.length() > 0) {
			_fragmentStateRequestByTag.put(tag, state);
		} else {
			_fragmentStateRequestById.put(frag.getId(), state);
		}
	}
}
