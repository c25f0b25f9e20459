/*
 * Extends the save context with what one cleanup needs. It adds a bit per model id marking models
 * reached from the tree, a scratch set of models referenced from properties, and optional lists of
 * property names to drop and model types to skip. readyWithModelCount resets the marks and the
 * reference set, so call it before marking for each cleanup.
 */
package com.zenvitec.df.model;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** State of one cleanup of a model manager: which models stay, and what to drop or skip.
 */
public class ModelManagerCleanupContext extends ModelManagerSaveContext {
    /** models reached from the tree (index is model id) */
    private BitSet undestroyableModels;
    /** models referenced from property values of the model being cleaned up */
    private Set<IModel> refModels;
    /** property names removed from every model */
    private List<String> dropPropertyNames;
    /** model types whose models are saved and unloaded but not traversed for references */
    private List<String> skippableModelTypes;

    public ModelManagerCleanupContext() {
        super();
        undestroyableModels = new BitSet();
        refModels = new HashSet<IModel>();
        // Both lists stay null until set; null means none were given.
        dropPropertyNames = null;
        skippableModelTypes = null;
    }

    /** prepare for a model table of modelCount models; all are destroyable at first */
    public void readyWithModelCount(int modelCount) {
        // The count is only a capacity hint, because BitSet grows as needed, so an id beyond
        // modelCount is still marked. Replacing the set discards the marks from any previous
        // cleanup.
        undestroyableModels = new BitSet(modelCount);
        refModels.clear();
    }

    public void setModelUndestroyable(int modelID) {
        undestroyableModels.set(modelID);
    }

    public boolean isModelUndestroyable(int modelID) {
        // An id that was never marked reads false, so it counts as destroyable.
        return undestroyableModels.get(modelID);
    }

    public Set<IModel> getRefModels() {
        return refModels;
    }

    public List<String> getDropPropertyNames() {
        return dropPropertyNames;
    }

    public void setDropPropertyNames(List<String> dropPropertyNames) {
        this.dropPropertyNames = dropPropertyNames;
    }

    public List<String> getSkippableModelTypes() {
        return skippableModelTypes;
    }

    public void setSkippableModelTypes(List<String> skippableModelTypes) {
        this.skippableModelTypes = skippableModelTypes;
    }
}
