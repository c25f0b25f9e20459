/*
 * Adds nothing to ListView except the three standard view constructors, so the class can be named
 * in layouts and inflated with or without attributes and a style.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of shared drives in the drive display settings, one checkable row per drive.
 */
public class DriveListView extends ListView {

	public DriveListView(Context context) {
		super(context);
	}

	public DriveListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DriveListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
