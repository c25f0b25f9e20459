/*
 * Shows one library page as a vertical scroll area holding a grid of part thumbnails, built from a
 * page map whose "type" entry selects behaviour and whose "partsArray" list supplies one map per
 * part. createContents sizes the cells from the view width, adds an optional grey guidance label
 * behind the grid, then appends one LibraryPartView per part, each placed by translation at the
 * cell for its index. Touches pass through a GestureDetector first: a long press on empty space
 * starts arrangement mode here and, through the handler, on the other pages, and a press on a
 * thumbnail lifts that part into the handler's top layer. Dragging reorders m_partViewArray and
 * partsArray together, auto-scrolls near the visible edges, and on release puts the part back into
 * the grid. m_heldPartIndex and m_heldPartView describe the dragged part together, so they are set
 * and cleared as a pair.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ライブラリのページ画面
 */
public class LibraryPageView extends ScrollView {

    //
    //  public static properties
    //
    public static final int THUMBNAIL_WIDTH = 80; // サムネイルの幅[dpi]
    /**
     * The two basic sizes are used only as an aspect ratio through getBasicThumbnailSize; the real
     * cell width comes from the view width in init, so 80 by 80 gives square cells.
     */
    public static final int THUMBNAIL_HEIGHT = 80; // サムネイルの高さ[dpi]


