/*
 * Base class for the per-format edit engines. It holds the model manager, mime type and document
 * ID, and reads or writes metadata kept as properties of a "docMetaData" child model on the
 * manager's root model. Subclasses supply finalizeEditingData and makeNewDocument, and override
 * metaDataForKey to answer extra keys before delegating here. After close the manager is null, so
 * metadata reads return null (except "mimeType") and writes are ignored.
 */
package com.zenvitec.nt.doceditor.editorengine;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

/**
 * @brief ドキュメントに内在する Strategy の抽象化層
 */
public abstract class NtDocumentEditEngine {
    public abstract void finalizeEditingData();
    public abstract void makeNewDocument();
    
    // 以下、デフォルト実装
    public NtDocumentEditEngine(IModelManager modelManager, String mimeType){
        // documentID starts null and nothing here assigns it, so getDocumentID returns null unless
        // a subclass sets the protected field.
        documentID = null;
        this.modelManager  = modelManager;
        this.mimeType = mimeType;
    }

    public String getDocumentID()   { return documentID; }
    public String getMimeType()     { return mimeType; }
    public IModelManager getModelManager()   { return modelManager; }
    
    /**
     * Closes the manager once and nulls it, so a second call does nothing.
     */
    public void close(){
        if(modelManager != null){
            modelManager.close();
            modelManager = null;
        }
    }

    public Object metaDataForKey(String key) {
        // "mimeType" is answered from the field, so it stays available even after close.
        if("mimeType".equals(key)){
            return mimeType;    // fast return
        }

        if(modelManager == null){
            return null;
        }

        IModel rootModel = modelManager.getRootModel();
        if(rootModel == null){
            return null;
        }

        IModel metaD = rootModel.getPropertyAsModel("docMetaData");
        if(metaD != null){
            return metaD.getPropertyAsObject(key);
        }

        return null;    // not found
    }

    // 汎用のメタデータ設定メソッド. 
    // 内部的には docMetaData モデルの中を置き換えるだけ
    public void setMetaData(final String key, final Object val) {
        // Creates the "docMetaData" model (type "docmeta") on the first write; the read path
        // returns null for documents that never had one.
        if(modelManager == null){
            return;
        }

        IModel rootModel = modelManager.getRootModel();
        if(rootModel == null){
            return;
        }

        IModel metaD = rootModel.getPropertyAsModel("docMetaData");
        if(metaD == null){
            metaD = modelManager.newModel("docmeta");
            rootModel.setProperty("docMetaData", metaD);
        }

        metaD.setPropertyWithObject(key, val);
    }
    
    protected String  documentID;
    protected IModelManager modelManager;
    protected String mimeType;
    
}
