/*
 * Lays out the candidates of one handwriting recognition result as coloured rectangles, draws
 * them, and reports which rectangle was tapped. initView must run before measuring or drawing,
 * because it fills mCells and sets mWidth and mHeight. Latin languages get a flow layout of
 * variable-width cells wrapped to the given width. Other languages get a fixed grid, followed by
 * rows of alternative segmentations when the result has any. Each cell's colours come from the
 * character category, resolved against the previous candidate's category, and from a static colour
 * table loaded once from resources. A tap stores either the cell's text or its alternative
 * candidate list and then calls the listener.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidate;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwCharacterCategorizer;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 手書き認識の候補文字列ビュー
 * ポップアップに、このビューを設定して表示
 *
 */
public class HwrCandidatesView extends View {

    /**
     * Called after a tap that starts and ends on the same cell; the receiver reads
     * getSelectedString or getAltCandidates from the view it is given.
     */
    public interface OnClickListener {
        void onClick(HwrCandidatesView view);
    }

    //カラー
    public static int colorKanji;          //!< 漢字
    public static int colorHiragana;       //!< ひらがな
    public static int colorKatakana;       //!< カタカナ
    public static int colorAlphabetEn;     //!< 英数字(ENGLISH)
    public static int colorAlphabetJa;     //!< 英数字(日本語)
    public static int colorNumber;         //!< 数字
    public static int colorSymbol;         //!< 記号
    public static int colorUndefined;      //!< 未定義文字
    public static int colorSelectedCandidate;      //!< 選択候補の文字色
    public static int colorUnselectedCandidate;    //!< 未選択候補の文字色
    public static int colorKanjiChinese;       //!< 漢字(中国語)
    public static int colorHangul;             //!< ハングル
    public static int colorUnlearned;          //!< 未習漢字
    public static int borderColorUnlearned;    //!< 未習漢字境界線

    /**
     * Set once the static colours are loaded, so later calls reuse the values shared by every
     * instance.
     */
    private static boolean initColors = false;

    /**
     * Grey shadow drawn under each cell background.
     */
    private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

    /**
     * Loads the colour table from resources on the first call only; getBkColor calls this before
     * any colour lookup, and getBorderColor calls it before returning the unlearned border colour.
     */
    private static void initColors(Context context) {
        if( !initColors ) {
            Resources res = context.getResources();
            colorKanji = res.getColor(RHelper.getResource("color.bkcolor_kanji"));
            colorHiragana = res.getColor(RHelper.getResource("color.bkcolor_hiragana"));
            colorKatakana = res.getColor(RHelper.getResource("color.bkcolor_katakana"));
            colorAlphabetJa = res.getColor(RHelper.getResource("color.bkcolor_alphabet_ja"));
            colorAlphabetEn = res.getColor(RHelper.getResource("color.bkcolor_alphabet_en"));
            colorNumber = res.getColor(RHelper.getResource("color.bkcolor_number"));
            colorSymbol = res.getColor(RHelper.getResource("color.bkcolor_symbol"));
            colorUndefined = res.getColor(RHelper.getResource("color.bkcolor_undefined"));
            colorSelectedCandidate = res.getColor(RHelper.getResource("color.txtcolor_selected_hw_candidate"));
            colorUnselectedCandidate = res.getColor(RHelper.getResource("color.txtcolor_unselected_hw_candidate"));
            colorKanjiChinese = res.getColor(RHelper.getResource("color.bkcolor_kanji_chinese"));
            colorHangul = res.getColor(RHelper.getResource("color.bkcolor_hangul"));
            colorUnlearned = res.getColor(RHelper.getResource("color.bkcolor_unlearned"));
            borderColorUnlearned = res.getColor(RHelper.getResource("color.bordercolor_unlearned"));
            initColors = true;
        }
    }

    /**
     * mColCnt is used as the number of grid columns in the non-Latin layout, and mRowCnt as the
     * number of rows in both layouts, so mRowCnt alone fixes the view height.
     */
    private int mColCnt; //!< 行の候補数
    private int mRowCnt; //!< 列の候補数

