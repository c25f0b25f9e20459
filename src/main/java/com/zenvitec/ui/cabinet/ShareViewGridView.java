/*
 * A sticky-header grid in which only the visible rows have child views. getItemView converts an
 * adapter position to a child index by subtracting the first visible position,
 * setItemViewActivated toggles that child, and updateScrollPosition scrolls to _selectedPosition.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class ShareViewGridView extends StickyGridHeadersGridView {
    /**
     * -1 means no selection. updateScrollPosition checks the value against the adapter count.
     */
    public int _selectedPosition = -1;

    public ShareViewGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareViewGridView(Context context) {
        this(context, null);
    }

    public ShareViewGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    View getItemView( int position ) {

        // Children exist only for visible rows. For example, when the first visible position is
        // 20, position 23 is child 3 and position 15 gives null.
        int first = getFirstVisiblePosition();

        if( position - first < 0 || position - first >= getChildCount() ) {
            // 画面にいないものとする
            return null;
        }

        return getChildAt( position - first );

    }

    public void setItemViewActivated( int position, boolean activate ) {
        View child = getItemView( position );
        if( child != null ) {
            child.setActivated( activate );
        }
    }

    void updateScrollPosition() {
        // Scrolls only for a position between 0 and getCount()-1, so the default -1 does nothing.
        if( _selectedPosition >= 0 && _selectedPosition < getCount() ) {
            setSelection( _selectedPosition );
        }
    }

}
