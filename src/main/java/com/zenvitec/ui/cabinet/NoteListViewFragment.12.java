package com.zenvitec.ui.cabinet;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.forSchool.ui.ScSelectNote;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.dialog.UiDialog;
import java.util.ArrayList;
import java.util.List;

/**
 *  ノートリスト表示のためのプレゼンテーションクラス
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

	private NoteListModeType _NoteListMode;
	private FragmentActivity _activity;
	private CabinetTreeItem _currentDisplayedFolder;
	private DetailGridView _detailView;

	private FolderTreeChangeEventListener _folderChangeEventListener;
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private ArrayList<Item> _itemList;
	private ArrayList<Item> _multiSelectItems;
	private NoteListGridView _normalView;
	private Resources _res;
	private SimpleGridView _simpleView;

	/**
	 * Turns on the sync indicator of the row showing DocID in the current list mode. Upload shows
	 * the syncing icon, any other direction shows the waiting icon, and _cabinetSyncWait is shown
	 * in both cases. A null DocID matches no row.
	 */
	public void showNoteListSyncInfo(String DocID, boolean boolSyncwayUpload) {
		for (int position = 0, size = _itemList.size(); position < size; position++) {
			Item item = getItem(position);
			// Only items of _type 1 (notes) carry a document id and sync icons. Folder items
			// (_type 2) are passed over.
			if (1 == item._type) {
				if (null != DocID && DocID.equals(item.getDocId())) {
						if (NoteListModeType.NoteListModeType_Normal == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _normalView.getItemView(position);
							// A null view means the row has no view right now. The whole method
							// returns here and does not look at later rows.
							if (v == null) {
								return;
							}
							NormalViewHolder holder = (NormalViewHolder) v.getTag();
							// Only document holders report type 1. Checking the type first keeps
							// the cast below from failing on a folder row that reuses a view.
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							NormalDocumentViewHolder docHolder = (NormalDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						} else if (NoteListModeType.NoteListModeType_Detail == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _detailView.getItemView(position);
							if (v == null) {
								return;
							}
							DetailViewHolder holder = (DetailViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							DetailDocumentViewHolder docHolder = (DetailDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						} else if (NoteListModeType.NoteListModeType_Simple == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _simpleView.getItemView(position);
							if (v == null) {
								return;
							}
							SimpleViewHolder holder = (SimpleViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							SimpleDocumentViewHolder docHolder = (SimpleDocumentViewHolder) holder;
							if (boolSyncwayUpload) {
								docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
								docHolder._cabinetSync_Syncing.setVisibility(View.VISIBLE);
							} else {
								docHolder._cabinetSync_Waiting.setVisibility(View.VISIBLE);
								docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							}
							docHolder._cabinetSyncWait.setVisibility(View.VISIBLE);
						}
				}
			}
		}
	}

	/**
	 * Hides the sync indicators of the row showing DocID. It follows the same lookup and
	 * early-return rules as showNoteListSyncInfo.
	 */
	public void hideNoteListSyncInfo(String DocID) {
		for (int position = 0, size = _itemList.size(); position < size; position++) {
			Item item = getItem(position);
			if (1 == item._type) {
				if (null != DocID && DocID.equals(item.getDocId())) {
						if (NoteListModeType.NoteListModeType_Normal == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _normalView.getItemView(position);
							if (v == null) {
								return;
							}
							NormalViewHolder holder = (NormalViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							NormalDocumentViewHolder docHolder = (NormalDocumentViewHolder) holder;
							docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.GONE);
						} else if (NoteListModeType.NoteListModeType_Detail == _NoteListMode){
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _detailView.getItemView(position);
							if (v == null) {
								return;
							}
							DetailViewHolder holder = (DetailViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							DetailDocumentViewHolder docHolder = (DetailDocumentViewHolder) holder;
							docHolder._cabinetSync_Waiting.setVisibility(View.GONE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.GONE);
						} else if (NoteListModeType.NoteListModeType_Simple == _NoteListMode) {
							// フォルダ・ノート名を表示するViewを得てTagを取得
							View v = _simpleView.getItemView(position);
							if (v == null) {
								return;
							}
							SimpleViewHolder holder = (SimpleViewHolder) v.getTag();
							if (holder == null || 1 != holder.getType()) {
								return;
							}
							SimpleDocumentViewHolder docHolder = (SimpleDocumentViewHolder) holder;
							// The Simple layout uses INVISIBLE rather than GONE for these two
							// icons. INVISIBLE keeps their space in the row, so the other columns
							// do not shift when sync ends.
							docHolder._cabinetSync_Waiting.setVisibility(View.INVISIBLE);
							docHolder._cabinetSync_Syncing.setVisibility(View.GONE);
							docHolder._cabinetSyncWait.setVisibility(View.INVISIBLE);
						}
				}
			}
		}
	}

	/*
	 * 1つのメニュー項目を選択したとき
	 * @see com.zenvitec.ui.MenuEventListener#onSelect(android.view.View, java.lang.Object, java.lang.Object)
	 */
	public void onSelect(View view, Object _menuKey, final Object param) {

		// param の種別により処理
		if (param instanceof Item) { // ノート一覧 のアイテム押下時

			Item currentItem = (Item)param;
			switch((PopupCommand)_menuKey) {
				case CABINET_EDIT_NOTE:
					// Editing applies only to notes. A template note is copied first so that the
					// template itself stays unchanged.
					if (1 == currentItem._type) {
						if(isTemplate(currentItem._metadata)){
							// メタデータからテンプレートノートを判定し、テンプレートノートの場合は、コピーしてから編集状態に移る
							copyAndEditNoteAsNew(currentItem);
						}
						else{
							editNote(currentItem, false);
						}
					}
					break;
				case CABINET_VIEW_NOTE:      // コンテキストメニュー "閲覧で開く"
					editNote(currentItem, true);
					break;
				case EXPORT_ATDOC:
					if (1 == currentItem._type) {
						String driveID = currentItem.getDriveId();
						String docID = currentItem.getDocId();
						String title = getTitleString(currentItem);
						NoteItemInfo itemInfo = new NoteItemInfo(driveID, docID, title);
						MainActivity.exportAtDoc(_activity, itemInfo);
					}
					break;
				case CABINET_COPY_OPEN_NOTE:  // コンテキストメニュー "コピーして編集"
					copyAndEditNote(param);
					break;
				case CABINET_DELETE_NOTE:  // コンテキストメニュー "ノート削除"
					deleteNote(param);
					break;
				case CABINET_RESTORE_NOTE:  // コンテキストメニュー "復元"
					restoreNote(param);
					break;
				case CABINET_EDIT_TITLE:  // コンテキストメニュー "タイトル変更"
					editNoteTitle(param);
					break;
				case CABINET_EDIT_TAG:    //　コンテキストメニュー　"タグの設定"
					editNoteTag(param);
					break;
				case CABINET_COPY_NOTE:  // コンテキストメニュー "コピー"
					if (1 == currentItem._type) {
						// Passing the displayed folder's tags as the source path lets the copy
						// dialog start there and reject a copy into that same folder.
						copyNotes(currentItem.getDriveId(), currentItem.getDocId(), _currentDisplayedFolder.getTags());
					}
					break;
				case CABINET_MOVE_NOTE:  // コンテキストメニュー "移動"
					if (1 == currentItem._type) {
						moveNotes(currentItem.getDriveId(), currentItem.getDocId(), _currentDisplayedFolder.getTags());
					}
					break;
				case CABINET_DUMP_NOTE_FOR_DEBUG:  // コンテキストメニュー "デバッグ出力"
					if (1 == currentItem._type) {
						String driveID = currentItem.getDriveId();
						String docID = currentItem.getDocId();
						String title = getTitleString(currentItem);
						NoteItemInfo itemInfo = new NoteItemInfo(driveID, docID, title);
						MainActivity.dumpNoteForDebug(_activity, itemInfo);
					}
					break;
				case CABINET_CREATE_FOLDER:  // コンテキストメニュー "フォルダを作成"
					// Folder commands act only on _type 2 items, whose _content is the
					// CabinetTreeItem of that folder.
					if (2 == currentItem._type) {
						MainActivity.createNewFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_FOLDER_NAME_SETTING: // コンテキストメニュー "フォルダ名を設定"
					if (2 == currentItem._type) {
						MainActivity.renameFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_DELETE_FOLDER: // コンテキストメニュー "フォルダ削除"
					if (2 == currentItem._type) {
						MainActivity.deleteFolder(_activity,
								(CabinetTreeItem) currentItem
										._content,
								_folderChangeEventListener);
					}
					break;
				case CABINET_MOVE_FOLDER: // コンテキストメニュー "移動"
					if (2 == currentItem._type) {
						MainActivity.moveFolderForContextmenu(
								(CabinetTreeItem) currentItem
										._content);
					}
					break;
				case CABINET_IMPORT_NOTES:// コンテキストメニュー "インポート"
					if (2 == currentItem._type) {
						MainActivity.importNotes(_activity, (CabinetTreeItem) currentItem._content);
					}
					break;
				case CABINET_EXPORT_NOTES: // コンテキストメニュー "エクスポート"
					if (2 == currentItem._type) {
						MainActivity.exportNotes(_activity, (CabinetTreeItem) currentItem._content);
					}
					break;
				case CREATE_HOME_SHORTCUT: // コンテキストメニュー "ホームショートカット作成"
					createShortcutOnHome(currentItem);
					break;
				case WIDGET_ADD:  //コンテキストメニュー　"ウイジェットへの追加"
					createShortcutInWidget(currentItem);
					break;
				case WIDGET_REMOVE:  //コンテキストメニュー　"ウイジェットから削除"
					removeShortcutFromWidget(currentItem);
					break;
				case CABINET_NEW_NOTETEMPLATE_BASED_ON_NOTE:  //　コンテキストメニュー　"新しいテンプレートを作成"　(ノート)
					newNoteTemplateBasedOnNote(currentItem);
					break;
				case CABINET_NOTETEMPLATE_EDIT:  //　コンテキストメニュー　"編集"  (テンプレートノート)
					if(1 == currentItem._type){
						editNote(currentItem, false);
					}
					break;
				case CABINET_DRIVE_MEMBER:
					MainActivity.showDriveMember(_activity, currentItem.getDriveId(), currentItem.getGroupId());
					break;
				case CABINET_LEAVE_DRVIE:
					MainActivity.leaveDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					break;
				case CABINET_CHECK_DRIVE_USAGE:  // コンテキストメニュー　"利用状況確認"
					MainActivity.checkDriveUsage(_activity, currentItem.getDriveId());
					break;
				case CABINET_RENAME_DRIVE:  // コンテキストメニュー　"ドライブ名変更"
					// A non-null group id marks a sample-sharing drive. Those drives get the class
					// box rename dialog instead of the plain drive rename.
					if(null != currentItem.getGroupId()){
						// 見本共有の場合は、クラスボックス名変更ダイアログを開く
						MainActivity.renameClassBox(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					}else{
						// 通常のドライブの場合
						MainActivity.renameDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					}
					break;
				case CABINET_DELETE_DRIVE:  // コンテキストメニュー　"ドライブ削除"
					MainActivity.deleteDrive(_activity, currentItem.getDriveId(), _folderChangeEventListener);
					break;
				case SHAREVIEW_ROOMINFO: // コンテキストメニュー "ルーム編集"
					NsShareViewCommand.handleCollaboRoomEdit(DvmDriveManager.getInstance().getDvmDocumentManager(
							currentItem.getDriveId()).getRoomId(currentItem.getDocId()));
					break;
				case CABINET_STAR_ADD: // コンテキストメニュー　スター登録
					handleStarInfoSettingForCurrentItem(currentItem, true);
					break;
				case CABINET_STAR_REMOVE: // コンテキストメニュー　スター削除
					handleStarInfoSettingForCurrentItem(currentItem, false);
					break;
				case CABINET_SCORE_LIST: // コンテキストメニュー 環状グラフ一覧
					handleScoreListForContextMenu(currentItem);
					break;
				case CABINET_SHARE_DRIVE_DISPLAY_SETTINGS: // コンテキストメニュー　表示・操作設定
					MainActivity.driveDisplaySettings(_activity, currentItem.getGroupId());
					break;
				case CABINET_REACQUISITION_SHARE_NOTE: // コンテキストメニュー　ノート再取得
					handleReacquisitionShareNote(currentItem);
					break;
				default:
					break;
			}
		} else if (param instanceof DragContextMenuParam) {
			switch((PopupCommand)_menuKey) {
				case DRAG_DROP_MOVE_FOLDER:
					{
						DragContextMenuParam dragContextMenuParam = (DragContextMenuParam)param;
						// Marks the dragged folder as the move source first, then pastes into the
						// drop target. The paste relies on the source having been set.
						MainActivity.moveFolderForContextmenu(dragContextMenuParam._from);
						MainActivity.pasteForContextmenu(_activity, dragContextMenuParam._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
					}
					break;
			}
		} else if (param instanceof DragContextMenuParam2) {
			switch((PopupCommand)_menuKey) {
				case CABINET_COPY_NOTE:
					DragContextMenuParam2 dragContextMenuParam2 = (DragContextMenuParam2)param;
					// The source notes are registered before the paste into _to, the same order
					// used by the copy and move dialogs.
					copyNoteForContextmenu(dragContextMenuParam2._fromDocIds, dragContextMenuParam2._from.getAbsPath(), dragContextMenuParam2._from.getDriveId());
					MainActivity.pasteForContextmenu(_activity, dragContextMenuParam2._to, dragContextMenuParam2._from, _folderChangeEventListener);
					break;
				case CABINET_MOVE_NOTE:
					DragContextMenuParam2 dragContextMenuParam3 = (DragContextMenuParam2)param;
					moveNoteForContextmenu(dragContextMenuParam3._fromDocIds, dragContextMenuParam3._from.getAbsPath(), dragContextMenuParam3._from.getDriveId());
					MainActivity.pasteForContextmenu(_activity, dragContextMenuParam3._to, dragContextMenuParam3._from, _folderChangeEventListener);
					break;
			}
		} else { // それ以外のとき(nullとか)
			switch((PopupCommand)_menuKey) {
				case CABINET_MULTI_SELECT:
					changeMultiselectCheckVisibility(true);
					break;
				case CABINET_MULTI_SELECT_CLOSE:
					changeMultiselectCheckVisibility(false);
					break;
				case CABINET_STAR_ADD_LIST: // コンテキストメニュー 複数項目を選択後のスター登録
					handleStarInfoSettingForMultiSelectItem(true);
					break;
				case CABINET_STAR_REMOVE_LIST: // コンテキストメニュー 複数項目を選択後のスター削除
					handleStarInfoSettingForMultiSelectItem(false);
					break;
				case CABINET_SCORE_LIST_FOR_MULTI_SELECT://  複数選択時の環状グラフ一覧
					handleScoreListForMultiSelect();
					break;
				case CABINET_COPY_LIST: // コンテキストメニュー 複数項目を複数選択後のノートコピー
					copyNotes(
							_currentDisplayedFolder.getDriveId(),
							getSelectDocIds(),
							_currentDisplayedFolder.getTags());
				    break;
				case CABINET_OPEN_LIST: // コンテキストメニュー 複数項目を選択後のノートオープン
					// Every selected note except the first goes into the recently used list. Each
					// one is inserted at index 0, so they are stored in reverse selection order.
					// The first note is left out because it is the one opened below.
					final ArrayList<NtMRUDocList.ItemBase> historyDocEntryList = new ArrayList<NtMRUDocList.ItemBase>();
					boolean isTop = true;
					// 最近使ったノートの履歴にも書き込み
					for (Item itemEntry : _multiSelectItems) {
						if (isTop) {
							isTop = false;
						} else {
							historyDocEntryList.add(0, new NtMRUDocList.MinItem(itemEntry.getDriveId(), itemEntry.getDocId(), false));
						}
					}
					if (!historyDocEntryList.isEmpty()) {
						NtMRUDocList.getInstance().addUsedDocs(historyDocEntryList);
					}

					// 最初の1つだけにする
					Item multiEditItem = _multiSelectItems.get(0);
					editNote(multiEditItem, false);
					// Multi-select mode is turned off once the note is open.
					changeMultiSelectMode(false);
					break;
				case CABINET_MOVE_LIST: // コンテキストメニュー 複数項目を選択後のノート移動
					moveNotes(
							_currentDisplayedFolder.getDriveId(),
							getSelectDocIds(),
							_currentDisplayedFolder.getTags());
					break;
				case CABINET_ROOT_FOLDER: // コンテキストメニュー "ルートフォルダ移動"
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
					break;
				case CABINET_ALL_NOTE_FOLDER: // コンテキストメニュー "すべてのノート表示"
					_folderClickListener.onFolderItemClick(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
					_folderChangeEventListener.onFolderOpened(FolderTreeViewFragment.ALL_NOTE_FOLDER_INFO);
					break;
				case CABINET_EXPORT_NOTE_LIST: // コンテキストメニュー"エクスポート(選択したノート)"
					{
						String driveID = _currentDisplayedFolder.getDriveId();
						ArrayList<String> docIds = getSelectDocIds();
						NoteItemsInfo itemsInfo = new  NoteItemsInfo(driveID, docIds);
						MainActivity.exportNotes(_activity, itemsInfo);
					}
					break;
				case CABINET_COLLABO_GET_PARTICIPATION_CODE:  // コンテキストメニュー　"見本参加コードの確認"
					CabinetTreeItem currentDriveitem = FolderTreeViewFragment.getCurrentFolder();
					String currentDriveID = currentDriveitem.getDriveId();
					MainActivity.displayParticipationCode(getActivity(), currentDriveID);
					break;
				case CABINET_COLLABO_STOP_SHARE_BOX: // コンテキストメニュー　"見本共有の停止"
					final CabinetTreeItem currentDriveitemForStopShare = FolderTreeViewFragment.getCurrentFolder();
					final String currentDriveIDForStopShare = currentDriveitemForStopShare.getDriveId();
					final FragmentActivity activity = getActivity();
					MainActivity.setAllowToParticipateBox(activity, currentDriveIDForStopShare, false);
					break;
					
				default:
					break;
			}
		}
	}

	/**
	 * 選択されたノートのdocIdのリストを取り出す
	 *
	 */
	private ArrayList<String> getSelectDocIds (){
		ArrayList<String> selectDocIds = null;
		if (null != _multiSelectItems) {
			if (0 != _multiSelectItems.size()) {
				selectDocIds = new ArrayList<String>();
				for (int i = 0, size = _multiSelectItems.size(); i < size; i++) {
		            String docID = _multiSelectItems.get(i).getDocId();
					selectDocIds.add(docID);
				}
			}
		}

		return selectDocIds;
	}

	/**
	 * Wraps a single doc id in a list so single and multiple copies share one dialog path.
	 */
	private void copyNotes(final String fromDriveId, String fromDocId, final List<String> fromTags) {

		ArrayList<String> fromDocIds = new ArrayList<String> ();
		fromDocIds.add(fromDocId);

		copyNotes(fromDriveId, fromDocIds, fromTags);
	}

	/**
	 * Opens the destination picker and copies fromDocIds when the dialog completes. Cancelling
	 * does nothing. A destination equal to the source drive and tag path shows an alert instead of
	 * copying. For example, copying from tags [A, B] to tags [A, B] on the same drive is refused.
	 */
	private void copyNotes(final String fromDriveId, final ArrayList<String> fromDocIds, final List<String> fromTags){

		final ScSelectNote dlg = new ScSelectNote(R.string.Cabinet_Folder_Copy, null);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean completion) {
				if (completion) {
					String toDriveId = dlg.DriveID;
					List<String> toTags = dlg.Tags;

					// 同一ドライブ同一パスの場合はエラーにする
					if(SdUtils.isSameDrive(fromDriveId, toDriveId) && SdUtils.isSameTags(fromTags, toTags)){
						final String title =_res.getString(R.string.Cabinet_Msg_Could_Not_Copy_Same_Folder);
						CabinetUtils.showCabinetAlertDialog(_activity, title);
					}
					else{
						CabinetTreeItem targetFolder = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);

						// The notes are registered as the copy source before the paste, and the
						// paste reads that source.
						copyNoteForContextmenu(fromDocIds, SdUtils.pathFromTags(fromTags), fromDriveId);


						MainActivity.pasteForContextmenu(_activity, targetFolder, NoteListViewFragment.this._currentDisplayedFolder, _folderChangeEventListener);
						// The selection is cleared only after a completed copy. An alert or a
						// cancel keeps it.
						_multiSelectItems.clear();
					}

				}
			}
		});

		dlg.selectMode = ScSelectNote.Mode.CopyNote;
		// The picker starts at the source drive and folder.
		dlg.setInitDriveId(fromDriveId ,fromTags);
		dlg.show(getFragmentManager(), "SelectNote");
	}

	private void moveNotes(String fromDriveId, String fromDocId, List<String> fromTags) {

		ArrayList<String> fromDocIds = new ArrayList<String>();
		fromDocIds.add(fromDocId);

		moveNotes(fromDriveId, fromDocIds, fromTags);

	}

	/**
	 * Opens the destination picker and moves fromDocIds when the dialog completes. The source is
	 * registered before the paste, and the selection is cleared only on completion.
	 */
	private void moveNotes(final String fromDriveId, final ArrayList<String> fromDocIds, final List<String> fromTags) {
		final ScSelectNote dlg = new ScSelectNote(R.string.Cabinet_Folder_Move, null);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean completion) {
				if (completion) {
					String toDriveId = dlg.DriveID;
					List<String> toTags = dlg.Tags;
					CabinetTreeItem targetFolder = CabinetTreeItem.createFromAbsPath(SdUtils.pathFromTags(toTags), toDriveId);

					moveNoteForContextmenu(fromDocIds, SdUtils.pathFromTags(fromTags), fromDriveId);

					MainActivity.pasteForContextmenu(_activity, targetFolder, NoteListViewFragment.this._currentDisplayedFolder, _folderChangeEventListener);
					_multiSelectItems.clear();
				}
			}
		});

		dlg.selectMode = ScSelectNote.Mode.MoveNote;
		dlg.setInitDriveId(fromDriveId, fromTags);
		dlg.show(getFragmentManager(), "SelectNote");

	}

	/**
	 * Carries a dragged folder (_from) and its drop target (_to) into onSelect for
	 * DRAG_DROP_MOVE_FOLDER.
	 */
	private class DragContextMenuParam {
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;

		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
	}
	/**
	 * Carries dragged notes by doc id, their source folder and the drop target into onSelect for
	 * note copy and move.
	 */
	private class DragContextMenuParam2 {
		private ArrayList<String> _fromDocIds;
		private CabinetTreeItem   _from;
		private CabinetTreeItem   _to;

		public DragContextMenuParam2(ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
			_fromDocIds = fromDocIds;
			_from       = from;
			_to         = to;
		}
	}

	// リスト・ノーマル用のViewHolderクラス
	abstract static class NormalViewHolder extends ViewHolder {

		public TextView _mainText;
		public ImageView _thumbnail;
	}
	
	// リスト・ノーマル用(ドキュメント)のViewHolderクラス
	private static class NormalDocumentViewHolder extends NormalViewHolder {

		public TextView _subText;
		public ImageView [] _tagViews;
		public ImageView _tagOverflow;
		public TextView _userText;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _starIcon;
		public ImageView _localCache;
		public ImageView _multiselectCheck;
		public ImageView _cabinetSyncWait;
		public ImageView _shareIcon;
		public ImageView _templateIcon;

		/**
		 * A return value of 1 marks a document holder. The sync methods check it before casting.
		 */
		public int getType() {
			return 1;
		}

	}

	// リスト・iPad用(ドキュメント)のViewHolderクラス
	private static class SimpleDocumentViewHolder extends SimpleViewHolder {

		public TextView _title;
		public TextView _createDate;
		public TextView _updateDate;
		public TextView _userText;
		public ImageView _thumbnail;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _noteIcon;
		public ImageView _starIcon;
		public ImageView _localCache;
		public ImageView _multiselectCheck;
		public ImageView _cabinetSyncWait;
		public ImageView _shareIcon;
		public ImageView _tempShareIcon;
		public ImageView _templateIcon;

		public int getType() {
			return 1;
		}
	}

	// リスト・詳細用のViewHolderクラス
	abstract static class DetailViewHolder extends ViewHolder {
		/**
		 * The row position this holder is bound to.
		 */
		int _position;
	}
	
	// リスト・iPad用のViewHolderクラス
	abstract static class SimpleViewHolder extends ViewHolder {
		int _position;
	}

	// リスト・詳細用(ドキュメント)のViewHolderクラス
	private static class DetailDocumentViewHolder extends DetailViewHolder {

		public TextView _title;
		public TextView _createUser;
		public TextView _createUserLebel;
		public TextView _createDate;
		public TextView _updateUser;
		public TextView _updateUserLabel;
		public TextView _updateDate;
		public DetailNormalTagView [] _normalTagViews;
		public ImageView [] _smallTagViews;
		public ImageView _smallTagOverflow;
		public ImageView _normalTagOverflow;
		public ImageView _thumbnail;
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _multiselectCheck;
		public ImageView _cabinetSyncWait;
		public ImageView _shareIcon;
		public ImageView _templateIcon;

		public int getType() {
			return 1;
		}
	}

	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple
	};

}
