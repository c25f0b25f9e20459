/*
 * Draws conversion candidates as one row of variable-width cells and turns taps on them into
 * selections for a Listener. Cells are built lazily. setCnvResult discards them and builds just
 * enough to fill a given width, while layoutCandidates and lookups of a not-yet-built index build
 * the rest. onMeasure reports the right edge of the last built cell, so the view widens as cells
 * are added. A current-candidate index, set when a result arrives or stepped by
 * setCurrentCandidateToNext, is underlined in onDraw and can be committed without touch. init must
 * run before layout or drawing, because it creates the paints and reads the sizes and colors they
 * use.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

public class CnvCandidatesBarPanel extends View {
    public static interface Listener {
        void onSelect(MmjiWord mmjiWord);
        void onCurrentCandidateChanged(int candidateIndex);
    }

    /**
     * Returns true as soon as a surrogate char gives a code point inside the checked range. At a
     * low surrogate, codePointAt returns that char alone. Words that match are measured and drawn
     * through StaticLayout instead of Paint.
     */
    private static boolean includeEmoji(String candidate) {
        final int len = candidate.length();
        for ( int i = 0; i < len; ++i ) {
            final char ch = candidate.charAt(i);
            if ( Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch) ) {
                final int cp = candidate.codePointAt(i);
                if ( 0xf3000 <= cp && cp <= 0xfeba1 ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static class CandidateCell {
        /**
         * Horizontal pixel span of the cell within the panel, with right exclusive. Consecutive
         * cells are separated by a 4-px border gap.
         */
        int       left;
        int       right;
        MmjiWord  word;
        /**
         * Non-null only for words where includeEmoji is true; onDraw then draws this layout
         * instead of calling drawText.
         */
        Layout    layout; // for emoji only
    }
    
    private int mBkColorNormal;
    
    private int mPrefHeight;
    private int mTextColorNormal;
    private int mTextColorCorrection;
    private float   mTextSize;
    private int     mTextPadding;

    private int mBkColorTouched;
    private int mShadowColor;
    private int mBorderColor1;
    private int mBorderColor2;
    private int mBorderMargin;

    private int     mCurLineColor;
    private int     mCurLineHeight;

    private int mHiliteColor = Color.argb(0xff, 0xff, 0xff, 0xff);

    private Paint mPaint;
    private TextPaint mTextPaint;
    
    private Listener mListener = null;
    
    /**
     * Holds the built cells. Index i always corresponds to mCandidates.get(i), and the size never
     * exceeds mCandsCount.
     */
    private ArrayList<CandidateCell> mCandidatesLayout = new ArrayList<CandidateCell>();
    private int     mCandsCount = 0;
    
    ConvertResult   mConvResult;
    int[]           mListType;
    
    // Candidates
    List<MmjiWord>  mCandidates = null;
    
    // for touch handling
    private int     mCurCandIndex = -1;
    /**
     * Index of the cell pressed on ACTION_DOWN, or -1. mTouchedCellOn records whether the finger
     * is still inside it and controls the touched background.
     */
    private int     mTouchedCellIndex = -1;
    private boolean mTouchedCellOn = false;
    
    // work
    private Rect mWorkRect = new Rect();

 	public CnvCandidatesBarPanel(Context context) {
        super(context);
    }

    public CnvCandidatesBarPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void init(MazecIms ims) {
        Resources res = ims.getResources();
        
        // Read resource
        mPrefHeight          = res.getDimensionPixelSize(
                RHelper.getResource("dimen.cnv_candates_bar_h"));
        mTextColorNormal     = Color.BLACK;
        mTextColorCorrection = Color.BLUE;
        mTextSize            = res.getDimension(
                RHelper.getResource("dimen.cnv_candates_bar_text_size"));
        mTextPadding         = res.getDimensionPixelSize(
                RHelper.getResource("dimen.cnv_candates_bar_text_padding"));

        mBkColorNormal       = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_back_normal"));
        mBkColorTouched      = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_back_touched"));
        mShadowColor         = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_back_shadow"));
        mBorderColor1        = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_border_dark"));
        mBorderColor2        = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_border_light"));
        mBorderMargin        = 0;
        
        mCurLineColor        = res.getColor(
                RHelper.getResource("color.cnv_candidates_bar_cur_line"));
        mCurLineHeight       = res.getDimensionPixelSize(
                RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));

        // create paint
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeWidth(2.0f);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(mTextSize);
        mPaint = p;
        
        // The TextPaint takes the configured paint's settings, so emoji layouts use the same text
        // size.
        mTextPaint = new TextPaint(p);
   }
    
    public int getPreferableHeight() {
        return mPrefHeight;
    }
    
    public int setCnvResult(ConvertResult cnvResult, int[] candTypes, int viewWidth) {
        // Also resets the current and touched indices to -1, so a new result starts with no
        // selection unless the next lines set one.
        clearCandidatesLayout();

        mConvResult = cnvResult;
        mListType   = candTypes;
        if ( cnvResult != null ) {
            mCandidates = cnvResult.getCandidates(candTypes);
            mCandsCount = mCandidates.size();
            MazecIms ims = MazecIms.getInstance();
            // The first candidate becomes current only outside reediting and when the ims has a
            // result from getHwrResult.
            if ( !ims.isInReedit() && ims.getHwrResult() != null ) {
                mCurCandIndex = 0;
            }
        } else {
            mCandsCount = 0;
            mCandidates = null;
        }

        // Returns the right edge reached, or 0 when there are no candidates.
        return layoutCandidatesInWidth(viewWidth);
    }

    // ========================================================
    private List<CandidateCell> getCandidateCells() {
        return mCandidatesLayout;
    }
    
    /**
     * An index beyond the built cells causes all remaining cells to be built, so any index from 0
     * to mCandsCount-1 yields a cell. -1 or an out-of-range index yields null.
     */
    private CandidateCell getCandidateCellAt(int idx) {
        CandidateCell cell = null;
        if ( 0 <= idx && idx < mCandsCount ) {
            // 全ての Cell が layout されているか？
            if ( mCandidatesLayout.size() <= idx ) {
                layoutCandidates();
            }
            cell = mCandidatesLayout.get(idx);
        }
        return cell;
    }
    
    private void clearCandidatesLayout() {
        mCandidatesLayout.clear();
        mCurCandIndex = -1;
        mTouchedCellIndex = -1;
        mTouchedCellOn = false;
        requestLayout();
        invalidate();
    }
    
    public void layoutCandidates() {
        layoutCandidatesInWidth(-1);
    }
    
    /**
     * A limitWidth of 0 or less builds every remaining cell. A positive limit stops after the
     * first cell whose right edge exceeds it, and the return value is that edge. If the loop ends
     * without a break, the return includes a trailing 4-px border. It returns 0 when every cell
     * was already built.
     */
    public int layoutCandidatesInWidth(int limitWidth) {
        int ret = 0;
        int layoutCnt = mCandidatesLayout.size();
        if ( layoutCnt < mCandsCount ) {
            Paint p = mPaint;
            p.setTextAlign(Paint.Align.LEFT);
            final int border = 4; // borderの幅
            final int padding2 = mTextPadding * 2;
            
            // Resumes just after the last built cell plus its border gap, so repeated calls extend
            // the row rather than rebuilding it.
            int left = (layoutCnt > 0) ? mCandidatesLayout.get(layoutCnt - 1).right + border : 0; // right of last
            while ( layoutCnt < mCandsCount ) {
                MmjiWord cand = mCandidates.get(layoutCnt);
                String word = cand.getCandidate();
                final int wlen = word.length();
                final boolean hasEmoji = includeEmoji(word);
                int textWidth;
                if ( hasEmoji ) {
                    textWidth = (int)Math.ceil(StaticLayout.getDesiredWidth(word, mTextPaint));
                } else {
                    textWidth = (int)Math.ceil(p.measureText(word, 0, wlen));
                }
                // Worked example: with padding 8 and a measured text width of 30 for a
                // one-character word, the width is 30 + 16 + 8 = 54. The cell spans 0 to 54 and
                // the next cell starts at 58.
                int width = textWidth + padding2;
                if ( wlen == 1 ) { // extra padding for single-character candidates
                    width += mTextPadding;
                }
                CandidateCell cell = new CandidateCell();
                cell.left = left;
                left += width;
                cell.right = left;
                cell.word = cand;
                if ( hasEmoji ) {
                    // The layout is as wide as the cell and centre-aligned, so the emoji text sits
                    // centred horizontally in its cell.
                    cell.layout = new StaticLayout(word, mTextPaint, cell.right - cell.left, 
                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                }
                mCandidatesLayout.add(cell);
                layoutCnt++;
                // 幅指定がある場合は途中で止める
                if ( limitWidth > 0 && limitWidth < left ) {
                    break;
                }
                // The gap is added only after the limit check, so after a break the returned value
                // is the cell's own right edge.
                left += border;
            }
            ret = left;
            
            // New cells change the width reported by onMeasure, so a layout pass is requested as
            // well as a redraw.
            requestLayout();
            invalidate();
        }
        return ret;
    }

    // =============================================================
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the panel is reported to the ims singleton before it is dispatched.
        MazecIms.getInstance().notifyInputViewTouched();

        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            onTouchStart(event);
            break;

        case MotionEvent.ACTION_UP:
            onTouchEnd(event);
            break;

        case MotionEvent.ACTION_MOVE:
            onTouchMove(event);
            break;

        case MotionEvent.ACTION_CANCEL:
            onTouchCancel(event);
            break;
        }	
        // Consuming every event, including DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }
    
    /**
     * Returns the first built cell whose right edge is greater than x. An x inside a border gap
     * maps to the following cell, an x below 0 maps to cell 0, and an x past the last built cell
     * gives -1. Only cells already built are searched.
     */
    private int position2cellIndex(float x, float y) {
        int idx = -1;
        if ( 0.0f <= y  && y < getHeight() ) {
            List<CandidateCell> cells = getCandidateCells();
            final int cnt = cells.size();
            for ( int i = 0; i < cnt; ++i ) {
                CandidateCell cell = cells.get(i);
                if ( x < cell.right ) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }
    
    /**
     * Stricter than position2cellIndex: the half-open left/right test excludes the border gap. The
     * lookup may build the remaining cells.
     */
    private boolean positionInCell(float x, float y, int idx) {
        boolean inCell = false;
        if ( 0.0f <= y && y < getHeight() ) {
            CandidateCell cell = getCandidateCellAt(idx);
            if ( cell != null && cell.left <= x && x < cell.right ) {
                inCell = true;
            }
        }
        return inCell;
    }
    
    private void onTouchStart(MotionEvent event) {
        // The index may be -1, for example on a press below the row; invalidateCellAt then does
        // nothing.
        mTouchedCellIndex = position2cellIndex(event.getX(), event.getY());
        mTouchedCellOn = true;
        invalidateCellAt(mTouchedCellIndex);
    }

    private void onTouchEnd(MotionEvent event) {
        final int touchedIdx = mTouchedCellIndex;
        if ( touchedIdx >= 0 ) {
            if ( mTouchedCellOn ) {
                invalidateCellAt(touchedIdx);
            }
            mTouchedCellIndex = -1;
            mTouchedCellOn = false;
            // A selection fires only when the finger is lifted inside the same cell it pressed. It
            // plays a click sound and then calls onSelect.
            if ( positionInCell(event.getX(), event.getY(), touchedIdx) ) {
                if ( mListener != null ) {
                    CandidateCell cell = getCandidateCellAt(touchedIdx);
                    if ( cell != null ) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        mListener.onSelect(cell.word);
                    }
                }
            }
        }
    }

    private void onTouchMove(MotionEvent event) {
        if ( mTouchedCellIndex < 0 ) return;

        // The cell is redrawn only when the finger crosses its boundary, not on every move.
        final boolean bOnCell = positionInCell(event.getX(), event.getY(), mTouchedCellIndex);
        if ( mTouchedCellOn != bOnCell ) {
            mTouchedCellOn = bOnCell;
            invalidateCellAt(mTouchedCellIndex);
        }
    }

    private void onTouchCancel(MotionEvent event) {
        final int touchedIdx = mTouchedCellIndex;
        if ( touchedIdx >= 0 ) {
            if ( mTouchedCellOn ) {
                invalidateCellAt(touchedIdx);
            }
            mTouchedCellIndex = -1;
            mTouchedCellOn = false;
        }
    }
    
    // =============================================================
    @Override
    public void onDraw(Canvas canvas) {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final Paint p = mPaint;
        
        // Item
        canvas.getClipBounds(mWorkRect);

        // The row is filled 2 px short of the view height, leaving room below it for the 1.5-px
        // shadow offset.
        final int copyRight = viewHeight - 2;
        
        // background
        canvas.drawColor(mBkColorNormal);
        // 背景は Normal と同じ色にし、Shadowのみを表示する
        p.setShadowLayer(1.5f, 1.5f, 1.5f, mShadowColor);
        p.setColor(mBkColorNormal);
        canvas.drawRect(0.0f, 0.0f, (float)viewWidth, (float)copyRight, p);
        p.clearShadowLayer();
        
        // Only for this device-vendor build option, a 1-px highlight line is drawn along the top
        // edge.
        if ( BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ) {
            p.setColor(mHiliteColor);
            canvas.drawRect(0.0f, 0.0f, (float)viewWidth, 1.0f, p);
        }
        if ( mCandsCount <= 0 ) {
            return;
        }

        // The touched background and current underline are drawn before the text loop so the text
        // stays on top of them.
        if ( mTouchedCellOn ) {
            CandidateCell cell = getCandidateCellAt(mTouchedCellIndex);
            if ( cell != null ) {
                drawTouchedCandidateBack(canvas, p, cell.left, 0, cell.right, copyRight);
            }
        }
        {
            CandidateCell cell = getCandidateCellAt(mCurCandIndex);
            if ( cell != null ) {
                drawCurrentCandidateBack(canvas, p, cell.left, 0, cell.right, copyRight);
            }
        }
        
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm    = p.getFontMetrics();
        // Worked example: with ascent -30 and descent 8, the offset is 11. In a 60-px view the
        // baseline is at 41, which centres the glyph box vertically.
        final float baselineHalfY = - (fm.ascent + fm.descent) / 2.0f;
        final float y = (float)viewHeight / 2.0f + baselineHalfY;
        
        final float mTop    = mBorderMargin;
        final float mBottom = copyRight - mBorderMargin;
        
        // ==============================================
        // Draw candidates
        for ( CandidateCell cell : getCandidateCells() ) {
            // Cells are ordered left to right, so cells ending before the clip are skipped, and
            // the loop stops at the first cell starting past it.
            if ( cell.right < mWorkRect.left ) continue;
            if ( mWorkRect.right < cell.left ) break; // not visible
            String cand = cell.word.getCandidate();
            final int right = cell.right;

            if ( cell.layout != null ) {
                p.setTextAlign(Paint.Align.LEFT);
                p.setColor(mTextColorNormal);
                canvas.save();
                // Emoji cells are centred vertically by translating the canvas, using integer
                // division of the spare height; save/restore undo the translation.
                canvas.translate(cell.left, (viewHeight - cell.layout.getHeight()) / 2);
                cell.layout.draw(canvas);
                canvas.restore();
                p.setTextAlign(Paint.Align.CENTER);
            } else {
                final int wtype = cell.word.getWordType();
                // Word type 5 is drawn in the correction colour, and every other type in the
                // normal colour.
                p.setColor((wtype == 5) ? mTextColorCorrection : mTextColorNormal);
                canvas.drawText(cand, 0, cand.length(), (float)(cell.left + right) / 2.0f, y, p);
            }
            
            // The two separator lines, at right+0.5 and right+2.5, fall inside the 4-px gap before
            // the next cell.
            final float wh = (float)right + 0.5f;
            p.setColor(mBorderColor1);
            canvas.drawLine(wh, mTop, wh, mBottom, p);
            p.setColor(mBorderColor2);
            canvas.drawLine(wh + 2.0f, mTop, wh + 2.0f, mBottom, p);
        }
    }
    
    /**
     * Draws only a strip mCurLineHeight tall along the bottom of the cell; top is not used.
     */
    protected void drawCurrentCandidateBack(Canvas canvas, Paint p, int left, int top, int right, int bottom) {
        p.setColor(mCurLineColor);
        canvas.drawRect(left, bottom - mCurLineHeight, right, bottom, p);
    }

    protected void drawTouchedCandidateBack(Canvas canvas, Paint p, int left, int top, int right, int bottom) {
        p.setColor(mBkColorTouched);
        canvas.drawRect(left, top, right, bottom, p);
    }
    
    // =============================================================
    // Current candidate
    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Returns false when no listener is set or there is no current cell. The current index is left
     * unchanged either way.
     */
    public boolean commitCurrentCandidate() {
        if ( mListener == null ) return false;
        
        boolean bRet = false;
        CandidateCell cell = getCandidateCellAt(mCurCandIndex);
        if ( cell != null ) {
            mListener.onSelect(cell.word);
            bRet = true;
        }
        return bRet;
    }
    
    public boolean hasCurrentCandidate() {
        CandidateCell cell = getCandidateCellAt(mCurCandIndex);
        return cell != null;
    }
    
    /**
     * Wraps around: with 3 candidates, index 2 steps to 0. The first call from -1 selects 0
     * without redrawing an old cell. Both the old and new cells are redrawn, and the listener
     * receives the new index.
     */
    public void setCurrentCandidateToNext() {
        if ( mCandsCount > 0 ) {
            if ( mCurCandIndex < 0 ) {
                // init
                mCurCandIndex = 0;
            } else {
                invalidateCellAt(mCurCandIndex);
                mCurCandIndex = ++mCurCandIndex % mCandsCount;
            }
            invalidateCellAt(mCurCandIndex);
            
            if ( mListener != null ) {
                mListener.onCurrentCandidateChanged(mCurCandIndex);
            }
        }
    }
    
    /**
     * The listener is not notified of the reset.
     */
    public void resetCurrentCandidate() {
        // Only resets when a current index is set.
        if ( mCurCandIndex >= 0 ) {
            invalidateCellAt(mCurCandIndex);
            mCurCandIndex = -1;
        }
    }
    
    /**
     * Redraws only that cell's column. Invalid indices, including -1, are ignored because the
     * lookup returns null.
     */
    private void invalidateCellAt(int idx) {
        CandidateCell cell = getCandidateCellAt(idx);
        if ( cell != null ) {
            invalidate(cell.left, 0, cell.right, getHeight());
        }
    }

    // ========================================================
    public boolean hasCandidates() {
        return (mCandsCount > 0);
    }
    
    /**
     * Like getCandidateRectAt, this may build all remaining cells to reach idx.
     */
    public MmjiWord getCandidateAt(int idx) {
        MmjiWord ret = null;
        CandidateCell cell = getCandidateCellAt(idx);
        if ( cell != null ) {
            ret = cell.word;
        }
        return ret;
    }
    
    public Rect getCandidateRectAt(int idx) {
        Rect rc = null;
        CandidateCell cell = getCandidateCellAt(idx);
        if ( cell != null ) {
            rc = new Rect(cell.left, 0, cell.right, getHeight());
        }
        return rc;
    }
    
    // =============================================================
    // measure
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted width is the right edge of the last built cell, without a trailing gap, or 0
        // when there are no cells. resolveSize then fits the width and the preferred height to the
        // parent's specs.
        final int prefHeight = mPrefHeight;
        final int count = mCandidatesLayout.size();
        int width = 0;
        if ( count  > 0 ) {
            width = mCandidatesLayout.get(count - 1).right;
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(prefHeight, heightMeasureSpec));
    }
}
