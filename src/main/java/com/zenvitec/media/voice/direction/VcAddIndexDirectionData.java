/*
 * Wraps an addIndexDirection model whose property "t" maps each ticket to an index dictionary. The
 * constructor copies "t" into a private HashMap. addIndex changes that copy and writes the whole
 * map back to the model. forEachIndex reads only the copy and hands each entry to a caller's
 * block. newDirectionData creates and stamps a fresh model, and isTargetDirection lets a caller
 * check a generic object before wrapping it.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief インデックス追加のdirectionデータ
//
public class VcAddIndexDirectionData extends NsDirectionData
{
    /**
     * Callback for forEachIndex; the results of all calls are ORed into its return value.
     */
    public interface IForEachBlock
    {
        boolean block(
            String ticket,
            Map<String, Object> indexDict);
    }

    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_ADD_INDEX_DIRECTION = "addIndexDirection";
    private static final int MODELPROPVALUE_ADD_INDEX_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_ADD_INDEX_DIRECTION_TABLE = "t";

    /**
     * The same model that goes to super, kept here so each setProperty writes straight to it.
     */
    private IModel _direction;
    /**
     * Working copy of property "t", keyed by ticket; forEachIndex reads only this map.
     */
    private Map<String, Object> _indexTable;

    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcAddIndexDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // A missing property gives an empty table; otherwise the entries are copied into a new
            // HashMap, so later puts change this copy until addIndex writes it back.
            Map<String, Object> indexTable = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_ADD_INDEX_DIRECTION_TABLE);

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
    public static VcAddIndexDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_ADD_INDEX_DIRECTION);

        // The new model gets version 1 before the constructor reads its "t" property.
        model.setVersion(MODELPROPVALUE_ADD_INDEX_DIRECTION_VERSION_LATEST);

        return new VcAddIndexDirectionData(model);
    }

    //
    // @brief  インデックスを追加する
    // @param  ticket:  チケット番号
    // @param  recordingTbl:  ルックアップテーブル
    //
    public void addIndex(String ticket, Map<String, Object> recordingTbl)
    {
        // A repeated ticket replaces its earlier dictionary: addIndex("A", d1) then addIndex("A",
        // d2) leaves the single entry A to d2. The whole map is set again after each put so the
        // model matches the copy.
        _indexTable.put(ticket, recordingTbl);
        _direction.setProperty(MODELPROP_ADD_INDEX_DIRECTION_TABLE, _indexTable);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_ADD_INDEX_DIRECTION);
    }

    //
    // @brief 各インデックスに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachIndex(IForEachBlock block)
    {
        boolean retValue = false;
        // Order follows the HashMap, not insertion order. Every entry is visited even after a
        // block returns true; an empty table returns false.
        for (String ticketId : _indexTable.keySet())
        {
            // An unchecked cast that needs every stored value to be a Map.
            Map<String, Object> indexDict = (Map<String, Object>)_indexTable.get(ticketId);
            if (block.block(ticketId, indexDict))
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
