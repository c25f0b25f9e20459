package com.zenvitec.nt;
import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.PaperSelect;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.flip.UnFlipUnitContainerExtender;
import com.zenvitec.un.sound.UnSoundUnitContainerExtender;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener
{
	private INtEditor _editorPage;

	@Override
	public boolean performCommand(NtCommand command, CmContext options)
	{
		CmLog.info("MMJNtEditorWindowController : " + command);

		boolean processed = true;

		switch (command) {
			case CMD_TOOLS:
			{
				break;
			}

			case CMD_SET_NOTEMODE:
			{
				final NtNoteController.NoteMode mode = (NtNoteController.NoteMode)options.getExtData("index");
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager = ((EditorActivity)editor.getActivity()).getFxmanager();
					if (mode == NtNoteController.NoteMode.VIEW) {
						fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_VIEW);
					} else if (mode == NtNoteController.NoteMode.PEN) {
						fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_PEN);
					}
				}
				// ドキュメント側にも処理させる
				processed = false;
				break;
			}

			case CMD_PAPER_SETTING:
			{
				paperSettings();
				break;
			}

			case CMD_PAPER_SIZE_SETTING:
			{
				paperSizeSettings();
				break;
			}

			case CMD_PAPER_BACK_SETTING:
			{
				paperBackSettings();
				break;
			}

			case CMD_COVER_SELECT_AND_INSERT:
			{
				coverSelectAndInsert();
				break;
			}

			case CMD_PAPER_SIZE_SETTING_DONE:
			{
				paperSizeSettingsDone((PaperSelect)options.getExtData("PaperSizeSettings"));
				break;
			}

			case CMD_PAPER_BACK_SETTING_DONE:
			{
				paperBackSettingsDone((UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam"));
				break;
			}

			case CMD_COVER_SELECT_AND_INSERT_DONE:
			{
				coverSelectAndInsertDone((UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam"), options);
				break;
			}

			case CMD_DOCUMENT_SETTING:
			{
				documentSettings();
				break;
			}

			case CMD_DOCUMENT_SETTING_DONE:
			{
				documentSettingsDone((DocumentSettings)options.getExtData(DocumentSettings.TAG));
				break;
			}

			case CMD_DOCUMENT_SETTING2:
			{
				documentSettings2();
				break;
			}

			case CMD_DOCUMENT_SETTING2_DONE:
			{
				documentSettings2Done((DocumentSettings2)options.getExtData(DocumentSettings2.TAG));
				break;
			}

			case CMD_NOTETEMPLATE_SETTING:
			{
				noteTemplateSettings();
				break;
			}

			case CMD_SYSTEM_OPTION:
			{
				systemOption();
				break;
			}

			case CMD_LASERPOINTER_STYLE:
			{
				laserPointerStyle();
				break;
			}

			case CMD_CLOSE_DOCUMENT:
			{
				handleCloseDocument();
				break;
			}

			case CMD_NEW_DOCUMENT:
			{
				handleNewDocument(options);
				break;
			}

			case CMD_NEW_DOCUMENT_SELECT_PAPER:
			{
				handleNewDocumentSelectDoc(options);
				break;
			}

			case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
			{
				handleCreateDocumentFromDocumentTemplate(options);
				break;
			}

			case CMD_OPEN_DOCID:
			{
				handleOpenDocumentByID(options);
				break;
			}

			case CMD_COPY_CURRENT_DOC:
			{
				handleCopyCurrentNote(options);
				break;
			}

			case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
			{
				handleNewDocTemplateFromCurrent(options);
				break;
			}

			case CMD_PUTIN_PARTS:
			{
				handlePutInParts(options);
				break;
			}

			case CMD_PUTIN_SHAPE:
			{
				handlePutInShape(options);
				break;
			}

			case CMD_SELECT_PHOTOLIBRARY:
			{
				handleSelectPhotoLibrary(options);
				break;
			}

			case CMD_SELECT_IMAGE_PAPERBACKGROUND:
			{
				break;
			}

			case CMD_TAKE_A_PICTURE:
			{
				handleTakeAPicture(options);
				break;
			}

			case CMD_QR_CODE_READER:
			{
				// This case reads _editorPage directly instead of calling getEditorDelegate, and
				// does nothing when no editor page is attached.
				final INtEditor editor = _editorPage;
				if (editor != null) editor.qrCodeReader(true);
				break;
			}

			case CMD_READ_WEBPAGE:
			{
				handleReadWebPage(options);
				break;
			}

			case CMD_PAPER_SELECT:
			{
				handlePaperSelect(options, R.string.Menu_Paper_Prop);
				break;
			}

			case CMD_APPLY_SHEETTEMPLATE:
			{
				handleApplySheetTemplate(options);
				break;
			}

			case CMD_SELECTFORM_NEW_PAGE:
			{
				// Options may arrive null, so a fresh context is created before sheetChangeType is
				// stored. The paper-select dialog then opens in add-page mode.
				if (options == null) {
					options = new CmContext();
				}
				options.setExtData("sheetChangeType", LibrarySheetViewDialog.SheetChangeType.AddPage);
				handlePaperSelect(options, R.string.PaperSelect_Title);
				// OR-ing true keeps processed true, so this command is never forwarded to the
				// document.
				processed |= true;
				break;
			}

			case CMD_SELECTDOC_NEW_PAGE:
			{
				handleSelectDocNewPage(options);
				break;
			}

			case CMD_IMPORT_DOCUMENT:
			{
				// Each import or save case below checks the storage permission, requests it if
				// missing, and then checks again. The action runs only if the permission is
				// already held at the second check. The request result arrives later, so a
				// first-time grant does not run the action in this call.
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					// Each request code (6, 7, 27, 15, 16, 17) is distinct. The permission result
					// callback can then tell which command asked for the permission.
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 6);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertDocument(options);
				}
				break;
			}

			case CMD_IMPORT_PDF:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 7);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertPdf(options);
				}
				break;
			}

			case CMD_IMPORT_AUDIO:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 27);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					handleInsertAudio(options);
				}
				break;
			}

			case CMD_EXPORT_POISONOUS_MUSHROOM_EXEC:
			{
				handleExportPoisonousMushroom(options);
				break;
			}

			case CMD_SAVE_ALBUM_SELECTION:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 15);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumSelection(options);
				}
				break;
			}

			case CMD_SAVE_ALBUM_THISPAGE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 16);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumThisPage(options);
				}
				break;
			}

			case CMD_SAVE_ALBUM_ALLPAGE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 17);
				}
				if (CmUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					handleSaveAlbumAll(options);
				}
				break;
			}

			case CMD_TOGGLE_IME_AND_MAZEC:
			{
				NtMazecImsManager.toggleImeAndMazec();
				break;
			}

			case CMD_EDIT_CONVERTTEXT_TOFONT:
			{
				// When the text-line extract setting is on, the conversion uses the line-based
				// type; otherwise it uses the "All" variant of the same direction.
				if (TextLineExtractorManager.isUseTextLineExtractSetting()) {
					handleConvertText(TextLineExtractType.ToFont);
				} else {
					handleConvertText(TextLineExtractType.ToFontAll);
				}
				break;
			}

			case CMD_EDIT_CONVERTTEXT_TOSTROKE:
			{
				if (TextLineExtractorManager.isUseTextLineExtractSetting()) {
					handleConvertText(TextLineExtractType.ToStroke);
				} else {
					handleConvertText(TextLineExtractType.ToStrokeAll);
				}
				break;
			}

			case CMD_TEXTUNIT_COMBINE:
			{
				UnTextUnit.commandTextUnitCombine();
				break;
			}

			case CMD_COLLABO_NEW_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewDocument(false);
				break;
			}

			case CMD_COLLABO_NEW_DOCUMENT_FOR_STUDENT:
			{
				// The student variant makes the same call as CMD_COLLABO_NEW_DOCUMENT.
				NsCollaboCommand.handleCollaboNewDocument(false);
				break;
			}

			case CMD_COLLABO_DISTRIBUTE:
			{
				NsCollaboCommand.handleCollaboDistribute(false, getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
			{
				NsCollaboCommand.handleCollaboDistributeByApplication(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
			{
				NsCollaboCommand.handleCollaboDistributeUrlByApplication(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_DISTRIBUTE_BY_FILE:
			{
				NsCollaboCommand.handleCollaboDistributeByFile(getCurrentActivity());
				break;
			}

			case CMD_COLLABO_BECOME_PRESENTER:
			{
				NsCollaboCommand.handleCollaboBecomePresenter();
				break;
			}

			case CMD_COLLABO_RESIGN_PRESENTER:
			{
				NsCollaboCommand.handleCollaboResignPresenter();
				break;
			}

			case CMD_COLLABO_BECOME_CLERK:
			{
				NsCollaboCommand.handleCollaboBecomeClerk();
				break;
			}

			case CMD_COLLABO_RESIGN_CLERK:
			{
				NsCollaboCommand.handleCollaboResignClerk();
				break;
			}

			case CMD_COLLABO_MANAGE_MEMBER:
			{
				NsCollaboCommand.handleCollaboManageMember();
				break;
			}

			case CMD_COLLABO_ROOM_EDIT:
			{
				NsShareViewCommand.handleCollaboRoomEdit();
				break;
			}

			case CMD_COLLABO_SETTINGS:
			{
				NsCollaboCommand.handleCollaboSettings();
				break;
			}

			case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewNormalDocument(false,getCurrentActivity());
				break;
			}

			case CMD_COLLABO_NEW_COLLABO_DOCUMENT:
			{
				NsCollaboCommand.handleCollaboNewNormalDocument(true,getCurrentActivity());
				break;
			}

			case CMD_COLLABO_RECEIVE_ALL_DATA:
			{
				NsCollaboCommand.handleCollaboReceiveAllData();
				break;
			}

			case CMD_COLLABO_DISABLE_WRITE_ACCESS:
			{
				NsCollaboCommand.handleCollaboDisableWriteAccess();
				break;
			}

			case CMD_COLLABO_ENABLE_WRITE_ACCESS:
			{
				NsCollaboCommand.handleCollaboEnableWriteAccess();
				break;
			}

			case CMD_COLLABO_SERVICEINFO:
			{
				NsCollaboCommand.handleCollaboServiceInfo();
				break;
			}

			case CMD_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER:
			{
				NsCollaboCommand.handleCollaboUserListBecomePresenter();
				break;
			}

			case CMD_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER:
			{
				NsCollaboCommand.handleCollaboUserListResignPresenter();
				break;
			}

			case CMD_COLLABO_COMMAND_USE_SETTING:
			{
				NsCollaboCommand.handleCollaboCommandUseSetting();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_START:
			{
				ScSchoolCommand.handleStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_END:
			{
				ScSchoolCommand.handleEnd();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_RESTART:
			{
				ScSchoolCommand.handleReStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_PREVSTART:
			{
				ScSchoolCommand.handlePrevStart();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_SETTING:
			{
				ScSchoolCommand.handleDeadlineSetting();
				break;
			}

			case CMD_SCHOOL_DEADLINEMENU_LOGLIST:
			{
				ScSchoolCommand.handleDeadlineLogList();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_REPORT_BY_STUDENT:
			{
				ScSchoolCommand.handleReportByStudent();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_UNREPORT_BY_STUDENT:
			{
				ScSchoolCommand.handleUnReportByStudent();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_REPORT:
			{
				ScSchoolCommand.handleReport();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_UNREPORT:
			{
				ScSchoolCommand.handleUnReport();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_SCORE:
			{
				ScSchoolCommand.handleScore();
				break;
			}

			case CMD_SCHOOL_SCOREMENU_SCORELIST:
			{
				ScSchoolCommand.handleScoreList();
				break;
			}

			case CMD_SOUND_UNIT_ADD:
			{
				// Sound and flip units are added only after the note leaves its select-type mode,
				// through changeToSelectModeIfNoteSelectMode.
				changeToSelectModeIfNoteSelectMode();
				UnSoundUnitContainerExtender.handleAddSoundUnit(options);
				break;
			}

			case CMD_SOUND_UNIT_ADD_FROM_FILE:
			{
				changeToSelectModeIfNoteSelectMode();
				UnSoundUnitContainerExtender.handleAddSoundUnitFromFile(options);
				break;
			}

			case CMD_FLIP_UNIT_ADD:
			{
				changeToSelectModeIfNoteSelectMode();
				UnFlipUnitContainerExtender.handleAddFlipUnit(options);
				break;
			}

			case CMD_SCHOOL_PAGETYPE_NORMAL:
			{
				ScSchoolCommand.handleSchoolPageTypeNormal();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_USER:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalUser();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_GROUP:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalGroup();
				break;
			}

			case CMD_SCHOOL_PAGETYPE_PERSONAL_CLASS:
			{
				ScSchoolCommand.handleSchoolPageTypePersonalClass();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_COMMON:
			{
				ScSchoolCommand.handleSchoolEditLayerCommon();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_EDIT:
			{
				ScSchoolCommand.handleSchoolEditLayerEdit();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_PERSONAL:
			{
				ScSchoolCommand.handleSchoolEditLayerPersonal();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE:
			{
				ScSchoolCommand.handleSchoolEditLayerPersonalTemplate();
				break;
			}

			case CMD_SCHOOL_EDITLAYER_TEACHER_PERSONAL:
			{
				ScSchoolCommand.handleSchoolEditLayerTeacherPersonal();
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_ONLY:
			{
				ScSchoolCommand.handleSchoolPersonalMode(0);
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT:
			{
				ScSchoolCommand.handleSchoolPersonalMode(1);
				break;
			}

			case CMD_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT:
			{
				ScSchoolCommand.handleSchoolPersonalMode(2);
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_FREE:
			{
				ScSchoolCommand.handleSchoolTeacherModeFree();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_PRESENTER:
			{
				ScSchoolCommand.handleSchoolTeacherModePresenter();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_LOCK:
			{
				ScSchoolCommand.handleSchoolTeacherModeLock();
				break;
			}

			case CMD_SCHOOL_TEACHERMODE_MONITORING:
			{
				ScSchoolCommand.handleSchoolTeacherModeMonitoring();
				break;
			}

			case CMD_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER:
			{
				ScSchoolCommand.handleSchoolNewPageFromPersonalLayer();
				break;
			}

			case CMD_SCHOOL_MANAGE_CLASS_LIST:
			{
				ScSchoolCommand.handleSchoolManageClassList();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER:
			{
				ScSchoolCommand.handleSchoolUserListStartPersonalModeByUser();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP:
			{
				ScSchoolCommand.handleSchoolUserListStartPersonalModeByGroup();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByUser();
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER_INNR:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByUserWithContext(options);
				break;
			}

			case CMD_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP:
			{
				ScSchoolCommand.handleSchoolUserListStartFeaturedPersonalModeByGroup();
				break;
			}

			case CMD_SCHOOL_RESET_PERSONAL_STATUS:
			{
				ScSchoolCommand.handleSchoolResetPersonalStatus();
				break;
			}

			case CMD_SCHOOL_HIDE_STUDENT_NAME:
			{
				ScSchoolCommand.handleHideStudentName();
				break;
			}

			case CMD_SCHOOL_SHOW_STUDENT_NAME:
			{
				ScSchoolCommand.handleShowStudentName();
				break;
			}

			case CMD_SCHOOL_GROUPING_STUDENT:
			{
				ScSchoolCommand.handleGroupingStudentGroupMenuTapped(options);
				break;
			}

			case CMD_ADD_TEXTUNIT_FOR_LABEL:
			{
				if (options == null) {
					options = new CmContext();
				}
				handleAddTextUnitForLabel(options);
				processed |= true;
				break;
			}

			case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
			{
				NtAnytimeNotifyButton.openAdminWeb();
				break;
			}

			case CMD_OPEN_SHARE_CORDINATOR:
			{
				NtAnytimeNotifyButton.openShareCordinator();
				break;
			}

			case CMD_SHOW_OBJECT_INFO_VIEW:
			{
				handleShareObjectInfoView();
				break;
			}

			case CMD_LOOK_NOTIFY:
			case CMD_LOOK_MANUAL:
			case CMD_LOOK_SUPPORT:
			case CMD_LOOK_STORE:
			case CMD_LOOK_LEGAL_NOTICES:
			{
				NtAnytimeNotifyButton.handleCommandExec((EditorActivity)getCurrentActivity(), command);
				break;
			}

			case CMD_EXIT_FULLSCREEN:
			{
				showEditorBars();
				break;
			}

			// Entering fullscreen and hiding the bars share one path: close menus and side panels,
			// hide the bars, switch to laser mode, then zoom to the whole paper after a delay.
			case CMD_ENTER_FULLSCREEN:
			case CMD_HIDE_BAR:
			{
				cancelAllMenus();

				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				final NtEditorWindowController win = getInstance();
				// The jump list state is captured before its view is hidden below, because the
				// zoom decision at the end depends on whether it was active when the command
				// arrived.
				final boolean jumpListActive = activity.isJumpListActive();
				if(activity.getPageListViewStatus() == View.VISIBLE) {//PageListが開いていたらHideにする
					activity.setPageListViewStatus(View.INVISIBLE);
				}
				if(activity.getJumpListViewStatus() == View.VISIBLE){//JumpListが開いていたらHideにする。
					activity.setJumpListViewStatus(View.INVISIBLE);
				}
				activity.closeDetailWindow();//DetailWindowを閉じる
				activity.hidePlayerBar();
				activity.hideEditorBars();

				//校務支援のテキストモードなら一度ビューモードにしてからレーザーモードにする
				if(win.getMainSheet().getNoteModeForSchool() == NtNoteController.NoteMode.TEXT){

					// In school text mode, the note is switched to view mode first and only moved
					// to laser mode 500 ms later. The existing Japanese comment describes this
					// two-step change.
					CmContext context = new CmContext();
					context.setExtData("index", NtNoteController.NoteMode.VIEW);
					win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);

					//0.5秒後にレーザーモードへ切り替える
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									CmContext context = new CmContext();
									context.setExtData("index", NtNoteController.NoteMode.LASER);
									win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
								}
							});

						}
					};
					timer.schedule(task, 500 );
				}
				else {

					CmContext context = new CmContext();
					context.setExtData("index", NtNoteController.NoteMode.LASER);
					win.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, context);
				}

				//発表者がいる場合とジャンプリストを表示している場合はズームしない
				if( !NsCollaboManager.getInstance().existPresenter() && !jumpListActive){

					// The 500 ms delay matches the laser-mode timer in the text-mode branch, so
					// both delayed tasks are queued around the same time after the bars are
					// hidden.
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									CmContext context = new CmContext();
									win.getCommandManager().execCommand(NtCommand.CMD_ZOOM_ENTIRE_PAPER, context);
								}
							});

						}
					};
					timer.schedule(task, 500 );
				}
				break;
			}

			case CMD_HELP_MODE:
			{
				final EditorActivity activity = (EditorActivity)getCurrentActivity();
				activity.getFxmanager().launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
				break;
			}

			case CMD_SEND_TARGET_SERVICE_PRINTER: {

				// Each send-target case writes an operation log entry of the form "[ drive ] : [
				// path ] : title" before opening its dialog. getDocument() must be non-null here;
				// there is no guard. Printer uses log id 406, application uses 405, and WebDAV,
				// file and album share 407.
				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(406, infoStr);
				((EditorActivity) getCurrentActivity()).doCommand(PopupCommand.SENDWINDOW_PRINT);
				break;
				}

			case CMD_SEND_TARGET_SERVICE_WEBDAV:
				{

					final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
					//操作ログを出力
					final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
					final String docTitle = getDocument().getDocumentTitle();
					String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
					CabinetUserUtils.logOperation(407, infoStr);
					((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_WEBDAV, true);
					break;
				}
			case CMD_SEND_TARGET_SERVICE_APPLICATION: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(405, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_APPLICATION, true);

				break;
			}
			case CMD_SEND_TARGET_SERVICE_FILE: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(407, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_FILE, true);
				break;
			}
			case CMD_SEND_TARGET_SERVICE_ALBUM: {

				final String relPath = CabinetUtils.createAbsPath(getDocument().getDocumentTags());
				//操作ログを出力
				final String driveName = CabinetUtils.getDriveName(getDocument().getDriveID());
				final String docTitle = getDocument().getDocumentTitle();
				String infoStr = String.format("[ %s ] : [ %s ] : %s", driveName, relPath, docTitle);
				CabinetUserUtils.logOperation(407, infoStr);
				((EditorActivity) getCurrentActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM, true);
				break;
			}

			case CMD_VC_NAVIGATION:
			{
				handleVoiceNavigation(options);
				break;
			}

			case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
			{
				handlePlayAndShowPlayerBar();
				break;
			}

			case CMD_VC_SHOW_PLAYLIST:
			{
				getPlayerBar().handleTrackButtonTouchUp();
				break;
			}

			case CMD_VC_SHOW_WAVE_VIEW:
			{
				getPlayerBar().handleResizeButtonTouchUp();
				break;
			}

			case CMD_FORBIZ_LOGOUT:
			{
				handleLogout();
				break;
			}
			case CMD_FORBIZ_ACCOUNT:
			{
				// _editorPage is dereferenced without a null check here and in the next case.
				CsDigitalCabinetUserManager.showUserAccountBiz(_editorPage.getActivity());
				break;
			}
			case CMD_MMJID_ACCOUNT:
			{
				CsDigitalCabinetUserManager.showUserAccount(_editorPage.getActivity());
				break;
			}

			case CMD_PAGE_LIST_MODE_PAGE:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					//ページリストに切り替える
					if (editor.isPageMode() == false) {
						editor.changeToPageList();
					}
				}
				break;
			}

			case CMD_PAGE_LIST_MODE_JUMP:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					//ジャンプリストに切り替える
					if (editor.isPageMode() == true) {
						editor.changeToJumpList();
					}
				}
				break;
			}

			case CMD_SHAPE_PEN_MODECHANGE:
			{
				//図形ペンモードを切り替えてUserDefaultsに保存する
				final NtUserDefaults defaults = NtUserDefaults.getInstance();
				// The shape pen mode is a persisted boolean that is flipped on each call; it
				// defaults to false when unset.
				final boolean newmode = !defaults.getBoolValue("forSchoolShapePenMode", false);
				defaults.setValue("forSchoolShapePenMode", newmode);

				final NtCommandManager manager = getCommandManager();
				manager.selectCommand(NtCommand.CMD_SHAPE_PEN_MODECHANGE, 0);

				//登録されているペン設定を上書きコピーする
				final NtPenSettings settingItem = (NtPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtPenSettings");
				if(newmode){
					//図形ペン設定で上書きする
					final NtPenSettings shapePenSetting = NtShapePenSettings.getShapePenSettings();
					// Every registered pen slot is overwritten by index from the source settings,
					// so the source settings need at least getCount() pens.
					final int count = settingItem.getCount();
					for(int i =0 ; i < count ; i++){
						settingItem.updatePen(shapePenSetting.getPenAt(i), i);
					}
				}
				//マスターのペン設定で上書きする
				else{
					final NtPenSettings masterSetting = NtShapePenSettings.getMasterPenSettings();
					final int count = settingItem.getCount();
					for(int i =0 ; i < count ; i++){
						settingItem.updatePen(masterSetting.getPenAt(i), i);
					}
				}

				//現在のインデックスでペン設定の変更を伝播させる
				final int index = settingItem.getCurrentIndex();

				// The change is broadcast at the current pen index so the page's descendants
				// redraw with the replaced pen before the settings-changed command is selected.
				getMainSheet().getCurrentPage().broadcastEventToDescendent(new NtToolChangedContext(NtToolChangedContext.Kind.PenSettings, index),true);

				manager.selectCommand(NtCommand.CMD_PEN_SETTINGS_CHANGED, index);

				break;
			}

			case CMD_MIRRORED_SCREEN_OFF:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager =editor.getFxmanager();
					fxmanager.handleMirroredScreenOff();
				}
				break;
			}

			case CMD_MIRRORED_SCREEN_ON:
			{
				final INtEditor editor = getEditorDelegate();
				if (editor != null) {
					final FxManager fxmanager =editor.getFxmanager();
					fxmanager.handleMirroredScreenOn();
				}
				break;
			}

			//================================================================================
			//ビデオキャプチャ
			//================================================================================
			
			case CMD_VIDEO_SELECT_PHOTOLIBRARY:
			{
				handleSelectVideo(options);
				break;
			}
			
			case CMD_VIDEO_TAKE_A_VIDEO:
			{
				handleTakeAVideo(options);
				break;
			}
			
			case CMD_VIDEO_ADD_FROM_MEDIASERVER:
			{
				handleAddUnitFromServer(options);
				break;
			}
			
			case CMD_ADD_VIDEO_UNIT:
			{
				handleAddVideoUnit(options);
				break;
			}

			// getEditorDelegate() is called without a null check here.
			case CMD_DEBUG_MENU: {
				getEditorDelegate().showDebugMenu();
				break;
			}
			case CMD_DEBUG_DIALOG_TEST: {
				FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();

				// If a ShapeList dialog is already showing, the command is dropped so a second one
				// is not stacked on top.
				if (fragmentManager != null && null != fragmentManager.findFragmentByTag("ShapeList")) break;

				NtUserDefaults defaults = NtUserDefaults.getInstance();

				List<Integer> lineDash = defaults.getListValue("ShapeLineDash");
				List<Integer> lineColors = defaults.getListValue("ShapeLineColors");
				float lineAlpha = defaults.getFloatValue("ShapeLineAlpha", 1);
				float lineWidth = defaults.getFloatValue("ShapeLineWidth", 1);

				String fillType = defaults.getStringValue("ShapeFillType");
				List<Integer> fillColors = defaults.getListValue("ShapeFillColors");
				float fillAlpha = defaults.getFloatValue("ShapeFillAlpha", 1);

				String arrowType = defaults.getStringValue("ShapeArrowType");
				String arrowKind = defaults.getStringValue("ShapeArrowKinds");

				// A stored dash pattern selects the standard2 pen template; otherwise standard1 is
				// used.
				String templateId = "com.zenvitec.pen.builtin.standard1";
				if(lineDash != null) templateId = "com.zenvitec.pen.builtin.standard2";

				NtSystemPenSettings systemPenSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
				NtPenStyle penStyle = systemPenSettings.getPenTemplateById(templateId).getDefaultStyle();
				// When no line colors are stored, alpha and width reset to 1 and a single default
				// red is used, so the later non-null check always passes.
				if(lineColors == null) {
					lineAlpha = 1;
					lineWidth = 1;
					lineColors = new ArrayList<Integer>() {
						{
							add(Color.argb(255, 202, 56, 56));
						}
					};
				}
				if(lineColors != null){
					penStyle.setInkColors(lineColors);
					penStyle.setLineColor((Integer) penStyle.getInkColors().get(0));
					penStyle.inkType = "standard";
					penStyle.lineAlpha = lineAlpha;
					penStyle.lineWidth = lineWidth;
					penStyle.lineDash = lineDash;
				}

				if(fillColors == null) {
					fillAlpha = 1;
					fillColors = new ArrayList<Integer>(){
						{
							add(Color.argb(255, 255, 212, 212));
						}
					};
				}
				if(fillColors != null) {

					// Without a stored fill type, more than one fill color means a gradation and a
					// single color means a plain fill. For example, two colors give "gradation".
					if(fillType == null) {
						if (fillColors.size() > 1) fillType = "gradation";
						else fillType = "standard";
					}

					penStyle.fillType = fillType;
					penStyle.setFillColors(fillColors);
					penStyle.fillAlpha = fillAlpha;
				}
				penStyle.hasArrow = true;

				// With no stored arrow type, both the type and the kind fall back to defaults
				// together, even if a kind was stored.
				if(arrowType == null){
					arrowType = "none";
					arrowKind = "default";
				}
				if(arrowType != null){
					penStyle.arrowType = arrowType;
					penStyle.arrowKinds = arrowKind;
				}


				Bundle bundle = new Bundle();
				ShapeList shapeList = new ShapeList(penStyle);
				// The dialog gets no command context, and its close listener is empty, so closing
				// it changes nothing here.
				shapeList.setCmContext(null);
				shapeList.setArguments(bundle);
				shapeList.setOnClosedListener(new UiDialog.OnClosedListener() {
					@Override
					public void onDialogClosed(String fragmentTag, Bundle parameters, boolean canceled) {

					}
				});
				shapeList.show(fragmentManager, "ShapeList");

				break;
			}

			default:
				processed = false;
				break;
		}

		// A command is reported handled if a case above left processed true; otherwise the open
		// document gets its own chance via performCommand. A null document means the command is
		// reported unhandled.
		if (processed || (getDocument() != null && getDocument().performCommand(command, options))) {
			return true;
		}

		return false;
	}
}
