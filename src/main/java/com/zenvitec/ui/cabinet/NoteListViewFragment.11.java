package com.zenvitec.ui.cabinet;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.doceditor.NtDocumentEditorForQuickEdit;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NoteListViewFragment extends CabinetNodeViewFragment
	implements AdapterView.OnItemClickListener,
			   AdapterView.OnItemLongClickListener,
			   View.OnTouchListener,
			   MenuEventListener,
			   ICommandProcessor
{
	//--------------------------------------------------------------------
	//! パックメンバークラス

	/**
		@brief @~jp	D&D用のパラメータ。D&D 完了時のメニューで使用する。
		@private
	*/
	private class DragContextMenuParam2 {

		public DragContextMenuParam2(final ArrayList<String>fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
			_fromDocIds = fromDocIds;
			_from = from;
			_to = to;
		}
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
	}

	private class DragContextMenuParam {

		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
	}

	private FragmentActivity _activity;
	private CabinetTreeItem _currentDisplayedFolder;	// 現在表示中になっているフォルダノード(TreeItem)を表す
	private DetailGridView		_detailView;
	private boolean			_isTrash = false;


	private void exportNote(final NtDocumentEditorForQuickEdit docEditor, String docName) {
		try
		{
			// The title is converted to its file-name form before it is offered as the default
			// name in the save dialog.
			docName = NtDocument.getDocumentTitleForFileName(docName);

			final MainActivity.FileSelectionAssistant fileSelection = new MainActivity.FileSelectionAssistant(".atdoc");
			final String preselect = fileSelection.getInitialDir();
			UiFileSelectDialog.selectFileForWrite(preselect,
					docName,
					fileSelection.getExtensions(),
					".atdoc",
					0,
					this.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult()
					{

						@Override
						public void fileSelected(final File _filePath, final File baseDir)
						{
							// The chosen folder is remembered so the next export dialog opens
							// there.
							fileSelection.saveInitialDir(baseDir);

							try
							{
								// Password check, recording download and export run off the UI
								// thread; only the result dialog is posted back to it.
								CmTaskManager.getInstance().runOnBackground(new Runnable() {
									@Override
									public void run() {

										String uiMessage = null;
										try
										{
											final StringBuffer errorMessage = new StringBuffer();
											PBE pbe = null;

											{
												// Only password-protected notes need a PBE; a null
												// hash leaves pbe null and the export runs without
												// it.
												final String hashedPassword = docEditor.getHashedPassword();
												if ( hashedPassword != null ) {
													try { pbe = UiPasswordDialog.checkPassword(hashedPassword); } catch(final Exception e) {
														CmLog.error(e);
														throw new CmException("fatal error during checking pwd.", e);
													}
													// A null result means the user dismissed the
													// password dialog; it is thrown with the cancel code
													// so the catch below can tell it apart from real
													// failures.
													if ( pbe == null ) {
														throw new CmException("AP0029", "authentication is canceled.",
																		NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
													}
												}
											}

											boolean toSend = true;

											// Notes with voice data must have every downloadable
											// recording present locally before export; if any
											// download fails, nothing is written and the generic
											// export error is shown.
											if( DvmUtil.hasVoice(docEditor.getDriveID(), docEditor.getDocumentID()) ) {
												if( !VcRecordingsManager.downloadDownloadableRecordings(docEditor.getModelManager().getRootModel()) ) {
													toSend = false;
												}
											}


											boolean isSynced = false;
											if( !toSend ) {
												// ダウンロード判別結果、エラーメッセージ
												uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
											}
											else {
												// Whether the note is collaborative is passed
												// through to the exporter.
												isSynced = docEditor.isCollabo();

												final Map<String, Object> voiceMessageConvOptions = new HashMap<String, Object>();
												voiceMessageConvOptions.put("attachmentTickets", NtDocument.attachmentTicketsForExportingAsHayabusadoc(docEditor.getModelManager().getRootModel(), true, null, true, null));
												voiceMessageConvOptions.put("included-recordings", VcRecordingsDef.VcConvOption.INCLUDED);

												final boolean exported = NtDocument.exportAsHayabusadoc(voiceMessageConvOptions,
														docEditor.getModelManager(),
														true,
														_filePath,
														null,
														errorMessage,
														pbe,
														null,
														isSynced,
														true);
												if ( exported ) {
													uiMessage = CmUtils.loadString(R.string.Msg_ExportSuccess);
												} else {

													// A message filled in by the exporter takes
													// priority; the generic error text is used only when
													// it left the buffer empty.
													if( errorMessage.length() > 0 ) {
														uiMessage = errorMessage.toString();
													}
													else {
														uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
													}
												}
											}
										}
										catch( Throwable t )
										{
											// A password-dialog cancel ends the task silently:
											// return skips the message dialog below, but the
											// finally block still disposes the editor.
											if( t instanceof CmException ) {
												CmException ce = (CmException)t;
												int errorCode = ce.getCode();
												if( errorCode == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue() ) {
													return;
												}
											}

											CmLog.error(t, "NoteListViewFragment#exportNote: caught an unexpected exception." );
											uiMessage = CmUtils.loadString(R.string.Msg_ExportError);
										}
										finally
										{
											// The editor is disposed on every path, success,
											// failure or cancel, so this task owns docEditor once
											// it is scheduled; callers must not use it after
											// exportNote.
											if ( docEditor != null ) docEditor.dispose();
										}

										// uiMessage stays null only on the cancel path, which has
										// already returned, so every other outcome shows a dialog.
										if( uiMessage != null ) {
											// Copied into a final local because the UI-thread
											// Runnable must capture an effectively final value.
											final String errorMsg = uiMessage;
											CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

												@Override
												public void run() {
													CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), errorMsg, CmUtils.loadString( com.zenvitec.video.R.string.app_name ), null);
												}
											});
										}

									}
								});

							}
							catch(final Throwable t )
							{
								CmLog.error(t);
							}



						}

					});
		}
		catch( final Exception e )
		{
			CmLog.error(e);
		}
	}

	/**
	 * Item type 2 is a folder and 1 is a note; any other type creates no shortcut.
	 */
	private void createShortcutOnHome(Item item)
	{
		switch(item._type)
		{
			case 2:	// folder
			{
				CabinetTreeItem folder = (CabinetTreeItem)item._content;
				ShortcutManager.createFolderShortcutOnHome(folder, folder.getLabelName());
				break;
			}

			case 1:	// note
			{
				final String title = getTitleString(item);
				final Bitmap bitmap = getThumbnailImage(item);

				ShortcutManager.createOpenShortcutOnHome(item.getDocId(), title, bitmap);
			}
			break;
		}
	}

	private void createShortcutInWidget(Item item)
	{
		switch(item._type)
		{
			case 2:	// folder
			{
				CabinetTreeItem folder = (CabinetTreeItem)item._content;
				// Folder shortcuts in the widget use the unique path, while widget removal and
				// lookup use the absolute path.
				ShortcutManager.createFolderShortcutInWidget(folder.getUniquePath(), folder.getLabelName());
				break;
			}

			case 1:	// note
			{
				final String title = getTitleString(item);
				ShortcutManager.createOpenShortcutInWidget(item.getDocId(), title);
			}
			break;
		}
	}

	/**
	 * Widget entries are keyed by kind: "Folder" with the absolute path, "Open" with the document
	 * id; these keys must match the lookups in showItemContextMenu.
	 */
	private void removeShortcutFromWidget(Item item)
	{
		switch(item._type)
		{
			case 2:	// folder
			{
				ShortcutManager.removeShortcutFromWidget("Folder", ( ( CabinetTreeItem )item._content ).getAbsPath());
				break;
			}
			case 1:	// note
			{
				ShortcutManager.removeShortcutFromWidget("Open", item.getDocId());
			}
			break;
		}
	}

	//********************************************************************
	//! AdapterView.OnItemLongClickListener interface
	
	/**
		@see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	*/
	@Override
	public boolean onItemLongClick( final AdapterView<?> adapterview, final View view, final int position, final long id)
	{
		// While a drag is in progress the long press is consumed, so no context menu opens over
		// the drag.
		if( _detailView != null && _detailView._dragging ) {
			return true;
		}

		final Item item = getItem(position);
		if ( item == null )
			return false;

		// Only notes and folders get a context menu; other item types return false and the long
		// press is not consumed.
		switch( item._type ) {
			case 1:	// note
				showItemContextMenu(view, item);
				return true;
			case 2:	// folder
				showItemContextMenu(view, item);
				return true;
		}
		
		return false;
	}
	
	
	//********************************************************************
	//! ContextMenu
	
	private void showItemContextMenu(final View view, final Item currentItem)
	{
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		if( 1 == currentItem._type )
		{// クリックされたのがノート

			// Notes in the trash only offer restore and permanent delete.
			if(_isTrash)
			{
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_RESTORE_NOTE,				currentItem, R.string.Cabinet_Restore));
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE,				currentItem, R.string.Cabinet_ContextMenu_Delete));
			}
			else {
				final boolean shareNote = isShareNote( currentItem._metadata );

				if( isTemplate(currentItem._metadata) == true ) {
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_NOTETEMPLATE_EDIT,		currentItem,
							R.string.CABINET_EDIT_NOTESTYLE2));
				}
				else if( shareNote == false ) {

					menuitems.add(new UiMenuItem(PopupCommand.CABINET_VIEW_NOTE,				currentItem, R.string.CabinetSdContextMenu_OpenAsReadOnly));

					// Copy and template-from-note need a teacher, the student-edit feature, or a
					// folder that is not on a drive.
					final boolean isAvailable =
							ScSchoolManager.sharedInstance().isTeacher() ||
									NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
									_currentDisplayedFolder.getDriveId() == null;

					if( isAvailable ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_OPEN_NOTE,			currentItem, R.string.Cabinet_ContextMenu_CopyNote));
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE,		currentItem, R.string.CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE));
					}
				}

				String driveGroupId = CabinetUtils.getDriveGroupId(_currentDisplayedFolder.getDriveId());
				// Delete needs a teacher, or a note that is neither in a drive group nor on a
				// drive.
				boolean isAvailable = (ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) &&
						(ScSchoolManager.sharedInstance().isTeacher() || _currentDisplayedFolder.getDriveId() == null);

				if(isAvailable)
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_NOTE,				currentItem, R.string.Cabinet_ContextMenu_Delete));
				}

				// The node type comes from the folder tree's current selection, not from
				// _currentDisplayedFolder.
				CabinetTreeItem.Type nodeType = FolderTreeViewFragment.getCurrentFolder().getType();

				if( nodeType != CabinetTreeItem.Type.TEMPLATE ) {
					isAvailable =
							ScSchoolManager.sharedInstance().isTeacher() ||
									NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote);

					if(isAvailable && ( shareNote == false ) ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,				currentItem, R.string.ContextMenu_Copy));
					}

					// Move is offered only outside the all-notes view, and only when the drive has
					// folders to move into.
					if(nodeType != CabinetTreeItem.Type.ALL_NOTE &&
							nodeType != CabinetTreeItem.Type.TEMPLATE &&
							CabinetUtils.hasFolder(_currentDisplayedFolder.getDriveId()) )
					{
						isAvailable =
								(ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) &&
										(ScSchoolManager.sharedInstance().isTeacher() ||
												NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
												_currentDisplayedFolder.getDriveId() == null);

						if(isAvailable) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE,			currentItem, R.string.Cabinet_Folder_Move));
						}
					}
				}

				isAvailable = (ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null);
				if(isAvailable) {
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_EDIT_TITLE,				currentItem, R.string.Cabinet_ContextMenu_Edit_Title));
				}

				// Export needs the export feature with send-by-file not disabled, and is never
				// offered for share notes.
				if( (shareNote == false)
					&& NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)
					&& !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile) )
				{// export機能
					menuitems.add(new UiMenuItem(PopupCommand.EXPORT_ATDOC,				currentItem, R.string.Menu_ExportNote));
				}

				if(NtFeatureManager.getInstance().isAvailable(NtFeature.Star) )
				{// コンテキストメニュー：スター付け
					if ( this.isDisplayPriority(currentItem._metadata) ) {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_STAR_REMOVE,	currentItem, R.string.Cabinet_Multiselect_Star_Remove));
					} else {
						menuitems.add(new UiMenuItem(PopupCommand.CABINET_STAR_ADD,		currentItem, R.string.Cabinet_Multiselect_Star_Add));
					}
				}

				// The score list is only for teachers, on share notes held on a drive.
				if((currentItem.getDriveId() != null) && ScSchoolManager.sharedInstance().isTeacher() && shareNote )
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_SCORE_LIST,    currentItem, R.string.MMJNT_LSTR_SCOREINFOVIEW_MENU_SCORELIST));
				}

				if((currentItem.getDriveId() != null) && shareNote)
				{
					menuitems.add(new UiMenuItem(PopupCommand.CABINET_REACQUISITION_SHARE_NOTE,	currentItem,
							R.string.REACQUISITION_SHARE_NOTE));
				}

				final	ArrayList<UiMenuItem>	subMenuItems	= new	ArrayList<UiMenuItem>();
				// The widget entry is offered only for atdoc notes or share notes, and only if a
				// widget exists; it goes into an "others" submenu that is added only when it is
				// not empty.
				if( ShortcutManager.isWidgetExist() ==true
					&& ("application/vnd.zenvitec.model.atdoc".equals(getMimeType(currentItem._metadata))
						|| shareNote) )
				{
						if(ShortcutManager.isInWidget("Open", currentItem.getDocId()))
						{
							subMenuItems.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE,				currentItem, R.string.ContextMenu_RemoveFromWidget));
						} else {
							subMenuItems.add(new UiMenuItem(PopupCommand.WIDGET_ADD,				currentItem, R.string.ContextMenu_AddToWidget));
						}


				}

				if(subMenuItems.size() > 0)
				{
					menuitems.add(new UiMenuItem(subMenuItems, R.string.ContextMenu_TextUnitOthers, 0, 0));
				}
			}
		}
		else if( 2 == currentItem._type )
		{// クリックされたのがフォルダ

			{// フォルダ機能
				
				String driveGroupId = CabinetUtils.getDriveGroupId(currentItem.getDriveId());
				CabinetTreeItem driveItem = (CabinetTreeItem)currentItem._content;
				CabinetTreeItem.Type type = driveItem.getType();

				// the cases are ordinals of CabinetTreeItem.Type
				switch(type.ordinal())
				{
					// Only teachers get the display-settings entry for this folder type.
					case 13:

						if(ScSchoolManager.sharedInstance().isTeacher())
						{
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_SHARE_DRIVE_DISPLAY_SETTINGS,	currentItem,
									R.string.CABINET_VISIBLE_SELECT_CONTEXTMENU));
						}

						break;

					case 4:
					case 8:

						if((ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) )
						{
							if(CabinetCommandManager.isEnableMakeFolder((CabinetTreeItem)currentItem._content)) {
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER,			currentItem,
										R.string.Cabinet_ContextMenu_CreateFolder));
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_FOLDER_NAME_SETTING,	currentItem,
										R.string.Folder_Name_Setting_Menu));
							}
						}

						if( ( ScSchoolManager.sharedInstance().isTeacher() || currentItem.getDriveId() == null ) ) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_FOLDER,		currentItem, R.string.Cabinet_ContextMenu_Delete));
						}

						break;

					case 11:
					case 6:
					case 7:

						if((ScSchoolManager.sharedInstance().isTeacher() || driveGroupId == null) )
						{
							if(CabinetCommandManager.isEnableMakeFolder((CabinetTreeItem)currentItem._content)) {
								menuitems.add(new UiMenuItem(PopupCommand.CABINET_CREATE_FOLDER,			currentItem, R.string.Cabinet_ContextMenu_CreateFolder));
							}
						}

						menuitems.add(new UiMenuItem(PopupCommand.CABINET_DRIVE_MEMBER,		currentItem, R.string.CabinetSdContextMenu_MemberList));

						final ArrayList<UiMenuItem> subMenuItems = new ArrayList<UiMenuItem>();



						// Drive rename and delete need drive admin rights and a teacher, and never
						// apply to class boxes; class boxes can instead be renamed by a user-info
						// admin, without delete.
						if ( DvmDriveManager.getInstance().getDriveById(currentItem.getDriveId()).isAdmin()
								&& type != CabinetTreeItem.Type.CRBOX_CLASS
								&& ScSchoolManager.sharedInstance().isTeacher() )
						{
							subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE,		currentItem, R.string.CabinetSdContextMenu_EditDriveName));
							subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_DELETE_DRIVE,		currentItem, R.string.CabinetSdContextMenu_DeleteDrive));

						}

						if(type == CabinetTreeItem.Type.CRBOX_CLASS) {
							final CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
							// Missing user info counts as not admin.
							final boolean isAdmin = ( userInfo != null ? userInfo.isAdmin : false);
							if( isAdmin ) {

								subMenuItems.add(new UiMenuItem(PopupCommand.CABINET_RENAME_DRIVE,		currentItem,
										R.string.CabinetSdContextMenu_EditDriveName));
							}
						}

						if(subMenuItems.isEmpty() == false )
						{
							menuitems.add(new UiMenuItem(subMenuItems, R.string.CabinetSdContextMenu_DriveOperations, 0, 0));
						}

						break;

					default:
						break;
				}
				
				// Folder export is offered only when the folder holds at least one atdoc note.
				switch(type) {
					case SHARED_DRIVE_FOLDER:
					case LOCAL_FOLDER: {

						if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport) && !NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableSendByFile))
						{// コンテキストメニュー：フォルダエクスポート(Feature.CabinetExportに準ずる)

							if( ((CabinetTreeItem)currentItem._content).existNote("application/vnd.zenvitec.model.atdoc")) {

								menuitems.add(new UiMenuItem(PopupCommand.CABINET_EXPORT_NOTES,				currentItem,
										R.string.Menu_ExportNote));
							}
						}
					}
				}

				// Import is offered only for local folders.
				switch(type) {

					case LOCAL_FOLDER: {
						if(NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
							menuitems.add(new UiMenuItem(PopupCommand.CABINET_IMPORT_NOTES,				currentItem,
									R.string.Menu_ImportNote));
						}
					}
				}

				if(ShortcutManager.isWidgetExist() ==true )
				{
					if(ShortcutManager.isInWidget("Folder", ((CabinetTreeItem)currentItem._content).getAbsPath()))
					{
						menuitems.add(new UiMenuItem(PopupCommand.WIDGET_REMOVE,				currentItem, R.string.ContextMenu_RemoveFromWidget));
					} else {
						menuitems.add(new UiMenuItem(PopupCommand.WIDGET_ADD,				currentItem, R.string.ContextMenu_AddToWidget));
					}
				}
			}
		}

		view.getGlobalVisibleRect(rect);
		// The menu is shown only if the hosting activity implements CabinetActivityInterface;
		// otherwise nothing appears.
		if(_activity instanceof CabinetActivityInterface)
		{
			((CabinetActivityInterface)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}

	private void showDragContextMenu(final View view, DragContextMenuParam param)
	{
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		// Moving a dropped folder needs a teacher, the student-edit feature, or a target that is
		// not on a drive.
		boolean isAvailable =
				ScSchoolManager.sharedInstance().isTeacher() ||
						param._to.getDriveId() == null ||
						NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
						param._to.getDriveId() == null;



		if(isAvailable)
		{
			menuitems.add(new UiMenuItem(PopupCommand.DRAG_DROP_MOVE_FOLDER,								param, R.string.Cabinet_Folder_Move));
		}

		view.getGlobalVisibleRect(rect);

		// Drag menus are shown only when hosted by MainActivity.
		if(_activity instanceof MainActivity)
		{
			((MainActivity)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}

	private void showDragContextMenuForNote(final View view, DragContextMenuParam2 param)
	{
		Rect	rect = new Rect( 0, 0, 0, 0 );
		final							ArrayList<UiMenuItem>	menuitems	= new							ArrayList<UiMenuItem>();

		// Copy needs a teacher, the student-edit feature, or source and target both off any drive.
		boolean isAvailable =
				( ScSchoolManager.sharedInstance().isTeacher() ||
					NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentEditClassboxNote) ||
					( param._to.getDriveId() == null && param._from.getDriveId() == null ) );


		if(isAvailable)
		{
			// Only the first dragged document decides whether the drop is a share note, so
			// _fromDocIds must not be empty.
			final boolean	shareNote = isShareNote( DvmDriveManager.getInstance().getDvmDocumentManager( param._from.getDriveId() ).getDocumentInfo( param._fromDocIds.get(0) ) );
			if( shareNote == false )
			{
				menuitems.add(new UiMenuItem(PopupCommand.CABINET_COPY_NOTE,			param, R.string.ContextMenu_Copy));
			}
		}

		// Moving notes reuses the folder-creation permission of the target.
		isAvailable = CabinetCommandManager.isEnableMakeFolder( param._to );
		if(isAvailable)
		{
			menuitems.add(new UiMenuItem(PopupCommand.CABINET_MOVE_NOTE,			param, R.string.Cabinet_Folder_Move));
		}

		view.getGlobalVisibleRect(rect);

		if(_activity instanceof MainActivity)
		{
			((MainActivity)_activity).ShowContextMenu(menuitems, this, rect);
		}
	}
}
