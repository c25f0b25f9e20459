/*
 * Builds and reads a removerecordingsdirection that lives in a plain Map rather than an IModel.
 * newDirectionData fills a new HashMap with the type under "!type" and version 1 under "!version",
 * then wraps it. setRemoveTickets stores the list of tickets under "t", and getRemoveTickets reads
 * it back with an unchecked cast. isTargetDirection checks a generic object as a dictionary
 * direction, not a model direction.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
// @brief 録音データ削除のdirectionデータ
//
public class VcRemoveRecordingsDirectionData extends NsDirectionData
{
    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_REMOVERECORDINGSDIRECTION = "removerecordingsdirection";
    private static final int MODELPROPVALUE_REMOVERECORDINGSDIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_REMOVERECORDINGSDIRECTION_TABLE = "t";

    @SuppressWarnings("unchecked")
    private Map<String, Object> _direction;

    //
    // @brief  Mapを直接取る場合のコンストラクタ
    // @param  direction:  Mapオブジェクト
    //
    @SuppressWarnings("unchecked")
    public VcRemoveRecordingsDirectionData(Map<String, Object> direction)
    {
        super(direction);
        _direction = direction;
    }

    //
    // @brief  directionをMapで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcRemoveRecordingsDirectionData newDirectionData(IModelManager modelManager)
    {
        Map<String, Object> direction = new HashMap<String, Object>();

        // Sets the keys a dictionary direction is identified by, so isTargetDirection has
        // something to match against.
        direction.put("!type", MODELTYPE_REMOVERECORDINGSDIRECTION);
        direction.put("!version", MODELPROPVALUE_REMOVERECORDINGSDIRECTION_VERSION_LATEST);

        return new VcRemoveRecordingsDirectionData(direction);
    }

    //
    // @brief  削除するチケット番号を設定する
    // @param  tickets: チケット配列
    //
    public void setRemoveTickets(List<String> tickets)
    {
        // Replaces any earlier list under "t" in one step; lists from separate calls are never
        // merged.
        _direction.put(MODELPROP_REMOVERECORDINGSDIRECTION_TABLE, tickets);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isDictionaryDirection(object, MODELTYPE_REMOVERECORDINGSDIRECTION);
    }

    //
    // @brief チケットリストを取得する
    // @return チケットリスト
    //
    @SuppressWarnings("unchecked")
    public List<String> getRemoveTickets()
    {
        // Returns whatever is under "t", so the result is null if setRemoveTickets has never been
        // called.
        return (List<String>)_direction.get(MODELPROP_REMOVERECORDINGSDIRECTION_TABLE);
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
