/*
 * Wraps an addRecordingsDirection model whose property "t" maps each ticket to a recording model.
 * The constructor copies "t" into a private HashMap. addModel puts into that copy and writes the
 * full map back. forEachModel walks the copy and passes each ticket and model to a caller's block.
 * newDirectionData builds a version 1 model first, and isTargetDirection tests a generic object
 * against this model type.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief 録音データ追加のdirectionデータ
//
public class VcAddRecordingsDirectionData extends NsDirectionData
{
    public interface IForEachBlock
    {
        /**
         * Called once per ticket; returning true from any call makes forEachModel return true.
         */
        boolean block(String ticket, IModel recordingModel);
    }

    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_ADD_RECORDINGS_DIRECTION = "addRecordingsDirection";
    private static final int MODELPROPVALUE_ADD_RECORDINGS_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE = "t";

    /**
     * The model given to super, kept so that addModel can set "t" on it directly.
     */
    private IModel _direction;
    /**
     * Copy of property "t" keyed by ticket; the model sees changes only when addModel writes it
     * back.
     */
    private Map<String, IModel> _ticketModelMap;

    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcAddRecordingsDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // With no "t" property the map starts empty; otherwise it starts as a separate HashMap
            // holding the same entries.
            Map<String, IModel> ticketTbl = (Map<String, IModel>)model.getPropertyAsDictionary(
                MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE);

            if (ticketTbl == null)
            {
                _ticketModelMap = new HashMap<String, IModel>();
            }
            else
            {
                _ticketModelMap = new HashMap<String, IModel>(ticketTbl);
            }
        }
    }

    //
    // @brief  directionをmodelで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcAddRecordingsDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_ADD_RECORDINGS_DIRECTION);

        // Version 1 is set on the new model before it is wrapped.
        model.setVersion(MODELPROPVALUE_ADD_RECORDINGS_DIRECTION_VERSION_LATEST);

        return new VcAddRecordingsDirectionData(model);
    }

    //
    // @brief  録音データを追加する
    // @param  ticket:  チケット番号
    // @param  recordingModel:  録音データを表すモデル
    //
    public void addModel(String ticket, IModel recordingModel)
    {
        // A second model for the same ticket replaces the first one, so each ticket keeps at most
        // one recording model.
        _ticketModelMap.put(ticket, recordingModel);
        // The full map is written again on every call, not just the new entry.
        _direction.setProperty(MODELPROP_ADD_RECORDINGS_DIRECTION_TABLE, _ticketModelMap);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_ADD_RECORDINGS_DIRECTION);
    }

    //
    // @brief 各録音データに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachModel(IForEachBlock block)
    {
        boolean retValue = false;
        // Visits every ticket in HashMap order, with no early exit; an empty map gives false.
        for (String ticket : _ticketModelMap.keySet())
        {
            IModel recordingModel = _ticketModelMap.get(ticket);
            if (block.block(ticket, recordingModel))
            {
                retValue = true;
            }
        }
        return retValue;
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
