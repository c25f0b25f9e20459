/*
 * Tracks which destination model stands for each source model during an import, so a source model
 * reached more than once maps to a single destination copy.
 */
package com.zenvitec.df.model;

import android.util.SparseIntArray;

import java.util.List;

// TODO: use @Internal
public class ModelManagerImportContext {
    private IModelManager destManager;
    private List<String> ignorePropNames;

    // source model ID -> destination model ID
    private SparseIntArray indexTable;

    public List<String> getIgnorePropNames() {
        return ignorePropNames;
    }
    public void setIgnorePropNames(List<String> ignoreProps) {
        this.ignorePropNames = ignoreProps;
    }

    public ModelManagerImportContext(IModelManager srcManager, IModelManager destManager) {
        this.destManager = destManager;
        this.ignorePropNames = null;

        indexTable = new SparseIntArray();
    }

    /**
     * The mapping is recorded before importModelData runs, so if the imported data leads back to
     * this same source model the lookup finds the new model instead of creating another. Both
     * models must be Model instances because of the casts. A stored destination ID of -1 would
     * read as unmapped, since -1 is the lookup default.
     */
    IModel getDestModelCorrespondingTo(IModel srcModel) {
        final int srcID = srcModel.getModelID();
        int destID = indexTable.get(srcID, -1);
        if(-1 != destID) {
            return destManager.getModelByID(destID);
        }

        String modelType = srcModel.getModelType();

        IModel destModel = destManager.newModel(modelType);

        indexTable.put(srcID, destModel.getModelID());

        Model newDestModel = (Model)destModel;
        newDestModel.importModelData((Model) srcModel, this);

        return destModel;
    }
}
