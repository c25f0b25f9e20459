/*
 * Records pen-style changes for stroke, shape and arrow elements, applies them in either
 * direction, and stores them as child models of a command model. The three public change methods
 * queue one record per element ID in m_internalMap and m_targetIdSet, and must be called before
 * the command has run. executeAndCreateReverseDirection_ then picks each record's next or previous
 * style from the execution type and applies it. Where a stroke no longer exists, the style goes to
 * the interval strokes that cover its range instead. Around sending, beforeSendModel rearranges
 * each child's "n"/"p" style properties and keeps the removed ones in m_styleModelMap, and
 * afterSendModel puts them back.
 */
package com.zenvitec.un.draw2.module.command.direction;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.interval.DrInIntervalManager;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleManager;
import com.zenvitec.un.draw2.library.style.pen.DrStPenStyle;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.id.DrUtId;
import com.zenvitec.un.draw2.library.utility.id.DrUtIdGenerator;
import com.zenvitec.un.draw2.module.command.DrCommandManager;
import com.zenvitec.un.draw2.module.element.DrElement;
import com.zenvitec.un.draw2.module.element.DrElementManager;
import com.zenvitec.un.draw2.module.element.arrow.DrArrowElement;
import com.zenvitec.un.draw2.module.element.shape.DrShapeElement;
import com.zenvitec.un.draw2.module.element.stroke.DrStrokeElement;
import com.zenvitec.un.draw2.module.selection.DrSelection;
import com.zenvitec.un.draw2.module.selection.DrSelectionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * コマンド モデル：スタイルの変更
 */
public class DrChangeStyleDirection extends DrDirection{

    //--------------------------------------------------------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------------------------------------------------------

    private static final String MODEL_PROPERTY_NEXT_STYLE_MODEL = "n"; //  新しいスタイルを保存するモデル
    /**
     * These keys must match the inner class's keys of the same name. The send hooks edit child
     * models written by DrChangeStyleInternal.saveToModel through these outer copies.
     */
    private static final String MODEL_PROPERTY_PREV_STYLE_MODEL = "p"; //  古いスタイルを保存するモデル
    /**
     * Type tag given to every per-element child model, both in saveToModel_ and when interval
     * records are added during execution.
     */
    private static final String MODEL_TYPE_INTERNAL = "i"; //  要素ごとの情報のモデル種別

    //--------------------------------------------------------------------------------------------------------------------------
    // メンバー変数
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * 要素ごとの情報
     */
    private HashMap<DrUtId, DrChangeStyleInternal> m_internalMap;

    /**
     * プロパティを保存するモデル
     */
    private IModel m_model;

    /**
     * 選択リスト（後で選択状態を更新する為）
     */
    private Map<DrUtId, DrSelection> m_selectionMap;

    /**
     * 子要素のスタイルのモデル辞書：保存用
     */
    private Map<DrUtId, IModel> m_styleModelMap;

    /**
     * 対象要素ID
     */
    private HashSet<DrUtId> m_targetIdSet;

    /**
     * 変更したパス要素のIDのセット
     *
     * 区間はグループ要素として挿入・削除する為、変更要素だけを記憶しておく
     */
    private HashSet<DrUtId> m_updatedElementIds;


    //--------------------------------------------------------------------------------------------------------------------------
    // メソッド
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * 【API】線スタイル要素のスタイルの変更
     *
     * @param {DrStrokeElement} element
     * @param {DrStPenStyle} newStyle 線スタイル
     */
    public void changeStyleOfStrokeElement(DrStrokeElement element, DrStPenStyle newStyle)
    {
        //  実行済みチェック
        if (this.wasExecuted())
        {
            // Once the command has run, new records are refused: the call only logs and returns,
            // and the map is left unchanged.
            DrUtLogger.error(0, null);
            return;
        }

        //  パラメータ チェック
        if (null == element)
        {
            // A null element adds no record.
            DrUtLogger.error(1, null);
            return;
        }
        // Inactive elements are rejected before their style or range is read.
        if (!element.isActive())
        {
            DrUtLogger.error(2, null);
            return;
        }
        // A null new style would leave the record with nothing to apply on the next side, so it is
        // refused here.
        if (null == newStyle)
        {
            DrUtLogger.error(3, null);
            return;
        }

        //  処理
        DrChangeStyleInternal internal = new DrChangeStyleInternal();
        // Records are keyed by element UID. A second call for the same element replaces the
        // earlier record, and the target set keeps a single entry.
        internal.setElementId(element.uid());
        // setNextStyle also copies the style's model into the record, so the record can be written
        // out with only models and rebuilt later.
        internal.setNextStyle(newStyle); //← newStyle 【属性あり】
        // The previous side is taken from the element now, before anything is applied.
        internal.setPrevStyle(element.penStyle());
        // The range and base stroke ID let execution redirect the change to interval strokes if
        // this element is gone by then. Shape and arrow records keep the constructor's -1, so they
        // never take that path.
        internal.setStrokeStartIndex(element.startIndex());
        internal.setStrokeEndIndex(element.endIndex());
        internal.setBaseStrokeId(element.baseStrokeId());
        // The map holds the record and the set holds the ID. The set is what execution uses to
        // look up element order.
        m_internalMap.put(internal.elementId(), internal);
        m_targetIdSet.add(element.uid());
    }

    /**
     * 【API】図形要素のスタイルの変更
     *
     * @param {DrShapeElement} element
     * @param {DrStPenStyle} newStyle 線スタイル
     */
    public void changeStyleOfShapeElement(DrShapeElement element, DrStPenStyle newStyle)
    {
        //  実行済みチェック
        if (this.wasExecuted())
        {
            DrUtLogger.error(0, null);
            return;
        }

        //  パラメータ チェック
        if (null == element)
        {
            DrUtLogger.error(1, null);
            return;
        }
        if (!element.isActive())
        {
            DrUtLogger.error(2, null);
            return;
        }
        if (null == newStyle)
        {
            DrUtLogger.error(3, null);
            return;
        }

        //  処理
        DrChangeStyleInternal internal = new DrChangeStyleInternal();
        // Same as the stroke case but without range data, so strokeStartIndex stays -1. If the
        // shape is missing at execution, nothing is applied.
        internal.setElementId(element.uid());
        internal.setNextStyle(newStyle); //← newStyle 【属性あり】
        internal.setPrevStyle(element.penStyle());
        m_internalMap.put(internal.elementId(), internal);
        m_targetIdSet.add(element.uid());
    }

