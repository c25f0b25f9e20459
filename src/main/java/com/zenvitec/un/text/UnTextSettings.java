/*
 * Holds the constants for text unit settings. These are a version number, a property name and a
 * model name, the property keys in ModelProp, and the font family names with the Japanese default.
 * ModelProp is an inner class that holds only compile-time string constants, so its keys are read
 * as UnTextSettings.ModelProp.NAME without any instance.
 */
package com.zenvitec.un.text;

public class UnTextSettings {

	//	XXX ユニットのバージョン。バージョンアップ時にはインクリメントする。
	public static final int VERSION = 1;
	public static final String PROP_NAME	= "textUnitSettings";
	public static final String MODEL_NAME	= "Settings";

	//	XXX	プロパティ名。
	public class ModelProp {
		//	XXX	テキストユニットの行の高さ
		public static final String TEXT_UNIT_LINE_HEIGHT	= "textUnitLineHeight";
		//	XXX	テキストユニットのフォントファミリー
		public static final String TEXT_UNIT_FONT_FAMILY	= "textUnitFontFamily";
		/**
		 * This is its own key beside TEXT_UNIT_FONT_FAMILY, so the two font family values are
		 * stored and read independently.
		 */
		public static final String TEXT_UNIT_FONT_FAMILY_FOR_G5	= "textUnitFontFamilyForG5";
		//	XXX	テキストユニットのフォントサイズ
		public static final String TEXT_UNIT_FONT_SIZE		= "textUnitFontSize";
		//	XXX	テキストユニットの罫線スタイル
		public static final String TEXT_UNIT_RULED_LINE_STYLE	= "textUnitRuledLineStyle";
		//	XXX	テキストユニットの枠線スタイル
		public static final String TEXT_UNIT_BORDER_STYLE		= "textUnitBorderStyle";
		//	XXX テキストユニットの背景色
		public static final String TEXT_UNIT_BACKGROUND_COLOR	= "textUnitBackgroundColor";
		//	XXX テキストユニットの背景色の透明度
		public static final String TEXT_UNIT_BACKGROUND_COLOR_ALPHA	= "textUnitBackgroundColorAlpha";
		//	XXX テキストユニットの前景色（フォントカラー）
		public static final String TEXT_UNIT_FONT_COLOR		= "textUnitFontColor";
		//	XXX	縦書き
		public static final String TEXT_UNIT_VERTICAL_WRITING	= "textUnitVerticalWriting";
	}

	//	XXX	フォントファミリー名
	// 教科書体
	public static final String FONTNAME_KYOKASHO			= "UDDigiKyokasho ProN";
	// ヒラギノセリフ
	public static final String FONTNAME_HIRAGINO_SERIF		= "Hiragino Mincho ProN";
	// MSP明朝
	public static final String FONTNAME_MSPMIN				= "MS PMincho";
	// デフォルトは教科書体
	public static final String FONTNAME_DEFAULT_JP			= FONTNAME_KYOKASHO;

}
