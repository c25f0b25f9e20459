/*
 * Routes a traversal through the models stored as property values, rather than through child
 * models. Each non-preload property holding an IModel is traversed in the order
 * getAllPropertyNames returns, until the context is cancelled.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

public class SettingsTraverseRouter implements IModelTraverseRouter {

	@Override
	public void route(IModel model, ModelTraverser traverser,
			ModelVisitContext context) {

		// プロパティに格納されたモデルを巡る
		
        for(String propertyName : model.getAllPropertyNames()) {
            // Properties for which isPreloadProperty returns true are not followed.
            if(ModelProperty.isPreloadProperty(propertyName)) {
                continue;
            }
            
            
            Object obj = model.getPropertyAsObject(propertyName);
            // Values that are not models are skipped; the loop stops once the context is
            // cancelled.
            if(!(obj instanceof IModel)) {
                continue;
            }
            
            
            traverser.traverse((IModel)obj, context);
            if(context.isCancelled()) {
                break;
            }
        }
    }
  
}
