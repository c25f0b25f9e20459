package com.zenvitec.df.model;

/** Creates the Model subclass for a model type; registered in ModelFactory.
 */
public interface IModelCreator {
    /** new model
     * 
     * @param type model type string ("!type")
     * @param manager model manager
     * @param index model id
     * @return new model, or null if this creator does not handle the type
     */
    Model newModel(String type, ModelManager manager, int index);
}
