package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.List;

/**
 * Arrange the language select menu and the buy button.
 * If the buy button does not fit beside the languages, it is shown on its own row.
 */
class MenuSelectLanguageArranger extends LinearLayout {
	private MenuSelectLanguage mMenuSelectLanguage;
	private View mBuyLanguageButtonOnMenuSelect;
	private View mBuyLanguageButtonOnAloneRow;
	private List<String> mLanguages;
	private boolean mArrangementFixed = false;

	public MenuSelectLanguageArranger(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSelectLanguageArranger(Context context) {
		super(context);
	}
	
	void initView(final List<String> languages) {
		// Reset references of child views.
		this.mMenuSelectLanguage = null;
		this.mBuyLanguageButtonOnMenuSelect = null;
		this.mBuyLanguageButtonOnAloneRow = null;

		this.mLanguages = languages;

		MazecIms mazec = MazecIms.getInstance();

		if (this.mMenuSelectLanguage != null) {
			// Set the initial view of the IME keyboard.
			int countOfLangButton = mLanguages.size();
			int defaultHeight = mazec.getResources().getDimensionPixelSize(RHelper.getResource("dimen.menu_select_height"));
			
			if (isLanguageMenuVisible()) {
				mMenuSelectLanguage.setVisibility(View.VISIBLE);
				mMenuSelectLanguage.initView(mLanguages, mazec.getLanguage());
				
				// Set the count of language buttons maximum.
				mMenuSelectLanguage.setCountOfItemSpace(mMenuSelectLanguage.getCountOfLangButton());
				
				// Set the height of the language menu, according to the count of the language rows.
				ViewGroup.LayoutParams lp = mMenuSelectLanguage.getLayoutParams();
				// Two menu heights when the languages overflow one row, otherwise one.
				if (countOfLangButton > mMenuSelectLanguage.getCountOfLangButtonInRow()) {
					lp.height = defaultHeight * 2;
				}
				else {
					lp.height = defaultHeight;
				}
				mMenuSelectLanguage.setLayoutParams(lp);
			}
			else {
				mMenuSelectLanguage.setVisibility(View.GONE);
			}
			
			if (isBuyButtonVisible()) {
				// Size the buy language buttons to the menu height.
				ViewGroup.LayoutParams lp = mBuyLanguageButtonOnMenuSelect.getLayoutParams();
				lp.height = defaultHeight;
				mBuyLanguageButtonOnMenuSelect.setLayoutParams(lp);
				mBuyLanguageButtonOnMenuSelect.setVisibility(View.VISIBLE);

				lp = mBuyLanguageButtonOnAloneRow.getLayoutParams();
				lp.height = defaultHeight;
				mBuyLanguageButtonOnAloneRow.setLayoutParams(lp);
				// The buy button starts beside the languages; onMeasure may move it to its own row
				// once the real width is known.
				mBuyLanguageButtonOnAloneRow.setVisibility(View.GONE);
			}
			else {
				mBuyLanguageButtonOnMenuSelect.setVisibility(View.GONE);
				mBuyLanguageButtonOnAloneRow.setVisibility(View.GONE);
			}
		}
	}

	void setLanguageSelectedListener(MenuSelectBase.OnSelectListener listener) {
		if (mMenuSelectLanguage != null) {
			mMenuSelectLanguage.setOnSelectListener(listener);
		}
	}
	
	void setBuyLanguageButtonListener(View.OnClickListener listener) {
		if (mBuyLanguageButtonOnMenuSelect != null) {
			mBuyLanguageButtonOnMenuSelect.setOnClickListener(listener);
		}
		if (mBuyLanguageButtonOnAloneRow != null) {
			mBuyLanguageButtonOnAloneRow.setOnClickListener(listener);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only do at once
		if (mArrangementFixed) {
			return;
		}

		int selfWidth = getMeasuredWidth();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		// Measure may be called several times before the width is fixed; wait for EXACTLY.
		if (widthMode != MeasureSpec.EXACTLY) {
			return;
		}

		// Only for the case that language menu and the buy button is set in one line.
		if (isBuyButtonVisible()) {
			if (isLanguageMenuVisible()) {
				// Size Buy Language Button as the Action Height already sized.
				int height = MazecIms.getInstance().getResources().getDimensionPixelSize(RHelper.getResource("dimen.menu_select_height"));
				
				int countOfLanguage = mLanguages.size();
				int countOfLangButtonInRow = mMenuSelectLanguage.getCountOfLangButtonInRow();

				mBuyLanguageButtonOnMenuSelect.measure(MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				// Part of the row the buy button takes. E.g. a 120 px button in a 600 px row gives
				// 0.2, and with 6 buttons per row floor(6 * 0.8) = 4 languages can share a row
				// with it.
				float widthRatioBuyLangButton = mBuyLanguageButtonOnMenuSelect.getMeasuredWidth() / (float) selfWidth;
				int countOfLanguageWantInputLanguageMenu = (int)Math.floor(countOfLangButtonInRow * (1 - widthRatioBuyLangButton));
				
				// The button moves to its own row when the languages pass that count while fitting
				// in one row, or pass a full row plus that count. With 6 per row and 4 beside the
				// button, 5 or 6 languages move it, 7 to 10 keep it beside the second row, and 11
				// or more move it.
				if (countOfLanguage > countOfLanguageWantInputLanguageMenu && (countOfLanguage <= countOfLangButtonInRow
						|| countOfLanguage > countOfLangButtonInRow + countOfLanguageWantInputLanguageMenu)) {
					
					// If the count of languages for the input language menu is full,
					// set the buy button as the new line for languages. 
					mBuyLanguageButtonOnAloneRow.setVisibility(View.VISIBLE);
					mBuyLanguageButtonOnMenuSelect.setVisibility(View.GONE);
					requestLayout();
				}
				mArrangementFixed = true;
			}
		}
	}

	String getSelectedLanguage() {
		return mMenuSelectLanguage.getSelectedLanguage();
	}

	boolean isLanguageMenuVisible() {
		if (mMenuSelectLanguage == null) {
			return false;
		}
		return mLanguages.size() > 0;
	}
	
	void setCountOfItemSpace(int countOfItemSpace) {
		if (mMenuSelectLanguage == null) {
			return;
		}
		// Narrower item space is applied only when all languages still fit in it.
		if (mLanguages.size() <= countOfItemSpace) {
			mMenuSelectLanguage.setCountOfItemSpace(countOfItemSpace);
		}
	}

	boolean isBuyButtonVisible() {
		return true;
	}
}
