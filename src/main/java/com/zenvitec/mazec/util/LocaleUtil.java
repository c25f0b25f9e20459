/*
 * Sorts language codes into CJK or Latin and picks a word-spacing coefficient for each language.
 * It also builds a language button bitmap by drawing a language's symbol image inside a frame
 * drawable. The coefficient follows from the classification: Latin languages use the user
 * preference, ko_KR uses a fixed value, and the other CJK codes get zero.
 */
package com.zenvitec.mazec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocaleUtil {
	/**
	 * Any non-null code other than the four CJK codes counts as Latin, including unknown codes.
	 */
	public static boolean isLatinLanguage(String lang) {
		if( lang == null ) return false;
		return !isCJKLanguage(lang);
	}
	public static boolean isCJKLanguage(String lang) {
		if( lang == null ) return false;
		if( lang.equals("ja_JP") ) return true;
		if( lang.equals("zh_CN") ) return true;
		if( lang.equals("zh_TW") ) return true;
		if( lang.equals("ko_KR") ) return true;
		return false;
	}

	public static boolean isUsingWordSpaceOnConcatenationInLanguage(String lang) {
		if( lang != null && lang.equals("ko_KR") ) return true;
		return false;
	}

	/**
	 * A null language falls back to MazecConfig.DEFAULT_LANG. For example, "en_US" returns the
	 * preference value, "ko_KR" returns 0.6666667, and "ja_JP" returns 0. A Latin language with a
	 * null pref also returns 0.
	 */
	public static float wordSpaceCoefficientForLanguage(String lang,MazecPreferences pref) {
		if( lang == null ) lang = MazecConfig.DEFAULT_LANG;
		
		if( isLatinLanguage(lang) && pref != null ) return pref.getWordSpacingCoefficient();
		if( isUsingWordSpaceOnConcatenationInLanguage(lang) ) return 0.6666667f;
		return 0.0f;
	}

    public
    static Bitmap getLanguageButtonImage(String lang)
        throws IOException 
    {
    	MazecIms ims = MazecIms.getInstance();
        Bitmap baseImage = BitmapFactory.decodeResource(ims.getResources(),RHelper.getResource("drawable.pen_preview_frame"));
        int width = baseImage.getWidth();
        int height = baseImage.getHeight();

        StringBuilder sb = new StringBuilder(ims.getLangDicDir());
        sb.append(File.separator).append(lang).append(File.separator).append("images").append(File.separator).append("lang_symbol@2x.png");
        File langFile = new File(sb.toString());
        FileInputStream symbolIs = new FileInputStream(langFile);
        try {
            Bitmap symbolImage = BitmapFactory.decodeStream(symbolIs);
            
            Bitmap resultImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas draw = new Canvas(resultImage);
            draw.drawBitmap(baseImage, null, new Rect(0,0,width,height), null);

            // inset the language symbol by 1/8 of the frame on each side
            int bdr_l_r = (int)((float)width/8.0f+0.5f);
            int bdr_t_b = (int)((float)height/8.0f+0.5f);
            // For example, a 100x60 frame gives insets of 13 and 8, so the symbol is scaled into
            // the rectangle (13,8)-(87,52).
            draw.drawBitmap(symbolImage, null, new Rect(bdr_l_r, bdr_t_b, width-bdr_l_r, height-bdr_t_b), null);
            return resultImage;
        } finally {
            symbolIs.close();
        }
    }
}
