/*
 * Builds the text-mode settings dialog and saves its choices when the user confirms.
 * onCreateDialog fills each control from current values held by UnTextUnit,
 * TextLineExtractorManager and the "MMJNtTextSettings" system settings object, and each switch
 * listener only updates a pending field. onDone is where those fields are written back, so
 * cancelling discards them. A separate button opens a TextUnitStyle sub-dialog that edits the
 * default text-unit style and writes straight into the settings object when that sub-dialog closes
 * with done. The text-line engine controls are set up and saved only when the ConvertTextToFont
 * feature is available.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitSettings;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.UnitStyles;

public class TextSettings extends UiDialog
{
	/**
	 * Pending values edited by the switches and committed only in onDone.
	 */
	private boolean mCheckSpelling = false;
	private boolean mDispTextUnitDropShadow = false;
	
	private boolean mUseTextLineEngine = false;

	/**
	 * Radio index for the extract level: 1 is Normal, 2 is Low, and 0 (or any other index) is
	 * High.
	 */
	private int mTextLineExtractLevelIndex = 0;
	/**
	 * Holds the inverse of TextLineExtractorManager's multi-bound combine setting.
	 */
	private boolean mTextLineExtractAllOneLine = false;
	
	/**
	 * Kept as fields so checkEnabledTextLineExtractSettings can enable or disable them from the
	 * engine switch listener.
	 */
	private View mTextLineExtractLevelCaption = null;
	private UiRadioGroup mTextLineExtractLevelGroup = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// set layout/title for dialog fragment.
		mViewId = R.layout.dialog_textsettings;
		mTitleId = R.string.SystemOption_TextMode_Settings;
		
		Dialog ret = super.onCreateDialog(savedInstanceState);
		
		UiButton makeupButton = (UiButton)ret.findViewById(R.id.button_textunitstyleinit);
		if (makeupButton != null) {
			makeupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // check dialog
					if (getFragmentManager().findFragmentByTag("SystemOption_TextStyleInit") != null) {
						return;
					}
					// get current (default) setting
					NtTextUnitSettings currentSettings = null;
					ISettings sysSettingsTextUnit = NtSystemSettings.getInstance().getSettings("MMJNtTextSettings");
					// If the settings entry is missing or of another type, the button does
					// nothing.
					if (sysSettingsTextUnit != null && sysSettingsTextUnit instanceof NtTextUnitSettings) {
						currentSettings  = (NtTextUnitSettings)sysSettingsTextUnit;
					}
					if (currentSettings == null) {
						return;
					}
					// Final copy so the close listener below can write the edited style back into
					// the same settings object.
					final NtTextUnitSettings reflectSettings = currentSettings;

					// make Dialog parameter
					Integer backColor = (Integer) DataUtil.createUIColorWithCSSColorString(reflectSettings.getTextUnitBackgroundColor());
					// The stored background alpha is a fraction scaled to 0..255 and capped at
					// 255; for example 0.5 gives round(127.5) = 128. White is used when the color
					// string converts to null.
					Integer unitBackColor = ColorUtils.colorWithAlpha( ((backColor == null) ? Color.WHITE : backColor), Math.round(Math.min(255.0f * reflectSettings.getTextUnitBackgroundColorAlpha(),255.0f)));
					
					UnitStyles styles = new UnitStyles();
					styles.fontFamilyName	= reflectSettings.getTextUnitFontFamily();
					styles.fontSize       = reflectSettings.getTextUnitFontSize();
					Integer charColor = (Integer) DataUtil.createUIColorWithCSSColorString(reflectSettings.getTextUnitFontColor());
					// Falls back to black when the stored font color converts to null.
					styles.charColor      = (charColor != null) ? charColor : Color.BLACK;
					styles.lineHeight         = reflectSettings.getTextUnitLineHeight();
					styles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(reflectSettings.getTextUnitRuledLineStyle());
					styles.bgColor = unitBackColor;
					styles.unitBorderStyle = DataUtil.createBorderStyleFromString(reflectSettings.getTextUnitBorderStyle());
					// Vertical writing is copied into the styles only on models that enable it.
					if (ModelInfo.isTextVerticalWritingEnabled) {
						styles.verticalWriting = reflectSettings.getTextUnitVerticalWriting();
					}

					final TextUnitStyle dlg = new TextUnitStyle(styles, R.string.SystemOption_TextStyle_Settings);
					dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle bundle, boolean done) {
							// Only a done close writes anything back, and each style field is
							// saved only when it is non-null, so fields left null keep their
							// stored values.
							if (done) {
								UnitStyles styles = dlg.getUnitStyles();
								// Font family name
								if (styles.fontFamilyName != null){
									reflectSettings.setTextUnitFontFamily(styles.fontFamilyName);
								}
								// Font size
								if (styles.fontSize != null) {
									reflectSettings.setTextUnitFontSize(styles.fontSize);
								}
								// Font color
								if (styles.charColor != null) {
									reflectSettings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(styles.charColor));
								}
								// Line Height
								if (styles.lineHeight != null) {
									reflectSettings.setTextUnitLineHeight(styles.lineHeight);
								}
								// Ruled Line Style
								if (styles.ruledLineStyle != null) {
									reflectSettings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
								}
								// Background color
								if (styles.bgColor != null) {
									int col = styles.bgColor;
									// The color is split back into a separate alpha fraction and
									// an opaque color; for example alpha 128 is stored as about
									// 0.502, and the color string is built with alpha forced to
									// 255.
									float alpha = (float)Color.alpha(col)/255.0f;
									reflectSettings.setTextUnitBackgroundColorAlpha(alpha);
									reflectSettings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(Color.argb(255, Color.red(col), Color.green(col), Color.blue(col))));
								}
								// Unit border style
								if (styles.unitBorderStyle != null) {
									reflectSettings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
								}
							}
						}
					});
					// Shown under the same tag that is checked at the start of this listener.
					dlg.show(getFragmentManager(), "SystemOption_TextStyleInit");
				}
			});

		}

		// check visibility of spell check setting
		LinearLayout spellCheckLayout = (LinearLayout)ret.findViewById(R.id.SystemOptionGroup_SpellCheck);
		// Read even when spell check is unavailable, but onDone writes it back only when spell
		// check is available.
		mCheckSpelling = UnTextUnit.isCheckSpellingWhenTyping();
		if (UnTextUnit.isSpellCheckAvailable()) {
			// The listener is an anonymous class, so this reference is needed to reach the
			// dialog's field.
			final TextSettings dlg = this;
			UiSwitch switch_spellCheck = (UiSwitch)ret.findViewById(R.id.switch_spellcheck);
			if (switch_spellCheck != null) {
				switch_spellCheck.setChecked(mCheckSpelling);
				switch_spellCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						dlg.mCheckSpelling = isChecked;
					}
				});
			}
		}
		else {
			spellCheckLayout.setVisibility(View.GONE);
		}
		
		// for drop shadow setting
		if (spellCheckLayout.getVisibility() != View.VISIBLE) {
			// When the spell-check group is not visible, the drop-shadow group gets the "up" group
			// background and 8 dp padding on every side.
			LinearLayout dropShadowLayout = (LinearLayout)ret.findViewById(R.id.SystemOptionGroup_TextUnitDropShadow);
			if (dropShadowLayout != null) {
				// change padding value
				dropShadowLayout.setBackgroundResource(R.drawable.group_background_up);
				int leftPadding = (int)CmUtils.dipToPx(8.0f);
				int topPadding = (int)CmUtils.dipToPx(8.0f);
				int rightPadding = (int)CmUtils.dipToPx(8.0f);
				int bottomPadding = (int)CmUtils.dipToPx(8.0f);
				dropShadowLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
			}
		}
		{
			final TextSettings dlg = this;
			UiSwitch switch_textUnitDropShadow = (UiSwitch)ret.findViewById(R.id.switch_textunitdropshadow);
			boolean dropShadow = UnTextUnit.getDispTextUnitDropShadow();
			mDispTextUnitDropShadow = dropShadow;
			if (switch_textUnitDropShadow != null) {
				switch_textUnitDropShadow.setChecked(dropShadow);
				switch_textUnitDropShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						dlg.mDispTextUnitDropShadow = isChecked;
					}
				});
			}
		}
		
		// Text Line Engine
		mTextLineExtractLevelCaption = ret.findViewById(R.id.textview_TextLineExtractLevel);
		mTextLineExtractLevelGroup = (UiRadioGroup)ret.findViewById(R.id.group_TextLineExtractLevel);

		// Without this feature, none of the text-line fields are loaded, and the label plus two of
		// the groups are hidden instead.
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) {
			// Use Text Line Engine Setting
			mUseTextLineEngine = TextLineExtractorManager.isUseTextLineExtractSetting();
			// Runs after mUseTextLineEngine is loaded so the level caption and group start enabled
			// only when the engine is on.
			checkEnabledTextLineExtractSettings();
			final TextSettings dlg = this;
	        UiSwitch switch_UseTextLineEngine = (UiSwitch)ret.findViewById(R.id.switch_UseTextLineEngine);
	        if (switch_UseTextLineEngine != null) {
	        	switch_UseTextLineEngine.setChecked(mUseTextLineEngine);
	        	switch_UseTextLineEngine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						dlg.mUseTextLineEngine = isChecked;
						// Turning the engine switch on or off immediately enables or disables the
						// level controls.
						checkEnabledTextLineExtractSettings();
					}
				});
	        }
	        
	        // Text Line Extract Level Setting
	        mTextLineExtractLevelIndex = 0;
	        // Maps the stored level to a radio index; High and any other level become index 0.
	        TextLineExtractorManager.TextLineExtractLevel nowExtractLevel = TextLineExtractorManager.getTextLineExtractLevelSetting();
	        if(TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Normal == nowExtractLevel) {
	        	mTextLineExtractLevelIndex = 1;
	        }else if(TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Low == nowExtractLevel) {
	        	mTextLineExtractLevelIndex = 2;
	        }else {
	        	mTextLineExtractLevelIndex = 0;
	        }
	        if(mTextLineExtractLevelGroup != null) {
	        	mTextLineExtractLevelGroup.setCurrentButtonIndex(mTextLineExtractLevelIndex);
    			mTextLineExtractLevelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Reads the index from the group instead of using checkedId, so the stored
						// index matches the order used in onDone.
						dlg.mTextLineExtractLevelIndex = mTextLineExtractLevelGroup.getCurrentButtonIndex();
					}
				});
	        }

	        // Text Line All Single Setting
	        mTextLineExtractAllOneLine = !TextLineExtractorManager.isMultiBoundCombine();
	        // The switch shows "all on one line", which is the opposite of the stored combine
	        // flag.
	        UiSwitch switch_TextLineAllSingle = (UiSwitch)ret.findViewById(R.id.switch_TextLine_AllSingle);
	        if (switch_TextLineAllSingle != null) {
	        	switch_TextLineAllSingle.setChecked(mTextLineExtractAllOneLine);
	        	switch_TextLineAllSingle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						dlg.mTextLineExtractAllOneLine = isChecked;
					}
				});
	        }
		}else {
			View settingLabel = ret.findViewById(R.id.textview_settings_textlinesettings);
			if(settingLabel != null) {
				settingLabel.setVisibility(View.GONE);
			}
			LinearLayout UseText = (LinearLayout) ret.findViewById(R.id.SystemOptionGroup_UseTextLineEngine);
			if(UseText != null) {
				UseText.setVisibility(View.GONE);
			}
			LinearLayout allLine = (LinearLayout) ret.findViewById(R.id.SystemOptionGroup_TextLine_AllSingle);
			if(allLine != null) {
				allLine.setVisibility(View.GONE);
			}
		}

        // recovery view status
        restoreInstanceStateIfAvailable(ret);
		
		return ret;
	}


	@Override public void onDone(View w) {
		if (UnTextUnit.isSpellCheckAvailable()) {
			UnTextUnit.setCheckSpellingWhenTyping(mCheckSpelling);
		}
		// The drop-shadow setting is written only when it differs from the current value.
		if (mDispTextUnitDropShadow != UnTextUnit.getDispTextUnitDropShadow()) {
			UnTextUnit.setDispTextUnitDropShadow(mDispTextUnitDropShadow);
		}
		
		// Saved under the same feature check as in onCreateDialog, so fields that were never
		// loaded are not written.
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.ConvertTextToFont)) {
			// Save Text Line Extract Setting
			TextLineExtractorManager.setUseTextLineExtractSetting(mUseTextLineEngine);
	
			// Save Text Line level
			TextLineExtractorManager.TextLineExtractLevel extractLevel = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_High;
			// Reverses the mapping used at load time: index 1 becomes Normal, index 2 becomes Low,
			// and anything else stays High.
			if(1 == mTextLineExtractLevelIndex) {
				extractLevel = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Normal;
			}else if(2 == mTextLineExtractLevelIndex) {
				extractLevel = TextLineExtractorManager.TextLineExtractLevel.ExtractLevel_Low;
			}
			TextLineExtractorManager.setTextLineExtractLevelSetting(extractLevel);
	
			// Save Text Line Combine Setting
			TextLineExtractorManager.setMulitiBoundCombine(!mTextLineExtractAllOneLine);
		}

		// The combine flag above is saved inverted back from the switch value; the base onDone
		// runs only after every setting has been written.
		super.onDone(w);
	}

	/**
	 * Enables the level caption and radio group only while the engine switch is on; either view
	 * may be null and is then skipped.
	 */
	private void checkEnabledTextLineExtractSettings() {
		if(mTextLineExtractLevelCaption != null) {
			mTextLineExtractLevelCaption.setEnabled(mUseTextLineEngine);
		}
		if(mTextLineExtractLevelGroup != null) {
			mTextLineExtractLevelGroup.setEnabled(mUseTextLineEngine);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		// Adds the reconstruct flag to the base state. The pending fields are not saved here,
		// because onCreateDialog reloads them from the stored settings.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}
}
