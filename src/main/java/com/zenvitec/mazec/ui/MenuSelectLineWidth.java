/*
 * Line width palette with a circle indicator. The constructors preset mSelected to normal width,
 * and initView binds each width constant to its button and reserves one item space per width.
 * setCountOfItemSpace also hides numbered dummy placeholder buttons when more spaces are requested
 * than there are widths.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class MenuSelectLineWidth extends MenuSelectWithCircleIndicator {

	public MenuSelectLineWidth(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default selection returned by getSelectedLineWidth until another width is chosen.
		mSelected = StrokeConstants.LINEWIDTHTYPE_NORMAL;
	}

	public MenuSelectLineWidth(Context context) {
		super(context);
		mSelected = StrokeConstants.LINEWIDTHTYPE_NORMAL;
	}

	public void initView(int val) {
		super.initView(val);

		int[] widthes = getWidthes();
		for (int lineWidth : widthes) {
			setOnClickListener(getButtonId(lineWidth), lineWidth);
		}
		
		// Passing exactly the width count means the override below hides no dummy buttons here,
		// since the difference is zero.
		setCountOfItemSpace(widthes.length);
	}

	// Line width values: 0 normal, 1 thin, 2 semibold, 3 bold.
	private static int[] getWidthes() {
		return new int[] {
				StrokeConstants.LINEWIDTHTYPE_THIN,
				StrokeConstants.LINEWIDTHTYPE_NORMAL,
				StrokeConstants.LINEWIDTHTYPE_SEMIBOLD,
				StrokeConstants.LINEWIDTHTYPE_BOLD,
		};
	}
	
	public int getSelectedLineWidth() {
		return mSelected;
	}

	@Override
	protected int getButtonId(int val) {
		// A value matching none of the four widths returns id 0.
		int buttonId = 0;
		if (val == StrokeConstants.LINEWIDTHTYPE_THIN) {
			buttonId = RHelper.getResource("id.width_palette_thin");
		}
		else if (val == StrokeConstants.LINEWIDTHTYPE_NORMAL) {
			buttonId = RHelper.getResource("id.width_palette_normal");
		}
		else if (val == StrokeConstants.LINEWIDTHTYPE_SEMIBOLD) {
			buttonId = RHelper.getResource("id.width_palette_semibold");
		}
		else if (val == StrokeConstants.LINEWIDTHTYPE_BOLD) {
			buttonId = RHelper.getResource("id.width_palette_bold");
		}
		return buttonId;
	}
	
	@Override
	protected void setCountOfItemSpace(int countOfItemSpace) {
		super.setCountOfItemSpace(countOfItemSpace);
		
		// Hide the dummy buttons that do not show any line width.
		int countOfWidthes = getWidthes().length;
		// Example: requesting 6 spaces with 4 widths hides width_palette_dummy_0 and
		// width_palette_dummy_1; a zero or negative difference hides nothing.
		int countOfHidedDummyButton = countOfItemSpace - countOfWidthes;
		for (int val = 0; val < countOfHidedDummyButton; val++) {
			// Invisible the dummy button in place of a line width button.
			int buttonId = RHelper.getResource(String.format("id.width_palette_dummy_%d", val));
			ImageView imageView = (ImageView)findViewById(buttonId);
			if (imageView == null) {
				continue;
			}
			imageView.setVisibility(INVISIBLE);
		}
	}
}