    //
    //  public methods
    //
    public LibraryPageView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        // onDown returns true only when onPointerPressed grabs a thumbnail in arrangement mode,
        // which makes onTouchEvent consume that ACTION_DOWN instead of passing it to ScrollView.
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return onPointerPressed(event);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return onTapped(event);
            }

            @Override
            public void onLongPress(MotionEvent event) {
                onLongPressed(event);
            }

            @Override
            public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
                CmLog.debug("[LibraryPageView] onFling");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
                // Returning false here lets move events fall through to the arrangement-mode
                // switch in onTouchEvent instead of being consumed as a scroll gesture.
                return false;
            }
        });
    }


    //
    //  properties
    //
    LibraryPartView m_heldPartView;
    boolean m_isArrangementMode;
    public int m_index;
    /**
     * Holds "type" (an LbPageType) and "partsArray" (a list of part maps); removal and drag
     * reordering change partsArray in place, so whoever holds this map sees the new order.
     */
    public Map<String, Object> m_pageDic;
    TextView m_commentLabel;


    //
    //  public nested classes
    //
    public interface ILibraryPageViewHandler {
        public void selectPart(Map<String, Object> pDic);
        public void addBookmark(Map<String, Object> pDic);
        public void partInfo(Map<String, Object> pDic);
        public void deletePart(LbConstants.LbPageType pPageType, String entityId);
        public boolean isPortrait();
        public boolean longPressPart(LibraryPartView inPartView);
        public ViewGroup getTopLayer();
        public void lockScroll(boolean isLock);
        public FragmentActivity getDlgActivity();
        public void startArrangementModeAllPages();
        public void stopArrangementModeAllPages();
        public CustomMenuView getCustomMenuView();

        void onSelectedNoteTemplate(String path, String identify);
        void showCCLicense();
    }


    //
    //  static properties
    //
    static final int THUMBNAIL_HORIZONTAL_MAX = 6;  //  サムネイルの横並び最大数
    /**
     * Static, so every init call rewrites it and all page instances share the last value in
     * pixels.
     */
    protected static int m_autoScrollArea;
    static final int DELAYTIME_MILISEC_AUTOSCROLL = 20;

    protected static final float MARGIN_WIDTH = 8; // 左右余白[dpi]
    protected static final float MARGIN_HEIGHT = 8; // 上下余白[dpi]

    static final float AUTOSCROLL_AREA = 30; // 自動スクロールエリア（[dpi]）
    static final float COMMENT_LABEL_FONT_SIZE = 12; // コメント(i)フォントサイズ
    static final int COMMENT_LABEL_MARGIN_BOTTOM = 30; // コメント(i)ラベルの下余白[dpi]
    static final int COMMENT_LABEL_MARGIN_WIDTH = 8; // 左右余白[dpi]

   

    //
    //  protected properties
    //
    protected ILibraryPageViewHandler m_handler;
    protected List<LibraryPartView> m_partViewArray;
    protected int m_perLine;                                    //  一列に並ぶ数
    protected int m_marginWidth;                                       //  左右必要マージン
    protected int m_marginHeight;                                       //  上下必要マージン
    protected Size m_thumbnailSize;


    //
    //  package-private properties
    //
    FrameLayout m_partViewGrid;
    /**
     * Keeps the label height from its first size change that reports a nonzero height, since later
     * changes are ignored while it is nonzero; updateCommentLabel needs it to find the label's top
     * edge.
     */
    int m_commentLabelHeight = 0;
    UiTimer m_scrollTimer;
    int m_heldPartCategoryNo = -1;  //  ドラッグ中のパート（カテゴリ番号）
    int m_heldPartIndex = -1;  //  ドラッグ中のパート
    /**
     * Offset of the finger inside the held part, subtracted on each move so the part keeps its
     * grab point under the finger instead of jumping so its corner sits there.
     */
    PointF m_touchPointInPart = new PointF();  //  ドラッグ開始時のゲスチャがあったパート内の位置（相対位置）
    /**
     * Counts timer ticks in the current auto-scroll run; cancelAutoScrollTimer resets it, and the
     * scroll Runnables use it to spread the step size.
     */
    private int m_scrollCount = 0;


    //
    //  protected nested classes
    //
    protected class ItemInfo {
        int categoryNo = -1;
        int index = -1;
        LibraryPartView partView = null;
    }


    //
    //  methods
    //
    protected boolean hasDownload() {
        return m_hasDownload;
    }
    protected void setHasDownload(boolean has) {
        m_hasDownload = has;
    }

    /**
     * Order matters: init must run first because m_marginHeight and m_thumbnailSize are read
     * below, and m_pageDic must be set before guidanceStringId reads its "type" entry.
     */
    public void createContents(Context context, ILibraryPageViewHandler handler, Map<String, Object> pageDic, int width, int height) {
        int marginWidth = Math.round(CmUtils.dipToPx(MARGIN_WIDTH));
        int onCommentLabelMarginBottom = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_BOTTOM));
        init(handler, width, height);
        m_pageDic = pageDic;
        m_hasDownload = LibraryConstants.getInstance().hasDownload(m_pageDic);
        m_partViewArray = new ArrayList<>();
        FrameLayout container = new FrameLayout(context);
        addView(container, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
        // コメント(i)ラベル
        int guidanceStringId = guidanceStringId();
        if (guidanceStringId > 0) {
            RelativeLayout area = new RelativeLayout(context);
            area.setPadding(marginWidth, 0, marginWidth, onCommentLabelMarginBottom);
            // The label area is added before the grid so it lies beneath it, and its height stops
            // m_marginHeight short of the page; the label is pinned to the area's bottom above a
            // bottom padding.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height - m_marginHeight);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            container.addView(area, params);
            m_commentLabel = new AppCompatTextView(context) {
                @Override
                protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
                    super.onSizeChanged(w, h, oldWidth, oldHeight);
                    if (m_commentLabelHeight == 0) {
                        m_commentLabelHeight = h;
                    }
                }
            };
            m_commentLabel.setText(guidanceStringId);
            m_commentLabel.setTextColor(Color.GRAY);
            m_commentLabel.setTextSize(COMMENT_LABEL_FONT_SIZE);
            m_commentLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            label_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            label_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            area.addView(m_commentLabel, label_params);
        }
        // パートビューリスト
        m_partViewGrid = new FrameLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                updateCommentLabel(h);
            }
        };
        m_partViewGrid.setClipChildren(false); // View をはみ出る領域を切り取らない
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        container.addView(m_partViewGrid, params);
        // The grid already has layout params here, which adjustGridHeight inside configurePage
        // writes to.
        configurePage(context);
    }

    /**
     * Computes margins, the auto-scroll band and the cell size, and returns the per-line count.
     * Example: width 1080, m_marginWidth 24, m_perLine 3 gives thumbnailWidth (1080 - 48) / 3 =
     * 344, and an 80 by 80 basic size gives height 344. Integer division drops any leftover pixels
     * at the right edge. m_handler is assigned before getHorizontalMaxCount because that path
     * calls isPortrait through the handler.
     */
    int init(ILibraryPageViewHandler handler, int width, int height) {
        //  マージン（Dp->Pixcel)
        m_marginWidth = Math.round(CmUtils.dipToPx(MARGIN_WIDTH));
        m_marginHeight = Math.round(CmUtils.dipToPx(MARGIN_HEIGHT));
        m_autoScrollArea = Math.round(CmUtils.dipToPx(AUTOSCROLL_AREA));

        m_handler = handler;
        m_isArrangementMode = false;
        m_heldPartIndex = -1;
        m_heldPartView = null;
        m_perLine = getHorizontalMaxCount();
        Size basicThumbnailSize = getBasicThumbnailSize();

        int thumbnailWidth = (width - (m_marginWidth * 2)) / m_perLine;
        // The float cast keeps the aspect ratio from being truncated to an integer, for example 0
        // for a basic size wider than it is tall.
        int thumbnailHeight = (int) (thumbnailWidth * (basicThumbnailSize.height / (float) basicThumbnailSize.width));
        m_thumbnailSize = new Size(thumbnailWidth, thumbnailHeight);
        return m_perLine;
    }

    protected Size getBasicThumbnailSize() {
        return new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    /**
     * Sets the grid height once for the full count, then appends with updateGrid false so loading
     * does not resize and scroll per part; a missing "partsArray" entry throws
     * NullPointerException.
     */
    void configurePage(Context context) {
        List partsArray = (List)m_pageDic.get("partsArray");
        adjustGridHeight(m_partViewGrid, partsArray.size());
        for (Object partDic : partsArray) {
            appendPartViewWithDic(context, (Map<String, Object>)partDic, false);
        }
    }

    /**
     * Returns 0 for any type not listed, including LbPageType_STORE, and createContents then
     * builds no guidance label.
     */
    protected int guidanceStringId() {
        int stringId = 0;
        switch ((LbConstants.LbPageType)m_pageDic.get("type")) {
            case LbPageType_HISTORY:
                stringId = R.string.Library_Comment_History;
                break;
            case LbPageType_BOOKMARK:
                stringId = R.string.Library_Comment_Bookmark;
                break;
            case LbPageType_USER:
                stringId = R.string.Library_Comment_User;
                break;
            case LbPageType_SYSTEM:
                stringId = R.string.Library_Comment_System;
                break;
            case LbPageType_DOWNLOAD:
                stringId = R.string.Library_Comment_Download;
                break;
            default:
                break;
        }
        return stringId;
    }

    public Size getThumbnailSize() {return m_thumbnailSize;}
    /**
     * Tablets always get 6 per line; on other devices portrait gets 6 / 2 = 3 and landscape 6.
     */
    protected int getHorizontalMaxCount() {
        final int maxPartsPerLine;
        if (CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity())) {
            maxPartsPerLine = THUMBNAIL_HORIZONTAL_MAX;
        } else {
            maxPartsPerLine = THUMBNAIL_HORIZONTAL_MAX / (isPortrait() ? 2 : 1);
        }
        return maxPartsPerLine;
    }

    /**
     * Uses the grid's current child count as the new cell index and positions the view by
     * translation, since FrameLayout places every child at the top left. partDic is not added to
     * partsArray here. With updateGrid true, the grid grows and the page scrolls to show the new
     * part.
     */
    public void appendPartViewWithDic(Context context, Map<String, Object> partDic, boolean updateGrid) {
        LibraryPartView partView = createPartView(context, partDic);
        PointF point = pointOfIndex(m_partViewGrid.getChildCount());
        partView.setTranslationX(point.x);
        partView.setTranslationY(point.y);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(m_thumbnailSize.width, m_thumbnailSize.height);
        m_partViewGrid.addView(partView, params);
        m_partViewArray.add(partView);
        if (updateGrid) {
            adjustGridHeight(m_partViewGrid, m_partViewArray.size());
            updateContentOffsetByPartView(partView);
        }
    }

    protected LibraryPartView createPartView(Context context, Map<String, Object> partDic) {
        LibraryPartView partView = new LibraryPartView(context);
        partView.createContents(this, partDic);
        return partView;
    }

    /**
     * Later parts slide back one cell by animation, using one reused PointF; the part map is then
     * removed from partsArray by equality, the view from the list, and the grid shrinks to the new
     * count.
     */
    protected void removePartView(LibraryPartView partView) {
        int partIndex = m_partViewArray.indexOf(partView);
        m_partViewGrid.removeView(partView);
        PointF point = new PointF();
        for (int i = partIndex + 1; i < m_partViewArray.size(); ++i) {
            LibraryPartView partView2 = m_partViewArray.get(i);
            pointOfIndex(i - 1, point);
            partView2.animate().x(point.x).y(point.y);
        }
        List partsArray = (List)m_pageDic.get("partsArray");
        partsArray.remove(partView.m_partDic);
        m_partViewArray.remove(partView);
        adjustGridHeight(m_partViewGrid, m_partViewArray.size());
    }

    /**
     * Removes only the first part whose "entityId" equals the argument; no match does nothing, and
     * a null entityId throws NullPointerException.
     */
    public void removePartViewWithEntityId(String entityId) {
        for (LibraryPartView partView : m_partViewArray) {
            Object partEntityId = partView.m_partDic.get("entityId");
            if (entityId.equals(partEntityId)) {
                removePartView(partView);
                break;
            }
        }
    }

    /**
     * Replaces the map only on the view, not in partsArray, then scrolls the part into view and
     * redraws it.
     */
    public void updatePartViewWithDic(int index, Map<String, Object> partDic) {
        LibraryPartView partView = m_partViewArray.get(index);
        partView.m_partDic = partDic;
        adjustGridHeight(m_partViewGrid, m_partViewArray.size());
        updateContentOffsetByPartView(partView);
        partView.invalidate();
    }

    /**
     * Hides the label when the grid's bottom passes the label's top. Example: height 1000, label
     * 60, bottom margin 90, m_marginHeight 24 gives a limit of 1000 - 60 - 90 + 24 = 874; a grid
     * 900 high ends at 924, so the label is GONE.
     */
    void updateCommentLabel(int partViewGridHeight) {
        if (m_commentLabel == null) {return;}
        int onCommentLabelMarginBottom = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_BOTTOM));
        int gridBottom = m_marginHeight + partViewGridHeight;
        int scrollViewBottom = getHeight() - m_commentLabelHeight - onCommentLabelMarginBottom + m_marginHeight;
        int visibility = gridBottom > scrollViewBottom ? View.GONE : View.VISIBLE;
        m_commentLabel.setVisibility(visibility);
    }

    protected List<LibraryPartView> getPartViewArray() {return m_partViewArray;}
    protected List<Object> getPartsArray() {
        return (List<Object>)m_pageDic.get("partsArray");
    }
    protected ViewGroup getPartViewGrid() {
        return m_partViewGrid;
    }
    protected int getTotalCount() {return m_partViewArray.size();}
    void updateContentOffsetByEntityId(String entityId) {
        for (LibraryPartView partView : m_partViewArray) {
            String partEntityId = (String)partView.m_partDic.get("entityId");
            if (entityId.equals(partEntityId)) {
                updateContentOffsetByPartView(partView);
                break;
            }
        }
    }

    /**
     * Posted so it runs after pending layout and translation changes. The cell's rectangle in grid
     * coordinates is mapped into this view, and the scroll moves by the least amount: a cell above
     * the view is aligned to the top, a cell below to the bottom. Example: scrollY 0, height 800,
     * bottom 950.4 scrolls to ceil(950.4) - 800 = 151.
     */
    protected void updateContentOffsetByPartView(final LibraryPartView partView) {
        post(new Runnable() {
            public void run() {
            float adjustedY = partView.getTranslationY() ;
            RectF adjustedRect = new RectF(0, adjustedY, m_thumbnailSize.width, adjustedY + m_thumbnailSize.height);

                RectF r = CmUtils.transformRect(adjustedRect,(View)partView.getParent(), LibraryPageView.this);

                int top = getScrollY();
                int bottom = getScrollY() + getHeight();
                if (r.top < top) {
                    scrollTo(0, (int)Math.floor(r.top));
                } else if (r.bottom > bottom) {
                    scrollTo(0, (int)Math.ceil(r.bottom) - getHeight());
                }
            }
        });

    }

    /**
     * The detector sees every event first; outside arrangement mode, or when neither handler
     * claims the event, ScrollView scrolls normally. getAction is not masked, so secondary-pointer
     * actions reach the default case.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (m_gestureDetector.onTouchEvent(event)) {
            return true;
        }
        else if (m_isArrangementMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (onPointerMoved(event)) {
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (onPointerReleased(event)) {
                        return true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * In arrangement mode, a tap outside every occupied cell ends the mode on all pages; taps on a
     * part return false and are left to other handling.
     */
    protected boolean onTapped(MotionEvent event) {
        if (!m_isArrangementMode) {return false;}
        PointF touchPoint = getContentsPoint(event);
        ItemInfo info = hitPartIndex(touchPoint);

        if (info.index < 0) {
            stopArrangementModeAllPages();
            return true;
        }

        return false;
    }

    /**
     * Only a long press on empty space of a non-empty page starts arrangement mode; a long press
     * on a cell does nothing here.
     */
    protected void onLongPressed(MotionEvent event) {
        if (m_isArrangementMode) {return;}
        PointF touchPoint = getContentsPoint(event);
        ItemInfo info = hitPartIndex(touchPoint);

        if (info.index >= 0) {
            return;
        }

        if (getTotalCount() == 0) {
            return;
        }

        startArrangementModeAllPages();


    }

    public boolean isPortrait() {return m_handler.isPortrait();}
    public boolean isArrangementMode() {return m_isArrangementMode;}
    public LbConstants.LbPageType pageType() {
        return (LbConstants.LbPageType)m_pageDic.get("type");
    }
    /**
     * Top-left of a cell in grid coordinates. Example with 3 per line: index 4 is col 1, row 1, so
     * x = m_marginWidth + width and y = m_marginHeight + height.
     */
    void pointOfIndex(int index, PointF out_p) {
        int col = index % m_perLine;
        int row = index / m_perLine;
        out_p.x = m_marginWidth + (m_thumbnailSize.width * col);
        out_p.y = m_marginHeight + (m_thumbnailSize.height * row);
    }

    PointF pointOfIndex(int index) {
        PointF point = new PointF();
        pointOfIndex(index, point);
        return point;
    }

    /**
     * Other pages are told to enter the mode only when this page could enter it or was already in
     * it.
     */
    public void startArrangementModeAllPages() {
        if (startArrangementMode()) {
            m_handler.startArrangementModeAllPages();
        }
    }

    /**
     * History and store pages and trial mode refuse the mode; if already active, returns true
     * without renumbering. Otherwise each part gets its position index.
     */
    public boolean startArrangementMode() {
        if  (this.pageType() == LbConstants.LbPageType.LbPageType_HISTORY ||
                this.pageType() == LbConstants.LbPageType.LbPageType_STORE) {
            return false;
        }

        if (NtTrialManager.getInstance().isTrialMode()) {
            return false;
        }

        if (m_isArrangementMode) {return true;}
        int partIndex = 0;
        for (LibraryPartView partView : m_partViewArray) {
            partView.startArrangementMode(partIndex++);
        }
        m_isArrangementMode = true;
        m_heldPartIndex = -1;
        m_heldPartView = null;

        return true;
    }

    protected void stopArrangementModeAllPages() {
        stopArrangementMode();
        m_handler.stopArrangementModeAllPages();
    }

    /**
     * Cancels the timer first so no scroll tick runs during restoration, and returns any lifted
     * part to the grid before the parts leave the mode and scrolling is unlocked.
     */
    public void stopArrangementMode() {
        if (!m_isArrangementMode) {return;}
        cancelAutoScrollTimer();
        backHeldItemToGrid();
        for (LibraryPartView partView : m_partViewArray) {
            partView.stopArrangementMode();
        }
        m_handler.lockScroll(false);
        m_heldPartIndex = -1;
        m_heldPartView = null;
        m_isArrangementMode = false;
    }

    protected PointF getPoint(MotionEvent motionEvent) { return new PointF(motionEvent.getX(), motionEvent.getY()); }

    /**
     * Adds the scroll offsets so touch points are in content coordinates; the hit tests treat
     * these directly as grid coordinates.
     */
    protected PointF getContentsPoint(MotionEvent motionEvent) {
        float pointOnContentsX = motionEvent.getX() + getScrollX();
        float pointOnContentsY = motionEvent.getY() + getScrollY();

        return new PointF(pointOnContentsX, pointOnContentsY);
    }

    /**
     * Grabs a part only in arrangement mode when the point lies in an occupied cell and inside
     * that part's thumbnail area. It then records the held state, locks scrolling through the
     * handler, lifts the part to the top layer, and shrinks every other part.
     */
    protected boolean onPointerPressed(MotionEvent motionEvent) {
        if (!m_isArrangementMode) {return false;}

        PointF touchPoint = getContentsPoint(motionEvent);
        ItemInfo info = hitPartIndex(touchPoint);
        if (info.index < 0) {return false;}

        PointF pointInCell = CmUtils.transformPoint(touchPoint, this, info.partView);
        if (!info.partView.containsThumbnailPoint(pointInCell)) {
            return false;
        }

        m_heldPartCategoryNo = info.categoryNo;
        m_heldPartIndex = info.index;
        m_heldPartView = info.partView;
        m_touchPointInPart = CmUtils.transformPoint(touchPoint, this, m_heldPartView);
        m_handler.lockScroll(true);
        bringHeldItemToTop();
        m_heldPartView.appearDraggable();
        List<LibraryPartView> partViewArray = getPartViewArray();
        for (int i = 0; i < partViewArray.size(); i++) {
            if (i != m_heldPartIndex) {
                partViewArray.get(i).appearSmall();
            }
        }
        return true;
    }

    /**
     * Positions the held part in top-layer coordinates minus the grab offset and reorders the
     * others around it. Auto-scroll starts inside the edge band. Example: scrollY 500, height 800,
     * band 90 scrolls up when y < 590 and down when y > 1210, and any point in between cancels it.
     */
    protected boolean onPointerMoved(MotionEvent motionEvent) {
        if (!m_isArrangementMode) {return false;}

        if (m_heldPartIndex < 0) {return false;}

        PointF touchPoint = getContentsPoint(motionEvent);
        PointF touchPointOnMe = CmUtils.transformPoint(touchPoint, this, m_handler.getTopLayer());
        m_heldPartView.setTranslationX(touchPointOnMe.x - m_touchPointInPart.x);
        m_heldPartView.setTranslationY(touchPointOnMe.y - m_touchPointInPart.y);
        moveUnheldPartsAwayFromPointOfView(m_heldPartView, touchPoint);
        int top = getScrollY();
        int bottom = getScrollY() + getHeight();
        if (touchPoint.y < top + m_autoScrollArea) {
            setAutoScrollTimer(scrollPageUp);
        }
        else if (touchPoint.y > bottom - m_autoScrollArea) {
            setAutoScrollTimer(scrollPageDown);
        }
        else {
            cancelAutoScrollTimer();
        }
        return true;
    }

    /**
     * Cancels auto-scroll, returns the part to its current cell, clears the held state, restores
     * every part's normal look and unlocks scrolling.
     */
    protected boolean onPointerReleased(MotionEvent motionEvent) {
        if (!m_isArrangementMode) {return false;}
        if (m_heldPartIndex < 0) {return false;}
        cancelAutoScrollTimer();
        backHeldItemToGrid();
        PointF adjustedPoint = pointOfIndex(m_heldPartIndex);
        m_heldPartView.animate().x(adjustedPoint.x).y(adjustedPoint.y);
        m_heldPartIndex = -1;
        m_heldPartView = null;
        for (LibraryPartView partView : getPartViewArray()) {
            partView.appearNormal();
        }
        m_handler.lockScroll(false);
        return true;
    }

    /**
     * Shifts each part between the held part's index and the target one cell toward the slot it
     * leaves, updating both lists in step, then stores the held part at the target. Example: src
     * 1, dst 4 moves the parts at 2, 3 and 4 to 1, 2 and 3, and places the held part at 4.
     */
    void moveUnheldPartsAwayFromPointOfView(LibraryPartView partView, PointF point) {
        int moveTo = moveToIndex(point);
        if (moveTo == m_heldPartIndex) {return;}

        PointF adjustedPoint = new PointF();
        List<LibraryPartView> partViewArray = getPartViewArray();
        List<Object> partsArray = getPartsArray();
        int src = m_heldPartIndex;
        int dst = moveTo;
        if (dst < src) {
            for (int i = src; i > dst; --i) {
                LibraryPartView partView2 = partViewArray.get(i - 1);
                pointOfIndex(i, adjustedPoint);
                partView2.animate().x(adjustedPoint.x).y(adjustedPoint.y);
                partViewArray.set(i, partView2);
                partsArray.set(i, partView2.m_partDic);
            }
        }
        else if (src < dst) {
            for (int i = src; i < dst; ++i) {
                LibraryPartView partView2 = partViewArray.get(i + 1);
                pointOfIndex(i, adjustedPoint);
                partView2.animate().x(adjustedPoint.x).y(adjustedPoint.y);
                partViewArray.set(i, partView2);
                partsArray.set(i, partView2.m_partDic);
            }
        }
        m_heldPartIndex = moveTo;
        partViewArray.set(m_heldPartIndex, partView);
        partsArray.set(m_heldPartIndex, partView.m_partDic);
    }

    /**
     * categoryNo is left at -1 here.
     */
    protected ItemInfo hitPartIndex(PointF point) {
        ItemInfo info = new ItemInfo();
        info.index = hitPartIndexInGrid(point, m_partViewArray.size());
        if (info.index >= 0) {
            info.partView = m_partViewArray.get(info.index);
        }
        return info;
    }

    /**
     * Rejects points in the top or left margin, right of the last column, or past the part count.
     * Example: 3 per line, margin 24, cell 344: x 400 gives col (376 / 344) = 1, y 724 gives row
     * 2, index 7, and with only 7 parts the result is -1.
     */
    protected int hitPartIndexInGrid(PointF point, int arrayCount) {
        if (point.y < m_marginHeight || point.x < m_marginWidth)
            return -1;

        int col = (int)Math.floor((point.x - m_marginWidth) / m_thumbnailSize.width);
        int row = (int)Math.floor((point.y - m_marginHeight) / m_thumbnailSize.height);
        if (col >= m_perLine) {
            return -1;
        }
        int index = row * m_perLine + col;
        if (index >= arrayCount) {
            return -1;
        }

        return index;
    }

    /**
     * Unlike the hit test, it clamps instead of rejecting, so a drag always yields a valid slot:
     * above the grid gives 0, while the left margin, right of the columns or past the count gives
     * the last index. It also subtracts the grid's top offset.
     */
    protected int moveToIndex(PointF point) {
        float gridViewTop = getPartViewGrid().getTop();
        int arrayCount = getPartViewArray().size();
        if (point.y < gridViewTop + m_marginHeight) {
            return 0;
        }

        int row = (int)Math.floor((point.y - gridViewTop - m_marginHeight) / m_thumbnailSize.height);
        if (point.x < m_marginWidth) {
            return arrayCount - 1;
        }
        int col = (int)Math.floor((point.x - m_marginWidth) / m_thumbnailSize.width);
        if (col >= m_perLine) {
            return arrayCount - 1;
        }

        int index = row * m_perLine + col;

        return index >= arrayCount ? arrayCount - 1 : index;
    }

    public void selectPart(LibraryPartView partView) {
        m_handler.selectPart(partView.m_partDic);
    }

    public void addBookmark(LibraryPartView partView) {
        m_handler.addBookmark(partView.m_partDic);
    }

    public void showPartInfoDlg(LibraryPartView partView) {
        m_handler.partInfo(partView.m_partDic);
    }

    /**
     * The fragment tag check keeps a second dialog from opening while one is shown. Bookmark pages
     * use their own strings, "%@" is replaced so String.format accepts the format, and an invalid
     * title falls back to the message without a name. Confirming removes the view, tells the
     * handler the page type and entityId, and ends arrangement mode once the page is empty.
     */
    public void deletePart(final LibraryPartView partView) {
        FragmentManager fragmentManager = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
        if (null != fragmentManager.findFragmentByTag("LibraryPageView#deletePart")) {
            // すでに生成済み
            return;
        }
        final String entityId = (String)partView.m_partDic.get("entityId");
        String title = (String)partView.m_partDic.get("title");
        Resources r = this.getResources();
        boolean isBookmark = pageType() == LbConstants.LbPageType.LbPageType_BOOKMARK;
        String message = r.getString(isBookmark ? R.string.Library_DeleteAlert_Msg_Bookmark : R.string.Library_DeleteAlert_Msg);
        String messageField = r.getString(isBookmark ? R.string.Library_DeleteAlert_Msg_With_Name_Bookmark : R.string.Library_DeleteAlert_Msg_With_Name);
        // 形式指定子 %@ を %s に置き換える
        messageField = messageField.replace("%@", "%s");
        int title_id = isBookmark ? R.string.Library_DeleteAlert_Title_Bookmark : R.string.Library_DeleteAlert_Title;
        String param = CmUtils.isValidString(title) ? String.format(messageField, title) : message;
        int delete_id = isBookmark ? R.string.Library_DeleteAlert_Delete_Bookmark : R.string.Library_DeleteAlert_Delete;
        AlertDialog.Builder dlg = CmUtils.createAlertDialog(m_handler.getDlgActivity());

        dlg.setTitle(r.getString(title_id));
        dlg.setMessage(param);

        dlg.setPositiveButton(r.getString(delete_id),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removePartView(partView);
                        m_handler.deletePart(pageType(), entityId);
                        if (m_partViewArray.size() == 0) {
                            stopArrangementModeAllPages();
                        }
                    }
                });
        dlg.setNegativeButton(r.getString(R.string.Msg_CANCEL),
                null);
        UiAlertDialog newFragment = new UiAlertDialog(dlg);
        newFragment.show(fragmentManager, "LibraryPageView#deletePart");
    }

    public boolean longPressPart(LibraryPartView partView) {
        return m_handler.longPressPart(partView);
    }
    public CustomMenuView getCustomMenuView() {
        return m_handler.getCustomMenuView();
    }

    public void updatePartViewTitle(final LbConstants.LbPageType type, final int updateIndex) {}


    //
    //  protected methods
    //
    protected void adjustGridHeight(ViewGroup grid, int partsCount) {
        int linesCount = (partsCount + m_perLine - 1) / m_perLine;
        int height = m_marginHeight * 2 + (m_thumbnailSize.height * linesCount);
        grid.getLayoutParams().height = height;
    }

    /**
     * Resetting the count makes the next auto-scroll run start its step sequence from the first
     * tick.
     */
    protected void cancelAutoScrollTimer() {
        if (m_scrollTimer != null) {
            m_scrollTimer.cancel();
            m_scrollTimer = null;
        }
        m_scrollCount = 0;

    }

    /**
     * A running timer is kept, so repeated move events do not restart it or reset its count.
     */
    protected void setAutoScrollTimer(Runnable run) {
        if (m_scrollTimer != null) {return;}
        m_scrollTimer = new UiTimer();
        // 20ms毎に通知
        m_scrollTimer.schedule(run, DELAYTIME_MILISEC_AUTOSCROLL, DELAYTIME_MILISEC_AUTOSCROLL);

    }

    /**
     * The step is floor(h * n / 10) - floor(h * (n - 1) / 10), about a tenth of a cell per tick
     * with the rounding spread out. Example: h 344 gives 34, 35, 34, 35..., and ten ticks total
     * exactly 344, one cell every 200 ms. The timer stops itself at the grid top.
     */
    protected final Runnable scrollPageUp = new Runnable() {
        public void run() {
            int top = getPartViewGrid().getTop();
            if (getScrollY() > top) {
                m_scrollCount++;
                int step  = m_thumbnailSize.height * m_scrollCount / 10 - m_thumbnailSize.height * (m_scrollCount - 1) / 10;
                scrollTo(0, Math.max(top , getScrollY() - step));
            } else {
                cancelAutoScrollTimer();
            }
        }
    };

    /**
     * Stops at the grid's bottom minus the view height; the outer max keeps the target at 0 or
     * more when the grid is shorter than the view.
     */
    protected final Runnable scrollPageDown = new Runnable() {
        public void run() {
            int bottom = getPartViewGrid().getBottom();
            if (getScrollY() + getHeight() < bottom) {
                m_scrollCount++;
                int step  = m_thumbnailSize.height * m_scrollCount / 10 - m_thumbnailSize.height * (m_scrollCount - 1) / 10;
                scrollTo(0, Math.max(0, Math.min(bottom - getHeight() , getScrollY() + step)));
            } else {
                cancelAutoScrollTimer();
            }
        }
    };

    GestureDetector m_gestureDetector;

    /**
     * Converts the part's translation from grid to top-layer coordinates before reparenting, so it
     * stays in the same place on screen while it floats above the page.
     */
    protected void bringHeldItemToTop()
    {
        ViewGroup topLayer = m_handler.getTopLayer();
        PointF adjustedPoint = CmUtils.transformPoint(new PointF(m_heldPartView.getTranslationX(), m_heldPartView.getTranslationY()), getPartViewGrid(), topLayer);
        getPartViewGrid().removeView(m_heldPartView);
        m_heldPartView.setTranslationX(adjustedPoint.x);
        m_heldPartView.setTranslationY(adjustedPoint.y);
        topLayer.addView(m_heldPartView);
    }

    /**
     * Does nothing with no held part or when it is already in the grid. It cancels any running
     * animation so an old target cannot override this one, maps the position back, reparents, and
     * animates to the cell for m_heldPartIndex, which may have changed during the drag.
     */
    protected void backHeldItemToGrid()
    {
        if (m_heldPartView == null)
        {
            return;
        }
        ViewGroup sourceView = (ViewGroup) m_heldPartView.getParent();
        ViewGroup destinationGridView = getPartViewGrid();
        if (sourceView == destinationGridView)
        {
            return;
        }
        m_heldPartView.animate().cancel();
        PointF adjustedPoint = CmUtils.transformPoint(new PointF(m_heldPartView.getTranslationX(), m_heldPartView.getTranslationY()), sourceView, destinationGridView);
        sourceView.removeView(m_heldPartView);
        m_heldPartView.setTranslationX(adjustedPoint.x);
        m_heldPartView.setTranslationY(adjustedPoint.y);
        destinationGridView.addView(m_heldPartView);
        pointOfIndex(m_heldPartIndex, adjustedPoint);
        m_heldPartView.animate().x(adjustedPoint.x).y(adjustedPoint.y);
    }

    private boolean m_hasDownload;

}
