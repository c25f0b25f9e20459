/*
 * Creates a new subfolder under a cabinet folder, or renames that folder, from a name typed into
 * the dialog. On confirm it first syncs the drive, then checks the name and registers it as a tag.
 * Only after that does it ask the drive's document manager to create or rename the folder. A
 * rename also retags every folder document below the new path, walking subfolders recursively.
 * Both success paths log the operation, set the folder tree's current folder and reload all views
 * on the UI thread through the activity saved before the dialog closes. The typed name is kept in
 * _folderName so it survives the view being destroyed and rebuilt.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.dvm.DvmDocumentSearchConditions;
import com.zenvitec.dvm.DvmErrCode;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.bean.DvmFolderBean;
import com.zenvitec.dvm.fw.bean.DvmTagBean;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 「フォルダーの作成」ダイアログ
 */
public class CreateFolder extends UiDialog {

    /**
     * Name input. It stays null until onCreateDialog runs, so setFolderName must not be called
     * before the view exists.
     */
    private EditText _editText;
    /**
     * Chooses rename over create, and with it the title, the pre-filled text and which action runs
     * after the tag is registered.
     */
    private boolean _forRename = false;
    /**
     * Tag path of the folder to reopen after a rename. Its last element is replaced in place when
     * it equals the renamed folder's label.
     */
    private List<String> _focusFolderTags;
    // 入力中（リネーム時は元）のフォルダー名
    private String _folderName = null;
 
    /**
     * For a create this is the parent of the new folder, and for a rename it is the folder being
     * renamed. It is null after a restore through the no-arg constructor.
     */
    private CabinetTreeItem _currentFolder;
    // 作成・リネーム完了時の画面更新に使うアクティビティ
    private FragmentActivity _activity;

    //--------------------------------------------------------------
    /**
     * コンストラクタ
     */
    public CreateFolder() {
        // Needed when the system recreates the fragment. It leaves _currentFolder null, which
        // onCreateDialog takes as the signal to dismiss.
        super();
    }

    /**
     * コンストラクタ
     * @param focusFolderTags フォーカスするタグ
     * @param currentFolder 現在のフォルダー
     * @param forRename リネームの場合はtrue、新規作成の場合はfalse
     */
    public CreateFolder(List<String> focusFolderTags, CabinetTreeItem currentFolder, boolean forRename) {
        super();
        _focusFolderTags = focusFolderTags;
        _currentFolder = currentFolder;
        _forRename = forRename;
        // The last tag of the current folder is its own name, used to pre-fill the input. This
        // needs a non-empty tag list whenever forRename is true.
        if(forRename) {
            List<String> folderTags = currentFolder.getTags();
            _folderName = folderTags.get(folderTags.size() - 1); 
        }
    }
    