    /**
     * 【API】矢印要素のスタイルの変更
     *
     * @param {DrArrowElement} element
     * @param {DrStPenStyle} newStyle 線スタイル
     */
    public void changeStyleOfArrowElement(DrArrowElement element, DrStPenStyle newStyle)
    {
        //  実行済みチェック
        if (this.wasExecuted())
        {
            DrUtLogger.error(0, null);
            return;
        }

        //  パラメータ チェック
        if (null == element)
        {
            DrUtLogger.error(1, null);
            return;
        }
        if (!element.isActive())
        {
            DrUtLogger.error(2, null);
            return;
        }
        if (null == newStyle)
        {
            DrUtLogger.error(3, null);
            return;
        }

        //  処理
        DrChangeStyleInternal internal = new DrChangeStyleInternal();
        // Arrow records also carry no range, so a missing arrow is skipped at execution.
        internal.setElementId(element.uid());
        internal.setNextStyle(newStyle); //← newStyle 【属性あり】
        internal.setPrevStyle(element.penStyle());
        m_internalMap.put(internal.elementId(), internal);
        m_targetIdSet.add(element.uid());
    }

    /**
     * 【API】変更したパス要素のIDのセット
     */
    public HashSet<DrUtId> updatedElementIds()
    {
        // Returns the set handed to setUpdatedElementIds, or null if none was set. The apply
        // methods add a UID only when this is non-null.
        return m_updatedElementIds;
    }

    /**
     * The caller keeps the set and reads it after execution to see which elements changed. Passing
     * null turns that recording off.
     */
    public void setUpdatedElementIds(HashSet<DrUtId> value)
    {
        m_updatedElementIds = value;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    // protected メソッド For DrCommandModule
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * @override
     * 初期化　ー　オーバーライド
     *
     * @return YES-成功。
     */
    @Override
    protected boolean init_()
    {
        // m_styleModelMap is not created here. beforeSendModel creates it lazily, and
        // m_updatedElementIds comes only from its setter.
        m_internalMap = new HashMap<DrUtId, DrChangeStyleInternal>();

        m_selectionMap = new HashMap<DrUtId, DrSelection>();

        m_targetIdSet = new HashSet<DrUtId>();

        return true;
    }

    /**
     * @override
     * 命令種別の取得。
     *
     * @return 命令種別。
     */
    @Override
    protected DrDirectionType type_()
    {
        // CHANGE_STYLE is also the category under which execution and afterSendModel read and
        // write each element's latest collaboration ID.
        return DrDirectionType.CHANGE_STYLE;
    }

    /**
     * @override
     * 命令を実行（既に実行している場合には実行時に変更された内容の逆命令を作成）する。
     *
     * @param createReverseDirection 逆命令の作成が必要ならYES。
     * @return 逆命令。逆命令を作成しなかった場合には nil。
     */
    @Override
    protected DrDirection executeAndCreateReverseDirection_(boolean createReverseDirection)
    {
        //  変更なし
        if (m_internalMap.size() == 0)
        {
            // With no records there is nothing to apply. The command still returns itself when a
            // reverse is requested.
            return createReverseDirection ? this : null;
        }

        //  実行種別を取得
        boolean isSaveStyleModel = false; //  要素に、旧新スタイル両方記録するなら true
        // isNext picks which side of each record is applied. isSaveStyleModel is true only after
        // restoreFromModel_ has set m_model, and it allows the record's child model to be
        // rewritten.
        boolean isNext = false;
        // For example, REDO on a restored command applies the next side and may re-save models;
        // UNDO applies the previous side and may re-save. REVERSE leaves both flags false, so the
        // previous side is applied and nothing is saved.
        switch (executionType())
        {
            case REDO: //  やり直し（新スタイルを適用する）
                isSaveStyleModel = m_model != null;
                isNext = true;
                break;
            case REGISTER: //  登録（新スタイルを適用する）
                isNext = true;
                break;
            case NORMAL: //  実行（新スタイルを適用する）
                isNext = true;
                break;
            case UNDO: //  やり戻し（旧スタイルを適用する）
                isSaveStyleModel = m_model != null;
                isNext = false;
                break;
            case REVERSE: //  逆命令（旧スタイルを適用する）
                break;

            default:
                //  不正な操作種別の場合
                DrUtLogger.error(0, null);
                // An unknown execution type is logged and no style is applied.
                return createReverseDirection ? this : null;
        }

        //  IDのindexを所得しておく
        DrElementManager elementManager = context().elementManager();
        //  暫くの間は要素を除去せず index を保持する
        Map<DrUtId, Integer> elementIndexMap = elementManager.getOrderMapOfElementIdSet(m_targetIdSet);

        //  コマンドマネージャを取得
        DrCommandManager commandManager = context().commandManager();

        //  区間マネージャを所得（区間を要素として扱う場合）
        DrInIntervalManager intervalManager = context().intervalManager();

        //  互換情報
        DrUtId collaborationId = collaborationId();

        //  スタイルの適用
        for (Iterator<DrChangeStyleInternal> iterator = m_internalMap.values().iterator(); iterator.hasNext(); )
        {
            // After a record is applied, it is updated so that its next side holds the newer style
            // and its prev side the older one, whichever direction ran.
            DrChangeStyleInternal internal = iterator.next();

            //  互換
            //  :: 変更要素にコラボレーションIDを設定
            if (null != collaborationId)
            {
                //  自分でコマンドを実行している場合
                //  :: 最新のコラボレーションIDと一致する場合に最新情報を削除
                if (bySelf() && commandManager.checkCurrentCollaborationId(collaborationId))
                {
                    //  スタイル変更 が最新なら無視する
                    DrUtId latestId = commandManager.getLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.CHANGE_STYLE);
                    // When no latest ID is stored for the element, this is logged and the style is
                    // still applied.
                    if (null != latestId)
                    {
                        //  最新の場合、更新
                        if (collaborationId.count() == latestId.count())
                        {
                            // Equal counts mean this command is the newest style change for the
                            // element, so the marker is cleared and the style is applied.
                            commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.CHANGE_STYLE, null);
                        }
                        else if (collaborationId.count() < latestId.count())
                        {
                            //  最新が新しい場合、無視
                            continue;
                        }
                        else
                        {
                            // A count above the stored one is logged, and the style is still
                            // applied.
                            DrUtLogger.error(1, DrUtIdGenerator.stringFromId(collaborationId)); //  前のを削除しない（ここに入るのは通常ないはず）
                        }
                    }
                    else
                    {
                        DrUtLogger.error(2, DrUtIdGenerator.stringFromId(collaborationId)); //  あるはず（ここに入るのは通常ないはず）
                    }
                }
                else
                {
                    //  他ユーザーあるいは自分でもコマンド実行ではない場合( ex. UNDO, REVERSE 時 )
                    //  :: 追加・削除 と消去 の最新IDを削除
                    commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ADD_REMOVE, null);
                    // For other users' commands, or own commands that are not current, the
                    // element's add/remove and erase markers are cleared before applying.
                    commandManager.setLatestCollaborationIdOfTarget(internal.elementId(), DrDirectionType.ERASE, null);
                }
            }

