/*
 * Grid view that recomputes its column count whenever its size changes, hiding itself until a
 * posted task applies the new count and restores the earlier visibility.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;

public class NormalGridView extends NoteListGridView {


	public NormalGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NormalGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NormalGridView(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		final int visibility = getVisibility();

		setVisibility(INVISIBLE);
		post(new Runnable() {

			@Override
			public void run() {
				// Integer division drops the remainder: a width of 2.5 selector widths gives 2
				// columns.
				int column = w / CabinetDef.NORMAL_SELECTOR_WIDTH;
				setNumColumns(column);
				requestLayout();
				setVisibility(visibility);
			}
		});
	}
}
