/*
 * Shows a dialog that lets the user walk a storage hierarchy and pick either a note or a
 * destination folder, depending on selectMode. The position is held in four fields: _nowDriveId,
 * _nowGroupId, _nowTags (the folder-name path) and _cabinetFolderMode. getItemList turns that
 * state into grid items, and prepareNormalView pushes them into the adapter and the path bar. A
 * thumbnail touch schedules a timer whose UI-thread callback changes the state according to the
 * item's type, then calls updateList and updateDoneButton; tapping the path bar goes through
 * onFolderItemClick instead. Callers set selectMode and any setInit method before the dialog is
 * created, and onDone copies the final position into DocumentID, DriveID and Tags.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.dvm.fw.bean.DvmDriveGroupBean;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.params.SdGetDocumentThumbnailParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderPathManager;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NormalGridView;
import com.zenvitec.ui.cabinet.NoteListGridView;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class ScSelectNote extends UiDialog implements FolderTreeChangeEventListener, FolderTreeViewFragment.OnFolderClickListener {
	/**
	 * Result fields filled by onDone. DocumentID is set only in Note mode, DriveID may be null,
	 * and Tags is a new list of folder names.
	 */
	public String DocumentID;
	public String DriveID;
	public List<String> Tags;
	/**
	 * Bundle key under which onSaveInstanceState stores mTitleId and from which onCreateDialog
	 * reads it back.
	 */
	public static String TAG = "SelectNoteTitleID";
	public static final String KEY_DOCUMENT_ID = "docid";
	/**
	 * Must be set before onCreateDialog, which fixes mDone and the done button from it, and before
	 * setInitDriveId or setInitOnCurrentFolder, whose setEtc branches on ShareFolder.
	 */
	public Mode selectMode = Mode.Note;

	private boolean 					_isReconstructDialogFlag = true;            // 再構築の制御用フラグ
	private List<ScSelectNoteItem> 		_itemList; 									// 選択肢
	private String 						_nowDriveId; 								// 現在のドライブ
	private String						_nowGroupId;								// 現在のGROUP
	private String						_activeGroupId;								// アクティブGROUP
	/**
	 * Holds folder-name strings as Objects. Navigation appends and removes the last element, and
	 * onDone casts each element back to String.
	 */
	private List<Object> 				_nowTags; 									// 現在のタグ
	private String 						_edittingDocId; 							// 編集中ノート
	private List<String> 				_excludeDocIDs; 							// 選択から除外すべきノート
	private ScSelectNoteItem 			_currentItem; 								// ノート
	private NoteListGridView			_normalView;								// アイコン表示
	private FolderPathManager 			_folderPathMgr; 							// フォルダパス
	private ArrayAdapter<ScSelectNoteItem> _normalViewAdapter;
	/**
	 * Combined with the drive and group ids, this decides which list getItemList builds and which
	 * node getCurrentNode returns. UNKNOWN means the top-level root list.
	 */
	private CabinetTreeItem.Type		_cabinetFolderMode;
	/**
	 * Non-null while a touch action is pending. The touch listener schedules a new timer only when
	 * this is null.
	 */
	Timer 								m_Timer; 									// アイコンの押下判定
	View 								_btnDriveList; 								// ドライブ一覧
	UiButtonHeader						_doneBtn;
	/**
	 * Reused buffer that receives the grid's on-screen origin on every touch-down, so no array is
	 * allocated per event.
	 */
	private int[] 						_forLocOnSc = new int[2];
	private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener; // レイアウト変更監視用

	public ScSelectNote() {
	}

	/**
	 * コンストラクタ
	 * @param title タイトルのリソースID
	 * @param excludeDocIDs ノート選択の場合 選択から除外すべきノート
	 */
	public ScSelectNote(int title, ArrayList<String> excludeDocIDs) {
		// _activeGroupId is read once here, so every later class-box decision in this instance
		// compares against this snapshot.
		mTitleId = title;
		_excludeDocIDs = excludeDocIDs;
		selectMode = Mode.Note;
		_activeGroupId = CabinetUtils.getActiveGroupId();
		_nowGroupId = null;
	}

	/**
	 * 回転対応フラグのセット
	 * @param reconstructDialogFlag 回転制御を行う場合は「True」、それ以外は「False」
	 */
	public void setReconstructDialogFlag(boolean reconstructDialogFlag) {
		// The value is written into the saved-state bundle by onSaveInstanceState.
		_isReconstructDialogFlag = reconstructDialogFlag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;

		if (null != savedInstanceState) {
			// Only the title is restored from the bundle. Drive, group and tags keep whatever this
			// instance already holds.
			mTitleId = savedInstanceState.getInt(TAG);
		}

		// Cleared so that prepareNormalView builds a new adapter and attaches it to the grid view
		// inflated for this dialog.
		_normalViewAdapter = null;
		mV4Compatible = true;
		mViewId = R.layout.dialog_select_note;
		// Only non-Note modes get a done button. In Note mode a selection finishes when a note is
		// tapped.
		mDone = (selectMode != Mode.Note);
		dialog = super.onCreateDialog(savedInstanceState);

		if (selectMode != Mode.Note) {
			// In Note mode _doneBtn stays null, and updateDoneButton returns early in that case.
			_doneBtn = (UiButtonHeader) dialog.findViewById(R.id.dlg_right_button);
		}

		_btnDriveList = dialog.findViewById(R.id.select_note_drive_list);

		FragmentActivity pActivity = getActivity();
		HorizontalScrollView folderPathView = (HorizontalScrollView) dialog.findViewById(R.id.cabinet_folder_path_view);
		_folderPathMgr = new FolderPathManager(folderPathView, pActivity, this, this);
		_normalView = (NormalGridView) dialog.findViewById(R.id.cabinet_normal_view);
		// The listener is kept in a field and calls setNormalViewNumColumns on every layout pass
		// of the grid.
		_normalView.getViewTreeObserver().addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setNormalViewNumColumns();
			}
		});

		// 初回時初期化
		if (null == savedInstanceState) {
			// When a setInit method already chose a drive, nothing here runs. The modes other than
			// ShareFolder and Note take no branch and keep the mode setEtc produced.
			if (null == _nowDriveId) {
				// ShareFolder starts at the root list, which holds only the class box, shared and
				// past-group entries.
				if (selectMode == Mode.ShareFolder) {	// 共有ドライブ配下のフォルダ選択時には階層を含むCurrentDriveの情報は設定しない。表示をリセットする。
					_cabinetFolderMode = CabinetTreeItem.Type.UNKNOWN;
				} else if (selectMode == Mode.Note) {	// ノート選択時
					DvmDriveManager driveMgr = DvmDriveManager.getInstance();
					// A null current drive means the local drive, so the dialog opens at
					// LOCAL_ROOT. Otherwise the group of the drive is recorded and the mode stays
					// as set before.
					_nowDriveId = driveMgr.getCurrentDrive();
					if (_nowDriveId == null) {
						_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
					} else  {
						_nowGroupId = driveMgr.getGroupIdFromDriveId(_nowDriveId);
					}
				}
			}
			if (null == _nowTags && selectMode == Mode.Note) {
				// Starts Note selection inside the app's current folder path unless setInit
				// already supplied tags.
				_nowTags = getCurrentFolder();
			}
		}
		// The list is built before prepareNormalView, which hands _itemList to the adapter.
		_itemList = getItemList();
		// These two levels list drives rather than a destination, so the done button is hidden
		// there.
		if ((_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) ||
			(_cabinetFolderMode == CabinetTreeItem.Type.CRBOX)) {
			if (_doneBtn != null) {
				_doneBtn.setVisibility(View.INVISIBLE);
			}
		}

		// ドライブリストボタン
		_btnDriveList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btnDriveList_Click();
			}
		});

		prepareNormalView();

		return dialog;
	}

	void btnDriveList_Click() {
		// Leaving any folder always drops the path.
		_nowTags.clear();
		// In MoveNote the button returns to the top of the same drive (local root, or the shared
		// drive when a drive id is set) instead of the global root.
		if (selectMode == Mode.MoveNote) {
			if (_nowDriveId == null) {
				_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
			} else {
				_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
			}
			_itemList = getItemList();
		} else {
			// Other modes return to the root list: the path bar is hidden and drive and group are
			// forgotten, so getCurrentNode yields the UNKNOWN node.
			_folderPathMgr.setVisibilty(View.INVISIBLE);
			_cabinetFolderMode = CabinetTreeItem.Type.UNKNOWN;
			_itemList = getRootItemList();
			_nowDriveId = null;
			_nowGroupId = null;
		}

		// The mode changed, so the done button visibility must be recomputed before the grid
		// refreshes.
		updateDoneButton();

		prepareNormalView();
	}

	List<ScSelectNoteItem> getRootItemList() {
		// Outside ShareFolder the local drive entry comes first, followed by the shared roots.
		// ShareFolder omits the local drive entirely.
		if (selectMode != Mode.ShareFolder) {
			List<ScSelectNoteItem> root = new ArrayList<ScSelectNoteItem>();
			 //マイドライブ（ローカルドライブ）の追加
	    	root.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_LocalDrive, null));
	    	root.addAll(getCRShareRootItemList());
	    	return root;
		}
	   	return getCRShareRootItemList();
	}

	/**
	 * 共有ドライブ取得
	 * @return
	 */
	List<ScSelectNoteItem> getShareRootItemList() {
    	// Lists the drives of _nowGroupId. This runs in SHARED_DRIVE_PARENT mode, reached from the
    	// Share item, whose null content makes getGroupId return null. So this is the same
    	// ungrouped-drive query that decided the Share entry should exist.
    	List<ScSelectNoteItem> ret = new ArrayList<ScSelectNoteItem>();
		  //グループ配下ドライブを取得
		  List<DvmDriveBean> driveList = DvmDriveManager.getInstance().getDrivesByGroupId(_nowGroupId, true, true);
		  for (DvmDriveBean drive : driveList) {
			 ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_SharedDrive, drive));
		  }
    	return ret;
	}

	/**
	 * 共有階層のルートアイコンを取得
	 * カレントクラスがあれば、クラスボックス、なければ、スキップ
	 * 共有ドライブがあれば、共有ドライブ、なければ、スキップ
	 * OLDクラスがあれば、OLDクラスボックス、なければ、スキップ
	 *
	 * @return
	 */
	List<ScSelectNoteItem> getCRShareRootItemList() {
    	// Builds at most three entries in this order: a class box for the active group, a Share
    	// entry for ungrouped drives, and one past-class-box entry. For example, an active group
    	// with two drives, no ungrouped drives and two other groups with drives yields [CRBox,
    	// CRBoxOld].
    	ArrayList<ScSelectNoteItem> ret = new ArrayList<ScSelectNoteItem>();
		DvmDriveManager driveManager = DvmDriveManager.getInstance();
		// Scans groups only until the active group is found. The break below runs whether or not
		// that group had drives, so at most one CRBox entry is added.
		for (DvmDriveGroupBean dvmDriveGroupBean : driveManager.getDriveGroupAllWithOrderAscending(false, true)) {
			if (!dvmDriveGroupBean.getGroupId().equals(_activeGroupId)) {
				continue;
			}
			List<DvmDriveBean> driveBeans = driveManager.getDrivesByGroupId(dvmDriveGroupBean.getGroupId(), true, true);
			if (null != driveBeans && 0 < driveBeans.size()) {
				// クラスボックスが存在
				ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_CRBox, dvmDriveGroupBean));
			}
			break;
		}

		// 共有ドライブ
		List<DvmDriveBean> driveBeans = driveManager.getDrivesByGroupId(null, true, true);
		if (null != driveBeans && 0 < driveBeans.size()) {
			// 共有ドライブが存在
			ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_Share, null));
		}

		// Adds one CRBoxOld entry for the first non-active group that has drives, then stops.
		// Groups without drives are skipped and the scan continues.
		for (DvmDriveGroupBean dvmDriveGroupBean : driveManager.getDriveGroupAllWithOrderAscending(true, true)) {
			if (dvmDriveGroupBean.getGroupId().equals(_activeGroupId)) {
				continue;
			}
			List<DvmDriveBean> driveBeans2 = driveManager.getDrivesByGroupId(dvmDriveGroupBean.getGroupId(), true, true);
			if (null != driveBeans2 && 0 < driveBeans2.size()) {
				// 非アクティブグループボックスが存在
				ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_CRBoxOld, dvmDriveGroupBean));
				break;
			}
		}
    	return ret;
	}

	/**
	 * クラスボックスからクラスアイコン抽出
	 * @return
	 */
	List<ScSelectNoteItem> getCRBoxRootItemList() {
		List<ScSelectNoteItem> ret = new ArrayList<ScSelectNoteItem>();
    	DvmDriveManager driveManager = DvmDriveManager.getInstance();
    	// Always uses the active group, not _nowGroupId, so the class box shows the classes of the
    	// snapshot taken at construction.
    	List<DvmDriveBean> driveList = driveManager.getDrivesByGroupId(_activeGroupId, true, true);
    	for (DvmDriveBean drive: driveList) {
    		ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_CRBoxClass, drive));
    	}
		return ret;
	}

	/**
	 * OLDクラスボックス取得
	 */
	List<ScSelectNoteItem> getCRBoxOldRootItemList() {
		List<ScSelectNoteItem> ret = new ArrayList<ScSelectNoteItem>();
		DvmDriveManager driveManager = DvmDriveManager.getInstance();
		// Unlike the root list, every non-active group with at least one drive becomes its own
		// CRBoxYear entry. A null or empty group list gives an empty result.
		List<DvmDriveGroupBean> driveGroupList = driveManager.getDriveGroupAllWithOrderAscending(false, true);

		if (null == driveGroupList || 0 == driveGroupList.size()) {
			return ret;
		}
		for (DvmDriveGroupBean dvmDriveGroupBean : driveGroupList) {
			if (dvmDriveGroupBean.getGroupId().equals(_activeGroupId)) {
				continue;
			}
			List<DvmDriveBean> driveBeans = driveManager.getDrivesByGroupId(dvmDriveGroupBean.getGroupId(), true, true);
			if (null != driveBeans && 0 < driveBeans.size()) {
				// 非アクティブグループボックスが存在
				ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_CRBoxYear, dvmDriveGroupBean));
			}
		}
		return ret;
	}

	/**
	 * 年度越えクラスボックスにあるクラスアイコン抽出
	 * @return
	 */
	List<ScSelectNoteItem> getCRBoxYearRootItemList() {
		List<ScSelectNoteItem> ret = new ArrayList<ScSelectNoteItem>();
    	DvmDriveManager driveManager = DvmDriveManager.getInstance();
    	// _nowGroupId is the group of the tapped CRBoxYear entry. A null or empty drive list
    	// returns an empty result.
    	List<DvmDriveBean> driveList = driveManager.getDrivesByGroupId(_nowGroupId, true, true);
    	if (null != driveList && 0 != driveList.size()) {
			for (DvmDriveBean drive : driveList) {
				ret.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_CRBoxClass, drive));
			}
		}
		return ret;
	}

	/**
	 * 自エディットノート
	 * @param docId
	 */
	public void setEdittingDocId(String docId) {
		// getItemList skips this document id when listing notes, so the note being edited can't be
		// picked.
		_edittingDocId = docId;
	}

	/**
	 * 自初期ドライブ
	 * @param driveId
	 */
	public void setInitDriveId(String driveId, List<String> tags) {
		// The tags are copied into a new list because navigation mutates _nowTags and must not
		// change the caller's list. A null tags argument gives an empty path.
		_nowDriveId = driveId;
		_nowTags = new ArrayList<Object>();
		if (tags != null) {
			for (String _atag: tags) {
				_nowTags.add(_atag);
			}
		}
		setEtc();
	}

	/**
	 * 自初期状態
	 * カレント階層の設定(パラメータなし)
	 */
	public void setInitOnCurrentFolder() {
		// getCurrentFolder returns an empty path when _cabinetFolderMode is already TEMPLATE;
		// otherwise it copies the app's current folder.
		_nowDriveId = CabinetUtils.getCurrentDrive();
		_nowTags = getCurrentFolder();
		setEtc();
	}

	/**
	 * グループIDの設定
	 */
	private void setEtc() {
		// Derives the group from the drive, then, in ShareFolder, resets to the root when there is
		// no drive or the drive belongs to a non-active group.
		if (_nowDriveId == null) {
			_nowGroupId = null;
		} else {
			_nowGroupId = DvmDriveManager.getInstance().getGroupIdFromDriveId(_nowDriveId);
		}
		if (selectMode == Mode.ShareFolder) {	// 共有ドライブ配下のフォルダ選択時には
			if (_nowDriveId != null && _nowGroupId != null && !_nowGroupId.equals(_activeGroupId)) {
				_nowTags.clear();					// 階層をクリア
				_nowDriveId = null;
				_nowGroupId = null;
			} else if (_nowDriveId == null) {		// 階層を含むカレントの情報は設定しない。表示をリセットする。
				_nowTags.clear();					// 階層をクリア
				_nowDriveId = null;
				_nowGroupId = null;
			}
		}

		// Tags are tested before the group. For example, drive d1 in the active group with tags
		// [a, b] gives SHARED_DRIVE_FOLDER, the same drive with no tags gives CRBOX_CLASS, an
		// ungrouped drive gives SHARED_DRIVE, and no drive and no tags gives LOCAL_ROOT.
		if (selectMode == Mode.ShareFolder && _nowDriveId == null) {
			_cabinetFolderMode = CabinetTreeItem.Type.UNKNOWN;
		}
		else if (_nowTags != null && _nowTags.size() != 0) {
			_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_FOLDER;
		}
		else if (_nowDriveId == null) {
			_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
		}
		else if (_nowGroupId == null) {
			_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
		}
		else {
			_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_CLASS;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Navigation state is not written to the bundle here, only the title and the reconstruct
		// flag.
		bundle.putInt(TAG,mTitleId);

		// 回転対応フラグ
		bundle.putBoolean(Key_ReconstructDialogFlag, _isReconstructDialogFlag);
	}

	private List<ScSelectNoteItem> getItemList() {
		try {
			List<ScSelectNoteItem> items = new ArrayList<ScSelectNoteItem>();
			// 初回時以外はItemBackをつける
				if (selectMode == Mode.MoveNote) {
					if (_nowTags != null && _nowTags.size() > 0) {
						items.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_Back, null));
						_btnDriveList.setEnabled(true);
					} else {
						_btnDriveList.setEnabled(false);
					}
				} else {
					if (_cabinetFolderMode != CabinetTreeItem.Type.UNKNOWN) {
						items.add(new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_Back, null));
						_btnDriveList.setEnabled(true);
					} else {
						_btnDriveList.setEnabled(false);
					}
				}
			SdDriveDocumentManager documentManager = DvmUtil.sdDocumentManager(_nowDriveId);

	    	// Container levels (root, shared parent, class box, past boxes, year box) list their
	    	// child entries. Any other mode except TEMPLATE lists the subfolders of the current
	    	// path, and TEMPLATE lists no folders.
	    	if (_cabinetFolderMode == CabinetTreeItem.Type.UNKNOWN) {
	    		items.addAll(getRootItemList());
	    	} else if (_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
	    		items.addAll(getShareRootItemList());
	    	} else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX) {
	    		items.addAll(getCRBoxRootItemList());
	    	} else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_OLD) {
				items.addAll(getCRBoxOldRootItemList());
			} else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_YEAR) {
				items.addAll(getCRBoxYearRootItemList());
			} else if (_cabinetFolderMode != CabinetTreeItem.Type.TEMPLATE){
				// An empty path name asks the manager for the drive's top-level folders. Otherwise
				// the tags are joined into an absolute path by createAbsPath.
				String tagName = "";
				if (_nowTags.size() > 0) {
					tagName = CabinetUtils.createAbsPath(_nowTags);
				} else {
					Mode driveMode = selectMode;

					if (driveMode == Mode.Note) {
					}
				}
				List<DvmFolderBean> folderList = documentManager.getSubFolderList(tagName);
				int folderCount = folderList.size();
				for (int i=0 ; i<folderCount ; i++) {
					DvmFolderBean folder = folderList.get(i);
					ScSelectNoteItem item = new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_Folder, folder);
					items.add(item);
				}
			}

	    	// ノート選択時は、OLDクラスボックスの階層以外でノートを表示
	    	if (selectMode == Mode.Note && _cabinetFolderMode != CabinetTreeItem.Type.CRBOX_OLD) {
				List<String> docIds = CabinetUtils.getDocumentIDs(getCurrentNode(), "application/vnd.zenvitec.model.atdoc");
				if (docIds != null) {
					int docCount = docIds.size();
					for (int i=0 ; i<docCount ; i++) {
						String docId = docIds.get(i);

						// 既に編集中の場合
						if (docId.equals(_edittingDocId)) {
							continue;
						}

						boolean match = true;
						// 除外すべきノートなどか確認
						if (_excludeDocIDs != null) {
							for (String id: _excludeDocIDs) {
								if (docId.equals(id)) {
									match = false;
									break;
								}
							}
						}
						if (match) {
							DvmDocumentMetaDataBean metaData = documentManager.getDocumentInfo(docId);
							String thumbnailPath = documentManager.getDocumentIconImagePath(docId);
							// Each note item carries its id as content, its metadata for the title
							// and lock state, and the local icon path, which may be null and
							// triggers a download in setThumbnailImage.
							ScSelectNoteItem item = new ScSelectNoteItem(ScNoteListItemType.NoteListItemType_Note, docId, metaData, thumbnailPath);
							items.add(item);
						}
					}
				}
	    	}
			return items;
		} catch (CmException e) {
			// On a CmException the grid gets an empty list, without even the Back entry.
			CmLog.error(e, "[SelectNote] :: ERROR getItemList:");
			return new ArrayList<ScSelectNoteItem>();
		}
	}

	private void setTemplateIconVisibility(ImageView templateIcon, boolean templateFlg) {
		// GONE rather than INVISIBLE, so a hidden icon takes no space in the cell.
		if (templateFlg) {
			templateIcon.setVisibility(View.VISIBLE);
		} else {
			templateIcon.setVisibility(View.GONE);
		}
	}

	private boolean isTemplate(Object metadata) {
		// Items without document metadata, such as folders, count as non-templates.
		if (metadata instanceof DvmDocumentMetaDataBean) {
			return ((DvmDocumentMetaDataBean)metadata).isTemplate();
		}
		return false;
	}

	private boolean isShareTemplate(Object metadata) {
		if (metadata instanceof DvmDocumentMetaDataBean) {
			return ((DvmDocumentMetaDataBean)metadata).isShareTemplate();
		}
		return false;
	}

	/**
	 * AllFolder and Folder modes always end up INVISIBLE here, because only CopyNote, MoveNote and
	 * ShareFolder can set VISIBLE.
	 */
	private void updateDoneButton() {
		if (selectMode == Mode.Note) {
			return;
		}
		if (_doneBtn == null) {
			return;
		}
		int visibility = View.INVISIBLE;
		if (selectMode == Mode.CopyNote || selectMode == Mode.MoveNote) {
			// Copy and move allow a destination only inside an actual drive or folder, never at
			// the root or box levels.
			if (_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE ||			// 共有ドライブ
				_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER ||	// 共有ドライブＵＮＤＥＲ
				_cabinetFolderMode == CabinetTreeItem.Type.LOCAL_FOLDER ||			// ローカル（マイドライブ）配下
				_cabinetFolderMode == CabinetTreeItem.Type.LOCAL_ROOT ||				// ローカル（マイドライブ）
				_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_CLASS) {			// クラスボックスドライブ
				visibility = View.VISIBLE;
			}
		} else if (selectMode == Mode.ShareFolder) {
			// This matches onDone, which ignores the done action in ShareFolder until a drive is
			// chosen.
			if (_nowDriveId != null) {
				visibility = View.VISIBLE;
			}
		}

		_doneBtn.setVisibility(visibility);
	}

	private void prepareNormalView() {
		if (_normalViewAdapter == null) {
		    // The first call creates the adapter over the current _itemList. Later calls refill
		    // the existing adapter, so the grid is bound only once per dialog.
		    _normalViewAdapter = new ArrayAdapter<ScSelectNoteItem>(this.getActivity(), 0, _itemList) {
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					// The bounds check uses _itemList, which after each refresh holds the same
					// items as the adapter.
					if (position < 0 || _itemList.size() <= position) {
						return new View(getActivity());
					}
					ScSelectNoteItem item = getItem(position);
					NormalViewHolder holder = null;
					// A recycled view is reused only when its holder's getType equals the item
					// type. Share, CRBox, CRBoxOld and CRBoxYear rows use a holder that reports
					// Share, and CRBoxClass rows use one that reports SharedDrive, so the
					// CRBox-family rows are inflated anew on each call.
					if (convertView == null || ((NormalViewHolder)convertView.getTag()).getType() != item._type) {
						View view = null;
						if (ScNoteListItemType.NoteListItemType_Folder == item._type) {
							view = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalFolderViewHolder nfvHolder = new NormalFolderViewHolder();
							holder = nfvHolder;
							nfvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nfvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nfvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nfvHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);
							nfvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						}else if (ScNoteListItemType.NoteListItemType_Note == item._type) {
							view = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, parent, false);
							NormalDocumentViewHolder ndvHolder = new NormalDocumentViewHolder();
							holder = ndvHolder;
							ndvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							ndvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							ndvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							ndvHolder._templateIcon = (ImageView)view.findViewById(R.id.cabinetnotetemplateicon);
							ndvHolder._shareIcon = (ImageView)view.findViewById(R.id.cabinetshareicon);
							ndvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_Back== item._type) {
							view = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalFolderBackViewHolder nfbvHolder = new NormalFolderBackViewHolder();
							holder = nfbvHolder;
							nfbvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nfbvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nfbvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nfbvHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folderback);
							nfbvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_LocalDrive == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalLocalRootViewHolder nlrvHolder = new NormalLocalRootViewHolder();
							holder = nlrvHolder;
							nlrvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nlrvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nlrvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nlrvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_Template == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalTemplateViewHolder ntvHolder = new NormalTemplateViewHolder();
							holder = ntvHolder;
							ntvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							ntvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							ntvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							ntvHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_templatenote);
							ntvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_SharedDrive == item._type ||
								   ScNoteListItemType.NoteListItemType_CRBoxClass == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalSharedDriveViewHolder nsdvHolder = new NormalSharedDriveViewHolder();
							holder = nsdvHolder;
							nsdvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nsdvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nsdvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nsdvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_Share == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalShareViewHolder nsvHolder = new NormalShareViewHolder();
							holder = nsvHolder;
							nsvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nsvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nsvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nsvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_driveall);
							nsvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_CRBox == item._type ||
							ScNoteListItemType.NoteListItemType_CRBoxOld == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalShareViewHolder nsvHolder = new NormalShareViewHolder();
							holder = nsvHolder;
							nsvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nsvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nsvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nsvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_driveall);
							nsvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						} else if (ScNoteListItemType.NoteListItemType_CRBoxYear == item._type) {
							view = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, parent, false);
							NormalShareViewHolder nsvHolder = new NormalShareViewHolder();
							holder = nsvHolder;
							nsvHolder._thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
							nsvHolder._mainText  = (TextView)view.findViewById(R.id.mainText);
							nsvHolder._subText   = (TextView)view.findViewById(R.id.subText);
							nsvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_driveall);
							nsvHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
						}
						// The holder is stored on the view so that the reuse test above can read
						// its type later.
						if (view != null) {
							view.setTag(holder);
							convertView = view;
						}
					} else {
						holder = (NormalViewHolder)convertView.getTag();
					}

					if (ScNoteListItemType.NoteListItemType_Folder != item._type) {
						if (ScNoteListItemType.NoteListItemType_Note == item._type) {
							NormalDocumentViewHolder ndvHolder = (NormalDocumentViewHolder)holder;
							boolean isTemplateEnable = isTemplate(item._metadata);
							setTemplateIconVisibility(ndvHolder._templateIcon, isTemplateEnable);

							boolean isShareTemplateEnable = isShareTemplate(item._metadata);
							ndvHolder._shareIcon.setVisibility(isShareTemplateEnable ? View.VISIBLE : View.GONE);

						} else if (ScNoteListItemType.NoteListItemType_Back== item._type) {

						} else if (ScNoteListItemType.NoteListItemType_LocalDrive == item._type) {
							NormalLocalRootViewHolder nlrvHolder  = (NormalLocalRootViewHolder)holder;
							nlrvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);

						} else if (ScNoteListItemType.NoteListItemType_Template == item._type) {

						} else if (ScNoteListItemType.NoteListItemType_SharedDrive == item._type ||
								   ScNoteListItemType.NoteListItemType_CRBoxClass == item._type) {
							NormalSharedDriveViewHolder nsdvHolder = (NormalSharedDriveViewHolder)holder;
							// Drives where the user is admin get the my-drive image, and all other
							// drives get the plain drive image.
							if (((DvmDriveBean)item._content).isAdmin()) {
								nsdvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);

							} else {
								nsdvHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
							}
						} else if (ScNoteListItemType.NoteListItemType_Share == item._type) {
						} else if (ScNoteListItemType.NoteListItemType_CRBox == item._type ||
								   ScNoteListItemType.NoteListItemType_CRBoxOld == item._type) {
							if (ScNoteListItemType.NoteListItemType_CRBoxOld == item._type) {
								NormalShareViewHolder ntvHolder = (NormalShareViewHolder)holder;
								// Dims the past-class-box entry to half opacity.
								ntvHolder._thumbnail.setAlpha(0.5f);
							}
						} else if (ScNoteListItemType.NoteListItemType_CRBoxYear == item._type) {
						}
					}

					// The touch listener reads this tag to learn which item was pressed, so it
					// must be set on every bind, including recycled views.
					holder._thumbnail.setTag(item);

					String titleStr = getTitleString(item);
					holder._mainText.setText(titleStr);
					if (ScNoteListItemType.NoteListItemType_Note == item._type) {
						// Only notes load a picture per item. The other row types use the fixed
						// images set above.
						setThumbnailImage(item, holder._thumbnail);
					}
					return convertView;
				}
		    };
			_normalView.setAdapter(_normalViewAdapter);
		} else {
			_normalViewAdapter.clear();
			// addAll copies the new items into the adapter's own list. _itemList now refers to a
			// different list object than the one the adapter was built with.
			_normalViewAdapter.addAll(_itemList);
			_normalViewAdapter.notifyDataSetChanged();
		}

		// The path bar is redrawn from the same node that the note query uses.
		_folderPathMgr.updateView(getCurrentNode());
	}

	private CabinetTreeItem getCurrentNode() {
		CabinetTreeItem node;
		// With no drive, each special mode maps to its own node. Any other mode falls through to a
		// tag-based node, which here means a folder under the local drive.
		if (_nowDriveId == null) {
			if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
				node = CabinetTreeItem.createAsTemplateFolder(_nowDriveId);
			}
			else if (_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
				node = CabinetTreeItem.createAsSharedDriveRoot();
			}
			else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX) {
				node = CabinetTreeItem.createAsCRBox(_nowGroupId);
			}
			else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_OLD) {
				node = CabinetTreeItem.createAsCRBoxOld();
			} 
			else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_YEAR) {
				DvmDriveManager dvmDriveManager = DvmDriveManager.getInstance();
				String groupName = dvmDriveManager.getGroupNameByGroupId(_nowGroupId);
				node = CabinetTreeItem.createAsCRBoxYear(_nowGroupId, groupName);
			} else if (_cabinetFolderMode == CabinetTreeItem.Type.UNKNOWN) {
				node = CabinetTreeItem.createAsUnknown();
			} else {
				node = CabinetTreeItem.createFromTags(_nowTags, _nowDriveId); // ここに来るのはローカルドライブ配下
			}
		} else {
			if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
				node = CabinetTreeItem.createAsTemplateFolder(_nowDriveId);
			} else if (_nowTags.size() > 0) {
				node = CabinetTreeItem.createFromTags(_nowTags, _nowDriveId);
			} else if (_nowGroupId == null) {
				node = CabinetTreeItem.createAsSharedDrive(_nowDriveId);
			} else {
				node = CabinetTreeItem.createAsCRBoxClass(_nowDriveId, _nowGroupId);
			}
		}
		return node;
	}
	
	public void updateList(ArrayList<Object> tags) {
		if (tags != null) {
			// The list is adopted as is, not copied. A null argument becomes an empty path, so
			// later add, remove and clear calls always have a list.
			_nowTags = tags;
		} else {
			_nowTags = new ArrayList<Object>();
		}
		updateList();
		
	}

	/**
	 * Rebuilds the items from the current state and refreshes the grid and the path bar. Every
	 * navigation step ends here.
	 */
	public void updateList() {
		_itemList = getItemList();
		prepareNormalView();
	}

	private String getTitleString(ScSelectNoteItem pItem) {
		if (ScNoteListItemType.NoteListItemType_Folder == pItem._type) {
			return pItem.getFolderName();
		} else if (ScNoteListItemType.NoteListItemType_Note == pItem._type) {
			return pItem.getTitle();
		} else if (ScNoteListItemType.NoteListItemType_Back == pItem._type) {
			return getActivity().getResources().getString( R.string.Cabinet_User_Main_BackButton );
		} else if (ScNoteListItemType.NoteListItemType_LocalDrive == pItem._type) {
			return getActivity().getResources().getString( R.string.Cabinet_Sync_Private_Drive_Name );
		} else if (ScNoteListItemType.NoteListItemType_Template == pItem._type) {
			return getActivity().getResources().getString( R.string.Cabinet_NoteTemplate_Title );
		} else if (ScNoteListItemType.NoteListItemType_SharedDrive == pItem._type) {
			// Drive and group entries take their names from the bean in _content, and fixed
			// entries take localized strings.
			return ((DvmDriveBean)pItem._content).getName();
		}  else if (ScNoteListItemType.NoteListItemType_Share == pItem._type) {
			return getActivity().getResources().getString(R.string.CabinetSdRootLabel_Text);
		} else if (ScNoteListItemType.NoteListItemType_CRBox == pItem._type) {
			return getActivity().getResources().getString(R.string.UI_Cabinet_ClassBox);
		} else if (ScNoteListItemType.NoteListItemType_CRBoxOld == pItem._type) {
			return getActivity().getResources().getString(R.string.UI_Cabinet_PastClassBox);
		}  else if (ScNoteListItemType.NoteListItemType_CRBoxClass == pItem._type) {
			return ((DvmDriveBean)pItem._content).getName();
		} else if (ScNoteListItemType.NoteListItemType_CRBoxYear == pItem._type) {
			return ((DvmDriveGroupBean)pItem._content).getName();
		} else {
			// ここには来ない想定
			return (String)pItem._content;
		}
	}

    // サムネイル画像のキャッシュ
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();

	/**
	 * サムネイル領域にサムネイルを表示する。
	 * @param currentItem 表示するアイテム
	 * @param thumbnail サムネイル
	 */
	private void setThumbnailImage(final ScSelectNoteItem currentItem, final ImageView thumbnail) {
		// ロックノートの場合
		if (((DvmDocumentMetaDataBean)currentItem._metadata).isProtected()) {
			// Protected notes always show the lock image, even when a thumbnail file exists.
			thumbnail.setImageResource(R.drawable.design1_lock_note);

		} else if (null!= currentItem._thumbnailPath) {
			Bitmap cache = null;
			if (null != currentItem.getDocumentId()) {
				// The lookup passes the item while the map is declared with String keys.
				cache = _imageCache.get(currentItem);
			}
			if (null == cache) {
				// Decodes the local icon file scaled to the shadow-free thumbnail size. If
				// decoding fails, the question-mark placeholder is shown.
				cache = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath,
						CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
						CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
			}
			if (null != cache) {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				Drawable drawable = new BitmapDrawable(activity.getResources(), cache);
				thumbnail.setImageDrawable(drawable);
				// Detaches the drawable's invalidation callback after it is installed in the view.
				drawable.setCallback(null);
			} else {
				thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);
			}

		} else {

			// とりあえず「？」を表示しておき
			thumbnail.setImageResource(R.drawable.cabinet_thumbnail_hatena);

			// The values are final so that the background runnable can capture them. The revision
			// passed to the download is the one read here.
			final String docId = currentItem.getDocumentId();
   	        final DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(_nowDriveId);
   	        final DvmDocumentMetaDataBean docInfo = dvmDocumentManager.getDocumentInfo(docId);

   	        // A download is scheduled only when isThumbnailMissingForDocument returns false for
   	        // this revision. Otherwise the placeholder stays.
   	        if (!dvmDocumentManager.isThumbnailMissingForDocument(docId, docInfo.getContentsRevision())) {
	   	        // サムネイルダウンロード処理へ
	   	        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
	   	        	@Override
					public void run() {
	   	        		// サムネイルダウンロード処理
	   	        		downloadThumbnail(_nowDriveId, docId, docInfo.getContentsRevision(), currentItem, thumbnail);
	   	        	}
	   	        }, null, null);
   	        }
		}
		// Every path ends with the drop-shadow background, so the shadow appears behind the lock
		// image, the placeholder and real thumbnails alike.
		thumbnail.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
	}

	/**
	 * サムネールダウンロード処理
	 */
	protected void downloadThumbnail(final String driveId, final String docId, final String rev, final ScSelectNoteItem currentItem, final ImageView thumbnail) {
		// ドライブが利用可能かチェックする
		DvmDriveManager driveManager = DvmDriveManager.getInstance();
		// Gives up when the drive status has every bit of STATUS_ACCESS_DENIED set. Other bits
		// don't affect this test.
		int driveStatus = driveManager.getDriveStatus(driveId);
        if ((driveStatus & DvmDriveBean.STATUS_ACCESS_DENIED) == DvmDriveBean.STATUS_ACCESS_DENIED) {
			return;
        }

		DvmDocumentManager docManager = driveManager.getDvmDocumentManager(driveId);
        // The missing check is repeated because time passes between scheduling on the UI thread
        // and running here.
        if (!docManager.isThumbnailMissingForDocument(docId, rev)) {
			// ノートデータのサムネール情報をダウンロード
			SdCloudService cloudService = docManager.cloudService();
			SdGetDocumentThumbnailParams params = new SdGetDocumentThumbnailParams();
			params.documentId = docId;
			params.revision = rev;
			// The cloud service call is named by operation string and retries with automatic
			// login. Only a non-null result with error code 0 counts as success.
			SdFileResult fileResult = (SdFileResult)cloudService.executeWithAutoLoginFor("executeGetDocumentThumbnailWithParams", params);
			boolean saveRet = false;
			if (fileResult != null && fileResult.errorCode == 0) {
				try {
					// サムネールの保管
					byte[] data = SdUtils.readFileAsByte(fileResult.file);
					// The bytes are stored in the document manager under this document id and
					// revision before any UI update happens.
					saveRet = docManager.saveDocumentThumbnailWithData(data, docId, rev, null);
					if (saveRet) {
						String thumbnailPath = docManager.getDocumentIconImageFile(docId);
						if (null != thumbnailPath && !thumbnailPath.isEmpty()) {
							// The bitmap is decoded and installed on the UI thread. Storing the
							// path on the item lets later binds of the same item load it from the
							// file without downloading again.
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override public void run() {
									currentItem._thumbnailPath = thumbnailPath;
									Bitmap cache = null;
									cache = ImageUtils.createBitmapFromFile2(currentItem._thumbnailPath,
											CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW,
											CabinetDef.NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
									if (null != cache) {
										FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
										Drawable drawable = new BitmapDrawable(activity.getResources(), cache);
										thumbnail.setImageDrawable(drawable);
										drawable.setCallback(null);
									}
								}
							});
						}
						docManager.getDocumentContents(docId, null);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The downloaded temporary file is deleted after a successful result, whether the
				// save worked or reading it threw.
				fileResult.file.delete();
			}

			try {
				// Each attempt that reached the download step holds this background task for 200
				// ms before returning.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * OKボタン
	 */
	@Override
	public void onDone(View pView) {
		// 共有フォルダがルート階層のままのとき、何もせずに戻る（ＯＫボタン未活性のとき）
		if (selectMode == Mode.ShareFolder && _nowDriveId == null) {
			// ShareFolder at the root does nothing and leaves the dialog open, matching the hidden
			// done button.
			;
		} else {
			if (selectMode == Mode.Note) {
				// In Note mode _currentItem was set by the touch handler just before it called
				// onDone(null).
				DocumentID = _currentItem.getDocumentId();
			}
			// A null DriveID means no drive is selected, which is the local drive or a container
			// level.
			DriveID = _nowDriveId;
			//変換が必要
			Tags = new ArrayList<String>();
			// The path is converted from Objects to Strings for the caller.
			for(Object obj:_nowTags){
				Tags.add((String)obj);
			}
			super.onDone(pView);
		}
	}

	/**
	 * ノート、共有フォルダ選択用の情報をテンプレートノート以外のみ設定
	 * @return
	 */
	private ArrayList<Object> getCurrentFolder() {
		// In TEMPLATE mode the path starts empty. Otherwise the app's current folder names are
		// copied into a mutable list that navigation can change.
		if (_cabinetFolderMode != CabinetTreeItem.Type.TEMPLATE) {
			List<String> cur = DvmDriveManager.getInstance().getCurrentFolder();
			ArrayList<Object> ret = new ArrayList<Object>(cur.size());
			for (String obj: cur) {
				ret.add(obj);
			}
			return ret;
		} else {
			return new ArrayList<Object>();
		}
	}
	
    private View.OnTouchListener _normalThumbOnTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent motionEvent) {
			// Everything happens on ACTION_DOWN, while UP and other actions are ignored. Returning
			// true consumes every event.
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// アイテム以外を押しても反応する
				_normalView.getLocationOnScreen(_forLocOnSc);
				// Raw screen coordinates are shifted into grid coordinates. For example, a grid at
				// (100, 200) on screen and a touch at (350, 420) give pointToPosition(250, 220). A
				// point between cells gives INVALID_POSITION.
				int pos = _normalView.pointToPosition((int)(motionEvent.getRawX() - _forLocOnSc[0]), (int)(motionEvent.getRawY() - _forLocOnSc[1]));

				// Moves the highlight from the previously selected cell to the touched one and
				// records the new position.
				_normalView.setItemViewActivated(_normalView._selectedPosition, false);
				_normalView.setItemViewActivated(pos, true);
				_normalView._selectedPosition = pos;

				// While an action is pending, further touches only move the highlight.
				if(m_Timer == null){
					m_Timer = new Timer();
					// The timer fires first after 10 ms. The posted UI runnable cancels it and
					// clears the field, so each scheduled action runs once.
					m_Timer.schedule(new TimerTask() {

						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override
								public void run() {
									if(m_Timer != null){
										m_Timer.cancel();
										m_Timer = null;
									}
									// The item is read from the thumbnail's tag, which getView set
									// during binding.
									ScSelectNoteItem item = (ScSelectNoteItem)v.getTag();
									if (item != null && item._type == ScNoteListItemType.NoteListItemType_Note) {
										_currentItem = item; //コンテンツ取得
										onDone(null);
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_Folder) {
										// Goes one level deeper by appending the folder name to
										// the path.
										_nowTags.add(item.getFolderName());
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_Back) {
										// Back pops one folder when inside a path. Leaving a
										// template level returns to the top of its drive.
										if ((_nowTags != null) && _nowTags.size() > 0) {
											_nowTags.remove(_nowTags.size() - 1);
											updateList();
										} else if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
											// テンプレートノート配下からの戻るボタン自分のあるところが違う
											if (_nowDriveId == null) {
												_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
											} else {
												_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
											}
											updateList();
										} else {
											// At the top of a drive, Back goes up to the drive's
											// container. For example, class drive d in the active
											// group g clears the drive and, since g equals the
											// active group, opens CRBOX with the group kept.
											if (_nowDriveId != null) {
												_nowDriveId = null;
												if (_nowGroupId != null) {
													if (_nowGroupId.equals(_activeGroupId)) {
														_cabinetFolderMode = CabinetTreeItem.Type.CRBOX;
													} else {
														_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_YEAR;
													}
												} else {
													_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
												}
												updateList();


											} else if (_cabinetFolderMode == CabinetTreeItem.Type.CRBOX_YEAR) {
												// From a year box, Back goes to the past-box list
												// and forgets the group.
												_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_OLD;
												_nowGroupId = null;
												updateList();
											} else {
												// From any other container, Back returns to the root
												// the same way the drive list button does.
												btnDriveList_Click();
											}
										}
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_LocalDrive) {
										// Local, Share, CRBox and CRBoxOld entries all clear the
										// drive id, while drive entries set it from their bean.
										// Every entry clears the path before the list is rebuilt.
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowDriveId = null;
										// The local drive entry has null content, so the group id
										// becomes null.
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
										_nowTags.clear();
										updateList();
									}else if (item != null && item._type == ScNoteListItemType.NoteListItemType_Template) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.TEMPLATE;
										_nowTags.clear();
										updateList();
									}else if (item != null && item._type == ScNoteListItemType.NoteListItemType_SharedDrive) {
										_folderPathMgr.setVisibilty(View.VISIBLE);
										DvmDriveBean drive = (DvmDriveBean) item._content;
										_nowDriveId = drive.getDriveId();
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
										_nowTags.clear();
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_Share) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowDriveId = null; // SHAREの時はnullにしておく
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
										_nowTags.clear();
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_CRBox) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowDriveId = null; // CRBOXの時はnullにしておく
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.CRBOX;
										_nowTags.clear();
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_CRBoxClass) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										DvmDriveBean drive = (DvmDriveBean) item._content;
										_nowDriveId = drive.getDriveId();
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_CLASS;
										_nowTags.clear();
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_CRBoxOld) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowDriveId = null; // CRBOX_OLDの時はnullにしておく
										_nowGroupId = null; // CRBOX_OLDが選択された状態
										_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_OLD;
										_nowTags.clear();
										updateList();
									} else if (item != null && item._type == ScNoteListItemType.NoteListItemType_CRBoxYear) {
										_folderPathMgr.setVisibilty(View.VISIBLE); // とりあえずここで
										_nowDriveId = null; // CRBOXの時はnullにしておく
										_nowGroupId = item.getGroupId();
										_cabinetFolderMode = CabinetTreeItem.Type.CRBOX_YEAR;
										_nowTags.clear();
										updateList();
									}
									// The button is recomputed after every tap because any branch
									// above may have changed the mode or the drive.
									updateDoneButton();
								}
							});
						}
					}, 10, 1000);
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}

			return true;
		}
	};

	/**
	 * ViewHolder
	 */
	abstract static class ViewHolder {
		/**
		 * getView compares this against the item type to decide whether a recycled row can be
		 * reused.
		 */
		abstract ScNoteListItemType getType();
	}

	/**
	 * Shared fields that getView fills after the type-specific setup: the thumbnail, which also
	 * carries the item tag, and the title text.
	 */
	abstract static class NormalViewHolder extends ViewHolder {
		public ImageView _thumbnail;
		public TextView _mainText;
	}

	private static class NormalTemplateViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_Template;
		}
	}

	/**
	 * Used for both SharedDrive and CRBoxClass rows, and it reports SharedDrive.
	 */
	private static class NormalSharedDriveViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_SharedDrive;
		}
	}
	/**
	 * Used for Share, CRBox, CRBoxOld and CRBoxYear rows, and it reports Share in every case.
	 */
	private static class NormalShareViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_Share;
		}
	}
	private static class NormalLocalRootViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_LocalDrive;
		}
	}

	private static class NormalFolderBackViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_Back;
		}
	}

	private static class NormalFolderViewHolder extends NormalViewHolder {
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_Folder;
		}
	}

	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView[] _tagViews;
		public ImageView _tagOverflow;
		/**
		 * The template and shared-template icons are found when the row is inflated and toggled on
		 * every bind.
		 */
		public ImageView _templateIcon;
		protected ImageView _shareIcon;
		@SuppressWarnings("unused")
		public TextView _subText;
		@Override
		public ScNoteListItemType getType() {
			return ScNoteListItemType.NoteListItemType_Note;
		}
	}

	/**
	 * ノートの選択肢
	 */
	class ScSelectNoteItem {
		private ScNoteListItemType _type;
		/**
		 * Content depends on the type: the document id string for Note, DvmFolderBean for Folder,
		 * DvmDriveBean for SharedDrive and CRBoxClass, DvmDriveGroupBean for CRBox, CRBoxOld and
		 * CRBoxYear, and null for LocalDrive, Back and Share.
		 */
		private Object _content; //フォルダの場合DvmFolderBeanになる
		private Object _metadata;
		/**
		 * Not final. downloadThumbnail sets it once a downloaded thumbnail has been saved.
		 */
		private String _thumbnailPath;
		
		/**
		 * コンストラクタ
		 */
		public ScSelectNoteItem(ScNoteListItemType type, Object content) {
			this(type, content, null, null);
		}

		public ScSelectNoteItem(ScNoteListItemType type, Object content, Object metadata, String thumbnailPath) {
			_type = type;
			_content = content;
			_metadata = metadata;
			_thumbnailPath = thumbnailPath;
		}

		/**
		 * ドキュメントIDを取得する。Note時以外はnull
		 * @return
		 */
		public String getDocumentId() {
			// Returns null for any non-note item, so callers can test the type through the result.
			if (_type != ScNoteListItemType.NoteListItemType_Note) {
				return null;
			} else {
				return (String)_content;
			}
		}

		/**
		 * フォルダ名を取得する。Folder時のみ使用する
		 * @return
		 */
		private String getFolderName() {
			// Only valid for folder items. Any other content fails the cast.
			return ((DvmFolderBean)_content).getFolderName();
		}

		private String getTitle() {
			if (_metadata instanceof DvmDocumentMetaDataBean) {
				return ((DvmDocumentMetaDataBean)_metadata).getTitle();
			}
			return null;
		}

		private String getGroupId() {
			// Group entries return their own id and drives return the id of their group. Null
			// content, as on Share and LocalDrive, returns null.
			if (_content instanceof DvmDriveGroupBean) {
				return ((DvmDriveGroupBean)_content).getGroupId();
			}
			if (_content instanceof  DvmDriveBean) {
				return ((DvmDriveBean)_content).getGroupId();
			}
			return null;
		}
	}

	@Override
	public void onFolderItemClick(CabinetTreeItem currentNode) {
		// Handles taps on the path bar. MoveNote ignores container levels, so a move can't land on
		// them.
		CabinetTreeItem.Type type = currentNode.getType();
		// ノート移動時はクラスボックス等の階層ではクリックを受け付けない
		if ((selectMode == Mode.MoveNote) 
				&& ((type == CabinetTreeItem.Type.CRBOX) || (type == CabinetTreeItem.Type.CRBOX_OLD) || (type == CabinetTreeItem.Type.CRBOX_YEAR) || (type == CabinetTreeItem.Type.SHARED_DRIVE_PARENT))) {
			return;
		}
		_cabinetFolderMode = type;
		_nowDriveId = currentNode.getDriveId();
		_nowGroupId = currentNode.getGroupId();
		// A template node is replaced by its drive's top level, local root or shared drive,
		// depending on whether it carries a drive id.
		if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
			// テンプレートフォルダの場合は、ドライブに応じてモードを補正する
			if (_nowDriveId == null) {
				_cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
			} else {
				_cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
			}
		}
		// The node's absolute path becomes the new folder path through updateList.
		updateList(CabinetUtils.getTagNameList(currentNode.getAbsPath()));
		updateDoneButton();
	}

	public enum Mode {
		Note, 			// ノート選択
		AllFolder,     	// ローカルを含む、全ての共有Home配下まで
		ShareFolder,	// 共有ドライブの共有配下以下
		Folder,    		// ローカル及び共有Home配下のHome配下直下のみ（フォルダ階層移動させない）
		CopyNote, 		// ノートコピー
		MoveNote, 		// ノート移動
	}

	// 表示状態
	public enum ScNoteListItemType {
		/**
		 * Each value picks the row layout and holder in getView, the title in getTitleString, and
		 * the action in the touch listener.
		 */
		NoteListItemType_Note,
		NoteListItemType_Folder,
		NoteListItemType_Back,
		NoteListItemType_LocalDrive,
		NoteListItemType_SharedDrive,
		NoteListItemType_Template,
		NoteListItemType_CRBoxClass,	// クラスボックス内のドライブ(CurrentClass)
		NoteListItemType_CRBoxYear,		// クラスボックス内のドライブグループ(未アクティブ)
		NoteListItemType_CRBox,			// クラスボックス
		NoteListItemType_Share,			// Share
		NoteListItemType_CRBoxOld,		// OLDクラスボックス
	}

	/**
	 * Folder tree change events don't refresh this dialog. The list changes only through
	 * updateList.
	 */
	@Override
	public void onFolderChanged() {
	}

	/**
	 * Opening a folder elsewhere doesn't move this dialog. Path-bar navigation arrives through
	 * onFolderItemClick instead.
	 */
	@Override
	public void onFolderOpened(CabinetTreeItem currentNode) {
	}

	private void setNormalViewNumColumns() {
	}

}
