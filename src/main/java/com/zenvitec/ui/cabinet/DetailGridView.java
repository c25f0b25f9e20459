/*
 * Recomputes the column count and the tag layout each time the view's size changes; other code in
 * the package reads the two fields.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Note grid of the detail mode: one or more columns of DETAIL_ITEM_WIDTH, and the tag layout
 * that the row width allows (0: small colour tags only, 1: named tags).
 */
public class DetailGridView extends NoteListGridView {

	int _columns = 1;
	int _tagLayout = 0;

	public DetailGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetailGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailGridView(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The inner max prevents division by zero when the item width is 0; the outer max keeps at
		// least one column. For example, with an item width of 300, w 900 gives 3 columns and w
		// 250 gives 1.
		_columns = Math.max(1, w / Math.max(1, CabinetDef.DETAIL_ITEM_WIDTH));
		// Named tags need the thumbnail column plus one tag width per shown tag.
		int rowWidth = w / _columns;
		int namedTagsWidth = CabinetDef.DETAIL_THUMBNAIL_WIDTH + CabinetDef.DETAIL_VIEW_TAG_COUNT * CabinetDef.TAG_WIDTH;
		_tagLayout = (rowWidth >= namedTagsWidth) ? 1 : 0;
	}
}
