/*
 * Routes a traversal through a model's children, from the first child along each next sibling. The
 * loop stops as soon as a child's traversal leaves the context cancelled.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

public class ModelTreeTraverseRouter implements IModelTraverseRouter {

	@Override
	public void route(IModel model, ModelTraverser traverser,
			ModelVisitContext context) {


        // 子どもを順に巡る
        IModel child = model.getFirstChild();
        while(child != null) {
            traverser.traverse(child, context);
            if(context.isCancelled()) {
                break;
            }
            child = child.getNextSibling();
        }
    }
	

}
