/*
 * Records and replays changes to a DfController's position, size, rotation and content scale for
 * undo and redo. pushUndoInfo reads the target's current values as the "old" side, so it must run
 * before the new props are applied. It stores an old/new pair only for each group present in the
 * GeometricProps. performUndo picks either the old or the new key set and applies every value it
 * finds, leaving properties with no stored key untouched.
 */
package com.zenvitec.un.util;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;

public class UnGeoPropUndoSupport {

    public class ModelDef {
        // GeometricPropertiesの保存／復元をサポートするモデルの定義。

        // バージョン。
        public static final int VERSION_LATEST = 1;

        // 変更前／後の位置。
        public static final String OLD_X = "ox";
        public static final String OLD_Y = "oy";
        public static final String NEW_X = "nx";
        public static final String NEW_Y = "ny";

        // 変更前／後の大きさ。
        public static final String OLD_WIDTH = "ow";
        public static final String OLD_HEIGHT = "oh";
        public static final String NEW_WIDTH = "nw";
        public static final String NEW_HEIGHT = "nh";

        // 変更前／後の回転角。
        public static final String OLD_ROTATION = "or";
        public static final String NEW_ROTATION = "nr";

        // 変更前／後のコンテンツのスケール（倍率）。
        public static final String OLD_CONTENT_SCALE = "os";
        public static final String NEW_CONTENT_SCALE = "ns";
    }

    /**
     * Each group is independent: a null group writes no keys, so replaying later does not touch
     * that property.
     */
    public static void pushUndoInfo(DfController target, IModel undoInfo, GeometricProps newProps) {
        if (newProps.size != null) {
            undoInfo.setProperty(ModelDef.OLD_WIDTH, target.getWidth());
            undoInfo.setProperty(ModelDef.OLD_HEIGHT, target.getHeight());
            undoInfo.setProperty(ModelDef.NEW_WIDTH, newProps.size.width);
            undoInfo.setProperty(ModelDef.NEW_HEIGHT, newProps.size.height);
        }
        if (newProps.origin != null) {
            undoInfo.setProperty(ModelDef.OLD_X, target.getX());
            undoInfo.setProperty(ModelDef.OLD_Y, target.getY());
            undoInfo.setProperty(ModelDef.NEW_X, newProps.origin.x);
            undoInfo.setProperty(ModelDef.NEW_Y, newProps.origin.y);
        }
        if (newProps.rotation != null) {
            undoInfo.setProperty(ModelDef.OLD_ROTATION, target.getRotation());
            undoInfo.setProperty(ModelDef.NEW_ROTATION, newProps.rotation);
        }
        if (newProps.contentScale != null) {
            undoInfo.setProperty(ModelDef.OLD_CONTENT_SCALE, target.getContentScale());
            undoInfo.setProperty(ModelDef.NEW_CONTENT_SCALE, newProps.contentScale);
        }
    }


    /**
     * isUndo true restores the old values, and false reapplies the new ones. For example, if only
     * size was recorded, an undo finds just "ow" and "oh", calls setWidth and setHeight, and
     * leaves X, Y, rotation and scale as they are.
     */
    public static void performUndo(DfController target, IModel undoInfo, boolean isUndo) {
        // パラメータ名として使用する「定数」を決定します。
        String X_TXT;
        String Y_TXT;
        String W_TXT;
        String H_TXT;
        String ROT_TXT;
        String SCALE_TXT;
        if (isUndo) {
            X_TXT = ModelDef.OLD_X;
            Y_TXT = ModelDef.OLD_Y;
            W_TXT = ModelDef.OLD_WIDTH;
            H_TXT = ModelDef.OLD_HEIGHT;
            ROT_TXT = ModelDef.OLD_ROTATION;
            SCALE_TXT = ModelDef.OLD_CONTENT_SCALE;
        } else {
            X_TXT = ModelDef.NEW_X;
            Y_TXT = ModelDef.NEW_Y;
            W_TXT = ModelDef.NEW_WIDTH;
            H_TXT = ModelDef.NEW_HEIGHT;
            ROT_TXT = ModelDef.NEW_ROTATION;
            SCALE_TXT = ModelDef.NEW_CONTENT_SCALE;
        }

        // A null lookup means the property was not recorded, so its setter is skipped.
        Object obj;
        // X
        obj = undoInfo.getPropertyAsObject(X_TXT);
        if (obj != null) {
            target.setX(CmUtils.toFloat(obj, 0));
        }
        // Y
        obj = undoInfo.getPropertyAsObject(Y_TXT);
        if (obj != null) {
            target.setY(CmUtils.toFloat(obj, 0));
        }
        // 幅
        obj = undoInfo.getPropertyAsObject(W_TXT);
        if (obj != null) {
            target.setWidth(CmUtils.toFloat(obj, 0));
        }
        // 高さ
        obj = undoInfo.getPropertyAsObject(H_TXT);
        if (obj != null) {
            target.setHeight(CmUtils.toFloat(obj, 0));
        }
        // 回転
        obj = undoInfo.getPropertyAsObject(ROT_TXT);
        if (obj != null) {
            target.setRotation(CmUtils.toFloat(obj, 0));
        }
        // 拡大率
        obj = undoInfo.getPropertyAsObject(SCALE_TXT);
        if (obj != null) {
            // Scale passes 1.0f to toFloat instead of the 0 used for the other properties, 1.0
            // being the neutral scale.
            target.setContentScale(CmUtils.toFloat(obj, 1.0f));
        }
    }
}
