package com.zenvitec.df.model;

/** Rewrites the stored data of models of one type while ModelManagerDataCompactor copies a file.
 */
public interface IModelManagerDataRearranger {
    /** rearrange model data
     * 
     * @param modelData stored data of the model
     * @param modelType model type
     * @param modelID model id
     * @return data to be written (may be modelData itself)
     */
    ByteData rearrangeModelData(ByteData modelData, String modelType, int modelID) throws ModelManagerDataCompactor.Exception;
}
