/*
 * Builds a library page split into categories, each with a header (bold title, an optional licence
 * button and a comment label that starts hidden) followed by a grid of part thumbnails.
 * createContents must run first: it stores the page dictionaries, sizes the per-category lists and
 * grids, builds the header views, and then calls configurePage to fill each grid from that
 * category's "partsArray". Categories are matched by position: page dictionary N, part view list
 * N, grid N and comment label N all belong together. Later calls find parts by entityId, add them
 * to the last category, delete them (sliding later parts forward and removing their dictionaries
 * from the page data), and switch arrangement mode on and off. Grid contents are placed with
 * translations from pointOfIndex, so a part's position depends on its index in its category.
 */
package com.zenvitec.ui.library.item;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.lb.LbConstants;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.LibraryConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibraryPageViewEx extends LibraryPageView {

    /**
     * Passed to TextView.setTextSize, which takes this value in scaled pixels.
     */
    static final float  COMMENT_LABEL_FONT_SIZE = 12;
    static final float  TITLE_FONT_SIZE = 14;
    /**
     * In dp; createContents converts it to pixels and uses it as both the horizontal and the top
     * padding of each comment label.
     */
    static final int    COMMENT_LABEL_MARGIN_TOP = 8;

    /**
     * Sized for at most three categories; entry N is the whole section view for category N,
     * including separator, title row and comment.
     */
    View[]  m_headerViewArray = new View[3];
    /**
     * Entry N stays null when category N has no comment string, and updateCommentView skips null
     * entries.
     */
    View[]  m_commentViewArray = new View[3];
    /**
     * One grid per category; parts are added as children and placed by translation, so child order
     * matches the index used by pointOfIndex.
     */
    FrameLayout[]  m_partViewGridArray = new FrameLayout[3];
    /**
     * Outer list has one inner list per category (two, or three when downloads exist); inner lists
     * keep the part views in display order.
     */
    protected List<List<LibraryPartView>>  m_partViewArrayArray;
    /**
     * Page data by category; each map's "partsArray" list is edited in place when parts are
     * removed.
     */
    protected List<Map<String, Object>>   m_pageDicArray;

    // constructor
    public LibraryPageViewEx(Context context) {
        super(context);
    }

    /**
     * Order matters: hasDownload must be set before createPartViewArrayArray, because that call
     * and the title, comment and category lookups all branch on it.
     */
    public void createContents(Context context, LibraryViewDialog libraryDlg, List<Map<String, Object>> pageDicArray, int width, int height) {
        // プロパティの初期化
        init(libraryDlg, width, height);
        m_pageDicArray = pageDicArray;
        // The download flag decides whether a third category exists.
        setHasDownload(LibraryConstants.getInstance().hasDownload(m_pageDicArray));
        m_partViewArrayArray = createPartViewArrayArray();

        //
        // 領域を確保して中身を設定する
        //

        //
        // 全体縦並び
        //
        LinearLayout  stackLayout = new LinearLayout(context);
        // Clipping is turned off here and on each grid so part views can be drawn beyond their
        // parent's bounds.
        stackLayout.setOrientation(LinearLayout.VERTICAL);
        stackLayout.setClipChildren(false);
        FrameLayout.LayoutParams  layoutParams;
        layoutParams = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The stack is as wide as the page, and each grid later gets the same width.
        addView(stackLayout, layoutParams);

        //
        // グリッドレイアウト外パラメータ
        //
        int  commentMarginH = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_TOP));
        // Both margins come from the same dp constant, so the comment label's left, right and top
        // padding are equal.
        int  commentMarginV = Math.round(CmUtils.dipToPx(COMMENT_LABEL_MARGIN_TOP));

        //
        //  ページ毎の処理
        //
        for (int index = 0; index < m_partViewArrayArray.size(); ++index) {

            //
            // 各ページエリア
            //
            LinearLayout  partLayout = new LinearLayout(context);
            // One pass per category; each adds a header section and then a grid directly to the
            // vertical stack, so they alternate header, grid, header, grid.
            partLayout.setOrientation(LinearLayout.VERTICAL);
            partLayout.setPadding(m_marginWidth, m_marginHeight, m_marginWidth, m_marginHeight);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            stackLayout.addView(partLayout, layoutParams);

            //
            // 境界線
            //
            if (index > 0) {
                // Every category after the first starts with a 2-pixel light grey line that spans
                // the full width.
                View  separatorView = new View(context);
                separatorView.setBackgroundColor(Color.argb(255, 210, 210, 210));
                separatorView.setPadding(0, 0, 0, m_marginHeight);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2);
                partLayout.addView(separatorView, layoutParams);
            }

            //
            // タイトルと諸々表示するエリア
            //
            LinearLayout  titleLayout = new LinearLayout(context);
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            partLayout.addView(titleLayout, layoutParams);

            //
            // タイトルラベル
            //
            int  titleId = categoryTitleStringId(index);
            // Titles are never empty in practice, since both title lookups always return a real
            // string id and never -1.
            TextView  titleLabel = new TextView(context);
            titleLabel.setTextColor(Color.rgb(51, 68, 136));//#334488
            titleLabel.setTextColor(Color.argb(255, 50, 58, 69));
            titleLabel.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            titleLabel.setTextSize(TITLE_FONT_SIZE);
            titleLabel.setPadding(0, m_marginHeight, 0, 0);
            if (titleId != -1) {
                titleLabel.setText(titleId);
            } else {
                titleLabel.setText("");
            }
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            titleLayout.addView(titleLabel, layoutParams);

            //
            // 間をあける View
            //
            View  spaceView = new View(context);
            // A zero-width view with weight 1 takes up the spare width, pushing the licence button
            // to the right edge of the title row.
            titleLayout.addView(spaceView, new LinearLayout.LayoutParams(0, 1, 1.0f));

            //
            // CC ライセンス・ボタン
            //
            if (isDownloadItem(index) == true) {
                // Only the last category gets the button. With three categories that is category
                // 2; with two, it appears on category 1 only when showDownloadStyle is true.
                ImageButton  ccButton = new ImageButton(context);
                ccButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_handler.showCCLicense();
                    }
                });
                ccButton.setAdjustViewBounds(true);
                ccButton.setImageResource(R.drawable.library_cclicense);
                ccButton.setBackgroundColor(Color.TRANSPARENT);
                ViewGroup.MarginLayoutParams  marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                marginParams.topMargin = m_marginHeight;
                ccButton.setLayoutParams(marginParams);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                titleLayout.addView(ccButton, layoutParams);
            }

            //
            // コメントラベル
            //
            int  commentId = categoryCommentStringId(index);
            // The label is added hidden; configurePage shows it when the category has no parts,
            // and adding a part hides it again.
            TextView  commentLabel = null;
            if (commentId != -1) {
                commentLabel = new TextView(context);
                commentLabel.setText(commentId);
                commentLabel.setTextColor(Color.GRAY);
                commentLabel.setGravity(Gravity.LEFT);
                commentLabel.setTextSize(COMMENT_LABEL_FONT_SIZE);
                commentLabel.setPadding(commentMarginH, commentMarginV, commentMarginH, 0);
                commentLabel.setVisibility(View.GONE);
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                partLayout.addView(commentLabel, layoutParams);
            }
            // The whole section is stored, not just the title row.
            m_headerViewArray[index] = partLayout;
            m_commentViewArray[index] = commentLabel;

            //
            // パーツ
            //
            FrameLayout  gridLayout = new FrameLayout(context);
            gridLayout.setClipChildren(false);
            // Grids start hidden and appear when the first part view is added to them.
            gridLayout.setVisibility(View.GONE);
            layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            stackLayout.addView(gridLayout, layoutParams);
            // After the loop, configurePage fills the grids, which needs both the grid array and
            // the part view lists filled in.
            m_partViewGridArray[index] = gridLayout;
        }

        //
        // パーツの配置
        //
        configurePage(context);
    }

    // ダウンロードページ判定
    protected boolean isDownloadItem(final int categoryNo) {
        // Returns true only for the last category, and only when the download style is forced on
        // or the page data has downloads.
        boolean ret = false;
        if (LibraryConstants.getInstance().showDownloadStyle() || hasDownload()) {
            if (categoryNo == (m_partViewArrayArray.size() - 1)) {
                ret = true;
            }
        }
        return ret;
    }

    /***
     * カテゴリ分のパーツ領域を作る
     */
    protected List<List<LibraryPartView>> createPartViewArrayArray() {
        // Yields two empty lists (user, system) or three (user, system, download); their count
        // sets how many categories createContents builds.
        List<List<LibraryPartView>> result = new ArrayList<>();
        if (hasDownload() == false) {
            result.add(new ArrayList<LibraryPartView>());
            result.add(new ArrayList<LibraryPartView>());
        } else {
            result.add(new ArrayList<LibraryPartView>());
            result.add(new ArrayList<LibraryPartView>());
            result.add(new ArrayList<LibraryPartView>());
        }
        return result;
    }

    // カテゴリ・タイトルID
    protected int categoryTitleStringId(int index) {
        // Without downloads, index 0 gives the user title and any other index the system title;
        // with downloads, index 2 or higher gives the download title.
        int  titleId = -1;
        if (hasDownload() == false) {
            switch (index) {
            case 0:
                //
                // ユーザーページ
                //
                titleId = R.string.Library_Title_User;
                break;
            default:
                //
                // システムページ
                //
                titleId = R.string.Library_Title_System;
                break;
            }
        } else {
            switch (index) {
            case 0:
                //
                // ユーザーページ
                //
                titleId = R.string.Library_Title_User;
                break;
            case 1:
                //
                // システムページ
                //
                titleId = R.string.Library_Title_System;
                break;
            default:
                //
                // ダウンロードページ
                //
                titleId = R.string.Library_Title_Download;
                break;
            }
        }
        return titleId;
    }

    // カテゴリ・コメント
    protected int categoryCommentStringId(int index) {
        // Same index mapping as categoryTitleStringId, but returns the comment strings.
        int  commentId = -1;
        if (hasDownload() == false) {
            switch (index) {
            case 0:
                //
                // ユーザーページ
                //
                commentId = R.string.Library_Comment_User;
                break;
            default:
                //
                // システムページ
                //
                commentId = R.string.Library_Comment_System;
                break;
            }
        } else {
            switch (index) {
            case 0:
                //
                // ユーザーページ
                //
                commentId = R.string.Library_Comment_User;
                break;
            case 1:
                //
                // システムページ
                //
                commentId = R.string.Library_Comment_System;
                break;
            default:
                //
                // ダウンロードページ
                //
                commentId = R.string.Library_Comment_Download;
                break;
            }
        }
        return commentId;
    }

    /***
     * ライブラリ・ページの構築
     */
    @Override
    void configurePage(Context context) {
        //
        // ライブラリ・ページの構築
        //
        int categoryNo = 0;
        // categoryNo counts dictionaries in order, so the Nth page dictionary fills the Nth grid.
        for (Map<String, Object> pageDic : m_pageDicArray) {
            //
            // パートの領域計算
            //
            List<?>  partsArray = (List<?>)pageDic.get("partsArray");
            // A non-empty category sets its grid height once for the full count, which is why each
            // append below passes isInputNew as false.
            if (partsArray.size() > 0) {
                FrameLayout  gridLayout = m_partViewGridArray[categoryNo];
                if (gridLayout != null) {
                    adjustGridHeight(gridLayout, partsArray.size());
                    //
                    // パートビューを一つずつ作成して配置する
                    //
                    for (Map<String, Object> partDic : (List<Map<String, Object>>)partsArray) {
                        appendPartViewWithDic(context, partDic, categoryNo, false);
                    }
                }
            } else {
                // An empty category keeps its grid hidden and shows its comment label instead.
                updateCommentView(categoryNo, false);
            }
            ++categoryNo;
        }
    }

    //
    // コメント・ビューの更新
    //
    void updateCommentView(int categoryNo, boolean toHide) {
        // When toHide is false the label becomes VISIBLE; when true it becomes GONE.
        View  commentView = m_commentViewArray[categoryNo];
        if (commentView != null) {
            commentView.setVisibility(toHide ? View.GONE : View.VISIBLE);
        }
    }

    /***
     * パートビューを作成してグリッドに追加する
     *  最後のカテゴリに追加する
     */
    @Override
    public void appendPartViewWithDic(Context context, Map<String, Object> partDic, boolean isInputNew) {
        // Always targets the last category, which is downloads when they exist and otherwise the
        // system category, and hides its comment because it will no longer be empty.
        int  categoryNo = m_partViewArrayArray.size() - 1;
        updateCommentView(categoryNo, true);
        appendPartViewWithDic(context, partDic, categoryNo, isInputNew);
    }

    
    /**
     * Appends a part view to the end of the given category and, for newly added input, grows the
     * grid and scrolls to the new view.
     */
    public void appendPartViewWithDic(Context context, Map<String, Object> partDic, int categoryNo, boolean isInputNew) {
        List<LibraryPartView>  partArray = m_partViewArrayArray.get(categoryNo);
        FrameLayout  gridLayout = m_partViewGridArray[categoryNo];
        // The new view's index is the grid's current child count, so a grid with 4 parts places
        // the next one at slot 4.
        int  index = gridLayout.getChildCount();
        LibraryPartView  view = createPartView(context, partDic);
        // Position is applied as a translation, while the layout params only set the thumbnail
        // size.
        PointF pt = pointOfIndex(index);
        view.setTranslationX(pt.x);
        view.setTranslationY(pt.y);

        // add part view to grid
        FrameLayout.LayoutParams  layoutParams
                = new FrameLayout.LayoutParams(m_thumbnailSize.width, m_thumbnailSize.height);
        // Adding any part makes the grid visible even if it was hidden because it was empty.
        gridLayout.addView(view, layoutParams);
        gridLayout.setVisibility(View.VISIBLE);

        // change array options
        partArray.add(view);

        // Skipped during configurePage, which has already sized the grid for the whole category.
        if (isInputNew == true) {
            // fix grid layout
            adjustGridHeight(gridLayout, partArray.size());
            // change content offset
            updateContentOffsetByPartView(view);
        }
    }

    
    /***
     * Ｅｎｔｉｔｙｉｄでパートビューを削除する
     */
    @Override
    public void removePartViewWithEntityId(String entityId) {
        // If no part view has that entityId, nothing changes.
        ItemInfo  info = findPartView(entityId);
        if (info != null) {
            removePartView(info.partView, info.categoryNo);
        }
    }

    
    /***
     * パートビューの情報を更新する
     */
    @Override
    public void updatePartViewWithDic(int index, Map<String, Object> partDic) {
        // calc categoryNo
        int categoryNo = categoryNoFromPageType((LbConstants.LbPageType)partDic.get("type"));
        // Stops when the type has no category here, including the download type on a page without
        // downloads.
        if (categoryNo < 0) return;

        List<LibraryPartView>  partArray = m_partViewArrayArray.get(categoryNo);
        FrameLayout  gridLayout = m_partViewGridArray[categoryNo];

        // index must be valid in that category's list, or get throws.
        LibraryPartView  view = partArray.get(index);
        // change view info
        view.m_partDic = partDic;
        // fix grid layout
        adjustGridHeight(gridLayout, partArray.size());
        // change content offset
        updateContentOffsetByPartView(view);
        // change view image
        view.invalidate();
    }

    
    // ライブラリパートTypeからカテゴリ・ナンバNoに変換
    protected int categoryNoFromPageType(LbConstants.LbPageType partType) {
        // Without downloads only user and system map (to 0 and 1); with downloads the download
        // type maps to 2; every other type gives -1.
        int  categoryNo = -1;
        if (hasDownload() == false) {
            switch (partType) {
            case LbPageType_USER:
                //
                // ユーザーページ
                //
                categoryNo = 0;
                break;
            case LbPageType_SYSTEM:
                //
                // システムページ
                //
                categoryNo = 1;
                break;
            default:
                break;
            }
        } else {
            switch (partType) {
            case LbPageType_USER:
                //
                // ユーザーページ
                //
                categoryNo = 0;
                break;
            case LbPageType_SYSTEM:
                //
                // システムページ
                //
                categoryNo = 1;
                break;
            case LbPageType_DOWNLOAD:
                //
                // ダウンロードページ
                //
                categoryNo = 2;
                break;
            default:
                break;
            }
        }
        return categoryNo;
    }

    // スクロールオフセットを変更する
    @Override
    void updateContentOffsetByEntityId(String entityId) {
        // Does nothing when the entityId is not found.
        ItemInfo  info = findPartView(entityId);
        if (info != null) {
            updateContentOffsetByPartView(info.partView);
        }
    }

    
    /***
     * Ｅｎｔｉｔｙｉｄでパートビューを検索する
     */
    ItemInfo findPartView(String entityId) {
        // Searches categories in order and returns the first view whose "entityId" matches; the
        // result's index field is not filled here.
        ItemInfo  hitInfo = null;
        int  categoryNo = 0;
        for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
            for (LibraryPartView v : partViewArray) {
                // entityId itself must not be null, since equals is called on it.
                if (entityId.equals(v.m_partDic.get("entityId"))) {
                    hitInfo = new ItemInfo();
                    hitInfo.categoryNo = categoryNo;
                    hitInfo.partView = v;
                    return hitInfo;
                }
            }
            ++categoryNo;
        }
        return hitInfo;
    }

    // 対応するパートビュー配列
    protected List<LibraryPartView> getPartViewArray(int categoryNo) {
        return m_partViewArrayArray.get(categoryNo);
    }

    // 対応するパートリスト
    protected List<Object> getPartsArray(int categoryNo) {
        // Returns the live list from the page dictionary, so changes to it change the page data.
        Map<?, ?> pageDic = (Map<?, ?>)m_pageDicArray.get(categoryNo);
        @SuppressWarnings("unchecked")
        List<Object> lst = (List<Object>)pageDic.get("partsArray");
        return lst;
    }

    // 対応するグリッド
    protected ViewGroup getPartViewGrid(int categoryNo) {
        return m_partViewGridArray[categoryNo];
    }

    // 以降の呼び出しについて処理を中継する
    @Override
    protected List<LibraryPartView> getPartViewArray() {
        // The base class's no-argument accessors are routed to the category in
        // m_heldPartCategoryNo, which must be set to a valid category before base code calls them.
        return getPartViewArray(m_heldPartCategoryNo);
    }

    @Override
    protected List<Object> getPartsArray() {
        return getPartsArray(m_heldPartCategoryNo);
    }

    @Override
    protected ViewGroup getPartViewGrid() {
        return getPartViewGrid(m_heldPartCategoryNo);
    }

    // 全パート数
    @Override
    protected int getTotalCount() {
        // Sums the part views of all categories.
        int  totalCount = 0;
        for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
            totalCount += partViewArray.size();
        }
        return totalCount;
    }

    // ページ種別
    @Override
    public LbConstants.LbPageType pageType() {
        return LbConstants.LbPageType.LbPageType_EXTENSION;
    }

    @Override
    public boolean startArrangementMode() {
        // Trial mode refuses to arrange; if arrangement mode is already on, this just reports
        // success.
        if (NtTrialManager.getInstance().isTrialMode()) {
            return false;
        }
        if (m_isArrangementMode) {
            return true;
        }
        //
        // 各ページごとに Index を振る
        //
        for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
            // Numbering starts again at 0 in each category, matching each view's index within its
            // own grid.
            int  partViewIndex = 0;
            for (LibraryPartView v : partViewArray) {
                v.startArrangementMode(partViewIndex);
                ++partViewIndex;
            }
        }
        m_isArrangementMode = true;

        // held item reset
        m_heldPartIndex = -1;
        // Clears any held part so the new session starts with nothing dragged.
        m_heldPartView = null;

        return true;
    }

    @Override
    public void stopArrangementMode() {
        // Order matters here: auto-scroll is cancelled and any held part is put back into its grid
        // before the part views leave arrangement mode and scrolling is unlocked.
        if (m_isArrangementMode == false) return;

        // stop autoScroll
        cancelAutoScrollTimer();
        // back held part
        backHeldItemToGrid();

        // turn off swing view
        for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
            for (LibraryPartView v : partViewArray) {
                v.stopArrangementMode();
            }
        }
        // unlock scroll view
        m_handler.lockScroll(false);

        // held item reset
        m_heldPartIndex = -1;
        // The held-part fields are reset only after backHeldItemToGrid has used them.
        m_heldPartView = null;

        m_isArrangementMode = false;
    }

    /***
     * パートビューの削除
     */
    @Override
    public void deletePart(final LibraryPartView partView) {

        // The category comes from the part's "type"; types with no category here end the call
        // without showing a dialog.
        final LbConstants.LbPageType  partType = (LbConstants.LbPageType)partView.m_partDic.get("type");
        final int  categoryNo = categoryNoFromPageType(partType);
        if (categoryNo < 0) return;


        //
        // アラート表示
        //
        FragmentManager  fm = UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager();
        // If a delete dialog with this tag is still open, no second one is shown.
        if (fm.findFragmentByTag("LibraryPageViewEx#deletePart") != null) {
            return;
        }

        final String  partName = (String)partView.m_partDic.get("title");
        final String  entityId = (String)partView.m_partDic.get("entityId");
        Resources  res = getResources();
        String  message = res.getString(R.string.Library_DeleteAlert_Msg);
        String  firstMessage = res.getString(R.string.Library_DeleteAlert_Msg_With_Name);
        // Turns a "%@" placeholder into "%s" so String.format fills in the part name; without a
        // valid title the generic message is used.
        firstMessage = firstMessage.replace("%@", "%s");
        if (CmUtils.isValidString(partName)) {
            message = String.format(firstMessage, partName);
        }

        AlertDialog.Builder  alertDialog = CmUtils.createAlertDialog(m_handler.getDlgActivity());
        alertDialog.setTitle(res.getString(R.string.Library_DeleteAlert_Title));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(
                res.getString(R.string.Library_DeleteAlert_Delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view and its data are removed locally first, and then the handler is
                        // told about the deletion by type and entityId.
                        removePartView(partView, categoryNo);
                        m_handler.deletePart(partType, entityId);
                        // パートが全てなくなった場合、配置モード解除
                        int  totalCount = 0;
                        for (List<LibraryPartView> partViewArray : m_partViewArrayArray) {
                            totalCount += partViewArray.size();
                        }
                        // Arrangement mode is stopped on every page only when no parts are left in
                        // any category.
                        if (totalCount == 0) {
                            stopArrangementModeAllPages();
                        }
                    }
                });
        // Cancel has no listener, so the dialog just closes and nothing is removed.
        alertDialog.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
        UiAlertDialog  dlg = new UiAlertDialog(alertDialog);
        dlg.show(fm, "LibraryPageViewEx#deletePart");
    }

    // パートを削除する
    protected void removePartView(LibraryPartView partView, int categoryNo) {
        // The index is read before anything is removed, because the slide-forward loop below
        // starts right after it.
        List<LibraryPartView>  partViewArray = getPartViewArray(categoryNo);
        ViewGroup  partViewGrid = getPartViewGrid(categoryNo);
        int  partIndex = partViewArray.indexOf(partView);
        // remove partView
        partViewGrid.removeView(partView);
        // An empty grid is hidden; its comment label is shown further down once the list is empty
        // too.
        if (partViewGrid.getChildCount() == 0) {
            partViewGrid.setVisibility(View.GONE);
        }

        //
        // 表示を前詰めする
        //
        PointF ptEnd = new PointF();
        // move the following partViews one position forward
        for (int index = partIndex + 1; index < partViewArray.size(); ++index) {
            // Each later view animates to the slot one earlier; removing index 1 of 4 moves views
            // 2 and 3 to slots 1 and 2.
            LibraryPartView  v = partViewArray.get(index);
            // pointOfIndex fills ptEnd with that slot's position, so a single PointF is reused
            // across the loop.
            pointOfIndex(index - 1, ptEnd);
            v.animate().x(ptEnd.x).y(ptEnd.y);
        }
        // remove data
        getPartsArray(categoryNo).remove(partView.m_partDic);
        // remove partView
        partViewArray.remove(partView);
        // adjust grid height
        adjustGridHeight(partViewGrid, partViewArray.size());
        // update comment label
        if (partViewArray.size() == 0) {
            // When the last part of a category is gone, its comment label is shown again.
            updateCommentView(categoryNo, false);
        }
    }

    // 座標からパートとインデックスを求める
    @Override
    protected ItemInfo hitPartIndex(PointF pos) {
        // Returns an ItemInfo with its fields left unset when the point is not on any part.
        ItemInfo  info = new ItemInfo();
        int  index = 0;
        while (index < m_partViewArrayArray.size()) {
            ViewGroup  partGrid = getPartViewGrid(index);
            // Grids are checked top to bottom; a grid ending at or above the point is skipped.
            if (pos.y >= partGrid.getBottom()) {
                ++index;
                continue;
            }
            // A point above the current grid lies in a header or gap, so the search stops with no
            // hit.
            if (pos.y < partGrid.getTop()) {
                break;
            }

            // The point is converted into the grid's own coordinates before the slot hit test.
            PointF  ptInGrid = CmUtils.transformPoint(pos, this, partGrid);
            List<LibraryPartView>  partViewArray = getPartViewArray(index);

            // A negative index means the point is in the grid but not on a part, and the result
            // stays empty.
            int  itemIndex = hitPartIndexInGrid(ptInGrid, partViewArray.size());
            if (itemIndex >= 0) {
                info.categoryNo = index;
                info.index = itemIndex;
                info.partView = partViewArray.get(info.index);
            }
            break;
        }
        return info;
    }

    // この関数は LibraryPageViewEx では使用しない
    @Override
    void updateCommentLabel(int partViewGridHeight) {
        // do nothing
    }
}
