/*
 * Provides a panel for a text unit's font and size. The slider and five preset size buttons set
 * the size, and each slider change goes to the optional Listener. The font button opens a font
 * list dialog, and an OK choice is stored through the `owner` field. updateFontName and
 * fontClicked both read owner's styles, so owner must be set before either runs.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.un.text.FontInfo;
import com.zenvitec.un.text.FontUtils;

public class TextUnitStyleText extends LinearLayout implements UiPlainSlider.IOnValueChanged, View.OnClickListener {

	public interface Listener {
		void textSizeChanged(float newSize);
	}
	private Listener listener;
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Supplies the current font name and receives the chosen one. It must be non-null before
	 * updateFontName or a font button click.
	 */
	public TextUnitStyle owner;
	
	public TextUnitStyleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public TextUnitStyleText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public TextUnitStyleText(Context context) {
		super(context);

		init(context);
	}
	
	/**
	 * Shared by all three constructors. The font button and the five preset buttons all route
	 * clicks to onClick.
	 */
	private void init(Context context) {
		setOrientation(VERTICAL);
		inflate(context, R.layout.control_textunitstyle_text, this);
		final UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.textSize);
		UiPlainSlider.TickInfo[] tickList = { new UiPlainSlider.TickInfo(0, 4), new UiPlainSlider.TickInfo(250, 8), new UiPlainSlider.TickInfo(500, 24), new UiPlainSlider.TickInfo(750, 48), new UiPlainSlider.TickInfo(1000, 96) };
		slider.setTickList(tickList);
		slider.setValueChangedListener(this);

		{
			int[] ids = {
				R.id.fontButton,
				R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5,
			};
			
			for (int i = 0; i < ids.length; i++) {
				final UiButton button = (UiButton)findViewById(ids[i]);
				button.setOnClickListener(this);
			}
			
		}
	}
	
	// シークバー変化時
	public void onValueChanged(int index, int value, boolean fromUser) {
		// The slider value is passed through as the size with no scaling, so a value of 24 means
		// size 24.
		textSizeChanged(value);
	}

	// ボタンが押された時
	public void onClick(View v) {
		
		// The preset sizes are 12, 16, 24, 32 and 56. Each one only moves the slider through
		// setTextSize.
		switch (v.getId()) {
		case R.id.fontButton:
			fontClicked();
			break;
		case R.id.preSize1:
			presetSizeClicked(12);
			break;
		case R.id.preSize2:
			presetSizeClicked(16);
			break;
		case R.id.preSize3:
			presetSizeClicked(24);
			break;
		case R.id.preSize4:
			presetSizeClicked(32);
			break;
		case R.id.preSize5:
			presetSizeClicked(56);
			break;
		}
	}
	
	/**
	 * Shows the resolved font's display name drawn in that font, at the font button's main title
	 * size in pixels, so the sample matches the button's text.
	 */
	public void updateFontName() {
		UiButton fontButton = (UiButton)findViewById(R.id.fontButton);
		FontListSampleView sampleView = (FontListSampleView)findViewById(R.id.selectedFontName);
		
		FontInfo info = FontUtils.getRenderingFontInfo(owner.getUnitStyles().fontFamilyName);
		sampleView.setText(info.dispName);
		sampleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontButton.getMainTitleTextSize());
		sampleView.setTypeface(FontUtils.createTypeface(info, Typeface.NORMAL));
	}
	
	public void setTextSize(float size) {
		final UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.textSize);
		// Rounds to a whole slider value: 14.6f becomes 15.
		slider.setCurrentValue(Math.round(size));
	}
	
	private void textSizeChanged(float newSize) {
		if (null != listener) {
			listener.textSizeChanged(newSize);
		}
	}

	private void presetSizeClicked(int newSize) {
		setTextSize(newSize);
	}

	/**
	 * The dialog starts from the resolved family name rather than the raw stored name. owner
	 * changes only when the dialog closes with OK.
	 */
	private void fontClicked() {
		FontInfo info = FontUtils.getRenderingFontInfo(owner.getUnitStyles().fontFamilyName);

		final FontList dlg = new FontList(info.familyName, null);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener () {
			public void onDialogClosed(String tag, Bundle data, boolean ok) {
				if (ok) {
					owner.setFontName(dlg.getSelectedFontName());
				}
			}
		});

		FragmentActivity activity = (FragmentActivity)this.getContext();
		dlg.show(activity.getSupportFragmentManager(), "FontList");
	}
}