            //  実行種別からスタイルを選択
            DrStPenStyle style = null;
            // A live style object is preferred. Records restored from a model hold only models,
            // because restoreFromModel sets no style objects, so the style is rebuilt from the
            // model.
            if (isNext)
            {
                if (null != internal.nextStyle())
                {
                    style = internal.nextStyle();
                }
                else if (null != internal.nextStyleModel())
                {
                    // restoreStyleFromModel can return null for a model that fails its check; that
                    // case is caught just below.
                    style = restoreStyleFromModel(internal.nextStyleModel());
                }
                else
                {
                    // A record with neither a style nor a model for the chosen side is logged and
                    // skipped.
                    DrUtLogger.error(3, null); //  処理なし
                    continue;
                }
            }
            else
            {
                if (null != internal.prevStyle())
                {
                    style = internal.prevStyle();
                }
                else if (null != internal.prevStyleModel())
                {
                    style = restoreStyleFromModel(internal.prevStyleModel());
                }
                else
                {
                    DrUtLogger.error(4, null); //  処理なし
                    continue;
                }
            }
            // A style model that cannot be rebuilt is logged, and its element is left unchanged.
            if (null == style)
            {
                DrUtLogger.error(5, null); //  処理なし
                continue;
            }

            // If the element is present, its style is applied directly. Otherwise only a stroke
            // record with a valid range falls through to the interval branch.
            DrElement element = elementManager.getElementById(internal.elementId());
            if (null != element)
            {
                //  添字の取得
                int index = -1;
                // A missing order entry leaves index at -1, and applyStyleToStrokeElement then
                // looks the order up again.
                Number number = (Number)elementIndexMap.get(element.uid());
                if (null != number)
                {
                    index = number.intValue();
                }
                else
                {
                    DrUtLogger.error(6, null);
                }

                //  スタイルを適用
                DrStPenStyle prevStyle = null;
                // The element's current style is read before applying, so it can be stored as the
                // other side of the record.
                switch (element.type())
                {
                    case STROKE:
                    {
                        DrStrokeElement strokeElement = (DrStrokeElement)element;
                        prevStyle = strokeElement.penStyle();
                        // The stroke may be replaced by a new element object at the same position.
                        this.applyStyleToStrokeElement(strokeElement, style, index);
                    }
                    break;

                    case SHAPE:
                    {
                        DrShapeElement shapeElement = (DrShapeElement)element;
                        prevStyle = shapeElement.penStyle();
                        this.applyStyleToShapeElement(shapeElement, style);
                    }
                    break;

                    case ARROW:
                    {
                        DrArrowElement arrowElement = (DrArrowElement)element;
                        prevStyle = arrowElement.penStyle();
                        this.applyStyleToArrowElement(arrowElement, style);
                    }
                    break;

                    default: //  不正な種別の場合
                    {
                        DrUtLogger.error(7, null); //  処理なし
                    }
                    break;
                }

                //  保存フラグ
                boolean shouldSavetoNext = false;
                boolean shouldSavetoPrev = false;
                // Saving is decided per side, and a side is rewritten only if its model differs
                // from what the record already holds.
                if (isSaveStyleModel)
                {
                    //  保存 ON の場合
                    //  :: 既にモデルが保存されている場合、新スタイルのモデルと、記憶している新スタイルを比較し
                    //  :: 値が違っていたら、新スタイルを保存
                    if (isNext)
                    {
                        // Forward run: the applied style is compared with the stored next model,
                        // and the style the element had before is compared with the stored prev
                        // model.
                        shouldSavetoNext = !DrAcModel.equals(style.model(), internal.nextStyleModel());
                        shouldSavetoPrev = !DrAcModel.equals(prevStyle.model(), internal.prevStyleModel());
                    }
                    else
                    {
                        // Undo run: the style the element had before applying is the newer side,
                        // and the applied style is the older one.
                        shouldSavetoNext = !DrAcModel.equals(prevStyle.model(), internal.nextStyleModel());
                        shouldSavetoPrev = !DrAcModel.equals(style.model(), internal.prevStyleModel());
                    }
                }

                //  保存
                //  :: スタイル
                internal.setNextStyle(isNext ? style : prevStyle);
                // Example: next=N, prev=P, and the element shows N. After UNDO the element shows
                // P, and the record still reads next=N, prev=P. After REDO, prev is refreshed from
                // whatever the element actually had.
                internal.setPrevStyle(isNext ? prevStyle : style);

                //  :: スタイル モデル
                if (shouldSavetoNext)
                {
                    // Writes into the record's own child model, which is the child
                    // restoreFromModel_ read from m_model, so the command model is updated in
                    // place.
                    internal.saveNextStyleModelToModel(internal.model());
                }
                if (shouldSavetoPrev)
                {
                    internal.savePrevStyleModelToModel(internal.model());
                }
            }
            else if (!(internal.strokeStartIndex() < 0) && !(internal.strokeEndIndex() < 0))
            {
                // Reached only when the element is gone and both range ends are non-negative.
                // Without a base stroke ID, the intervals are looked up as a group under the
                // record's own element ID.
                List<DrUtId> intervalIds = null;

                //  区間として 要素から適用
                if (null != internal.baseStrokeId())
                {
                    // If the base stroke still exists, the range is not redirected.
                    if (null != elementManager.getElementById(internal.baseStrokeId()))
                    {
                        //  基の要素がある場合、無視
                        continue;
                    }

                    // If the range already lies inside another interval, that interval has been
                    // split, so this record is skipped.
                    if (null != intervalManager.getIntervalContainingInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId()))
                    {
                        //  この区間要素自体がもう分割されている場合、無視
                        continue;
                    }

                    // These are the interval strokes lying inside the recorded range of the base
                    // stroke.
                    intervalIds = intervalManager.getSubIntervalsOfInterval(internal.strokeStartIndex(), internal.strokeEndIndex(), internal.baseStrokeId());
                }
                else
                {
                    //  出力連区間のIDで区間要素を検索
                    intervalIds = intervalManager.getIntervalsInGroup(internal.elementId());
                }

