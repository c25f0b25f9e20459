/*
 * Wraps a direction object that is either a data-model node or a plain string-keyed map. It
 * exposes the placement of an image, and of a mask over it, as float properties. Every scalar
 * getter and setter goes through one private reader and one private writer. These use the model
 * when the wrapped object is one and otherwise treat it as a map, so both forms share the short
 * keys declared here. The quadratic-curve mask path is handled only in the model form. The factory
 * picks the storage form through a static NtDocument check.
 */
package com.zenvitec.un.image.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PointArray;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.nt.NtDocument;

import java.util.HashMap;
import java.util.Map;

public class UnImageMaskingDirectionData extends NsDirectionData {

    private static final String MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION = "imagemaskingdirection";

    /**
     * The factory stamps version 2 on a model but version 1 on a map, so the two storage forms
     * carry different version numbers for the same type.
     */
    private static final int MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_LATEST		= 2;

    private static final int MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_1			= 1;

    /**
     * These short keys are shared by the model and map forms, so renaming one changes where values
     * are both written and looked up.
     */
    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X = "ux";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y = "uy";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH = "uw";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT = "uh";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X = "mx";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y = "my";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH = "mw";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT = "mh";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH = "mqp";

    private static final String MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY = "io";

    /**
     * Within this class only the scalar setters set this to true. Reads and curve-path writes
     * leave it unchanged, so it tells whether a scalar value was written through this instance.
     */
    protected boolean mAvailable = false;
    public boolean isAvailable() {return mAvailable;}

    public UnImageMaskingDirectionData(Object direction) {
        super(direction);
    }

    /**
     * Returns the wrapped object cast unchecked to a string-keyed map, or null when it is not a
     * map, as happens when a model is wrapped.
     */
    public Map<String,Object> getDirectionAsMap() {
        if(m_direction instanceof Map) {
            return (Map<String,Object>)m_direction;
        }
        return null;
    }

    public IModel getDirectionAsModel() {
        if(m_direction instanceof IModel) {
            return (IModel)m_direction;
        }
        return null;
    }

    /**
     * In model mode a model of this type is made through the manager and given the latest version.
     * Otherwise a new HashMap is tagged with the type under "!type" and version 1 under
     * "!version".
     */
    public static UnImageMaskingDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {
        if (NtDocument.isAzami()) {
            // ** モデル方式の場合

            // モデルを作成し、UnImageMaskingDirectionData(モデル)を生成　する
            IModel dirModel = modelManager.newModel(MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
            dirModel.setVersion(MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_LATEST);
            return new UnImageMaskingDirectionData(dirModel);
        }
        else {
            // ** マップ方式の場合

            // マップを作成し、UnImageMaskingDirectionData(マップ)を生成　する
            HashMap<String,Object> dirMap = new HashMap<String,Object>();
            dirMap.put("!type", MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
            dirMap.put("!version", MMJUN_MODELPROPVALUE_IMAGEMASKINGDIRECTION_VERSION_1);
            return new UnImageMaskingDirectionData(dirMap);
        }
    }

    /**
     * Accepts either storage form, as long as the inherited model check or dictionary check
     * matches this type string.
     */
    public static boolean isTargetDirection(Object direction) {
        return isModelDirection(direction, MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION) || isDictionaryDirection(direction, MMJUN_MODELTYPE_IMAGEMASKINGDIRECTION);
    }

    /**
     * The model lookup runs first and any non-model direction is read as a map, with the caller's
     * default passed to both lookups.
     */
    private float getValue(String key, float defaultValue) {
        IModel dirModel = this.getDirectionAsModel();
        if(dirModel != null) {
            // The model returns a double, so the value is narrowed back to float here.
            return (float)dirModel.getPropertyAsDouble(key, defaultValue);
        } else {
           Map<String,Object> dirMap = this.getDirectionAsMap();
            return CmUtils.toFloat(dirMap.get(key), defaultValue);
        }
    }

    /**
     * Writes to whichever form backs this instance; in the map form the float is autoboxed and
     * stored as a Float object.
     */
    private void setValue(String key, float value) {
        IModel dirModel = this.getDirectionAsModel();
        if(dirModel != null) {
            dirModel.setProperty(key, value);
        } else {
            Map<String,Object> dirMap = this.getDirectionAsMap();
            dirMap.put(key, value);
        }
        this.mAvailable = true;
    }

    public float getOffsetX() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X, 0);
    }

    public void setOffsetX(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_X, fVal);
    }

    public float getOffsetY() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y, 0);
    }

    public void setOffsetY(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_OFFSET_Y, fVal);
    }

    public float getWidth() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH, 0);
    }

    public void setWidth(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_WIDTH, fVal);
    }

    public float getHeight() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT, 0);
    }

    public void setHeight(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_HEIGHT, fVal);
    }

    public float getMaskOffsetX() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X, 0);
    }

    public void setMaskOffsetX(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_X, fVal);
    }

    public float getMaskOffsetY() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y, 0);
    }

    public void setMaskOffsetY(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_OFFSET_Y, fVal);
    }

    public float getMaskWidth() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH, 0);
    }

    public void setMaskWidth(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_WIDTH, fVal);
    }

    public float getMaskHeight() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT, 0);
    }

    public void setMaskHeight(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_HEIGHT, fVal);
    }

    /**
     * The curve path is read only from a model; when the direction is not a model this returns
     * null.
     */
    public PointArray getMaskQCurvePathPoints() {
        IModel dirModel = this.getDirectionAsModel();
        if(dirModel != null) {
            return dirModel.getPropertyAsPointArray(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH);
        }
        return null;
    }

    /**
     * Passing null deletes the property from the model instead of storing null. A direction that
     * is not a model ignores the call, and availability is not changed either way.
     */
    public void setMaskQCurvePathPoints(PointArray vertexArray) {
        IModel dirModel = this.getDirectionAsModel();
        if(dirModel != null) {
            if(vertexArray != null)
                dirModel.setProperty(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH, vertexArray);
            else
                dirModel.deleteProperty(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_MASK_QCURVE_PATH);
        }
    }

    /**
     * An unset opacity reads as 0, the same default every other scalar here uses.
     */
    public float getImageOpacity() {
        return this.getValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY, 0);
    }

    public void setImageOpacity(float fVal) {
        this.setValue(MMJUN_MODELPROP_IMAGEMASKINGDIRECTION_IMAGE_OPACITY, fVal);
    }
}
