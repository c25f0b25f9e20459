/*
 * Shows a line-width picker that works like the filter picker: child 0 shows the current width as
 * an image level, and the other children form a palette that is shown over a background when
 * expanded. initView wires child 0 to expand and wires each palette entry found by id to collapse
 * and report its width type. updateView redraws everything from mDispMode and mSelectedWidth.
 * Disabling the view also forces it back to the collapsed state, and the listener is told of the
 * close.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;

public class SelectWidthView extends LinearLayout {
	public interface OnSelectWidthListener {
		void onDispChange(boolean isDisp);
		void onSelect(int nLineType);
	}
	
	/**
	 * The SELECTED and NOT_SELECTED constants double as width type values in updateView:
	 * NOT_SELECTED (0) is normal and SELECTED (1) is thin.
	 */
	private static final int WIDTH_SELECTED = 1;
	private static final int MODE_SELECTED_WIDTH = 1;

	private static final int WIDTH_NOT_SELECTED = 0;
	private static final int MODE_WIDTH_LIST = 2;
	
	private OnSelectWidthListener mOnSelectWidthListener = null;
	private int mDispMode = MODE_SELECTED_WIDTH;
	private int mSelectedWidth = WIDTH_NOT_SELECTED;

	
	public SelectWidthView(Context context) {
		super(context);
	}
	
	public SelectWidthView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * Width types 0 to 3 are handled, and true for the second argument starts with the palette
	 * open.
	 */
	public void initView(int nInitSelectedLineType, boolean bIsDispList) {
		mDispMode = bIsDispList ? MODE_WIDTH_LIST : MODE_SELECTED_WIDTH;
		mSelectedWidth = nInitSelectedLineType;
		int nChildCount = getChildCount();
		if (nChildCount > 0) {
			ImageView imageView = (ImageView)getChildAt(0);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDispMode = MODE_WIDTH_LIST;
					updateView();
					if(mOnSelectWidthListener != null) {
						mOnSelectWidthListener.onDispChange(true);
					}
				}
			});
		}
		
		// line width types: normal=0, thin=1, semibold=2, bold=3
		setOnClickListener(RHelper.getResource("id.width_palette_thin"), 1);
		setOnClickListener(RHelper.getResource("id.width_palette_normal"), 0);
		setOnClickListener(RHelper.getResource("id.width_palette_semibold"), 2);
		setOnClickListener(RHelper.getResource("id.width_palette_bold"), 3);
		updateView();
	}

	
	private void setOnClickListener(int nResourceId, final int nType) {
		View v = findViewById(nResourceId);
		if(v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectWidth(nType);
				}
			});
		}
	}
	
	/**
	 * Listener order is onDispChange(false) and then onSelect, with the redraw after both.
	 */
	private void onSelectWidth(int nType) {
		mDispMode = MODE_SELECTED_WIDTH;
		mSelectedWidth = nType;
		if(mOnSelectWidthListener != null) {
			mOnSelectWidthListener.onDispChange(false);
			mOnSelectWidthListener.onSelect(mSelectedWidth);
		}
		updateView();
	}
	
	/**
	 * Requires at least one child. Disabling child 0 keeps it from reopening the palette, and
	 * setDispSelected closes a palette that is open.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		ImageView imageView = (ImageView)getChildAt(0);
		imageView.setEnabled(enabled);
		if(!enabled) {
			setDispSelected();
		}
		
	}
	
	public void updateView() {
		int nChildCount = getChildCount();
		if (nChildCount > 0) {
			ImageView imageView = (ImageView)getChildAt(0);
			if(mDispMode == MODE_SELECTED_WIDTH) {
				setBackgroundResource(0);
				imageView.setVisibility(View.VISIBLE);
				for(int nIndex = 1; nIndex < nChildCount; nIndex++) {
					View view = getChildAt(nIndex);
					view.setVisibility(View.GONE);
				}
				// Levels are not in type order: normal (0) gives level 1 and thin (1) gives level
				// 0, while semibold 2 and bold 3 keep their numbers; any other value gives level
				// 0, drawn like thin.
				int nLevel = 0;
				switch(mSelectedWidth) {
				case WIDTH_NOT_SELECTED:
					nLevel = 1;
					break;
				case WIDTH_SELECTED:
					nLevel = 0;
					break;
				case 2:
					nLevel = 2;
					break;
				case 3:
					nLevel = 3;
					break;
				}
				imageView.setImageLevel(nLevel);
			} else {
				setBackgroundResource(RHelper.getResource("drawable.width_palette_back"));
				imageView.setVisibility(View.GONE);
				// Every entry is cleared to level 0 before the current one is marked.
				for(int nIndex = 1; nIndex < nChildCount; nIndex++) {
					View view = getChildAt(nIndex);
					view.setVisibility(View.VISIBLE);
					ImageView v = (ImageView)view;
					v.setImageLevel(0);
				}
				// An unlisted width falls back to highlighting the normal entry.
				int nResourceId = RHelper.getResource("id.width_palette_normal");
				switch(mSelectedWidth) {
				case WIDTH_NOT_SELECTED:
					nResourceId = RHelper.getResource("id.width_palette_normal");
					break;
				case WIDTH_SELECTED:
					nResourceId = RHelper.getResource("id.width_palette_thin");
					break;
				case 2:
					nResourceId = RHelper.getResource("id.width_palette_semibold");
					break;
				case 3:
					nResourceId = RHelper.getResource("id.width_palette_bold");
					break;
				}
				ImageView view = (ImageView)findViewById(nResourceId);
				if (view != null) {
					view.setImageLevel(1);
				}
			}
		}
	}

	/**
	 * Acts only when expanded, so calling this on a collapsed view, including from
	 * setEnabled(false), sends no callback.
	 */
	public void setDispSelected() {
		if(mDispMode == MODE_WIDTH_LIST) {
			mDispMode = MODE_SELECTED_WIDTH;
			updateView();
			if(mOnSelectWidthListener != null) {
				mOnSelectWidthListener.onDispChange(false);
			}
		}
	}
	
	public void setOnSelectWidthListener(OnSelectWidthListener listener) {
		mOnSelectWidthListener = listener;
	}
}
