package com.zenvitec.un.text;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.GeometricProps;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.LongPressListener;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.nt.IUndoOrRedoEventHandler;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.model.IStringWithStrokesArrayDelegate;
import com.zenvitec.un.text.model.undo.ITextUndoManager;
import com.zenvitec.un.text.model.undo.TextUndoDataCreator;
import com.zenvitec.un.util.UnRubberBandSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnTextUnit extends NtUnitController implements IUnTextUnitDelegate,
                                                            ITUInputConnectionClient,
                                                            ITextUndoManager,
                                                            IUndoOrRedoEventHandler,
                                                            LongPressListener,
                                                            ViewportListener,
                                                            UiDialog.OnGlobalShowDismissListener,
                                                            NtMazecImsManager.ToggleListener,
                                                            INsDirectionHandler,
                                                            IStringWithStrokesArrayDelegate {

    enum TextUnitSizeCheckDoInitType {
        TextUnitSizeCheckDoInitType_None                  (0),
        TextUnitSizeCheckDoInitType_PlainText             (1),
        TextUnitSizeCheckDoInitType_StringWs              (2),
        TextUnitSizeCheckDoInitType_7notes                (3),
        TextUnitSizeCheckDoInitType_PlainTextPaste        (4);            // 編集モードの貼り付け

        private int _value;
        TextUnitSizeCheckDoInitType(int __value){ _value = __value; }
        public int toIntValue(){ return _value; }
        static public TextUnitSizeCheckDoInitType fromIntValue(int __iValue)
        {
            for(TextUnitSizeCheckDoInitType ot : TextUnitSizeCheckDoInitType.values())
            {
                if(ot.toIntValue() == __iValue)
                { return ot; }
            }
            return null;
        }
    }

    //======================== 変数宣言 =================================//
    private Handler           handler = new Handler(Looper.getMainLooper());
    // 編集時かどうか
    private boolean           editing;
    // コラボデータ更新が必要な場合はtrue,無い場合はfalse
    private boolean           _collaboModified = false;
    private UnRubberBandSupport      _rubberBand;

    //リサイズの際のundoを検出する為の変数
    private Map<String, Object> preResizeUndoData = null;

    // setGeometricProps処理中かどうか
    private boolean           duringSetGeometricProps = false;
    private boolean           callCheckMinSizeAtSetGeometricProps = false;

    //------------------------- setGeometricPropsCore挟み込み処理変数
    private boolean     inhibitAddSelfResizeUndo = false;
    private List<Object> undoDatasBindToDrawEditContext;



    @Override
    public void setGeometricProps(GeometricProps props, EditContext editContext, GeometricPropsOption option)
    {
        // Per-call state is reset first because an earlier call may have stopped partway through,
        // and its values must not carry over.
        preResizeUndoData = null;
        inhibitAddSelfResizeUndo = false;
        duringSetGeometricProps = true;
        callCheckMinSizeAtSetGeometricProps = false;

        // フォーカスがある場合は最後にrubberBandを更新する
        boolean bCtrlIMM = hasFocus();

        try {

            // The old geometry is read before core1 writes the new values to the model, so the
            // undo entry holds the pre-change state.
            GeometricProps oldValue   = getGeometricUndoOrRedo(props);

            boolean remakeLineTable       = false;
            boolean updateGeometricOfParagraph  = false;
            Mutable<Float> m_oldContentScale          = new Mutable<Float>();
            Mutable<Boolean> m_remakeLineTable        = new Mutable<Boolean>();
            Mutable<Boolean> m_updateGeometricOfParagraph   = new Mutable<Boolean>();

            // 現在のサイズと比較
            boolean isPropsSizeChanged = false;
            // Size is compared before core1 runs, because core1 updates the width and height that
            // this comparison reads.
            if (null != props.size) {
                if( getWidth() != props.size.width || getHeight() != props.size.height ) {
                    isPropsSizeChanged = true;
                }
            }

            // Model設定(core1)
            boolean isCore1Modify = setGeometricPropsCore1(props, false, m_oldContentScale, m_remakeLineTable, m_updateGeometricOfParagraph);
            // 各値取得
            remakeLineTable = m_remakeLineTable.getValue();
            updateGeometricOfParagraph = m_updateGeometricOfParagraph.getValue();

            if (isCore1Modify) {
                setGeometricPropsCore2(remakeLineTable, true, false, updateGeometricOfParagraph);

                List<Object>	undoDatas = null;

                // EditContextが与えられない場合はリサイズのundoを追加しない
                if (null != editContext) {
                    undoDatas		= new ArrayList<Object>();
                } else {
                    // With no EditContext the resize is not undoable, and this flag is set so
                    // follow-up resizes also add no undo entry.
                    inhibitAddSelfResizeUndo = true;
                }

                Map<String, Object> undoParam = null;
                if (null != undoDatas) {
                    undoParam = TextUndoDataCreator.createResizeUnitParams(oldValue, props, null);
                    undoDatas.add(undoParam);
                }

                // preResizeUndoData stays null when no undo is recorded. setGeometricPropsSelf
                // then falls back to its own undo handling.
                preResizeUndoData = undoParam;

                // contentScaleが変わった場合は文字サイズも変更する
                if (null != m_oldContentScale.getValue())
                {
                    float oldContentScale = m_oldContentScale.getValue();
                    // A stored scale of 0 counts as 1 so the division above cannot produce
                    // infinity or NaN.
                    if (0.0 == oldContentScale) {
                        oldContentScale = 1.0f;
                    }

                    float newvalue = props.contentScale;

                    // 文字サイズは整数に丸め込む
                    float roundFontSize = getTextModel().getDefaultStringAttributes().getFontSize();
                    // Example: font size 12, old scale 1.0, new scale 1.5 gives round(18) - 12 =
                    // 6. The difference is applied to every character, and the result is rounded
                    // so the default size stays an integer.
                    float round_diff = Math.round(roundFontSize * newvalue / oldContentScale) - roundFontSize;

                    List<Map<String,Object>> characterParcel = changeFontSizeOfWholeChar(round_diff);

                    if ((null != undoParam) && (null != characterParcel)) {
                        // The font-size changes are attached to the same resize undo entry, so one
                        // undo restores both the size and the font sizes.
                        Map<String, Object> param_ = (Map<String,Object>) undoParam.get("param") ;
                        if (null != param_) {
                            param_.put("fontSizeUndoModel", characterParcel);
                        }
                    }
                }

                if (null != undoDatas) {
                    createUndoModelAndAdd(editContext, undoDatas);

                    // リサイズのみundoDataを紐づけた後にresizeでundoが呼ばれた際に紐づけたundoを行う為に設定
                    if (isPropsSizeChanged) {
                        // These undo data are kept only for real size changes.
                        // setGeometricPropsSelf later appends related resize undo entries to this
                        // list instead of registering them separately.
                        undoDatasBindToDrawEditContext = undoDatas;
                    }
                }

                // サイズが変わった場合必ずlineTableを更新させる
                if (isPropsSizeChanged || callCheckMinSizeAtSetGeometricProps) {
                    // TextModelの文字列長調整
                    getTextModel().needsRemakeLineTable(null);
                }
            }
        } catch (Exception e) {
            // 例外は無視し、後処理はfinallyで行う
        } finally {
            callCheckMinSizeAtSetGeometricProps = false;
            duringSetGeometricProps = false;

            // The marker is read and deleted in finally so that it is consumed even when the body
            // throws, because the catch below swallows every exception.
            int locationCheckPaper = getModel().getPropertyAsInt("textmode.locationcheck.paper", -1);
            if(-1 != locationCheckPaper) {
                getModel().deleteProperty("textmode.locationcheck.paper");
            }

            // Only a unit that was pasted in edit mode, and only on a call without an EditContext,
            // gets its position corrected so it stays on the page. The paste marker has already
            // been removed from the model above, so the correction runs at most once per marker.
            if((TextUnitSizeCheckDoInitType.TextUnitSizeCheckDoInitType_PlainTextPaste.toIntValue() == locationCheckPaper) && (null == editContext)) {
                //--------- 座標補正 ------//
                // ノートページ外にテキストユニットがはみ出さないよう補正する
                double x = getModel().getPropertyAsDouble("x", 0);
                double y = getModel().getPropertyAsDouble("y", 0);
                double width = getModel().getPropertyAsDouble("width", 0);
                double height = getModel().getPropertyAsDouble("height", 0);
                NtPageController pc = getPageController();
                double myPaperWidth = pc.getPaperWidth();
                double myPaperHeight = pc.getPaperHeight();

                double margin = 10.0;

                if(0.0f != this.getNoteController().getZoom()) {
                    // Dividing by the zoom keeps the on-screen margin a constant 10 pixels. A zoom
                    // of 0 keeps the unscaled margin so the division cannot produce infinity.
                    margin  = margin / this.getNoteController().getZoom();    //margin削る(画面上でマージン量一定にする為)
                }

                // max_x is the usable width, not a right edge; the checks below compare x + width
                // with min_x + max_x. Example: viewport 800, paper 600, zoom 2 gives margin 5,
                // max_x 595, min_x 2.5, so the right limit is 597.5.
                double max_x = Math.min(pc.getViewportWidth(),myPaperWidth) - margin;         //viewport幅かpage幅の小さい方 - margin 注意!Note:横ピッタリに持っていくとrubberBandが見切れるので見切れない半分のmarginを足す
                double max_y = Math.min(pc.getViewportHeight(),myPaperHeight) - margin;       //viewport高さかpage高さの小さい方 - margin

                double min_x = Math.max(pc.getViewportOffsetX(),0.0) + margin / 2;
                double min_y = Math.max(pc.getViewportOffsetY(),0.0) + margin / 2;

                //x値チェック
                double moveX = (x + width) >= min_x + max_x ? min_x + max_x - width : x;
                moveX = moveX < min_x ? min_x : moveX;
                //y値チェック
                double moveY = (y + height) >= min_y + max_y ? min_y + max_y - height : y;
                moveY = moveY < min_y ? min_y : moveY;
                //--------- 座標補正 ------//

                if((x != moveX) || (y != moveY)) {
                    final float moveXF = (float)moveX;
                    final float moveYF = (float)moveY;

                    // The move is posted to the main looper rather than applied inside this call.
                    // The nested setGeometricPropsSelf is then not running while
                    // duringSetGeometricProps is still true.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //座標のみ変更
                            GeometricProps props     = new GeometricProps(new PointF(moveXF, moveYF), null, null, null);

                            // This call passes no undo manager and noRemakeLineTable true, so the
                            // correction only moves the unit and adds no undo entry.
                            setGeometricPropsSelf(props, null, false, true, false, null, false, null, false);
                            sendModifiedInfomation(true);

                            // 座標を動かした後に表示
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                public void run() {
                                    UnTextUnit.this.getBaseSprite().setVisible(true);
                                    UnTextUnit.this._rubberBand.setEnableVisible(true);
                                    UnTextUnit.this.setNeedsDisplay();
                                }
                            });
                            if (hasFocus()) {
                                _rubberBand.update();
                            }
                        }
                    });
                    // The posted runnable refreshes the rubber band after the move, so the refresh
                    // at the end of this method is skipped to avoid drawing it at the old
                    // position.
                    bCtrlIMM = false;
                } else {

                    // 座標を変更しない場合は何もせずに表示
                    CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            UnTextUnit.this.getBaseSprite().setVisible(true);
                            UnTextUnit.this._rubberBand.setEnableVisible(true);
                            UnTextUnit.this.setNeedsDisplay();
                        }
                    });
                }
            }
        }
        // 座標補正を予約していない場合のみここでrubberBandを更新する
        if (bCtrlIMM) {
            _rubberBand.update();
        }
    }

    /**
     * @param props               処理結果のGeometricProperties
     * @param undoMgr             undo処理マネージャー
     * @param selfAdjustWidth     selfAdjustWidthまでも変更するか否か
     * @param noRemakeLineTable   trueなら再編成しない
     * @param byModelChanged      model変更による呼び出しか
     * @param handleDirection     direction処理内からの呼び出しの場合true(編集中のデータ送信を行わない)
     * @param inhibitAddSelfResizeUndo  trueの場合undoデータを作成しない
     */
    private boolean setGeometricPropsSelf(GeometricProps props, ITextUndoManager undoMgr, boolean selfAdjustWidth, boolean noRemakeLineTable, boolean byModelChanged, List<Object> undoDatasBindToDrawEditContext_, boolean handleDirection, Map<String,Object> preResizeUndoData_, boolean inhibitAddSelfResizeUndo_) {

        // Model設定(前準備)
        GeometricProps oldValue = getGeometricUndoOrRedo(props);
        Mutable<Float> oldContentScale	= new Mutable<Float>();
        Mutable<Boolean> remakeLineTable	= new Mutable<Boolean>();
        Mutable<Boolean> updateGeometricOfParagraph	= new Mutable<Boolean>();

        ///////////////////////////////////////
        //////////// サイズ変更処理 ////////////
        ///////////////////////////////////////
        // Model設定(core1)
        boolean setGeometricPropsCore1 = setGeometricPropsCore1(props, selfAdjustWidth, oldContentScale, remakeLineTable, updateGeometricOfParagraph);

        EditContext editContext = null;

        // undoMgrがあり、undo追加が抑止されていない場合だけEditContextを作成
        if ((undoMgr != null) && (!inhibitAddSelfResizeUndo_)) {
            editContext		= new EditContext();
        }

        ///////////////////////////////////////
        //////////// UIレイアウト設定 ////////////
        ///////////////////////////////////////
        // 親へgeometricProperties変更を通知
        boolean isLayout = notifyGeometricPropsChangedToParent(props, editContext);

        // Editing時モデル差分更新コラボ
        if (editing && !handleDirection) {
            _collaboModified = true;
            sendTextUnitData();
        }

        // 変更成功
        if (isLayout) {
            IModel	undoChildModel 	= null;
            if (null != editContext) {
                undoChildModel = editContext.detachUndo();
            }

            ///////////////////////////////////////
            //////////// core2処理 ////////////
            ///////////////////////////////////////
            // モデルに変更があった場合のみ処理する
            if (setGeometricPropsCore1) {
                setGeometricPropsCore2(remakeLineTable.getValue(), noRemakeLineTable, byModelChanged, updateGeometricOfParagraph.getValue());


                ///////////////////////////////////////
                //////////// Undo向け処理 ////////////
                ///////////////////////////////////////
                if (null != editContext) {

                    // create Undo Data
                    Map<String, Object> undoParam ;
                    undoParam = TextUndoDataCreator.createResizeUnitParams(oldValue, props, undoChildModel);

                    // When a resize undo entry is pending, this resize is nested under its
                    // "relatedResizeModel" list, so both are undone together instead of being
                    // added as a second entry.
                    if (null != preResizeUndoData_) {
                        Map<String,Object> _paramObject = (Map<String, Object>) preResizeUndoData_.get("param");
                        if (null != _paramObject) {
                            List<Map<String, Object>> relatedResizeUndoData = (List<Map<String, Object>>) _paramObject.get("relatedResizeModel");

                            // 関連リサイズundoデータのリストを取得(無ければ作成)
                            if (relatedResizeUndoData == null) {
                                relatedResizeUndoData = new ArrayList<Map<String,Object>>();
                                _paramObject.put("relatedResizeModel", relatedResizeUndoData);
                            }

                            //  リストにundoDataを格納
                            relatedResizeUndoData.add(undoParam);
                        }
                    } else {
                        // The else-if condition is always true when reached. The effect is that
                        // the entry goes to the bound list when one exists, and otherwise straight
                        // to the undo manager.
                        if (null == undoDatasBindToDrawEditContext_) {
                            // add Undo
                            undoMgr.addUndoData(undoParam);
                        } else if (null != undoDatasBindToDrawEditContext_) {
                            undoDatasBindToDrawEditContext_.add(undoParam);
                        }
                    }

                }

                _collaboModified = true;

                if (enableSendTextUnitEdittingData()) {

                    // lineTableの再構築が必要な場合は差分を送らない
                    if(!getTextModel().getLineTable().needsReconstruct) {

                        // Editing時モデル差分更新コラボ
                        sendTextUnitEdittingData();
                    }
                }
            }
        }

        return isLayout;
    }

    /**
     * All three outputs are reset first so that callers never see values from an earlier call. The
     * return value is true if any model property changed.
     */
    private boolean setGeometricPropsCore1(GeometricProps props, boolean selfAdjustWidth, Mutable<Float> oldContentScale, Mutable<Boolean> remakeLineTable, Mutable<Boolean> updateGeometricOfParagraph) {
        oldContentScale.setValue(null);
        remakeLineTable.setValue(false);
        updateGeometricOfParagraph.setValue(false);

        float oldX = (float) getModel().getPropertyAsDouble("x", 0.0);;
        float oldY = (float) getModel().getPropertyAsDouble("y", 0.0);;
        float oldWidth = (float) getModel().getPropertyAsDouble("width", 0.0);;
        float oldHeight = (float) getModel().getPropertyAsDouble("height", 0.0);;
        float oldOrientation = (float)getModel().getPropertyAsDouble("rotation", 0.0);

        boolean isUpdate = false;
        // モデルへの値設定

        // unitモデル動かした場合
        if (null != props.origin) {
            if (oldX != props.origin.x || oldY != props.origin.y)
            {
                getModel().setProperty("x", props.origin.x);
                getModel().setProperty("y", props.origin.y);
                updateGeometricOfParagraph.setValue(true);

                isUpdate = true;
            }
        }

        // unitモデルリサイズした場合
        if (null != props.size) {
            if ((oldWidth != props.size.width) || (oldHeight != props.size.height)) {
                getModel().setProperty("width",  props.size.width);
                getModel().setProperty("height", props.size.height);

                remakeLineTable.setValue(true);

                // 手動でリサイズされた場合は幅の自動調整を解除
                boolean verticalWriting = this.getTextModel().getVerticalWriting();
                if (verticalWriting == false) {
                    // unit横書きモード時width変更

                    // サイズが変わった場合
                    if ((Math.abs(oldWidth - props.size.width) >= 0.0005) &&
                            (false == selfAdjustWidth) &&
                            true == this.getTextModel().unitWidthSelfAdjustment)
                    {
                        this.getTextModel().unitWidthSelfAdjustment = false;
                    }

                    isUpdate = true;
                } else {
                    // unit縦書きモード時height変更

                    // サイズが変わった場合
                    if ((Math.abs(oldHeight - props.size.height) >= 0.0005) &&
                            (false == selfAdjustWidth) &&
                            true == this.getTextModel().unitWidthSelfAdjustment)
                    {
                        this.getTextModel().unitWidthSelfAdjustment = false;
                    }

                    isUpdate = true;
                }
            }
        }

        // unitモデルscale変更
        if (null != props.contentScale)
        {
            double oldValue =  getContentScale();

            // A content scale of 0 counts as 1, which matches the zero guard in setGeometricProps.
            if (0.0 == oldValue) {
                oldValue = 1.0;
            }

            double newValue = props.contentScale;

            if (oldValue != newValue) {
                oldContentScale.setValue((float) oldValue);
                setContentScale(newValue);

                isUpdate = true;
            }
        }

        // orientation(回転)の設定
        if (null != props.rotation && oldOrientation != props.rotation) {

            getModel().setProperty("rotation", props.rotation.floatValue());
            updateGeometricOfParagraph.setValue(true);
            isUpdate = true;
        }

        return isUpdate;
    }

}
