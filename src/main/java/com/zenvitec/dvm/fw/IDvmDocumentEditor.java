/*
 * Lets a document manager reach an open document: its edit engine, settings, model manager, drive
 * ID and read-only flag, a key-value metadata store, loading of a state file, and closing by a
 * close mode. DvmDocumentManager.closeDocument and doInitMetaData each take an instance.
 */
package com.zenvitec.dvm.fw;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtDocumentSettings;
import com.zenvitec.nt.doceditor.editorengine.NtDocumentEditEngine;

import java.io.File;

//ドキュメントマネージャを実装しているマネージャから編集対象となる用紙とのIOを行うためのプロトコル


public interface IDvmDocumentEditor {

    public NtDocumentEditEngine getEditEngine();
    public NtDocumentSettings   getDocumentSettings();
    public String getDocumentID();
    public boolean isReadOnly();


    public void setMetaData(String metaDataKey,
                                   Object objectValue);
    public Object metaDataForKey(String metaDataKey);


    public void closeInMode(DmDocumentManagerCloseMode closeMode);


    public String getDriveID();

    public void  openStateFile(String dataType, String guid, File stateFile
            , boolean removeOtherFiles);


    public IModelManager getModelManager();
}
