/*
 * Shows a grid picker inside a dialog for browsing the local drive, shared drives, folders and
 * templates. Depending on selectMode, the user either picks a note or picks a destination drive or
 * folder. Navigation state lives in three fields: the drive id, the folder path as a tag list, and
 * the cabinet folder mode. Every move changes these fields and then calls updateList, which
 * rebuilds the items with getItemList and rebinds the grid in prepareNormalView. A thumbnail touch
 * is handled on the UI thread after a short timer; it either finishes through onDone for a note or
 * changes the three fields to navigate, and onDone copies the final state into DocumentID, DriveID
 * and Tags for the caller.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.sd.SdDriveDocumentManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Callers set selectMode, targetShareDriveOnly and the starting location through the setters
 * before the dialog is created, because onCreateDialog reads them to build the first list and only
 * fills defaults where they are still unset. The path bar calls back into onFolderItemClick.
 */
public class SelectNote extends UiDialog implements
        FolderTreeChangeEventListener, FolderTreeViewFragment.OnFolderClickListener {

    /**
     * Kind of each grid entry. getView picks the row layout and fixed thumbnail by it, and the
     * touch handler picks the action by it. Share is the single entry that leads to the shared
     * drive list; SharedDrive is one concrete drive.
     */
    public enum NoteListItemType { NoteListItemType_Note, NoteListItemType_Folder, NoteListItemType_Back, NoteListItemType_LocalDrive, NoteListItemType_SharedDrive, NoteListItemType_Template, NoteListItemType_Share }
    /**
     * SelectNote and SelectShareNote pick a document and list notes of a matching MIME type. The
     * other three pick a location, which isSelectFolder reports and which turns on the header done
     * button.
     */
    public enum Mode {
        SelectNote,
        SelectSharedDrive,
        CopyNote,
        MoveNote,
        SelectShareNote
    }

    /**
     * One grid entry. The meaning of _content depends on _type: a document id string for notes, a
     * DvmFolderBean for folders, a DvmDriveBean for shared drives, and null for Back, LocalDrive,
     * Share and Template. _metadata and _thumbnailPath are only filled for notes.
     */
    class SelectNoteItem {
        private NoteListItemType _type;
        private Object _content;
        private Object _metadata;
        private String _thumbnailPath;
        public SelectNoteItem(NoteListItemType type, Object content, Object metadata,String thumbnailPath) {
            _type = type;
            _content = content;
            _metadata = metadata;
            _thumbnailPath = thumbnailPath;
        }
        public SelectNoteItem(NoteListItemType type, Object content) {
            this(type, content, null,null);
        }
        /**
         * The type check keeps the String cast from failing on folder or drive items, whose
         * content is not a String; every other type gets null.
         */
        public String getDocumentId() {
            if (_type != NoteListItemType.NoteListItemType_Note)
                return null;
            return (String)_content;
        }
        private String getFolderName() {
            if (_content instanceof DvmFolderBean) {
                return ((DvmFolderBean)_content).getFolderName();
            }
            return null;
        }
        /**
         * Notes whose metadata is not a DvmDocumentMetaDataBean get a null title and show no main
         * text.
         */
        private String getTitle() {
            if (_metadata instanceof DvmDocumentMetaDataBean) {
                return ((DvmDocumentMetaDataBean)_metadata).getTitle();
            }
            return null;
        }
    }

    /**
     * Results the caller reads after onDone: the picked document id (note modes only), the drive
     * id at that moment, and the folder path as strings.
     */
    public String DocumentID;
    public String DriveID;
    public List<String> Tags;
    public static final String KEY_DOCUMENT_ID = "docid";
    /**
     * Bundle key under which onSaveInstanceState stores mTitleId and onCreateDialog restores it.
     */
    static public String TAG = "SelectNoteTitleID";
    /**
     * Must be set before the dialog is created, since onCreateDialog, getItemList,
     * updateDoneButton and the touch handler all branch on it.
     */
    public Mode selectMode = Mode.SelectNote;
    /**
     * When true, the top level offers only shared drives, as in SelectSharedDrive mode, whatever
     * the mode is.
     */
    public boolean targetShareDriveOnly;
    /**
     * Set only when a note thumbnail is touched, just before onDone reads its document id.
     */
    private SelectNoteItem _currentItem;
    /**
     * Null at the local drive and at the chooser and shared-drive-list levels; otherwise it
     * selects the drive manager and the tree node for listing.
     */
    private String _nowDriveId;
    /**
     * Folder path inside the current drive, outermost first. A folder touch appends a name and
     * Back removes the last one, e.g. [A, B] becomes [A] after Back. An empty list means the drive
     * root.
     */
    private ArrayList<Object> _nowTags;
    private ArrayList<SelectNoteItem> _itemList;
    /**
     * Which level is shown: UNKNOWN is the local-or-shared chooser, SHARED_DRIVE_PARENT the shared
     * drive list, TEMPLATE the template folder, and the LOCAL_ and SHARED_DRIVE values a drive
     * root or folder.
     */
    private CabinetTreeItem.Type _cabinetFolderMode;
    /**
     * This document is never listed in the note grid.
     */
    private String _edittingDocId;
    /**
     * Non-null while a touch is waiting to be handled. The listener only schedules when it is
     * null, so presses in that window start no second task.
     */
    Timer m_Timer;
    View _btnDriveList;
    UiButtonHeader _doneBtn;
    /**
     * Path bar above the grid. It is given the current node after every rebuild and reports path
     * clicks to onFolderItemClick.
     */
    private FolderPathManager _folderPathMgr;
    private NtDocument m_targetDoc;

    public SelectNote() {
    }
    /**
     * Constructor for picking a note. The excluded ids are filtered out of every note list, along
     * with _edittingDocId.
     */
    public SelectNote(int titleId,ArrayList<String> pExcludeDocIDs) {
        mTitleId = titleId;
        _excludeDocIDs = pExcludeDocIDs;
        selectMode = Mode.SelectNote;
    }
    /**
     * True for SelectSharedDrive, CopyNote and MoveNote, where the result is a location rather
     * than a document.
     */
    boolean isSelectFolder() {
        return (selectMode != Mode.SelectNote && selectMode != Mode.SelectShareNote);
    }

    /**
     * Builds the dialog and the first list, and the order of steps matters. mViewId and mDone must
     * be set before super.onCreateDialog builds the view. _btnDriveList must be found before
     * getItemList enables or disables it. _folderPathMgr must exist before prepareNormalView
     * updates it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On re-creation the title id comes back from the key written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getInt(TAG);
        }
        mViewId = R.layout.dialog_select_note;

        mDone = isSelectFolder(); // フォルダ選択モードのときだけ「選択」ボタンを表示
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // _doneBtn stays null in note modes, so every later use checks it for null.
        if(isSelectFolder()) {
            _doneBtn = (UiButtonHeader)dialog.findViewById(R.id.dlg_right_button);
        }
        _btnDriveList = dialog.findViewById(R.id.select_note_drive_list);

        // 保存時のパス設定をする
        FragmentActivity activity = (FragmentActivity)getActivity();
        HorizontalScrollView scrollView = (HorizontalScrollView)dialog.findViewById(R.id.cabinet_folder_path_view);
        // The dialog itself acts as both the folder-tree change listener and the folder click
        // listener of the path bar.
        _folderPathMgr = new FolderPathManager(scrollView,activity,this,this);

        _normalView = (NormalGridView) dialog.findViewById(R.id.cabinet_normal_view);
        // この後、OnCreateしてからキャビネットのデータ取得指示があるので、とりあえずレイアウトに合うように設定する
        _normalViewOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                setNormalViewNumColumns();
            }
        };
        // Each global layout pass of the grid calls setNormalViewNumColumns.
        _normalView.getViewTreeObserver().addOnGlobalLayoutListener(_normalViewOnGlobalLayoutListener);

        // 初見だとカレントフォルダが空のため現在のフォルダをもらってくる
        if (null == _nowDriveId) {
            // Only SelectSharedDrive and SelectNote get a starting level here. SelectNote takes
            // the drive manager's current drive and drops to LOCAL_ROOT when there is none; other
            // modes start wherever the setters left them.
            if (selectMode == Mode.SelectSharedDrive) {
                // 初見から共有ドライブを選択状態であればいきなり共有ドライブオンリー
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            } else if (selectMode == Mode.SelectNote) {
                _nowDriveId = DvmDriveManager.getInstance().getCurrentDrive();
                if (_nowDriveId == null) {
                    // ローカルが開いていたらローカルオープン
                    _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
                }
            }
        }

        // Only in SelectNote mode, and only when no setter supplied a path, is the path taken from
        // the drive manager's current folder. getCurrentFolder returns an empty list in TEMPLATE
        // mode.
        if (null == _nowTags && selectMode == Mode.SelectNote) {
            // 初期設定は呼び出し元から上書きだろう
            _nowTags = getCurrentFolder();
        }

        _itemList = getItemList();

        // どちらにするかは迷うところだが・・選ばせないのはやりやすいが、選択肢がない状態となる。
        // ドライブ選択のほうが良いかもしれない
        if (_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT)
        {
            // At the shared drive list no drive is chosen yet, so the path bar is shown and the
            // done button hidden.
            _folderPathMgr.setVisibilty(View.VISIBLE);
            if(_doneBtn !=null) {
                _doneBtn.setVisibility(View.INVISIBLE);
            }
        }

        _btnDriveList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDriveList_Click();
            }
        });
        prepareNormalView();
        return dialog;
    }
    /**
     * Returns to the top level for the mode. MoveNote stays on the current drive and goes to its
     * root. Shared-only modes show the shared drive list. Other modes show the local-or-shared
     * chooser with the path bar hidden. The path is cleared first in every case.
     */
    void btnDriveList_Click() {
        if (null != _nowTags) {
            _nowTags.clear();
        }
        if (selectMode == Mode.MoveNote) {
            // MoveNote keeps _nowDriveId here. With the path already cleared, getItemList adds no
            // Back entry and disables this button.
            if (_nowDriveId == null) {
                _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            } else {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            }
            _itemList = getItemList();
        } else if (selectMode == Mode.SelectSharedDrive || targetShareDriveOnly ) {
            _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            _itemList = getRootItemList();
            _nowDriveId = null;
        } else {
            _folderPathMgr.setVisibilty(View.INVISIBLE);
            _cabinetFolderMode = CabinetTreeItem.Type.UNKNOWN;
            _itemList = getRootItemList();
            _nowDriveId = null;
        }
        // Done is hidden here only for CopyNote and SelectSharedDrive. MoveNote lands on a drive
        // root, which updateDoneButton treats as a valid target.
        if(_doneBtn !=null) {
            if (selectMode == Mode.CopyNote || selectMode == Mode.SelectSharedDrive) {
                _doneBtn.setVisibility(View.INVISIBLE);
            }
        }
        prepareNormalView();

    }

    /**
     * Top-level chooser: always one local drive entry, plus one Share entry when the drive manager
     * reports at least one drive. For example, two drives give [LocalDrive, Share] and none give
     * [LocalDrive]. Shared-only modes get the shared drive list instead.
     */
    ArrayList<SelectNoteItem> getRootItemList() {
        if(selectMode == Mode.SelectSharedDrive || targetShareDriveOnly ) {
            return getShareRootItemList();
        }
        ArrayList<SelectNoteItem> result = new ArrayList<>();

        List<DvmDriveBean> drives = DvmDriveManager.getInstance().getDriveAll();

        result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_LocalDrive, null));
        if (null != drives && drives.size() > 0) {
            result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Share, null));
        }
        return result;
    }
    /**
     * One SharedDrive item per drive from getDrivesByGroupId, in the order returned. The bean is
     * kept as the item content for its name, admin icon and drive id.
     */
    ArrayList<SelectNoteItem> getShareRootItemList() {
        ArrayList<SelectNoteItem> result = new ArrayList<>();
        List<DvmDriveBean> drives =
                DvmDriveManager.getInstance().getDrivesByGroupId(null, true, true);

        for (DvmDriveBean drive : drives )
        {
            result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_SharedDrive,drive));
        }
        return result;
    }
    /**
     * Must be set before the list is built; the matching document is skipped in every note list.
     */
    public void setEdittingDocId(String id) {
        _edittingDocId = id;
    }
    /**
     * Sets the starting location. An empty drive id counts as none when the level is chosen, but
     * is stored as given. Tags are copied unless the mode is SelectSharedDrive with no drive. For
     * example, no drive with [A] gives LOCAL_FOLDER, no drive and no tags gives LOCAL_ROOT, drive
     * X with no tags gives SHARED_DRIVE, and X with [A] gives SHARED_DRIVE_FOLDER.
     */
    public void setInitDriveId(String pDriveId, List<String> pTags) {
        _nowDriveId = pDriveId;
        _nowTags = new ArrayList();
        if (pTags != null && (selectMode != Mode.SelectSharedDrive || (_nowDriveId != null && !_nowDriveId.isEmpty()))) {
            for (String tag : pTags) {
                _nowTags.add(tag);
            }
        }

        if (pDriveId == null || pDriveId.isEmpty()) {
            //指定がないなら別パターン;

            if (selectMode == Mode.SelectSharedDrive)
            {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            }
            else if (pTags == null || pTags.isEmpty()) {
                _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            }
            else {
                _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_FOLDER;
            }
        }
        else {
            if (pTags == null || pTags.isEmpty()) {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            }
            else
            {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_FOLDER;
            }
        }

    }
    /**
     * With a document, opens the drive and folder of the MRU list's last selected item rather than
     * reading them from doc. Without one, falls back to the cabinet's current drive. A local
     * location maps to LOCAL_ROOT except in SelectSharedDrive. In SelectShareNote a local location
     * goes to the shared drive list instead.
     */
    public void setCurrentDocument(NtDocument doc, boolean exclude) {
        m_targetDoc = doc;

        if (null != doc) {
            // 最後に選択されたドキュメントのドライブとフォルダを開きます
            NtMRUDocList.ItemBase document =  NtMRUDocList.getInstance().getLastSelectedItem();
            _nowDriveId = document.driveId();
            String docId = document.docId();

            // The document's tag names are passed through getAbsPathMatchTags, and that result
            // becomes the folder path.
            DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(_nowDriveId);
            List<Object> dblist = dm.getTagNameListForDocument(docId);
            List<Object> absList = dm.getAbsPathMatchTags(dblist);
            _nowTags = new ArrayList<>(absList);

            if (_nowDriveId == null && selectMode != Mode.SelectSharedDrive) {
                // ローカルが開いていたらローカルオープン
                _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            } else {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            }
            if (selectMode == Mode.SelectShareNote) {
                if (_nowDriveId == null) {
                    _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
                }
            }
        } else {
            setInitOnCurrentFolder();
        }
    }
    /**
     * Starts at the root of the cabinet's current drive with an empty path, using the same local
     * and SelectShareNote rules as setCurrentDocument.
     */
    void setInitOnCurrentFolder() {
        _nowDriveId = CabinetUtils.getCurrentDrive();
        if (_nowDriveId == null && selectMode != Mode.SelectSharedDrive){
            _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
        }
        else {
            _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
        }
        _nowTags = new ArrayList();

        if (selectMode == Mode.SelectShareNote) {
            if (_nowDriveId == null) {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
            }
        }
    }
    /**
     * Saves the title id under TAG and sets the base dialog's reconstruct flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(TAG, mTitleId);

        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }
    private ArrayList<String> _excludeDocIDs;
    /**
     * Rebuilds the grid contents from _nowDriveId, _nowTags and _cabinetFolderMode in three parts:
     * an optional Back entry, then the level's drives or folders, then the notes. It enables the
     * drive list button exactly when Back is added. A CmException is logged and yields an empty
     * list, so the grid shows nothing.
     */
    private ArrayList<SelectNoteItem> getItemList() {
        try {
            ArrayList<SelectNoteItem> result = new ArrayList<>();

            // In MoveNote, Back appears only inside a folder, so Back never leaves the drive root.
            if (selectMode == Mode.MoveNote) {
                if (_nowTags != null && _nowTags.size() > 0) {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    _btnDriveList.setEnabled(true);
                }else {
                    _btnDriveList.setEnabled(false);
                }
            }
            else if (selectMode == Mode.SelectSharedDrive || targetShareDriveOnly  ) {
                if (_cabinetFolderMode != CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    _btnDriveList.setEnabled(true);
                }else {
                    _btnDriveList.setEnabled(false);
                }
            }
            else {
                // Otherwise Back appears everywhere except on the local-or-shared chooser.
                if (_cabinetFolderMode != CabinetTreeItem.Type.UNKNOWN) {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Back, null));
                    _btnDriveList.setEnabled(true);
                }else {
                    _btnDriveList.setEnabled(false);
                }
            }

            // One manager, chosen by the drive id, serves both the subfolder lookup and the note
            // metadata below.
            SdDriveDocumentManager dm = DvmUtil.sdDocumentManager(_nowDriveId);

            if(_cabinetFolderMode == CabinetTreeItem.Type.UNKNOWN){
                result.addAll(getRootItemList());
            }
            else if(_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                result.addAll(getShareRootItemList());
            }else if(_cabinetFolderMode != CabinetTreeItem.Type.TEMPLATE) {	// フォルダ追加
                String abspath = "";
                // At the drive root the path is the empty string, and in SelectNote mode the
                // Template entry comes before the folders. For example, tags [A, B] give
                // createAbsPath of [A, B] and no Template entry.
                if (_nowTags != null && _nowTags.size() > 0) {
                    abspath = CabinetUtils.createAbsPath(_nowTags);
                }
                else if(selectMode == Mode.SelectNote) {
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Template, null));
                }
                List<DvmFolderBean> folerList = dm.getSubFolderList(abspath);
                int itemCount = folerList.size();
                for (int i = 0; i < itemCount; i++) {
                    DvmFolderBean folder = folerList.get(i);
                    result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Folder, folder));
                }
            }

            // ResultSet : ドキュメント(1階層)
            if(selectMode == Mode.SelectNote || selectMode ==Mode.SelectShareNote ){
                String docMimeType = "application/vnd.zenvitec.model.atdoc";
                if(selectMode == Mode.SelectShareNote ){
                    docMimeType="application/vnd.zenvitec.model.atshare";
                }
                List<String> documentIDs = CabinetUtils.getDocumentIDs( getCurrentNode(), docMimeType );

                if (null != documentIDs) {
                    for (int i = 0, l = documentIDs.size(); i < l; i++) {
                        String documentID = documentIDs.get(i);

                        // documentID is the receiver, so a null _edittingDocId never matches and
                        // hides nothing.
                        if(documentID.equals(_edittingDocId)){
                            continue;
                        }

                        boolean includeFlag = true;

                        // Each document is compared against every excluded id, so the cost grows
                        // with both counts.
                        if(_excludeDocIDs !=null ){
                            for(String docID : _excludeDocIDs){
                                if(documentID.equals(docID)){
                                    includeFlag=false;
                                    break;
                                }
                            }
                        }
                        if(!includeFlag){
                            continue;
                        }

                        // The metadata supplies the title and badges, and the icon path supplies
                        // the thumbnail; both come from the same drive manager.
                        DvmDocumentMetaDataBean metadata = dm.getDocumentInfo(documentID);
                        final String relativePath = dm.getDocumentIconImagePath(documentID);
                        result.add(new SelectNoteItem(NoteListItemType.NoteListItemType_Note, documentID, metadata, relativePath));
                    }
                }


            }
            return result;
        }
        catch (CmException e) {
            CmLog.error(e, "[SelectNote] :: ERROR getItemList:");
            return new ArrayList<>();
        }
    }
    private void setTemplateIconVisibility(ImageView pTemplateIcon,boolean pTempFlg){
        if(pTempFlg){
            pTemplateIcon.setVisibility(View.VISIBLE);
        }
        else{
            pTemplateIcon.setVisibility(View.GONE);
        }
    }
    /**
     * Only DvmDocumentMetaDataBean metadata can mark a template; anything else counts as not a
     * template.
     */
    private boolean isTemplate(Object metaData){
        if(metaData instanceof  DvmDocumentMetaDataBean) {
            DvmDocumentMetaDataBean bean = (DvmDocumentMetaDataBean) metaData;
            return bean.isTemplate();
        }
        return false;
    }
    /**
     * A note counts as shared when its contents MIME type is the share type or its metadata marks
     * it as a share template.
     */
    private boolean isShareNote(Object metaData){
        if(metaData instanceof  DvmDocumentMetaDataBean) {
            DvmDocumentMetaDataBean bean = (DvmDocumentMetaDataBean) metaData;

            if(bean.getContentsMimeType().equals("application/vnd.zenvitec.model.atshare")){
                return true;
            }
            return bean.isShareTemplate();
        }
        return false;
    }
    /**
     * Shows done only where the current level can be the result. In CopyNote or MoveNote that is
     * any drive root or folder, but not the chooser, the shared drive list or the template. In
     * SelectSharedDrive it is once a drive is chosen. Note modes and a missing button return
     * early.
     */
    void updateDoneButton() {
        if (!isSelectFolder() || _doneBtn == null)
            return;

        boolean onoffFlg = false;
        if(selectMode == Mode.CopyNote || selectMode == Mode.MoveNote){
            if(_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE || _cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_OWN || _cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER
                    || _cabinetFolderMode == CabinetTreeItem.Type.LOCAL_FOLDER || _cabinetFolderMode == CabinetTreeItem.Type.LOCAL_ROOT) {
                onoffFlg=true;
            }
        }
        else if(selectMode == Mode.SelectSharedDrive){
            if(_nowDriveId!=null){
                onoffFlg = true;
            }
        }

        _doneBtn.setVisibility(  onoffFlg ? View.VISIBLE : View.INVISIBLE);
    }

    private NoteListGridView _normalView;
    private ViewTreeObserver.OnGlobalLayoutListener _normalViewOnGlobalLayoutListener;
    private ArrayAdapter<SelectNoteItem> _normalViewAdapter;
    /**
     * Binds a fresh adapter over the current _itemList and refreshes the path bar with the current
     * node. It is called after every reassignment of _itemList, because the adapter reads that
     * list instance.
     */
    private void prepareNormalView() {
        _normalViewAdapter =
                new ArrayAdapter<SelectNoteItem>(getActivity(), 0, _itemList) {
                    @Override
                    public View getView(final int position, View contentView, ViewGroup viewGroup) {
                        // Out-of-range positions get an empty placeholder view.
                        if (position < 0 || _itemList.size() <= position)
                            return new View(getActivity());
                        SelectNoteItem item = getItem(position);

                        NormalViewHolder viewHolder = null;
                        // A recycled row is reused only if its holder was built for the same item
                        // type; otherwise a row of the right layout is inflated.
                        if(contentView != null
                                && ((NormalViewHolder) contentView.getTag()).getType()==item._type){
                            viewHolder = (NormalViewHolder) contentView.getTag();
                        }
                        else {
                            // All types except notes use the folder row layout and differ only in
                            // their fixed thumbnail.
                            if (NoteListItemType.NoteListItemType_Folder == item._type) {
                                // フォルダのときは画像フォルダにする
                                contentView = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);
                                NormalFolderViewHolder folderViewHolder = new NormalFolderViewHolder();
                                viewHolder = folderViewHolder;
                                folderViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                folderViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                folderViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                folderViewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folder);

                                if (null != contentView) {
                                    folderViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_Note == item._type) {
                                contentView = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_doc, viewGroup, false);

                                NormalDocumentViewHolder documentViewHolder = new NormalDocumentViewHolder();
                                viewHolder = documentViewHolder;

                                documentViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                documentViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                documentViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                documentViewHolder._templateIcon = (ImageView) contentView.findViewById(R.id.cabinetnotetemplateicon);
                                documentViewHolder._shareIcon = (ImageView) contentView.findViewById(R.id.cabinetshareicon);

                                setTemplateIconVisibility(documentViewHolder._templateIcon,isTemplate(item._metadata));
                                documentViewHolder._shareIcon.setVisibility(isShareNote(item._metadata)?View.VISIBLE : View.GONE);
                                if (null != contentView) {
                                    documentViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_Back == item._type) {
                                contentView = UiCurrentActivityManager.getInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);

                                NormalFolderBackViewHolder folderBackViewHolder = new NormalFolderBackViewHolder();
                                viewHolder = folderBackViewHolder;
                                folderBackViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                folderBackViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                folderBackViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                folderBackViewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_folderback);

                                if (null != contentView) {
                                    folderBackViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_LocalDrive == item._type) {
                                contentView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);

                                NormalLocalRootViewHolder localRootViewHolder = new NormalLocalRootViewHolder();
                                viewHolder = localRootViewHolder;
                                localRootViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                localRootViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                localRootViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                localRootViewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);

                                if (null != contentView) {
                                    localRootViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_Template == item._type) {
                                contentView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);

                                NormalTemplateViewHolder templateViewHolder = new NormalTemplateViewHolder();
                                viewHolder = templateViewHolder;

                                templateViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                templateViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                templateViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                templateViewHolder._thumbnail.setImageResource(R.drawable.cabinet_thumb_templatenote);

                                if (null != contentView) {
                                    templateViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_SharedDrive == item._type) {
                                contentView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);
                                NormalSharedDriveViewHolder driveViewHolder = new NormalSharedDriveViewHolder();
                                viewHolder = driveViewHolder;
                                driveViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                driveViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                driveViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);
                                // Admin drives use the same icon as the local drive; other drives
                                // use the plain drive icon.
                                if(((DvmDriveBean) item._content).isAdmin()) {
                                    driveViewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_mydrive);
                                }
                                else {
                                    driveViewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_drive);
                                }
                                if (null != contentView) {
                                    driveViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            } else if (NoteListItemType.NoteListItemType_Share == item._type) {
                                contentView = getActivity().getLayoutInflater().inflate(R.layout.item_cabinet_normal_folder, viewGroup, false);
                                NormalShareViewHolder shareViewHolder = new NormalShareViewHolder();
                                viewHolder = shareViewHolder;
                                shareViewHolder._thumbnail = (ImageView) contentView.findViewById(R.id.thumbnail);
                                shareViewHolder._mainText = (TextView) contentView.findViewById(R.id.mainText);
                                shareViewHolder._subText = (TextView) contentView.findViewById(R.id.subText);

                                shareViewHolder._thumbnail.setImageResource(R.drawable.design1_thumb_driveall);

                                if (null != contentView) {
                                    shareViewHolder._thumbnail.setOnTouchListener(_normalThumbOnTouchListner);
                                }
                            }
                            if(contentView!=null){
                                contentView.setTag(viewHolder);
                            }
                        }
                        // The item is stored on the thumbnail so the touch listener can read it
                        // back from the touched view.
                        viewHolder._thumbnail.setTag(item);

                        // 文字列を表示
                        String titleString = getTitleString(item);
                        viewHolder._mainText.setText(titleString);

                        // サムネイル画像を表示
                        if (NoteListItemType.NoteListItemType_Note == item._type) {
                            setThumbnailImage(item, viewHolder._thumbnail);
                        }
                        return contentView;
                    }
                };

        _normalView.setAdapter(_normalViewAdapter);
        _normalViewAdapter.notifyDataSetChanged();

        _folderPathMgr.updateView(getCurrentNode());
    }

    /**
     * Maps the navigation state to a CabinetTreeItem for the path bar and for listing note ids.
     * With no drive, the mode decides, and any mode other than TEMPLATE, SHARED_DRIVE_PARENT or
     * UNKNOWN builds a local node from the path. With a drive, TEMPLATE wins first, then a
     * non-empty path gives a folder node, and an empty path gives the drive root.
     */
    private CabinetTreeItem getCurrentNode() {

        CabinetTreeItem currentNode = null;

        if (null == _nowDriveId) {
            if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
                currentNode = CabinetTreeItem.createAsTemplateFolder(_nowDriveId);
            }else if (_cabinetFolderMode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                currentNode = CabinetTreeItem.createAsSharedDriveRoot();
            }else if (_cabinetFolderMode == CabinetTreeItem.Type.UNKNOWN) {
                currentNode = CabinetTreeItem.createAsUnknown();
            } else {
                currentNode = CabinetTreeItem.createFromTags(_nowTags,_nowDriveId);
            }
        } else {
            if (_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
                currentNode = CabinetTreeItem.createAsTemplateFolder(_nowDriveId);
            }else if (null != _nowTags && _nowTags.size() > 0) {
                currentNode = CabinetTreeItem.createFromTags(_nowTags,_nowDriveId);
            } else {
                currentNode = CabinetTreeItem.createAsSharedDrive(_nowDriveId);
            }
        }
        return currentNode;
    }

    /**
     * Replaces the folder path and rebuilds. The list is stored as given, so later folder touches
     * and Back append to and remove from it. Null becomes an empty path.
     */
    public void updateList(ArrayList<Object> list) {
        if(null != list) {
            _nowTags = list;
        }else{
            _nowTags = new ArrayList<Object>();
        }
        updateList();
    }

    /**
     * Rebuild step used after every navigation change: contents first, then the adapter and the
     * path bar.
     */
    public void updateList() {
        _itemList = getItemList();
        prepareNormalView();
    }
    /**
     * Fixed labels come from resources; folders, notes and shared drives show their own names.
     */
    private String getTitleString(SelectNoteItem item) {
        if (NoteListItemType.NoteListItemType_Folder == item._type) {
            return item.getFolderName();
        } else if (NoteListItemType.NoteListItemType_Note == item._type) {
            return item.getTitle();
        } else if (NoteListItemType.NoteListItemType_Back == item._type) {
            return getActivity().getResources().getString(R.string.Cabinet_User_Main_BackButton);
        } else if (NoteListItemType.NoteListItemType_LocalDrive == item._type) {
            return getActivity().getResources().getString(R.string.Cabinet_Sync_Private_Drive_Name);
        } else if (NoteListItemType.NoteListItemType_Template == item._type) {
            return getActivity().getResources().getString(R.string.Cabinet_NoteTemplate_Title);
        } else if (NoteListItemType.NoteListItemType_SharedDrive == item._type) {
            return ((DvmDriveBean)item._content).getName();
        } else if (NoteListItemType.NoteListItemType_Share == item._type) {
            return getActivity().getResources().getString(R.string.CabinetSdRootLabel_Text);
        }else {
            return (String) item._content;
        }
    }
    /**
     * A protected note shows a lock image instead of its thumbnail. Otherwise the bitmap is
     * decoded from the icon path at the normal thumbnail size. A missing path or a failed decode
     * falls back to the placeholder image. The drop-shadow background is set in every case.
     */
    private void setThumbnailImage(SelectNoteItem item, ImageView imageView) {

        if (((DvmDocumentMetaDataBean)item._metadata).isProtected()){
            imageView.setImageResource(R.drawable.design1_lock_note);
        }else if (null != item._thumbnailPath) {

            // とりあえずWeakReference
            Bitmap bitmap = null;
            if (null != item.getDocumentId()) {
                // item.getDocumentId()が取れるのは、ドキュメントアイテムだけだから
                bitmap = _imageCache.get(item);
            }
            // 未キャッシュなら
            if (null == bitmap) {

                bitmap = ImageUtils.createBitmapFromFile2(item._thumbnailPath,
                        CabinetDef.NORMAL_THUMBNAIL_WIDTH_EXCLUDE_SHADOW, CabinetDef
                                .NORMAL_THUMBNAIL_HIGHT_EXCLUDE_SHADOW);
            }
            if (null != bitmap) {
                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                imageView.setImageDrawable(bitmapDrawable);
                bitmapDrawable.setCallback(null);
            } else {
                imageView.setImageResource(R.drawable.cabinet_thumbnail_hatena);
            }
        } else {
            imageView.setImageResource(R.drawable.cabinet_thumbnail_hatena);
        }
        imageView.setBackgroundResource(R.drawable.cabinet_thumbnail_dropshadow);
    }

    /**
     * Copies the result into DocumentID, DriveID and Tags and closes through the base dialog. In
     * SelectSharedDrive nothing happens until a drive is chosen. In note modes _currentItem must
     * already be set, which the touch handler does before calling here. Each path element is cast
     * to String.
     */
    @Override
    public void onDone(View v) {
        if (selectMode == Mode.SelectSharedDrive && null == _nowDriveId) {
            // ドライブ指定で_nowDriveId(親は例外)がないのは無効にするすべきと思う
            return;
        }
        if (selectMode == Mode.SelectNote || selectMode == Mode.SelectShareNote)
            DocumentID = _currentItem.getDocumentId();
        DriveID = _nowDriveId;
        Tags = new ArrayList<>();
        if (null != _nowTags) {
            for (Object o : _nowTags) {
                Tags.add((String) o);
            }
        }
        super.onDone(v);
    }

    /**
     * On press, highlights the grid cell under the finger and schedules a timer (10 ms delay, 1000
     * ms period) whose task posts the real handling to the UI thread. That runnable cancels and
     * clears the timer first, which also lets the next press schedule again. Every event is
     * consumed by returning true.
     */
    private View.OnTouchListener _normalThumbOnTouchListner =  new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent keyevent) {
            switch (keyevent.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    _normalView.getLocationOnScreen(_forLocOnSc);
                    // Screen coordinates become grid coordinates by subtracting the grid's screen
                    // position. For example, a raw touch at (300, 500) on a grid at (100, 200)
                    // hits grid point (200, 300), and pointToPosition turns that into a cell
                    // index.
                    final int pos = _normalView.pointToPosition((int) (keyevent.getRawX() - _forLocOnSc[0]), (int) (keyevent.getRawY() - _forLocOnSc[1]));
                    // The previously highlighted cell is switched off before the new one is
                    // switched on and remembered.
                    _normalView.setItemViewActivated(_normalView._selectedPosition, false);
                    _normalView.setItemViewActivated(pos, true);
                    _normalView._selectedPosition = pos;

                    if(m_Timer == null) {
                        m_Timer = new Timer();

                        m_Timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (null != m_Timer) {
                                            m_Timer.cancel();
                                            m_Timer = null;
                                        }

                                        // The item is read from the touched thumbnail's tag, which
                                        // getView set.
                                        SelectNoteItem item = (SelectNoteItem) v.getTag();
                                        if (null != item && item._type == NoteListItemType.NoteListItemType_Note) {
                                            _currentItem = item;
                                            SelectNote.this.onDone(null);
                                        }
                                        else if (null != item && item._type == NoteListItemType.NoteListItemType_Folder) {
                                            // フォルダは自動で開く
                                            if (null != _nowTags) {
                                                // Opening a folder appends its name, e.g. [A]
                                                // becomes [A, B]. With a null path, the name is
                                                // dropped and the list is only rebuilt.
                                                _nowTags.add(item.getFolderName());
                                            }
                                            updateList();
                                        }
                                        else if (null != item && item._type == NoteListItemType.NoteListItemType_Back) {

                                            // Back at a drive root climbs one level. TEMPLATE
                                            // returns to its drive's root, a shared drive goes to
                                            // the shared drive list, and the local root goes to
                                            // the top through btnDriveList_Click.
                                            if (null == _nowTags || _nowTags.size() <= 0) {
                                                if(_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
                                                    if (null == _nowDriveId) {
                                                        _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
                                                    } else {
                                                        _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
                                                    }
                                                    updateList();
                                                }
                                                else {
                                                    if(null != _nowDriveId) {
                                                        _nowDriveId = null;
                                                        _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
                                                        updateList();
                                                    }
                                                    else{
                                                        btnDriveList_Click();
                                                    }
                                                }
                                            }
                                            else {
                                                // Inside a folder, Back drops the innermost name.
                                                _nowTags.remove(_nowTags.size()-1);
                                                updateList();
                                            }
                                        } else if (item != null && item._type == NoteListItemType.NoteListItemType_LocalDrive) {
                                            // The local drive opens at its root with an empty
                                            // path.
                                            _folderPathMgr.setVisibilty(View.VISIBLE);
                                            _nowDriveId = null;
                                            _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
                                            if (null != _nowTags) {
                                                _nowTags.clear();
                                            }
                                            updateList();
                                        } else if (item != null && item._type == NoteListItemType.NoteListItemType_Template) {

                                            // Template keeps the drive id, clears the path, and
                                            // lists the template notes of that drive.
                                            _folderPathMgr.setVisibilty(View.VISIBLE);
                                            _cabinetFolderMode = CabinetTreeItem.Type.TEMPLATE;

                                            if (null != _nowTags && _nowTags.size() > 0) {
                                                _nowTags.clear();
                                            }
                                            updateList();
                                        } else if (item != null && NoteListItemType.NoteListItemType_SharedDrive == item._type) {
                                            // A shared drive opens at its root, with the id taken
                                            // from the bean stored in the item.
                                            _folderPathMgr.setVisibilty(View.VISIBLE);
                                            DvmDriveBean bean = (DvmDriveBean) item._content;
                                            _nowDriveId = bean.getDriveId();
                                            _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;

                                            if (null != _nowTags && _nowTags.size() > 0) {
                                                _nowTags.clear();
                                            }

                                            updateList();
                                        } else if (item != null && NoteListItemType.NoteListItemType_Share == item._type) {

                                            // Share leads to the shared drive list with no drive
                                            // chosen.
                                            _folderPathMgr.setVisibilty(View.VISIBLE);
                                            _nowDriveId = null;
                                            _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE_PARENT;
                                            if (null != _nowTags && _nowTags.size() > 0) {
                                                _nowTags.clear();
                                            }
                                            updateList();
                                        }
                                        // Done visibility is re-evaluated after every handled
                                        // touch.
                                        updateDoneButton();
                                    }
                                });
                            }
                        }, 10, 1000);
                    }
                    break;
                }
            }
            return true;
        }
    };
    /**
     * Buffer that getLocationOnScreen fills with the grid's screen x and y on each press.
     */
    private int[] _forLocOnSc = {0, 0};
    WeakHashMap<String,Bitmap> _imageCache = new WeakHashMap<String,Bitmap>();
    private static class NormalShareViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Share;
        }
    }
    private static class NormalSharedDriveViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_SharedDrive;
        }
    }
    private static class NormalTemplateViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Template;
        }
    }
    private static class NormalLocalRootViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_LocalDrive;
        }
    }
    /**
     * Note rows also carry the template and share badge views, which are set when the row is
     * inflated.
     */
    private static class NormalDocumentViewHolder extends NormalViewHolder {
        public TextView _subText;
        public ImageView _templateIcon;
        public ImageView _tagOverflow;
        public ImageView[] _tagViews;
        protected ImageView _shareIcon;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Note;
        }

    }
    private static class NormalFolderViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Folder;
        }
    }
    private static class NormalFolderBackViewHolder extends NormalViewHolder {
        public TextView _subText;
        @Override
        public NoteListItemType getType() {
            return NoteListItemType.NoteListItemType_Back;
        }
    }
    static abstract class NormalViewHolder extends ViewHolder {
        public ImageView _thumbnail;
        public TextView _mainText;
    }
    /**
     * Each holder reports the item type its row was built for, and getView compares it before
     * reusing a row.
     */
    static abstract class ViewHolder {
        abstract NoteListItemType getType();
    }

    private void setNormalViewNumColumns() {
    }

    @Override
    public void onFolderChanged() {
    }

    @Override
    public void onFolderOpened(CabinetTreeItem folder) {
    }
    /**
     * Copies the drive manager's current folder path into an Object list so it can serve as
     * _nowTags; TEMPLATE mode yields an empty path.
     */
    private ArrayList<Object> getCurrentFolder() {
        if(_cabinetFolderMode != CabinetTreeItem.Type.TEMPLATE) {
            List<String> strList = DvmDriveManager.getInstance().getCurrentFolder();
            ArrayList<Object> result = new ArrayList<>(strList.size());
            for (String str : strList) {
                result.add(str);
            }
            return result;
        }
        return new ArrayList<>();
    }
    /**
     * Called when the path bar reports a click. MoveNote ignores a click on the shared drive list
     * level. A TEMPLATE target is replaced by its drive's root, so the template folder is never
     * the selected location. The path comes from the folder's absolute path through
     * CabinetUtils.getTagNameList.
     */
    @Override
    public void onFolderItemClick(CabinetTreeItem folder) {
        CabinetTreeItem.Type mode = folder.getType();

        if (selectMode == Mode.MoveNote) {
            if (mode == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
                return;
            }
        }
        _cabinetFolderMode = mode;
        _nowDriveId = folder.getDriveId();

        if(_cabinetFolderMode == CabinetTreeItem.Type.TEMPLATE) {
            // テンプレートは保存先にならないため、ドライブのルートに置き換える
            if (null == _nowDriveId) {
                _cabinetFolderMode = CabinetTreeItem.Type.LOCAL_ROOT;
            } else {
                _cabinetFolderMode = CabinetTreeItem.Type.SHARED_DRIVE;
            }
        }

        ArrayList<Object> tagList = CabinetUtils.getTagNameList(folder.getAbsPath());
        updateList(tagList);

        // 保存ボタンの表示切替
        updateDoneButton();
    }
}
