/*
 * Adds only the standard constructors, with the shorter ones chaining using null attributes and
 * style 0; _columns stays at one because nothing here changes it.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Note list of the simple mode: one row per note or folder.
 */
public class SimpleGridView extends NoteListGridView {

	int _columns = 1;

	public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SimpleGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleGridView(Context context) {
		this(context, null);
	}
}
