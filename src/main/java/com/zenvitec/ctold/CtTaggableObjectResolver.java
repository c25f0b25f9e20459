/*
 * Resolves an object key built by CtTagUtil.toObjectKey back to a live CtTaggableObject under one
 * root controller. On the first lookup it traverses the controller's model tree once to collect a
 * map from object id to model, and keeps that map; nothing here rebuilds it. Pages and units are
 * found directly by their own id. Elements and groups are found by locating their owner unit and
 * asking its NtUnitController for the object id.
 */
package com.zenvitec.ctold;

import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtIdentifiersModelVisitContext;
import com.zenvitec.nt.NtUnitController;

import java.util.HashMap;
import java.util.Map;

public class CtTaggableObjectResolver
{
    /**
     * The root controller: its model tree is traversed, and its getControllerOf maps the models
     * found there to controllers.
     */
    DfController _controller;
    /**
     * Null until the first taggableObjectFor call; after that it holds the map filled by
     * objectIdToModel.
     */
    Map<String, IModel> _objectIdToModel;
    
    public CtTaggableObjectResolver(DfController controller)
    {
        _controller = controller;
        _objectIdToModel = null;
    }
    
    /**
     * objectKeyに対応するオブジェクトを取得する.
     * @param objectKey オブジェクトのキー.
     * @return null：objectKeyに対応するオブジェクトが存在しない場合
     */
    public CtTaggableObject taggableObjectFor(String objectKey)
    {
        // The lock makes concurrent first calls build the map only once; the lookups after it run
        // outside the lock.
        synchronized(this) {
            if (_objectIdToModel == null) {
                _objectIdToModel = objectIdToModel(_controller);
            }
        }
        
        CtTaggableObject taggableObject = null;
        
        switch (CtTagUtil.toObjectType(objectKey)) {
        case CT_OBJTYPE_PAGE:
        case CT_OBJTYPE_UNIT: {
            IModel objectModel = _objectIdToModel.get(CtTagUtil.toObjectId(objectKey));
            if (objectModel != null) {
                DfController objectController = _controller.getControllerOf(objectModel);
                if (objectController != null) {
                    switch (CtTagUtil.toObjectType(objectKey)) {
                    case CT_OBJTYPE_PAGE:
                        if (objectController instanceof CtTaggableObject) taggableObject = (CtTaggableObject)objectController;
                        break;
                    case CT_OBJTYPE_UNIT:
                        if (objectController instanceof CtTaggableObject) taggableObject = (CtTaggableObject)objectController;
                        break;
                    default:
                        break;
                    }
                }
            }
            break;
        }
        case CT_OBJTYPE_ELEM:
        case CT_OBJTYPE_GROUP: {
            // Elements and groups are not looked up by their own id: the key's owner id names the
            // unit whose controller then resolves the element or group id.
            String unitId = CtTagUtil.toOwnerId(objectKey);
            IModel objectModel = _objectIdToModel.get(unitId);
            if (objectModel != null) {
                DfController objectController = _controller.getControllerOf(objectModel);
                if (objectController != null) {
                    if (objectController instanceof NtUnitController) {
                        NtUnitController unitController = (NtUnitController)objectController;
                        taggableObject = unitController.getTaggableObject(CtTagUtil.toObjectId(objectKey));
                    }
                }
            }
            break;
        }
        case CT_OBJTYPE_UNKNOWN:
            break;
        default:
            break;
        }
        
        return taggableObject;
    }
    
    Map<String, IModel> objectIdToModel(DfController controller)
    {
        ModelTraverser traverser = NtFactoryMaps.createIdentifierModelTraverser();
        IModelVisitor visitor = NtFactoryMaps.createIdentifierModelVisitor();
        // This local map shadows the field. It is handed to the visit context with
        // Command.CollectModel, and it is returned once the traversal finishes.
        HashMap<String, IModel> _objectIdToModel = new HashMap<String, IModel>();
        NtIdentifiersModelVisitContext context = new NtIdentifiersModelVisitContext(visitor, _objectIdToModel, NtIdentifiersModelVisitContext.Command.CollectModel);

        traverser.traverse(controller.getModel(), context);
        
        return _objectIdToModel;
    }

}
