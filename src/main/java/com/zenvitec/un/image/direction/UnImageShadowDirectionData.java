/*
 * Wraps a map-backed direction that records only whether an image has a shadow, stored as a
 * Boolean under a one-letter key.
 */
package com.zenvitec.un.image.direction;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class UnImageShadowDirectionData extends NsDirectionData {

    private static final String MMJUN_MODELTYPE_IMAGESHADOWDIRECTION = "imageshadowdirection";

    private static final int MMJUN_MODELPROPVALUE_IMAGESHADOWDIRECTION_VERSION_LATEST		= 1;

    private static final String MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW = "s";

    public UnImageShadowDirectionData(Object direction) {
        super(direction);
    }

    /**
     * Always builds the map form, tagged with this type under "!type" and version 1 under
     * "!version"; no model is created.
     */
    public static UnImageShadowDirectionData newDirectionDataWithModelManager(IModelManager modelManager) {
        // マップを作成し、UnImageShadowDirectionData(マップ)を生成　する
        HashMap<String,Object> dirMap = new HashMap<String,Object>();
        dirMap.put("!type", MMJUN_MODELTYPE_IMAGESHADOWDIRECTION);
        dirMap.put("!version", MMJUN_MODELPROPVALUE_IMAGESHADOWDIRECTION_VERSION_LATEST);
        return new UnImageShadowDirectionData(dirMap);
    }

    private Map<String, Object> getDirectionAsMap() {
        if(m_direction instanceof Map) {
            return (Map<String,Object>)m_direction;
        }
        return null;
    }

    public void setHasShadow(boolean hasShadow) {
        Map<String, Object> map = getDirectionAsMap();
        // The flag is autoboxed to a Boolean, the only kind of value hasShadow accepts when
        // reading it back.
        map.put(MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW, hasShadow);
    }

    /**
     * Only the dictionary form is checked, which matches the factory, since it never builds a
     * model.
     */
    public static boolean isTargetDirection(Object direction) {
        return isDictionaryDirection(direction, MMJUN_MODELTYPE_IMAGESHADOWDIRECTION);
    }

    public boolean hasShadow() {
        Object value = getDirectionAsMap().get(MMJUN_MODELPROP_IMAGESHADOWDIRECTION_HAS_SHADOW);
        if (value != null && value instanceof Boolean) {
            return (Boolean)value;
        }

        // A missing or non-Boolean value is logged as a warning and treated as no shadow.
        CmLog.warn("has-shadow value not found in image-shadow-direction.");
        return false;
    }
}
