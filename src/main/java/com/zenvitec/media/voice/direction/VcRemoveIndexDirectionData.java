/*
 * Wraps a removeIndexDirection model whose property "t" maps a ticket to one index ID to remove.
 * The constructor copies "t" into a private HashMap. setRemoveIndex puts into that copy and writes
 * the whole map back to the model. forEachIndex goes through the copy, converts each stored ID
 * with CmUtils and hands the pair to a caller's block. newDirectionData builds a version 1 model,
 * and isTargetDirection recognises this model type.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief インデックス削除のdirectionデータ
//
public class VcRemoveIndexDirectionData extends NsDirectionData
{
    public interface IForEachBlock
    {
        /**
         * Gets the ticket first and then the index ID; a true result from any call makes
         * forEachIndex return true.
         */
        boolean block(String ticketId, String indexId);
    }

    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_REMOVE_INDEX_DIRECTION = "removeIndexDirection";
    private static final int MODELPROPVALUE_REMOVE_INDEX_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_REMOVE_INDEX_DIRECTION_TABLE = "t";

    /**
     * The model given to super, kept so that setRemoveIndex can write "t" straight to it.
     */
    private IModel _direction;
    /**
     * Copy of "t"; the key is the ticket and the value is a single index ID.
     */
    private Map<String, Object> _indexTable;

    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcRemoveIndexDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // No "t" property means an empty table; otherwise its entries are copied into a new
            // HashMap.
            Map<String, Object> indexTable = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_REMOVE_INDEX_DIRECTION_TABLE);

            if (indexTable == null)
                _indexTable = new HashMap<String, Object>();
            else
                _indexTable = new HashMap<String, Object>(indexTable);
        }
    }

    //
    // @brief  directionをmodelで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcRemoveIndexDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_REMOVE_INDEX_DIRECTION);

        // The fresh model carries version 1 before the wrapper is built.
        model.setVersion(MODELPROPVALUE_REMOVE_INDEX_DIRECTION_VERSION_LATEST);

        return new VcRemoveIndexDirectionData(model);
    }

    //
    // @brief  削除するインデックスを設定する
    // @param  ticketId:  チケット番号
    // @param  indexId:  インデックスID
    //
    public void setRemoveIndex(String ticketId, String indexId)
    {
        // Because the ticket is the key, each ticket holds only one index ID: setRemoveIndex("T1",
        // "a") then setRemoveIndex("T1", "b") leaves only b for T1.
        _indexTable.put(ticketId, indexId);
        // The complete map is set on the model again after every put.
        _direction.setProperty(MODELPROP_REMOVE_INDEX_DIRECTION_TABLE, _indexTable);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_REMOVE_INDEX_DIRECTION);
    }

    //
    // @brief 各インデックスに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachIndex(IForEachBlock block)
    {
        boolean retValue = false;
        // Walks every ticket in HashMap order without stopping early; with no entries the result
        // is false.
        for (String ticketId : _indexTable.keySet())
        {
            // The value goes through CmUtils.toString, since it is typed as Object.
            String indexId = CmUtils.toString(_indexTable.get(ticketId));
            if (block.block(ticketId, indexId))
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
