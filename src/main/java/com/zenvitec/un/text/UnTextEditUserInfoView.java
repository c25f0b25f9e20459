/*
 * Shows a floating label above each text unit that has labels added for one or more user IDs, as
 * an overlay whose alpha and visibility are driven through the editor delegate. Label state lives
 * in one map keyed by the unit's direction handler ID: showLabel and showLabelWithLabels fill it,
 * hideLabel, hideLabelWithTextUnit, hideAllLabels and clearPopupInfos empty it, and the overlay is
 * hidden once it is empty. Each change rebuilds a small label view and queues its placement: the
 * unit's corners are mapped into this view, the label sits 5 px above the topmost corner, and it
 * is hidden if it falls outside this view. While visible, the view listens to the main sheet's
 * viewport: scroll and zoom starts hide it temporarily, the matching ends restore it, and scroll
 * or size changes reposition every label. Most map and view work is handed to
 * CmTaskManager.safeRunOnUIThread.
 */
package com.zenvitec.un.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.df.sprite.ViewportListener;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInteractiveEventManager;
import com.zenvitec.nt.NtNoteController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * テキスト編集中ユーザーのラベルを表示するビュー
 */
public class UnTextEditUserInfoView extends FrameLayout implements ViewportListener {

    /**
     * ラベル表示用レイアウト
     */
    public class TextViewLayout extends LinearLayout {

        /**
         * Stays false until the first onLayout, so each label positions itself exactly once, at
         * the first moment its own left, top, right and bottom hold a real measured size.
         */
        private boolean _layout = false;

        /**
         * コンストラクタ
         *
         * @param context	コンテキスト
         *
         */
        public TextViewLayout(Context context) {
            super(context);
        }

        /**
         * 配置済か取得
         *
         * @return	true：配置済み, false：未配置
         */
        public boolean isLayoutDone() {
            return _layout;
        }

