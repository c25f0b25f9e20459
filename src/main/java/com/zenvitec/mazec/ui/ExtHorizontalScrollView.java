/*
 * A HorizontalScrollView that can turn off flinging and that reports scroll changes and completed
 * layouts to one optional listener. canScrollRight is true once the view has scrolled away from
 * its left edge, and canScrollLeft is true while content still extends beyond the right edge.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ExtHorizontalScrollView extends HorizontalScrollView {

	public interface OnHorizontalScrollListener {
		void onScrollChanged(ExtHorizontalScrollView hsv, int lft, int top, int oldlft, int oldtop);

		void onLayouting(ExtHorizontalScrollView hsv);
	}

	private OnHorizontalScrollListener mScrollListener = null;
	private boolean mDisableFling = false;

	public ExtHorizontalScrollView(Context context) {
		super(context, null);
	}

	public ExtHorizontalScrollView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public ExtHorizontalScrollView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
	}

	public void disableFling(boolean isDisable) {
		mDisableFling = isDisable;
	}

	public void fling(int velocity) {
		// With flinging turned off, a velocity of 0 is passed so that no momentum scroll happens.
		super.fling(mDisableFling ? 0 : velocity);
	}

	public void setScrollListener(OnHorizontalScrollListener listener) {
		mScrollListener = listener;
	}

	public boolean canScrollRight() {
		return getScrollX() > 0;
	}

	public boolean canScrollLeft() {
		// For example, a scrollX of 100, a width of 300 and a range of 500 give 400 < 500, which
		// is true.
		return getScrollX() + getWidth() < computeHorizontalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is called after the superclass has handled the change, and a later
		// setScrollListener call replaces the earlier listener.
		if (mScrollListener != null) {
			mScrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mScrollListener != null) {
			mScrollListener.onLayouting(this);
		}
	}
}
