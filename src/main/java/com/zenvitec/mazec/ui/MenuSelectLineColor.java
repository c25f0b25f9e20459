/*
 * Colour palette menu with a circle indicator. The constructors preset mSelected to the default
 * stroke colour, and initView binds eight colour buttons and reserves eight item spaces.
 * getButtonId maps a colour constant to its palette view id, so the selected value is the colour
 * constant itself, not a list position.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class MenuSelectLineColor extends MenuSelectWithCircleIndicator {

	public MenuSelectLineColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default selection that getSelectedLineColor returns if nothing is chosen; initView can
		// override it.
		mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
	}

	public MenuSelectLineColor(Context context) {
		super(context);
		mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
	}

	public void initView(int val) {
		super.initView(val);

		// The array order only fixes the order of registration; each button is located by
		// getButtonId from its colour value.
		for (int lineColor : new int[] {
				StrokeConstants.LINECOLOR_BLACK,
				StrokeConstants.LINECOLOR_GRAY,
				StrokeConstants.LINECOLOR_RED,
				StrokeConstants.LINECOLOR_BLUE,
				StrokeConstants.LINECOLOR_GREEN,
				StrokeConstants.LINECOLOR_YELLOW,
				StrokeConstants.LINECOLOR_WHITE,
				StrokeConstants.LINECOLOR_PINK,
		}) {
			setOnClickListener(getButtonId(lineColor), lineColor);
		}

		// Eight matches the eight colours registered above.
		setCountOfItemSpace(8);
	}

	public int getSelectedLineColor() {
		return mSelected;
	}
	
	@Override
	protected int getButtonId(int val) {
		int buttonId = StrokeConstants.DEFAULT_STROKE_COLOR;
		if (val == StrokeConstants.LINECOLOR_BLACK) {
			buttonId = RHelper.getResource("id.color_palette_black");
		}
		else if (val == StrokeConstants.LINECOLOR_GRAY) {
			buttonId = RHelper.getResource("id.color_palette_gray");
		}
		else if (val == StrokeConstants.LINECOLOR_RED) {
			buttonId = RHelper.getResource("id.color_palette_red");

		}
		else if (val == StrokeConstants.LINECOLOR_BLUE) {
			buttonId = RHelper.getResource("id.color_palette_blue");
		}
		else if (val == StrokeConstants.LINECOLOR_GREEN) {
			buttonId = RHelper.getResource("id.color_palette_green");
		}
		else if (val == StrokeConstants.LINECOLOR_YELLOW) {
			buttonId = RHelper.getResource("id.color_palette_yellow");
		}
		else if (val == StrokeConstants.LINECOLOR_WHITE) {
			buttonId = RHelper.getResource("id.color_palette_white");
		}
		else if (val == StrokeConstants.LINECOLOR_PINK) {
			buttonId = RHelper.getResource("id.color_palette_pink");
		}
		return buttonId;
	}
}
