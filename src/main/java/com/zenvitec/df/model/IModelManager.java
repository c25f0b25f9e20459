/*
 * Declares the owner of one model tree. It covers creating models and looking them up by id,
 * replacing the root, importing models from other managers, and an undo and redo history with
 * performers registered per model type. It also covers cleanup, saving to state data, and a lock
 * for exclusive access.
 */
package com.zenvitec.df.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Owner of a model tree: creates, loads, saves and destroys models, and keeps their undo history.
 */
public interface IModelManager {

    /** close the model manager and its state data */
    void close();

    // models
    /** new model of the given type; it has no parent until added to one */
    IModel newModel(String modelType);
    /** model of the given id */
    IModel getModelByID(int modelID);
    /** root model, or null */
    IModel getRootModel();
    /** replace the root model; returns the old root (not destroyed), or null */
    IModel replaceRootModel(IModel newRootModel);
    /** add the model childModelID as the last child of parentModelID (detaching it from its current parent) */
    void addChildModel(int childModelID, int parentModelID);

    // import
    /** import a model of another (or this) model manager */
    IModel importModel(IModel srcModel, boolean isRecursive, ModelManagerImportContext context);
    /** import models of another (or this) model manager */
    List<IModel> importModels(List<IModel> srcModels, boolean isRecursive, ModelManagerImportContext context);

    // undo
    void registerUndoPerformer(String modelType, IUndoPerformer undoPerformer);
    boolean checkUndoVersion();
    void addUndo(IModel undoModel);
    void clearAllUndo();
    boolean canUndo();
    boolean canRedo();
    void undo();
    void redo();
    void callUndoPerformer(IModel model, boolean undo);
    boolean callUndoPerformerForCheckVersion(IModel undoModel);

    // version info
    void setUsedVersionInfo(Map<String, Set<Integer>> value);

    // storage
    void cleanupModels(ModelManagerCleanupContext context);
    /**
     * ensureSavedToStateData takes a ModelManagerSaveContext. cleanupModels takes the subclass
     * ModelManagerCleanupContext, which adds the keep marks and the drop and skip lists.
     */
    void ensureSavedToStateData(ModelManagerSaveContext context);
    /** the saved data of an on-memory model manager */
    byte[] getOnMemoryModelAsByteArray();

    // exclusive access
    void lock();
    void unlock();
}
