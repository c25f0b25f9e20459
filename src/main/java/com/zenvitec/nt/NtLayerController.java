/*
 * Controller for "$layer" models, adding the layer id and layer type properties on top of
 * DfLayerController. Static helpers create layer models with a version, type, id and visible flag,
 * generating a fresh sub-id when none is given. visitModelForLayerID lets a model visitor either
 * replace each layer's id and record old-to-new pairs, or collect layer models by id into the
 * visit context's table. Object-listener requests go to the parent controller.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.ctold.CtObjectListener;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfLayerController;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

/**
 * レイヤーコントローラー。
 * レイヤーのモデル(com.zenvitec.df.model.IModel#$layer)を処理する。
 * 振る舞いは DfLayerController と同じ。
 */
public class NtLayerController extends DfLayerController implements INtController {

    /**
     * Model type string; the layer filter router also uses it to tell layer children from other
     * page children.
     */
    public static final String MODELTYPE = "$layer";
    /**
     * Sub-id type passed to CmLocalIdManager whenever a layer id is generated.
     */
    public static final String SUBID_TYPE = "layer";

    /**
     * Version stamped on every model made by createNewLayerModel.
     */
    public static final int CURRENT_VERSION = 1;

    public class ModelDef extends DfLayerController.ModelDef {
        /** ロケールによらない仕様として固定的に使用するレイヤータイプ。*/
        public static final String LAYER_TYPE = "layerType";
        /** レイヤー毎の ID。*/
        public static final String LAYER_ID = "layerId";
        /** レイヤー表示/非表示切り替えフラグ。*/
        public static final String VISIBLE = "visible";
    }

    /**
     * システムレイヤー属性値。
     */
    public class SystemLayerType {
        /** レイヤータイプ:背景(不透明) 値:system:background  */
        public static final String BACKGROUND = "system:background";
        /** レイヤータイプ:フォーム     値:system:form  */
        public static final String FORM = "system:form";
        /** レイヤータイプ:編集         値:system:edit  */
        public static final String EDIT = "system:edit";
        /** レイヤータイプ:罫線         値:system:grid  */
        public static final String GRID = "system:grid";
        /** レイヤータイプ:外部データ     値:system:bgdata  */
        public static final String BGDATA = "system:bgdata";
        /** レイヤータイプ:共有           値:system:common  */
        public static final String COMMON = "system:common";
        /** レイヤータイプ:個人           値:system:personal  */
        public static final String PERSONAL = "system:personal";
        /** レイヤータイプ:非同期個人      値:system:offline_personal  */
        public static final String OFFLINE_PERSONAL = "system:offline_personal";
        /** レイヤータイプ:教師個人        値:system:teacher_personal  */
        public static final String TEACHER_PERSONAL = "system:teacher_personal";
        /** レイヤータイプ:個別配付      値:system:private  */
        public static final String PRIVATE = "system:private";
        /** レイヤータイプ:テンプレート    値:system:personal_template  */
        public static final String PERSONAL_TEMPLATE = "system:personal_template";
    }

    /**
     * システムレイヤー順序値。
     */
    public static enum LayerIndex {

        /**
         * Order values run from EDIT at 4 down to BGIMAGE at 0; _LAST holds -1.
         */
        EDIT(4), GRID(3), BGDATA(2),  FORM(1), BGIMAGE(0), _LAST(-1);

        private int _intValue;

        private LayerIndex(int intValue) {
            _intValue = intValue;
        }

        public int intValue() {
            return _intValue;
        }

        /**
         * Throws IncompatibleClassChangeError for a number with no constant, unlike
         * NtLinkJump.Type.valueOf, which returns ERROR. For example, -1 maps to _LAST and 5
         * throws.
         */
        public static LayerIndex valueOf(int intValue) {
            for(LayerIndex instance : LayerIndex.values()) {
                if(instance.intValue() == intValue)
                    return instance;
            }
            throw new IncompatibleClassChangeError("cannot cast int to LayerIndex");
        }
    }

    /**
     * コンストラクタ。
     * @param parent このコントローラの親。
     * @param model   このコントローラが処理するモデル。
     * @param id      このコントローラ固有の ID。
     */
    public NtLayerController(ControllerContext parent, IModel model, String id) {
        super(parent, model, id);
    }

    /**
     * 初期化処理。
     *
     * @param context コントローラのコンテキスト。
     */
    @Override
    protected void init(ControllerContext context) {
        super.init(context);
    }

    public String getLayerId() {
        IModel model = this.getModel();
        return model.getPropertyAsString(ModelDef.LAYER_ID);
    }

    public String getLayerType() {
        return _model.getPropertyAsString(ModelDef.LAYER_TYPE);
    }

    /**
     * The context must be an NtIdentifiersModelVisitContext, since the cast fails otherwise.
     * RenewID gives each layer that has an id a new sub-id and stores the old id mapped to the new
     * one. CollectModel stores the id mapped to the model itself, and SearchModel does nothing.
     */
    public static void visitModelForLayerID(IModel model, ModelVisitContext ctx) {
        NtIdentifiersModelVisitContext myctx = (NtIdentifiersModelVisitContext)ctx;
        if(NtIdentifiersModelVisitContext.Command.RenewID == myctx.getCommand()) {
            String oldid = model.getPropertyAsString(ModelDef.LAYER_ID);
            if(oldid != null) { //ID を持たないレイヤーは対象外
                CmLocalIdManager idMng = CmLocalIdManager.getInstance();
                String newid = idMng.generateSubIdWithType(NtLayerController.SUBID_TYPE);
                model.setProperty(ModelDef.LAYER_ID, newid);
                myctx.getIdTable().put(oldid, newid);
            }
        }
        else if(NtIdentifiersModelVisitContext.Command.CollectModel == myctx.getCommand()) {
            String oldid = model.getPropertyAsString(ModelDef.LAYER_ID);
            myctx.getIdTable().put(oldid, model);
        }
        else if(NtIdentifiersModelVisitContext.Command.SearchModel == myctx.getCommand()) {

        }
    }

    /**
     * Generates a fresh layer id and creates the layer visible.
     */
    public static IModel createNewLayerModel(IModelManager modelManager, String layerType) {
        CmLocalIdManager idMng = CmLocalIdManager.getInstance();
        String layerId = idMng.generateSubIdWithType(SUBID_TYPE);
        return createNewLayerModel(modelManager, layerType, layerId, true);
    }

    public static IModel createNewLayerModel(IModelManager modelManager, String layerType, String layerId, boolean flagVisible) {
        IModel model = modelManager.newModel(NtLayerController.MODELTYPE);
        model.setVersion(NtLayerController.CURRENT_VERSION);
        model.setProperty(ModelDef.LAYER_TYPE, layerType);
        model.setProperty(ModelDef.LAYER_ID, layerId);
        model.setProperty(ModelDef.VISIBLE, flagVisible);
        return model;
    }

    @Override
    public CtObjectListener getObjectListener() {

        // Delegates to the parent, which must implement INtController for the cast to succeed;
        // without a parent there is no listener.
        if(getParent() != null) {
            INtController ntcon = (INtController)getParent();

            return ntcon.getObjectListener();
        }
        return null;
    }
}
