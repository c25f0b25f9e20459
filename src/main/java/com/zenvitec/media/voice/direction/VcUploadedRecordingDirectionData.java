/*
 * Reads and writes an uploadedRecordingDirection stored as a map. newDirectionData builds a
 * HashMap holding the type under "!type" and version 1 under "!version", then passes it to super.
 * After that, every access goes through the inherited m_direction by way of getDirectionAsMap.
 * setTicket and getTicket store and read a single ticket under "t", and isTargetDirection checks a
 * generic object as a dictionary direction.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief 録音データアップロードのdirectionデータ
//
public class VcUploadedRecordingDirectionData extends NsDirectionData
{
    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_UPLOAD_RECORDING_DIRECTION = "uploadedRecordingDirection";
    private static final int MODELPROPVALUE_UPLOADED_RECORDING_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_UPLOADED_RECORDING_TICKET = "t";

    //
    // @brief  directionを直接取る場合のコンストラクタ
    // @param  direction:  Mapオブジェクト
    //
    public VcUploadedRecordingDirectionData(Object direction)
    {
        // Keeps no field of its own; the direction is held only by the superclass.
        super(direction);
    }

    //
    // @brief  directionをMapで取り出す
    // @return Map<String, Object> アップロードディレクション
    //
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDirectionAsMap()
    {
        // Any other kind of direction object gives null instead of a cast.
        if (m_direction instanceof Map)
        {
            return (Map<String, Object>)m_direction;
        }
        return null;
    }

    //
    // @brief  directionをMapで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcUploadedRecordingDirectionData newDirectionData(IModelManager modelManager)
    {
        Map<String, Object> direction = new HashMap<String, Object>();

        direction.put("!type", MODELTYPE_UPLOAD_RECORDING_DIRECTION);
        direction.put("!version", MODELPROPVALUE_UPLOADED_RECORDING_DIRECTION_VERSION_LATEST);

        return new VcUploadedRecordingDirectionData(direction);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isDictionaryDirection(object, MODELTYPE_UPLOAD_RECORDING_DIRECTION);
    }

    //
    // @brief チケットを保存する
    // @param  ticket:  チケット番号
    //
    public void setTicket(String ticket)
    {
        // A null ticket leaves the map unchanged, so any earlier ticket stays.
        if (ticket != null)
        {
            Map<String, Object> direction = getDirectionAsMap();
            // Writes into the map held by the superclass, so the stored direction itself changes.
            direction.put(MODELPROP_UPLOADED_RECORDING_TICKET, ticket);
        }
    }

    //
    // @brief チケットを取得する
    // @return  チケットがあれば文字列を返す。無ければnullを返す
    //
    public String getTicket()
    {
        Map<String, Object> direction = getDirectionAsMap();
        // Returns null when no ticket has been stored under "t".
        return (String)direction.get(MODELPROP_UPLOADED_RECORDING_TICKET);
    }

    //
    // @brief  @override
    //
    @Override
    public String toString()
    {
        return super.toString() + " data=" + m_direction;
    }
}
