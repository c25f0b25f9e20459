/*
 * Wraps a sound unit instruction held as a string-keyed Map that addresses the sound by media ID
 * plus a URL. newDirectionDataWithModelManager builds a fresh map tagged with this class's type
 * string and version 1. isTargetDirection tests other data against that same type string through
 * the inherited isDictionaryDirection. The accessors work on the map returned by
 * getDirectionAsMap: getters read through NsCollaboUtils.GetValue and setters put straight into
 * the map.
 */
package com.zenvitec.un.sound.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

/**
 * シートアクセス用指示（音（メディアID型））
 */
public class UnSoundUnitMediaIdDirectionData extends NsDirectionData {
    // コンストラクタ
    public UnSoundUnitMediaIdDirectionData(Object direction) {
        super(direction);
    }

    /**
     * 指示データをMap型として返す
     * @return Map型指示データ
     * 
     * Mapデータが存在しない場合は null が返ります。(m_directionが作成されていない等)
     */
    public Map<String, Object> getDirectionAsMap() {
        // instanceof is false both for null and for non-Map data, so both cases return null rather
        // than throwing; the generic cast is unchecked, so keys or values of other types are not
        // caught here.
        if (m_direction instanceof Map) {
            return (Map<String, Object>)m_direction;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------------
    // 新規作成
    //----------------------------------------------------------------------------------------------------
    /**
     * 新規指示データの作成
     * @param aModelManager モデルマネージャ
     * @return 新規作成された指示データ
     */
    public static UnSoundUnitMediaIdDirectionData newDirectionDataWithModelManager(IModelManager aModelManager) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The reserved "!type" and "!version" keys carry the model type and format version 1; the
        // type entry is what isTargetDirection matches against.
        map.put("!type", MMJUN_MODELTYPE_SOUND_UNIT_MEDIA_ID_DIRECTION);
        map.put("!version", MMJUN_MODELPROPVALUE_SOUND_UNIT_MEDIA_ID_DIRECTION_VERSION_LATEST);
        return new UnSoundUnitMediaIdDirectionData(map);
    }

    /**
     * 指定した指示データの種類が合致するか否か判定
     * @param direction 指示データ
     * @return true:対象の指示データ false:対象外の指示データ
     */
    public static boolean isTargetDirection(Object direction) {
    	return isDictionaryDirection(direction, MMJUN_MODELTYPE_SOUND_UNIT_MEDIA_ID_DIRECTION);
    }

    //----------------------------------------------------------------------------------------------------
    // アクセッサ
    //----------------------------------------------------------------------------------------------------
    public String getMediaId() {
        // The stored value is cast to String, so a non-String value under key "r" would raise
        // ClassCastException here.
        return (String)NsCollaboUtils.GetValue(getDirectionAsMap(),MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_MEDIA_ID);
    }

    public void setMediaId(String aMediaId) {
        // A null argument is ignored and any earlier value stays in place, so this setter cannot
        // clear the key.
        if (aMediaId!=null) {
            getDirectionAsMap().put(MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_MEDIA_ID, aMediaId);
        }
    }

    public String getUrl() {
        return (String)NsCollaboUtils.GetValue(getDirectionAsMap(),MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_URL);
    }

    public void setUrl(String aUrl) {
        if (aUrl!=null) {
            getDirectionAsMap().put(MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_URL, aUrl);
        }
    }

    
    //----------------------------------------------------------------------------------------------------
    // 共通データ
    //----------------------------------------------------------------------------------------------------
    // モデル種類
    private static final String MMJUN_MODELTYPE_SOUND_UNIT_MEDIA_ID_DIRECTION = "soundUnitMediaIdDirection";
    // モデル属性
    private static final String MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_MEDIA_ID   = "r";
    /**
     * Entries are stored under the single-letter keys "r" and "u"; the record ID class also uses
     * "r", so only the type entry tells the two kinds apart.
     */
    private static final String MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_URL        = "u";
    // バージョン
    private static final int MMJUN_MODELPROPVALUE_SOUND_UNIT_MEDIA_ID_DIRECTION_VERSION_LATEST = 1;
}
