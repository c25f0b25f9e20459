/*
 * Routes a traversal through the direct children of a "$page" model. Non-layer children are always
 * visited, and "$layer" children are visited only when the FilterProc returns true for them. Any
 * other node type gets no children traversed through this router, and the loop stops as soon as
 * the context reports cancellation.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.IModelTraverseRouter;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;

/**
 * IModelTraverseRouter の実装クラス。
 * 主に、レイヤーを処理する Visitor のために使用される。
 * ページ内のレイヤーを、FilterProc によるフィルタリングをします。
 */
public class NtLayerFilterTraverseRouter implements IModelTraverseRouter {

    public interface FilterProc {
        /**
         *
         * @param pageModel レイヤーの親となるページのモデル。
         * @param layerModel 対象となるレイヤーモデル。
         * @return このレイヤーを走査対象に含めるなら true、さもなければ false。
         */
        boolean perform(IModel pageModel, IModel layerModel);
    }

    /**
     * コンストラクタ。
     * @param filterProc レイヤーのフィルタ処理。
     */
    public NtLayerFilterTraverseRouter(FilterProc filterProc) {
        _filterProc = filterProc;
    }

    /**
     * IModelTraverseRouter インターフェイスの実装。
     */
    @Override
    public void route(IModel node, ModelTraverser invoker, ModelVisitContext context) {
        // Only page nodes are expanded here; the router returns for any other node without
        // visiting its children.
        if(!"$page".equals(node.getModelType()))
            return;

        IModel pageModel = node;
        IModel child = pageModel.getFirstChild();
        while(child != null) {
            if( ! NtLayerController.MODELTYPE.equals(child.getModelType())) {
                invoker.traverse(child, context);
            }
            else {
                if(_filterProc.perform(pageModel, child)) {
                    invoker.traverse(child, context);
                }
            }

            // Cancellation is checked after each child, so a cancel raised while visiting one
            // child stops the loop before the next sibling.
            if(context.isCancelled())
                break;

            child = child.getNextSibling();
        }
    }

    /** フィルタ処理を行う FilterProc オブジェクト。*/
    private FilterProc _filterProc;
}