    private int mRectSize; //!< 文字候補を表示する四角の辺の長さ
    private int mRectPadding; //!< 1文字候補ビューで、四角と四角との間の幅(縦・横)
    private float mTextSize; //!< 文字サイズ
    /**
     * Distance from a cell's top to the text baseline that centres the glyphs vertically in the
     * square.
     */
    private float mFontDeltaY; //!< 文字サイズの中心と四角の辺の半分 dy

    /**
     * One drawn rectangle in view pixels; right and bottom are exclusive in hit tests. It does not
     * override equals or hashCode, so the alternative map matches cells by identity.
     */
    private static class CandidateCell {
        int left; //!< 四角の左位置
        int top; //!< 四角の上位置
        int right; //!< 四角の右位置
        int bottom; //!< 四角の下位置
        int bkColor; //!< 背景色
        /**
         * A value of 0 means no border is drawn.
         */
        int borderColor; //!< 境界線色
        int txtColor; //!< 文字色
        String text; //!< テキスト
    }

    private OnClickListener mOnClickListener = null;

    private Paint mPaint;
    private Paint mBorderPaint;

    /**
     * Maps each alternative-row cell to the candidate groups it stands for; it stays null unless
     * the non-Latin layout found alternatives.
     */
    private HashMap<CandidateCell, List<HwCandidates>> mAltCandidatessMap = null;
    /**
     * Cells in creation order; hit testing takes the first cell that contains the point.
     */
    private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Index of the cell under the last ACTION_DOWN, or -1 when that press hit no cell.
     */
    private int mTouchedCellIndex;

    /**
     * After a tap on a cell, exactly one of mSelectedStr and mAltCandidates is non-null.
     */
    private String mSelectedStr = null;
    private List<HwCandidates> mAltCandidates = null;

    public HwrCandidatesView(Context context) {
        super(context);
        init(context);
    }

    public HwrCandidatesView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mColCnt = res.getInteger(RHelper.getResource("integer.hwr_candidates_popup_col_count"));
        mRowCnt = res.getInteger(RHelper.getResource("integer.hwr_candidates_popup_row_count"));

        mTextSize = res.getDimension(RHelper.getResource("dimen.hwr_candidates_popup_text_size"));
        mRectSize = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_size"));
        mRectPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_padding"));

        Paint textPnt = new Paint();
        textPnt.setAntiAlias(true);
        textPnt.setDither(true);
        textPnt.setStyle(Paint.Style.FILL);
        textPnt.setTextSize(mTextSize);
        textPnt.setTextAlign(Paint.Align.CENTER);
        mPaint = textPnt;

        Paint borderPnt = new Paint();
        borderPnt.setAntiAlias(true);
        borderPnt.setDither(true);
        // The stroke is centred on the rectangle edge, so half of the 5 px border lies outside the
        // cell.
        borderPnt.setStrokeWidth(5.0F);
        borderPnt.setStyle(Paint.Style.STROKE);
        mBorderPaint = borderPnt;