                // A null or empty list applies nothing and keeps the record's child model.
                if (null != intervalIds && intervalIds.size() != 0)
                {
                    // The interval IDs get their own order map, because they were not in
                    // m_targetIdSet when the first map was built.
                    HashSet<DrUtId> idSet = new HashSet<DrUtId>(intervalIds);
                    Map<DrUtId, Integer> indexMap = elementManager.getOrderMapOfElementIdSet(idSet);

                    for (Iterator<DrUtId> it = intervalIds.iterator(); it.hasNext(); )
                    {
                        DrUtId intervalId = it.next();

                        // Interval IDs are expected to name stroke elements. A missing one is
                        // logged and skipped.
                        DrStrokeElement strokeElement = (DrStrokeElement)elementManager.getElementById(intervalId);
                        if (null == strokeElement)
                        {
                            DrUtLogger.error(8, DrUtIdGenerator.stringFromId(intervalId));
                            continue;
                        }

                        //  添字の取得
                        int index = -1;
                        // Missing order falls back to -1, which applyStyleToStrokeElement
                        // recomputes.
                        Number number = indexMap.get(intervalId);
                        if (null != number)
                        {
                            index = number.intValue();
                        }
                        else
                        {
                            DrUtLogger.error(9, null);
                        }

                        //  保存インスタンス
                        if (isSaveStyleModel)
                        {
                            //  保存
                            DrChangeStyleInternal internal2 = new DrChangeStyleInternal();
                            // Each interval gets its own record, which takes that interval's
                            // current style as the other side along with its own range and base
                            // stroke ID.
                            internal2.setElementId(intervalId);
                            internal2.setNextStyle(isNext ? style : strokeElement.penStyle());
                            internal2.setPrevStyle(isNext ? strokeElement.penStyle() : style);
                            internal2.setStrokeStartIndex(strokeElement.startIndex());
                            internal2.setStrokeEndIndex(strokeElement.endIndex());
                            internal2.setBaseStrokeId(strokeElement.baseStrokeId());

                            //  スタイルの適用
                            applyStyleToStrokeElement(strokeElement, style, index);

                            //  :: モデルを準備して保存
                            IModel intervalModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, m_model);
                            // The new record is written to a fresh child of m_model, so a later
                            // restore finds per-interval records instead of the original range
                            // record.
                            internal2.saveToModel(intervalModel);
                            // Only the model gains the child. m_internalMap is not changed during
                            // this loop.
                            DrAcModel.addChild(intervalModel, m_model);
                        }
                        else
                        {
                            //  スタイルの適用
                            applyStyleToStrokeElement(strokeElement, style, index);
                        }
                    }

