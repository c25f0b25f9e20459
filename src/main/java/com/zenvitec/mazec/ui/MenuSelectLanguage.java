package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Language menu whose button index i maps to mLanguages.get(i) and to the view "id.langButton" +
 * i.
 */
public class MenuSelectLanguage extends MenuSelectWithCircleIndicator {
	private ArrayList<String> mLanguages;

	public MenuSelectLanguage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSelectLanguage(Context context) {
		super(context);
	}

	public void initView(final List<String> languages, String selectedLanguage) {
		// Copies the list, so later changes to the caller's list do not shift the index to
		// language mapping.
		mLanguages = new ArrayList<String>(languages);
		// A selected language not in the list gives -1, which getSelectedLanguage then reports as
		// null.
		int indexOfSelectedLanguage = languages.indexOf(selectedLanguage);
		super.initView(indexOfSelectedLanguage);

		int size = mLanguages.size();
		for (int i = 0; i < size; i++) {
			setOnClickListener(getButtonId(i), i);
		}
		
		// If the count of languages is not more than the count of the 1st row language buttons, hide the 2nd row.  
		int countLangBtnInRow = getCountOfLangButtonInRow();
		View imLang2ndRow = findViewById(RHelper.getResource("id.im_lang_2nd_row"));
		// The second row is hidden only when every language fits in the first row; e.g. 4 buttons
		// per row and 4 languages leaves it hidden, 5 keeps it.
		if (imLang2ndRow != null && size <= countLangBtnInRow) {
			imLang2ndRow.setVisibility(View.GONE);
		}
	}

	public String getSelectedLanguage() {
		if (mSelected >= 0 && mSelected < mLanguages.size()) {
			return mLanguages.get(mSelected);
		}
		return null;
	}

	@Override
	protected int getButtonId(int val) {
		String id = "id.langButton" + val;
		return RHelper.getResource(id);
	}
	
	/**
	 * Set the count of language buttons.
	 */
	protected void setCountOfItemSpace(int countOfItemSpace) {
		super.setCountOfItemSpace(countOfItemSpace);
		
		// Hide the buttons that does not show any language.
		int countOfLanguage = mLanguages.size();
		int countOfButton = getCountOfLangButton();
		for (int val = 0; val < countOfButton; val++) {
			int buttonId = getButtonId(val);
			ImageView imageView = (ImageView)findViewById(buttonId);
			if (imageView == null) {
				continue;
			}
			// Buttons up to countOfItemSpace keep their space, INVISIBLE when no language is left
			// for them, and the rest are GONE.
			if (val < countOfLanguage && val < countOfItemSpace) {
				imageView.setVisibility(VISIBLE);
			}
			else {
				if (val < countOfItemSpace) {
					imageView.setVisibility(INVISIBLE);
				}
				else {
					imageView.setVisibility(GONE);
				}
			}
		}
	}
	
	protected int getCountOfLangButton() {
		// Assumes two rows of equal length, both sized by the child count of the first row.
		return getCountOfLangButtonInRow() * 2;
	}

	protected int getCountOfLangButtonInRow() {
		// Get the count of language buttons set in 1st lang button row.
		LinearLayout imLang1stRow = (LinearLayout)findViewById(RHelper.getResource("id.im_lang_1st_row"));
		return imLang1stRow.getChildCount();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Images are only applied when the bounds change, and not before initView has supplied the
		// languages.
		if (!changed) {
			return;
		}

		if (mLanguages == null) {
			return;
		}
		
		int size = mLanguages.size();
		for (int i = 0; i < size; i++) {
			int buttonID = getButtonId(i);
			if (buttonID != 0) {
				String iso639code = mLanguages.get(i);
				setLangButtonImage(buttonID, iso639code);
			}
		}
	}

	private void setLangButtonImage(int resourceID, String iso639code) {
		// Getting Image Buttons
		ImageView imageButton = (ImageView)findViewById(resourceID);
		// A drawable already present is kept, so each button is filled once, and the layout XML's
		// image takes priority.
		if (imageButton.getDrawable() != null) {
			// An image is already set, e.g. the default one from the layout XML.
			return;
		}

		// Try setting button image.
		Bitmap bm = null;
		try {
			bm = LocaleUtil.getLanguageButtonImage(iso639code);
		}
		catch (IOException ex) {
			// A failure loading a language image is rethrown unchecked and stops layout rather
			// than leaving a blank button.
			throw new RuntimeException(ex);
		}

		imageButton.setImageBitmap(bm);
	}
}
