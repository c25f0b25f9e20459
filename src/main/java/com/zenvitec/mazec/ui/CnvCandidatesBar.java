/*
 * Shows a horizontally scrolling strip of conversion candidates, with a "more" button that asks
 * the Listener to open a full candidates view. init must run after the child views exist, because
 * it looks up the scroller, the candidate panel and the button that the other methods use. New
 * results reach the strip through setCnvResult, either called directly or from the event adapter
 * that registerAsLister adds to the ims. Each update resets the scroll, lays out only as many
 * cells as fill the width, shows the button when that content overflows, and notifies the
 * Listener. Scrolling and layout passes build the remaining cells lazily.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;

public class CnvCandidatesBar extends LinearLayout {

    /**
     * Extends the panel's listener so that one object receives cell selections from the panel and
     * the bar-level requests; setListener hands it to both.
     */
    public static interface Listener extends CnvCandidatesBarPanel.Listener {
        void onConvertResultUpdate(ConvertResult cnvResult);
        boolean onRequestCandidatesViewOpen();
        boolean onRequestCandidatesViewClose();
    }

    private static final int FAIDING_EDGE_LENGTH = 4;

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // default candidate types
    static int[] getCandidateTypes() {
        // Used when the caller gives no reediting state, so the non-reediting order applies.
        return getCandidateTypes(false);
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    // for display as candidate type
    static int[] getCandidateTypes(boolean reediting) {
        int[] candTypes = null;
        // Each call returns a new array. The reediting order differs from the normal one only by
        // swapping the second and fourth entries.
        if ( reediting ) {
            candTypes = new int[] { 0, 3, 2, 1, 4 };
        } else {
            candTypes = new int[] { 0, 1, 2, 3, 4 };
        }
        return candTypes;
    }

    private ExtHorizontalScrollView mScrollView;
    private CnvCandidatesBarPanel   mCandsPanel;
    private ImageView               mButtonMore;

    private Listener mListener;

	public CnvCandidatesBar(Context context) {
        super(context);
    }

    public CnvCandidatesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	protected void init(final MazecIms ims) {
        // Each lookup resolves the id by name through RHelper, and each view is set up only if it
        // was found.
        mScrollView = (ExtHorizontalScrollView) findViewById(
                RHelper.getResource("id.cnv_candidates_bar_scroller"));
        if ( mScrollView != null ) {
            mScrollView.setScrollListener(new ExtHorizontalScrollView.OnHorizontalScrollListener() {
                public void onScrollChanged(ExtHorizontalScrollView hsv, int l, int t, int oldl, int oldt) {
                    // layoutCandidates passes no width limit, so any scroll builds every remaining
                    // cell and the newly exposed area has content.
                    mCandsPanel.layoutCandidates();
                }
                public void onLayouting(ExtHorizontalScrollView hsv) {
                }
            });
        }
        mCandsPanel = 
            (CnvCandidatesBarPanel) findViewById(RHelper.getResource("id.cnv_candidates_bar_panel"));
        if ( mCandsPanel != null ) {
            mCandsPanel.init(ims);
        }
        mButtonMore = (ImageView) findViewById(RHelper.getResource("id.cnv_candiates_more_button"));
        if ( mButtonMore != null ) {
            mButtonMore.setOnTouchListener(new OnTouchListener() {
                // True only between an ACTION_DOWN on this button and the following UP or CANCEL,
                // so MOVE events from a gesture that did not start here leave the pressed state
                // alone.
                private boolean mTouched = false;
                
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = true;
                    final int action = event.getAction();
                    final float x  = event.getX();
                    final float y  = event.getY();
                    // Uses view-local, half-open bounds: with a width of 48, x from 0 up to just
                    // under 48 counts as inside.
                    final boolean inButton = (0.0f <= x && x < v.getWidth() && 0.0f <= y && y < v.getHeight());
                    switch ( action ) {
                    case MotionEvent.ACTION_MOVE:
                        if ( mTouched ) {
                            v.setPressed(inButton);
                        }
                        return true;
                    case MotionEvent.ACTION_DOWN:
                        mTouched = true;
                        v.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        mTouched = false;
                        // Only a release inside the bounds opens the view; a CANCEL or a release
                        // outside just clears the pressed state.
                        if ( action == MotionEvent.ACTION_UP && inButton ) {
                            openCandidatesView();
                        }
                        break;
                    }
                    return ret;
                }
            });
        }
    }
	
	public int getPreferableHeight() {
	    return mCandsPanel.getPreferableHeight();
	}

    public void setCnvResult(ConvertResult cnvResult) {
        setCnvResult(cnvResult, getCandidateTypes());
    }
    
	public void setCnvResult(ConvertResult cnvResult, int[] candTypes) {
	    // The panel rebuilds its cells from x = 0, so the scroll is reset first to keep the first
	    // candidate visible.
	    mScrollView.scrollTo(0, 0);
	    final int viewWidth = getWidth();
        // The panel stops laying out after the first cell whose right edge passes viewWidth and
        // returns that edge. For example, with viewWidth 480 and a cell ending at 510, 510 > 480
        // shows the button.
        final int barWidth = mCandsPanel.setCnvResult(cnvResult, candTypes, viewWidth);
        final boolean hasMoreBtn = (barWidth > viewWidth);
	    mButtonMore.setVisibility(hasMoreBtn ? View.VISIBLE : View.GONE);
	    if ( mListener != null ) {
	        mListener.onConvertResultUpdate(cnvResult);
	    }
	}

	// ========================================================
    private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
        public void onContentsCleared(MazecIms ims) {
            setCnvResult(null);
        }
        
        public void onConvertResultUpdated(MazecIms ims, ConvertResult cnvResult) {
            // The ims reediting state selects which candidate-type order is shown.
            setCnvResult(cnvResult, getCandidateTypes(ims.isInReedit()));
        }
    };
    
    public void registerAsLister(MazecIms ims) {
        ims.addMazecEventListener(mMazecEventListener);
    }
    
    public void unregisterFromLister(MazecIms ims) {
        ims.removeMazecEventListener(mMazecEventListener);
    }
    
    // ========================================================
    void onStarting() {
        // Clears the cells, hides the more button and reports a null result to the Listener.
        setCnvResult(null);
    }
    
    // ========================================================
    public void setListener(Listener l) {
        mCandsPanel.setListener(l);
        mListener = l;
    }
    
    // ========================================================
    public boolean commitCurrentCandidate() {
        return mCandsPanel.commitCurrentCandidate();
    }

    public boolean hasCurrentCandidate() {
        return mCandsPanel.hasCurrentCandidate();
    }

    public void setCurrentCandidateToNext() {
        mCandsPanel.setCurrentCandidateToNext();
    }
    
    public void resetCurrentCandidate() {
        mCandsPanel.resetCurrentCandidate();
    }
    
    // ========================================================
    public boolean openCandidatesView() {
        // False when no listener is set or the listener declines the request.
        return (mListener != null) && mListener.onRequestCandidatesViewOpen();
    }
    
    public boolean closeCandidatesView() {
        return (mListener != null) && mListener.onRequestCandidatesViewClose();
    }

    // ========================================================
    public boolean hasCandidates() {
        return mCandsPanel.hasCandidates();
    }
    
    // ========================================================
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int width = getWidth();
        final boolean orgBtnVisible = (mButtonMore.getVisibility() == View.VISIBLE);
        // A panel already measured wider than this bar needs the button without further layout.
        boolean btnVisible = (mCandsPanel.getWidth() > width);
        if ( !btnVisible ) {
            // まだスクロールバーまでは到達していない状態から判定
            final int x = mScrollView.getScrollX();
            // Lays out enough cells to cover the scroll offset plus the visible width. It returns
            // 0 when no new cell had to be built, which leaves btnVisible false.
            final int barWidth = mCandsPanel.layoutCandidatesInWidth(x + width);
            btnVisible = (barWidth > width);
        }
        // 状態が変化した時だけ変更する
        if ( !orgBtnVisible ) {
            if ( btnVisible ) mButtonMore.setVisibility(View.VISIBLE);
        } else {
            if ( !btnVisible ) mButtonMore.setVisibility(View.GONE);
        } 
    }
}
