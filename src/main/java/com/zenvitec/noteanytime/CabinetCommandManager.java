/*
 * Routes cabinet-screen menu commands to MainActivity, drive, school, account and notify helpers,
 * and decides which commands must be disabled in the current state. performCommand switches on the
 * command and returns false on every path. processInhibitCommand returns true to disable a
 * command, passing through staged switches: WebDAV and voice checks, the store entry, tag search
 * and teacher-only school items, share-view mode, then per-command folder and role rules. Most
 * rules read the folder currently selected in FolderTreeViewFragment and the teacher flag in
 * ScSchoolManager, so the answer follows whatever folder and user are active when it is asked.
 */
package com.zenvitec.noteanytime;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;

public class CabinetCommandManager implements ICommandProcessor {
	/**
	 * Activity handed to every helper; several commands cast it to FolderTreeChangeEventListener
	 * or MainActivity, so it is expected to implement or be those.
	 */
	FragmentActivity _activity;
	/**
	 * Fragment tag used by showLibraryViewDialog to detect a library dialog that is already shown,
	 * so a second one is never stacked.
	 */
	static final String TAG_LIBRARY_VIEW_DIALOG = "NoteListViewFragment#showLibraryViewDialog";

	public CabinetCommandManager(FragmentActivity activity) {
		_activity = activity;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		switch( command ){

			// Search/Sort
			case CMD_CABINET_SEARCHING_SELECT_TAG:
				MainActivity.showSearchTagListDialog(_activity);
				break;
			case CMD_CABINET_SEARCHING_NOTHING_TAG:
				MainActivity.searchNothingTag(_activity);
				break;
			case CMD_CABINET_SEARCHING_STRING:
				MainActivity.refinementString(_activity);
				break;
			case CMD_CABINET_SEARCHING_RELEASE:
				MainActivity.liftSearchCondition(_activity);
				break;
			case CMD_CABINET_SORT_CHG:
				// The cast throws ClassCastException if the activity does not implement
				// FolderTreeChangeEventListener; the tag edit and new folder commands below rely
				// on the same cast.
				MainActivity.showSortListDialog(_activity.getSupportFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
				break;

			// Import
			case CMD_IMPORT_DOCUMENT:
				MainActivity.importHayabusaDoc(_activity, true);
				break;
			case CMD_IMPORT_PDF:
				MainActivity.importPdfFile(_activity, true);
				break;
			case CMD_IMPORT_AUDIO:
				MainActivity.importAudioFile(_activity, true);
				break;
			case CMD_IMPORT_WEBDAV:
				MainActivity.importWebDAV(_activity);
				break;

			case CMD_NEW_DOCUMENT:
				CabinetCommandManager.showLibraryViewDialog(_activity);
				break;

			case CMD_DELIVER_BLANK_PAPER:
				CabinetCommandManager.showLibraryViewDialog(_activity, command);
				break;

			case CMD_CABINET_MAKE_FOLDER:
				// Rechecks MainActivity.canMakeFolder here even though processInhibitCommand also
				// tests it, so a command that arrives while folder creation is not allowed does
				// nothing.
				if(!MainActivity.canMakeFolder())
					return false;
				CabinetTreeItem parentFolder = FolderTreeViewFragment.getCurrentFolder();
				MainActivity.createNewFolder(_activity, parentFolder, (FolderTreeChangeEventListener)_activity);
				break;

			case CMD_CABINET_TAG_EDIT:
				MainActivity.showTagListDialog(_activity.getSupportFragmentManager(), _activity, (FolderTreeChangeEventListener)_activity);
				break;

			case CMD_CABINET_SD_MAKE_DRIVE:
			{
				MainActivity.createDrive(_activity);
				break;
			}
			case CMD_CABINET_SD_MAKE_CLASS_BOX:
			{
				MainActivity.makeClassBox(_activity);
				break;
			}
			case CMD_CABINET_SD_INPUT_BOX_PARTICIPATION_CODE:
			{
				MainActivity.handleInputParticipationCode(_activity);
				break;
			}
			case CMD_CABINET_SD_ADD_MEMBER:
			{
				// Only folders that belong to a drive have a drive id; under any other folder this
				// command silently does nothing.
				String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
				if (null != driveId) {
					String groupId = FolderTreeViewFragment.getCurrentFolder().getGroupId();
					MainActivity.showDriveMember(_activity, driveId, groupId);
				}
				break;
			}

			case CMD_LOOK_NOTIFY:
			case CMD_LOOK_MANUAL:
			case CMD_LOOK_SUPPORT:
			case CMD_LOOK_STORE:
			case CMD_LOOK_LEGAL_NOTICES:
				NtAnytimeNotifyButton.handleCommandExec(_activity, command);
				break;

			case CMD_SYSTEM_OPTION:
				MainActivity.showSystemOption(_activity.getSupportFragmentManager(), _activity);
				break;

			case CMD_COLLABO_BROWSE_OWNER_SITE:
				NsCollaboCommand.handleCollaboBrowseOwnerSite();
				break;

			case CMD_MEDIA_SERVER_UPLOADED_FILES:
				MediaUtil.openMediaListDialog(false);
				break;

			// for 法人向け
			case CMD_FORBIZ_ACCOUNT:
				CsDigitalCabinetUserManager.showUserAccountBiz(_activity);
				break;
			case CMD_FORBIZ_LOGOUT:
				MainActivity.handleLogout(_activity);
				break;

			// for MMJID
			case CMD_MMJID_SIGNIN:
			{
				CsDigitalCabinetUserManager cm = new CsDigitalCabinetUserManager();
				cm.openCabinetUserDialog(
						CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
						_activity, null );
				break;
			}
			case CMD_MMJID_SIGNOUT:
			{
				CsDigitalCabinetUserManager cm = new CsDigitalCabinetUserManager();
				cm.signOut( _activity );
				break;
			}

			case CMD_MMJID_ACCOUNT:
				CsDigitalCabinetUserManager.showUserAccount(_activity);
				break;

			case CMD_SCHOOL_MANAGE_CLASS_LIST:
			{
				ScSchoolCommand.handleSchoolManageClassList();
				break;
			}
			case CMD_SCHOOL_CLASSBOX_DISPLAY_SETTINGS:
			{
				String groupId = FolderTreeViewFragment.getCurrentFolder().getGroupId();
				if (groupId == null)
					groupId = CabinetUtils.getActiveGroupId();	// フォルダにグループが無いときは activeGroupId を使う
				MainActivity.driveDisplaySettings(_activity, groupId);
				break;
				
			}
			case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
				NtAnytimeNotifyButton.openAdminWeb();
				break;
			case CMD_OPEN_SHARE_CORDINATOR:
				NtAnytimeNotifyButton.openShareCordinator();
				break;

			case CMD_IMPORT_FROM_CAMERA:
				MainActivity.importFromCamera(_activity, true);
				break;

			case CMD_IMPORT_FROM_ALBUM:
				MainActivity.importFromAlbum(_activity);
				break;

			case CMD_HELP_MODE:
			{
				// Help is launched only when the activity is a MainActivity that returns an
				// FxManager; otherwise the command is ignored.
				FxManager fx = null;
				if (_activity instanceof MainActivity) {
					fx = ((MainActivity) _activity).getFxManager();
				}
				if (null != fx) fx.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
				break;
			}
			default:
				break;
		}

		// The return value never reports whether the command ran; every case, handled or not, ends
		// here with false.
		return false;
	}

	/**
	 * コマンドの実行可否を返す（実行不可の場合 true）
	 */
	@Override
	public boolean processInhibitCommand(NtCommand ntCommand) {
		// Starts as "not inhibited"; each following stage may return true early, and only commands
		// that survive every stage reach the last switch.
		boolean result = false;

		// Web DAVインポートは編集可能なフォルダの場合のみ有効
		switch (ntCommand) {
			case CMD_IMPORT_WEBDAV:
			{
				// ドキュメント画面が表示されている場合
				if (MainActivity.getNoteListViewFragment(_activity) != null) {
					// WebDAVインポートが無効の場合は実行不可
					result = NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableWebDAV);
					
					if (!result) {
						// 編集可能なフォルダ配下の場合のみ WebDAV インポートは実行可
						result = !isEditableFolder(FolderTreeViewFragment.getCurrentFolder().getType());
					}
				}
				else {
					// ドキュメント画面が表示されていない場合は実行不可
					result = true;
				}
				if (result) return result;
			}
			// WebDAV インポートも続けて音声メモ無効の判定を行う
			case CMD_MEDIA_SERVER_UPLOADED_FILES:
			{
				//	音声メモ無効
				if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
					result = true;
				}
				// If neither check inhibited the command, control leaves this switch and goes on
				// to the later stages; WebDAV import then reaches the last switch's default and
				// returns false, and the media-list command is also asked of MediaUtil below.
				if (result) return result;
			}
		}

		
		switch (ntCommand) {
			case CMD_LOOK_STORE:
			{
				//	Android版では常にPlayストア誘導は実行しない
				result = true;
				if (result) return result;
				break;
			}
		}
		

