/*
 * On the first size change, locks its own cross-axis size to the current size, sets each child's
 * cross-axis layout parameter to fill the parent, and posts a relayout so those values take
 * effect. Every size change, the first included, is then reported to onSizeChangedListener with
 * the new and old dimensions.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmEventListener;

/**
 * 初回のサイズ確定時に自身のサイズを固定し、子Viewを親いっぱいに広げるリニアレイアウト
 */
public class UiFillingLinearLayout extends LinearLayout
{
	public static class SizeChangedEventArg
	{
		public int w;
		public int h;
		public int oldw;
		public int oldh;

		private SizeChangedEventArg(int _w, int _h, int _oldw, int _oldh)
		{
			w = _w;
			h = _h;
			oldw = _oldw;
			oldh = _oldh;
		}
	}

	/**
	 * Keeps the automatic fixSize call to the first onSizeChanged; later changes only fire the
	 * listener.
	 */
	boolean _fixSize = false;

	public CmEventListener<SizeChangedEventArg> onSizeChangedListener = new CmEventListener<SizeChangedEventArg>();

	public UiFillingLinearLayout(Context context)
	{
		super(context);
	}

	public UiFillingLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UiFillingLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (!_fixSize)
		{
			fixSize();
			// Set after fixSize, so a later size change caused by the posted relayout does not fix
			// the size again.
			_fixSize = true;
		}

		this.onSizeChangedListener.fire(new SizeChangedEventArg(w, h, oldw, oldh));
	}

	public void fixSize()
	{
		// Needs the view to already have layout parameters; they are changed in place.
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		ViewGroup.LayoutParams child_lp;
		int children = this.getChildCount();

		// Horizontal layouts fix their height and stretch children vertically; vertical layouts
		// fix their width and stretch children horizontally.
		if (this.getOrientation() == LinearLayout.HORIZONTAL)
		{
			lp.height = this.getHeight();
			for (int i = 0; i < children; i++)
			{
				child_lp = this.getChildAt(i).getLayoutParams();
				child_lp.height = LayoutParams.FILL_PARENT;
			}
		}
		else
		{
			lp.width = this.getWidth();
			for (int i = 0; i < children; i++)
			{
				child_lp = this.getChildAt(i).getLayoutParams();
				child_lp.width = LayoutParams.FILL_PARENT;
			}
		}
		// onSizeChanged runs during a layout pass, so the request is posted to run after that pass
		// ends.
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				UiFillingLinearLayout.this.requestLayout();
			}
		});
	}
}
