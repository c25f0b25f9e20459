/*
 * Wraps a renameRecordingTitleDirection model whose property "t" maps each ticket to a new
 * recording title. The constructor copies "t" into a private HashMap. setTitle puts into that copy
 * and writes the whole map back to the model. forEachIndex walks the copy by ticket and passes
 * each ticket and title to a caller's block. newDirectionData makes a version 1 model, and
 * isTargetDirection recognises this type.
 */
package com.zenvitec.media.voice.direction;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

//
// @brief 録音データタイトル変更のdirectionデータ
//
public class VcRenameRecordingTitleDirectionData extends NsDirectionData
{
    public interface IForEachBlock
    {
        /**
         * Called with one ticket and its title; a true result from any call makes the loop method
         * return true.
         */
        boolean block(String ticket, String title);
    }
    //
    // @brief Model、プロパティ、値の定義
    //
    private static final String MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION = "renameRecordingTitleDirection";
    private static final int MODELPROPVALUE_RENAME_RECORDING_TITLE_DIRECTION_VERSION_LATEST = 1;
    private static final String MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE = "t";

    private IModel _direction;
    /**
     * Copy of "t", keyed by ticket, not by index ID.
     */
    private Map<String, Object> _titleTable;

    //
    // @brief  直接modelを取る場合のコンストラクタ
    // @param  model:  modelオブジェクト
    //
    public VcRenameRecordingTitleDirectionData(IModel model)
    {
        super(model);
        _direction = model;
        {
            // A missing "t" gives an empty table; otherwise the entries are copied into a new
            // HashMap.
            Map<String, Object> indexTable = (Map<String, Object>)model.getPropertyAsDictionary(
                MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE);

            if (indexTable == null)
                _titleTable = new HashMap<String, Object>();
            else
                _titleTable = new HashMap<String, Object>(indexTable);
        }
    }

    //
    // @brief  directionをmodelで新規作成するとき
    // @param  modelManager:  modelFactoryを呼ぶ為のmodelManager
    //
    public static VcRenameRecordingTitleDirectionData newDirectionData(IModelManager modelManager)
    {
        IModel model = modelManager.newModel(MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION);

        // The fresh model is given version 1 before being wrapped.
        model.setVersion(MODELPROPVALUE_RENAME_RECORDING_TITLE_DIRECTION_VERSION_LATEST);

        return new VcRenameRecordingTitleDirectionData(model);
    }

    //
    // @brief  録音データのタイトルを設定する
    // @param  ticket:  チケット番号
    // @param  title:  変更するタイトル
    //
    public void setTitle(String ticket, String title)
    {
        // A second title for the same ticket replaces the first: ("T1", "A") then ("T1", "B")
        // leaves T1 titled B.
        _titleTable.put(ticket, title);
        // The full map is set on the model again after each put.
        _direction.setProperty(MODELPROP_RENAME_RECORDING_TITLE_DIRECTION_TABLE, _titleTable);
    }

    //
    // @brief  汎用データから、自分のタイプと一致するかどうかを取得する
    // @param  object: 調べる対象のデータ
    // @return true: 自分のタイプに一致する
    //         false: 自分のタイプではない
    //
    public static boolean isTargetDirection(Object object)
    {
        return NsDirectionData.isModelDirection(object, MODELTYPE_RENAME_RECORDING_TITLE_DIRECTION);
    }

    //
    // @brief 各録音データのタイトルに対して、ブロックを実行する
    // @block  コールバック関数
    // @return トータルで、どれかの値がtrueを返した場合、trueを返す
    //
    public boolean forEachIndex(IForEachBlock block)
    {
        boolean retValue = false;
        // Despite the method name, this walks tickets, not indexes, in HashMap order with no early
        // exit; an empty table gives false.
        for (String ticket : _titleTable.keySet())
        {
            String title = CmUtils.toString(_titleTable.get(ticket));
            if (block.block(ticket, title))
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
