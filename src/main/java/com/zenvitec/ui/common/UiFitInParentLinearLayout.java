/*
 * Resizes itself during measurement so its measured aspect ratio fits inside the parent, writing
 * the result into its layout parameters and measured size. A positive minHeight makes it write
 * lp.height; otherwise a positive minWidth makes it write lp.width; with neither, the measurement
 * from LinearLayout stays. When the new size differs from the measured one by more than the
 * tolerance, onMeasure sets mReLayout, and the next onSizeChanged posts one requestLayout and
 * clears the flag, so each mismatch causes at most one extra pass.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zenvitec.noteanytime.R;

/**
 * 親Viewの幅サイズにマッチするアスペクト比のリニアレイアウト
 * 
 * 
 */
public class UiFitInParentLinearLayout extends LinearLayout
{
	/**
	 * Tolerance in pixels between the measured size and the computed size before a relayout is
	 * requested.
	 */
	private final int RELAYOUT_WIDTH_MIN_ERROR = 5;
	private final int RELAYOUT_HEIGHT_MIN_ERROR = 5;

	/**
	 * 高さ指定値
	 */
	int mMinHeight = 0;

	/**
	 * 幅指定値
	 */
	int mMinWidth = 0;

	/**
	 * リレイアウトフラグ
	 */
	boolean mReLayout = false;

	public UiFitInParentLinearLayout(Context context)
	{
		this(context, null);
	}

