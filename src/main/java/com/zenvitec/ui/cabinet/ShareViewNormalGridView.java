/*
 * Recomputes the grid view's column count from its width on every size change. It hides the grid
 * until the runnables posted for those changes have run, and a counter makes only the last pending
 * runnable restore the visibility that was saved before the first change.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

public class ShareViewNormalGridView extends ShareViewGridView {

    /**
     * Number of posted runnables that have not run yet. The visibility is saved only when the
     * count rises from 0.
     */
    private int mPendingRelayouts;
    private int mSavedVisibility;

    public ShareViewNormalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareViewNormalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ShareViewNormalGridView(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layoutの表示をそのまま維持する
        if (mPendingRelayouts++ == 0) {
            mSavedVisibility = getVisibility();
        }
        setVisibility(INVISIBLE);

        post(new Runnable() {
            @Override
            public void run() {
                // 画面横幅に応じて列数を変える
                int columns = w / CabinetDef.NORMAL_SELECTOR_WIDTH;
                setNumColumns(columns);
                requestLayout();
                // For example, two quick resizes raise the count to 2. The first runnable leaves
                // the grid hidden and the second restores it.
                if (--mPendingRelayouts == 0) {
                    setVisibility(mSavedVisibility);
                }
            }
        });
    }



}
