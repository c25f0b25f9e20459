package com.zenvitec.ui.cabinet;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 書類一覧 (NoteList) 表示の Fragment.
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnTouchListener,MenuEventListener,ICommandProcessor
{
    private Resources _res;
    private View _rootView = null;  // Fragment.onCreateView の戻り値を保存して、onDestroyView で解放する.
    private FragmentActivity _activity = null;

    // アプリ設定 (NtUserDefaults)
    private NtUserDefaults _userDefaults = null;
	
	// 現在ノート一覧表示しているフォルダ
	private CabinetTreeItem _currentDisplayedFolder = null;

    // 表示データ
    private ArrayList<Item> _itemList = null;

    private ImageButton _normalModeBtn;
    private ImageButton _detailModeBtn;
    private ImageButton _simpleModeBtn;
    private ImageButton _newDriveBtn;

    private NoteListModeType _NoteListMode;
    enum NoteListModeType {
        NoteListModeType_Normal,
        NoteListModeType_Detail,
        NoteListModeType_Simple
    }

    private NoteListGridView _normalView;
    private DetailGridView _detailView;
    private SimpleGridView _simpleView;

    private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener _detailViewOnGlobalLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener _simpleViewOnGlobalLayoutListener;
	private FolderTreeChangeEventListener _folderChangeEventListener;

    private boolean _squeezeShare = false;
    private boolean _multiSelectMode = false;
    private boolean _isTrash = false;
    private boolean _syncUser = false;
    WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<>();
    LowMemoryListener _lowMemoryListener = null;
    private String _selectedDocId;


    //==============================================================================================================
    //# ライフサイクル

    @Override
    public void onPause()
    {
        super.onPause();

        // NoteListObserver を停止する.
        NoteListObserver.getInstance().onPause();

        // ViewTreeObserver 削除
        if (_normalView != null) {
            // ViewTreeObserver はアクセスする毎に取得しないとダメ
            ViewTreeObserver vto = _normalView.getViewTreeObserver();
            // This call only detaches the listener that the same field holds. If the field was
            // reassigned after registration, the earlier listener stays on the observer.
            vto.removeGlobalOnLayoutListener(_normalViewOnGlobalLayoutListener);
        }
        if (_detailView != null) {
            ViewTreeObserver vto = _detailView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(_detailViewOnGlobalLayoutListener);
        }
        if (_simpleView != null) {
            ViewTreeObserver vto = _simpleView.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(_simpleViewOnGlobalLayoutListener);
        }
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Thumbnail and nickname tasks are cancelled before the cache and views are released, so
        // that no background result arrives for a view that is already gone.
        cancelThumbTaskAll();
        cancelNickNameTaskAll();

        if (_lowMemoryListener != null) {
            // The listener is unregistered before dispose so that the low-memory manager cannot
            // call into a disposed listener.
            CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(_lowMemoryListener);
            _lowMemoryListener.dispose();
            _lowMemoryListener = null;
        }

        // The cache only holds weak keys, so clearing it here drops the bitmaps as soon as the
        // view is gone instead of waiting for garbage collection.
        _imageCache.clear();

        // onCreateView 内で生成された View は onDestroyView 内で解放する.
        _rootView = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 表示再更新
        update(_currentDisplayedFolder, true);
    }

    private void refreshSyncStatus(){
        try {
            CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
            if (userInfo == null){
                _syncUser = false;
                MainActivity.refreshSyncButton(_activity);
                return;
            }

            // ユーザー種別 4 以外は同期対象外
            if (userInfo.userType != 4) {
                _syncUser = false;
                MainActivity.refreshSyncButton(_activity);
                return;
            }

            // ToDoSyncチェック
            if (DmDCSyncManager.getInstance().toDoSync(false)){
                _syncUser = true;
            }else{
                _syncUser = false;
            }
            MainActivity.refreshSyncButton(_activity);
        }catch(Exception e) {
        }
    }
	

    //==============================================================================================================
    //# アクセサ

    // アイテムの取得
    private Item getItem(int position) {
        // 有効な範囲の場合のみデータを返す.
        if (position >= 0 && position < _itemList.size()) {
            return _itemList.get(position);
        }
        return null;
    }


    //==============================================================================================================
    //# データ構築

	/**
     * 必要なデータのリストを構築。
     */
    private ArrayList<Item> getItemList(CabinetTreeItem info)
    {
        // 選択ノートを未選択にする.
        if (_normalView != null) {
            // Every call clears the selection in all three grids first. The loop below restores it
            // only when _selectedDocId is found again in the rebuilt list, so a document that has
            // gone leaves nothing selected.
            _normalView._selectedPosition = -1;
        }
        if (_detailView != null) {
            _detailView._selectedPosition = -1;
        }
        if (_simpleView != null) {
            _simpleView._selectedPosition = -1;
        }

        try {
            // sync状態を更新
            refreshSyncStatus();

            ArrayList<Item> list = new ArrayList<Item>();
            
            // ローカルフォルダの場合のみ新規作成アイテムを追加する.
			CabinetTreeItem.Type type = info.getType();
			// This block runs only for LOCAL_ROOT and LOCAL_FOLDER. The TEMPLATE, COPIED_SHARE and
			// SHARED_DRIVE_PARENT tests inside it can therefore never be true here, and the "new
			// note" item depends only on the trash and multi-select flags.
			if (type == CabinetTreeItem.Type.LOCAL_ROOT || type == CabinetTreeItem.Type.LOCAL_FOLDER) {
                if (!_isTrash &&
                    !_multiSelectMode &&
                    type != CabinetTreeItem.Type.TEMPLATE &&
                    type != CabinetTreeItem.Type.COPIED_SHARE &&
                    (type  != CabinetTreeItem.Type.SHARED_DRIVE_PARENT)
                        ) {
                    // Item type 0 is the "create note" cell. It is added before any folder or
                    // document, so it always sits at position 0 when present, and later positions
                    // shift by one.
                    list.add(new Item(0, _res.getString(R.string.Cabinet_CreateNote)));
                }
                if (!_multiSelectMode &&
                    (type  == CabinetTreeItem.Type.SHARED_DRIVE_PARENT)
                        ) {
                    // Item type 4 is the "create shared drive" cell. It is added only when the
                    // folder is SHARED_DRIVE_PARENT, which this branch never sees, so with the
                    // current type test it is never added.
                    list.add(new Item(4, _res.getString(R.string.Cabinet_CreateSharedDrive_BtnCaption)));
                }

                NoteListModeType mode = NoteListModeType.NoteListModeType_Simple;
			}

            // 複数選択モードの場合はフォルダーを列挙しない
            if(!_multiSelectMode){

                // フォルダー列挙。
                for (CabinetTreeItem child : info.getChildren()) {
                    // Folders are listed before documents. A document's position is its index
                    // after the optional create cell and every visible child folder.
                    CabinetTreeItem.Type t = child.getType();

                    // 全ノート・ゴミ箱・テンプレート・切り取りフォルダは表示させない
                    if (t != CabinetTreeItem.Type.ALL_NOTE &&
                        t != CabinetTreeItem.Type.RECYCLE_BIN &&
                        t != CabinetTreeItem.Type.TEMPLATE &&
                        t != CabinetTreeItem.Type.COPIED_SHARE)
                    {
                        // This is the count of notes anywhere below the child folder, not only its
                        // direct notes. It is passed to the folder item (type 2).
                        int hasDoc = child.getDescendantNoteCount();
                        list.add(new Item(2, child, null, null, hasDoc, false));
                    }
                }
            }

            // _squeezeShare 時に使うフィルター mimeType
            String filterMimeType = "application/vnd.zenvitec.model.atshare";

            // ドキュメントリスト.
            switch (type) {
            // For local sources, metadata is fetched one document at a time. The shared-drive
            // cases below use a single batched getDocumentsInfo call instead.
            case ALL_NOTE:
			case RECYCLE_BIN:
			case TEMPLATE:
			case COPIED_SHARE:
			case LOCAL_ROOT:
			case LOCAL_FOLDER:
                {
                    // ローカルの場合はメタ情報を1件ずつ取得する
                    List<String> docIdList =  CabinetUtils.getDocumentIDs(info, (!_squeezeShare ? null : filterMimeType));
                    String driveId = info.getDriveId();
                    DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

                    // docId => MetaInfoのマップ
                    Map<String, DvmDocumentMetaDataBean> metaInfoMap = new HashMap<>();
                    for (String docId : docIdList) {
                        DvmDocumentMetaDataBean di = docPicker.getDocumentInfo(docId);
                        // The map is keyed by the docId that the metadata reports, not by the
                        // requested docId. If the two differ, the lookup below returns null.
                        metaInfoMap.put(di.getDocId(), di);
                    }

                    // リストアイテム生成
                    for (String docId : docIdList) {
                        DvmDocumentMetaDataBean metaInfo = metaInfoMap.get(docId);
                        String thumbPath = docPicker.getDocumentIconImageFile(docId);
                        // Item type 1 is a document. Its key pairs the docId with its driveId,
                        // because the same docId alone does not identify which drive manager owns
                        // it.
                        list.add(new Item(1, new Pair<String, String>(docId, driveId), metaInfo, thumbPath, metaInfo.isWaitingSync()));
                        if (docId.equals(_selectedDocId)) {
                            // The position is the index in the full list, which includes the
                            // create cell and the folders. For example, with a create cell and 2
                            // folders, the first document is at position 3.
                            int position = list.size() - 1;
                            if (_normalView != null) {
                                _normalView._selectedPosition = position;
                            }
                            if (_detailView != null) {
                                _detailView._selectedPosition = position;
                            }
                            if (_simpleView != null) {
                                _simpleView._selectedPosition = position;
                            }
                        }
                    }
                    break;
                }

                case CRBOX_CLASS:
                case SHARED_DRIVE:
                case SHARED_DRIVE_OWN:
                case SHARED_DRIVE_FOLDER:

                    {
                        // 共有ドライブの場合はメタ情報をまとめて取得する
                        List<String> docIdList =  CabinetUtils.getDocumentIDs(info, (!_squeezeShare ? null : filterMimeType));
                        String driveId = info.getDriveId();
                        DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);

                        // docId:metaInfo の マップ生成
                        List<DvmDocumentMetaDataBean> metaInfoList = docPicker.getDocumentsInfo(docIdList);
                        Map<String, DvmDocumentMetaDataBean> metaInfoMap = new HashMap<String, DvmDocumentMetaDataBean>();
                        for (DvmDocumentMetaDataBean di : metaInfoList) {
                            metaInfoMap.put(di.getDocId(), di);
                        }

                        // Itemの生成
                        for (String docId : docIdList) {
                            DvmDocumentMetaDataBean metaInfo = metaInfoMap.get(docId);
                            String thumbPath = docPicker.getDocumentIconImageFile(docId);
                            list.add(new Item(1, new Pair<String, String>(docId, driveId), metaInfo, thumbPath, metaInfo.isWaitingSync()));
                            if (docId.equals(_selectedDocId)) {
                                int position = list.size() - 1;
                                if (_normalView != null) {
                                    _normalView._selectedPosition = position;
                                }
                                if (_detailView != null) {
                                    _detailView._selectedPosition = position;
                                }
                                if (_simpleView != null) {
                                    _simpleView._selectedPosition = position;
                                }
                            }
                        }
                    }

                    break;
            }

            return list;
        } catch (CmException e) {
            CmLog.error(e, "[NoteListViewFragment] :: ERROR getItemList:");
            // On a CmException, an empty list is returned instead of a partial one, so the grid
            // shows nothing and not a half-built list.
            return new ArrayList<Item>();
        }
    }
    private void prepareNewButton(){
        // The new-drive button is wired up only for teachers. For other users _newDriveBtn stays
        // null.
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            _newDriveBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_new_drive_icon_button);
            _newDriveBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The dialog opens on release, not on press, and the event is consumed so that
                    // no click also fires.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        showNewDriveDialog();
                        return true;
                    }

                    return false;
                }
            });
        }

    }


    private void prepareModeChangeButton(){
	
		_normalModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_normal_mode_button);
		_detailModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_detail_mode_button);
		_simpleModeBtn = (ImageButton)_rootView.findViewById(R.id.cabinet_simple_mode_button);

		_normalModeBtn.setVisibility(View.VISIBLE);
		// The detail mode button is always hidden. Detail mode can still be chosen through a saved
		// mode value, which marks this hidden button as selected.
		_detailModeBtn.setVisibility(View.GONE);
		_simpleModeBtn.setVisibility(View.VISIBLE);

		if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
			_normalModeBtn.setSelected(true);
		}
		else if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
			_detailModeBtn.setSelected(true);
		}
		else {
			_simpleModeBtn.setSelected(true);
		}

        _normalModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Normal;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _normalModeBtn.setSelected(true);

                    if (_normalView != null) {
                        _normalView.setVisibility(View.VISIBLE);
                    }
                    if (_detailView != null) {
                        _detailView.setVisibility(View.INVISIBLE);
                    }
                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _detailModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }

                return false;
            }
        });

        _detailModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Detail;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _detailModeBtn.setSelected(true);

                    if (_detailView != null) {
                        _detailView.setVisibility(View.VISIBLE);
                    }
                    if (_normalView != null) {
                        _normalView.setVisibility(View.INVISIBLE);
                    }
                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _simpleModeBtn.setSelected(false);
                }

                return false;
            }
        });

        _simpleModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {
                    _NoteListMode = NoteListModeType.NoteListModeType_Simple;
                    // 現在の表示モードを UserDefaults に保存
                    _userDefaults.setValue("CabinetViewMode2", _NoteListMode.ordinal());

                    // 書類一覧表示更新.
                    updateNoteListView(_currentDisplayedFolder);

                    _simpleModeBtn.setSelected(true);

                    if (_simpleView != null) {
                        _simpleView.setVisibility(View.VISIBLE);
                    }
                    if (_detailView != null) {
                        _detailView.setVisibility(View.INVISIBLE);
                    }
                    if (_normalView != null) {
                        _normalView.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _normalModeBtn.setSelected(false);
                    _detailModeBtn.setSelected(false);
                }

                return false;
            }
        });

	}

    private UiButton _trashDeleteBtn;
    private void prepareTrashAllDeleteButton(){
        _trashDeleteBtn = (UiButton)_rootView.findViewById(R.id.cabinet_trash_all_delete_button);
        _trashDeleteBtn.setVisibility(View.GONE);
        _trashDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder ab = CmUtils.createAlertDialog(_activity);
                ab.setTitle(_res.getString(R.string.Cabinet_Msg_Note_Delete_Title));
                ab.setMessage(_res.getString(R.string.Cabinet_Msg_All_Trash_Data_Delete));
                ab.setPositiveButton(_res.getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String driveId = null;
                            if(_currentDisplayedFolder != null) {
                                driveId = _currentDisplayedFolder.getDriveId();
                            }
                            DvmDocumentManager docPicker = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
                            // Only type-1 (document) items are deleted. The create cell and
                            // folders in the same list are skipped, and getItem guards the index
                            // range.
                            for(int i = 0; i < _itemList.size(); i++) {
                                Item item = getItem(i);
                                if(item == null) continue;
                                // 書類アイテムのみ削除する
                                if (1 == item._type) {
                                    // A null drive manager silently skips the deletes, but the
                                    // view refresh and folder events below still run.
                                    if(docPicker != null) {
                                        docPicker.deleteDocument(item.getDocId());
                                    }
                                }
                            }
                        }catch(CmException e) {
                            // A failure stops the loop at the failing document. Documents already
                            // deleted stay deleted, and the list is refreshed anyway.
                            CmLog.error(e, "[NoteListViewFragment] :: ERROR prepareTrashAllDeleteButton.onClick:");
                        }
                        update(_currentDisplayedFolder, true);
                        // Listeners are notified after the local refresh, so that folder counts
                        // and the tree see the emptied trash.
                        _folderChangeEventListener.onFolderChanged();
                        _folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
                    }
                });
                ab.setNegativeButton(_res.getString(R.string.Msg_NO), null);
                ab.setCancelable(false);
                UiAlertDialog dlg = new UiAlertDialog(ab);
                dlg.show(getFragmentManager(), "NoteList_prepareTrashAllDelete");
            }
        });
    }


    private UiButton _inviteBtn;
    private void prepareInviteButton() {
        _inviteBtn = (UiButton) _rootView.findViewById(R.id.cabinet_invite_box_button);
        if (_inviteBtn != null) {
            _inviteBtn.setVisibility(View.GONE);
            _inviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The drive comes from the folder tree's current selection, not from
                    // _currentDisplayedFolder.
                    String driveId =  FolderTreeViewFragment.getCurrentFolder().getDriveId();
                    MainActivity.isAllowedToParticipateBox(driveId, new MainActivity.IAllowedToParticipateBoxCompletionAction() {
                        @Override
                        public void onCompletion(final boolean enable) {
                            // UI スレッドでメニューを表示する
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<UiMenuItem> itemList = new ArrayList<>();
                                    itemList.add(new UiMenuItem(
                                         PopupCommand.DISPLAY_PARTICIPATION_CODE,
                                         null,
                                         R.string.MMJNT_LSTR_CLASSROOM_DISPLAY_PARTICIPATION_CODE,
                                         R.drawable.mnu_icon_school_sd_add_member,
                                         R.drawable.mnu_icon_school_sd_add_member));

                                    // The "deny participation" entry is offered only while
                                    // participation is enabled. Showing the code is always
                                    // offered.
                                    if (enable) {
                                        itemList.add(new UiMenuItem(
                                                PopupCommand.DENY_TO_PARTICIPATE_BOX,
                                                null,
                                                R.string.MMJNT_LSTR_CLASSROOM_DENY_TO_PARTICIPATE_BOX,
                                                R.drawable.menuicon_share_write_disable_n,
                                                R.drawable.menuicon_share_write_disable_n));
                                    }

                                    MainActivity.showActionMenu(_activity, itemList, NoteListViewFragment.this, v);
                                }
                            });
                        }
                    });
                }
            });

        }
    }

    private UiButton _driveMemberBtn;
    private void prepareDriveMemberButton() {
        _driveMemberBtn = (UiButton) _rootView.findViewById(R.id.cabinet_drive_member_button);
        _driveMemberBtn.setVisibility(View.GONE);
        _driveMemberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
                String groupId = FolderTreeViewFragment.getCurrentFolder().getGroupId();
                // A folder with no drive has no members to show, so the tap does nothing.
                if (driveId != null) {
                    MainActivity.showDriveMember(getActivity(), driveId, groupId);
                }
            }
        });
    }
    private void prepareSortButton() {
        // The sort dialog needs the MainActivity as its listener. Under any other host the button
        // is left unwired.
        if ( !(_activity instanceof MainActivity) ) {
            return;
        }
        final MainActivity mainActivity = (MainActivity) _activity;
        View view = _rootView.findViewById(R.id.cabinet_sort_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity.showSortListDialog(getFragmentManager(), mainActivity, mainActivity);
                }
            });
        }
	}

}
