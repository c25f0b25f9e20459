/*
 * Shows a character-type filter picker that switches between two states: collapsed, where only the
 * first child ImageView is visible and its image level stands for the current filter, and
 * expanded, where the other children form a palette with the current entry drawn at level 1.
 * initView must run after the children exist, since it wires clicks onto child 0 and onto palette
 * views found by id, then draws. Tapping child 0 expands the picker. Tapping a palette entry
 * collapses it, stores the type and reports it, and setDispSelected collapses it from outside.
 * mDispMode and mSelectedFilter are the only state, and updateView redraws fully from them.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;

public class SelectFilterView extends LinearLayout {
	/**
	 * onDispChange(true) fires when the palette opens and onDispChange(false) when it closes, and
	 * after a palette tap onSelect follows the close with the chosen type.
	 */
	public interface OnSelectFilterListener {
		void onDispChange(boolean isDisp);
		void onSelect(int nFilter);
	}
	
	private static final int FILTER_SELECTED = 1;
	private static final int FILTER_NOT_SELECTED = 0;

	private static final int MODE_FILTER_LIST = 2;
	private static final int MODE_SELECTED_FILTER = 1;
	
	private OnSelectFilterListener mOnSelectFilterListener = null;
	/**
	 * Starts collapsed until initView sets the mode from its flag.
	 */
	private int mDispMode = MODE_SELECTED_FILTER;
	private int mSelectedFilter = FILTER_NOT_SELECTED;

	
	public SelectFilterView(Context context) {
		super(context);
	}
	
	public SelectFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * The first argument is a filter type value (0, 1, 2, 3, 4, 7 and 8 are handled), and true for
	 * the second opens the palette at once; no listener is called from here.
	 */
	public void initView(int nInitSelectedLineType, boolean bIsDispList) {
		mDispMode = bIsDispList ? MODE_FILTER_LIST : MODE_SELECTED_FILTER;
		mSelectedFilter = nInitSelectedLineType;
		int nChildCount = getChildCount();
		// With no children nothing is wired for expanding, and updateView then draws nothing
		// either.
		if (nChildCount > 0) {
			ImageView imageView = (ImageView)getChildAt(0);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDispMode = MODE_FILTER_LIST;
					updateView();
					if(mOnSelectFilterListener != null) {
						mOnSelectFilterListener.onDispChange(true);
					}
				}
			});
		}
		
		// filter types: none=0, hiragana=1, katakana=2, alphabet=3, number=4, symbol=7, kanji=8
		setOnClickListener(RHelper.getResource("id.filter_palette_none"), 0);
		setOnClickListener(RHelper.getResource("id.filter_palette_kanji"), 8);
		setOnClickListener(RHelper.getResource("id.filter_palette_hiragana"), 1);
		setOnClickListener(RHelper.getResource("id.filter_palette_katakana"), 2);
		setOnClickListener(RHelper.getResource("id.filter_palette_alphabet"), 3);
		setOnClickListener(RHelper.getResource("id.filter_palette_number"), 4);
		setOnClickListener(RHelper.getResource("id.filter_palette_symbol_ja"), 7);
		updateView();
	}
	
	public void setSelectedFilter(int nSelectedFilter) {
		mSelectedFilter = nSelectedFilter;
		updateView();
	}
	
	/**
	 * An id missing from the layout is skipped, so that entry simply gets no handler.
	 */
	private void setOnClickListener(int nResourceId, final int nType) {
		View v = findViewById(nResourceId);
		if(v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSelectFilter(nType);
				}
			});
		}
	}
	
	/**
	 * The listener hears the close before the selection, and the redraw runs after both callbacks.
	 */
	private void onSelectFilter(int nType) {
		mDispMode = MODE_SELECTED_FILTER;
		mSelectedFilter = nType;
		if(mOnSelectFilterListener != null) {
			mOnSelectFilterListener.onDispChange(false);
			mOnSelectFilterListener.onSelect(mSelectedFilter);
		}
		updateView();
	}
	
	public void updateView() {
		int nChildCount = getChildCount();
		if (nChildCount > 0) {
			ImageView imageView = (ImageView)getChildAt(0);
			if(mDispMode == MODE_SELECTED_FILTER) {
				setBackgroundResource(0);
				imageView.setVisibility(View.VISIBLE);
				for(int nIndex = 1; nIndex < nChildCount; nIndex++) {
					View view = getChildAt(nIndex);
					view.setVisibility(View.GONE);
				}
				// The image level is the palette position, not the type value: kanji type 8 gives
				// level 1 and symbol type 7 gives level 6, while any unlisted type stays at level
				// 0 like none.
				int nLevel = 0;
				switch(mSelectedFilter) {
				case 0:
					nLevel = 0;
					break;
				case 8:
					nLevel = 1;
					break;
				case 1:
					nLevel = 2;
					break;
				case 2:
					nLevel = 3;
					break;
				case 3:
					nLevel = 4;
					break;
				case 4:
					nLevel = 5;
					break;
				case 7:
					nLevel = 6;
					break;
				}
				imageView.setImageLevel(nLevel);
			} else {
				setBackgroundResource(RHelper.getResource("drawable.filter_palette_back"));
				imageView.setVisibility(View.GONE);
				// Every palette entry is reset to level 0 first, so only the current one ends up
				// at level 1.
				for(int nIndex = 1; nIndex < nChildCount; nIndex++) {
					View view = getChildAt(nIndex);
					view.setVisibility(View.VISIBLE);
					ImageView v = (ImageView)view;
					v.setImageLevel(0);
				}
				// An unlisted type falls back to highlighting the none entry.
				int nResourceId = RHelper.getResource("id.filter_palette_none");
				switch(mSelectedFilter) {
				case 0:
					nResourceId = RHelper.getResource("id.filter_palette_none");
					break;
				case 8:
					nResourceId = RHelper.getResource("id.filter_palette_kanji");
					break;
				case 1:
					nResourceId = RHelper.getResource("id.filter_palette_hiragana");
					break;
				case 2:
					nResourceId = RHelper.getResource("id.filter_palette_katakana");
					break;
				case 3:
					nResourceId = RHelper.getResource("id.filter_palette_alphabet");
					break;
				case 4:
					nResourceId = RHelper.getResource("id.filter_palette_number");
					break;
				case 7:
					nResourceId = RHelper.getResource("id.filter_palette_symbol_ja");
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
	 * Does nothing and sends no callback when already collapsed.
	 */
	public void setDispSelected() {
		if(mDispMode == MODE_FILTER_LIST) {
			mDispMode = MODE_SELECTED_FILTER;
			updateView();
			if(mOnSelectFilterListener != null) {
				mOnSelectFilterListener.onDispChange(false);
			}
		}
	}
	
	public void setOnSelectFilterListener(OnSelectFilterListener listener) {
		mOnSelectFilterListener = listener;
	}
}