    /**
     * 現在のフォルダーを取得する
     * @return 現在のフォルダ
     */
    public CabinetTreeItem getCurrentFolder() {
        return _currentFolder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	enableAutoDetectTextViewMode();

        mViewId = R.layout.dialog_create_folder;
        mTitleId = _forRename ? R.string.Folder_Name_Setting_Title : R.string.Cabinet_CreateFolder_Title;

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Rebuilt after a process restore, the folder it works on is gone: it closes at once.
        if (_currentFolder == null) {
            dismiss();
            return dialog;
        }

        // コントロールの制御
        UiButton selectTagBtn = (UiButton)dialog.findViewById(R.id.cabinet_create_folder_select_tag_btn);
        selectTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SelectTag df = new SelectTag(CreateFolder.this, _forRename);
                df.show(getFragmentManager(), "SelectTag");
            }
        });
        // タグ選択ボタンは Gone にする
        selectTagBtn.setVisibility(View.GONE);
        // タグ説明文を Gone
        TextView explainText = (TextView)dialog.findViewById(R.id.cabinet_create_folder_description_text);
        explainText.setVisibility(View.GONE);
        
        _editText = (EditText)dialog.findViewById(R.id.CreateFolder_EditText);
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Done action and a hardware or numpad Enter key-down both submit. Because
                // the key-up is not handled, one press submits once, and returning false for
                // anything else keeps the default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event !=null 
                        && event.getAction() == KeyEvent.ACTION_DOWN 
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER))){
                    onDone(v);
                    return true;
                }
                return false;
            }
        });
        
        
        // Holds the constructor's original name on first show, or the text saved in onDestroyView
        // when the view is rebuilt.
        if(_folderName != null) {
            _editText.setText(_folderName);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the typed text across view recreation. _editText is null when onCreateDialog
        // dismissed before creating the input.
        if(_editText != null) {
            _folderName = _editText.getText().toString(); 
        }
    }
    /**
     * Confirm goes ahead only after MainActivity.doAutoSyncDrive reports back for this drive. A
     * failed sync cancels the dialog instead of creating or renaming anything.
     */
    @Override
    public void onDone(final View v) {
    	// 同期処理
    	MainActivity.doAutoSyncDrive(getDriveId(), new MainActivity.IDoAutoSyncDriveBlock() {
			@Override
			public void completion(boolean bSuccess) {
				if(!bSuccess){
					// オンラインでない為、処理を中止
					 onCancel(v);
					 return;
				}
				// 通常処理へ
				onDoneInnr(v);
			}
    	});
    }
    
    /**
     * The order matters: unchanged-name check, then validation, then tag registration, and the
     * folder operation runs only from the tag callbacks. An unchanged rename closes the dialog
     * without any drive call, and a failed validation leaves the dialog open with an alert.
     */
    void onDoneInnr(final View v) {
        // 名前変更なし
        if(isNotChange()){
            super.onDone(v);
            return;
        }
        
        // blank文字列チェック
        if(!this.isInputCheck()){
            return;
        }

        // Saved before super.onDone so the callbacks below, which may run after the dialog closes,
        // still have an activity for error messages and view reloads.
        _activity = getActivity();
        // Tag（フォルダの場合、直前のTagとして）にFolder名をセットする
        DvmUtil.sdDocumentManager(_currentFolder.getDriveId()).createTag( DvmTagBean.beanWithTagName(_folderName, 0), new SdSuccessBlock() {
            @Override
            public Void call() throws Exception {
                if(_forRename){
                    renameFolder();
                } else {
                    createFolder();
                }
                return null;
            }
        }, new SdFailureBlock() {
            @Override
            public Void call() throws Exception {
                SdError err = (SdError)this.getArgument();
                // An existing tag is not treated as an error here, so the folder operation
                // proceeds exactly as on success. Any other error is reported and the dialog is
                // cancelled.
                if(err.getErrCode() == DvmErrCode.TagAlreadyExistsError){
                    // 指定のタグは既にある
                    if(_forRename){
                        renameFolder();
                    } else {
                        createFolder();
                    }
                }
                else {
                    CabinetUtils.sdErrorAnalize(_activity, err);
                    CreateFolder.this.onCancel(v);
                }
                return null;
            }
        });

        // Runs once createTag returns, and the folder result is reported only through the
        // callbacks.
        super.onDone(v);
    }

    /**
     * 作成処理
     */
    void createFolder(){
        // Builds the new path from the parent's path tags plus the new name. For example, parent
        // tags [Work] and name Notes give [Work, Notes], which SdUtils.pathFromTags turns back
        // into a path.
        List<String> tags = SdUtils.tagsFromPath(_currentFolder.getAbsPath());
        tags.add(_folderName);
        DvmFolderBean bean = DvmFolderBean.beanWithAbsPath(SdUtils.pathFromTags(tags), null); 
        DvmUtil.sdDocumentManager(_currentFolder.getDriveId()).createFolder(bean, new SdSuccessBlock() {
            @Override
            public Void call() throws Exception {

                // Recomputed from the parent path because tags now ends with the new name, so the
                // tree stays focused on the parent.
                List<String> currentTags = SdUtils.tagsFromPath(_currentFolder.getAbsPath());
                CabinetUserUtils.logOperation(416, String.format("[ %s ] : %s", CabinetUtils.getDriveName(_currentFolder.getDriveId()),CabinetUtils.createAbsPath(new ArrayList<Object>(tags))));

                // Copied to a final local so the nested runnables capture the activity as it is
                // now.
                final FragmentActivity activity = _activity;

                final CabinetTreeItem cti = CabinetTreeItem.createFromTags(currentTags,_currentFolder.getDriveId());
                FolderTreeViewFragment.setCurrentFolder(activity, cti);
                
                // UIスレッドで表示を更新する
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
    				@Override
    				public void run() {
    	                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
    						@Override
    						public void run() {
    					        CabinetUtils.reloadAllView(activity);
    			                // 通知
    			                if(activity instanceof FolderTreeChangeEventListener){
    			                    ((FolderTreeChangeEventListener)activity).onFolderChanged();
    			                    ((FolderTreeChangeEventListener)activity).onFolderOpened(cti);
    			                }		
    						}
    					});
    				}
                }, null, null);
    			
                return null;
            }
        }, new SdFailureBlock() {
            @Override
            public Void call() throws Exception {
                CabinetUtils.sdErrorAnalize(_activity, (SdError)this.getArgument());
                return null;
            }
        });
    }

    /**
     * リネーム処理
     */
    void renameFolder(){

        // Its last element may be replaced below once the rename succeeds.
        final List<String> orgFolderTags = _currentFolder.getTags(); 
        DvmUtil.sdDocumentManager(_currentFolder.getDriveId()).renameFolder(orgFolderTags, _folderName, new SdSuccessBlock(){

            @Override
            public Void call() throws Exception {

                // For local and shared-drive folders whose last tag matches the label, the last
                // tag is swapped for the new name. For example, [Work, Old] with label Old becomes
                // [Work, New].
                if( (_currentFolder.getType() == CabinetTreeItem.Type.LOCAL_FOLDER || _currentFolder.getType() == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER)
                        && orgFolderTags.get( orgFolderTags.size() - 1 ).equals(_currentFolder.getLabelName())){
                            orgFolderTags.set( orgFolderTags.size() - 1, _folderName);
                        }
                
                // The focus path gets the same swap so the tree reopens the renamed folder. The
                // size check keeps an empty focus path from throwing.
                if( (_currentFolder.getType() == CabinetTreeItem.Type.LOCAL_FOLDER || _currentFolder.getType() == CabinetTreeItem.Type.SHARED_DRIVE_FOLDER)
                        && _focusFolderTags.size() > 0
                        && _focusFolderTags.get( _focusFolderTags.size() - 1 ).equals(_currentFolder.getLabelName())){
                    _focusFolderTags.set( _focusFolderTags.size() - 1, _folderName);
                }
                
                // 変更後のフォルダーパス
                String newFolderName = _folderName;
                // A copy with the last element replaced. Both [Work, Old] and [Work, New] give
                // [Work, New], so the result is right whether or not the swap above ran.
                List<String> newFolderTags = new ArrayList<String>(orgFolderTags);
                newFolderTags.remove(newFolderTags.size() - 1 );
                newFolderTags.add(newFolderName);
                String newFolderPath = SdUtils.pathFromTags(newFolderTags);

                // 下位階層のフォルダーのタグを設定し直す
                correctTag(newFolderPath);

                String beforeAbsPath = _currentFolder.getAbsPath(); 
                String afterAbsPath = CabinetUtils.createAbsPath(new ArrayList<Object>(newFolderTags));
                
                CabinetUserUtils.logOperation(419, String.format("[ %s ] : [ %s ] → [ %s ]",CabinetUtils.getDriveName(_currentFolder.getDriveId()),beforeAbsPath, afterAbsPath));
                // The tree reopens the focus path rather than the renamed folder's own path.
                final CabinetTreeItem nfti = CabinetTreeItem.createFromTags(_focusFolderTags, _currentFolder.getDriveId());
                final FragmentActivity activity = _activity;
                FolderTreeViewFragment.setCurrentFolder(activity, nfti);

				// UIスレッドで表示を更新する
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
    				@Override
    				public void run() {
    	                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
    						@Override
    						public void run() {
    					        CabinetUtils.reloadAllView(activity);
    			                if(activity instanceof FolderTreeChangeEventListener){
    			                    ((FolderTreeChangeEventListener)activity).onFolderChanged();
    			                    ((FolderTreeChangeEventListener)activity).onFolderOpened(nfti);
    			                }    						
    						}
    					});
    				}
                }, null, null);
                
                return null;
            }
        }, new SdFailureBlock(){
            @Override
            public Void call() throws Exception {
                CabinetUtils.sdErrorAnalize(_activity, (SdError)this.getArgument());
                return null;
            }
        });
    }

    /**
     * Retags every folder document found under absPath with the tags of absPath, then recurses
     * into each subfolder, so a rename reaches the whole subtree. Subfolders are listed before
     * retagging.
     */
    boolean correctTag(String absPath) {
    	
    	final List<String> result = new ArrayList<String>();
        SdDriveDocumentManager dm = DvmUtil.sdDocumentManager(_currentFolder.getDriveId());
        // サブフォルダの一覧を取得
        List<DvmFolderBean> folderList = dm.getSubFolderList(absPath);
        // フォルダにタグを設定し直す
        List<String> searchTag = SdUtils.tagsFromPath(absPath);
        DvmDocumentSearchConditions searchConditions = new DvmDocumentSearchConditions();
        searchConditions.setSearchDomainMask(DvmDocumentSearchConditions.SearchDomainMask.Folders);
        searchConditions.setOnlyFolderTag(false);
        List<String> docIds = dm.getDocumentIds(searchTag, searchConditions, 0, 0);
        for(final String docId : docIds) {
        	// 変更前のタグ一覧を表示
            List<String> beforeTags = dm.getTagNameListForDocument(docId);
            CmLog.debug("beforeTags = %s", beforeTags);
            // 走査中の階層のタグを設定し直す（成否に関わらず続行）
            dm.setTagToDocument(docId, searchTag, new SdSuccessBlock() {
                @Override
                public Void call() throws Exception {
                    // 変更後のタグ一覧を表示
                    List<String> afterTags = dm.getTagNameListForDocument(docId);
                    CmLog.debug("afterTags = %s", afterTags);
                    result.add("true");
                    return null;
                }
            }, new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });
        }
        // Depth-first: a false from any nested call is passed straight up and stops the walk.
        for (DvmFolderBean folder : folderList) {
        	if (correctTag(folder.getAbsPath()) == false) {
        		return false;
        	}
        }
        return true;
    }
    
    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }
    
    /**
     * Also reloads _folderName from the input. An empty name counts as changed so that
     * isInputCheck can show the missing-name alert, and only a rename whose last tag equals the
     * typed name counts as unchanged.
     */
    private boolean isNotChange(){
        _folderName = _editText.getText().toString();
        if(_folderName == null || _folderName.length() <= 0){
            return false;
        }
        List<String> currentFolderTag = _currentFolder.getTags();
        // 名前変更　かつ　変更無し
        if(_forRename && currentFolderTag.get(currentFolderTag.size() - 1).equals(_folderName)){
            return true;
        }
        return false;
    }

    /**
     * Rejects an empty name, a name equal to any tag on the current folder's path (tags [Work,
     * 2024] reject Work), and a name equal to a child's tag id. Each rejection shows its own alert
     * and keeps the dialog open.
     */
    private boolean isInputCheck(){
        _folderName = _editText.getText().toString();
        if(_folderName == null || _folderName.length() == 0){
            // Nameがセットされていない
            CabinetUtils.showMsgDialog(CreateFolder.this.getActivity(), this.getResources().getString(R.string.Cabinet_CreateFolder_Alert_No_Title));
            return false;
        }
        
        boolean exist = false;
        List<String> currentFolderTags = _currentFolder.getTags();
        for( String s : currentFolderTags){
            if(s.equals(_folderName)){
                exist = true;
                break;
            }
        }
        if(exist){
            // 現在のフォルダーのパスに同じ名前がある
            CabinetUtils.showMsgDialog(CreateFolder.this.getActivity(), this.getResources().getString(R.string.Cabinet_CreateFolder_Alert_Error2));
            return false;
        }
        
        
        exist = false;
        List<CabinetTreeItem> cl = _currentFolder.getChildren();
        for( CabinetTreeItem cti : cl){
            if(_folderName.equals(cti.getTagId())){
                exist = true;
                break;
            }
        }
        if(exist){
            // 変更後のフォルダ名が存在する
            CabinetUtils.showMsgDialog(CreateFolder.this.getActivity(), this.getResources().getString(R.string.Cabinet_CreateFolder_Msg_Alert_Error3));
            return false;
        }
        
        // OK
        return true;
    }

    /**
     * Replaces the typed name and puts the cursor at its end. The view must already exist.
     */
    public void setFolderName(String folderName){
        _editText.setText(folderName);
        _editText.setSelection(folderName.length());
    }

    /**
     * Drive of the current folder. onDone syncs this drive before any change.
     */
    public String getDriveId() {
    	return _currentFolder.getDriveId();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flags the saved state for UiDialog's reconstruction. After a restore, the no-arg
        // constructor leaves _currentFolder null and onCreateDialog dismisses.
        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }
}
