package com.zenvitec.mazec.converter;

import com.zenvitec.mazec.ComposingText;

/**
 * 入力された文字列を別の文字に置き換える変換器（ローマ字→かな など）
 */
public interface LetterConverter {
	/**
	 * カーソルの直前の文字を変換する
	 * @return 変換した場合は true
	 */
	boolean convert(ComposingText text);
}
