/*
 * Keeps one document's settings as properties on an IModel and reads most of them through
 * valueOrDefault, which falls back to a lazily built default map and writes that default into the
 * model on first read. buildInitModel seeds a new model with the version and every non-null
 * default. Text-unit appearance getters and setters forward to an NtTextUnitSettings built over
 * the same manager, type and model. The thumbnail lives in a nested model stored under the
 * thumbnail key, and among the setters here only setFrontCover notifies listeners registered on
 * onPropertyChangedEvent.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.IUnTextSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NtDocumentSettings extends Settings implements IUnTextSettings
{
    /**
     * Version stamped onto new models by buildInitModel.
     */
    public static final int MMJNT_MODELPROPVALUE_DOCSETTINGS_VERSION_LATEST = 1;
	
    // Model property
    public class ModelProp
    {
		/**
		 * THUMBNAIL names both the outer property holding the nested model and the blob property
		 * inside that nested model.
		 */
		public static final String THUMBNAIL_TYPE			= "thumbnailType";
		public static final String THUMBNAIL				= "thumbnail";
		
		public static final String HEADER					= "header";
		public static final String FOOTER					= "footer";
		public static final String TEXT_UNIT_USE_SYSTEM	    = "useSystemTextSettings";		// テキストユニットの設定をシステム設定に従う
		public static final String FRONT_COVER 				= "frontCover";                 // 表紙の有無
		public static final String NO_FRONT_COVER_ON_PRINTING = "noFrontCoverOnPrinting";   // 表紙の印刷に関する設定
		public static final String TITLERULE        		= "titleRule";
		public static final String SHARE_TEMPLATE_DIC       = "shareTemplateDic";
    }

	public static final String MODELTYPE = "MMJNtDocumentSettings";
	public static final String MODELTYPE_THUMBNAIL = "thumbnail";
	
	/**
	 * Stored in the model as its int, not as the enum; valueOf(int) maps back and throws
	 * IncompatibleClassChangeError for an int with no match, such as 2.
	 */
	public enum DocThumbnailType {
		Auto(0),
		User(1);
		
		private int _intValue;
		
		private DocThumbnailType(int intValue_) {
			_intValue = intValue_;
		}
		
		public int intValue() {
			return _intValue;
		}
		
		public static DocThumbnailType valueOf(int intValue_) {
			for(DocThumbnailType type : DocThumbnailType.values()) {
				if(type.intValue() == intValue_) {
					return type;
				}
			}
			throw new IncompatibleClassChangeError("cannot cast int to NtDocumentSettings.DocThumbnailType");
		}
		
	}
		
	private static Map<String, Object> _defaultValues;
	
	/**
	 * Built on the first call and then reused; titleRule and shareTemplateDic have no entry, so
	 * reads of them yield null until set.
	 */
	private static Map<String, Object> getDefaultValues() {
		if(_defaultValues == null) {
			
			_defaultValues = new HashMap<String, Object>(16) {{
				put(ModelProp.THUMBNAIL_TYPE, DocThumbnailType.Auto.intValue());
				// A null default is never copied into a model, so the thumbnail is absent until
				// setThumbnail runs.
				put(ModelProp.THUMBNAIL, null);
				
				put(ModelProp.HEADER, "");
				put(ModelProp.FOOTER, "");
				put(ModelProp.TEXT_UNIT_USE_SYSTEM, true);
				put(ModelProp.FRONT_COVER,                  false);
				put(ModelProp.NO_FRONT_COVER_ON_PRINTING,   false);
			}};
		}
		return _defaultValues;
	}
	
    public NtDocumentSettings(SettingsManager manager ,String modelType, IModel model) {
        super(manager ,modelType, model);
        // Shares the manager, type and model, so text-unit values land in the same model as the
        // rest.
        this._textUnitSettings = new NtTextUnitSettings(manager ,modelType, model);
        // Created here so onPropertyChanged can call isEmpty without a null check.
        this.onPropertyChangedEvent = new CmEventListener<String>();
    }
    
	/**
	 * Fills a missing property from the defaults and stores it, so the next read finds it in the
	 * model; for example, an absent header returns "" and writes "" to the model. Keys with no
	 * non-null default return null and write nothing.
	 */
	public Object valueOrDefault(final String attrName) {
		Object attrValue = getModel().getPropertyAsObject(attrName);
		if(attrValue == null) {
			attrValue = getDefaultValues().get(attrName);
			if(attrValue != null) {
				getModel().setPropertyWithObject(attrName, attrValue);
			}
			else {
				return null;
			}
		}
		return attrValue;
	}
	
	public static void buildInitModel(final IModel model) {
		// The version is set before the defaults are copied.
		model.setVersion(MMJNT_MODELPROPVALUE_DOCSETTINGS_VERSION_LATEST);
		
		Map<String, Object> defaultValues = getDefaultValues();
		Iterator<String> iterKey = defaultValues.keySet().iterator();
		while(iterKey.hasNext()) {
			String attrName = iterKey.next();
			Object attrValue = defaultValues.get(attrName);
			if(attrValue != null) {
				model.setPropertyWithObject(attrName, attrValue);
			}
		}
	}
    
    public void removeLocaleDependantSettings() {
        // Only text-unit settings are cleared; the header, footer and cover flags stay.
        this._textUnitSettings.removeLocaleDependantSettings();
    }
	
	public DocThumbnailType getThumbnailType() {
		// The stored value is unboxed as an Integer, so a value of another type fails the cast.
		return DocThumbnailType.valueOf((Integer)valueOrDefault(ModelProp.THUMBNAIL_TYPE));
	}
	
	public void setThumbnailType(final DocThumbnailType value) {
		// Stores the int, which getThumbnailType turns back into the enum through valueOf.
		getModel().setProperty(ModelProp.THUMBNAIL_TYPE, value.intValue());
	}
	
	// MARK: Document Settings - Thumbnail
	public Blob getThumbnail() {
		/*
		 modelにpropertyとしてThumbnailがあるか確認する。
		 プロパティが存在しなければnullを返す。
		 */
		IModel retModel = getModel().getPropertyAsModel(ModelProp.THUMBNAIL);
		if(retModel != null) {
			return retModel.getPropertyAsBlob(ModelProp.THUMBNAIL);
		}

		return null;
	}
	
	public void setThumbnail(final Blob value) {
		/*
		 modelにpropertyとしてThumbnailがあるか確認する。
		 プロパティが存在しなければ新型のmodelを作成、存在したらそのプロパティ（model）を返す。
		 valueを設定する。
		 */
		IModel thumbnailModel = getModel().getPropertyAsModel(ModelProp.THUMBNAIL);
		if(thumbnailModel == null) {
			// The new nested model is attached before the blob is set, so getThumbnail finds it on
			// later reads.
			thumbnailModel = getModel().getModelManager().newModel(MODELTYPE_THUMBNAIL);
			getModel().setProperty(ModelProp.THUMBNAIL, thumbnailModel);
		}

		thumbnailModel.setProperty(ModelProp.THUMBNAIL, value);
	}

	
	/**
	 * ヘッダー文字列。
	 */
	public String getHeader()
	{
		return (String)valueOrDefault(ModelProp.HEADER);
	}
	public void setHeader(final String value)
	{
		getModel().setProperty(ModelProp.HEADER, value);
	}
	
	/**
	 * フッター文字列。
	 */
	public String getFooter()
	{
		return (String)valueOrDefault(ModelProp.FOOTER);
	}
	public void setFooter(final String value)
	{
		getModel().setProperty(ModelProp.FOOTER, value);
	}
	
	
	/**
	 * システムのテキストユニットの設定を使う。
	 */
	public boolean isExistUseSystemTextSettings() {
		// Reads the raw property instead of going through valueOrDefault, so it reports absence
		// without writing the default.
		Object useSystemSetting = getModel().getPropertyAsObject(ModelProp.TEXT_UNIT_USE_SYSTEM);
		return (useSystemSetting != null);
	}
	public boolean getUseSystemTextSettings()
	{
		Object useSystemSetting = getModel().getPropertyAsObject(ModelProp.TEXT_UNIT_USE_SYSTEM);
		// Writing false first means valueOrDefault never applies the default true here: a model
		// lacking the key reads false, while one seeded by buildInitModel reads true.
		if (useSystemSetting == null) {
			getModel().setProperty(ModelProp.TEXT_UNIT_USE_SYSTEM, false);
		}
		
		return CmUtils.toBool(valueOrDefault(ModelProp.TEXT_UNIT_USE_SYSTEM));
	}
	public void setUseSystemTextSettings(final boolean value)
	{
		getModel().setProperty(ModelProp.TEXT_UNIT_USE_SYSTEM, value);
	}
	
	
	/**
	 * テキストユニットの既定行高。
	 */
	NtTextUnitSettings _textUnitSettings;
	public float getTextUnitLineHeight() {
		return this._textUnitSettings.getTextUnitLineHeight();
	}
	public void setTextUnitLineHeight(final float value)
	{
		 this._textUnitSettings.setTextUnitLineHeight(value);
	}
	
	/**
	 * テキストユニットの既定フォントファミリ。
	 */
	public String getTextUnitFontFamily()
	{
		return this._textUnitSettings.getTextUnitFontFamily();
	}
	public void setTextUnitFontFamily(final String value)
	{
		this._textUnitSettings.setTextUnitFontFamily(value);
	}
	
	/**
	 * テキストユニットの既定フォントサイズ。
	 */
	public float getTextUnitFontSize()
	{
		return this._textUnitSettings.getTextUnitFontSize();
	}
	public void setTextUnitFontSize(final float value)
	{
		this._textUnitSettings.setTextUnitFontSize(value);
	}
	
	/**
	 * テキストユニットの既定罫線スタイル。
	 */
	public String getTextUnitRuledLineStyle()
	{
		return this._textUnitSettings.getTextUnitRuledLineStyle();
	}
	public void setTextUnitRuledLineStyle(final String value)
	{
		this._textUnitSettings.setTextUnitRuledLineStyle(value);
	}
	
	/**
	 * テキストユニットの既定外枠スタイル。
	 */
	public String getTextUnitBorderStyle()
	{
		return this._textUnitSettings.getTextUnitBorderStyle();
	}
	public void setTextUnitBorderStyle(final String value)
	{
		this._textUnitSettings.setTextUnitBorderStyle(value);
	}
	
	/**
	 * テキストユニットの既定背景色。
	 */
	public String getTextUnitBackgroundColor() {
		return this._textUnitSettings.getTextUnitBackgroundColor();
	}
	public void setTextUnitBackgroundColor(final String value)
	{
		this._textUnitSettings.setTextUnitBackgroundColor(value);
	}
	
	/**
	 * テキストユニットの既定背景色の不透明度
	 */
	public float getTextUnitBackgroundColorAlpha()
	{
		return this._textUnitSettings.getTextUnitBackgroundColorAlpha();
	}
	public void setTextUnitBackgroundColorAlpha(final float value)
	{
		this._textUnitSettings.setTextUnitBackgroundColorAlpha(value);
	}
	
	/**
	 * テキストユニットの既定フォント色。
	 */
	public String getTextUnitFontColor()
	{
		return this._textUnitSettings.getTextUnitFontColor();
	}
	public void setTextUnitFontColor(final String value)
	{
		this._textUnitSettings.setTextUnitFontColor(value);
	}
	
	/**
	 * テキストユニットの既定縦書き
	 */
	public boolean getTextUnitVerticalWriting()
	{
        // While the ModelInfo flag is off this returns false without asking the text-unit
        // settings, and the setter below does nothing.
        return ModelInfo.isTextVerticalWritingEnabled ? this._textUnitSettings.getTextUnitVerticalWriting() : false;
	}
	public void setTextUnitVerticalWriting(final boolean value)
	{
        if (ModelInfo.isTextVerticalWritingEnabled) this._textUnitSettings.setTextUnitVerticalWriting(value);
	}
	
	/**
	 * 表紙情報
	 * (表紙を付加するか否か)
	 */
	public boolean hasFrontCover()
	{
		return CmUtils.toBool(valueOrDefault(ModelProp.FRONT_COVER));
	}
	public void setFrontCover(final boolean value)
	{
		getModel().setProperty(ModelProp.FRONT_COVER, value);
		// Listeners receive "HasFrontCover", not the model key "frontCover".
		onPropertyChanged("HasFrontCover");
	}
	
	/**
	 * 印刷時に表紙を除くか否か
	 */
	public boolean getNoFrontCoverOnPrinting()
	{
	    return CmUtils.toBool(valueOrDefault(ModelProp.NO_FRONT_COVER_ON_PRINTING));
	}
	public void setNoFrontCoverOnPrinting(final boolean value)
	{
		getModel().setProperty(ModelProp.NO_FRONT_COVER_ON_PRINTING, value);
	}
	
	/**
	 タイトル文字列の設定ルール。
	 */
	public String getTitleRule() {
		// No default exists, so this returns null until a rule is set.
		return (String)valueOrDefault(ModelProp.TITLERULE);
	}
	public void setTitleRule(final String value) {
		getModel().setProperty(ModelProp.TITLERULE, value);
	}
	
	/**
	 テンプレート辞書。nullを設定するとプロパティを削除する。
	 */
	public Map<String, Object> getShareTemplateDic() {
		// The cast is unchecked; whatever map the model holds is returned, or null when the key is
		// absent.
		return (Map<String, Object>)valueOrDefault(ModelProp.SHARE_TEMPLATE_DIC);
	}
	public void setShareTemplateDic(final Map<String, Object> value) {
		if (value != null) {
			getModel().setProperty(ModelProp.SHARE_TEMPLATE_DIC, value);
		} else {
			// Null deletes the key rather than storing null, so the getter then returns null
			// through the missing default.
			getModel().deleteProperty(ModelProp.SHARE_TEMPLATE_DIC);
		}
	}

	
	// MARK: - property changed
	public CmEventListener<String> onPropertyChangedEvent;
	protected void onPropertyChanged(final String propName) {
		// Fires only when at least one listener is registered.
		if (!this.onPropertyChangedEvent.isEmpty()) {
			this.onPropertyChangedEvent.fire(propName);
		}
	}
}
