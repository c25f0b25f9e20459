/*
 * Wraps a changeIndexTimeDirection model that keeps three parallel tables keyed by index ID: "s"
 * holds start times, "e" holds end times and "i" holds the owning ticket. The constructor copies
 * each property into its own HashMap. setStartTime writes one index into all three copies and sets
 * each property back on the model. forEachIndex walks the keys of the start table and looks up the
 * matching end time and ticket. newDirectionData and isTargetDirection create this model type and
 * recognise it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief インデックス時間変更のdirectionデータ
//
public class VcChangeIndexTimeDirectionData extends NsDirectionData
{
    public interface IForEachBlock
    {
        /**
         * Gets one index with its ticket and both times; a true result from any call makes
         * forEachIndex return true.
         */
        boolean block(String ticket, String indexId, double startTime, double endTime);
    }
    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_CHANGE_INDEX_TIME_DIRECTION = "changeIndexTimeDirection";
    private static final int MODELPROPVALUE_CHANGE_INDEX_TIME_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE = "s";
    private static final String MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE = "e";
    private static final String MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE = "i";

    private IModel _direction;
    /**
     * These three maps share the same index ID keys when they are filled only through
     * setStartTime.
     */
    private Map<String, Object> _startTimeTable;
    private Map<String, Object> _endTimeTable;
    private Map<String, Object> _ticketTable;


    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcChangeIndexTimeDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // Each of the three blocks reads one property separately; a missing property starts as
            // an empty map, and a present one is copied into a new HashMap.
            Map<String, Object> startTime = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE);

            if (startTime == null)
                _startTimeTable = new HashMap<String, Object>();
            else
                _startTimeTable = new HashMap<String, Object>(startTime);
        }
        {
            Map<String, Object> endTime = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE);

            if (endTime == null)
                _endTimeTable = new HashMap<String, Object>();
            else
                _endTimeTable = new HashMap<String, Object>(endTime);
        }
        {
            Map<String, Object> ticket = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE);

            if (ticket == null)
                _ticketTable = new HashMap<String, Object>();
            else
                _ticketTable = new HashMap<String, Object>(ticket);
        }
    }

    //
    // @brief  directionをmodelで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcChangeIndexTimeDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_CHANGE_INDEX_TIME_DIRECTION);

        // The new model is stamped with version 1 before the wrapper reads its tables.
        model.setVersion(MODELPROPVALUE_CHANGE_INDEX_TIME_DIRECTION_VERSION_LATEST);

        return new VcChangeIndexTimeDirectionData(model);
    }

    //
    // @brief  インデックスの開始・終了時間を設定する
    // @param  ticket:  チケット番号
    // @param  indexId:  インデックスID
    // @param  startTime:  開始時間
    // @param  endTime:  終了時間
    //
    public void setStartTime(String ticket, String indexId, double startTime, double endTime)
    {
        // Despite its name, this records the end time and ticket as well, all under indexId alone.
        // A second call with the same indexId overwrites all three values, including the ticket.
        // For example, ("T1", "x", 1.5, 3.0) then ("T2", "x", 2.0, 4.0) leaves x under T2 from 2.0
        // to 4.0.
        _startTimeTable.put(indexId, startTime);
        // Each table is set back on the model right after its put, so all three properties are
        // updated by the time the method returns.
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_START_TIME_DIRECTION_TABLE, _startTimeTable);
        _endTimeTable.put(indexId, endTime);
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_END_TIME_DIRECTION_TABLE, _endTimeTable);
        _ticketTable.put(indexId, ticket);
        _direction.setProperty(MODELPROP_CHANGE_INDEX_TIME_TICKET_DIRECTION_TABLE, _ticketTable);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_CHANGE_INDEX_TIME_DIRECTION);
    }

    //
    // @brief 各インデックスに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachIndex(IForEachBlock block)
    {
        boolean retValue = false;
        // Only keys in the start table are visited, so an index ID found only in "e" or "i" is
        // never passed to the block.
        for (String indexId : _startTimeTable.keySet())
        {
            // Values arrive as Objects, either boxed doubles put by setStartTime or values read
            // from the model, and go through CmUtils for conversion. With the example above, the
            // block gets ("T2", "x", 2.0, 4.0).
            double startTime = CmUtils.toDouble(_startTimeTable.get(indexId));
            double endTime = CmUtils.toDouble(_endTimeTable.get(indexId));
            String ticket = CmUtils.toString(_ticketTable.get(indexId));
            if (block.block(ticket, indexId, startTime, endTime))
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
