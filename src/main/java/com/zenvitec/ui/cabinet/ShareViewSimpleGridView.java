/*
 * Contains only constructors; the shorter ones chain to the three-argument one with null
 * attributes and style 0.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Share view list of the simple mode: one row per note, under sticky headers.
 */
public class ShareViewSimpleGridView extends ShareViewGridView {

    /**
     * Always one column here, since nothing in this class changes the value.
     */
    int _columns = 1;

    public ShareViewSimpleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShareViewSimpleGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareViewSimpleGridView(Context context) {
        this(context, null);
    }
}
