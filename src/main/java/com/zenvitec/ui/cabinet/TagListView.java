/*
 * Inherits all of its behaviour from OrganizationListView and only passes the three standard view
 * constructors through, so it can be inflated from layouts.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.ui.cabinet.user.OrganizationListView;

/**
 * The tag list of the tag dialog: a list whose rows can be reordered by long press and drag
 * while it is sortable.
 */
public class TagListView extends OrganizationListView {

	public TagListView(Context context) {
		super(context);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
