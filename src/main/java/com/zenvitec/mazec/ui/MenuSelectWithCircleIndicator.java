/*
 * Base for menus that mark the current choice with a circle image. initView adds an ImageView
 * holding the circle drawable as a child and derives mDensity from the display's densityDpi. Each
 * layout pass centres that circle on the view that the subclass's getButtonId maps mSelected to.
 * onSelect requests a new layout so the circle moves to the new selection.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public abstract class MenuSelectWithCircleIndicator extends MenuSelectBase {
	protected float mDensity;
	ImageView mSelectedMarkView = null;

	public MenuSelectWithCircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSelectWithCircleIndicator(Context context) {
		super(context);
	}
	
	protected void initView(int val) {
		super.initView(val);

		// The mark is added as the last child of this view.
		mSelectedMarkView = new ImageView(getContext());
		addView(mSelectedMarkView);
		mSelectedMarkView.setScaleType(ImageView.ScaleType.FIT_START);
		
		int resouceId = RHelper.getResource("drawable.menu_select_circle");
		Drawable drawable = MazecIms.getInstance().getResources().getDrawable(resouceId);
		mSelectedMarkView.setImageDrawable(drawable);

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		// Example: a densityDpi of 480 gives 480 / 340 ≈ 1.41.
		mDensity = ((float) metrics.densityDpi) / 340.0f;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Before initView there is no mark, and the method returns without calling super.onLayout.
		if (mSelectedMarkView == null) {
			return;
		}
		// Get size of selected image.
		float factor = 1.3f; // change this value if needed.
		float selectedImageWidth = 0;
		float selectedImageHeight = 0;

		// The button size is read from the preceding measure pass, before super.onLayout positions
		// the children.
		View selectedImage = (ImageView)findViewById(getButtonId(mSelected));
		if (selectedImage != null) {
			selectedImageWidth = selectedImage.getMeasuredWidth();
			selectedImageHeight = selectedImage.getMeasuredHeight();
		}

		super.onLayout(changed, l, t, r, b);

		// A zero size means the button view was not found or not yet measured; the mark keeps its
		// previous position.
		if ((selectedImageWidth == 0) || (selectedImageHeight == 0)) {
			return;
		}

		// Set the size of the selected circle mark.
		float markSize = (selectedImageHeight < selectedImageWidth ? selectedImageHeight : selectedImageWidth) * factor;

		// Get position of inflated selected image.
		// WARNING: must use getLocationInWindow to get exact position.
		int[] selectedImageWindowLoc = new int[2];
		// Subtracting this view's window position from the button's gives the button's offset
		// inside this view, even when the button is nested in row layouts.
		selectedImage.getLocationInWindow(selectedImageWindowLoc);

		int[] windowLoc = new int[2];
		getLocationInWindow(windowLoc);

		int selectedImageLeft = selectedImageWindowLoc[0] - windowLoc[0];
		int selectedImageTop = selectedImageWindowLoc[1] - windowLoc[1];

		// Based on selected image's position to calculate the position of circle mark.
		int markLeft = (int)(selectedImageLeft
				                 + (selectedImageWidth / 2)
				                 - (markSize / 2)
				                 + 0.5f
		);
		int markTop = (int)(selectedImageTop
				  + (selectedImageHeight / 2)
				  - (markSize / 2)
				  + 0.5f
		);
		
		mSelectedMarkView.layout(
				markLeft,
				markTop,
				markLeft + (int)(markSize + 0.5f),
				markTop  + (int)(markSize + 0.5f)
		);
	}

	@Override
	protected void onSelect(int val) {
		super.onSelect(val);

		// The new position and size are applied in the next onLayout.
		requestLayout(); // reset the position and size of selected circle mark
	}

	/**
	 * Subclasses map a selection value to the view id of its button.
	 */
	protected abstract int getButtonId(int val);
}
