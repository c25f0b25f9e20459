/*
 * Holds a note's document-level settings in public fields and copies them to and from the settings
 * stored under a model manager's root model. Each method sets up a SettingsManager on the root
 * model with the document settings factory, fetches the "MMJNtDocumentSettings" entry as
 * NtDocumentSettings, reads or writes it, then calls destroy on the manager. applyFromModelMgr
 * fills every field except hasRecordings, building a UnitStyles from the text-unit settings.
 * applyToModelMgr writes the fields back. Two static helpers read the stored settings directly:
 * one builds a title from the title rule, the other returns the share template map.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.model.UnitStyles;

import java.util.Date;
import java.util.Map;

/**
 * ノートの設定データ。
 *
 */
public class NtNoteTemplateSettings {

	/* 設定データ */

	public String titleRule;
	public String header;
	public String footer;
	public boolean hasFrontCover;
	public boolean noFrontCoverOnPrinting;
	/**
	 * Stored inverted: both apply methods negate the "use system text settings" flag, so true here
	 * means the note's own text settings apply.
	 */
	public boolean useNoteTextSettings;
	public Map<String, Object> shareTemplateDic;
	public UnitStyles textUnitStyles; // 「ノートのデフォルト設定」時に表示するTextUnitのスタイル属性
	/**
	 * Read and written through NtDocument, not through the settings object.
	 */
	public String passwordHash;
	/**
	 * Neither apply method reads or writes this field.
	 */
	public boolean hasRecordings;

	/**
	 * モデルマネージャーがもつノートの設定データで、自身のメンバーを上書きする。
	 */
	public void applyFromModelMgr(IModelManager modelMgr) {

		SettingsFactory factory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager sm = new SettingsManager();
		sm.init(modelMgr.getRootModel(), factory);
		NtDocumentSettings ns = (NtDocumentSettings) sm.getSettings("MMJNtDocumentSettings");

		this.titleRule = ns.getTitleRule();
		this.header = ns.getHeader();
		this.footer = ns.getFooter();
		this.hasFrontCover = ns.hasFrontCover();
		this.noFrontCoverOnPrinting = ns.getNoFrontCoverOnPrinting();
		this.useNoteTextSettings = !ns.getUseSystemTextSettings();
		this.shareTemplateDic = ns.getShareTemplateDic();

		    // When the stored string yields no color, opaque white is used.
		    Integer backgroundColor = DataUtil.createUIColorWithCSSColorString(ns.getTextUnitBackgroundColor());
		    if (backgroundColor == null) {
		        backgroundColor = Color.WHITE;
		    }
		    // The stored alpha is a fraction; it is scaled to 0–255 and capped at 255, e.g. 0.5
		    // gives round(127.5) = 128.
		    int backgroundColorAlpha = Math.round(Math.min(255.0f * ns.getTextUnitBackgroundColorAlpha(), 255.0f));
		    backgroundColor = ColorUtils.colorWithAlpha(backgroundColor, backgroundColorAlpha);

		UnitStyles textUnitStyles = new UnitStyles();
		textUnitStyles.fontFamilyName = ns.getTextUnitFontFamily();
		textUnitStyles.fontSize = ns.getTextUnitFontSize();
		Integer charColor = DataUtil.createUIColorWithCSSColorString(ns.getTextUnitFontColor());
		// Opaque black is the fallback when the font color string yields no color.
		textUnitStyles.charColor = (charColor != null) ? charColor: 0xFF000000;
		textUnitStyles.lineHeight = ns.getTextUnitLineHeight();
		textUnitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(ns.getTextUnitRuledLineStyle());
		textUnitStyles.bgColor = backgroundColor;
		        textUnitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(ns.getTextUnitBorderStyle());
		// Vertical writing is copied only when the feature flag is on; otherwise the UnitStyles
		// default stays.
		if (ModelInfo.isTextVerticalWritingEnabled) {
		textUnitStyles.verticalWriting = ns.getTextUnitVerticalWriting();
		}
		this.textUnitStyles = textUnitStyles;
		this.passwordHash = NtDocument.getPasswordHash(modelMgr);

		sm.destroy();
	}



