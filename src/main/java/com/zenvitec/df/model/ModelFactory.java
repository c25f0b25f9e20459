package com.zenvitec.df.model;

import java.util.ArrayList;
import java.util.List;

public class ModelFactory {

    
    /** register model creator
     * 
     * call this only from directufiesta internal.
     * 
     * @param modelCreator model creator
     */
    public static void registerModelCreator(IModelCreator modelCreator) {
        if (null == modelCreators) {
            modelCreators = new ArrayList<IModelCreator>();
        }
        modelCreators.add(modelCreator);
    }
    
    /** unregister model creator.
     * 
     * call this only from directufiesta internal.
     * 
     * @param modelCreator model creator
     */
    public static void unregisterModelCreator(IModelCreator modelCreator) {
        if (null != modelCreators) {
            modelCreators.remove(modelCreator);
        }
    }
    
    /** new model
     * 
     * call this only from directufiesta internal.
     * 
     * @param type model type string
     * @param manager model manager
     * @param index model id
     * @return new model
     */
    public static Model newModel(String type, ModelManager manager, int index) {
        Model model = null;
        // Creators are asked in the order they were registered, and the first non-null result
        // wins. A null type skips the creators.
        if (null != type && null != modelCreators ) {
            for(IModelCreator creator: modelCreators) {
                model = creator.newModel(type, manager, index);
                if (null != model) {
                    break;
                }
            }
        }

        // When no creator handles the type, a plain Model is created, so this method never returns
        // null.
        if (null == model) {
            model = new Model(manager, index);
        }
        
        return model;
    }
    
    
    /**
     * Created lazily on first registration. The list is not synchronized, so registration and
     * lookup must not run at the same time.
     */
    private static List<IModelCreator>modelCreators = null;
    
}
