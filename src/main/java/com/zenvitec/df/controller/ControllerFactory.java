/*
 * Builds a controller tree from a model tree by looking up a creator registered under each model's
 * type string, and keeps a map from model ID to the created controller for later lookups.
 * createAsDepthFirst and createChildrenAsDepthFirst recurse into each other: before a new
 * controller's children are built, the context's parent is pushed onto a stack and replaced by
 * that controller, then popped back, so each child is constructed seeing its own parent. A model
 * whose type has no creator yields no controller, and its children attach to the nearest enclosing
 * controller instead. The lookup methods search by ID directly, upward through ancestors, or
 * downward depth-first.
 */
package com.zenvitec.df.controller;

import android.util.SparseArray;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * コントローラーのファクトリーです。モデルに応じたコントローラーを生成する。
 *
 */
public class ControllerFactory
{
    public interface IControllerCreator{
        DfController create(ControllerContext context, IModel model, String strType);
    }

    /**
     * Keyed by model type; install with a null creator removes the entry rather than storing null.
     */
    private Map<String, IControllerCreator> _factoryMap;
    /**
     * Keyed by model ID; creating a second controller for the same ID replaces the earlier entry.
     */
    private SparseArray<DfController> _controllerMap;
    private Stack<DfController> _parents;

    public ControllerFactory(){
        _factoryMap = new HashMap<String, IControllerCreator>();
        _controllerMap = new SparseArray<DfController>();
        _parents = new Stack<DfController>();
    }

    public void install(String type, IControllerCreator factoryObject){
        if (factoryObject != null) {
            _factoryMap.put(type, factoryObject);
        } else {
            _factoryMap.remove(type);
        }
    }

    public boolean checkValidType(String type){
        return _factoryMap.containsKey(type);
    }

    private DfController createControllerAsync(ControllerContext context, IModel model){
        String typeName = model.getModelType();
        DfController controller = null;
        // A model without a type gets no controller and nothing is logged.
        if(typeName == null){
            return null;
        }

        // Any exception from a creator is logged and yields null, which callers treat the same as
        // an unregistered type.
        try {
            IControllerCreator factoryObject = _factoryMap.get(typeName);
            if(factoryObject != null){
                controller = factoryObject.create(context, model, typeName);
                _controllerMap.put(model.getModelID(), controller);
            }
        } catch (Exception e){
            CmLog.error(e);
            CmLog.error("create controller failed : " + typeName );
        }

        return controller;
    }

    public void removeController(DfController ctrl){
        _controllerMap.remove(ctrl.getModel().getModelID());
    }

    public DfController createAsDepthFirst(ControllerContext context, IModel model, int index) {
        DfController controller;
        controller = createControllerAsync(context, model);
        if (controller != null) {
            // When demandChild returns true the controller is marked purged and its children are
            // not built here; DfController's default returns false, so this branch needs a
            // subclass override.
            if (controller.demandChild(index)) {
                controller.setPurged(true);
            } else {
                // The push and pop bracket the recursion, and the exception is caught before the
                // pop, so context.parent is restored even if building the children fails.
                _parents.push(context.parent);
                context.parent = controller;
                try {
                    createChildrenAsDepthFirst(context, model);
                } catch (Exception e) {
                    CmLog.error(e);
                }
                context.parent = _parents.pop();
            }
            return controller;
        }

        return null;
    }

    public void createChildrenAsDepthFirst(ControllerContext context, IModel parentModel){
        IModel model = parentModel.getFirstChild();
        if (model != null) {
            // The index counts every sibling, including ones that produced no controller, and is
            // what demandChild receives.
            int index = 0;
            do {
                // Checked before each sibling, so a cancelled build keeps the controllers already
                // attached.
                if(context.isCancelled()){
                    break;
                }
                DfController controller = createAsDepthFirst(context, model, index++);
                if(controller != null){
                    context.parent.addChild(controller);
                } else {
                    // No controller for this model: its children are built under the unchanged
                    // context.parent, so they attach to the nearest ancestor controller.
                    createChildrenAsDepthFirst(context, model);
                }
	            model = model.getNextSibling();
            } while (model != null);
        }
	}

    public DfController getControllerOf(IModel model)
    {
        if (model != null) {
            DfController findedController = _controllerMap.get(model.getModelID());
            if(findedController != null){
                return findedController;
            }
        }
        return null;
    }

    public DfController getAncestorControllerOf(IModel model){
	    if(model != null){
            List<Integer> ancesterMap = DfUtility.getAncestorModelIDs(model);
            // Ancestor IDs are scanned from the last entry backward, and the first ID with a
            // stored controller wins.
            for(int i = ancesterMap.size() - 1; i >= 0; i--){
                DfController ancesterController = _controllerMap.get(ancesterMap.get(i).intValue());
                if(ancesterController != null){
                    return ancesterController;
                }
            }
        }

        return null;
    }

    public DfController getDescendantControllerOf(IModel model){
        // The model's own controller wins first; otherwise its children are searched depth-first
        // in sibling order, and the first match in any subtree is returned.
        if (model != null) {	//同一ノードだったら返す。
	        DfController findedController = _controllerMap.get(model.getModelID());
            if(findedController != null){
                return findedController;
            }

            IModel child = model.getFirstChild();
            while(child != null){
                DfController desCont =getDescendantControllerOf(child);
                if(desCont != null){
                    return desCont;
                }
                child = child.getNextSibling();
            }
        }
        return null;
    }
}
