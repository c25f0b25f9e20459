/*
 * Routes a traversal into every model-valued property of a model, skipping preload properties, and
 * stops as soon as the context reports cancellation.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelProperty;

import java.util.List;

/**
 * 添付ファイルTicket探索用のルーター。
 * モデルを値に持つプロパティがある場合に探索を進める。
 *
 */
public class AttachmentsTraverseRouter implements
		IModelTraverseRouter {

	@Override
	public void route(IModel model, ModelTraverser traverser,
			ModelVisitContext context) {
		
		List<String> keys = model.getAllPropertyNames();
		for (String key : keys) {
			if (ModelProperty.isPreloadProperty(key)) {
				continue;
			} 
			
			Object data = model.getPropertyAsObject(key);
			if (data instanceof IModel == false) {
				continue;
			}
			
			// This passes the child model held in data, once for each model-valued property.
			traverser.traverse((IModel) data, context);
			// Checked after each child, so a visitor can end the whole traversal early.
			if (context.isCancelled()) {
				break;
			}
		}
	}

}
