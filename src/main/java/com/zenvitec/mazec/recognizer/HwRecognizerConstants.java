package com.zenvitec.mazec.recognizer;

/**
 * 認識に関する定数群を定義するクラス。
 *
 * @hide
 */
public interface HwRecognizerConstants {

	/** 認識プロバイダ・TUAT。*/
	static final int RECOG_PROVIDER_TUAT = 1;

	/** 認識プロバイダ・VO。*/
	static final int RECOG_PROVIDER_VO = 3;

	/** 認識プロバイダ・VOMSB。*/
	static final int RECOG_PROVIDER_VOMSB = 4;

	/** 文字カテゴリ・定義なし。*/
	static final int RC_UNDEFINED 	= 0;

	/** 文字カテゴリ・ひらがな。*/
	static final int RC_HIRAGANA	= 1 << 0;

	/** 文字カテゴリ・カタカナ。*/
	static final int RC_KATAKANA	= 1 << 1;

	/** 文字カテゴリ・アルファベット。*/
	static final int RC_ALPHABET	= 1 << 2;

	/** 文字カテゴリ・数字。*/
	static final int RC_NUMBER		= 1 << 3;

	/** 文字カテゴリ・漢字。*/
	static final int RC_KANJI		= 1 << 5;

	/** 文字カテゴリ・記号。*/
	static final int RC_SYMBOL		= 1 << 4;

	/** 文字カテゴリ・大文字アルファベットだけ。*/
	static final int RC_UPPERCASE	= 1 << 6;

	/** 文字カテゴリ・小文字アルファベットだけ。*/
	static final int RC_LOWERCASE	= 1 << 7;

	/**  文字カテゴリ・ハングル。*/
	static final int RC_HANGUL = 1 << 8;

	/** 認識フィルター・すべて。*/
	static final int RF_ALL = 0;

	/** 認識フィルター・ひらがな。*/
	static final int RF_HIRAGANA = 1<<0;

	/** 認識フィルター・カタカナ。*/
	static final int RF_KATAKANA = 1<<1;

	/** 認識フィルター・大文字小文字を区別しないアルファベット。*/
	static final int RF_ALPHABET = 3;

	/** 認識フィルター・数字。*/
	static final int RF_NUMBER = 4;

	/** 認識フィルター・漢字。*/
	static final int RF_KANJI = 8;

	/** 認識フィルター・記号。*/
	static final int RF_SYMBOL = 7;

	/** 認識フィルター・大文字アルファベットだけ。*/
	static final int RF_UPPERCASE = 9;

	/** 認識フィルター・小文字アルファベットだけ。*/
	static final int RF_LOWERCASE = 10;

	/** 認識フィルター・半角英数字。*/
	static final int RF_ALNUM = 11;

	/** 認識フィルター・ハングル。*/
	static final int RF_HANGUL = 12;

	/** 学習・成功 */
	static final int LEARN_ERR_NONE = 0;

	/** 学習・文字不正 */
	static final int LEARN_ERR_INVALID_CHARACTER = 8;
	
	/** 学習・学習済みの文字 */
	static final int LEARN_ERR_ALREADY_EXIST = 9;

	/** 内部的学習. */
	static final int LT_IMPLICIT = 1;

	/** 明示的学習. */
	static final int LT_EXPLICIT = 2;
}
