/*
 * Builds the app's UiOuterScrollView where the library builds a ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.ui.common.UiOuterScrollView;

/** Stand-in for the pull-to-refresh library: its scroll view form, over the app's outer scroll view. */
public class PullToRefreshScrollView extends PullToRefreshBase<UiOuterScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected UiOuterScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new UiOuterScrollView(context, attrs);
	}
}
