/*
 * Classifies characters as word characters or punctuation: a word character lies in 0x21–0x2AF or
 * 0x370–0x52F, and the head and tail checks test a fixed punctuation set first.
 */
package com.zenvitec.mazec.util;

public class StringChecker {
	private final static char BASIC_LATIN_MIN	= 0x0021;
	private final static char BASIC_LATIN_MAX	= 0x007F;
	private final static char LATIN1_SUPPLEMNET_MAX		= 0x00FF;
	private final static char LATIN_EXTENDED_A_MAX	    = 0x017F;
	private final static char LATIN_EXTENDED_B_MAX		= 0x024F;
	private final static char IPA_EXTENTION_MAX 		= 0x02AF;
	private final static char GREEK_AND_COPTIC_MIN 		= 0x0370;
	private final static char GREEK_AND_COPTIC_MAX 		= 0x03FF;
	private final static char CYRILLIC_MAX				= 0x04FF;
	private final static char CYRILLIC_SUPPLEMNET_MAX	= 0x052F;
	private final static String PUNC_STR = "!\"%'(),-./:;?[\\]{}";
	private final static String PUNC_FBS_STR = "!,.;?";
	
	/**
	 * 先頭の文字が単語を構成する文字（句読点を除く）であるかをチェック。
	 * @param strCheck
	 * @return true: 単語を構成する文字 false:それ以外
	 */
	public static boolean headWordString(String strCheck) {
		// A null string throws NullPointerException here, and an empty one is not a word start.
		if (strCheck.length() == 0) {
            return false;
        }
		char c = strCheck.charAt(0);
		if(PUNC_STR.indexOf(c) >= 0)
			return false;
		else
			return isWordChar(c);
	}
	
	/**
	 * 末尾の文字が単語を構成する文字（句読点を除く）であるかをチェック。
	 * 末尾が "!,.;?" の場合は true。
	 * @param strCheck
	 * @return true: 単語を構成する文字 false:それ以外
	 */
	public static boolean tailWordString(String strCheck) {
		int len = strCheck.length();
		if (len == 0) {
            return false;
        }
		char c = strCheck.charAt(len - 1);
		// The tail set is checked before PUNC_STR, which also contains it: "word." gives true,
		// "word)" gives false.
		if(PUNC_FBS_STR.indexOf(c) >= 0)
			return true;
		else if(PUNC_STR.indexOf(c) >= 0)
			return false;
		else
			return isWordChar(c);
	}
	
	/**
	 * 文字が句読点であるかをチェック（句読点 = PUNC_STR）
	 * @param c
	 * @return
	 */
	public static boolean isPuncChar(char c) {
		return PUNC_STR.indexOf(c) >= 0;
	}
	
	/**
	 * 文字が単語を構成する文字であるかをチェック。
	 * @param c
	 * @return true: 単語を構成する文字 false:単語を構成しない文字
	 */
	protected static boolean isWordChar(char c) {
		// Example: 'A' (0x41) and Cyrillic 0x414 count as word characters, while space (0x20),
		// combining marks such as 0x301, and anything above 0x52F, kana included, do not.
		if (c < BASIC_LATIN_MIN) {
            return false;
        }
        if (c <= IPA_EXTENTION_MAX){
        	return true;
        }
        else if (c < GREEK_AND_COPTIC_MIN) { // IPA拡張とギリシャ文字の間（修飾文字・結合文字）は除外
            return false;
        }
        if (c <= CYRILLIC_SUPPLEMNET_MAX) {
        	return true;
        } 
        return false;
	}
}
