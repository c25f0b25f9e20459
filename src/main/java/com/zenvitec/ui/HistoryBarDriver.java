/*
 * Keeps a bar of history tabs in step with the shared most-recently-used document list
 * (NtMRUDocList), and reaches list entries beyond the visible tabs through a 'more' popup menu.
 * The constructor registers the driver with the list, the user-defaults store and the pane's
 * layout observer, and dispose() removes those registrations. Each layout pass goes to
 * updateViewSize, which works out how many tabs fit, stores that count in the list and then lets
 * updateTabs add or trim tab views. List events are handed to CmTaskManager to run on the UI
 * thread. A single DocInfo buffer is refilled before each tab or menu item is built.
 */
package com.zenvitec.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtUserDefaults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements four callbacks: drops from the draggable tab container, change events from the MRU
 * list, select and delete requests from single tabs, and global layout passes of the pane.
 */
public class HistoryBarDriver
    implements IDraggableContainer.OnItemDropListener,
               NtMRUDocList.IMruEventHandler,
               HistoryTab.IHistoryTabEventHandler,
               ViewTreeObserver.OnGlobalLayoutListener
{
    ////////////////////////////////////////////////////////////////
    //	定数定義.
    ////////////////////////////////////////////////////////////////
    private static final float TAB_WIDTH_DP = 140.0f;       //!< 履歴バーの各タブの標準幅.(dp)
    /**
     * The dp constants are turned into pixels in init by multiplying by the display density and
     * rounding. For example, at density 2.0 a tab is 280 px wide, the gap between tabs is 10 px
     * and the top and bottom padding is 6 px.
     */
    private static final float TAB_MARGIN_DP = 5.0f;        //!< 履歴バーの各タブの間隔.(dp)
    private static final float TAB_PADDING_DP = 3.0f;       //!< 履歴バーのタブ上下のパディング幅.(dp)

    private static final float BAR_LEFT_MARGIN_DP = 0.0f;   //!< 履歴バー左端余白.(dp)
    /**
     * calcTabCount subtracts both bar margins from the available width before it divides by the
     * tab pitch, so this right margin is width that never holds a tab.
     */
    private static final float BAR_RIGHT_MARGIN_DP = 45.0f; //!< 履歴バー右端余白.(dp)

    private static final int COLOR_FG_LITE = 0xFF3A3A3A;    //!< lite時文字色.
    private static final int COLOR_FG_DARK = 0xFFFFFFFF;    //!< dark時文字色.
    private static final int COLOR_FG_PRESS = 0xFF202020;   //!< press時文字色.
    private static final int COLOR_BG_LITE = 0xFFECECEC;    //!< lite時タブ背景色.
    private static final int COLOR_BG_DARK = 0xFF65686E;    //!< dark時タブ背景色.
    private static final int COLOR_BG_PRESS_SA = 0xFFAA9696;//!< press時タブ背景色(共有ノート).
    private static final int COLOR_BG_PRESS_NA = 0xFF96AAB4;//!< press時タブ背景色(共有ノート以外).

    private static final int COLOR_MF_SEL   = 0xFFFFFFFF;   //!< selected時文字色.
    private static final int COLOR_MF_NOR   = 0xFF3A3A3A;   //!< normal時文字色.
    private static final int COLOR_MF_PRESS = COLOR_MF_NOR; //!< press時文字色.
    private static final int COLOR_MB_SEL   = COLOR_BG_DARK;//!< selected時背景色.
    private static final int COLOR_MB_NOR   = 0xFFFAFAFA;   //!< normal時背景色.
    private static final int COLOR_MB_PRESS = 0xFFE5E5E5;   //!< press時背景色.

    /**
     * The state arrays are shared by every tab and menu item state list. Entries are matched in
     * insertion order, so selected is tested before pressed. A spec holding only 0 matches any
     * state, so it has to stay last as the fallback.
     */
    private static final int[] sStatePressed    = new int[]{ android.R.attr.state_pressed };
    private static final int[] sStateSelected   = new int[]{ android.R.attr.state_selected };
    private static final int[] sStateNormal     = new int[]{ 0 };

    /**
     * The order of this array decides which color slot goes with which state in the two
     * ColorStateLists below: slot 0 is selected, slot 1 pressed and slot 2 any other state.
     */
    private static final int[][] states = new int[][]{ sStateSelected, sStatePressed, sStateNormal };
    /**
     * For the lite list the selected entry gets COLOR_FG_DARK and every other unpressed state gets
     * COLOR_FG_LITE. sColorTextDark swaps those two and keeps the same pressed color.
     */
    private static final ColorStateList sColorTextLite = new ColorStateList(states, new int[]{ COLOR_FG_DARK, COLOR_FG_PRESS, COLOR_FG_LITE });
    private static final ColorStateList sColorTextDark = new ColorStateList(states, new int[]{ COLOR_FG_LITE, COLOR_FG_PRESS, COLOR_FG_DARK });

    /**
     * The menu colors are created lazily on the first setMenuItemDrawables call. They live in
     * statics, so every menu item view built by any instance uses the same objects.
     */
    private static ColorStateList					sColorTextMenu = null;
    private static Drawable							sColorMbSel = null;
    private static Drawable							sColorMbPress = null;
    private static Drawable							sColorMbNor = null;

    ////////////////////////////////////////////////////////////////
    //	フィールド
    ////////////////////////////////////////////////////////////////
    private DraggableStackPanel     mHistoryBar = null;
    /**
     * The views are held weakly, so the driver does not keep them alive. dispose, updateViewSize,
     * setVisibility, isHistoryBarVisible and updateMoreButtonState check get() for null before
     * using the view.
     */
    private WeakReference<ImageButton>  mMoreButton = null;
    private WeakReference<View>   mHistoryBarPane = null;
    /**
     * Scratch buffer filled by getCurrentDocumentInfo or NtMRUDocList.getDocInfo. Its title and
     * flags are read straight after each fill, and the next fill overwrites them.
     */
    private NtMRUDocList.DocInfo    mDocInfo = new NtMRUDocList.DocInfo();
    /**
     * The last seen pane size. Both start at 0, so the first layout pass that gives a nonzero
     * width triggers a full tab-count recalculation.
     */
    private int                     mPrevBarWidth = 0;
    private int                     mPrevBarHeight = 0;
    /**
     * True between the begin and end calls of a multi-item event. While it is set, the append,
     * delete, move and status handlers ignore their events, and the end call rebuilds every tab
     * through initTabs.
     */
    private boolean                 mMulti = false;

    private View.OnClickListener    mOnClickMoreButtonListener = null;
    private ICmEventHandler<NtUserDefaults> mOnUserDefaultsChangedListener = null;

    private WeakReference<OnHistoryBarHeightChangeListener> mOnHeightChangedListener = null;

    private float                   mDensity = 1.0f;
    /**
     * These hold pixel values once init has run. Until then they hold the raw dp numbers, but init
     * runs inside the constructor, so no other method sees those.
     */
    private int                     BAR_LEFT_MARGIN = 0;
    private int                     BAR_RIGHT_MARGIN = 45;
    private int                     TAB_WIDTH = 140;
    private int                     TAB_MARGIN = 5;
    private int                     TAB_PADDING = 3;

    private HistoryMenuItemView.HistoryMenuEventHandler mMenuEventListener = null;

    ////////////////////////////////////////////////////////////////
    /*
     * public class HistoryBarDriver
     */
    public
    HistoryBarDriver(FragmentActivity activity, OnHistoryBarHeightChangeListener listener)
    {
        super();
        // init runs before the listener is stored. The visibility and size notifications that init
        // fires therefore reach no height listener.
        init(activity);
        setOnHeightChangedListener(listener);
    }

    ////////////////////////////////////////////////////////////////
    /*
     * Initializer.
     *
     * 履歴バー各種の初期化処理。.
     *
     * @param activity FragmentActivity
     * @return なし。
     */
    private void
    init(FragmentActivity activity)
    {
        // The density turns the dp constants into pixels. With density 1.5 and a width of 140 dp,
        // Math.round(210.0) gives a tab width of 210 px.
        mDensity = CmUtils.getDisplayMetrics().density;
        BAR_LEFT_MARGIN = Math.round(mDensity * BAR_LEFT_MARGIN_DP);
        BAR_RIGHT_MARGIN = Math.round(mDensity * BAR_RIGHT_MARGIN_DP);
        TAB_WIDTH = Math.round(mDensity * TAB_WIDTH_DP);
        TAB_MARGIN = Math.round(mDensity * TAB_MARGIN_DP);
        TAB_PADDING = Math.round(mDensity * TAB_PADDING_DP);

        // The pane is looked up in the given activity and holds both the tab container and the
        // 'more' button. All later lookups are made inside it.
        View pane = activity.findViewById(R.id.historyBar);
        mHistoryBarPane = new WeakReference<View>(pane);

        // The driver itself is the layout listener. Every global layout pass of the pane's tree
        // calls onGlobalLayout, which calls updateViewSize.
        pane.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // 履歴バー初期化。.
        FrameLayout historyBar = (FrameLayout) pane.findViewById(R.id.historyTabBar);

        // mHistoryBar はdroppable
        mHistoryBar = new DraggableStackPanel(historyBar);
        // Drags that end inside the container are reported to onItemMoved, which moves the same
        // entry in the MRU list.
        mHistoryBar.setOnItemDropListener(this);

        // ----------------------------------------------------
        // mMoreButton はイベントハンドラ。.
        ImageButton moreButton = (ImageButton) pane.findViewById(R.id.historyMoreButton);
        mMoreButton = new WeakReference<ImageButton>(moreButton);

        // MRU List イベントハンドラ。.
        NtMRUDocList.getInstance().addEventListener(this);

        // more button click handler。.
        if(mOnClickMoreButtonListener == null) {
            // The click handler only forwards to onMoreButtonClicked, passing the button view so
            // the menu can be placed against its bounds.
            mOnClickMoreButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 'more' メニューを表示。.
                    onMoreButtonClicked(v);
                }
            };
        }
        // The handler is kept in a field so that dispose can remove the very same instance under
        // the same key.
        if(mOnUserDefaultsChangedListener == null) {
            mOnUserDefaultsChangedListener = new ICmEventHandler<NtUserDefaults>() {
                @Override
                public void invoke(NtUserDefaults param) {
                    onVisibilitySettingChanged(param);
                }

            };
        }

        // The button's click handler is detached again in dispose.
        moreButton.setOnClickListener(mOnClickMoreButtonListener);

        // 設定の変更通知ハンドラ追加。.
        NtUserDefaults pref = NtUserDefaults.getInstance();
        // Only changes to this key reach onVisibilitySettingChanged. The call that follows applies
        // the current value straight away.
        pref.addOnChangeListener("MMJNtHistoryBarShow", mOnUserDefaultsChangedListener);

        // 現在状態で反映。.
        onVisibilitySettingChanged(pref);

        // 要サイズ変更。.
        updateViewSize(activity);
    }

    /**
     * Undoes every registration made by init and also resets the list's current selection.
     * mHistoryBar is set to null at the end, so no method that reads it may be called on this
     * instance afterwards.
     */
    public void
    dispose()
    {
        // The drop listener is cleared first, so a drag that ends during teardown no longer moves
        // list entries.
        mHistoryBar.setOnItemDropListener(null);

        NtMRUDocList mru = NtMRUDocList.getInstance();
        mru.removeEventListener(this);
        // The list's current selection is reset as part of teardown.
        mru.resetCurrentSelection();

        NtUserDefaults pref = NtUserDefaults.getInstance();
        // Must use the same key and handler instance that init registered.
        pref.removeOnChangeListener("MMJNtHistoryBarShow", mOnUserDefaultsChangedListener);

        ImageButton moreButton = mMoreButton.get();
        if(moreButton != null) {
            moreButton.setOnClickListener(null);
        }

        // The pane may already have been collected. In that case its observer cannot be reached
        // and removal is skipped.
        View pane = mHistoryBarPane.get();
        if(pane != null) {
            pane.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        mHistoryBar = null;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * 履歴バーの高さ変更をコールバックで受け取るリスナーを設定あるいは削除。.
     *
     * 前提:
     *  なし。
     *
     * @param listener OnHistoryBarHeightChangeListener
     * @return なし。
     */
    public void
    setOnHeightChangedListener(OnHistoryBarHeightChangeListener listener)
    {
        // The listener is held only weakly. The caller must keep its own strong reference, or
        // notifications stop once the listener is collected.
        if(listener != null) {
            mOnHeightChangedListener = new WeakReference<OnHistoryBarHeightChangeListener>(listener);
        }
        else {
            mOnHeightChangedListener = null;
        }
    }

    /*
     * 設定されているリスナーを取得。.
     *
     * 前提:
     *  なし。
     *
     * @param なし。
     * @return リスナー、あるいは null
     */
    private OnHistoryBarHeightChangeListener
    getOnHeightChangedListener()
    {
        // Returns null both when no listener was set and when it has been collected.
        return mOnHeightChangedListener != null ? mOnHeightChangedListener.get() : null;
    }

    ////////////////////////////////////////////////////////////////
    /*
     * setTabColor.
     *
     * 履歴バーのタブの色を設定。.
     * アクティブ、非アクティブ色の決定まで。.
     *
     * 前提:
     *  なし。
     *
     * @param tab HistoryTab
     * @param isShareNote true: 共有ノート mDocInfo.IsKindOfShare
     * @param isTemplate テンプレートの場合はtrue mDocInfo.IsKindOfTemplate
     * @param collaboMode true:コラボモード
     * @return なし（内部で変更）。
     */
    private void
    setTabColor(HistoryTab tab, boolean isShareNote, boolean isTemplate, boolean collaboMode)
    {
        // New state lists are built for each call and handed to the tab through setDrawables.
        StateListDrawable bgDrawable = new StateListDrawable();
        StateListDrawable icDrawable = new StateListDrawable();

        Resources res = CmUtils.getApplicationContext().getResources();

        // The pressed background depends only on the share flag and is the same in both color
        // modes.
        int bgPressColor = isShareNote ? COLOR_BG_PRESS_SA : COLOR_BG_PRESS_NA;

        // In collabo mode the selected tab gets COLOR_BG_DARK with the dark icon and the other
        // tabs get COLOR_BG_LITE with the lite icon. The else branch swaps each pair.
        if(collaboMode) {
            // --------------------------------------------
            // タブ文字色。.
            ColorStateList colorState = sColorTextLite;

            // --------------------------------------------
            // タブ背景色。.
            bgDrawable.addState(sStateSelected, new ColorDrawable(COLOR_BG_DARK));
            bgDrawable.addState(sStatePressed, new ColorDrawable(bgPressColor));
            bgDrawable.addState(sStateNormal, new ColorDrawable(COLOR_BG_LITE));

            // --------------------------------------------
            // タブアイコン設定。.
            Drawable ic;

            // The template flag is tested first, so a document that is both a template and shared
            // shows the template icon.
            if(isTemplate) {
                ic = res.getDrawable(R.drawable.htab_tmpl_icon_dark);
                icDrawable.addState(sStateSelected, ic);
                // Pressed reuses the drawable of the selected state, and only the normal state
                // gets the other icon variant.
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_tmpl_icon_lite);
                icDrawable.addState(sStateNormal, ic);
            }
            else if(isShareNote) {
                ic = res.getDrawable(R.drawable.htab_share_icon_dark);
                icDrawable.addState(sStateSelected, ic);
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_share_icon_lite);
                icDrawable.addState(sStateNormal, ic);
            }
            else {
                ic = res.getDrawable(R.drawable.htab_note_icon_dark);
                icDrawable.addState(sStateSelected, ic);
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_note_icon_lite);
                icDrawable.addState(sStateNormal, ic);
            }

            // Text colors, background and icon are all applied through a single setDrawables call.
            tab.setDrawables(colorState, bgDrawable, icDrawable);
        }
        else {
            // --------------------------------------------
            // タブ文字色。.
            ColorStateList colorState = sColorTextDark;

            // --------------------------------------------
            // タブ背景色。.
            bgDrawable.addState(sStateSelected, new ColorDrawable(COLOR_BG_LITE));
            // Outside collabo mode the selected background is COLOR_BG_LITE and the normal
            // background is COLOR_BG_DARK, the reverse of the branch above.
            bgDrawable.addState(sStatePressed, new ColorDrawable(bgPressColor));
            bgDrawable.addState(sStateNormal, new ColorDrawable(COLOR_BG_DARK));

            // --------------------------------------------
            // タブアイコン設定。.
            Drawable ic;

            if(isTemplate) {
                ic = res.getDrawable(R.drawable.htab_tmpl_icon_lite);
                icDrawable.addState(sStateSelected, ic);
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_tmpl_icon_dark);
                icDrawable.addState(sStateNormal, ic);
            }
            else if(isShareNote) {
                ic = res.getDrawable(R.drawable.htab_share_icon_lite);
                icDrawable.addState(sStateSelected, ic);
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_share_icon_dark);
                icDrawable.addState(sStateNormal, ic);
            }
            else {
                ic = res.getDrawable(R.drawable.htab_note_icon_lite);
                icDrawable.addState(sStateSelected, ic);
                icDrawable.addState(sStatePressed, ic);
                ic = res.getDrawable(R.drawable.htab_note_icon_dark);
                icDrawable.addState(sStateNormal, ic);
            }

            // Same hand-off as the collabo branch, using sColorTextDark.
            tab.setDrawables(colorState, bgDrawable, icDrawable);
        }
    }

    /* -------------------------------------------------------
     * create tab on the bar.
     *
     * param: item          clientData
     * param: collabo       collaboMode flag.
     */
    private HistoryTab
    createTab(NtMRUDocList.Item item, boolean collabo)
    {
        boolean sel;

        // The tab uses the container's context and keeps the list entry as client data. The other
        // methods read that entry to match tabs with list positions.
        HistoryTab tab = new HistoryTab(mHistoryBar.asView().getContext());
        tab.setClientData(item);
        // A tab is selected only when its doc id equals the id of the list's current selection. A
        // null id never matches.
        sel = isCurrentDoc(item.docId());

        // Every tab has the fixed pixel width TAB_WIDTH and a right gap of TAB_MARGIN. Together
        // they give the pitch that calcTabCount divides by.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(TAB_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = TAB_MARGIN;
        tab.setLayoutParams(lp);

        tab.setHistoryTabEventListener(this);

        tab.setPadding(0, TAB_PADDING, 0, TAB_PADDING);

        // The current document's info comes from the open editor when the ids match, so the tab
        // shows that document's title. Other entries are read from the list.
        if(sel) {
            getCurrentDocumentInfo();
        }
        else {
            NtMRUDocList.getInstance().getDocInfo(item, mDocInfo);
        }

        // タブテキストをセット。.
        tab.setText(mDocInfo.DocTitle);

        // Reads the flags just placed in mDocInfo, so this must stay after the fill above.
        setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, collabo);

        tab.setSelected(sel);

        return tab;
    }

    public void
    updateTabContent(int index)
    {
        // Out-of-range indexes do nothing. This covers -1 from findMruIndex and entries beyond the
        // visible tabs, for example index 6 when there are 5 tabs.
        if(index < 0 || mHistoryBar.getChildCount() <= index) {
            return;
        }

        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item item = mru.getMruAt(index);
        HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(index);
        if(tab == null) {
            return;
        }

        // Follows the same current-or-list rule as createTab, so a refreshed tab matches a newly
        // created one.
        if(isCurrentDoc(item.docId())) {
            getCurrentDocumentInfo();
        }
        else {
            mru.getDocInfo(item, mDocInfo);
        }

        tab.setText(mDocInfo.DocTitle);
        // Recolors with the collabo state as it is now, not the state at the time the tab was
        // created.
        setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, isCollaboMode());
    }

    /* -------------------------------------------------------
     * スタック履歴(NtMRUList)から履歴バー(HistoryBar)のタブを初期化。.
     *
     *  1) remove all tabs. (note: must pop out all tabs.)
     *  2) create new tabs from MRUList
     */
    private void
    initTabs()
    {
        int index;

        // ----------------------------------------------------
        // Destroy all tabs in the tab container.

        for(index = mHistoryBar.getChildCount()-1; index >= 0; index-- ) {
            // Tabs are removed from the last index down, so each index passed to removeChild still
            // exists.
            mHistoryBar.removeChild(index);
        }

        // ----------------------------------------------------
        // Create tabs again with MRUList contents.

        boolean collabo = isCollaboMode();

        NtMRUDocList mru = NtMRUDocList.getInstance();

        // Builds one tab for each entry, up to the visible tab count. For example, with tabCount 5
        // and 3 entries, 3 tabs are built, and with 8 entries, 5 are built.
        int min = Math.min(mru.tabCount(), mru.count());
        for(index = 0; index < min; index ++) {
            HistoryTab tab = createTab(mru.getMruAt(index), collabo);
            // Tabs are added in list order, so child i holds list entry i. checkConsistency and
            // selectItem() depend on that.
            mHistoryBar.addChild(tab);
        }

        // ----------------------------------------------------
        // check the visible button

        updateMoreButtonState();
    }

    private void
    ensureTabVisible(int mru_index)
    {
        NtMRUDocList mru = NtMRUDocList.getInstance();

        // Indexes outside the list are ignored. When the index is at or past the visible count,
        // the entry is moved into the last visible slot. For example, with limit 4, index 7 is
        // moved to index 3.
        if(mru_index >= 0 && mru_index < mru.count()) {
            int limit = mru.tabCount();
            // A limit of 0 means no tabs are visible, and nothing is moved.
            if(mru_index >= limit && limit > 0) {
                mru.moveMru(mru_index, limit - 1);
            }
        }
    }

    /* -------------------------------------------------------
     * updateTabs
     *
     * スタック履歴(NtMRUList)の状態を履歴バー(HistoryBar)のタブへ反映。.
     *
     * 0. タブ表示数がタブバーの数と同じならば何もしないで終了。
     * 1. 不足している場合は新しいタブを作成。
     * 2. 多すぎる場合は末尾のタブを削除。
     *
     * param: なし。
     * return: なし。
     */
    private void
    updateTabs()
    {
        NtMRUDocList mru = NtMRUDocList.getInstance();

        // Returns early when the tab count already equals the visible count, or when every entry
        // fits and each one already has a tab. For example, with tabCount 6 and 4 entries, 4
        // children means nothing needs to change.
        if(mru.tabCount() == mHistoryBar.getChildCount() ||
                (mru.count() <= mru.tabCount() &&
                                mru.count() == mHistoryBar.getChildCount() )) {
            return;
        }

        boolean collabo = isCollaboMode();

        int index = mHistoryBar.getChildCount();
        // Existing tabs are kept as they are. Only the tail is extended, from the current child
        // count up to min(tabCount, count).
        if(mru.tabCount() > index) {
            for(; index < Math.min(mru.tabCount(), mru.count()); index += 1) {
                HistoryTab tab = createTab(mru.getMruAt(index), collabo);
                mHistoryBar.addChild(tab);
            }
        }
        else {
            // Removes tabs from the end until the child count equals the visible count. For
            // example, with 6 children and tabCount 4, indexes 5 and then 4 are removed.
            for(index = mHistoryBar.getChildCount(); index > mru.tabCount(); index --) {
                mHistoryBar.removeChild(index - 1);
            }
        }

        // Each path that changes the tab set finishes by refreshing the 'more' button.
        updateMoreButtonState();

    } // updateTabs()

    /**
     * Returns false when there are more tabs than list entries, or when any tab's client data is
     * not the same object (compared by ==) as the list entry at the same index. It only logs a
     * warning and changes nothing.
     */
    private boolean
    checkConsistency()
    {
        NtMRUDocList mru = NtMRUDocList.getInstance();

        if(mHistoryBar.getChildCount() > mru.count()) {
            CmLog.warn("HistoryBarDriver:Inconsistency: tab count.");
            return false;
        }

        int max = mHistoryBar.getChildCount();

        for(int i = 0; i < max; i++) {
            HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(i);
            if(mru.getMruAt(i) != tab.getClientData()) {
                CmLog.warn("HistoryBarDriver:Inconsistency: tab order.");
                return false;
            }
        }

        return true;
    }

    private void
    getCurrentDocumentInfo()
    {
        // Clearing first matters: the editor path below sets only the share flag and the title, so
        // IsKindOfTemplate keeps its cleared value.
        mDocInfo.clear();

        NtEditorWindowController wc = NtEditorWindowController.getInstance();
        String docid;

        if(wc != null) {
            NtDocument doc = wc.getDocument();
            docid = currentDocumentId();
            // The open document is used only when its id equals the current selection's id.
            // Otherwise the info comes from the list entry at currentIndex().
            if(doc != null && docid != null && doc.getDocumentID().equals(docid)) {
                mDocInfo.IsKindOfShare = doc.isCollabo();
                mDocInfo.DocTitle = doc.getDocumentTitle();
                return;
            }
        }

        NtMRUDocList mru = NtMRUDocList.getInstance();
        // This fallback relies on currentIndex() being a valid list index.
        NtMRUDocList.Item item = mru.getMruAt(currentIndex());

        mru.getDocInfo(item, mDocInfo);
    }


    /* -------------------------------------------------------
     * Current selected document id.
     *
     * return:  id, or null if 'history' was empty.
     */
    private String
    currentDocumentId()
    {
        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item item = mru.getCurrentSelection();

        // Returns null when the list has no current selection.
        return item != null ? item.docId() : null;
    }

    /* -------------------------------------------------------
     * Current selected document index in the mru doc list.
     *
     * return:  index of the current selection.
     */
    private int
    currentIndex()
    {
        NtMRUDocList mru = NtMRUDocList.getInstance();
        return mru.getCurrentSelectionIndex();
    }


    /* -------------------------------------------------------
     * selected item is current document or not.
     *
     * param:   docid   document id. may be null.
     * return   true    if 'docid' parameter is REALLY equal to current doc, otherwise 'false'.
     *
     */
    private boolean
    isCurrentDoc(String docid)
    {
        // Both a null argument and a missing current selection give false.
        if(docid == null) {
            return false;
        }

        boolean result = false;
        String current = currentDocumentId();

        if(current != null && current.equals(docid)) {
            result = true;
        }
        return result;
    }

    /* -------------------------------------------------------
     * Tab selection.
     */
    private void
    selectItem(int select)
    {
        // Exactly the tab at select is marked as selected. An index outside the children, such as
        // -1, deselects every tab.
        int max = mHistoryBar.getChildCount();

        for(int index = 0; index < max; index ++) {
            HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(index);
            if(tab != null) {
                tab.setSelected(select == index);
            }
        }
    }

    public void
    selectItem()
    {
        // Reads list entries by position rather than from each tab's client data, so the result is
        // right only while the tabs mirror the list prefix in order.
        NtMRUDocList mru = NtMRUDocList.getInstance();
        int max = mHistoryBar.getChildCount();

        for(int index = 0; index < max; index ++) {
            NtMRUDocList.Item item = mru.getMruAt(index);
            HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(index);
            if(tab != null) {
                tab.setSelected(isCurrentDoc(item.docId()));
            }
        }
    }

    public NtMRUDocList.Item
    currentSelectedTab()
    {
        // Returns the list entry of the first selected tab, or null when no tab is selected.
        int max = mHistoryBar.getChildCount();
        for(int i = 0; i < max; i ++) {
            HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(i);
            if(tab != null && tab.isSelected()) {
                return (NtMRUDocList.Item) tab.getClientData();
            }
        }

        return null;
    }

    /* -------------------------------------------------------
     * Access tab.
     *
     * param:   index   index on a tab container
     * return:  tab     reference tab control
     */
    private HistoryTab
    tabAt(int index)
    {
        HistoryTab tab = null;

        // Gives null for an index outside the children. This covers currentIndex() values of -1 or
        // past the visible count.
        if(index >= 0 && mHistoryBar.getChildCount() > index) {
            tab = (HistoryTab) mHistoryBar.getChildAt(index);
            return tab;
        }

        return null;
    }

    /* -------------------------------------------------------
     * Index of the tab holding the document, or -1.
     */
    private int
    findTab(String docid)
    {
        HistoryTab tab;
        int max = mHistoryBar.getChildCount();
        for(int i = 0; i < max; i++) {
            tab = (HistoryTab) mHistoryBar.getChildAt(i);
            // Matches by doc id with equals, so a null docid never matches and the method returns
            // -1.
            if(tab != null && ((NtMRUDocList.Item) tab.getClientData()).docId().equals(docid)) {
                return i;
            }
        }

        return -1;
    }

    /* -------------------------------------------------------
     * calcTabCount.
     *
     *  タブ数計算。.
     */
    private int
    calcTabCount(float totalWidth)
    {
        int homePadding = 0;
        int margin = BAR_LEFT_MARGIN + BAR_RIGHT_MARGIN;
        int result = 0;
        // The count is (width minus both margins) divided by the tab pitch, truncated. For
        // example, at density 2 with width 1600: (1600 - 90) / 290 = 5.2, giving 5. A width of 60
        // gives -0.1, which truncates to 0.
        result = (int) ((totalWidth - margin + homePadding) / (TAB_WIDTH + TAB_MARGIN));

        return result;
    }

    /* -------------------------------------------------------
     * tabBarWidth.
     *
     * 履歴バー幅計算。.
     */
    private float tabBarWidth()
    {
        // The container width is the visible count times the pitch, plus the left margin. For
        // example, 5 × 290 + 0 = 1450 px. The right margin is not included.
        return NtMRUDocList.getInstance().tabCount() * (TAB_WIDTH + TAB_MARGIN) + BAR_LEFT_MARGIN;
    }

    /* -------------------------------------------------------
     * Recalculates the tab count when the bar width changes,
     * and notifies the listener when the bar size changes.
     */
    private void
    updateViewSize(FragmentActivity activity)
    {
        // ----------------------------------------------------
        // Get the bar width

        View pane = mHistoryBarPane.get();
        if(pane == null) {
            return;
        }

        // Both values are 0 before the pane's first layout.
        int barWidth = pane.getWidth();
        int barHeight = pane.getHeight();

        // ----------------------------------------------------
        // check screen mode(tablet or phone)

        if(barWidth != mPrevBarWidth) {
            // Both sizes are recorded before the drag check. A width change that arrives during a
            // drag is therefore absorbed and is not recounted until the width changes again.
            mPrevBarWidth = barWidth;
            mPrevBarHeight = barHeight;

            // While a tab is being dragged, the counts, tabs and container width are left alone.
            if(mHistoryBar.isDragging()) {
                return;
            }

            DisplayMetrics metrics = CmUtils.getDisplayMetrics();

            NtMRUDocList mru = NtMRUDocList.getInstance();

            // On tablets, the visible count comes from the bar width. The maximum count comes from
            // the longer screen side. For example, with a 2560 px side at density 2: (2560 - 90) /
            // 290 = 8.5, giving 8.
            if(CmUtils.isTabletSize(activity)) {
                mru.setTabCount(calcTabCount(barWidth));    // タブ表示数。.
                mru.setMaxTabCount(calcTabCount(Math.max(metrics.widthPixels, metrics.heightPixels))); // もっとも大きいタブ数。.
            }
            else {
                // Phone-sized screens always get exactly one tab.
                mru.setTabCount(1);
                mru.setMaxTabCount(1);
            }
            // The order matters. The counts must be stored before updateTabs, which reads
            // tabCount. ensureTabVisible then moves the current entry into range. Finally the
            // container width is matched to the new count.
            updateTabs();

            ensureTabVisible(currentIndex());

            ViewGroup.LayoutParams lp = mHistoryBar.asView().getLayoutParams();
            // Sizes the container to hold exactly tabCount tabs, from tabBarWidth.
            lp.width = Math.round(tabBarWidth());
            mHistoryBar.asView().setLayoutParams(lp);

            OnHistoryBarHeightChangeListener l = getOnHeightChangedListener();
            if(l != null) {
                l.onHistoryBarHeightChanged();
            }

            updateMoreButtonState();

            // Runs only for its warning log, and its result is not used.
            checkConsistency();

        }
        else if(barHeight != mPrevBarHeight) {
            // A change in height alone only notifies the listener. The tab count depends only on
            // width.
            mPrevBarHeight = barHeight;
            OnHistoryBarHeightChangeListener l = getOnHeightChangedListener();
            if(l != null) {
                l.onHistoryBarHeightChanged();
            }
        }
    }

    /*
     * 履歴タブが利用可能でタブレットサイズの場合に、設定に従って表示するかどうか.
     */
    private void
    onVisibilitySettingChanged(NtUserDefaults param)
    {
        boolean visible = false;

        // The bar can be shown only on tablet-sized screens and only when the history-tab feature
        // is not marked unavailable.
        visible = CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity()) &&
                        ! NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableHistoryTab);

        if(visible) {
            // The stored setting decides only after both conditions above pass, and it defaults to
            // false when missing.
            visible = param.getBoolValue("MMJNtHistoryBarShow", false);
        }

        setVisibility(visible);
    }

    public void
    setVisibility(boolean on)
    {
        View view = mHistoryBarPane.get();
        if(view == null) {
            return;
        }

        // Does nothing when the pane is already in the requested state, so the listener is
        // notified only on a real change.
        if(isHistoryBarVisible() == on) {
            return;
        }

        // GONE rather than INVISIBLE, so a hidden bar gives up its layout space. That is why the
        // height listener is notified next.
        view.setVisibility(on ? View.VISIBLE : View.GONE);

        OnHistoryBarHeightChangeListener l = getOnHeightChangedListener();
        if(l != null) {
            l.onHistoryBarHeightChanged();
        }
    }

    public void
    toggleVisibility()
    {
        setVisibility(!isHistoryBarVisible());
    }

    public boolean
    isHistoryBarVisible()
    {
        View pane = mHistoryBarPane.get();
        if(pane == null) {
            return false;
        }
        boolean result = false;
        // A collected pane and the INVISIBLE and GONE states all count as not visible.
        if(pane.getVisibility() == View.VISIBLE) {
            result = true;
        }
        return result;
    }

    /* -------------------------------------------------------
     * Shows the 'more' button only when there are more items than tabs.
     */
    private void
    updateMoreButtonState()
    {
        ImageButton button = mMoreButton.get();
        if(button == null) {
            return;
        }

        NtMRUDocList mru = NtMRUDocList.getInstance();

        // The button shows only when some entries have no tab. For example, with 7 entries and
        // tabCount 5, two entries can be reached only through the menu.
        if(mru.count() > mru.tabCount()) {
            button.setVisibility(View.VISIBLE);
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    /*
     * isCollaboMode.
     *
     * コラボモードか判定して返す。.
     */
    private boolean isCollaboMode()
    {
        NsCollaboManager collabo = NsCollaboManager.getInstance();
        // All three must hold: a manager exists, a collabo session is active and its mode is
        // COLLABO.
        return collabo != null && collabo.isCollabo() && collabo.collaboMode() == NsCollaboManager.CollaboMode.COLLABO;
    }

    /*
     * onCollaboModeChanged.
     *
     * param: isCollabo is true if collabo now.
     */
    public void
    onCollaboModeChanged(boolean isCollabo)
    {
        int max = mHistoryBar.getChildCount();
        for(int i = 0; i < max; i ++) {
            HistoryTab tab = (HistoryTab) mHistoryBar.getChildAt(i);
            if(tab != null) {
                // Each tab's flags are reloaded from the list, and the passed flag is used instead
                // of isCollaboMode(), so every tab is recolored for the new mode.
                NtMRUDocList.getInstance().getDocInfo((NtMRUDocList.Item) tab.getClientData(), mDocInfo);
                setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, isCollabo);
            }
        }

        Resources res = CmUtils.getApplicationContext().getResources();
        // The bar background follows the same mode, using the lite background in collabo mode and
        // the dark one otherwise.
        int color = isCollabo ? res.getColor(R.color.historytabbar_background_lite) :
                                res.getColor(R.color.historytabbar_background_dark);

        mHistoryBarPane.get().setBackgroundColor(color);
    }

    public void
    notifyTitleChanged()
    {
        // Only the tab at the current index is refreshed. When the current entry has no tab,
        // nothing happens.
        HistoryTab	tab = tabAt(currentIndex());
        if(tab == null) {
            return;
        }

        getCurrentDocumentInfo();
        tab.setText(mDocInfo.DocTitle);
    }

    /***********************************************************************
     *	Menu
     */
    public void
    setMenuItemDrawables(HistoryMenuItemView view, boolean isShareNote, boolean isTemplate)
    {
        StateListDrawable bgDrawable = new StateListDrawable();
        StateListDrawable icDrawable = new StateListDrawable();

        Resources res = CmUtils.getApplicationContext().getResources();

        // The shared text colors and backgrounds are created once, on the first call. Unlike tabs,
        // menu items ignore collabo mode.
        if(sColorTextMenu == null) {
            sColorTextMenu = new ColorStateList(states, new int[]{ COLOR_MF_SEL, COLOR_MF_PRESS, COLOR_MF_NOR });
            sColorMbSel = new ColorDrawable(COLOR_MB_SEL);
            sColorMbPress = new ColorDrawable(COLOR_MB_PRESS);
            sColorMbNor = new ColorDrawable(COLOR_MB_NOR);
        }
        ColorStateList colorState = sColorTextMenu;

        // --------------------------------------------
        bgDrawable.addState(sStateSelected, sColorMbSel);
        bgDrawable.addState(sStatePressed, sColorMbPress);
        bgDrawable.addState(sStateNormal, sColorMbNor);

        // --------------------------------------------

        Drawable ic;

        // Menu icons are set the other way round from tabs: the dark variant shows only when
        // selected, and the lite variant shows both when pressed and in any other state.
        if(isTemplate) {
            Drawable inv1 = res.getDrawable(R.drawable.htab_tmpl_icon_lite);
            ic = res.getDrawable(R.drawable.htab_tmpl_icon_dark);
            icDrawable.addState(sStateSelected, ic);
            icDrawable.addState(sStatePressed, inv1);
            icDrawable.addState(sStateNormal, inv1);
        }
        else if(isShareNote) {
            Drawable inv2 = res.getDrawable(R.drawable.htab_share_icon_lite);
            ic = res.getDrawable(R.drawable.htab_share_icon_dark);
            icDrawable.addState(sStateSelected, ic);
            icDrawable.addState(sStatePressed, inv2);
            icDrawable.addState(sStateNormal, inv2);
        }
        else {
            Drawable inv3 = res.getDrawable(R.drawable.htab_note_icon_lite);
            ic = res.getDrawable(R.drawable.htab_note_icon_dark);
            icDrawable.addState(sStateSelected, ic);
            icDrawable.addState(sStatePressed, inv3);
            icDrawable.addState(sStateNormal, inv3);
        }

        view.setDrawables(colorState, bgDrawable, icDrawable);
    }

    /*	onMoreButtonClicked.
     */
    private void
    onMoreButtonClicked(View view)
    {
        CmLog.debug("more button pressed");

        // A null result means there are no entries beyond the visible tabs, or no editor, and then
        // no menu opens.
        ArrayList<UiMenuItem> items = createMenuItems(true);

        if(items == null) {
            return;
        }

        // The button's bounds are converted with CmUtils.transformRect and then widened by the
        // button's margins, so the menu is placed against the whole area the button takes up. The
        // cast requires margin-type layout params.
        Rect rect = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        rect.left -= layoutParams.leftMargin;
        rect.top -= layoutParams.topMargin;
        rect.right += layoutParams.rightMargin;
        rect.bottom += layoutParams.bottomMargin;

        INtEditor editor = NtEditorWindowController.editorDelegate();
        if(editor == null) {
            return;
        }
        CustomMenuView menu = editor.getMenu();

        // The menu is shown through the editor's CustomMenuView, anchored to that rectangle.
        menu.ShowActionMenu(items, null, rect);
    }

    /*	対象インデックスはタブバーのタブ数以降（'more' ボタンの場合）、それ以外は2番目以降。
     */
    private ArrayList<UiMenuItem>
    createMenuItems(boolean more)
    {
        final ArrayList<UiMenuItem>	items;
        final NtMRUDocList			mru = NtMRUDocList.getInstance();
        int							k;

        // With more, items start at the first entry that has no tab. Otherwise they start at index
        // 1. For example, with 7 entries and tabCount 5, more gives indexes 5 and 6, and the other
        // form gives 1 to 6.
        k = more ? mru.tabCount() : 1;
        int	count = mru.count() - k;

        // Returns null when there are no entries to list.
        if(count <= 0) {
            return null;
        }

        INtEditor editor = NtEditorWindowController.editorDelegate();
        if(editor == null) {
            return null;
        }

        final INtEditor	parent = editor;
        final CustomMenuView menu = parent.getMenu();

        if(mMenuEventListener == null) {
            // The handler is created once and reused for every item on later calls.
            mMenuEventListener = new HistoryMenuItemView.HistoryMenuEventHandler() {
                @Override
                public void
                onMenuItemSelect(NtMRUDocList.Item selItem)
                {
                    NtMRUDocList mru = NtMRUDocList.getInstance();
                    // Before opening, the chosen entry is moved into the last visible slot so that
                    // it gets a tab. For example, with tabCount 5 an entry at index 6 moves to
                    // index 4.
                    mru.moveMru(mru.findMruIndex(selItem.docId()), mru.tabCount() - 1);
                    selectMe(selItem);
                    menu.CloseMenu();
                }

                @Override
                public void
                onMenuItemDelete(NtMRUDocList.Item selItem)
                {
                    // Deleting from the menu follows the same rules as deleting a tab, including
                    // the extra steps for the current document.
                    deleteMe(selItem);
                    menu.CloseMenu();
                }
            };
        }

        items = new ArrayList<UiMenuItem>();
        for( k = 0; k < count; k += 1 ) {
            int	index = more ? k + mru.tabCount() : k + 1;
            NtMRUDocList.Item item = mru.getMruAt(index);
            // mDocInfo is refilled for each item before its colors and text are read.
            mru.getDocInfo(item, mDocInfo);
            HistoryMenuItemView hmiv = new HistoryMenuItemView(menu.getContext());
            setMenuItemDrawables(hmiv, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate);
            hmiv.setText(mDocInfo.DocTitle);
            hmiv.setMenuItemInfo(item, mMenuEventListener);

            // Each menu entry holds the list item itself, so selecting or deleting it acts on that
            // entry.
            items.add(new UiMenuItem(item, null, hmiv));
        }

        return items;
    }

    public ArrayList<UiMenuItem>
    getMenuItems()
    {
        // Lists every entry except the first, including entries that already have a tab.
        return createMenuItems(false);
    }

    /**************************************************************
     * IDraggableContainer.OnItemDropListener
     */
    @Override
    public void onItemMoved(View v, int oldPosition, int newPosition)
    {
        // mHistoryBar のドラッグアンドドロップによる移動を NtMRUDocList に伝達する。.
        NtMRUDocList mru = NtMRUDocList.getInstance();
        // The container has already moved the view. onMruItemMoved sees this and does not move it
        // a second time.
        mru.moveMru(oldPosition, newPosition);
    }

    /**************************************************************
     * NtMRUDocList.IMruEventHandler
     */

    @Override
    public void onMruItemOpened(NtMRUDocList mru, final NtMRUDocList.Item item)
    {
        // The index is looked up on the calling thread before posting. Entries no longer in the
        // list are ignored.
        final int index = mru.findMruIndex(item.docId());
        if(index < 0) {
            return;
        }

        // タブへの反映はMain Threadで。.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Brings the opened entry into tab range, reselects tabs by doc id and then
                // refreshes the current tab's title from the live document.
                ensureTabVisible(index);

                selectItem();

                HistoryTab tab = tabAt(currentIndex());
                if(tab == null) {
                    return;
                }

                getCurrentDocumentInfo();
                tab.setText(mDocInfo.DocTitle);
            }
        });
    }

    @Override
    public void onMruItemAppended(final NtMRUDocList mru, final NtMRUDocList.Item item)
    {
        if(mMulti) {
            return;
        }

        // MRUへの追加はMain Threadで。.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int index = mru.findMruIndex(item.docId());

                // A new entry is expected at index 0. Any other position rebuilds every tab
                // through initTabs.
                if (index == 0) {
                    // If a tab already holds the document, that tab is selected where it is.
                    // Otherwise a new tab is inserted at the front.
                    index = findTab(item.docId());
                    // fallback.
                    if (index < 0) {
                        HistoryTab tab = createTab(item, isCollaboMode());
                        mHistoryBar.insertChild(0, tab);
                        index = 0;
                    }

                    selectItem(index);
                    // updateTabs then trims any overflow. For example, with tabCount 5, inserting
                    // a sixth tab leads to the last one being removed.
                    updateTabs();

                    checkConsistency();
                } else {
                    CmLog.debug("HistoryBarDriver.onMruItemAppended error. reinitialize tabs.");
                    initTabs();
                }
            }
        });
    }

    @Override
    public void onMruItemDeleted(NtMRUDocList mru, final String removedDocId)
    {
        if(mMulti) {
            return;
        }

        // MRUへの反映はMain Threadで。.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(removedDocId == null) {
                    // A null id means the removed document is unknown, so every tab is rebuilt.
                    initTabs();
                }
                else {
                    int index = findTab(removedDocId);
                    if(index >= 0) {
                        // The tab is removed, updateTabs fills the gap from the list at the end,
                        // and selection is recomputed by doc id.
                        mHistoryBar.removeChild(index);
                        updateTabs();
                        selectItem();
                    }
                    else {
                        // The removed entry had no tab, so only the 'more' button may need to
                        // change.
                        updateMoreButtonState();
                    }

                    checkConsistency();
                }
            }
        });
    }

    @Override
    public void onMruItemMoved(NtMRUDocList mru, final NtMRUDocList.Item item, final int from, final int to)
    {
        if(mMulti) {
            return;
        }

        // MRUへの反映はMain Threadで。.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                int max = mHistoryBar.getChildCount();
                // With no tabs there is nothing to move.
                if(max == 0) {
                    return;
                }
                // Returns early when the tab at 'to' already holds the moved item, so a move that
                // the bar itself reported through onItemMoved is not applied twice.
                if(to < max && ((HistoryTab) mHistoryBar.getChildAt(to)).getClientData() == item) {
                    return;
                }

                // The three cases compare both positions with the tab count. For example, with 5
                // tabs, a move from 7 to 2 inserts a new tab at 2, and updateTabs removes the tab
                // pushed past the end. A move from 2 to 7 removes the tab at 2, and updateTabs
                // adds a tab for the entry that slid into slot 4.
                if(from < max && to < max) {
                    mHistoryBar.moveChild(from, to); // 移動(削除/追加は発生しない)。.
                }
                else if(from >= max && to >= max) {
                    // どちらもタブの範囲外なので何もしない。
                }
                else if(from >= max) {
                    // 挿入が必要。(タブの上限を超えた位置からタブ内へ移動した)。.
                    HistoryTab tab = createTab(item, isCollaboMode()); // タブを作成。.
                    // Inserting makes the bar one tab too long until updateTabs trims it.
                    mHistoryBar.insertChild(to, tab); // タブバーに挿入。.
                    updateTabs();
                }
                else {
                    // 削除が必要。(タブ内からタブの範囲外へ移動した)。
                    createTab(item, isCollaboMode());
                    // After this removal updateTabs appends a tab for the entry now in the last
                    // visible slot.
                    mHistoryBar.removeChild(from);
                    updateTabs();
                }
            }
        });
    }

    @Override
    public void onMruItemStatusChanged(NtMRUDocList mru, NtMRUDocList.Item item, boolean changeContents)
    {
        if(mMulti) {
            return;
        }

        // The index is read before posting. -1, or an index past the tabs, is discarded by the
        // range check in updateTabContent.
        final int index = mru.findMruIndex(item.docId());

        // MRUへの反映はMain Threadで。.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                updateTabContent(index);
            }
        });
    }

    @Override
    public void onMruMultiItemEvent(NtMRUDocList mru, boolean begin)
    {
        if(begin) {
            // Begin only sets the flag. End clears it and rebuilds every tab, because the
            // single-item events during the batch were ignored.
            mMulti = true;
        }
        else {
            mMulti = false;
            initTabs();
        }
    }


    /**************************************************************
     * HistoryTab.IHistoryTabEventHandler
     */

    @Override
    public void
    selectMe(Object itsme)
    {
        // Requests from tabs always pass through the voice-recording prompt.
        selectMeInner(itsme, true);
    }

    private void
    selectMeInner(Object itsme, boolean recordingCheck)
    {
        final NtMRUDocList.Item finalItem;
        // Accepts either a tab or a list entry. Any other type throws IllegalArgumentException.
        if(itsme instanceof HistoryTab) {
            finalItem = (NtMRUDocList.Item) ((HistoryTab) itsme).getClientData();
        }
        else if(itsme instanceof NtMRUDocList.Item) {
            finalItem = (NtMRUDocList.Item) itsme;
        }
        else {
            throw new IllegalArgumentException("HistoryBarDriver.selectMe: unknown data type.");
        }

        NtMRUDocList mru = NtMRUDocList.getInstance();
        final int i = mru.findMruIndex(finalItem.docId());
        // Documents that are not in the list are ignored.
        if( i < 0) {
            return;
        }

        // 選択されたタブ自身なら何もしない。.
        if( i == currentIndex()) {
            return;
        }

        // Requests made while the task manager is busy are dropped, not queued.
        if(CmTaskManager.getInstance().isBusy()) {
            return;
        }

        final Runnable proc = new Runnable() {
            @Override
            public void run() {
                // Tabs are selected before the document opens. An error while opening is only
                // logged, so the tab stays selected.
                selectItem(i);

                try {
                    NtEditorWindowController.openDocumentFromTab(finalItem, false, true);
                }
                catch (Exception e) {
                    CmLog.error(e, "HistoryBarDriver.onItemSelected: error in opening note.");
                }
            }
        };

        // While recording, a yes/no dialog comes first. Its click handler goes through a
        // background task and back to the UI thread before running proc. recordingCheck is false
        // when deleteMe reselects a tab, so the dialog is not shown twice.
        if(recordingCheck && (VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus())) {
            CmUtils.yesNoDialog(
                    UiCurrentActivityManager.getInstance().getCurrentActivity(),
                    R.string.Voice_StopRecording,
                    0,
                    new DialogInterface.OnClickListener() {
                        // ----------------------------------------------
                        @Override
                        public void
                        onClick(DialogInterface dialog, int which) {
                            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                        @Override
                                        public void run() {
                                            proc.run();
                                        }
                                    });
                                }
                            });
                        }
                        // ----------------------------------------------
                    },
                    false);
        }
        else {
            // With no recording in progress, the document opens right away on the calling thread.
            proc.run();
        }
    }

    /* -------------------------------------------------------
     * 注意.
     *
     * 現在選択されている履歴タブを削除しようとする場合は特別な処理が必要。.
     * 削除後に隣のタブを選択し、履歴が空になった場合はドキュメントを閉じる。.
     */
    @Override
    public void
    deleteMe(Object itsme)
    {
        final NtMRUDocList.Item finalItem;
        if(itsme instanceof HistoryTab) {
            finalItem = (NtMRUDocList.Item) ((HistoryTab) itsme).getClientData();
        }
        else if(itsme instanceof NtMRUDocList.Item) {
            finalItem = (NtMRUDocList.Item) itsme;
        }
        else {
            throw new IllegalArgumentException("HistoryBarDriver.deleteMe: unknown data type.");
        }

        final NtMRUDocList mru = NtMRUDocList.getInstance();
        // The current index, the entry's index and the tab count are captured before any removal,
        // because the list changes once removeUsedDoc runs.
        final int cur = currentIndex();
        final int index = mru.findMruIndex(finalItem.docId());
        final int tabcount = mHistoryBar.getChildCount();

        // Entries that are not current are removed at once, with no recording prompt. Their tab
        // goes away through the list's delete event.
        if( cur != index) {
            mru.removeUsedDoc(finalItem.docId());
            return;
        }

        final Runnable proc = new Runnable() {
            @Override
            public void run() {
                // 0. 履歴から削除
                mru.removeUsedDoc(finalItem.docId());

                // When the list becomes empty, the open document is closed instead of another
                // being selected.
                if( mru.count() == 0 ) {
                    // 1. 空になったので開放へ。.
                    NtEditorWindowController.editorDelegate().closeDocument();
                }
                else {
                    // Refills the tab tail from the list before the replacement tab is picked.
                    updateTabs();

                    int i = cur;

                    // 最後のタブを消した場合は一つ前を選択。.
                    if(i == tabcount-1) {
                        i -= 1;
                    }

                    // 削除されたタブの位置にあるタブを選択する。
                    if( i >= 0 &&
                            mru.count() > i &&
                            mHistoryBar.getChildCount() > i ) {
                        HistoryTab left = (HistoryTab) mHistoryBar.getChildAt(i);
                        // The recording check is skipped because this path runs only after the
                        // prompt below, or when nothing was recording.
                        selectMeInner(left, false);
                    }
                    else {
                        // When no tab is left at the chosen index, the error is logged and the
                        // document is closed.
                        CmLog.error("HistoryBarDriver.onItemDeleted(): logical error. (out of range)");

                        NtEditorWindowController.editorDelegate().closeDocument();
                    }
                }
            }
        };

        // ここは recordingCheck: true
        if(VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
            // Same recording prompt and thread hops as in selectMeInner. Removal happens only
            // inside proc.
            CmUtils.yesNoDialog(
                    UiCurrentActivityManager.getInstance().getCurrentActivity(),
                    R.string.Voice_StopRecording,
                    0,
                    new DialogInterface.OnClickListener() {
                        // ----------------------------------------------
                        @Override
                        public void
                        onClick(DialogInterface dialog, int which) {
                            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                        @Override
                                        public void run() {
                                            proc.run();
                                        }
                                    });
                                }
                            });
                        }
                        // ----------------------------------------------
                    },
                    false);
        }
        else {
            // With no recording in progress, the removal and reselection run at once.
            proc.run();
        }
    }

    /**************************************************************
     * implements ViewTreeObserver.OnGlobalLayoutListener
     *
     * 用途:
     *  履歴バーのレイアウトの変更を受け取って、タブがいくつ表示可能か再計算し、
     *  サイズが変わっていれば通知。.
     */
    @Override
    public void
    onGlobalLayout()
    {
        // レイアウトの変化を受け取る。
        updateViewSize(NtEditorWindowController.getCurrentActivity());
    }

    /**************************************************************
     * OnHistoryBarHeightChangeListener
     *
     */
    public interface OnHistoryBarHeightChangeListener {
        /*
         * HistoryBarDriver.onHistoryBarHeightChanged
         *
         * 履歴バーの高さが変わったときに送られるメッセージ.
         *
         * @param なし
         * @return なし
         */
        void
        onHistoryBarHeightChanged();
    }

}
