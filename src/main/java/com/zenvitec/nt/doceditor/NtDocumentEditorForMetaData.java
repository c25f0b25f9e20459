/*
 * Editor used only to read a document's metadata. The constructor gets a mime type from the given
 * model manager through NtFactoryMaps and builds the matching edit engine, throwing CmException
 * when either lookup yields null. Opening a state file does nothing, and closing only disposes.
 */
package com.zenvitec.nt.doceditor;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtFactoryMaps;

import java.io.File;

//
// NtDocumentEditorForMetaData:
//	ドキュメントのメタデータの取り出しにのみ使用する DocumentEditor
//  
public class NtDocumentEditorForMetaData extends NtDocumentEditorBase {
	/**
	 * Each failed lookup throws, so a constructed instance always holds a non-null _editEngine.
	 */
	public NtDocumentEditorForMetaData(IModelManager modelManager) {
        // IModelManager から mimeType を取得
        String mimeType = NtFactoryMaps.mimeTypeOfDocument(modelManager);
        if (mimeType == null) {
            throw new CmException("AP0045", "Unknown model format.");
        }
        
    	_editEngine = NtFactoryMaps.createDocumentEditEngineForMimeType(mimeType, modelManager);
    	if (_editEngine == null) {
    		throw new CmException("AP0046", "Edit engine not found for " + mimeType);
    	}
	}

    // -----------------------------------------------------------------------
    // overrides
    // -----------------------------------------------------------------------
    // 
    // Document lifecycle
    // 
    // override
    public void closeInMode(DmDocumentManagerCloseMode closeMode){
        // The close mode is ignored: there is no save step, and dispose is called for every mode.
        dispose();
    }

    // override
    public void openStateFile(String documentID, String driveID, File stateFile, boolean readOnlyMode){
        // メタデータ取得専用のため何もしない
    }

}
