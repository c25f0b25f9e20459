/*
 * Recomputes the grid layout's column count from its width each time its size changes. The layout
 * stays hidden until a runnable, posted to its message queue, has applied the new columns and
 * requested a layout. It then restores the visibility it had before.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

public class ShareViewNormalGridLayout extends ShareViewGridLayout{

    /**
     * True from a size change until its posted runnable runs. It stops a second size change from
     * saving INVISIBLE as the visibility to restore.
     */
    private boolean mRelayoutPending;
    private int mSavedVisibility;

    public ShareViewNormalGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareViewNormalGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ShareViewNormalGridLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layoutの表示をそのまま維持する
        if (!mRelayoutPending) {
            mSavedVisibility = getVisibility();
            mRelayoutPending = true;
        }
        setVisibility(INVISIBLE);

        post(new Runnable() {
            @Override
            public void run() {
                // 画面横幅に応じて列数を変える
                int columns = w / CabinetDef.NORMAL_SELECTOR_WIDTH;
                setColumnCount(columns);
                requestLayout();
                // Each posted runnable clears the flag and restores the saved visibility.
                mRelayoutPending = false;
                setVisibility(mSavedVisibility);
            }
        });

    }

}
