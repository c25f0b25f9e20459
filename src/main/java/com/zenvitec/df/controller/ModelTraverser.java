/*
 * Walks a model graph for a visit context: each model is visited at most once per context, and
 * then a router chosen by the model's type decides which related models to walk, calling back into
 * traverse. The visited set and the cancel flag live in the context, so every level of one walk
 * shares them.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.Map;

public class ModelTraverser {

    /**
     * Used for any type without an installed router; the constructor substitutes a tree router for
     * null, so this field is never null.
     */
    private IModelTraverseRouter  _defaultTraverseRouter = null;
    /**
     * Created on the first install, so null just means no per-type routers exist.
     */
    private Map<String, IModelTraverseRouter> _traverseRouters = null;

    
    
    public ModelTraverser(IModelTraverseRouter defaultTraverseRouter) {
        this._defaultTraverseRouter = defaultTraverseRouter != null ? defaultTraverseRouter : new ModelTreeTraverseRouter();
    }
    
    
    public void installTraverseRouter(IModelTraverseRouter router, String modelType) {
        if(_traverseRouters == null) {
            _traverseRouters = new HashMap<String, IModelTraverseRouter>();    
        }
        _traverseRouters.put(modelType, router);
    }
    
    private IModelTraverseRouter getRouterForType(String modelType) {
        IModelTraverseRouter router = null;
        
        if(_traverseRouters != null) {
            router = _traverseRouters.get(modelType);
            if(router != null) {
                return router;
            }
        }
        
        return _defaultTraverseRouter;
    }
    

    public void traverse(IModel model, ModelVisitContext context) {
        // 同じモデルは処理しない（循環するモデルの抑制)
        // visit を済ませる
        if(context.getVisitedModelSet().contains(model)) {
            return;
        }
        // The model is visited before the cancel check, so the model that cancels is still visited
        // but its related models are not routed.
        context.getVisitor().visit(model, context);
        context.getVisitedModelSet().add(model);
        if(context.isCancelled()) {
            return;
        }
        
        // 種別ごとの経路を取得して巡る
        String modelType = model.getModelType();
        IModelTraverseRouter router = getRouterForType(modelType);
        router.route(model, this, context);
    }

    
    
}
