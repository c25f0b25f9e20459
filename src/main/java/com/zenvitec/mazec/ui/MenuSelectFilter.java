/*
 * Recognition filter selector whose options depend on the language code. initView binds each
 * option view to a filter value and hides the options that do not apply. Japanese shows kanji,
 * hiragana, katakana and the Japanese symbol set, while Latin languages show upper and lower case
 * and hide the alphanumeric option. getButtonId maps a filter value back to the option view for
 * the current language. setCountOfItemSpace makes dummy views invisible for each step the count
 * exceeds a start value that depends on the language.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.LocaleUtil;

public class MenuSelectFilter extends MenuSelectWithCircleIndicator {
    private String mLang = null;

    public MenuSelectFilter(Context context) {
        super(context);
    }

    public MenuSelectFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * lang must not be null, and it is stored in mLang, which getButtonId and setCountOfItemSpace
     * read, so initView has to run before either of them.
     */
    public void initView(int val, String lang) {
        super.initView(val);

    	boolean isLatin = LocaleUtil.isLatinLanguage(lang);
    	boolean isJapanese = lang.equals("ja_JP");
    	mLang = lang;

        // Several views share a value: 8 is the ideograph option for ja_JP, zh_CN or zh_TW, and 7
        // is the Japanese symbol set for ja_JP and the English set otherwise, with at most one
        // view per value left visible for a language.
        setOnClickListener(RHelper.getResource("id.filter_opt_none"), 0);
        setOnClickListener(RHelper.getResource("id.filter_opt_alnum"), 11, !isLatin);
        setOnClickListener(RHelper.getResource("id.filter_opt_kanji"), 8, isJapanese);
        setOnClickListener(RHelper.getResource("id.filter_opt_kanji_cn"), 8, lang.equals("zh_CN"));
        setOnClickListener(RHelper.getResource("id.filter_opt_kanji_tw"), 8, lang.equals("zh_TW"));
        setOnClickListener(RHelper.getResource("id.filter_opt_hangul"), 12, lang.equals("ko_KR"));
        setOnClickListener(RHelper.getResource("id.filter_opt_hiragana"), 1, isJapanese);
        setOnClickListener(RHelper.getResource("id.filter_opt_katakana"), 2, isJapanese);
        {
        	final int RESID = RHelper.getResource("id.filter_opt_alphabet");
            // The alphabet option is always shown, and its drawable is switched to image level 1
            // for Latin languages and 0 otherwise.
            ImageView alphabet = (ImageView) findViewById(RESID);
            if (isLatin) {
            	alphabet.setImageLevel(1);
            } else {
            	alphabet.setImageLevel(0);
            }
            setOnClickListener(RESID, 3, true);
        }
        setOnClickListener(RHelper.getResource("id.filter_opt_number"), 4, true);
        setOnClickListener(RHelper.getResource("id.filter_opt_symbol_ja"), 7, isJapanese);
        setOnClickListener(RHelper.getResource("id.filter_opt_uppercase"), 9, isLatin);
        setOnClickListener(RHelper.getResource("id.filter_opt_lowercase"), 10, isLatin);
        setOnClickListener(RHelper.getResource("id.filter_opt_symbol_en"), 7, !isJapanese);
        // This goes through the override below; with a count of 8, ja_JP hides no dummies, while
        // other languages start at 6 and hide dummy_0 and dummy_1.
        setCountOfItemSpace(8);
    }

    public int getSelectedFilter() {
        return mSelected;
    }

    @Override
	protected int getButtonId(int val) {
		int id = -1;
		switch (val) {
		case 0:			id = RHelper.getResource("id.filter_opt_none"); break;
		case 11:		id = RHelper.getResource("id.filter_opt_alnum"); break;
		case 12:		id = RHelper.getResource("id.filter_opt_hangul"); break;
		// For value 8 with a language other than the three listed, the hiragana view is returned.
		case 8:
			if (mLang.equals("ja_JP")) {
				id = RHelper.getResource("id.filter_opt_kanji");
			} else if (mLang.equals("zh_CN")) {
				id = RHelper.getResource("id.filter_opt_kanji_cn");
			} else if (mLang.equals("zh_TW")) {
				id = RHelper.getResource("id.filter_opt_kanji_tw");
			} else {
				id = RHelper.getResource("id.filter_opt_hiragana");
			} break;
		case 1:			id = RHelper.getResource("id.filter_opt_hiragana"); break;
		case 2:			id = RHelper.getResource("id.filter_opt_katakana"); break;
		case 3:			id = RHelper.getResource("id.filter_opt_alphabet"); break;
		case 4:			id = RHelper.getResource("id.filter_opt_number"); break;
		case 9:			id = RHelper.getResource("id.filter_opt_uppercase"); break;
		case 10:		id = RHelper.getResource("id.filter_opt_lowercase"); break;
		case 7: 		id = mLang.equals("ja_JP") ?
								 RHelper.getResource("id.filter_opt_symbol_ja") : RHelper.getResource("id.filter_opt_symbol_en"); break;
		// Unknown values, including the initial -1, map to the none option.
		default: id = RHelper.getResource("id.filter_opt_none"); break;
		}
		return id;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setCountOfItemSpace(int count){
    	super.setCountOfItemSpace(count);

    	// スペース数に応じてダミー項目を INVISIBLE にする
    	final int DUMMY_START = mLang.equals("ja_JP") ? 8 : 6;

    	// Example: a count of 10 hides dummy_0 and dummy_1 for ja_JP, and dummy_0 to dummy_3 for
    	// other languages, while counts at or below the start hide none; dummies are never made
    	// visible again here.
    	int nDummy = count - DUMMY_START;
    	for (int i = 0; i < nDummy; ++i) {
        	ImageView v = (ImageView) findViewById(RHelper.getResource(String.format("id.filter_opt_dummy_%d", i)));
        	if (v != null) {
        		v.setVisibility(View.INVISIBLE);
        	}
    	}
    }


}