	public UiFitInParentLinearLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public UiFitInParentLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Both attributes default to 0, which turns off the branch that uses them.
		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.UiFitInParentLinearLayout);
		try
		{
			// XMLで定義されている属性を取得 (index 1: 高さ, index 0: 幅)
			mMinHeight = attr.getDimensionPixelSize(R.styleable.UiFitInParentLinearLayout_android_minHeight, 0);
			mMinWidth = attr.getDimensionPixelSize(R.styleable.UiFitInParentLinearLayout_android_minWidth, 0);
		}
		finally
		{
			attr.recycle();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#setMinimumHeight(int)
	 */
	@Override
	public void setMinimumHeight(int minHeight)
	{
		super.setMinimumHeight(minHeight);
		// onMeasure reads this copy, so the setters keep it in step with the value passed to the
		// superclass.
		mMinHeight = minHeight;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#setMinimumWidth(int)
	 */
	@Override
	public void setMinimumWidth(int minWidth)
	{
		super.setMinimumWidth(minWidth);
		mMinWidth = minWidth;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// 再配置
		if (mReLayout)
		{
			// Posted so the request runs after the current layout pass; clearing the flag stops an
			// endless relayout loop.
			this.post(new Runnable()
			{
				@Override
				public void run()
				{
					UiFitInParentLinearLayout.this.requestLayout();
				}
			});

			mReLayout = false;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewGroup.LayoutParams lp = null;
		// どの条件にも当てはまらない場合は測定済みの値のまま設定する
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();

		// 親の領域を取得
		ViewParent parent = getParent();
		// Without a ViewGroup parent there is no reference size, so the superclass measurement is
		// kept.
		if (null == parent || !(parent instanceof ViewGroup))
		{
			return;
		}

		ViewGroup viewGrouup = (ViewGroup) parent;
		float child_w = this.getMeasuredWidth(); // align 前の横幅(actual)
		float child_h = this.getMeasuredHeight(); // align 前の縦幅(actual)
		float parent_w = viewGrouup.getMeasuredWidth(); // parent の横幅(actual)
		float parent_h = viewGrouup.getMeasuredHeight(); // parent の高さ(actual)

		lp = this.getLayoutParams();

		// 親のサイズが未確定の場合は何もしない
		if (0 >= parent_h || 0 >= parent_w)
		{
			return;
		}

		// Compares the aspect ratios by cross-multiplying, so no division is needed: a 200x100
		// child in a 300x300 parent gives 60000 > 30000 and takes case 1. With mMinHeight 50, h =
		// round(100*300/200) = 150, which stays within 50 and 300, then w = round(150*200/100) - 1
		// = 299, lp.height becomes 150, and |100 - 150| = 50 > 5 sets mReLayout.
		if (child_w * parent_h > child_h * parent_w)
		{
			// case 1: 子がより横長の場合
			if (0 < mMinHeight)
			{
				// case 1-1: height指定がある場合
				h = Math.round((child_h * parent_w) / child_w); // 親の高さを考慮
				w = Math.round(parent_w); // ここは必ず親のワイズ
				if (mMinHeight > h)
				{
					// 最小保証を下回らない
					h = mMinHeight;
				}
				if (Math.round(parent_h) < h)
				{
					// 親の高さ以上にはしない
					h = Math.round(parent_h);
				}
				// ここでアスペクトを保つように補正
				w = Math.round(h * child_w / child_h) - 1;
				lp.height = h;

				if (Math.abs(Math.round(child_h) - h) > RELAYOUT_HEIGHT_MIN_ERROR)
				{
					// リセットを依頼
					mReLayout = true;
				}
			}
			else if (0 < mMinWidth)
			{
				// case 1-2: width指定がある場合
				h = Math.round(child_h * parent_w / child_w); // 親の高さを考慮
				w = Math.round(parent_w); // ここは必ず親のワイズ
				if (mMinWidth > w)
				{
					w = mMinWidth;
				}
				// Because w starts at parent_w, this pair of clamps always leaves w at
				// round(parent_w).
				if (Math.round(parent_w) < w)
				{
					w = Math.round(parent_w);
				}
				// ここでアスペクトを保つように補正
				h = Math.round((child_h * w / child_w)) - 1;
				lp.width = w;

				if (Math.abs(Math.round(child_w) - w) > RELAYOUT_WIDTH_MIN_ERROR)
				{
					// リセットを依頼
					mReLayout = true;
				}
			}
		}
		else if (child_w * parent_h < child_h * parent_w)
		{
			// case 2: 子がより縦長の場合
			if (0 < mMinHeight)
			{
				// case 2-1: height指定がある場合
				w = Math.round((child_w * parent_h) / child_h); // 親の幅を考慮
				h = Math.round(parent_h); // ここは必ず親のハイツ
				if (mMinHeight > h)
				{
					// 最小保証を下回らない
					h = mMinHeight;
				}
				if (Math.round(parent_h) < h)
				{
					// 親の高さ以上にはしない
					h = Math.round(parent_h);
				}
				// ここでアスペクトを保つように補正
				w = Math.round(h * child_w / child_h) - 1;
				lp.height = h;

				if (Math.abs(Math.round(child_h) - h) > RELAYOUT_HEIGHT_MIN_ERROR)
				{
					// リセットを依頼
					mReLayout = true;
				}
			}
			else if (0 < mMinWidth)
			{
				// case 2-2: width指定がある場合
				w = Math.round(child_w * parent_h / child_h); // 親の幅を考慮
				h = Math.round(parent_h); // ここは必ず親のハイツ
				if (mMinWidth > w)
				{
					w = mMinWidth;
				}
				// Unlike case 2-1, the width is clamped to the parent's width, not its height.
				if (Math.round(parent_w) < w)
				{
					w = Math.round(parent_w);
				}
				// ここでアスペクトを保つように補正
				h = Math.round((child_h * w / child_w)) - 1;
				lp.width = w;

				if (Math.abs(Math.round(child_w) - w) > RELAYOUT_WIDTH_MIN_ERROR)
				{
					// リセットを依頼
					mReLayout = true;
				}
			}
		}

		// Runs in every branch that gets this far, including those that leave lp unchanged, and
		// the computed w and h become the measured size.
		this.setLayoutParams(lp);
		this.setMeasuredDimension(w, h);
	}
}
