/*
 * Editor for quick edit. openStateFile restores an IModelManager from a state file, derives its
 * mime type, builds the matching edit engine, and records the document ID, drive ID and read-only
 * flag. closeInMode then either writes changes back to the state data (Save) or drops them
 * (Discard), and disposes the editor in both cases. Save only writes through an engine that a
 * successful openStateFile has set. Subclasses choose a read-only restore by overriding
 * isReadonlyQuickEdit.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtFactoryMaps;

import java.io.File;

//
// NtDocumentEditorForQuickEdit:
//
// クイックエディット用 DocumentEditor
// NtDocumentEditorBase の各メソッドを状況に応じてオーバーライドした
// _editEngine に stateData から restore した IModelManager と、
// それに対応する NtDocumentEditEngine が設定済みで返る。
//
public class NtDocumentEditorForQuickEdit extends NtDocumentEditorBase {
	public NtDocumentEditorForQuickEdit() {
	}

    // -----------------------------------------------------------------------
    // overrides
    // -----------------------------------------------------------------------
    // 
    // Document lifecycle
    // 

    // override
    public void openStateFile(String documentID, String driveID, File stateFile, boolean readOnlyMode){
    	// The state file is stored first so that the failure message below can name its path if
    	// the restore fails.
    	_stateFile = stateFile;

        // stateData から IModelManager を復元する
        // readonly モードは忘れずに
        boolean isReadonlyQuickEdit = isReadonlyQuickEdit();
	    IModelManager modelManager = ModelManagerFactory.restoreModelManager(
	    		_stateFile,
	    		isReadonlyQuickEdit	
	    );

	    // Each failing step (restore, mime type, engine) throws a CmException with its own code.
	    // It leaves _docID, _driveID and _isReadOnly unassigned, because those are only set after
	    // all three steps succeed.
	    if (modelManager == null) {
	        // 復元できなかったらもう終わり
			throw new CmException("AP0008", "failed to quick edit file: " + _stateFile.getPath());
	    }

        // IModelManager から mimeType を取得
        String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
        if (mimeType == null) {
            throw new CmException("AP0043", "Unknown model format.");
        }

        // mimeType から edit engine を生成
        _editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
        if (_editEngine == null) {
            throw new CmException("AP0044", "Edit engine not found for " + mimeType);
        }

        // 引数で渡ってきたものを記録
        _docID = documentID;
        _driveID = driveID;
        _isReadOnly = readOnlyMode;
    }

    // override
    public void closeInMode(DmDocumentManagerCloseMode closeMode){
        // The finally block makes dispose run on every path, including the invalid-mode throw and
        // a failed save.
        try{
            // Only Save and Discard are accepted; any other mode throws before anything is saved,
            // and dispose still runs.
            if ((closeMode != DmDocumentManagerCloseMode.Save) && (closeMode != DmDocumentManagerCloseMode.Discard)) {
                throw new CmException("AP0006", "invalid close mode: " + closeMode.toString());
            }

            if(closeMode == DmDocumentManagerCloseMode.Save){
                // With no engine, Save writes nothing and falls through to clearing the fields.
                if(_editEngine != null){
                    try{
                        // modelManager に最後の後始末をしてもらう
                        // 更新があるときのみ保存
                        _editEngine.getModelManager().ensureSavedToStateData(new ModelManagerSaveContext());
                    }catch(Exception e){
                        // A save failure is logged and rethrown wrapped in a CmException; the
                        // fields below are then left as they were, though dispose still runs.
                        CmLog.warn("failed to save document: " + e.toString());
                        throw new CmException("failed to save document.", e);
                        
                    }
                }
            }
            
            // 内部状態をクリア
            _docID = null;
            _driveID = null;
            _isReadOnly = false;
        }finally{
            dispose();
        }
    }

    // -----------------------------------------------------------------------
    // オーバーライドすべき内部メソッド群
    // -----------------------------------------------------------------------

    // quick edit で readonly として開くかどうか
    public boolean isReadonlyQuickEdit() {
        // readonly で開きたい場合はサブクラスで true を返す
        return false;
    }

}