		switch (ntCommand) {
			// These two tag searches return true in every state, so only string search, search
			// release and sort continue to the share-view and folder-type checks below.
			case CMD_CABINET_SEARCHING_SELECT_TAG:
			case CMD_CABINET_SEARCHING_NOTHING_TAG:
			{
				result = true;
				
				if (result) return result;
				break;
			}

			// Non-teachers are blocked here; for teachers the command continues and ends in the
			// last switch's default, which returns false.
			case CMD_SCHOOL_MANAGE_CLASS_LIST:
				if( !ScSchoolManager.sharedInstance().isTeacher())
					return true;
				break;

			case CMD_SCHOOL_CLASSBOX_DISPLAY_SETTINGS:
				if( !ScSchoolManager.sharedInstance().isTeacher())
					return true;
				// Besides requiring a teacher, display settings are refused for folders of type
				// CRBOX_OLD.
				if(FolderTreeViewFragment.getCurrentFolder().getType() == CabinetTreeItem.Type.CRBOX_OLD)
					return true;
				break;
			default:
				break;
		}
		
		
		//		共有閲覧の動作
		if (MainActivity._IsShareViewMode) {
			switch (ntCommand) {
				case CMD_CABINET_SEARCHING_SELECT_TAG:
				case CMD_CABINET_SEARCHING_NOTHING_TAG:
				case CMD_CABINET_SEARCHING_STRING:
				case CMD_CABINET_SEARCHING_RELEASE:
				case CMD_CABINET_SORT_CHG:
				{
					return (true);
				}

			}
		}

