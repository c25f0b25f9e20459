package com.zenvitec.ui.cabinet;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.dvm.fw.bean.DvmDocumentMetaDataBean;
import com.zenvitec.dvm.fw.result.DvmDMResultWithDocId;
import com.zenvitec.dvm.fw.result.DvmDMResultWithEditor;
import com.zenvitec.dvm.fw.result.DvmDMResultWithOfflineFlag;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public class NoteListViewFragment 
extends CabinetNodeViewFragment 
implements ICommandProcessor,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener
{
	WeakHashMap<String, Bitmap> _imageCache = new WeakHashMap<String, Bitmap>();
	private boolean _multiSelectMode = false;
	private NoteListGridView _normalView;
    private DetailGridView _detailView;
    private SimpleGridView _simpleView;
	private ArrayList<Item> _itemList;
	private FolderTreeViewFragment.OnFolderClickListener _folderClickListener;
	private FolderTreeChangeEventListener _folderChangeEventListener;

	private String _selectedDocId = null;
	public interface IDriveDocumentEditorOpener {
		void openDriveDocumentEditor(final String copiedDocId,final String docId, final String driveId, final boolean isReadOnly);
		void onCancel();
	}

	@Override
	public void update(final CabinetTreeItem folderInfo, boolean forceUpdate) {
		super.update(folderInfo, forceUpdate);
		// The superclass is always updated first; only the local refresh is skipped when not
		// forced and the folder needs no update.
		if(!forceUpdate && !isNeedUpdate(folderInfo)){
			return;
		}

		CustomMenuView customMenuView = (CustomMenuView)_activity.findViewById(R.id.CustomMenuView);
		if(customMenuView!=null && customMenuView.isCurrentPopupVisible()){
			customMenuView.CloseMenu();
		}


        // _currentDisplayedFolderが別フォルダに変更された
        if(_multiSelectMode){
            if(folderInfo!=null && _currentDisplayedFolder!=null){
                if(!_currentDisplayedFolder.equals(folderInfo)){
                    _multiSelectItems.clear();
                    changeMultiselectButtonEnabled();
                }
            }
        }

		_currentDisplayedFolder = folderInfo;

		// The folder may be replaced here by a parent, so everything after this must use
		// _currentDisplayedFolder rather than folderInfo.
		checkCurrentDisplayedFolderExistence();

		if(_folderPathMgr == null){
			CmLog.debug("NoteListViewFragment update : _folderPathMgr is null");
			return;
		}

		_folderPathMgr.updateView(_currentDisplayedFolder);
		updateButtons(_currentDisplayedFolder);
		// This uses folderInfo, which is dereferenced without a null check, so a null folder would
		// fail here once _folderPathMgr is set.
		updateSearchLabel(folderInfo.getDriveId());
		updateNoteListView(_currentDisplayedFolder);

		// The multi-select UI is reapplied after the list is rebuilt, since rebuilding recreates
		// the item views.
		if (_multiSelectMode) {
			changeMultiSelectMode(true);
		}

		// 自動同期
		MainActivity.simpleChangedDriveAutoSyncWithDelay();
	}

	private void resolveUserName(String driveId)
	{
		if(driveId != null){
			DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
			if(dvmDocumentManager != null
			&& dvmDocumentManager.normalizedMemberNameMapCache() == null) {
				dvmDocumentManager.updateNormalizedMemberNameMapCache();
			}
		}
	}

	public void update(String driveId, String docId)
	{
		// A null docId drops every cached thumbnail; otherwise only that document's thumbnail is
		// dropped so it is rebuilt.
		if(docId==null){
			_imageCache.clear();
		}else{
			if(!_imageCache.isEmpty()){
				_imageCache.remove(docId);
			}
		}

		_selectedDocId = docId;

		if(docId!=null){
			// テンプレートフォルダ選択中に対象がテンプレートでない場合はTOPフォルダを選択する
			CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
			// The identity comparison works because the template folder is a shared constant item.
			if(currentFolder == FolderTreeViewFragment.TEMPLATE_FOLDER_INFO) {
				try {
					if(!DvmUtil.isTemplate(driveId, docId)){
						FolderTreeViewFragment ftv = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
						if(ftv!=null){
							ftv.setSelectedFolder(FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
						}else{
							FolderTreeViewFragment.setCurrentFolder(
									this._activity,
									FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
						}
					}
				} catch (CmException e) {
				}
			}
		}

		// Not forced, so the list is refreshed only if isNeedUpdate reports a change.
		update(FolderTreeViewFragment.getCurrentFolder(), false);
	}

	/**
	 * Climbs up parents recursively until a folder that exists is found. A local or shared folder
	 * whose drive manager is gone or discarded falls back to the shared-drive parent item. A
	 * drive-level item only moves up one level.
	 */
	private void checkCurrentDisplayedFolderExistence() {
		
		switch(_currentDisplayedFolder.getType()){
			case LOCAL_FOLDER:
			case SHARED_DRIVE_FOLDER:
			{
				SdDriveDocumentManager sdDocumentManager = DvmUtil.sdDocumentManager(_currentDisplayedFolder.getDriveId());
				if ((sdDocumentManager == null) || (sdDocumentManager.getManagedObjectContextManager().isDiscarded())) {
					_currentDisplayedFolder = FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO;
				} else {
					if(!sdDocumentManager.existsFolder(_currentDisplayedFolder.getAbsPath())){
						_currentDisplayedFolder = _currentDisplayedFolder.getParent();
						checkCurrentDisplayedFolderExistence();
					}
				}
				break;
			}
			case CRBOX_CLASS:
			case SHARED_DRIVE:
			case SHARED_DRIVE_OWN:
			{
				// ドライブがないか(finalized)のドキュメントマネージャーの場合
				SdDriveDocumentManager sdDocumentManager = DvmDriveManager.getInstance().getDocumentManagerByDriveId(_currentDisplayedFolder.getDriveId());
				if ((sdDocumentManager == null) || (sdDocumentManager.getManagedObjectContextManager().isDiscarded())){
					_currentDisplayedFolder = _currentDisplayedFolder.getParent();
				}
				break;
			}
			default:{}
		}

	}

	@Override
	public void reloadAllView(){
		// Forced, so the list is rebuilt even when the folder has not changed; the listeners are
		// told afterwards, once the folder has been checked.
		update(_currentDisplayedFolder, true);
		_folderChangeEventListener.onFolderChanged();
		_folderChangeEventListener.onFolderOpened(_currentDisplayedFolder);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Item currentItem = getItem(position);

		if( _multiSelectMode ){

			if(currentItem!=null){
				onItemClickCore(currentItem);
			}
			
		}else{
			// Outside multi-select mode, taps in the trash do nothing; in multi-select mode they
			// still toggle the selection.
			if(_isTrash) {
				// ゴミ箱内の項目には何もアクションを行わない
				return;
			}

			if (currentItem != null) {
				onItemClickCore(currentItem);
			}
		}
	}

    /**
     * Item types: 0 shows the library dialog, 1 is a document, 2 is a folder, 4 is a new drive. A
     * document either toggles its check mark or opens.
     */
    private void onItemClickCore(Item currentItem){
        int index =-1;
        switch(currentItem._type){
            case 0:
                showLibraryViewDialog();
                break;

            case 1:
                if(_multiSelectMode){
                    index = getItemIndexForItem(currentItem);
                    // Only the currently created row view is updated; a row that is scrolled away
                    // has no view, and the check is skipped.
                    if(index>=0){
                        switch(_NoteListMode){
                            case NoteListModeType_Normal:
                                if(_normalView!=null){
                                	View itemView = _normalView.getItemView(index);
                                	if (itemView == null) {
                                		break;
                                	}
                                    NormalViewHolder holder = (NormalViewHolder) itemView.getTag();
                                    if(holder!=null){
                                        if(1 == holder.getType()){
                                            ImageView checkImage = ((NormalDocumentViewHolder)holder)._multiselectCheck;

                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;

                            case NoteListModeType_Detail:
                                if( _detailView != null ){
                                    View itemView = _detailView.getItemView(index);
                                	if (itemView == null) {
                                		break;
                                	}

                                    DetailViewHolder holder = (DetailViewHolder) itemView.getTag();

                                    if(holder!=null){
                                        if( 1 == holder.getType()){
                                            ImageView checkImage = ((DetailDocumentViewHolder)holder)._multiselectCheck;
                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;
                            case NoteListModeType_Simple:
                                if(_simpleView!=null){
                                    View itemView = _simpleView.getItemView(index);
                                    if (itemView == null) {
                                        break;
                                    }

                                    SimpleViewHolder holder = (SimpleViewHolder) itemView.getTag();

                                    if( holder!=null ){
                                        if( 1 == holder.getType() ){
                                            ImageView checkImage = ((SimpleDocumentViewHolder)holder)._multiselectCheck;

                                            changeMultiselectCheckVisibility(checkImage, currentItem);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }else{
                    if(isTemplate(currentItem._metadata)){
                        // オフラインの場合、Anytimeの提供テンプレートを使用しようとした際にダイアログ表示
                        if(isShareTemplate(currentItem._metadata) && !LbInAppPurchaseUtils.isNetworkAvailable()){
                            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                @Override
                                public void run() {
                                    String message = CmUtils.getApplicationContext().getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline);
                                    CabinetUtils.showCabinetAlertDialog(_activity, message);
                                }
                            });
                        }else {
                            copyAndEditNoteAsNew(currentItem);
                        }
                    }else{
                        editNote(currentItem, false);
                    }
                }
                break;

            // Selection positions are reset in all three views before the folder opens, so no
            // stale highlight carries over.
            case 2:
                if( _detailView != null )
                    _detailView._selectedPosition = -1;
                if( _normalView != null )
                    _normalView._selectedPosition = -1;
                if( _simpleView != null )
                    _simpleView._selectedPosition = -1;
                _selectedDocId = null;

                _folderClickListener.onFolderItemClick((CabinetTreeItem)currentItem._content);
                _folderChangeEventListener.onFolderOpened((CabinetTreeItem)currentItem._content);

                break;

            // 新しいドライブ
            case 4:
                showNewDriveDialog();
                break;

            default:
                break;

        }
    }

    /**
     * Matches by identity, not equals, so it finds the exact instance taken from the list.
     */
    private int getItemIndexForItem(Item currentItem) {
        int index = -1;

        for(int i=0,size = _itemList.size();i<size;i++){
            Item item = getItem(i);
            if(item == currentItem){
                index = i;
                break;
            }
        }

        return index;
    }

    private void editNote(Item currentItem, boolean isReadOnly){
     	// Ignored while a task is running or while the library dialog is showing, which keeps a
     	// second open from starting.
     	if(CmTaskManager.getInstance().isBusy()){
        	return;
        }

		if (getFragmentManager().findFragmentByTag("NoteListViewFragment#showLibraryViewDialog") != null) {
			return;
		}

		if(!_isEditing){
			final String driveId = currentItem.getDriveId();
            final String docId = currentItem.getDocId();
			editNoteInDrive(_activity, driveId, docId, isReadOnly, new IDriveDocumentEditorOpener(){
				@Override
				public void openDriveDocumentEditor(final String copiedDocId, final String docId, final String driveId, final boolean isReadOnly){
					startEditorActivity(copiedDocId, docId, driveId, null, isReadOnly, "editNote");
				}
				@Override
				public void onCancel(){
				}
            }, false);

		}
	}

	private static void editShareNoteInDrive(final FragmentActivity activity, final String docId, final String driveId,
			final IDriveDocumentEditorOpener opener, boolean reacquisition){

        // With no drive id there is nothing to look up, so the opener receives the doc id directly
        // with no copied id.
        if(driveId==null){
            opener.openDriveDocumentEditor(null, docId, driveId, false);
            return;
        }

		DvmDocumentManager dvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(driveId);
		// The quick-edit editor is opened only to read the collabo room and company ids from its
		// metadata, and is then closed with Discard so nothing is written back.
		DvmDMResultWithEditor result = dvmDocumentManager.openEditorForQuickEdit(docId);

		if (result.succeeded())
		{
            IDvmDocumentEditor documentEditor = result.getDocumentEditor();
            Object collaboCompanyIdObject = documentEditor.metaDataForKey("collaboCompanyId");
            String collaboCompanyId = (collaboCompanyIdObject != null) ? (String)collaboCompanyIdObject : null;
            Object collaboRoomIdObject = documentEditor.metaDataForKey("collaboRoomId");
            String collaboRoomId = (collaboRoomIdObject != null) ? (String)collaboRoomIdObject : null;
            // A failed close is only logged, because the two ids have already been read and the
            // link lookup does not depend on the close.
            if (!dvmDocumentManager.closeDocument(documentEditor, DmDocumentManagerCloseMode.Discard).succeeded())
            {
                CmLog.info("ignore error on close");
            }

            // The manager for a null drive id is the shared-drive manager; the room's documents
            // are looked up there, not in the source drive.
            DvmDocumentManager shrDriveDvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
            List<String> docIdList = shrDriveDvmDocumentManager.getDocumentIDsFromRoom(collaboRoomId, collaboCompanyId);

            String linkDocId = null;
            if (docIdList != null) {
                if (!reacquisition) {
                    boolean networkUnavailable = !LbInAppPurchaseUtils.isNetworkAvailable();
                    // 共有ドライブ内の同じルームのドキュメントからリンク先を探す
                    for (String linkDocIdWk : docIdList) {
                        DvmDocumentMetaDataBean documentMetaDataBean = shrDriveDvmDocumentManager.getDocumentInfo(linkDocIdWk);
                        if (documentMetaDataBean != null && !documentMetaDataBean.isTrashed()) {
                            if (linkDocId == null) {
                                linkDocId = linkDocIdWk;
                            }
                            // Offline, "has data" means the contents file exists on disk; online
                            // it means the contents-update flag is set.
                            boolean localDataExits = networkUnavailable
                                                          ? new File(shrDriveDvmDocumentManager.contentsPathWithDocId(linkDocIdWk)).exists()
                                                          : documentMetaDataBean.getContentsUpdateFlag();
                            if (localDataExits) {
                                // オフライン時はローカルに内容があるもの、オンライン時は内容更新フラグがあるものを優先して確定
                                linkDocId = linkDocIdWk;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // 再取得の場合はルームのドキュメントを削除する
                    for (String linkDocIdWk : docIdList) {
                        shrDriveDvmDocumentManager.deleteDocument(linkDocIdWk);
                    }
                }
            }

            // A found link opens that existing document; otherwise the source document is copied
            // into the shared drive and the copy's id is passed to the opener.
            if (linkDocId != null) {

                editDocument(activity, linkDocId, driveId, docId, opener);
			} else {
                // A copy failure is reported on the UI thread and the opener is never called, so
                // the caller gets neither open nor cancel.
                DvmDMResultWithDocId result_copy = dvmDocumentManager.copyDocument(docId, shrDriveDvmDocumentManager, new ArrayList<String>(), true);
                if (!result_copy.succeeded()) {
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            CabinetUtils.dvmErrorAnalize(activity, result_copy);
                        }
                    });
                } else {
                    opener.openDriveDocumentEditor(result_copy.getDocumentId(), docId, driveId, false);
                }
            }
		}
		else
		{
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
				@Override
				public void run(){
					CabinetUtils.sdErrorAnalize(activity, result.GetErrorInfo());
				}
			});
		}

	}

    private static void editDocument(final FragmentActivity activity, final String copiedDocId,
    		final String driveId, final String docId, final IDriveDocumentEditorOpener opener) {
        DvmDocumentManager shrDriveDvmDocumentManager = DvmDriveManager.getInstance().getDvmDocumentManager(null);
        // Fetching the contents must succeed before the editor opens, so the editor never starts
        // on a document whose contents were not obtained.
        final DvmDMResultWithOfflineFlag docResult = shrDriveDvmDocumentManager.getDocumentContents(copiedDocId, new SdRequestCanceller());
        if (docResult.succeeded()) {
            opener.openDriveDocumentEditor(copiedDocId, docId, driveId, false);
        } else {
            final SdError error = docResult.GetErrorInfo();
            // On a login error the fetch is retried through a recursive call after login, so each
            // failed login leads to a new prompt rather than a loop without user input.
            if (error.getErrCode() == DvmErrCode.NotLoginError) {
                try {
                    tryUserLogin(activity, new Runnable() {
                        @Override
                        public void run() {
                            CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    editDocument(activity, copiedDocId, driveId, docId, opener);
                                    return null;
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    CmLog.error("[NoteListViewFragment] :: ERROR tryUserLogin: %s", e.getMessage());
                }
            } else if(error.getErrCode() != DvmErrCode.RequestCancelError) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (error.getErrCode() == DvmErrCode.DriveAlreadyDeletedError) {
                            CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
                        } else if (error.getErrCode() == DvmErrCode.DriveAccessDeniedError) {
                            CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
                        } else {
                            CabinetUtils.sdErrorAnalize(activity, error);
                        }
                        return null;
                    }
                });
            }
        }
    }

	private NoteListModeType _NoteListMode;
	private FolderPathManager _folderPathMgr;
	private FragmentActivity _activity;
	private boolean _isEditing;
	private CabinetTreeItem _currentDisplayedFolder;
	private ArrayList<Item> _multiSelectItems;
    private boolean _isTrash = false;

	abstract static class DetailViewHolder extends ViewHolder
	{
		int _position;
	}

	private static class DetailDocumentViewHolder extends DetailViewHolder
	{
		@Override
		public int getType(){
			return 1;
		}

		public ImageView _thumbnail;
		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public TextView _title;
		public TextView _updateDate;
		public TextView _createDate;
		public DetailNormalTagView[] _normalTagViews;
		public ImageView[] _smallTagViews;
		public ImageView _smallTagOverflow;
		public ImageView _normalTagOverflow;

		public TextView _createUserLebel;
		public TextView _createUser;
		public TextView _updateUserLabel;
		public TextView _updateUser;

		public ImageView _multiselectCheck;
		
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;
	}

	abstract static class NormalViewHolder extends ViewHolder
	{
		public ImageView _thumbnail;
		public TextView _mainText;
	}

	abstract static class SimpleViewHolder extends ViewHolder
	{
		int _position;
	}

	private static class NormalDocumentViewHolder extends NormalViewHolder
	{
		@Override
		public int getType(){
			return 1;
		}

		public ImageView _shareIcon;
		public ImageView _templateIcon;
		public TextView _userText;
		public ImageView _localCache;
		public TextView _subText;
		public ImageView[] _tagViews;
		public ImageView _tagOverflow;
		public ImageView _starIcon;
		public ImageView _multiselectCheck;
		
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;

	}
	private static class SimpleDocumentViewHolder extends SimpleViewHolder
	{
		@Override
		public int getType(){
			return 1;
		}
		
		public ImageView _thumbnail;
		public ImageView _shareIcon;
		public ImageView _tempShareIcon;
		public ImageView _templateIcon;
		public TextView _userText;
		public ImageView _localCache;
		public TextView _title;
		public TextView _updateDate;
		public TextView _createDate;
		public ImageView _noteIcon;
		public ImageView _starIcon;
		public ImageView _multiselectCheck;
		
		public ImageView _cabinetSync_Waiting;
		public ImageView _cabinetSync_Syncing;
		public ImageView _cabinetSyncWait;
	}

}
