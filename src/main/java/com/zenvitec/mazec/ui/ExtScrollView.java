/*
 * A ScrollView whose fading-edge colour can be set, and which on Android 2.2 releases handles the
 * ends of the scroll range specially. A fling toward an edge already reached is cut to zero
 * velocity, and a scroll change at either end sends a synthetic touch down and up instead of
 * calling the superclass.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExtScrollView extends ScrollView {
	/**
	 * Checked once when the class loads, by matching the release string prefix.
	 */
	private static boolean mIsAndroid2_2 = Build.VERSION.RELEASE.startsWith("2.2");
	private int mFadingEdgeColor = 0;

	public ExtScrollView(Context context) {
		super(context, null);
	}

	public ExtScrollView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public ExtScrollView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
	}

	@Override
	public void fling(int velocity) {
		// Only on 2.2: a fling up at the top, or down at the bottom, is replaced by zero velocity.
		super.fling((mIsAndroid2_2 && ((velocity < 0 && !canScrollTop()) || (velocity > 0 && !canScrollBottom()))) ? 0 : velocity);
	}

	public boolean canScrollTop() {
		return getScrollY() > 0;
	}

	public boolean canScrollBottom() {
		return getScrollY() + getHeight() < computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (mIsAndroid2_2) {
			if (!canScrollTop() || !canScrollBottom()) {
				// 2.2では端に達したらタッチのダウン/アップを送る
				long time = System.currentTimeMillis();
				// The down and up events sit at the same instant at point (1,1), forming a
				// zero-length tap at the edge.
				onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
				onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1, 1, 0));
			}
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public void setFadingEdgeColor(int fadeingEdgeColor) {
		mFadingEdgeColor = fadeingEdgeColor;
	}

	@Override
	public int getSolidColor() {
		// Zero means unset and falls back to the default, so fully transparent black cannot be
		// chosen as the colour.
		return mFadingEdgeColor != 0 ? mFadingEdgeColor : super.getSolidColor();
	}
}