        Paint.FontMetrics metrics = textPnt.getFontMetrics();
        // ascent is negative and descent positive, so their half-sum is the offset from baseline
        // to glyph centre. For example, with a rect of 60, ascent -30 and descent 8: 30 - (-22)/2
        // = 41, so the baseline sits 41 px below the cell top.
        float dY = (float)mRectSize/2.F - (metrics.ascent + metrics.descent)/2.F;
        mFontDeltaY = dY;
    }

    /**
     * ビューの内容を初期化
     * @param hwrResult 手書き文字認識結果
     * @param candListIndex 認識結果選択先
     * @param filter フィルタ専用マスク
     * @param width ビューの幅
     * @param langId 言語ID
     */
    public void initView(HwRecognitionResult hwrResult, int candListIndex, int filter, int width, String langId) {
        // The language alone picks the layout; only the Latin layout uses the width argument.
        if( LocaleUtil.isLatinLanguage(langId) ) {
            initViewForLatin(hwrResult, candListIndex, filter, width, langId);
        }
        else {
            initViewForJAJP(hwrResult, candListIndex, filter, langId);
        }
    }

    private void initViewForLatin(HwRecognitionResult hwrResult, int candListIndex, int filter, int width, String langId) {
        MazecIms ims = MazecIms.getInstance();

        List<HwCandidates> candList = hwrResult.getCandidatesList();
        HwCandidates cands = candList.get(candListIndex);
        // Every cell whose text equals the top candidate gets the selected text colour, including
        // duplicates.
        String selCandText = cands.getMostProbableCandidate().text;
        int prevCate = -1;

        // The previous group's resolved category breaks ties for characters that fit several
        // categories; the first group uses -1.
        if( candListIndex > 0 ) {
            prevCate = getCategory(candList, candListIndex - 1, filter, langId);
        }

        int rectSize = mRectSize;
        int rectPad = mRectPadding;
        int maxWidth = 0;

        int candCnt = cands.getCount();
        int crc = mRowCnt;

        int top = rectPad;
        boolean skipRow = false;
        // Rows fill left to right until candidates run out or mRowCnt rows are used; candidates
        // that do not fit into those rows are not shown.
        for( int r = 0, iCand = 0; r < crc && !skipRow; ++r ) {
            int left = rectPad;
            while( true ) {
                if( iCand >= candCnt ) {
                    skipRow = true;
                    break;
                }
                HwCandidate cand = cands.getCandidateAt(iCand);
                String ch = cand.text;
                int txtLen = ch.length();
                float txtWidth = mPaint.measureText(ch, 0, txtLen);
                int ceilWidth = (int)Math.ceil(txtWidth);
                // The cell is the text width plus 10 px, but never narrower than the square. For
                // example, text measuring 83.2 px gives 84 + 10 = 94, which becomes 100 if
                // mRectSize is 100.
                int rectSizeWidth = ceilWidth + 10;
                if( rectSizeWidth < rectSize ) {
                    rectSizeWidth = rectSize;
                }
                int right = left + rectSizeWidth;
                boolean overflow = (right + rectPad > width);
                // A cell that would cross the right edge moves to the next row, unless it is
                // already the first cell of its row.
                if( overflow && left != rectPad ) {
                    break;
                }

                CandidateCell cell = new CandidateCell();
                cell.text = ch;
                cell.bkColor = getBkColor(ims, ch, filter, prevCate, langId);
                cell.borderColor =  getBorderColor(ims, ch, filter, prevCate, langId);
                cell.txtColor = (selCandText.equals(ch)) ? colorSelectedCandidate : colorUnselectedCandidate;
                cell.left = left;
                cell.top = top;
                cell.right = right;
                cell.bottom = top + rectSize;
                mCells.add(cell);
                ++iCand;

                // Setting left to width makes this row count as full width for maxWidth and ends
                // it.
                if( overflow ) { //行幅に収まらない行頭セルは、その行を占有する
                    left = width;
                    break;
                }
                left = right + rectPad;
            }

            // Rows advance even when empty, but the loop ends as soon as skipRow is set.
            top += rectSize + rectPad;
            // left is right + padding of the row's last cell, so maxWidth is the widest row
            // including its trailing padding.
            if( maxWidth < left ) {
                maxWidth = left;
            }
        }

        double split_ratio = 0.8;
        // The view is at least 80 % of the given width. For example, width 1000 gives min_width
        // 800; a maxWidth of 650 then yields mWidth 802, and a maxWidth of 900 yields 902.
        int min_width = (int)(width * split_ratio);
        if( maxWidth > min_width ) {
            mWidth = maxWidth + 2;
        }
        else {
            mWidth = min_width + 2;
        }
        // Height always covers mRowCnt rows, even if fewer were filled.
        mHeight = rectPad + (rectSize + rectPad)*crc;
    }

    private void initViewForJAJP(HwRecognitionResult hwrResult, int candListIndex, int filter, String langId) {
        MazecIms ims = MazecIms.getInstance();

        List<HwCandidates> candList = hwrResult.getCandidatesList();
        HwCandidates cands = candList.get(candListIndex);
        String selCandText = cands.getMostProbableCandidate().text;
        // Alternative results covering the same stroke range; each entry is a list of candidate
        // groups shown together as one cell.
        List<List<HwCandidates>> altCandList = hwrResult.getAltCandidates(cands.firstStrokeIndex(), cands.lastStrokeIndex());
        boolean bAltMode = (altCandList.size() > 0);
        int altCnt = altCandList.size();
        if( bAltMode ) {
            mAltCandidatessMap = new HashMap<CandidateCell, List<HwCandidates>>();
        }

        int prevCate = -1;
        if( candListIndex > 0 ) {
            prevCate = getCategory(candList, candListIndex - 1, filter, langId);
        }

        int rectSize = mRectSize;
        int rectPad = mRectPadding;
        int cellSize = rectSize + rectPad;

        int candCnt = cands.getCount();
        int crc = mRowCnt;
        int ccc = mColCnt;

        // 候補文字をグリッドに配置し、ALT候補があれば残りの行に配置する
        int crcEnd = (bAltMode) ? crc - 1 : crc; //候補表示の行数

        boolean skipRow = false;
        int iCand = 0;
        int r = 0;
        for( ; r < crcEnd && !skipRow; ++r ) {
            for( int c = 0; c < ccc; ++c ) {
                if( iCand < candCnt ) {
                    HwCandidate cand = cands.getCandidateAt(iCand++);

                    CandidateCell cell = new CandidateCell();
                    cell.text = cand.text;
                    cell.bkColor = getBkColor(ims, cand.text, filter, prevCate, langId);
                    cell.borderColor =  getBorderColor(ims, cand.text, filter, prevCate, langId);
                    cell.txtColor = (selCandText.equals(cand.text)) ? colorSelectedCandidate : colorUnselectedCandidate;
                    cell.left = c*cellSize + rectPad;
                    cell.top = r*cellSize + rectPad;
                    cell.right = cell.left + rectSize;
                    cell.bottom = cell.top + rectSize;
                    mCells.add(cell);
                }
                else {
                    // Running out at column 0 leaves this row empty; decrementing r cancels the
                    // loop's ++r, so the alternatives start in this row. For example, with 4
                    // columns and 4 candidates, row 0 is filled and the alternatives begin at row
                    // 1. With 6 candidates, row 1 is partly filled and they begin at row 2.
                    if( c == 0 ) {
                        --r;
                    }
                    skipRow = true;
                    break;
                }
            }
        }

        // Right edge of the last grid column; alternative cells must end at or before it.
        int maxWidth = cellSize * ccc;

        StringBuilder strAlt = new StringBuilder();
        int iAlt = 0;
        // Places alternatives in the remaining rows, left to right. An alternative that does not
        // fit in what is left of a row is tried again at the start of the next row.
        for( ; r < crc; ++r ) {
            int left = rectPad;
            for( int c = 0; c < ccc; ++c ) {
                if( iAlt < altCnt ) {
                    List<HwCandidates> resultList = altCandList.get(iAlt);

                    strAlt.setLength(0);
                    // The cell text is the top candidate of each group, concatenated in order.
                    for( HwCandidates hwc : resultList ) {
                        HwCandidate cand = hwc.getMostProbableCandidate();
                        strAlt.append(cand.text);
                    }

                    String ch = strAlt.toString();
                    int txtLen =  ch.length();
                    int rectSizeWidth;
                    // A single character uses the square width directly; longer text is measured
                    // and given 10 px of padding, but never narrower than the square.
                    if( txtLen == 1 ) {
                        rectSizeWidth = rectSize;
                    }
                    else {
                        float txtWidth = mPaint.measureText(ch, 0, txtLen);
                        int ceilWidth = (int)Math.ceil(txtWidth);
                        rectSizeWidth = ceilWidth + 10;
                    }
                    if( rectSizeWidth < rectSize ) {
                        rectSizeWidth = rectSize;
                    }

                    if( left + rectSizeWidth > maxWidth ) {
                        break;
                    }

                    CandidateCell cell = new CandidateCell();

                    cell.text = ch;
                    cell.borderColor =  getBorderColor(ims, ch, filter, prevCate, langId);
                    // A border is set only for unlearned kanji, and getBkColor with the same
                    // arguments then returns the unlearned colour; all other alternative cells get
                    // a white background.
                    if( cell.borderColor != 0 ) {
                        cell.bkColor = getBkColor(ims, ch, filter, prevCate, langId);
                    }
                    else {
                        cell.bkColor = 0xFFFFFFFF;
                    }
                    cell.txtColor = colorUnselectedCandidate;

                    cell.left = left;
                    cell.top = r*cellSize + rectPad;
                    cell.right = cell.left + rectSizeWidth;
                    cell.bottom = cell.top + rectSize;
                    mCells.add(cell);
                    left = cell.right + rectPad;
                    // Cell membership in this map is what later marks a tap as an alternative
                    // choice.
                    mAltCandidatessMap.put(cell, resultList);
                    ++iAlt;
                }
            }
        }

        // Width is the full grid, its trailing padding and 2 px, whether or not the alternative
        // rows use it all.
        mWidth = ccc*cellSize + rectPad + 2;
        mHeight = rectPad + (rectSize + rectPad)*crc;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size comes from initView and is 0 before it runs.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * The same size that onMeasure reports.
     */
    public int getDispWidth() {
        return mWidth;
    }

    public int getDispHeight() {
        return mHeight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MazecIms ims = MazecIms.getInstance();
        // Every touch event notifies the input method service first, whatever the action.
        ims.notifyInputViewTouched();

        boolean result = true;
        int action = event.getAction();
        switch( action ) {
            case MotionEvent.ACTION_DOWN:
                onTouchStart(event);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                onTouchEnd(event);
                break;
            default:
                break;
        }
        // Always returns true so the view keeps receiving the rest of the gesture, including
        // ACTION_UP.
        return result;
    }

    private void onTouchStart(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Reset first, so a press outside every cell makes the following release do nothing.
        mTouchedCellIndex = -1;
        ArrayList<CandidateCell> cells = mCells;
        int cellSize = cells.size();
        for( int i = 0; i < cellSize; ++i ) {
            CandidateCell cell = cells.get(i);
            if( cell.left <= x && x < cell.right &&
                    cell.top <= y && y < cell.bottom ) {
                mTouchedCellIndex = i;
                break;
            }
        }

    }

    private void onTouchEnd(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int idx = mTouchedCellIndex;
        if( idx < 0 ) {
            return;
        }

        CandidateCell cell = mCells.get(idx);
        // A selection counts only if the finger is released inside the same cell it pressed;
        // moving onto another cell selects nothing.
        if( cell.left <= x && x < cell.right &&
                cell.top <= y && y < cell.bottom ) {

            // An alternative cell clears the selected string and exposes its group list; an
            // ordinary cell does the opposite.
            if( mAltCandidatessMap != null && mAltCandidatessMap.containsKey(cell) ) {
                mSelectedStr = null;
                mAltCandidates = mAltCandidatessMap.get(cell);
            }
            else {
                mSelectedStr = cell.text;
                mAltCandidates = null;
            }

            // The selection is stored even without a listener, but the click sound and callback
            // happen only when one is set.
            if( mOnClickListener != null ) {
                playSoundEffect(SoundEffectConstants.CLICK);
                mOnClickListener.onClick(this);
            }
        }
    }

    /**
     * 候補の文字カテゴリを取得
     * @param candList 候補リスト
     * @param filter フィルタ専用マスク
     * @param langId 言語ID
     * @return 文字カテゴリ配列
     */
    public static int[] getCategory(List<HwCandidates> candList, int filter, String langId) {
        // An empty list yields an empty array; otherwise resolving the last index fills every
        // entry.
        int[] result = new int[candList.size()];
        if( result.length > 0 ) {
            getCategory(result, candList, result.length - 1, filter, langId);
        }
        return result;
    }

    /**
     * Resolves index and stores it in result, recursing towards index 0 so that all earlier
     * entries are filled as well. An ambiguous entry keeps the previous entry's category if it is
     * among its options, otherwise its first option. For example, options {1}, {32,64} and {64,32}
     * resolve to 1, then 32 (1 is not offered), then 32 (offered).
     */
    private static int getCategory(int[] result, List<HwCandidates> candList, int index, int filter, String langId) {
        HwCandidates cands = candList.get(index);
        HwCandidate cand = cands.getMostProbableCandidate();
        int[] category = HwCharacterCategorizer.categoryForText(cand.text, langId, filter);
        int categoryLen = category.length;
        // An unambiguous or first entry needs no predecessor to resolve, but the recursion still
        // continues so that earlier entries get filled.
        if( categoryLen == 1 || index == 0 ) {
            result[index] = category[0];
            if( index > 0 ) {
                getCategory(result, candList, index - 1, filter, langId);
            }
            return result[index];
        }

        int prevCate = getCategory(result, candList, index - 1, filter, langId);

        for( int i = 0; i < categoryLen; ++i ) {
            if( category[i] == prevCate ) {
                result[index] = prevCate;
                return prevCate;
            }
        }

        result[index] = category[0];
        return result[index];
    }

    /**
     * 候補の文字カテゴリを取得
     * @param candList 候補リスト
     * @param candListIndex 候補リストのインデックス
     * @param filter フィルタ専用マスク
     * @param langId 言語ID
     * @return 文字カテゴリ
     */
    public static int getCategory(List<HwCandidates> candList, int candListIndex, int filter, String langId) {
        // Same resolution as the array form, without storing; it returns -1 for a negative index,
        // which callers pass as "no previous category".
        if( candListIndex < 0 ) {
            return -1;
        }

        HwCandidates cands = candList.get(candListIndex);
        HwCandidate cand = cands.getMostProbableCandidate();
        int[] category = HwCharacterCategorizer.categoryForText(cand.text, langId, filter);
        int categoryLen = category.length;
        if( categoryLen == 1 || candListIndex == 0 ) {
            return category[0];
        }

        int prevCate = getCategory(candList, candListIndex - 1, filter, langId);

        for( int i = 0; i < categoryLen; ++i ) {
            if( category[i] == prevCate ) {
                return prevCate;
            }
        }

        return category[0];
    }

    /**
     * 手書き文字の色を取得
     * @param context コンテキスト
     * @param text 候補文字列
     * @param filter フィルタ専用マスク
     * @param prevCate 前文字カテゴリ
     * @param langId 言語ID
     * @return 色
     */
    public static int getBkColor(Context context, String text, int filter, int prevCate, String langId) {
        // Resolves the text's category against prevCate, then maps that category to a colour.
        return getBkColor(context, text, getCategory(text, filter, prevCate, langId), langId);
    }

    /**
     * 手書き文字の色を取得
     * @param context コンテキスト
     * @param text 候補文字列
     * @param cate カテゴリ
     * @param langId 言語ID
     * @return 色
     */
    protected static int getBkColor(Context context, String text, int cate, String langId) {
        initColors(context);

        // Category 32, which category2bkcolor colours as kanji, or category 0, with a kanji
        // missing from the learned set overrides the category colour.
        if( (cate == 32 || cate == 0)
                && hasUnlearnedKanji(text, 0, langId) ) {
            return colorUnlearned;
        }

        return category2bkcolor(context, cate, langId);
    }

    protected static int getBorderColor(Context context, String text, int filter, int prevCate, String langId) {
        return getBorderColor(context, text, getCategory(text, filter, prevCate, langId), langId);
    }

    /**
     * Only the unlearned-kanji case returns a border; 0 tells onDraw to skip the border.
     */
    protected static int getBorderColor(Context context, String text, int cate, String langId) {
        if( (cate == 32 || cate == 0)
                && hasUnlearnedKanji(text, 0, langId) ) {
            initColors(context);
            return borderColorUnlearned;
        }
        return 0;
    }

    /**
     * Returns true when any single character is categorised as 32 and is absent from the learned
     * set. It returns false for null or empty text, and whenever the service supplies no learned
     * set.
     */
    private static boolean hasUnlearnedKanji(String text, int filter, String langId) {
        if( text == null || text.length() == 0 ) {
            return false;
        }

        MazecIms ims = MazecIms.getInstance();
        String learnedSet = ims.getClassroomLearnedKanjiCharactersIfLearnedPreced();
        if( learnedSet == null ) {
            return false;
        }

        int txtLen = text.length();
        for( int i = 0; i < txtLen; ++i ) {
            String ch = text.substring(i, i + 1);
            // Each character is categorised on its own with prevCate 0.
            if( getCategory(ch, filter, 0, langId) == 32 &&
                    learnedSet.indexOf(ch) < 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 候補のカテゴリを取得
     * @param text 候補文字
     * @param filter フィルタ専用マスク
     * @param prevCate 前文字カテゴリ
     * @param langId 言語ID
     * @return カテゴリ
     */
    protected static int getCategory(String text, int filter, int prevCate, String langId) {
        int[] category = HwCharacterCategorizer.categoryForText(text, langId, filter);
        int categoryLen = category.length;
        if( categoryLen == 1 ) {
            return category[0];
        }
        for( int i = 0; i < categoryLen; ++i ) {
            if( category[i] == prevCate ) {
                return prevCate;
            }
        }

        return category[0];
    }

    /**
     * Maps a resolved category to a background colour; 1 and 128 share the hiragana colour, and
     * any unlisted value gets the undefined colour.
     */
    private static int category2bkcolor(Context context, int category, String langId) {
        int color;
        switch( category ) {
            case 16:
                color = colorSymbol;
                break;
            case 8:
                color = colorNumber;
                break;
            case 4:
                // Category 4 depends on the language group; a language that is neither Latin nor
                // CJK gets the undefined colour.
                if( LocaleUtil.isLatinLanguage(langId) ) {
                    color = colorAlphabetEn;
                }
                else if( LocaleUtil.isCJKLanguage(langId) ) {
                    color = colorAlphabetJa;
                }
                else {
                    color = colorUndefined;
                }
                break;
            case 32:
                // Category 32 uses the Japanese kanji colour only for ja_JP and the Chinese kanji
                // colour for every other language.
                if( langId.equals("ja_JP") ) { //JAJP
                    color = colorKanji;
                }
                else {
                    color = colorKanjiChinese;
                }
                break;
            case 64:
                color = colorKanji;
                break;
            case 1:
            case 128:
                color = colorHiragana;
                break;
            case 2:
                color = colorKatakana;
                break;
            case 256:
                color = colorHangul;
                break;
            default:
                color = colorUndefined;
                break;
        }
        return color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each cell paints its background with a shadow, then its optional border, then its text
        // without a shadow.
        ArrayList<CandidateCell> cells = mCells;
        Paint pnt = mPaint;
        Paint pntB = mBorderPaint;
        int cellSize = cells.size();
        for( int i = 0; i < cellSize; ++i ) {
            CandidateCell cell = cells.get(i);

            pnt.setColor(cell.bkColor);
            pnt.setShadowLayer(2.F, 2.F, 2.F, mShadowColor);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, pnt);

            if( cell.borderColor != 0 ) {
                pntB.setColor(cell.borderColor);
                pntB.setStrokeWidth(5.0F);
                canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, pntB);
            }

            // The text paint is shared with the backgrounds, so the shadow must be cleared here
            // and set again for the next cell.
            pnt.clearShadowLayer();
            pnt.setColor(cell.txtColor);
            // The CENTER alignment set in init makes x the horizontal middle of the cell; y is the
            // baseline computed from mFontDeltaY.
            canvas.drawText(cell.text, 0, cell.text.length(),
                    (cell.left + cell.right)/2.F, cell.top + mFontDeltaY, pnt);
        }
    }

    /**
     * タッチして選択された文字列を取得
     * @return 文字列
     */
    public String getSelectedString() {
        // Null before any tap and after a tap on an alternative cell.
        return mSelectedStr;
    }

    /**
     * 選択されたALT候補を取得
     * @return ALT候補
     */
    public List<HwCandidates> getAltCandidates() {
        // Null before any tap and after a tap on an ordinary candidate cell.
        return mAltCandidates;
    }

    /**
     * Overloads View's setter with this view's own listener type; only this listener is called on
     * a cell tap.
     */
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}
