/*
 * Holds a map-backed sound unit instruction that carries a ticket string and authentication info
 * instead of an ID and URL. The static factory seeds the map with "!type" set to
 * "soundUnitTicketDirection" and "!version" set to 1. isTargetDirection matches other data on that
 * type through the inherited isDictionaryDirection. Getters cast the values from
 * NsCollaboUtils.GetValue to String, and setters store non-null strings in the map returned by
 * getDirectionAsMap.
 */
package com.zenvitec.un.sound.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

/**
 * シートアクセス用指示データ（音（チケット型））
 */
public class UnSoundUnitTicketDirectionData extends NsDirectionData {
    
    // コンストラクタ
    public UnSoundUnitTicketDirectionData(Object direction) {
        super(direction);
    }
    
    /**
     * 指示データをMap型として返す
     * @return Map型指示データ
     * 
     * Mapデータが存在しない場合は null が返ります。(m_directionが作成されていない等)
     */
    public Map<String, Object> getDirectionAsMap() {
        // Returns m_direction itself rather than a copy, so puts made by the setters change the
        // wrapped data directly; null or non-Map data gives null.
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
    public static UnSoundUnitTicketDirectionData newDirectionDataWithModelManager(IModelManager aModelManager) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // isTargetDirection later compares against the type string set here, so changing this
        // constant changes which data the class accepts.
        map.put("!type", MMJUN_MODELTYPE_SOUND_UNIT_TICKET_DIRECTION);
        map.put("!version", MMJUN_MODELPROPVALUE_SOUND_UNIT_TICKET_DIRECTION_VERSION_LATEST);
        return new UnSoundUnitTicketDirectionData(map);
    }
    
    /**
     * 指定した指示データの種類が合致するか否か判定
     * @param direction 指示データ
     * @return true:対象の指示データ false:対象外の指示データ
     */
    public static boolean isTargetDirection(Object direction) {
        return isDictionaryDirection(direction, MMJUN_MODELTYPE_SOUND_UNIT_TICKET_DIRECTION);
    }
    
    //----------------------------------------------------------------------------------------------------
    // アクセッサ
    //----------------------------------------------------------------------------------------------------
    public String getTicket() {
        return (String)NsCollaboUtils.GetValue(getDirectionAsMap(),MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_TICKET);
    }

    public void setTicket(String aTicket) {
        if (aTicket!=null) {
            // A null ticket is not written, so a previously set ticket survives.
            getDirectionAsMap().put(MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_TICKET, aTicket);
        }
    }
    
    /**
     * 認証情報を取得
     */
    public String getAuthorInfo() {
        return (String)NsCollaboUtils.GetValue(getDirectionAsMap(),MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_AUTHORINFO);
    }
    
    /**
     * 認証情報を設定
     */
    public void setAuthorInfo(String aAuthorInfo) {
        if (aAuthorInfo!=null) {
            // The same null rule applies here: a null argument leaves the stored value untouched.
            getDirectionAsMap().put(MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_AUTHORINFO, aAuthorInfo);
        }
    }
    
    //----------------------------------------------------------------------------------------------------
    // 共通データ
    //----------------------------------------------------------------------------------------------------
    // モデル種類
    private static final String MMJUN_MODELTYPE_SOUND_UNIT_TICKET_DIRECTION = "soundUnitTicketDirection";
    // モデル属性
    private static final String MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_TICKET         = "t";
    /**
     * The ticket and the authentication info live under the single-letter keys "t" and "a" inside
     * the map.
     */
    private static final String MMJUN_MODELPROP_SOUND_UNIT_DIRECTION_AUTHORINFO     = "a";
    // バージョン
    private static final int MMJUN_MODELPROPVALUE_SOUND_UNIT_TICKET_DIRECTION_VERSION_LATEST = 1;
}