                    //  区間要素自体のモデルを削除
                    if (isSaveStyleModel)
                    {
                        // The range record's child model is removed, because the interval children
                        // added above replace it in the saved command.
                        DrAcModel.removeChild(internal.model());
                    }
                }
            }
        } //for

        //  選択状態を更新
        if (m_selectionMap.size() > 0)
        {
            // Each selection touched by an apply method is refreshed once, after all elements have
            // changed. Selections being edited are skipped, and the map is cleared for the next
            // run.
            DrSelectionManager selectionManager = this.context().selectionManager();
            for (Iterator<DrSelection> iterator = m_selectionMap.values().iterator(); iterator.hasNext(); )
            {
                DrSelection selection = iterator.next();
                if (!selection.isEditing())
                {
                    selectionManager.updateSelection(selection);
                }
            }
            m_selectionMap.clear();
        }

        //  逆命令を作成
        //  :: 要素を追加・削除しないので、保存済みのスタイルを入れ替えるだけでもOKだが...
        //  :: 変更がパス要素だけなので、処理を変えず、わざわざインスタンスをつくる
        return createReverseDirection ? this : null;
    }

    /**
     * @override
     * モデルから復元。
     *
     * @param model 復元元のモデル。
     * @return YES - 成功。
     */
    @Override
    protected boolean restoreFromModel_(IModel model)
    {
        // Kept so execution can add or remove child models and rewrite style properties. A
        // non-null m_model is what makes isSaveStyleModel true.
        m_model = model;

        // Each child becomes one record. Children without an element ID are logged and dropped,
        // and a later child with the same ID replaces the earlier one.
        IModel childModel = DrAcModel.firstChild(model);
        for (; null != childModel; childModel = DrAcModel.nextSibling(childModel))
        {
            //  変更情報を所得
            DrChangeStyleInternal internal = new DrChangeStyleInternal();
            internal.restoreFromModel(childModel);
            if (null != internal.elementId())
            {
                m_internalMap.put(internal.elementId(), internal);
                m_targetIdSet.add(internal.elementId());
            }
            else
            {
                DrUtLogger.error(0, null);
            }
        }

        // Returns true even when some children were dropped.
        return true;
    }

    /**
     * @override
     * モデルに保存。
     *
     * @param model 保存先のモデル。
     * @return YES - 成功。
     */
    @Override
    protected boolean saveToModel_(IModel model)
    {
        // One child per record. The order follows HashMap iteration, so child order is not fixed.
        for (Iterator<DrChangeStyleInternal> iterator = m_internalMap.values().iterator(); iterator.hasNext(); )
        {
            DrChangeStyleInternal internal = iterator.next();

            // saveToModel removes properties whose values are null or negative, so the child holds
            // only set values.
            IModel childModel = DrAcModel.newModelWithType(MODEL_TYPE_INTERNAL, model);
            internal.saveToModel(childModel);
            DrAcModel.addChild(childModel, model);
        }

        return true;
    }

    /**
     * @override
     * 子クラスに対する破棄。
     */
    @Override
    protected void destroy_()
    {
        // Clears every collection and drops the references after that.
        m_model = null;

        if (null != m_internalMap)
        {
            m_internalMap.clear();
            m_internalMap = null;
        }

        if (null != m_styleModelMap)
        {
            m_styleModelMap.clear();
            m_styleModelMap = null;
        }

        if (null != m_selectionMap)
        {
            m_selectionMap.clear();
            m_selectionMap = null;
        }

        if (null != m_targetIdSet)
        {
            m_targetIdSet.clear();
            m_targetIdSet = null;
        }

        // Only the reference is dropped. The set handed to setUpdatedElementIds keeps its
        // contents.
        m_updatedElementIds = null;
    }


    //--------------------------------------------------------------------------------------------------------------------------
    // For DrController
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * @override
     * 【呼び出し元】　DrController.sendCommand()
     *
     * コマンドをJSONモデルに変換（送信履歴に記録）
     *
     * @param model　変換したモデルの格納先。
     */
    @Override
    public void beforeSendModel(IModel model)
    {
        // Before sending, each child's style properties are rearranged so that "n" holds the style
        // this run applied. afterSendModel reverses this using the backups kept here.
        super.beforeSendModel(model);

        //  操作種別
        boolean reverse = false;
        // reverse is true for the runs that applied the previous side.
        switch (executionType())
        {
            case REDO: //  やり直し（新スタイルを適用する）
            case REGISTER: //  登録（新スタイルを適用する）
            case NORMAL: //  実行（新スタイルを適用する）
                reverse = false;
                break;

            case UNDO: //  やり戻し（旧スタイルを適用する）
            case REVERSE: //  逆命令（旧スタイルを適用する）
                reverse = true;
                break;

            default:
                //  不正な操作種別の場合
                DrUtLogger.error(0, null);
                return;
        }

        //  スタイル モデルのバックアップ用に辞書の準備
        if (null == m_styleModelMap)
        {
            // The backup map is keyed by element ID and emptied again by afterSendModel.
            m_styleModelMap = new HashMap<DrUtId, IModel>();
        }

        //  スタイル モデルの削除
        //  :: 操作種別によっては、対象スタイルを削除出来ないので
        //  :: 先に、モデルのバックアップと、元々あるモデルを削除
        IModel childModel = DrAcModel.firstChild(model);
        // Walks the child models of the outgoing model and matches each one by the element ID read
        // from it.
        for (; null != childModel; childModel = DrAcModel.nextSibling(childModel))
        {
            //  id の取得
            DrUtId elementId = DrChangeStyleInternal.getElementIdFromModel(childModel);

            // Forward runs send only "n". The "p" model is removed and kept in the backup.
            if (!reverse)
            {
                //  移動元を削除
                IModel prevModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, childModel);
                if (null != prevModel)
                {
                    //  : 移動元を削除し、
                    //  : バックアップ に移動
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, childModel);
                    // For example, a child with n=N and p=P is sent as n=N, with P held under its
                    // element ID.
                    m_styleModelMap.put(elementId, prevModel);
                }
            }
            else
            {
                //  移動元、移動先 のモデルを スワップ
                //  :: 移動元　を 移動先 に設定。
                //  :: 移動先　というキーで、移動先モデルをバックアップ

                //  移動先をバックアップ
                IModel nextModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, childModel);
                // Reverse runs keep "n" in the backup, then move "p" into "n", so the receiver
                // sees the restored older style as the one to apply.
                if (null != nextModel)
                {
                    //  移動先 を バックアップ に移動。
                    m_styleModelMap.put(elementId, nextModel);
                }

                //  移動元を移動先に移動
                IModel prevModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, childModel);
                if (null != prevModel)
                {
                    //  : 移動元→移動先に変更。
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, childModel);
                    // If there is no "p", "n" is removed, so the child carries no style to apply.
                    DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, prevModel, childModel);
                }
                else
                {
                    //  移動先を削除
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, childModel);
                }
            }
        }
    }

    /**
     * @override
     * 【呼び出し元】　DrController.sendCommand()
     *
     * 送信後にモデルを復元
     *
     * @param model　変換したモデルの格納先
     */
    @Override
    public void afterSendModel(IModel model)
    {
        // Undoes beforeSendModel on the same model, using the backup map it filled.
        super.afterSendModel(model);

        //  バックアップが無ければ無視
        if (m_styleModelMap.size() == 0)
        {
            // If nothing was backed up, the properties are left as they are and no collaboration
            // markers are recorded.
            return;
        }

        //  操作種別
        boolean reverse = false;
        switch (executionType())
        {
            case REDO: //  やり直し（新スタイルを適用する）
            case REGISTER: //  登録（新スタイルを適用する）
            case NORMAL: //  実行（新スタイルを適用する）
                reverse = false;
                break;

            case UNDO: //  やり戻し（旧スタイルを適用する）
            case REVERSE: //  逆命令（旧スタイルを適用する）
                reverse = true;
                break;

            default:
                //  不正な操作種別の場合
                DrUtLogger.error(0, null);
                return;
        }

        //  スタイル モデルの復元
        IModel childModel = DrAcModel.firstChild(model);
        for (; null != childModel; childModel = DrAcModel.nextSibling(childModel))
        {
            //  id の取得
            DrUtId elementId = DrChangeStyleInternal.getElementIdFromModel(childModel);

            //  バックアップを取得
            IModel styleModel = m_styleModelMap.get(elementId);

            // Forward: the backed-up "p" is put back next to the unchanged "n".
            if (!reverse)
            {
                //  バックアップ（移動元モデル）で ページモデルの移動元 プロパティを復元
                if (null != styleModel)
                {
                    DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, styleModel, childModel);
                }
            }
            else
            {
                //  バックアップ（移動先モデル）で ページモデルの移動先 プロパティを復元

                //  現在、ページモデルに入ってる移動先モデルを移動元に設定
                IModel nextModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, childModel);
                // Reverse trace: before sending, n=N and p=P became n=P. Here "n" (P) goes back to
                // "p", and the backed-up N goes back to "n", giving n=N, p=P again.
                if (null != nextModel)
                {
                    DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, nextModel, childModel);
                }

                //  現在の移動先モデルを復元
                if (null != styleModel)
                {
                    DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, styleModel, childModel);
                }
                else
                {
                    //  無い場合、プロパティを削除
                    DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, childModel);
                }
            }

            //  互換
            //   変更要素にコラボレーションIDを設定
            DrCommandManager commandManager = context().commandManager();
            // Records this command's collaboration ID as the element's latest style change.
            // Execution later compares counts against this marker.
            commandManager.setLatestCollaborationIdOfTarget(elementId, DrDirectionType.CHANGE_STYLE, collaborationId());
        }

        // Emptied so the next send starts with no backups.
        m_styleModelMap.clear();
    }


    //--------------------------------------------------------------------------------------------------------------------------
    // private メソッド
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * スタイルモデルからスタイルを所得
     *
     * 既存の同じスタイル or 新規スタイルを作成して返す
     *
     * @param styleModel
     *
     * @return スタイル
     */
    private DrStPenStyle restoreStyleFromModel(IModel styleModel)
    {
        // Tries three sources in turn: a style the manager already holds for this model, then one
        // with equal values, and finally the rebuilt style with a freshly generated UID. Models
        // that fail the pen-style check give null.
        if (!DrStPenStyle.checkPenStyleModel(styleModel))
        {
            return null;
        }

        DrStStyleManager styleManager = context().styleManager();

        //  UID から、既存のスタイルを検索
        DrStPenStyle style = (DrStPenStyle)styleManager.getStyleByModel(styleModel);
        if (null != style)
        {
            //  そのまま
            return style;
        }

        //  モデルから、スタイルを作成
        style = (DrStPenStyle)DrStStyle.restoreStyleFromModel(styleModel);
        if (null == style)
        {
            return null;
        }

        //  スタイル管理側の、同じ値のスタイルを検索
        DrStPenStyle style2 = (DrStPenStyle)styleManager.getStyleEqualsToStyle(style);
        if (null != style2)
        {
            return style2;
        }

        //  モデルから作成した線スタイル は、 UID を新規に設定
        style.setUid(styleManager.generateStyleId());

        return style;
    }

    /**
     * 線スタイル要素への適用
     *
     * @param {DrStrokeElement} element
     * @param {DrStPenStyle} style
     * @param {Number} index 要素リスト上の位置
     */
    private void applyStyleToStrokeElement(DrStrokeElement element, DrStPenStyle style, int index)
    {
        // An equal style changes nothing: no selection is recorded, no ID is added and no modified
        // flags are set.
        if (style.isEqualToPenStyle(element.penStyle()))
        {
            return;
        }

        //  順番を保持しておく
        DrElementManager elementManager = this.context().elementManager();
        // The index is used only if it is in range and points at this element. For example, index
        // 5 with 5 elements is out of range, so the order is looked up again.
        if (index < 0 || index >= elementManager.elementCount() || elementManager.getElementByOrder(index) != element)
        {
            index = elementManager.getOrderOfElement(element);
        }

        //  選択要素の場合、選択を記録（後で、選択状態を更新する為）
        DrSelectionManager selectionManager = this.context().selectionManager();
        // The selection is recorded before the element is swapped, since after the swap the
        // selection would no longer contain the old object.
        DrSelection selection = selectionManager.getSelectionContainsElement(element);
        if (null != selection)
        {
            m_selectionMap.put(selection.uid(), selection);
        }

        //  スタイルを適用
        DrStrokeElement element2 = DrStrokeElement.changePenStyleOfStrokeElement(element, style);
        // If the change produced a new stroke object, the old one is removed and the new one is
        // inserted at the saved index, so drawing order is kept.
        if (element != element2)
        {
            //  線スタイル要素の入れ替え
            elementManager.removeElement(element);
            elementManager.addElement(element2, index);

            if (null != selection)
            {
                //  選択要素を入れ替え
                int orderIndex = selection.getOrderOfElement(element);
                // Inside the selection, the new stroke takes the old one's position. If the old
                // one is not found there, this is logged and the selection is left as is.
                if (orderIndex >= 0)
                {
                    selection.removeElement(element);
                    selection.addElement(element2, orderIndex);
                }
                else
                {
                    DrUtLogger.error(0, null); //  選択要素として登録されていない？
                }
            }
        }

        //  変更したパス要素を記録
        if (null != m_updatedElementIds)
        {
            // The UID recorded here is the one read from the element passed in.
            m_updatedElementIds.add(element.uid());
        }

        // These flags tell the base class that the document model and the canvas both changed.
        this.setModifiedModel(true);
        this.setModifiedCanvas(true);
    }

    /**
     * 図形要素への適用
     *
     * @param {DrShapeElement} element
     * @param {DrStPenStyle} style
     */
    private void applyStyleToShapeElement(DrShapeElement element, DrStPenStyle style)
    {
        // Shapes are changed in place, so no order index or element swap is needed.
        if (style.isEqualToPenStyle(element.penStyle()))
        {
            return;
        }

        //  選択要素の場合、選択を記録（後で、選択状態を更新する為）
        DrSelectionManager selectionManager = this.context().selectionManager();
        DrSelection selection = selectionManager.getSelectionContainsElement(element);
        if (null != selection)
        {
            m_selectionMap.put(selection.uid(), selection);
        }

        //  スタイルを適用
        DrShapeElement.changePenStyleOfShapeElement(element, style);

        //  変更したパス要素を記録
        if (null != m_updatedElementIds)
        {
            m_updatedElementIds.add(element.uid());
        }

        this.setModifiedModel(true);
        this.setModifiedCanvas(true);
    }

    /**
     * 矢印要素への適用
     *
     * @param {DrArrowElement} element
     * @param {DrStPenStyle} style
     */
    private void applyStyleToArrowElement(DrArrowElement element, DrStPenStyle style)
    {
        // Arrows are changed in place, like shapes.
        if (style.isEqualToPenStyle(element.penStyle()))
        {
            return;
        }

        //  選択要素の場合、選択を記録（後で、選択状態を更新する為）
        DrSelectionManager selectionManager = this.context().selectionManager();
        DrSelection selection = selectionManager.getSelectionContainsElement(element);
        if (null != selection)
        {
            m_selectionMap.put(selection.uid(), selection);
        }

        //  スタイルを適用
        DrArrowElement.changePenStyleOfArrowElement(element, style);

        //  変更したパス要素を記録
        if (null != m_updatedElementIds)
        {
            m_updatedElementIds.add(element.uid());
        }

        this.setModifiedModel(true);
        this.setModifiedCanvas(true);
    }

    @Override
    protected boolean canSave_()
    {
        // The command is always written to a model.
        return true;
    }

    @Override
    protected boolean hasReverse_()
    {
        // A reverse always exists, because execution returns this same object and picks the side
        // from the execution type.
        return true;
    }


    //--------------------------------------------------------------------------------------------------------------------------
    // プライベート クラス
    //--------------------------------------------------------------------------------------------------------------------------

    /**
     * DrChangeStyleDirection の内部クラス
     *  * 区間要素をグループにして、影響要素にセットする為、スタイル変更要素は目印だけに変更。
     */
    private static class DrChangeStyleInternal
    {
        //--------------------------------------------------------------------------------------------------------------------------
        // 内部用 定数
        //--------------------------------------------------------------------------------------------------------------------------

        private static final String MODEL_PROPERTY_ELEMENT_ID = "i"; //  対象スタイル要素のID
        /**
         * Each key here has an outer twin of the same value, which the send hooks use to edit
         * these children.
         */
        private static final String MODEL_PROPERTY_NEXT_STYLE_MODEL = "n"; //  新しいスタイルを保存するモデル
        private static final String MODEL_PROPERTY_PREV_STYLE_MODEL = "p"; //  古いスタイルを保存するモデル
        /**
         * "s" and "e" are written only when the range end is non-negative, so shape and arrow
         * records never carry them.
         */
        private static final String MODEL_PROPERTY_STROKE_START_INDEX = "s"; //  区間要素になる場合の開始位置
        private static final String MODEL_PROPERTY_STROKE_END_INDEX = "e"; //  区間要素になる場合の終了位置
        private static final String MODEL_PROPERTY_BASE_STROKE_ID = "b"; //  区間要素の基の要素ID

        //--------------------------------------------------------------------------------------------------------------------------
        // メンバー変数
        //--------------------------------------------------------------------------------------------------------------------------

        /**
         * モデル
         */
        private IModel m_model;

        /**
         * 変更するスタイル要素のID
         */
        private DrUtId m_elementId;

        /**
         * 新しく設定した、線スタイル
         */
        DrStPenStyle m_nextStyle;

        /**
         * 新しく設定した、線スタイルのモデル
         */
        private IModel m_nextStyleModel;

        /**
         * 以前の、線スタイル
         */
        DrStPenStyle m_prevStyle;

        /**
         * 以前の、線スタイルのモデル
         */
        private IModel m_prevStyleModel;

        /**
         * 対象が線スタイル要素になる場合の基の要素の開始位置
         */
        private double m_strokeStartIndex;

        /**
         * 対象が線スタイル要素になる場合の基の要素の終了位置
         */
        private double m_strokeEndIndex;

        /**
         * 対象が線スタイル要素になる場合の基の要素ID
         */
        private DrUtId m_baseStrokeId;

        //--------------------------------------------------------------------------------------------------------------------------
        // メソッド
        //--------------------------------------------------------------------------------------------------------------------------

        /**
         * 初期化
         */
        private DrChangeStyleInternal()
        {
            // -1 means there is no range. The save methods omit negative values, and the interval
            // branch requires both ends to be at least 0.
            m_strokeStartIndex = -1;
            m_strokeEndIndex = -1;
        }

        /**
         * [ACC/GS] モデル
         */
        private IModel model()
        {
            // Set only by restoreFromModel. Records built through the public methods have no model
            // until one is assigned.
            return m_model;
        }

        private void setModel(IModel value)
        {
            m_model = value;
        }

        /**
         * [ACC/GS] 変更するスタイル要素のID
         */
        private DrUtId elementId()
        {
            return m_elementId;
        }

        private void setElementId(DrUtId value)
        {
            m_elementId = value;
        }

        /**
         * [ACC/GS] 新しく設定した、線スタイル
         */
        private DrStPenStyle nextStyle()
        {
            return m_nextStyle;
        }

        private void setNextStyle(DrStPenStyle nextStyle)
        {
            m_nextStyle = nextStyle;

            //  属性を変更したらモデルも変更
            if (null != nextStyle)
            {
                // Setting a style also replaces the stored model. A null style leaves the previous
                // model in place.
                m_nextStyleModel = nextStyle.model();
            }
        }

        /**
         * [ACC/GS] 新しく設定した、線スタイルのモデル
         */
        private IModel nextStyleModel()
        {
            return m_nextStyleModel;
        }

        private void setNextStyleModel(IModel value)
        {
            // Replaces only the model and leaves the style object as it is.
            m_nextStyleModel = value;
        }

        /**
         * [ACC/GS] 以前の、線スタイル
         */
        private DrStPenStyle prevStyle()
        {
            return m_prevStyle;
        }

        private void setPrevStyle(DrStPenStyle prevStyle)
        {
            m_prevStyle = prevStyle;

            //  属性を変更したらモデルも変更
            if (null != prevStyle)
            {
                // Setting a style also replaces the stored model, and a null style leaves the old
                // model in place.
                m_prevStyleModel = prevStyle.model();
            }
        }

        /**
         * [ACC/GS] 以前の、線スタイルのモデル
         */
        private IModel prevStyleModel()
        {
            return m_prevStyleModel;
        }

        private void setPrevStyleModel(IModel value)
        {
            // Replaces only the model and leaves the style object as it is.
            m_prevStyleModel = value;
        }

        /**
         * [ACC/GS] 対象が線スタイル要素になる場合の基の要素の開始位置
         */
        private double strokeStartIndex()
        {
            return m_strokeStartIndex;
        }

        private void setStrokeStartIndex(double value)
        {
            // Stored as a double, with any negative value meaning there is no range.
            m_strokeStartIndex = value;
        }

        /**
         * [ACC/GS] 対象が線スタイル要素になる場合の基の要素の終了位置
         */
        private double strokeEndIndex()
        {
            return m_strokeEndIndex;
        }

        private void setStrokeEndIndex(double value)
        {
            m_strokeEndIndex = value;
        }

        /**
         * [ACC/GS] 対象が線スタイル要素になる場合の基の要素ID
         */
        private DrUtId baseStrokeId()
        {
            return m_baseStrokeId;
        }

        private void setBaseStrokeId(DrUtId value)
        {
            m_baseStrokeId = value;
        }

        /**
         * 【API】モデルから復元
         *
         * @param model 復元元のモデル。
         */
        private void restoreFromModel(IModel model)
        {
            // Only models and IDs are read. The style objects stay null, so execution has to
            // rebuild styles from these models.
            m_model = model;
            m_elementId = DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
            m_nextStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, model);
            m_prevStyleModel = DrAcModel.modelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, model);
            // The current value is the default, so a fresh record with no "s" or "e" keeps -1.
            m_strokeStartIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            m_strokeEndIndex = DrAcModel.doublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            m_baseStrokeId = DrAcModel.idForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
        }

        /**
         * 【API】モデルに保存。
         *
         * @param model 保存先のモデル。
         */
        private void saveToModel(IModel model)
        {
            // Every property is either written or removed, so a reused model keeps no stale values
            // from an earlier save.
            this.saveElementIdToModel(model);
            this.saveNextStyleModelToModel(model);
            this.savePrevStyleModelToModel(model);
            this.saveStrokeStartIndexToModel(model);
            this.saveStrokeEndIndexToModel(model);
            this.saveBaseStrokeIdToModel(model);
        }

        /**
         * 変更するスタイル要素のID
         */
        private void saveElementIdToModel(IModel model)
        {
            if (null != m_elementId)
            {
                // A null ID removes the "i" property instead of writing it.
                DrAcModel.setIdForName(MODEL_PROPERTY_ELEMENT_ID, m_elementId, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_ELEMENT_ID, model);
            }
        }

        /**
         * 新しく設定した、線スタイルのモデル
         */
        private void saveNextStyleModelToModel(IModel model)
        {
            if (null != m_nextStyleModel)
            {
                // A null model removes "n", which leaves the child with nothing to apply on that
                // side.
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, m_nextStyleModel, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_NEXT_STYLE_MODEL, model);
            }
        }

        /**
         * 以前の、線スタイルのモデル
         */
        private void savePrevStyleModelToModel(IModel model)
        {
            if (null != m_prevStyleModel)
            {
                // A null model removes "p" from the child.
                DrAcModel.setModelPropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, m_prevStyleModel, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_PREV_STYLE_MODEL, model);
            }
        }

        /**
         * 対象が線スタイル要素になる場合の基の要素の開始位置
         */
        private void saveStrokeStartIndexToModel(IModel model)
        {
            // For example, -1 removes "s", while 0 or more is written.
            if (0 <= m_strokeStartIndex)
            {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, m_strokeStartIndex, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_START_INDEX, model);
            }
        }

        /**
         * 対象が線スタイル要素になる場合の基の要素の終了位置
         */
        private void saveStrokeEndIndexToModel(IModel model)
        {
            // The end index follows the same rule: negative values remove "e".
            if (0 <= m_strokeEndIndex)
            {
                DrAcModel.setDoublePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, m_strokeEndIndex, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_STROKE_END_INDEX, model);
            }
        }

        /**
         * 対象が線スタイル要素になる場合の基の要素ID
         */
        private void saveBaseStrokeIdToModel(IModel model)
        {
            // A null base stroke ID removes "b", and execution then finds the intervals by group
            // instead.
            if (null != m_baseStrokeId)
            {
                DrAcModel.setIdForName(MODEL_PROPERTY_BASE_STROKE_ID, m_baseStrokeId, model);
            }
            else
            {
                DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_STROKE_ID, model);
            }
        }

        //--------------------------------------------------------------------------------------------------------------------------
        // static プライベート メソッド
        //--------------------------------------------------------------------------------------------------------------------------

        /**
         * static
         * モデルから 変更要素のID を復元
         *
         * @param model モデル
         *
         * @return 変更要素のID。不正な場合は null。
         */
        private static DrUtId getElementIdFromModel(IModel model)
        {
            // Used by the send hooks to pair each outgoing child with its backup. Returns whatever
            // DrAcModel.idForName yields for "i".
            return  DrAcModel.idForName(MODEL_PROPERTY_ELEMENT_ID, model);
        }
    }
}
