package com.zenvitec.df.model;

/** Performs undo/redo of the undo models of one model type; registered in the model manager.
 */
public interface IUndoPerformer {
    /** undo or redo the operation recorded in model
     * 
     * @param model undo model
     * @param isUndo true for undo, false for redo
     */
    void performUndoOrRedo(IModel model, boolean isUndo);

    /** whether this implementation can undo/redo the data version of model
     * 
     * @param model undo model
     * @return true if model can be performed
     */
    boolean checkUndoModelVersion(IModel model);
}
