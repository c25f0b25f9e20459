/*
 * Text unit settings that read each property from the model and, when it is missing, take the
 * value from a lazily built static default map and write it back into the model. buildInitModel
 * seeds a new model with the latest version and every default. equalsToDefault compares the
 * current values with the defaults through the same getters. The font family has a second
 * property, textUnitFontFamilyForG5, which the setter writes together with the first and which the
 * getter prefers. Vertical writing is read and stored only when ModelInfo enables it and the model
 * is not the system settings model.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.un.text.IUnTextSettings;

import java.util.HashMap;
import java.util.Map;

// テキストコネクタ用の設定。
// 値が未設定のプロパティはデフォルト値で補われる。
public class NtTextUnitSettings extends Settings implements IUnTextSettings {
	public static final String TEXT_SETTINGS_TYPE = "MMJNtTextSettings";
	public static final int MMJNT_MODELPROPVALUE_TEXTSETTINGS_VERSION_LATEST = 1;

	private static Map<String, Object> _defaultValues;

	/**
	 * The map is built on the first call and then reused, so the locale and the vertical-writing
	 * flag are read only once; later changes to either have no effect on the defaults.
	 */
	private static Map<String, Object> getDefaultValues() {
		if (_defaultValues == null) {
			// Double-brace initialisation: an anonymous HashMap subclass fills itself in its
			// instance initialiser.
			_defaultValues = new HashMap<String, Object>(16) {{
				put("textUnitLineHeight", 1.2f);
				put("textUnitFontFamily", "Helvetica");
				put("textUnitFontSize", 12.0f);
				put("textUnitRuledLineStyle", "none");
				put("textUnitBorderStyle", "none");
				put("textUnitBackgroundColor", "");
				put("textUnitBackgroundColorAlpha", 0.0f);
				put("textUnitFontColor", "");
			}};
			if (ModelInfo.isTextVerticalWritingEnabled) {
				_defaultValues.put("textUnitVerticalWriting", false);
			}

			if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
				// 日本語ロケールではデフォルトフォントを差し替える。
				_defaultValues.put("textUnitFontFamily", "UDDigiKyokasho ProN");
			}
		}
		return _defaultValues;
	}

	public NtTextUnitSettings(SettingsManager settingsManager, String type, IModel model) {
		super(settingsManager, type, model);
	}

	public static void buildInitModel(IModel model) {
		model.setVersion(MMJNT_MODELPROPVALUE_TEXTSETTINGS_VERSION_LATEST);
		final Map<String, Object> default_values = getDefaultValues();
		// No default is null, so every key is copied, including the vertical-writing key when it
		// was added.
		for (String prop: default_values.keySet()) {
			Object value = default_values.get(prop);
			if (value != null) {
				model.setPropertyWithObject(prop,  value);
			}
		}
	}

	public void removeLocaleDependantSettings() {
		IModel model = getModel();
		if (model != null) {
			model.deleteProperty("textUnitFontFamily"); //これを削除することで、デフォルトに戻る
			model.deleteProperty("textUnitFontFamilyForG5"); //これを削除すれば、textUnitFontFamilyが使われる
		}
	}

	public boolean equalsToDefault() {
		Object o;
		Map<String, Object> default_values = getDefaultValues();

		o = default_values.get("textUnitLineHeight");
		if (o == null) { return false; }
		// Floats are compared with a tolerance of 0.00001. The getter also writes the default into
		// the model if the property is missing, so this check can change the model.
		if (!(Math.abs(getTextUnitLineHeight() - CmUtils.toFloat(o, 0.0f)) < 0.00001)) { return false; }

		o = default_values.get("textUnitFontFamily");
		if (o == null) { return false; }
		// A missing font family counts as the default; the later properties are still compared.
		if (getModel().getPropertyAsObject("textUnitFontFamily") == null) {
			//このプロパティが存在しない場合はデフォルト値が使われるので、デフォルトと見なす。
		} else {
			// The getter prefers textUnitFontFamilyForG5 and maps Mincho fonts, so a model with
			// either of these set can differ from the default here even when textUnitFontFamily
			// itself matches.
			if (!getTextUnitFontFamily().equals(CmUtils.toString(o))) { return false; }
		}

		o = default_values.get("textUnitFontSize");
		if (o == null) { return false; }
		if (!(Math.abs(getTextUnitFontSize() - CmUtils.toFloat(o, 0.0f)) < 0.00001)) { return false; }

		o = default_values.get("textUnitRuledLineStyle");
		if (o == null) { return false; }
		if (!getTextUnitRuledLineStyle().equals(CmUtils.toString(o))) { return false; }

		o = default_values.get("textUnitBorderStyle");
		if (o == null) { return false; }
		if (!getTextUnitBorderStyle().equals(CmUtils.toString(o))) { return false; }

		o = default_values.get("textUnitBackgroundColor");
		if (o == null) { return false; }
		if (!getTextUnitBackgroundColor().equals(CmUtils.toString(o))) { return false; }

		o = default_values.get("textUnitBackgroundColorAlpha");
		if (o == null) { return false; }
		if (!(Math.abs(getTextUnitBackgroundColorAlpha() - CmUtils.toFloat(o, 0.0f)) < 0.00001)) { return false; }

		o = default_values.get("textUnitFontColor");
		if (o == null) { return false; }
		if (!getTextUnitFontColor().equals(CmUtils.toString(o))) { return false; }

		// The vertical-writing default exists only when the flag is on, so it is compared only
		// then.
		if (ModelInfo.isTextVerticalWritingEnabled) {
			o = default_values.get("textUnitVerticalWriting");
			if (o == null) { return false; }
			if (getTextUnitVerticalWriting() != CmUtils.toBool(o)) { return false; }
		}

		return true;
	}

	/**
	 * Reading a missing property stores its default in the model, so later reads see a concrete
	 * value. Properties without a default return null and leave the model unchanged.
	 */
	public Object valueOrDefault(String prop) {
		Object value = (Object)getModel().getPropertyAsObject(prop);
		if (value == null) {
			value = getDefaultValues().get(prop);
			if (value == null) { return null; }
			getModel().setPropertyWithObject(prop, value);
		}
		return value;
	}

	@Override
	public float getTextUnitLineHeight() {
		Object value = valueOrDefault("textUnitLineHeight");
		return CmUtils.toFloat(value, 0.0f);
	}

	@Override public void setTextUnitLineHeight(float value) {
		getModel().setProperty("textUnitLineHeight", value);
	}

	@Override
	public String getTextUnitFontFamily() {

		//textUnitFontFamilyForG5があればそれを優先する。
		//無い場合はtextUnitFontFamilyの値を返す（明朝系フォントはUDDigiKyokasho ProNに置き換える）。

		String fontForG5 = (String) getModel().getPropertyAsObject("textUnitFontFamilyForG5");
		if (fontForG5 == null) {
			String fontFamily = (String)valueOrDefault("textUnitFontFamily");

			// compareTo returning 0 is exact, case-sensitive equality, so only these two exact
			// spellings are replaced.
			if (fontFamily.compareTo("Hiragino Mincho ProN") == 0 || fontFamily.compareTo("MS PMincho") == 0) {
				fontFamily = "UDDigiKyokasho ProN";
			}

			return fontFamily;
		} else {
			return fontForG5;
		}
	}

	@Override public void setTextUnitFontFamily(String value) {
		getModel().setProperty("textUnitFontFamily", value);
		// Writing both properties keeps the getter, which prefers textUnitFontFamilyForG5,
		// returning the value just set.
		getModel().setProperty("textUnitFontFamilyForG5", value);

	}

	@Override
	public float getTextUnitFontSize() {
		Object value = valueOrDefault("textUnitFontSize");
		return CmUtils.toFloat(value, 0.0f);
	}

	@Override public void setTextUnitFontSize(float value) {
		getModel().setProperty("textUnitFontSize", value);
	}

	@Override
	public String getTextUnitRuledLineStyle() {
		return (String)valueOrDefault("textUnitRuledLineStyle");
	}

	@Override public void setTextUnitRuledLineStyle(String value) {
		getModel().setProperty("textUnitRuledLineStyle", value);
	}

	@Override
	public String getTextUnitBorderStyle() {
		return (String)valueOrDefault("textUnitBorderStyle");
	}

	@Override public void setTextUnitBorderStyle(String value) {
		getModel().setProperty("textUnitBorderStyle", value);
	}

	@Override
	public String getTextUnitBackgroundColor() {
		return (String)valueOrDefault("textUnitBackgroundColor");
	}

	@Override public void setTextUnitBackgroundColor(String value) {
		getModel().setProperty("textUnitBackgroundColor", value);
	}

	@Override
	public float getTextUnitBackgroundColorAlpha() {

		//textUnitBackgroundColorAlphaの値がStringで保存されている場合の互換対応
		Object strVal = getModel().getPropertyAsObject("textUnitBackgroundColorAlpha");
		// A string that does not parse falls through to valueOrDefault, which returns that same
		// stored string because it is non-null, and CmUtils.toFloat then converts it.
		if (strVal != null && strVal instanceof String) {
			String strAlpha = (String) strVal;
			try {
				return Float.parseFloat(strAlpha);
			}catch (NumberFormatException e) {
				//何もしない
			}
		}

		Object value = valueOrDefault("textUnitBackgroundColorAlpha");
		return CmUtils.toFloat(value, 0.0f);

	}

	@Override public void setTextUnitBackgroundColorAlpha(float value) {
		getModel().setProperty("textUnitBackgroundColorAlpha", value);
	}

	@Override
	public String getTextUnitFontColor() {
		return (String)valueOrDefault("textUnitFontColor");
	}

	@Override public void setTextUnitFontColor(String value) {
		getModel().setProperty("textUnitFontColor", value);
	}

	boolean isSystemSettings() {
		NtSystemSettings nt_system_settings = NtSystemSettings.getInstance();
		// The system settings are fetched by the text settings type and cast; the two are matched
		// by comparing their models.
		NtTextUnitSettings system_setting = (NtTextUnitSettings)nt_system_settings.getSettings(NtTextUnitSettings.TEXT_SETTINGS_TYPE/*システム設定を取得します*/);
		return system_setting.getModel().equalsToModel(getModel());
	}

	@Override public boolean getTextUnitVerticalWriting() {
		if (!ModelInfo.isTextVerticalWritingEnabled) { return false; }
		// The system settings model always reports horizontal writing, whatever value it stores.
		if (isSystemSettings()) {
			//システム設定の場合は縦書きにしない
			return false;
		}
		Object value = valueOrDefault("textUnitVerticalWriting");
		return CmUtils.toBool(value, false);
	}

	@Override public void setTextUnitVerticalWriting(boolean value) {
		if (!ModelInfo.isTextVerticalWritingEnabled) { return; }
		// Writes to the system settings model are ignored without any signal to the caller,
		// matching the getter, which always returns false for that model.
		if (isSystemSettings()) {
			//システム設定の場合は縦書き設定を保存しない
			return;
		}
		getModel().setProperty("textUnitVerticalWriting", value);
	}
}
