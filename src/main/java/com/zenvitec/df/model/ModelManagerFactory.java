/*
 * Creates or reopens model managers over state data held in a file or in memory. Each method
 * builds a StateData, creates or opens its storage, and hands it to a ModelManager of the given
 * format version, defaulting to 2. A failed open returns null instead of throwing, so callers must
 * check the result.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;

import java.io.File;

public class ModelManagerFactory {
    /**
     * Uses format version 2.
     */
    public static IModelManager newModelManager(File filePath, String rootTypeID) {
        return newModelManager(filePath, rootTypeID,2);
    }

    public static IModelManager newModelManager(File filePath, String rootTypeID, int formatVersion) {
        StateData stateData = new StateData();
        if(!stateData.createFile(filePath)) {
            // TODO: handle error
            CmLog.error("ModelManagerFactory.newModelManager: cannot open state file (%s).",  filePath.getName());
            return null;
        }

        ModelManager modelManager = new ModelManager(formatVersion);
        // Once stateData has been handed to the manager, the failure paths call destruct on the
        // manager instead of destroy on the state data.
        if(!modelManager.openNew(stateData)) {
            // TODO: handle error
            CmLog.error("ModelManagerFactory.newModelManager: cannot openNew (%s).",  filePath.getName());
            modelManager.destruct();
            return null;
        }
        // exportModelsToFile passes null here, so its new manager gets no replacement root model.
        if(null != rootTypeID) {
            IModel rootModel = modelManager.newModel(rootTypeID);
            modelManager.replaceRootModel(rootModel);
        }
        return modelManager;
    }
    public static IModelManager restoreModelManager(File filePath) {
        // Opens the file writable, with format version 2.
        return restoreModelManager(filePath, false, 2);
    }

    public static IModelManager restoreModelManager(File filePath, boolean openReadonly) {
        return restoreModelManager(filePath, openReadonly, 2);
    }

    public static IModelManager restoreModelManager(File filePath, boolean openReadonly, int formatVersion) {
        StateData stateData = new StateData();
        if(!stateData.openFile(filePath, openReadonly)) {
            // TODO: handle error
            CmLog.error("ModelManagerFactory.restoreModelManager: cannot open state file (%s).",  filePath.getName());
            stateData.destroy();
            return null;
        }
        ModelManager modelManager = new ModelManager(formatVersion);
        if(!modelManager.openExisting(stateData)) {
            // TODO: handle error
            modelManager.destruct();
            return null;
        }
        return modelManager;
    }
    /**
     * Backed by an in-memory buffer instead of a file; the format version is always 2.
     */
    public static IModelManager newOnMemoryModelManager() {
        StateData stateData = new StateData();
        if(!stateData.createWithBuffer()) {
            // TODO: handle error
            stateData.destroy();
            return null;
        }

        ModelManager modelManager = new ModelManager(2);
        if(!modelManager.openNew(stateData)) {
            // TODO: handle error
            modelManager.destruct();
            return null;
        }
        return modelManager;
    }

    /**
     * The buffer and bAsWorkingData are passed to openWithBuffer unchanged.
     */
    public static IModelManager restoreOnMemoryModelManager(byte[] workData, boolean bAsWorkingData) {
        StateData stateData = new StateData();
        if(!stateData.openWithBuffer(workData, bAsWorkingData)) {
            // TODO: handle error
            stateData.destroy();
            return null;
        }

        ModelManager modelManager = new ModelManager(2);
        if(!modelManager.openExisting(stateData)) {
            // TODO: handle error
            modelManager.destruct();
            return null;
        }
        return modelManager;
    }
}
