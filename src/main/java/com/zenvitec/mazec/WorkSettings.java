/*
 * Holds the string keys and value strings for the input-assist settings, plus converters between
 * each value string and an integer code. Each string2 method starts from 0 and only sets a code
 * when the string matches a known value. Null or unknown strings therefore give 0. Each 2string
 * method maps codes outside its known range back to the default or unspecified string, so a round
 * trip through both always ends at a known value.
 */
package com.zenvitec.mazec;

/**
 * 入力支援の各種Settings。
 */
public class WorkSettings {
	// Settings のキー値文字列
	public static final String KEY_CONVERSION_MODE = "MMJWorkSettingsConversionMode";
	public static final String KEY_WORD_SPLIT_SPACE_RATIO = "MMJWorkSettingsWordSplitSpaceRatio";
	public static final String KEY_RECOG_LEARNING_ENABLED = "MMJWorkSettingsImplicitRecogLearningEnabled";
	public static final String KEY_CONVERSION_LEARNING_ENABLED = "MMJWorkSettingsConversionLearningEnabled";
	public static final String KEY_KANJI_RECOGNITION_MODE = "MMJWorkSettingsKanjiRecognitionMode";
	public static final String KEY_RECOGNITION_FILTER = "MMJWorkSettingsRecognitionFilter";
	public static final String KEY_SCHOOL_YEAR = "MMJWorkSettingsSchoolYear";
	public static final String KEY_JP_SPACE_DEFAULT = "MMJWorkSettingsJpSpaceDefault";

	// 各種Settings変更通知用のキー値文字列
	public static final String KEY_LANGUAGE = "MMJWorkSettingsLanguage";
	public static final String KEY_INPUT_MODE = "MMJWorkSettingsInputMode";
	public static final String KEY_HANDWRITING_HEIGHT = "MMJWorkSettingsHandwritingHeight";

	public static final String KEY_AUTO_INSERT = "MMJWorkSettingsAutoInsert";
	public static final String KEy_AUTO_INSERT_DELAY_INTERVAL = "MMJWorkSettingsAutoInsertDelayInterval";

	public static final String KEY_AUTO_SCROLL = "MMJWorkSettingsAutoScroll";
	public static final String KEY_AUTO_SCROLL_DELAY_INTERVAL = "MMJWorkSettingsAutoScrollDelayInterval";
	public static final String KEY_AUTO_SCROLL_REGION_WIDTH = "MMJWorkSettingsAutoScrollRegionWidth";

	// 選定方式
	public static final String VAL_CONVERSION_MODE_DEFAULT = "MMJImConversionModeDefault";
	public static final String VAL_CONVERSON_MODE_ONLY_RECOGNIZED = "MMJImConversionModeOnlyRecognizedText";
	// 漢字認識モード
	public static final String VAL_KANJI_RECOGNITION_MODE_DEFAULT = "MMJImKanjiRecognitionModeDefault"; 		// デフォルト
	public static final String VAL_KANJI_RECOGNITION_MODE_ONLY_LEARNED = "MMJImKanjiRecognitionModeOnlyLearned";	// 学習済みのみ
	public static final String VAL_KANJI_RECOGNITION_MODE_LEARNED_PRECEDE = "MMJImKanjiRecognitionModelLearnedPreced"; // 学習優先
	// 学年モード
	public static final String VAL_SCHOOL_YEAR_UNSCPECIFIED = "MMJImSchoolYearUnspecified";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY1 = "MMJImSchoolYearShogaku1";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY2 = "MMJImSchoolYearShogaku2";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY3 = "MMJImSchoolYearShogaku3";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY4 = "MMJImSchoolYearShogaku4";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY5 = "MMJImSchoolYearShogaku5";
	public static final String VAL_SCHOOL_YEAR_ELEMENTARY6 = "MMJImSchoolYearShogaku6";
	public static final String VAL_SCHOOL_YEAR_JUNIOR_HIGH = "MMJImSchoolYearChugaku";


	public static int string2conversionMode(String strMode)
	{
		// Null, DEFAULT and any unrecognised string all give 0; only ONLY_RECOGNIZED gives 1.
		int res = 0;

		if (strMode != null) {
			if (strMode.equals(VAL_CONVERSON_MODE_ONLY_RECOGNIZED)) {
				res = 1;
			}
		}
		return res;
	}
	public static int string2kanjiRecognitionMode(String strMode)
	{
		// DEFAULT, null and unknown strings give 0, ONLY_LEARNED gives 1 and LEARNED_PRECEDE gives
		// 2.
		int res = 0;

		if (strMode != null) {
			if (strMode.equals(VAL_KANJI_RECOGNITION_MODE_ONLY_LEARNED)) {
				res = 1;
			} else if (strMode.equals(VAL_KANJI_RECOGNITION_MODE_LEARNED_PRECEDE)) {
				res = 2;
			}
		}
		return res;
	}
	public static int string2schoolYear(String strYear)
	{
		// Elementary grades 1 to 6 map to codes 1 to 6 and junior high maps to 7; for example
		// "MMJImSchoolYearShogaku3" gives 3.
		int res = 0;

		if (strYear != null) {
			if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY1)) {
				res = 1;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY2)) {
				res = 2;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY3)) {
				res = 3;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY4)) {
				res = 4;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY5)) {
				res = 5;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_ELEMENTARY6)) {
				res = 6;
			} else if (strYear.equals(VAL_SCHOOL_YEAR_JUNIOR_HIGH)) {
				res = 7;
			}
		}
		return res;
	}

	/**
	 * Mode 1 gives ONLY_RECOGNIZED; any other code gives DEFAULT, which string2conversionMode reads
	 * back as 0.
	 */
	public static String conversinMode2string(int mode)
	{
		return (mode == 1) ? VAL_CONVERSON_MODE_ONLY_RECOGNIZED : VAL_CONVERSION_MODE_DEFAULT;
	}
	public static String kanjiRecognitionMode2string(int mode)
	{
		// Codes other than 1 and 2, such as 0, -1 or 5, keep the default; 2 gives LEARNED_PRECEDE,
		// which string2kanjiRecognitionMode reads back as 2.
		String res = VAL_KANJI_RECOGNITION_MODE_DEFAULT;

		switch (mode) {
		case 1:
			res = VAL_KANJI_RECOGNITION_MODE_ONLY_LEARNED;
			break;
		case 2:
			res = VAL_KANJI_RECOGNITION_MODE_LEARNED_PRECEDE;
			break;
		}
		return res;
	}
	public static String schoolYear2string(int schoolYear)
	{
		// Codes outside 1 to 7 keep the unspecified value; for example 9 gives unspecified, which
		// string2schoolYear reads back as 0, not 9.
		String res = VAL_SCHOOL_YEAR_UNSCPECIFIED;

		switch (schoolYear) {
		case 1:
			res = VAL_SCHOOL_YEAR_ELEMENTARY1;
			break;
		case 2:
			res = VAL_SCHOOL_YEAR_ELEMENTARY2;
			break;
		case 3:
			res = VAL_SCHOOL_YEAR_ELEMENTARY3;
			break;
		case 4:
			res = VAL_SCHOOL_YEAR_ELEMENTARY4;
			break;
		case 5:
			res = VAL_SCHOOL_YEAR_ELEMENTARY5;
			break;
		case 6:
			res = VAL_SCHOOL_YEAR_ELEMENTARY6;
			break;
		case 7:
			res = VAL_SCHOOL_YEAR_JUNIOR_HIGH;
			break;
		}
		return res;
	}
}