	/**
	 * ノートの設定をモデルマネージャーmodelMgrの所有するデータへ反映する。
	 */
	public void applyToModelMgr(IModelManager modelMgr) {

		SettingsFactory factory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager sm = new SettingsManager();
		sm.init(modelMgr.getRootModel(), factory);
		NtDocumentSettings ns = (NtDocumentSettings) sm.getSettings("MMJNtDocumentSettings");

		ns.setTitleRule(this.titleRule);
		ns.setHeader(this.header);
		ns.setFooter(this.footer);
		ns.setFrontCover(this.hasFrontCover);
		ns.setNoFrontCoverOnPrinting(this.noFrontCoverOnPrinting);
		ns.setUseSystemTextSettings(!this.useNoteTextSettings);
		ns.setShareTemplateDic(this.shareTemplateDic);

		// textUnitStyles must be non-null here. A null member leaves the stored value unchanged,
		// so a partly filled UnitStyles updates only the attributes it sets.
		if (this.textUnitStyles.fontFamilyName != null) {
			ns.setTextUnitFontFamily(this.textUnitStyles.fontFamilyName);
		}
		if (this.textUnitStyles.fontSize != null)  {
			ns.setTextUnitFontSize(this.textUnitStyles.fontSize);
		}
		if (this.textUnitStyles.charColor != null) {
			ns.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(this.textUnitStyles.charColor));
		}
		if (this.textUnitStyles.lineHeight != null) {
			ns.setTextUnitLineHeight(this.textUnitStyles.lineHeight);
		}
		if (this.textUnitStyles.ruledLineStyle != null) {
			ns.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(this.textUnitStyles.ruledLineStyle));
		}
		if (this.textUnitStyles.bgColor != null) {
		    int backgroundColor = this.textUnitStyles.bgColor;
		    String backgroundColorString = DataUtil.createCSSColorStringFromUIColor(backgroundColor);
		    // Alpha is stored separately as a fraction, e.g. an alpha byte of 128 becomes about
		    // 0.502.
		    float backgroundColorAlpha = Color.alpha(backgroundColor) / 255.0f;
		    ns.setTextUnitBackgroundColor(backgroundColorString);
		    ns.setTextUnitBackgroundColorAlpha(backgroundColorAlpha);
		}
		if (this.textUnitStyles.unitBorderStyle != null) {
		    ns.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(this.textUnitStyles.unitBorderStyle));
		}
		if (ModelInfo.isTextVerticalWritingEnabled) {
		    if (this.textUnitStyles.verticalWriting != null) ns.setTextUnitVerticalWriting(this.textUnitStyles.verticalWriting);
		}

		// Written even when passwordHash is null, unlike the style members above.
		NtDocument.setPasswordHash(this.passwordHash, modelMgr);

		sm.destroy();
	}

	/**
	 * Returns null when there is no title rule or the rule is empty after substitution; otherwise
	 * returns NtDocument.getValidDocumentTitle applied to the substituted text with "-".
	 */
	public static String formatTitle(IModelManager modelMgr, Date nowDate) {

		SettingsFactory factory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager sm = new SettingsManager();
		sm.init(modelMgr.getRootModel(), factory);
		NtDocumentSettings ns = (NtDocumentSettings) sm.getSettings("MMJNtDocumentSettings");

		String titleRule = ns.getTitleRule();

		// The rule is copied out first, so the manager is released before any formatting.
		sm.destroy();

		if(titleRule == null)
			return null;

		String theDate = "";
		String theTime = "";

		// With a null date, %D and %T are replaced by empty strings, so a rule of just "%D" yields
		// an empty title and null is returned.
		if(nowDate != null) {
				// now を日付部分と時間部分に分けてフォーマットする
	            Context context = CmUtils.getApplicationContext();

				// 日付をフォーマットする
				java.text.DateFormat df = DateFormat.getDateFormat(context);
				// Android's DateFormat gives the date and time formats for the application
				// context.
				theDate = df.format(nowDate);

				java.text.DateFormat tf = DateFormat.getTimeFormat(context);
				theTime = tf.format(nowDate);
		}
		// Each %D and %T is replaced, e.g. a rule of "Memo %T" becomes "Memo " followed by the
		// formatted time.
		String title = titleRule.replace("%D", theDate).replace("%T", theTime);
		String resultTitle = null;
		if(title.length() > 0){
			resultTitle = NtDocument.getValidDocumentTitle(title, "-");
		}

		return resultTitle;
	}


	/**
	 * Reads only the share template map, without filling a settings object.
	 */
	public static Map<String, Object> shareTemplateDicFromModelMgr(IModelManager modelMgr) {
		SettingsFactory factory = NtFactoryMaps.createDocumentSettingsFactory();
		SettingsManager sm = new SettingsManager();
		sm.init(modelMgr.getRootModel(), factory);
		NtDocumentSettings ns = (NtDocumentSettings) sm.getSettings("MMJNtDocumentSettings");

		Map<String, Object> templateDic = ns.getShareTemplateDic();

		sm.destroy();

		return templateDic;
	}

}