        /**
         * レイアウトされた時のイベント
         */
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // Only the first layout pass triggers placement here; later moves come from
            // layoutLabel calls made elsewhere, which shift the label with translation and so do
            // not depend on layout passes.
            if (!_layout) {
                _layout = true;
                layoutLabelWithTextViewLayout(this);
            }
        }
    }

    /**
     * Maps a unit's direction handler ID to its label info, so one label collects all users on the
     * same unit. It is null whenever no labels exist, is created lazily by the show methods and is
     * reset to null when emptied, so every reader checks for null first.
     */
    private HashMap<String, UnTextEditUserLabelInfo> _popupInfos = null;
    /**
     * True while a scroll or zoom gesture has made the overlay INVISIBLE; it lets consecutive
     * start events hide only once and end events restore only once, and it is cleared whenever
     * labels are cleared or the overlay is shown or hidden for real.
     */
    private boolean _hideTemp = false;

    /**
     * コンストラクタ
     *
     * @param context	コンテキスト
     *
     */
    public UnTextEditUserInfoView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     *
     * @param context	コンテキスト
     * @param attrs		アトリビュート
     *
     */
    public UnTextEditUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * コンストラクタ
     *
     * @param context	コンテキスト
     * @param attrs		アトリビュート
     * @param defStyle	デフォルトスタイル
     *
     */
    public UnTextEditUserInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * テキスト編集ユーザー情報ビュー取得
     *
     * @return	テキスト編集ユーザー情報ビュー、または null
     */
    public static UnTextEditUserInfoView getUnTextEditUserInfoView() {
        // Reaches the overlay through the editor window controller singleton and its editor
        // delegate, returning null when either is not available.
        NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
        if (null == nt_ctrl) {
            return null;
        }
        INtEditor   editor   = nt_ctrl.getEditorDelegate();
        if (null == editor) {
            return null;
        }
        return editor.getUnTextEditUserInfoView();
    }

    /**
     * 表示・非表示設定
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Any call that makes this view VISIBLE also queues a repositioning of every label, since
        // labels are placed in this view's coordinates and may be stale after being hidden.
        if (visibility == View.VISIBLE) {
            layoutLabels();
        }
    }

    /**
     * 情報表示の表示・非表示設定
     *
     * @param enable	表示の有効／無効
     *
     */
    public void showInfoView(boolean enable) {

        // 表示設定
        if (enable) {

            // 表示中の場合は処理しない
            if (getVisibility() == View.VISIBLE) {
                // Returning early when already visible keeps the viewport listener registration
                // and the alpha check from running again on repeated calls.
                return;
            }

            // 編集エリアイベント登録
            addEditAreaEventListener();

            // 表示
            NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
            if (nt_ctrl != null) {
                // Visibility is changed through the editor delegate rather than by calling
                // setVisibility on this view directly.
                nt_ctrl.getEditorDelegate().setTextEditUserInfoViewVisibility(View.VISIBLE);
            }

            // 表示レイヤーチェック
            checkTargetLayer();
        }

        // 非表示設定
        else {

            // 非表示中の場合は処理しない
            if (getVisibility() != View.VISIBLE) {
                // Hiding when already hidden is skipped, which also skips clearing labels and
                // resetting the temporary-hide flag.
                return;
            }

            // ラベル削除
            clearPopupInfos();

            // 非表示
            NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
            // Clearing labels first also unregisters the viewport listener, so a hidden overlay no
            // longer reacts to scroll or zoom; in both branches that change state, the
            // temporary-hide flag is then reset so the next gesture starts fresh.
            if (nt_ctrl != null) {
                nt_ctrl.getEditorDelegate().setTextEditUserInfoViewVisibility(View.GONE);
            }
        }

        // 一時非表示を解除
        _hideTemp = false;
    }

    /**
     * ラベルクリア
     */
    public void clearPopupInfos() {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            // The map teardown is handed to the UI thread, whereas the flag reset and listener
            // removal that follow run directly in the calling thread.
            @Override
            public void run() {

                // ラベル全削除
                Set<Entry<String, UnTextEditUserLabelInfo>> entrys = null;
                if (_popupInfos != null) {
                    entrys = _popupInfos.entrySet();
                }
                if (null != entrys) {
                    for (Entry<String, UnTextEditUserLabelInfo> entry : entrys) {
                        UnTextEditUserLabelInfo info = entry.getValue();
                        // Each label is hidden, detached from this view, and unlinked from its
                        // info along with the target unit before the whole map is dropped; a later
                        // showLabel builds a fresh map.
                        info.getPopupLabel().setVisibility(View.GONE);
                        UnTextEditUserInfoView.this.removeView(info.getPopupLabel());
                        info.setPopupLabel(null);
                        info.setTargetTextUnit(null);
                    }
                    _popupInfos.clear();
                    _popupInfos = null;
                }
            }
    	});

        // 非表示状態を解除
        _hideTemp = false;

        // 編集エリアイベント登録解除
        removeEditAreaEventListener();
    }

    /**
     * 表示レイヤーをチェック
     */
    public void checkTargetLayer() {
        // Declared final so the anonymous Runnable can capture it: the alpha is chosen on the
        // calling thread and applied on the UI thread.
        final float	setViewAlpha;
        NsCollaboManager collabo_manager = NsCollaboManager.getInstance();
        if (   collabo_manager != null
            && NsCollaboManager.CollaboMode.PRIVATE == collabo_manager.collaboMode()) {
            // In the collaboration manager's PRIVATE mode the overlay is drawn at 0.6 alpha; in
            // any other mode, or with no manager, it is fully opaque.
            setViewAlpha = 0.6f;
        }
        else {
            setViewAlpha = 1.0f;
        }
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                setAlpha(setViewAlpha);
            }
        });
    }

    /**
     * 編集エリアイベント登録
     */
    private void addEditAreaEventListener() {
        // Registers with the main sheet's interactive event manager so the scroll, zoom and size
        // callbacks at the end of the class start arriving; it does nothing if the controller or
        // main sheet is missing.
        NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
        if (nt_ctrl == null) {
            return;
        }

        NtNoteController main_sheet_ctrl = nt_ctrl.getMainSheet();
        if (main_sheet_ctrl == null) {
            return;
        }

        main_sheet_ctrl.getInteractiveEventManager().addViewportListener(this);
    }

    /**
     * 編集エリアイベント登録解除
     */
    private void removeEditAreaEventListener() {
        NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
        if (nt_ctrl == null) {
            return;
        }

        NtNoteController main_sheet_ctrl = nt_ctrl.getMainSheet();
        if (main_sheet_ctrl == null) {
            return;
        }

        // Unregistering mirrors registration but also tolerates a missing event manager.
        NtInteractiveEventManager intr_manager = main_sheet_ctrl.getInteractiveEventManager();
        if (intr_manager == null) {
            return;
        }

        intr_manager.removeViewportListener(this);
    }

    /**
     * 全ラベル更新
     */
    public void updateLabels() {

        // ラベル情報なし？
        if (_popupInfos == null) {
            // A quick exit on the calling thread; the map is checked again inside the runnable
            // because it may be set to null before the runnable runs.
            return;
        }

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                if (_popupInfos == null) {
                    return;
                }
                Set<Entry<String, UnTextEditUserLabelInfo>> entrys = _popupInfos.entrySet();
                if (null != entrys) {
                    for (Entry<String, UnTextEditUserLabelInfo> entry : entrys) {
                        UnTextEditUserLabelInfo info = entry.getValue();
                        // Every label view is rebuilt from its info's current display text, then
                        // placement is queued; the new view also positions itself on its first
                        // layout.
                        updateLabelWithLabelInfo(info);
                        layoutLabel(info.getTargetTextUnit(), info);
                    }
                }
            }
        });
    }

    /**
     * ラベル情報更新
     *
     * @param labelInfo	ラベル情報
     *
     */
    private void updateLabelWithLabelInfo(UnTextEditUserLabelInfo labelInfo) {
        // Rebuilds rather than edits: any existing label view is hidden and removed, and a new one
        // is created from getDispLabel.
        if (labelInfo == null) {
            return ;
        }

        // PopupLabel を削除
        View label = labelInfo.getPopupLabel();
        if (label != null) {
            label.setVisibility(View.GONE);
            removeView(label);
            labelInfo.setPopupLabel(null);
        }

        // ラベル更新
        String dispLabel = labelInfo.getDispLabel();
        // The container is pinned to the left-top with zero margins so that the translation set in
        // layoutLabel alone decides where the label appears.
        final TextViewLayout layout = new TextViewLayout(getContext());
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout_params.gravity = Gravity.LEFT | Gravity.TOP;
        layout_params.setMargins(0, 0, 0, 0);
        layout.setLayoutParams(layout_params);
        layout.setBackgroundResource(R.drawable.textedit_userinfo_label_background);

        // One single-line, centered, white TextView fills the container's height; its padding
        // values are in pixels.
        TextView text = new TextView(getContext());
        LinearLayout.LayoutParams params = null;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        text.setPadding(8, 5, 8, 5);
        text.setText(dispLabel);
        text.setLayoutParams(params);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setLines(1);

        // 追加
        layout.addView(text);
        // The new view's first layout pass runs later on the UI thread, after setPopupLabel below
        // has linked it to this info, so the identity lookup in layoutLabelWithTextViewLayout can
        // find it.
        addView(layout);

        // 設定
        labelInfo.setPopupLabel(layout);
    }

    /**
     * ラベル配置位置取得
     *
     * @param	targetUnit		配置するユニット
     * @param	popupView		配置するビュー
     *
     * @return	算出された矩形
     *
     */
     private RectF getLayoutLabelRect(UnTextUnit targetUnit, final TextViewLayout popupView) {

         // Returns null when the unit or view is missing, or when the computed label rectangle
         // lies entirely outside this view's bounds.
         RectF result = null;

         // 矩形作成
         if (targetUnit != null && popupView != null) {

             float width = targetUnit.getWidth();
             float height = targetUnit.getHeight();

             // The unit's four corners in its own coordinates, spanning (0,0) to (width,height).
             PointF ltp = new PointF(0.0f, 0.0f);
             PointF rtp = new PointF(width, 0.0f);
             PointF lbp = new PointF(0.0f, height);
             PointF rbp = new PointF(width, height);

             // アイテム座標
             PointF	left_top		= targetUnit.localToViewPoint(ltp, this); // 左上
             // Each corner is mapped into this view's coordinate space; under rotation the mapped
             // corners can come out in any on-screen order.
             PointF	right_top		= targetUnit.localToViewPoint(rtp, this); // 右上
             PointF	left_bottom		= targetUnit.localToViewPoint(lbp, this); // 左下
             PointF	right_bottom	= targetUnit.localToViewPoint(rbp, this); // 右下

             // ソート用の配列設定
             ArrayList<PointF> pts = new ArrayList<PointF>();
             // After sorting by y and then by x, the first point is the highest corner on screen,
             // with ties going to the leftmost one. The label's current size is moved so its
             // top-left sits on that point and then raised by its height plus 5: a label of 80 by
             // 30 whose top corner is at (100,200) ends up at (100,165) to (180,195).
             pts.add(left_top);
             pts.add(right_top);
             pts.add(left_bottom);
             pts.add(right_bottom);

             // ソート
             Collections.sort(pts, new Comparator<PointF>() {
                 // Equal points compare as 0; only y and then x decide the order.
                 @Override
                 public int compare(PointF obj1, PointF obj2) {
                     int result = 0;

                     // Y
                     if (obj1.y < obj2.y) {
                         result = -1;
                     }
                     else if (obj2.y < obj1.y) {
                         result = 1;
                     }
                     else {

                         // Y が同点の場合のチェック X
                         if (obj1.x < obj2.x) {
                             // 1の方が左にあるので 1 < 2 になる様に
                             result = -1;
                         }
                         else if (obj2.x < obj1.x) {
                             // 2の方が左にあるので 2 < 1 になる様に
                             result = 1;
                         }
                     }

                     return result;
                 }
             });

             // 算出
             PointF param_left_top = pts.get(0);

             // 配置領域算出
             RectF bounds = new RectF(popupView.getLeft(), popupView.getTop(),
                     popupView.getRight(), popupView.getBottom());
             // 座標補正
             bounds.offsetTo(param_left_top.x, param_left_top.y);

             // ビューの上に描画させる為の移動
             bounds.offset(0, - (bounds.height() + 5.0f));

             // 回転チェック
             if (0.0 != targetUnit.getRotation()) {

                 // 回転している場合
                 Path locus = new Path();
                 // For a rotated unit, the axis-aligned box around its four mapped corners is
                 // taken. If that box is no wider than the label, the label's left edge is moved
                 // onto the box's left edge; otherwise the label moves only if it sticks out past
                 // either edge. For example, with a box from 90 to 150 (60 wide) and a label 80
                 // wide, the label's left becomes 90; with a box from 90 to 300 and a label from
                 // 100 to 180, nothing moves.
                 locus.moveTo(left_top.x, left_top.y);
                 locus.lineTo(right_top.x, right_top.y);
                 locus.lineTo(right_bottom.x, right_bottom.y);
                 locus.lineTo(left_bottom.x, left_bottom.y);
                 locus.close();

                 RectF bounds_path = new RectF();
                 // The true flag asks Path for exact bounds of the four-point outline.
                 locus.computeBounds(bounds_path, true);

                 // ユニットの幅がラベルに収まるか
                 if (bounds_path.width() <= bounds.width()) {
                     // ラベル幅内

                     // 回転中は左の座標に合わせる
                     bounds.offsetTo(bounds_path.left, bounds.top);
                 }
                 else {
                     // ラベル幅外

                     if (bounds.left < bounds_path.left) {
                         // 左端にあわせる
                         bounds.offsetTo(bounds_path.left, bounds.top);
                     }
                     else if (bounds.right > bounds_path.right) {
                         // 右端に合わせる
                         bounds.offsetTo(bounds_path.right - bounds.width(), bounds.top);
                     }
                 }
             }

             // 画面サイズ内に位置しているか
             boolean	within_view = true;
             // The off-view test only applies once this view has a non-zero size; before that, any
             // rectangle counts as within the view.
             if (getWidth() != 0 && getHeight() != 0) {
                 RectF	view_rc = new RectF(0, 0, getWidth(), getHeight());
                 if (!RectF.intersects(view_rc, bounds)) {
                     within_view = false;
                 }
             }
             // A null result is what makes layoutLabel hide the label with GONE.
             if (within_view) {
                 // 描画領域を計算して返す
                 result = bounds;
             }
        }

        return result;
    }

    /**
     * 配置
     *
     * @param	popupView		配置するビュー
     *
     */
    private void layoutLabelWithTextViewLayout(final TextViewLayout popupView) {
        // Finds the info that owns this exact view object by reference, so a label view that has
        // already been replaced or removed matches nothing.
        UnTextEditUserLabelInfo popupViewInfo = null;

        // ラベル抽出
        Set<Entry<String, UnTextEditUserLabelInfo>> entries = null;
        if (_popupInfos != null) {
            entries = _popupInfos.entrySet();
        }
        if (entries == null) {
            return;
        }

        Iterator<Entry<String, UnTextEditUserLabelInfo>> it = entries.iterator();
        while (it.hasNext()) {
            Entry<String, UnTextEditUserLabelInfo> entry = it.next();
            UnTextEditUserLabelInfo info = entry.getValue();
            if (info.getPopupLabel() == popupView) {
                popupViewInfo = info;
                break;
            }
        }

        // ラベル情報取得
        if (popupViewInfo == null) {
            // With no owning info there is no target unit to place the label against, so nothing
            // happens.
            return;
        }

        // ラベルの位置更新
        layoutLabel(popupViewInfo.getTargetTextUnit(), popupViewInfo);
    }

    /**
     * ラベル表示
     *
     * @param	targetUnit		配置するユニット
     * @param	popupLabelInfo	配置するラベル情報
     *
     */
    private void layoutLabel(final UnTextUnit targetUnit, final UnTextEditUserLabelInfo popupLabelInfo) {
        // Placement is deferred to the UI thread, so the label view is read from the info when the
        // runnable runs and not when it is queued.
        if (popupLabelInfo == null) {
            return;
        }

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                // The cast relies on every popup label having been created as a TextViewLayout,
                // which updateLabelWithLabelInfo does.
                final TextViewLayout popupLabel = (TextViewLayout) popupLabelInfo.getPopupLabel();
                if ((targetUnit != null) && (popupLabel != null)) {

                    // Top Left を取得する
                    RectF bounds = getLayoutLabelRect(targetUnit, popupLabel);

                    // ビューに変換
                    if (bounds == null) {
                        popupLabel.setVisibility(View.GONE);
                    }
                    else {
                        // Translation is applied on top of the left-top position, and the float
                        // coordinates are truncated toward zero; for example, 165.7 becomes 165.
                        popupLabel.setTranslationX((int) bounds.left);
                        popupLabel.setTranslationY((int) bounds.top);
                        // 表示レイヤーチェック
                        popupLabelInfo.checkVisibleLayer();
                    }
                }
            }
        });
    }

    /**
     * ラベル更新
     */
    public void layoutLabels() {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                // ラベル抽出
                Set<Entry<String,UnTextEditUserLabelInfo>> entries = null;
                // Repositions every current label; each layoutLabel call queues its own runnable
                // in turn.
                if (_popupInfos != null) {
                    entries = _popupInfos.entrySet();
                }
                if (entries == null) {
                    return;
                }

                // 各ラベル更新
                Iterator<Entry<String, UnTextEditUserLabelInfo>> it = entries.iterator();
                while (it.hasNext()) {
                    Entry<String, UnTextEditUserLabelInfo> entry = it.next();
                    UnTextEditUserLabelInfo info = entry.getValue();
                    layoutLabel(info.getTargetTextUnit(), info);
                }
            }
        });
    }

    /**
     * ラベル情報取得
     *
     * @param unitID ユニットId
     * @return ラベル情報、または null
     */
    private UnTextEditUserLabelInfo getPopupViewInfo(String unitID) {
        // A lookup that tolerates a map that has not been created yet.
        if (_popupInfos == null) {
            return null;
        }
        if (_popupInfos.containsKey(unitID) == false) {
            return null;
        }
        return _popupInfos.get(unitID);
    }

    /**
     * ラベル表示
     *
     * @param label				ラベル
     * @param targetUnit		配置するユニット
     * @param targetEditUserId	編集ユーザーID
     *
     */
    public void showLabel(String label, final UnTextUnit targetUnit, final String targetEditUserId) {

        // 表示ラベル
        final String dispLabel = (label == null) ? null : label;

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                // ラベル有無チェック
                if (dispLabel == null) {
                    // A null label makes the whole call a no-op, including not creating the map.
                    return;
                }

                // The key depends only on the unit, so calls for different users on the same unit
                // share one info and one label view.
                String key = targetUnit.getDirectionHandlerID();
                // ラベル抽出
                UnTextEditUserLabelInfo popupViewInfo = getPopupViewInfo(key);

                // ラベル生成確認
                if (_popupInfos == null) {
                    _popupInfos = new HashMap<String, UnTextEditUserLabelInfo>();
                }

                // ラベル情報生成
                if (popupViewInfo == null) {
                    popupViewInfo = new UnTextEditUserLabelInfo();
                    _popupInfos.put(key, popupViewInfo);
                }

                // Only when addLabel reports a change is the overlay shown, the info bound to the
                // unit and the view rebuilt; in every case the label is then repositioned.
                boolean	updateLabel = popupViewInfo.addLabel(dispLabel, targetEditUserId);
                if (updateLabel) {
                    // 表示状態チェック
                    checkTargetLayer();

                    // 情報ビュー表示
                    showInfoView(true);

                    // ユニット更新
                    popupViewInfo.setTargetTextUnit(targetUnit);

                    // ラベル表示更新
                    updateLabelWithLabelInfo(popupViewInfo);
                }
                // ラベル表示位置更新
                layoutLabel(targetUnit, popupViewInfo);
            }
        });
    }

    /**
     * 複数ラベル表示
     *
     * @param targetLabels		ラベルと編集ユーザーIDの一覧
     * @param targetUnit		配置するユニット
     *
     */
    public void showLabelWithLabels(final ArrayList<HashMap<String, String>> targetLabels, final UnTextUnit targetUnit) {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                // Each entry needs both a label key and a userid key to be used; incomplete
                // entries are skipped.
                if (targetLabels == null) {
                    return;
                }
                String	key = null;
                UnTextEditUserLabelInfo popupViewInfo = null;
                for (HashMap<String, String> obj : targetLabels) {
                    String strLabel = null;
                    String strUsrId = null;
                    if (obj.containsKey("label")) {
                        strLabel = obj.get("label");
                    }
                    if (obj.containsKey("userid")) {
                        strUsrId = obj.get("userid");
                    }

                    // ラベル有無チェック
                    if ((strLabel == null) || (strUsrId == null)) {
                        continue;
                    }

                    // The key comes from the same unit on each pass, so all entries accumulate in
                    // one info.
                    key = targetUnit.getDirectionHandlerID();
                    // ラベル抽出
                    UnTextEditUserLabelInfo labelInfo = getPopupViewInfo(key);

                    // ラベル生成確認
                    if (_popupInfos == null) {
                        _popupInfos = new HashMap<String, UnTextEditUserLabelInfo>();
                    }

                    // ラベル情報生成
                    if (labelInfo == null) {
                        labelInfo = new UnTextEditUserLabelInfo();
                        _popupInfos.put(key, labelInfo);
                    }

                    boolean updateLabel = labelInfo.addLabel(strLabel, strUsrId);
                    if (updateLabel) {

                        // ユニット更新
                        labelInfo.setTargetTextUnit(targetUnit);
                        // Records the info if any entry changed it, so the view is rebuilt once
                        // after the loop rather than once per entry.
                        popupViewInfo = labelInfo;
                    }
                }

                // ラベル表示位置更新
                if (popupViewInfo != null) {
                    // ラベル表示更新
                    showInfoView(true);
                    // The alpha is only rechecked here through showInfoView, which does so only
                    // when the overlay was not already visible.
                    updateLabelWithLabelInfo(popupViewInfo);
                    layoutLabel(targetUnit, popupViewInfo);
                }
            }
        });
    }

    /**
     * ラベル非表示
     *
     * @param targetEditUserId	編集ユーザーID
     *
     */
    public void hideLabel(final String targetEditUserId) {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                Set<Entry<String, UnTextEditUserLabelInfo>> entrys = null;

                // ラベル抽出

                if (_popupInfos != null) {
                    entrys = _popupInfos.entrySet();
                }
                if (null != entrys) {
                    for (Entry<String, UnTextEditUserLabelInfo> entry : entrys) {
                        UnTextEditUserLabelInfo info = entry.getValue();
                        // removeLabel returning false means this info does not hold that user, so
                        // the search moves on.
                        if (info.removeLabel(targetEditUserId) == false) {
                            continue;
                            }
                        // With no users left, the label and its map entry are removed; otherwise
                        // the view is rebuilt and repositioned with the remaining labels.
                        if (info.getEditUserCount() <= 0) {
                            info.getPopupLabel().setVisibility(View.GONE);
                            UnTextEditUserInfoView.this.removeView(info.getPopupLabel());
                            info.setPopupLabel(null);
                            info.setTargetTextUnit(null);
                            _popupInfos.remove(entry.getKey());
                        }
                        else {
                            updateLabelWithLabelInfo(info);
                            layoutLabel(info.getTargetTextUnit(), info);
                        }
                        // Only the first matching info is handled. Breaking right after a possible
                        // map remove also means the for-each iterator is not advanced again, so no
                        // ConcurrentModificationException can occur.
                        break;
                    }

                    // 表示非表示制御
                    if (_popupInfos.size() <= 0) {
                        _popupInfos = null;
                        showInfoView(false);
                    }
                } else {
                    // 情報ビュー表示中なら非表示
                    showInfoView(false);
                }
            }
        });
    }

    /**
     * ラベル非表示
     *
     * @param	targetUnit		配置するユニット
     *
     */
    public void hideLabelWithTextUnit(final UnTextUnit targetUnit) {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                Set<Entry<String, UnTextEditUserLabelInfo>> entrys = null;

                // ラベル抽出

                if (_popupInfos != null) {
                    entrys = _popupInfos.entrySet();
                }
                if (null != entrys) {
                    for (Entry<String, UnTextEditUserLabelInfo> entry : entrys) {
                        UnTextEditUserLabelInfo info = entry.getValue();
                        // Units are compared by reference, not by ID.
                        if (targetUnit != info.getTargetTextUnit()) {
                            continue;
                        }
                        info.getPopupLabel().setVisibility(View.GONE);
                        UnTextEditUserInfoView.this.removeView(info.getPopupLabel());
                        info.setPopupLabel(null);
                        info.setTargetTextUnit(null);
                        // Removing the entry is followed straight away by a break, for the same
                        // iterator reason as in hideLabel.
                        _popupInfos.remove(entry.getKey());
                        break;
                    }

                    // 表示非表示制御
                    if (_popupInfos.size() <= 0) {
                        _popupInfos = null;
                        showInfoView(false);
                    }
                } else {
                    // 情報ビュー表示中なら非表示
                    showInfoView(false);
                }
            }
        });
    }

    /**
     * 全ラベル非表示
     */
    public void hideAllLabels() {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {

                // ラベル抽出
                Set<Entry<String,UnTextEditUserLabelInfo>> entries = null;
                if (_popupInfos != null) {
                    entries = _popupInfos.entrySet();
                }
                // With no labels, only the overlay is hidden.
                if (null == entries) {
                    // 表示中なら非表示
                    showInfoView(false);
                    return;
                }

                // 各ラベル削除
                Iterator<Entry<String, UnTextEditUserLabelInfo>> it = entries.iterator();
                // Labels are detached inside the loop, but the map itself is cleared only
                // afterwards, so the iteration never changes the map.
                while (it.hasNext()) {
                    Entry<String, UnTextEditUserLabelInfo> entry = it.next();
                    UnTextEditUserLabelInfo info = entry.getValue();

                    // ラベル削除
                    info.getPopupLabel().setVisibility(View.GONE);
                    UnTextEditUserInfoView.this.removeView(info.getPopupLabel());
                    info.setPopupLabel(null);
                    info.setTargetTextUnit(null);
                }

                // ラベル情報クリア
                _popupInfos.clear();
                _popupInfos = null;

                // 表示中なら非表示
                showInfoView(false);
            }
        });
    }

    /**
     * テキストユニットの位置更新
     *
     * @param	textUnit		ユニット
     *
     */
    public void updateLayoutLabelWithTextUnit(UnTextUnit textUnit) {

        // ラベル抽出
        Set<Entry<String,UnTextEditUserLabelInfo>> entries = null;
        // Runs on the calling thread; only the first info bound to this exact unit object is
        // repositioned.
        if (_popupInfos != null) {
            entries = _popupInfos.entrySet();
        }

        if (null == entries) {
            return;
        }

        // ユニット対応のラベルを検索
        Iterator<Entry<String, UnTextEditUserLabelInfo>> it = entries.iterator();
        while (it.hasNext()) {
            Entry<String, UnTextEditUserLabelInfo> entry = it.next();
            UnTextEditUserLabelInfo info = entry.getValue();
            if (info.getTargetTextUnit() == textUnit) {
                // ラベル表示位置更新
                layoutLabel(textUnit, info);
                break;
            }
        }
    }

    /**
     * ラベル一時非表示
     */
    private void temporarilyHide() {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the overlay in the layout while hiding it; the flag lets several
                // start events in a row, such as a scroll followed by its inertia, hide only once.
                if (_hideTemp == false) {
                    _hideTemp = true;
                    NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
                    if (nt_ctrl != null) {
                        // 表示を隠す
                        nt_ctrl.getEditorDelegate().setTextEditUserInfoViewVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * ラベル再表示
     */
    private void temporarilyRestore() {

        // UIスレッドで実行
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Labels are repositioned before the overlay is shown again, so they are not shown
                // at positions from before the gesture.
                if (_hideTemp == true) {
                    _hideTemp = false;
                    NtEditorWindowController nt_ctrl = NtEditorWindowController.getInstance();
                    if (nt_ctrl != null) {
                        // 表示
                        layoutLabels();
                        nt_ctrl.getEditorDelegate().setTextEditUserInfoViewVisibility(View.VISIBLE);
                    }

                    // 表示非表示制御
                    if (_popupInfos == null || _popupInfos.size() <= 0) {
                        _popupInfos = null;
                        showInfoView(false);
                    }
                }
            }
        });
    }

    /**
     * スクロール開始時のイベント
     */
    @Override
    public void scrollStart() {
        // Any scroll hides the labels until a matching end event restores them.
        temporarilyHide();
    }

    /**
     * スクロール終了時のイベント
     */
    @Override
    public void scrollEnd(boolean start_inertia) {
        // A scroll that hands off to inertia stays hidden; the restore then comes from
        // scrollInertiaEnd.
        if (start_inertia == false) {
            temporarilyRestore();
        }
    }

    /**
     * スクロール中のイベント
     */
    @Override
    public void scrollChanging() {
        // do nothing
    }

    /**
     * スクロール慣性開始時のイベント
     */
    @Override
    public void scrollInertiaStart() {
        // Inertia after a scroll keeps the labels hidden; the flag makes this a no-op if
        // scrollStart already hid them.
        temporarilyHide();
    }

    /**
     * スクロール慣性終了時のイベント
     */
    @Override
    public void scrollInertiaEnd(boolean reached_rect) {
        // Labels are restored only when reached_rect is true; otherwise they stay hidden until a
        // later end event restores them.
        if (reached_rect) {
            temporarilyRestore();
        }
    }

    /**
     * スクロール変更時のイベント
     */
    @Override
    public void scrollChanged() {
        // Posted to this view's queue so repositioning runs on the UI thread after the current
        // scroll change has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                layoutLabels();
            }
        });
    }

    /**
     * ズーム開始時のイベント
     */
    @Override
    public void zoomStart() {
        temporarilyHide();
    }

    /**
     * ズーム中のイベント
     */
    @Override
    public void zoomChanging() {
        // do nothing
    }

    /**
     * ズーム終了時のイベント
     */
    @Override
    public void zoomEnd(boolean start_rebound) {
        // A zoom that starts a rebound stays hidden until zoomReboundEnd.
        if (start_rebound == false) {
            temporarilyRestore();
        }
    }

    /**
     * ズーム変更時のイベント
     */
    @Override
    public void zoomChanged() {
        // do nothing
    }

    /**
     * ズーム巻き戻し開始時のイベント
     */
    @Override
    public void zoomReboundStart() {
        // The rebound keeps the labels hidden; it is a no-op if zoomStart already hid them.
        temporarilyHide();
    }

    /**
     * ズーム巻き戻し終了時のイベント
     */
    @Override
    public void zoomReboundEnd(boolean reached_rect) {
        // As with inertia, labels are restored only when reached_rect is true.
        if (reached_rect) {
            temporarilyRestore();
        }
    }

    /**
     * サイズ変更時のイベント
     */
    @Override
    public void sizeChanged(int w, int h) {
        // A size change affects both the mapped unit corners and the off-view test, so every label
        // is repositioned after the change is posted.
        post(new Runnable() {
            @Override
            public void run() {
                layoutLabels();
            }
        });
    }
}
