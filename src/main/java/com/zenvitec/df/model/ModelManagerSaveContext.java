/*
 * Holds two flags for one save, both false on construction. One says whether blocks are written
 * with no spare room. The other says whether the state data header changed and so needs writing.
 */
package com.zenvitec.df.model;

/** State of one save of a model manager to its state data.
 */
public class ModelManagerSaveContext {
    /** write each block with no spare room (for files that are closed after saving) */
    private boolean cramped;
    /** the state data header was changed and must be written */
    private boolean stateDataHeaderModified;

    public ModelManagerSaveContext() {
        cramped = false;
        stateDataHeaderModified = false;
    }

    public boolean isCramped() {
        return cramped;
    }

    /** same as isCramped(); lets Kotlin code use the property name "cramped" */
    public boolean getCramped() {
        return cramped;
    }

    public void setCramped(boolean cramped) {
        this.cramped = cramped;
    }

    public boolean isStateDataHeaderModified() {
        return stateDataHeaderModified;
    }

    /**
     * Nothing here resets the flag once it is set, so a context reused for a second save starts
     * with the old value.
     */
    public void setStateDataHeaderModified(boolean modified) {
        this.stateDataHeaderModified = modified;
    }
}
