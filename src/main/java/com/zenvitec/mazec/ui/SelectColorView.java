/*
 * Colour picker that switches between a collapsed state and an open list. In the collapsed state
 * the first child image shows the current colour through its drawable level; in the open list the
 * remaining children appear as palette buttons. initView() must run once the children exist: it
 * wires the first child to open the list and each palette id to pick its colour, then draws the
 * state. Picking a colour, setDispSelected() and disabling all collapse the view, and the listener
 * gets onDispChange(false) when an open list closes.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class SelectColorView extends LinearLayout {

	private static final int MODE_SELECTED_COLOR = 1;
	private static final int MODE_COLOR_LIST = 2;

	/**
	 * Image levels for palette buttons in the open list. Every button is reset to not selected,
	 * then the current colour's button is set to selected.
	 */
	private static final int COLOR_SELECTED = 1;
	private static final int COLOR_NOT_SELECTED = 0;

	private OnSelectColorListener mOnSelectColorListener = null;
	private int mDispMode;
	private int mSelectedColor;

	public interface OnSelectColorListener {
		public void onDispChange(boolean isOpen);
		public void onSelect(int color);
	}

	public SelectColorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDispMode = MODE_SELECTED_COLOR;
		mSelectedColor = StrokeConstants.DEFAULT_STROKE_COLOR;
	}

	public SelectColorView(Context context) {
		super(context);

		mDispMode = MODE_SELECTED_COLOR;
		mSelectedColor = StrokeConstants.DEFAULT_STROKE_COLOR;
	}

	public void initView(int selectedColor, boolean isDispList) {

		mDispMode = isDispList ? MODE_COLOR_LIST : MODE_SELECTED_COLOR;
		mSelectedColor = selectedColor;

		// Child 0 is the collapsed indicator; clicking it opens the list and tells the listener.
		if(getChildCount() > 0) {
			ImageView imageView = (ImageView)getChildAt(0);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDispMode = MODE_COLOR_LIST;
					updateView();
					if(mOnSelectColorListener != null) {
						mOnSelectColorListener.onDispChange(true);
					}
				}
			});
		}

		// The helper below skips ids that are not in the layout, so a layout may offer fewer
		// colours.
		setOnClickListener(RHelper.getResource("id.color_palette_black"), StrokeConstants.LINECOLOR_BLACK);
		setOnClickListener(RHelper.getResource("id.color_palette_gray"), StrokeConstants.LINECOLOR_GRAY);
		setOnClickListener(RHelper.getResource("id.color_palette_red"), StrokeConstants.LINECOLOR_RED);
		setOnClickListener(RHelper.getResource("id.color_palette_blue"), StrokeConstants.LINECOLOR_BLUE);
		setOnClickListener(RHelper.getResource("id.color_palette_green"), StrokeConstants.LINECOLOR_GREEN);
		setOnClickListener(RHelper.getResource("id.color_palette_yellow"), StrokeConstants.LINECOLOR_YELLOW);
		setOnClickListener(RHelper.getResource("id.color_palette_white"), StrokeConstants.LINECOLOR_WHITE);
		setOnClickListener(RHelper.getResource("id.color_palette_pink"), StrokeConstants.LINECOLOR_PINK);

		updateView();
	}

	private void setOnClickListener(int resid, final int color) {
		View view = findViewById(resid);
		if(view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectColor(color);
				}
			});
		}
	}

	private void onSelectColor(int color) {
		mDispMode = MODE_SELECTED_COLOR;
		mSelectedColor = color;

		// The listener hears that the list closed before it hears the new colour, and the view is
		// redrawn after both calls.
		if(mOnSelectColorListener != null) {
			mOnSelectColorListener.onDispChange(false);
			mOnSelectColorListener.onSelect(mSelectedColor);
		}

		updateView();
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// Assumes a first child that is an ImageView; disabling also closes an open list.
		ImageView imageView = (ImageView)getChildAt(0);
		imageView.setEnabled(enable);

		if(enable == false) {
			setDispSelected();
		}
	}

	public void updateView() {
		int count = getChildCount();
		if(count <= 0) {
			return;
		}

		ImageView imageView = (ImageView)getChildAt(0);

		if(mDispMode == MODE_SELECTED_COLOR ) {
			//selected
			setBackgroundResource(0);
			imageView.setVisibility(View.VISIBLE);

			for(int i = 1; i < count; i++) {
				getChildAt(i).setVisibility(View.GONE);
			}

			// Indicator levels follow a fixed order that differs from the palette id order: black
			// 0, gray 1, white 2, red 3, blue 4, green 5, yellow 6, pink 7. A colour not listed
			// shows level 0, the same as black.
			int level = 0;
			if(mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
				level = 0;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
				level = 1;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_WHITE) {
				level = 2;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_RED) {
				level = 3;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
				level = 4;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
				level = 5;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
				level = 6;
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
				level = 7;
			}

			imageView.setImageLevel(level);
		} else {
			//select
			setBackgroundResource(RHelper.getResource("drawable.color_palette_back"));
			imageView.setVisibility(View.GONE);

			// Every child after the first is cast to ImageView and reset to level 0 before the
			// current colour is marked.
			for(int i = 1; i < count;  i++) {
				imageView = (ImageView)getChildAt(i);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageLevel(0);
			}

			// A colour not in the palette falls back to marking the black button.
			int resid = RHelper.getResource("id.color_palette_black");
			if(mSelectedColor == StrokeConstants.LINECOLOR_BLACK) {
				resid = RHelper.getResource("id.color_palette_black");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_GRAY) {
				resid = RHelper.getResource("id.color_palette_gray");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_RED) {
				resid = RHelper.getResource("id.color_palette_red");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_BLUE) {
				resid = RHelper.getResource("id.color_palette_blue");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_GREEN) {
				resid = RHelper.getResource("id.color_palette_green");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_YELLOW) {
				resid = RHelper.getResource("id.color_palette_yellow");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_WHITE) {
				resid = RHelper.getResource("id.color_palette_white");
			} else if(mSelectedColor == StrokeConstants.LINECOLOR_PINK) {
				resid = RHelper.getResource("id.color_palette_pink");
			}

			imageView = (ImageView)findViewById(resid);
			if(imageView != null) {
				imageView.setImageLevel(COLOR_SELECTED);
			}
		}
	}

	public void setDispSelected() {
		// Does nothing when already collapsed, so the listener is notified only when the list
		// actually closes.
		if( mDispMode == MODE_COLOR_LIST) {
			mDispMode = MODE_SELECTED_COLOR;
			updateView();
			if(mOnSelectColorListener != null)
				mOnSelectColorListener.onDispChange(false);
		}
	}

	public void setOnSelectColorListener(OnSelectColorListener l) {

		mOnSelectColorListener = l;
	}
}
