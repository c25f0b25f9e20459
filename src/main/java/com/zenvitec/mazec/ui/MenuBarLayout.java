/*
 * Sizes the spacer views of a menu bar during measurement so that the buttons and spacers fit the
 * available width. On the first measure it looks up five buttons, four numbered spacers and a
 * maximum spacer width, then caches them; every later measure reuses that cache. Each pass adds up
 * the buttons' layout widths and margins and splits the leftover width into five shares. It then
 * gives every spacer either zero or the maximum width before the normal LinearLayout measurement
 * runs.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

/*
 * 外側のボタンと内側のボタン間に配置するスペーサの幅を調整するクラスです。
 */
public class MenuBarLayout extends LinearLayout {
	/*
	 * 余白を埋めるスペーサの数です。番号を割り振って参照しやすいようにします。
	 */
	private static int N_SAPCERS = 4;

	/*
	 * 幅を合計する対象のボタンです。
	 */
	private View[] mViews;
	/*
	 * スペーサです。
	 */
	private View[] mSpacers;
	/*
	 * スペーサの幅の上限値です。
	 */
	private int mMaxSpacerW;

	public MenuBarLayout(Context context) {
		super(context);
	}

	public MenuBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The lookups run only once, on the first measure, and the arrays and width limit are then
		// reused on every pass.
		if (mViews == null) {
			List<View> l = new ArrayList<View>();
			l.add(findViewById(RHelper.getResource("id.menu")));
			l.add(findViewById(RHelper.getResource("id.cursor_left_key")));
			l.add(findViewById(RHelper.getResource("id.cursor_right_key")));
			l.add(findViewById(RHelper.getResource("id.enter_frame")));
			l.add(findViewById(RHelper.getResource("id.delete_frame")));
			mViews = l.toArray(new View[l.size()]);

			List<View> s = new ArrayList<View>();
			for (int i = 0; i < N_SAPCERS; i++) {
				final int RESID_SPACER = RHelper.getResource(String.format("id.spacer%d", i));
				s.add(findViewById(RESID_SPACER));
			}
			mSpacers = s.toArray(new View[s.size()]);

			mMaxSpacerW = MazecIms.getInstance().getResources()
					.getDimensionPixelSize(RHelper.getResource("dimen.menu_bar_spacer_max_na_w"));
		}

		int wBtns = 0;
		for (View view : mViews) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			// This reads the width declared in the layout params rather than a measured width, so
			// the sum is known before any child is measured.
			wBtns += (lp.width + lp.leftMargin + lp.rightMargin);
		}

		int wAll = MeasureSpec.getSize(widthMeasureSpec);
		// The leftover is divided into one more share than there are spacers; for example, 1000 px
		// available with 600 px of buttons leaves 400 px, so each of the five shares is 80 px.
		int wSpacer = (wAll - wBtns) / (N_SAPCERS + 1);
		// The choice is all or nothing: with the 80 px share, a 60 px maximum makes every spacer
		// 60 px, while a 100 px maximum makes every spacer 0.
		if (wSpacer < mMaxSpacerW) {
			wSpacer = 0;
		} else {
			wSpacer = mMaxSpacerW;
		}

		for (View view : mSpacers) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
			lp.width = wSpacer;
			view.setLayoutParams(lp);
		}

		// Spacer widths are written before the parent measure so that LinearLayout lays out with
		// the new values in this same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