		switch (ntCommand) {	
			case CMD_CABINET_SEARCHING_SELECT_TAG:
			case CMD_CABINET_SEARCHING_NOTHING_TAG:
			case CMD_CABINET_SEARCHING_STRING:
			case CMD_CABINET_SEARCHING_RELEASE:
			case CMD_CABINET_SORT_CHG:
			{
				// Outside share-view mode, search and sort are disabled only when the current
				// folder is a SHARED_DRIVE_INVITED drive.
				result = FolderTreeViewFragment.getCurrentFolder().getType() == CabinetTreeItem.Type.SHARED_DRIVE_INVITED;

				return result;
			}
			
			case CMD_IMPORT_DOCUMENT:
			case CMD_IMPORT_PDF:
			case CMD_IMPORT_AUDIO:
			{
				// Checks run in order: share-view mode, no document list screen, non-editable
				// folder; only audio import is additionally blocked when voice memos are
				// unavailable.
				if (MainActivity._IsShareViewMode) return (true);
				
				if (MainActivity.getNoteListViewFragment(_activity) == null) return (true);
				
				//	編集可能なフォルダのときのみ実行可
				result = !isEditableFolder(FolderTreeViewFragment.getCurrentFolder().getType());
				if (result) return result;

				//	音声メモ無効
				if (ntCommand == NtCommand.CMD_IMPORT_AUDIO) {
					if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {
						result = true;
					}
				}
				return result;
			}
			
			//	編集可能なフォルダのときのみ実行可
			case CMD_NEW_DOCUMENT:
			case CMD_IMPORT_FROM_CAMERA:
			case CMD_IMPORT_FROM_ALBUM:
			{
				// Without the document list screen there is no target folder, so these commands
				// are disabled before the current folder is read.
				if (MainActivity.getNoteListViewFragment(_activity) == null) {
					result = true;
					break;
				}

				result = !isEditableFolder(FolderTreeViewFragment.getCurrentFolder().getType());
				break;
			}

			case CMD_DELIVER_BLANK_PAPER:
			{
				if (MainActivity.getNoteListViewFragment(_activity) == null) {
					result = true;
					break;
				}
				CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
				// Delivering blank paper needs all three at once: an editable folder, a drive id
				// on that folder and a teacher; any one missing disables it.
				result = !isEditableFolder(folder.getType()) ||
						 folder.getDriveId() == null ||
						 !ScSchoolManager.sharedInstance().isTeacher();
				break;
			}
			case CMD_CABINET_MAKE_FOLDER:
				// Both checks must pass to enable it; for example, canMakeFolder true under a
				// LOCAL_ROOT folder gives false || !true, so result is false and the command is
				// enabled.
				result = !MainActivity.canMakeFolder();
				result = result || !CabinetCommandManager.isEnableMakeFolder(FolderTreeViewFragment.getCurrentFolder());
				break;
			case CMD_CABINET_TAG_EDIT:
			{
				if (MainActivity.getNoteListViewFragment(_activity) == null) {
					result = true;
					break;
				}

				CabinetCommandManager.isEnableMakeFolder(FolderTreeViewFragment.getCurrentFolder());
				result = true;
				break;
			}

			case CMD_CABINET_SD_MAKE_DRIVE:
				// Drive creation needs the current folder to be a SHARED_DRIVE_PARENT without a
				// group id, and the user to be a teacher.
				result = !isEnableMakeSdDrive() || !ScSchoolManager.sharedInstance().isTeacher();
				break;

			case CMD_CABINET_SD_MAKE_CLASS_BOX:
				result = !isEnableMakeClassBox();
				break;

			case CMD_CABINET_SD_INPUT_BOX_PARTICIPATION_CODE:
			{
				result = !NtFeatureManager.getInstance().isAvailable(NtFeature.EditClassBoxMember);
				break;
			}
			case CMD_CABINET_SD_ADD_MEMBER:
			{
				CabinetTreeItem item = FolderTreeViewFragment.getCurrentFolder();
				// Member editing is enabled only for a shared drive the drive manager knows, where
				// the user is admin and the drive has no group id; an unknown drive id gives a
				// null bean and disables it.
				if (!item.isSharedDrive()) {
					result = true;
					break;
				}

				String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
				DvmDriveBean bean = DvmDriveManager.getInstance().getDriveById(driveId);
				if ((bean != null) && bean.isAdmin() && (bean.getGroupId() == null)) {
					result = false;
				}
				else result = true;
				break;
			}

			case CMD_LOOK_LEGAL_NOTICES:
			{
				//	特別な条件はつけない
				break;
			}
			case CMD_LOOK_NOTIFY:
			{
				result = !NtAnytimeNotifyButton.menuEnabled("notify");
				break;
			}
			case CMD_LOOK_MANUAL:
			case CMD_LOOK_SUPPORT:
			{
				// The key passed to menuEnabled is "manual" for the manual command and "support"
				// for the support command.
				boolean menuEnabled = NtAnytimeNotifyButton.menuEnabled(ntCommand == NtCommand.CMD_LOOK_MANUAL ? "manual" : "support");

				result = !menuEnabled;

				//	教師でないときはManualが無効
				if (ntCommand == NtCommand.CMD_LOOK_MANUAL && !ScSchoolManager.sharedInstance().isTeacher()) {
					result = true;
				}
				break;
			}

			case CMD_COLLABO_BROWSE_OWNER_SITE:
			case CMD_OPEN_FORBIZ_MANAGEMENT_TOOL:
			case CMD_OPEN_SHARE_CORDINATOR:
			{
				//	教師の場合のみOwnerへのリンクが有効になる
				result = !ScSchoolManager.sharedInstance().isTeacher();
				break;
			}
			case CMD_MEDIA_SERVER_UPLOADED_FILES:
			{
				// Reached only when the voice-memo check in the first switch did not already
				// disable the command.
				result = MediaUtil.processInhibitMediaServerUploadedFiles();
				if (result) return result;
				break;
			}
			case CMD_MMJID_SIGNIN:
			{
				CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				
				result = true;
				break;
				
			}
			case CMD_MMJID_SIGNOUT:
			case CMD_MMJID_ACCOUNT:
			{
				CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				result = true;
				break;
			}
			case CMD_HELP_MODE:
			{
				result = !ScSchoolManager.sharedInstance().isTeacher();
				break;
			}

			// Any command not listed in any stage is left enabled.
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Public entry for opening the library dialog as a new-document request.
	 */
	public static void showLibraryViewDialog( FragmentActivity act )
	{
		showLibraryViewDialog(act, NtCommand.CMD_NEW_DOCUMENT);
	}

	/**
	 * Does nothing while CmTaskManager reports a busy task or while a dialog with the same tag is
	 * shown; otherwise the dialog receives the command so it can tell a new document from a
	 * blank-paper delivery.
	 */
	private static void showLibraryViewDialog(FragmentActivity act, NtCommand command) {
		if (CmTaskManager.getInstance().isBusy())
			return;
		FragmentManager fm = act.getSupportFragmentManager();
		if (fm.findFragmentByTag(CabinetCommandManager.TAG_LIBRARY_VIEW_DIALOG) != null) {
			//	すでに出てる場合、即リターン
			return;
		}
		final LibraryNoteViewDialog dialog = new LibraryNoteViewDialog();
		dialog.setCommand(command);
		dialog.setCmContext(null);
		dialog.show(fm, CabinetCommandManager.TAG_LIBRARY_VIEW_DIALOG);
	}

	/**
	 * Every condition must hold: the CreateClassBox feature is available, the user is a teacher,
	 * the current folder is a CRBOX, and user info exists with userType equal to 4 and isAdmin
	 * set; the first failure returns false.
	 */
	private boolean isEnableMakeClassBox() {
		boolean result = false;
		//	配信ボックス作成が有効でなければならない
		if (!NtFeatureManager.getInstance().isAvailable(NtFeature.CreateClassBox)) {
			return false;
		}
		
		//	教師じゃないとダメ
		if (!ScSchoolManager.sharedInstance().isTeacher()) {
			return false;
		}
		//	配信ボックスが選ばれているときに有効
		CabinetTreeItem fl = FolderTreeViewFragment.getCurrentFolder();
		if (fl.getType() != CabinetTreeItem.Type.CRBOX) {
			return false;
		}
		//	管理者アカウントでないとダメ
		CsDCUserInfo info = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		if (info == null || info.userType != 4) {
			return false;
		}
		if (!info.isAdmin) {
			return false;
		}
		result = true;
		return result;
	}

	private boolean isEnableMakeSdDrive() {
		CabinetTreeItem item = FolderTreeViewFragment.getCurrentFolder();
		// A shared drive can only be created while the SHARED_DRIVE_PARENT folder is selected and
		// that folder carries no group id.
		return item.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT && item.getGroupId() == null;
	}

	/**
	 * LOCAL_ROOT always allows new folders. The listed folder and drive types allow them for
	 * teachers, for folders without a drive id, or for drives without a group id when student
	 * editing is available. For example, a student under a drive that has a group id gets false.
	 * Any other type gets false.
	 */
	public static boolean isEnableMakeFolder(CabinetTreeItem folder) {
		switch (folder.getType()) {
		case LOCAL_ROOT:
			// トップフォルダ下では可能
			return true;
		case CRBOX_CLASS:
			// クラスボックスフォルダ下
			// 	教師の場合は可能
			return ScSchoolManager.sharedInstance().isTeacher() || 
					//	生徒の場合、drive_id が無ければ可能
					(folder.getDriveId() == null ||
					(DvmDriveManager.getInstance().getGroupIdFromDriveId(folder.getDriveId()) == null &&
					//	生徒編集フラグ確認
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)) );
		case LOCAL_FOLDER:
			// ローカルドキュメントのユーザーが作成したフォルダ下
		case SHARED_DRIVE_FOLDER:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE:
			// ドライブフォルダ下
			return ScSchoolManager.sharedInstance().isTeacher() ||
					//	生徒の場合、drive_id が無ければ可能
					(folder.getDriveId() == null ||
					(DvmDriveManager.getInstance().getGroupIdFromDriveId(folder.getDriveId()) == null &&
					//	生徒編集フラグ確認
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)) );
		default:
			return false;
		}
	}

	
	/**
	 * Convenience overload that unpacks the folder's type and drive id for the rule below.
	 */
	public static boolean isEnableMoveFolder(CabinetTreeItem folder) {
		return isEnableMoveFolder(folder.getType(), folder.getDriveId());
	}

	/**
	 * Applies the same type, teacher, drive id and student-edit rules as isEnableMakeFolder, but
	 * takes the type and drive id directly, so callers need no CabinetTreeItem.
	 */
	public static boolean isEnableMoveFolder(CabinetTreeItem.Type type, String drive_id) {
		switch (type) {
		case LOCAL_ROOT:
			// トップフォルダ下では可能
			return true;
		case CRBOX_CLASS:
			// クラスボックスフォルダ下
			// 教師の場合は可能
			return ScSchoolManager.sharedInstance().isTeacher() ||
					//	生徒の場合、drive_id が無ければ可能
					(drive_id == null ||
					(DvmDriveManager.getInstance().getGroupIdFromDriveId(drive_id) == null &&
					//	生徒編集フラグ確認
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)) );
		case LOCAL_FOLDER:
			// ローカルドキュメントのユーザーが作成したフォルダ下
		case SHARED_DRIVE_FOLDER:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE:
			// ドライブフォルダ下
			return ScSchoolManager.sharedInstance().isTeacher() ||
					//	生徒の場合、drive_id が無ければ可能
					(drive_id == null ||
					(DvmDriveManager.getInstance().getGroupIdFromDriveId(drive_id) == null &&
					//	生徒編集フラグ確認
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)) );
		default:
			return false;
		}
	}

	/**
	 * No command here needs extra enable handling, so false is returned for all.
	 */
	@Override
	public boolean processEnableCommand(NtCommand ntCommand, boolean enable) {
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand ntCommand, int nSelectFlag) {
		return false;
	}

	// フォルダ種別の並び順（ordinal）で判定する
	private boolean isEditableFolder(CabinetTreeItem.Type type) {
		// Matches on ordinal numbers, so the result depends on the declaration order of
		// CabinetTreeItem.Type; inserting or reordering constants changes which folders count as
		// editable.
		switch (type.ordinal()) {
		case 0:
		case 1:
		case 4:
			//	常に可能な種別
			return true;
		case 6:
		case 7:
		case 8:
		case 11:
			//	教師の場合は常に可能
			if (ScSchoolManager.sharedInstance().isTeacher())
				return true;

			//	生徒編集が有効な場合は可能
			if (NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote)) {
				return true;
			}

		default:
			return false;
		}
	}
}
