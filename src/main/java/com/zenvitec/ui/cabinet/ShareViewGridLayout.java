/*
 * A GridLayout whose item positions map directly to child indexes. setItemViewActivated toggles
 * the activated state of that child and ignores positions that have no child.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

public class ShareViewGridLayout extends GridLayout {
    /**
     * -1 means no selection. Only positions from 0 up to getChildCount()-1 are treated as valid.
     */
    public int _selectedPosition = -1;

    public ShareViewGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareViewGridLayout(Context context) {
        this(context, null);
    }

    public ShareViewGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every child is laid out, so the position is used as the child index without an offset.
     * Out-of-range positions yield null.
     */
    View getItemView( int position ) {
        if( position >= 0 && position < getChildCount() ) {
            return getChildAt(position);
        } else {
            return null;
        }
    }


    public void setItemViewActivated( int position, boolean activate ) {
        View view = getItemView( position );
        if( view != null ) {
            view.setActivated( activate );
        }
    }

    void updateScrollPosition() {
        if( _selectedPosition >= 0 && _selectedPosition < getChildCount() ) {
        }
    }

}
