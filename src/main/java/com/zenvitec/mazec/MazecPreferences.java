/*
 * Holds the input method's settings in memory and mirrors them to the default SharedPreferences of
 * a Context. Each tracked setter stores a changed value, sets that setting's dirty bit in flags_,
 * and calls save() unless a transaction is open. save writes only the tracked keys whose bits are
 * set, writes the public pen, layout, candidate and vendor- or tablet-specific fields on every
 * write, then commits and clears the dirty bits. load() reads every key back and clears the bits,
 * and doTransaction postpones saving until the outermost callback returns.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvitec.mazec.stroke.StrokeConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MazecPreferences {
	/**
	 * Callback for doTransaction; setters called on the given instance only mark dirty bits, and
	 * the single write happens when the outermost transaction ends.
	 */
	public interface Transactional {
		void doInTransaction(MazecPreferences prefs);
	}

	/**
	 * Values accepted by setConversionMode; the setter ignores any other value, but load() takes
	 * whatever integer is stored under "conversion_mode".
	 */
	public static final int CONVERSION_MODE_DEFAULT = 0;
	public static final int CONVERSION_MODE_ONLY_RECOGNIZED = 1;
	/**
	 * Values accepted by setKanjiRecognitionMode; as with the conversion mode, load() does not
	 * check the stored integer against these.
	 */
	public static final int KANJI_RECOGNITION_MODE_DEFAULT = 0;
	public static final int KANJI_RECOGNITION_MODE_ONLY_LEARNED = 1;
	public static final int KANJI_RECOGNITION_MODE_LEARNED_PRECEDE = 2;
	/**
	 * setSchoolYear accepts only the eight values 0 through 7 below.
	 */
	public static final int SCHOOL_YEAR_UNSCPECIFIED	= 0;
	public static final int SCHOOL_YEAR_ELEMENTARY1	= 1;
	public static final int SCHOOL_YEAR_ELEMENTARY2	= 2;
	public static final int SCHOOL_YEAR_ELEMENTARY3	= 3;
	public static final int SCHOOL_YEAR_ELEMENTARY4	= 4;
	public static final int SCHOOL_YEAR_ELEMENTARY5	= 5;
	public static final int SCHOOL_YEAR_ELEMENTARY6	= 6;
	public static final int SCHOOL_YEAR_JUNIOR_HIGH	= 7;
	/**
	 * Stays null with the no-argument constructor, in which case load() and save() do nothing and
	 * settings live only in memory; save(SharedPreferences) still works.
	 */
	private Context ctx_ = null;
	/**
	 * Bits 0 to 27 are dirty flags, one per tracked setting, and bit 28 marks an open transaction.
	 */
	private long flags_ = 0;
	/**
	 * Each dirty bit is paired with one field and one key in save(SharedPreferences); bits 6, 7,
	 * 11, 14, 15, 18 and 19 have no setting.
	 */
	private static final long FLAG_DIRTY_INPUT_MODE = (1L << 0);
	private static final long FLAG_DIRTY_INPUT_LANG = (1L << 1);
	private static final long FLAG_DIRTY_FILTER = (1L << 2);
	private static final long FLAG_DIRTY_WORD_SPACING = (1L << 3);
	private static final long FLAG_DIRTY_AUTO_COMMIT = (1L << 4);
	private static final long FLAG_DIRTY_AUTO_COMMIT_DELAY = (1L << 5);
	private static final long FLAG_DIRTY_AUTO_SCROLL = (1L << 8);
	private static final long FLAG_DIRTY_AUTO_SCROLL_DELAY = (1L << 9);
	private static final long FLAG_DIRTY_AUTO_SCROLL_AREA = (1L << 10);
	private static final long FLAG_DIRTY_JP_SPACE = (1L << 12);
	private static final long FLAG_DIRTY_HEIGHT_RANK = (1L << 13);
	private static final long FLAG_DIRTY_LEARNING_CONVERSION = (1L << 16);
	private static final long FLAG_DIRTY_LEARNING_RECOGNITION = (1L << 17);
	private static final long FLAG_DIRTY_CONVERSION_MODE = (1L << 20);
	private static final long FLAG_DIRTY_KANJI_RECOGNITION_MODE = (1L << 21);
	private static final long FLAG_DIRTY_SCHOOL_YEAR = (1L << 22);
	// 下位28ビットすべて
	private static final long FLAG_DIRTY_ALL = 0x0FFFFFFFL;
	/**
	 * Placed just above the dirty mask so that setting or clearing dirty bits never touches it.
	 */
	private static final long FLAG_IN_TRANSACTION = (1L << 28);
	
	/**
	 * Initial values double as load() fallbacks, so they apply whenever a key has never been
	 * stored.
	 */
	private int inputMode_ = 2;
	/**
	 * Has no dirty bit and no key, so it is never loaded or saved.
	 */
	private int inputModeInReedit_ = 2;
	private String inputLang_ = MazecConfig.DEFAULT_LANG;
	/**
	 * Maps a language tag to a filter code and is persisted as one "tag:code,tag:code" string
	 * under "selected_filters".
	 */
	private Map<String, Integer> filters_ = new HashMap<String, Integer>();
	private float wordSpacingCoef_ = 0.4F;
	private boolean autoCommitEnabled_ = false;
	private int autoCommitDelay_ = 1000;
	private boolean autoScrollEnabled_ = true;
	private int autoScrollDelay_ = 500;
	private int autoScrollAreaWidth_ = 26;
	private int jpDefaultSpace_ = 0;
	private int mazecHeightRank_ = 4;
	private boolean learnConversionEnabled_ = true;
	private boolean learnRecognitionEnabled_ = true;
	private int conversionMode_ = CONVERSION_MODE_DEFAULT;
	private int kanjiRecognitionMode_ = KANJI_RECOGNITION_MODE_DEFAULT;
	private int schoolYear_ = SCHOOL_YEAR_UNSCPECIFIED;
	
	//----------------------------------------------------------------------
	//ペンの設定
	public int lineWidthType = 0; //初期化ペン幅
	/**
	 * The public fields from here down have no dirty bits; save writes those it handles only when
	 * at least one tracked setting is dirty, so changing only them persists nothing until such a
	 * save.
	 */
	public int lineColor = StrokeConstants.DEFAULT_STROKE_COLOR; //初期化ペン色
	
	//----------------------------------------------------------------------
	// フリック入力のボタン配置の設定
	public boolean fullscreenEnabled      = false;         // フリック入力パッドキーボード表示の配置
	public int     useButtonType          = 1;             // フリック入力パッドキーボードのタイプ
	
	public boolean dispFilterList = false;                 // フリック入力パッドキーボードの項目表示制御
	public boolean dispColorList  = false;                 // フリック入力パッドキーボードの項目表示制御
	public boolean dispWidthList  = false;                 // フリック入力パッドキーボードの項目表示制御
	/**
	 * Starts true only for the SAMSUNG vendor build; load and save touch it only when the device
	 * type is TABLET.
	 */
	public boolean isHigherHwPanel = (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG); // フリック入力パッドキーボードの貼りつく場所を判断
	public boolean isBaselineUp    = false;                // filter ベースライン位置の移動
	
	//----------------------------------------------------------------------
	// 変換候補の表示
	public boolean showCnvCandidates = true;
	
	//----------------------------------------------------------------------
	// 広告表示設定
	public boolean showAdvertisement = true;
	
	/**
	 * These three fields are not read or written by load or save.
	 */
	public String mazecSettingPassword = "";
	
	public boolean isAutoLearningEnabled = true;
	public boolean isPrevNextKeysEnabled = false;
	
	//----------------------------------------------------------------------
	// コンストラクタ
	public MazecPreferences() {
	}

	/**
	 * The Context given here is the one load() and save() use; importFrom can read from a
	 * different one.
	 */
	public MazecPreferences(Context ctx) {
		ctx_ = ctx;
	}

	public int getInputMode() {
		return inputMode_;
	}

	public void setInputMode(int inputMode) {
		setInputMode(inputMode, true);
	}

	/**
	 * With doSave false the new value is kept in memory without a dirty bit. For example,
	 * setInputMode(3, false) followed by setInputMode(3) returns early on the second call, so 3 is
	 * not written by that call.
	 */
	public void setInputMode(int inputMode, boolean doSave) {
		if (inputMode_ == inputMode) {
			return;
		}
		inputMode_ = inputMode;
		if (!doSave) {
			return;
		}
		flags_ |= FLAG_DIRTY_INPUT_MODE;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getInputModeInReedit() {
		return inputModeInReedit_;
	}

	/**
	 * Has no equality check, no dirty bit and no save.
	 */
	public void setInputModeInReedit(int inputModeInReedit) {
		inputModeInReedit_ = inputModeInReedit;
	}

	public String getInputLanguage() {
		return inputLang_;
	}

	/**
	 * The reference check covers both-null and same-instance cases, and equals then handles equal
	 * distinct strings; null can be stored here, though load() replaces a null read with
	 * MazecConfig.DEFAULT_LANG.
	 */
	public void setInputLanguage(String inputLang) {
		if (inputLang_ == inputLang) {
			return;
		}
		if (inputLang_ != null && inputLang != null
				&& inputLang_.equals(inputLang)) {
			return;
		}
		inputLang_ = inputLang;
		flags_ |= FLAG_DIRTY_INPUT_LANG;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	/**
	 * The view wraps the current map, so it shows later setFilter puts, but after setFilters
	 * replaces the map an earlier view keeps showing the old one.
	 */
	public Map<String, Integer> getFilters() {
		// 外部から変更できないようにする
		return Collections.unmodifiableMap(filters_);
	}

	/**
	 * Always marks the filters dirty, even when the new map equals the current one, and the copy
	 * keeps later changes to the caller's map out.
	 */
	public void setFilters(Map<String, Integer> filters) {
		// カレントMapはコピーする
		filters_ = new HashMap<String, Integer>(filters);
		flags_ |= FLAG_DIRTY_FILTER;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	/**
	 * Returns 0 for a missing tag, so a missing tag and a stored 0 look the same to callers.
	 */
	public int getFilter(String langTag) {
		if (filters_.containsKey(langTag)) {
			return (int) filters_.get(langTag);
		}
		return 0;
	}

	public void setFilter(String langTag, int filter) {
		setFilter(langTag, filter, true);
	}

	/**
	 * Because getFilter reports 0 for an absent tag, setFilter("ja-JP", 0) on a map without
	 * "ja-JP" returns early and adds no entry.
	 */
	public void setFilter(String langTag, int filter, boolean doSave) {
		if (getFilter(langTag) == filter) {
			return;
		}
		filters_.put(langTag, filter);
		if (!doSave) {
			return;
		}
		flags_ |= FLAG_DIRTY_FILTER;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public float getWordSpacingCoefficient() {
		return wordSpacingCoef_;
	}

	public void setWordSpacingCoefficient(float coef) {
		if (wordSpacingCoef_ == coef) {
			return;
		}
		wordSpacingCoef_ = coef;
		flags_ |= FLAG_DIRTY_WORD_SPACING;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public boolean isAutoCommitEnabled() {
		return autoCommitEnabled_;
	}

	public void setAutoCommitEnabled(boolean enabled) {
		setAutoCommitEnabled(enabled, true);
	}

	public void setAutoCommitEnabled(boolean enabled, boolean doSave) {
		if (autoCommitEnabled_ == enabled) {
			return;
		}
		autoCommitEnabled_ = enabled;
		if (!doSave) {
			return;
		}
		flags_ |= FLAG_DIRTY_AUTO_COMMIT;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getAutoCommitDelay() {
		return autoCommitDelay_;
	}

	public void setAutoCommitDelay(int delay) {
		setAutoCommitDelay(delay, true);
	}

	public void setAutoCommitDelay(int delay, boolean doSave) {
		if (autoCommitDelay_ == delay) {
			return;
		}
		autoCommitDelay_ = delay;
		if (!doSave) {
			return;
		}
		flags_ |= FLAG_DIRTY_AUTO_COMMIT_DELAY;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public boolean isAutoScrollEnabled() {
		return autoScrollEnabled_;
	}

	public void setAutoScrollEnabled(boolean enabled) {
		if (autoScrollEnabled_ == enabled) {
			return;
		}
		autoScrollEnabled_ = enabled;
		flags_ |= FLAG_DIRTY_AUTO_SCROLL;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getAutoScrollDelay() {
		return autoScrollDelay_;
	}

	public void setAutoScrollDelay(int delay) {
		if (autoScrollDelay_ == delay) {
			return;
		}
		autoScrollDelay_ = delay;
		flags_ |= FLAG_DIRTY_AUTO_SCROLL_DELAY;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getAutoScrollAreaWidth() {
		return autoScrollAreaWidth_;
	}

	public void setAutoScrollAreaWidth(int width) {
		if (autoScrollAreaWidth_ == width) {
			return;
		}
		autoScrollAreaWidth_ = width;
		flags_ |= FLAG_DIRTY_AUTO_SCROLL_AREA;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getJpDefaultSpace() {
		return jpDefaultSpace_;
	}

	/**
	 * Only 0 and 1 are accepted; any other value returns without changing the field or marking it
	 * dirty.
	 */
	public void setJpDefaultSpace(int jpSpace) {
		if (jpDefaultSpace_ == jpSpace) {
			return;
		}
		switch (jpSpace) {
		case 0:
		case 1:
			jpDefaultSpace_ = jpSpace;
			break;
		default:
			return;
		}
		flags_ |= FLAG_DIRTY_JP_SPACE;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getMazecHeightRank() {
		return mazecHeightRank_;
	}

	/**
	 * Only ranks 2, 4 and 6 are accepted; any other value, such as 3, is ignored.
	 */
	public void setMazecHeightRank(int rank) {
		if (mazecHeightRank_ == rank) {
			return;
		}
		switch (rank) {
		case 2:
		case 4:
		case 6:
			mazecHeightRank_ = rank;
			break;
		default:
			return;
		}
		flags_ |= FLAG_DIRTY_HEIGHT_RANK;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public boolean isLearnConversionEnabled() {
		return learnConversionEnabled_;
	}

	public void setLearnConversionEnabled(boolean enabled) {
		if (learnConversionEnabled_ == enabled) {
			return;
		}
		learnConversionEnabled_ = enabled;
		flags_ |= FLAG_DIRTY_LEARNING_CONVERSION;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public boolean isLearnRecognitionEnabled() {
		return learnRecognitionEnabled_;
	}

	public void setLearnRecognitionEnabled(boolean enabled) {
		if (learnRecognitionEnabled_ == enabled) {
			return;
		}
		learnRecognitionEnabled_ = enabled;
		flags_ |= FLAG_DIRTY_LEARNING_RECOGNITION;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getConversionMode() {
		return conversionMode_;
	}

	public void setConversionMode(int conversionMode) {
		if (conversionMode_ == conversionMode) {
			return;
		}
		switch (conversionMode) {
		case CONVERSION_MODE_DEFAULT:
		case CONVERSION_MODE_ONLY_RECOGNIZED:
			conversionMode_ = conversionMode;
			break;
		default:
			return;
		}
		flags_ |= FLAG_DIRTY_CONVERSION_MODE;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public int getKanjiRecognitionMode() {
		return kanjiRecognitionMode_;
	}

	public void setKanjiRecognitionMode(int kanjiRecognitionMode) {
		if (kanjiRecognitionMode_ == kanjiRecognitionMode) {
			return;
		}
		switch (kanjiRecognitionMode) {
		case KANJI_RECOGNITION_MODE_DEFAULT:
		case KANJI_RECOGNITION_MODE_ONLY_LEARNED:
		case KANJI_RECOGNITION_MODE_LEARNED_PRECEDE:
			kanjiRecognitionMode_ = kanjiRecognitionMode;
			break;
		default:
			return;
		}
		flags_ |= FLAG_DIRTY_KANJI_RECOGNITION_MODE;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}
	
	public int getSchoolYear() {
		return schoolYear_;
	}
	
	public void setSchoolYear(int yearValue) {
		if (schoolYear_ == yearValue) {
			return;
		}
		switch (yearValue) {
		case SCHOOL_YEAR_UNSCPECIFIED :
		case SCHOOL_YEAR_ELEMENTARY1 :
		case SCHOOL_YEAR_ELEMENTARY2 :
		case SCHOOL_YEAR_ELEMENTARY3 :
		case SCHOOL_YEAR_ELEMENTARY4 :
		case SCHOOL_YEAR_ELEMENTARY5 :
		case SCHOOL_YEAR_ELEMENTARY6 :
		case SCHOOL_YEAR_JUNIOR_HIGH :
			schoolYear_ = yearValue;
			break;
		default:
			return;
		}
		flags_ |= FLAG_DIRTY_SCHOOL_YEAR;
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		save();
	}

	public void load() {
		load(ctx_);
	}
	/**
	 * Each getter falls back to the field's current value, except jp_default_space and
	 * mazec_height_rank, which fall back to fixed "0" and "4". Those two and
	 * auto_scroll_area_width are stored as strings, so Integer.parseInt throws out of load if one
	 * holds non-numeric text.
	 */
	protected void load(Context ctx) {
		if (ctx == null) {
			return;
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		inputMode_ = prefs.getInt("input_mode", inputMode_);
		inputLang_ = prefs.getString("input_language", inputLang_);
		if (inputLang_ == null) {
			inputLang_ = MazecConfig.DEFAULT_LANG;
		}
		// Replaces the map as a whole, so tags kept in memory but missing from storage are
		// dropped.
		filters_ = loadFilters(prefs);
		wordSpacingCoef_ = prefs.getFloat("wordspacing_coef",
				wordSpacingCoef_);
		autoCommitEnabled_ = prefs
				.getBoolean("auto_commit_enabled", autoCommitEnabled_);
		autoCommitDelay_ = prefs.getInt("auto_commit_delay",
				autoCommitDelay_);
		autoScrollEnabled_ = prefs.getBoolean("auto_scroll_enabled",
				autoScrollEnabled_);
		autoScrollDelay_ = prefs.getInt("auto_scroll_delay",
				autoScrollDelay_);
		autoScrollAreaWidth_ = Integer.parseInt(prefs.getString(
				"auto_scroll_area_width", Integer.toString(autoScrollAreaWidth_)));
		jpDefaultSpace_ = Integer.parseInt(prefs.getString(
				"jp_default_space",
				Integer.toString(0)));
		mazecHeightRank_ = Integer.parseInt(prefs.getString(
				"mazec_height_rank", Integer.toString(4)));
		learnConversionEnabled_ = prefs.getBoolean(
				"learn_conversion_enabled", learnConversionEnabled_);
		learnRecognitionEnabled_ = prefs.getBoolean(
				"learn_recognition_enabled", learnRecognitionEnabled_);

		// ペンの設定
		lineWidthType = prefs.getInt("selected_lwt", lineWidthType);
		lineColor = prefs.getInt("selected_color", lineColor);
		
		// フリック入力のボタン配置の設定
		fullscreenEnabled = prefs.getBoolean("fullscreen_enabled", fullscreenEnabled);
		
		// ボタンの設定は無効
		useButtonType  = 1;
		
		// 変換候補の表示
		showCnvCandidates = prefs.getBoolean("show_cnv_candidates", showCnvCandidates);
		
		// フリック入力のボタン配置の設定（※タブレットのみ）
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			// Read only on tablet builds, so on other builds these keep their initial values.
			dispFilterList = prefs.getBoolean("is_disp_filter_list", dispFilterList);
			dispColorList  = prefs.getBoolean("is_disp_color_list",  dispColorList);
			dispWidthList  = prefs.getBoolean("is_disp_width_list",  dispWidthList);
			isHigherHwPanel = prefs.getBoolean("is_higher_hw_panel", isHigherHwPanel);
			isBaselineUp    = prefs.getBoolean("is_baseline_up",    isBaselineUp);
		}
		
		// 広告表示設定
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			showAdvertisement = prefs.getBoolean("is_show_advertisement", showAdvertisement);
		}
		
		// Read without range checks, unlike the setters, so any stored integer is taken as is.
		conversionMode_ = prefs.getInt("conversion_mode",
				conversionMode_);
		kanjiRecognitionMode_ = prefs.getInt("kanji_recognition_mode",
				kanjiRecognitionMode_);
		schoolYear_ = prefs.getInt("school_year", schoolYear_);
		
		// Clearing the dirty bits keeps a later save from writing back values that were just read.
		flags_ &= ~FLAG_DIRTY_ALL;
	}

	/**
	 * Does nothing without a Context, and dirty bits then stay set.
	 */
	public void save() {
		if (ctx_ != null) {
			save(PreferenceManager.getDefaultSharedPreferences(ctx_));
		}
	}

	/**
	 * Returns inside a transaction so doTransaction can write once at the end, and returns when
	 * nothing is dirty, so untracked public fields alone never cause a write.
	 */
	public void save(SharedPreferences prefs) {
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			return;
		}
		if ((flags_ & FLAG_DIRTY_ALL) == 0) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		// Order of puts does not matter, since all of them go out in one commit below.
		if ((flags_ & FLAG_DIRTY_INPUT_MODE) != 0) {
			editor.putInt("input_mode", inputMode_);
		}
		if ((flags_ & FLAG_DIRTY_FILTER) != 0) {
			saveFilters(filters_, editor);
		}
		if ((flags_ & FLAG_DIRTY_INPUT_LANG) != 0) {
			editor.putString("input_language", inputLang_);
		}
		if ((flags_ & FLAG_DIRTY_WORD_SPACING) != 0) {
			editor.putFloat("wordspacing_coef", wordSpacingCoef_);
		}
		if ((flags_ & FLAG_DIRTY_AUTO_COMMIT) != 0) {
			editor.putBoolean("auto_commit_enabled", autoCommitEnabled_);
		}
		if ((flags_ & FLAG_DIRTY_AUTO_COMMIT_DELAY) != 0) {
			editor.putInt("auto_commit_delay", autoCommitDelay_);
		}
		if ((flags_ & FLAG_DIRTY_AUTO_SCROLL) != 0) {
			editor.putBoolean("auto_scroll_enabled", autoScrollEnabled_);
		}
		if ((flags_ & FLAG_DIRTY_AUTO_SCROLL_DELAY) != 0) {
			editor.putInt("auto_scroll_delay", autoScrollDelay_);
		}
		if ((flags_ & FLAG_DIRTY_AUTO_SCROLL_AREA) != 0) {
			editor.putString("auto_scroll_area_width",
					Integer.toString(autoScrollAreaWidth_));
		}
		if ((flags_ & FLAG_DIRTY_JP_SPACE) != 0) {
			editor.putString("jp_default_space", Integer.toString(jpDefaultSpace_));
		}
		if ((flags_ & FLAG_DIRTY_HEIGHT_RANK) != 0) {
			editor.putString("mazec_height_rank", Integer.toString(mazecHeightRank_));
		}
		if ((flags_ & FLAG_DIRTY_LEARNING_CONVERSION) != 0) {
			editor.putBoolean("learn_conversion_enabled",
					learnConversionEnabled_);
		}
		if ((flags_ & FLAG_DIRTY_LEARNING_RECOGNITION) != 0) {
			editor.putBoolean("learn_recognition_enabled",
					learnRecognitionEnabled_);
		}

		// ペンの設定
		editor.putInt("selected_lwt", lineWidthType);
		editor.putInt("selected_color", lineColor);
		
		// フリック入力のボタン配置の設定
		editor.putBoolean("fullscreen_enabled", fullscreenEnabled);
		
		// 変換候補の表示
		editor.putBoolean("show_cnv_candidates", showCnvCandidates);
		
		// フリック入力のボタン配置の設定（※タブレットのみ）
		if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
			editor.putBoolean("is_disp_filter_list", dispFilterList);
			editor.putBoolean("is_disp_color_list", dispColorList);
			editor.putBoolean("is_disp_width_list", dispWidthList);
			editor.putBoolean("is_higher_hw_panel", isHigherHwPanel);
			editor.putBoolean("is_baseline_up", isBaselineUp);
		}
		
		// 広告表示設定
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			editor.putBoolean("is_show_advertisement", showAdvertisement);
		}
		
		if ( (flags_ & FLAG_DIRTY_CONVERSION_MODE) != 0) {
			editor.putInt("conversion_mode", conversionMode_);
		}
		if ( (flags_ & FLAG_DIRTY_KANJI_RECOGNITION_MODE) != 0) {
			editor.putInt("kanji_recognition_mode", kanjiRecognitionMode_);
		}
		if ( (flags_ & FLAG_DIRTY_SCHOOL_YEAR) != 0) {
			editor.putInt("school_year", schoolYear_);
		}
		
		// commit writes synchronously, and the dirty bits are cleared right after it.
		editor.commit();
		flags_ &= ~FLAG_DIRTY_ALL;
	}

	/**
	 * Parses "ja-JP:0,kr:100" into {ja-JP=0, kr=100}. An item without exactly one colon, such as
	 * "x" or "a:b:c", is skipped, and "kr:abc" is logged and skipped. A repeated tag keeps its
	 * last value, and a missing key gives an empty map.
	 */
	protected static Map<String, Integer> loadFilters(SharedPreferences prefs) {
		final Map<String, Integer> mapFilters = new HashMap<String, Integer>();
		final String prefFilters = prefs.getString("selected_filters",
				null);
		if (prefFilters == null) {
			return mapFilters;
		}
		final String[] items = prefFilters.split(",");
		for (int i = 0; i < items.length; i++) {
			final String item = items[i];
			final String[] pair = item.split(":");
			if (pair.length != 2) {
				continue;
			}
			try {
				mapFilters.put(pair[0], Integer.valueOf(pair[1]));
			} catch (NumberFormatException e) {
				Log.e("Mazec", String.format(
						"Failed to parse filter preference %s %s", prefFilters,
						e.getMessage()));
			}
		}
		return mapFilters;
	}

	// "language:font_code"をつなげて保存。複数の場合は,で区切る。ex)"ja-JP:0,kr:100,vn:101"
	// 空の場合は削除する。
	protected static void saveFilters(Map<String, Integer> mapFilters,
			SharedPreferences.Editor editor) {
		// Entries follow the HashMap iteration order, so the order of tags in the stored string is
		// not fixed. An empty map removes the key, which loadFilters then reads back as an empty
		// map.
		final StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, Integer> filter : mapFilters.entrySet()) {
			final String langTag = filter.getKey();
			final int font_code = filter.getValue();
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(langTag);
			builder.append(":");
			builder.append(String.valueOf(font_code));
		}
		if (builder.length() > 0) {
			editor.putString("selected_filters", builder.toString());
		} else {
			editor.remove("selected_filters");
		}
	}
	
	/**
	 * Reads every setting from ctxFrom into this object, marks all dirty, and writes them through
	 * ctx_. If ctxFrom is null, load returns early and the current values are written instead;
	 * inside a transaction the write waits for doTransaction to finish.
	 */
	public void importFrom(Context ctxFrom) {
		load(ctxFrom);
		flags_ |= FLAG_DIRTY_ALL;
		save();
	}
	
	/**
	 * A nested call just runs the callback, so only the outermost call clears the flag and saves.
	 * The finally block saves even when the callback throws. For example, setting the scroll delay
	 * to 300 and the area width to 30 inside one transaction gives a single commit with both keys.
	 */
	public void doTransaction(Transactional txable) {
		if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
			txable.doInTransaction(this);
			return;
		}
		flags_ |= FLAG_IN_TRANSACTION;
		try {
			txable.doInTransaction(this);
		} finally {
			flags_ &= ~FLAG_IN_TRANSACTION;
			if ((flags_ & FLAG_DIRTY_ALL) != 0) {
				save();
			}
		}
	}
}
