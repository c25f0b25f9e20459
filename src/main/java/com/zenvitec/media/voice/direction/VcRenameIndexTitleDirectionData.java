/*
 * Wraps a renameIndexTitleDirection model holding two parallel tables keyed by index ID: "t" holds
 * the new title and "i" holds the owning ticket. The constructor copies both properties into
 * HashMaps. setTitle writes one index into both copies and sets each back on the model.
 * forEachIndex walks the keys of the title table, looks up the ticket and passes ticket, ID and
 * title to a caller's block. newDirectionData creates a version 1 model, and isTargetDirection
 * recognises this type.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief インデックス見出し変更のdirectionデータ
//
public class VcRenameIndexTitleDirectionData extends NsDirectionData
{
    public interface IForEachBlock
    {
        /**
         * Gets one index with its ticket and title; a true result from any call makes forEachIndex
         * return true.
         */
        boolean block(String ticket, String indexId, String title);
    }
    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_RENAME_INDEX_TITLE_DIRECTION = "renameIndexTitleDirection";
    private static final int MODELPROPVALUE_RENAME_INDEX_TITLE_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE = "t";
    private static final String MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE = "i";

    private IModel _direction;
    /**
     * Titles keyed by index ID, copied from property "t".
     */
    private Map<String, Object> _titleTable;
    /**
     * Owning ticket for each index ID, copied from property "i"; it shares keys with _titleTable
     * when both are filled only through setTitle.
     */
    private Map<String, Object> _ticketTable;


    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcRenameIndexTitleDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // Each property is read on its own; a missing one starts as an empty map, and a
            // present one is copied into a new HashMap.
            Map<String, Object> indexTable = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE);

            if (indexTable == null)
                _titleTable = new HashMap<String, Object>();
            else
                _titleTable = new HashMap<String, Object>(indexTable);
        }
        {
            Map<String, Object> ticketTable = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE);

            if (ticketTable == null)
                _ticketTable = new HashMap<String, Object>();
            else
                _ticketTable = new HashMap<String, Object>(ticketTable);
        }
    }

    //
    // @brief  directionをmodelで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcRenameIndexTitleDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_RENAME_INDEX_TITLE_DIRECTION);

        // Version 1 is set before the constructor reads the two tables.
        model.setVersion(MODELPROPVALUE_RENAME_INDEX_TITLE_DIRECTION_VERSION_LATEST);

        return new VcRenameIndexTitleDirectionData(model);
    }

    //
    // @brief  インデックスのタイトルを設定する
    // @param  ticket:  チケット番号
    // @param  indexId:  インデックスID
    // @param  title:  変更するタイトル
    //
    public void setTitle(String ticket, String indexId, String title)
    {
        // Both maps are keyed by indexId alone, so renaming the same index again replaces both the
        // title and the ticket. For example, ("T1", "x", "Intro") then ("T2", "x", "Start") leaves
        // x titled Start under T2.
        _titleTable.put(indexId, title);
        // Each table is set back on the model right after its put, so both properties agree once
        // the method returns.
        _direction.setProperty(MODELPROP_RENAME_INDEX_TITLE_DIRECTION_TABLE, _titleTable);
        _ticketTable.put(indexId, ticket);
        _direction.setProperty(MODELPROP_RENAME_INDEX_TICKET_DIRECTION_TABLE, _ticketTable);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_RENAME_INDEX_TITLE_DIRECTION);
    }

    //
    // @brief 各インデックスに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachIndex(IForEachBlock block)
    {
        boolean retValue = false;
        // Only index IDs in the title table are visited; an ID found only in "i" is skipped.
        for (String indexId : _titleTable.keySet())
        {
            String title = CmUtils.toString(_titleTable.get(indexId));
            // Both values are stored as Objects and converted with CmUtils.toString. In the
            // example above the block gets ("T2", "x", "Start").
            String ticket = CmUtils.toString(_ticketTable.get(indexId));
            if (block.block(ticket, indexId, title))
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
