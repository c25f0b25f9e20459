/*
 * A grid for monitor thumbnails that, when expanded, measures itself to the full height of all its
 * rows so an enclosing scroll view does the scrolling. setExpanded asks for a new layout only when
 * the flag actually changes.
 */
package com.zenvitec.forSchool.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * モニター一覧のグリッド．
 * スクロールビュー（ScMonitorScrollView）の中に置くので、展開時は全部の行の高さで測る。
 */
public class ScMonitorGridView extends GridView {
	private boolean m_expanded = false;

	public ScMonitorGridView(Context context) {
		super(context);
	}

	public ScMonitorGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScMonitorGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded() {
		return m_expanded;
	}

	/**
	 * true にすると自分ではスクロールせず、全部の行が入る高さになります．
	 */
	public void setExpanded(boolean expanded) {
		if (m_expanded != expanded) {
			m_expanded = expanded;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_expanded) {
			// 高さの上限を実質なしにして全行を測る（MeasureSpec の大きさは 30 ビットまで）
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			// With AT_MOST and a bound of 536870911 pixels, the grid reports the height of all its
			// rows rather than the space it was offered.
			super.onMeasure(widthMeasureSpec, expandSpec);
			ViewGroup.LayoutParams params = getLayoutParams();
			// The measured height is written into the layout params so the parent keeps the full
			// height on its next layout pass.
			if (params != null) {
				params.height = getMeasuredHeight();
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
