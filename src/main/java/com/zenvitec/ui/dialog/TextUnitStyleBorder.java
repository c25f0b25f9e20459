/*
 * Builds a vertical panel of controls for a text unit's line spacing, ruled-line style, border
 * style and background color. User edits go to the `owner` field: slider moves call
 * owner.setLineHeight, and the style and color buttons open dialogs whose OK result is handed to
 * owner. The preset buttons only move the slider, so owner hears of a preset only if the slider
 * reports that move through onValueChanged. The public setters redraw this panel's own widgets and
 * never call owner, so they can be used to load current values without echoing them back. owner
 * must be set before any click or slider change, since every handler dereferences it.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.un.text.model.RuledLineStyle;
import com.zenvitec.un.text.model.UnitBorderStyle;

import java.text.DecimalFormat;

public class TextUnitStyleBorder extends LinearLayout implements UiPlainSlider.IOnValueChanged, View.OnClickListener {
	
	/**
	 * Receives every user edit made in this panel; it must be non-null before the user touches a
	 * control.
	 */
	public TextUnitStyle owner;
	
	/**
	 * Line heights in em for the five preset buttons, in the same order as preSize1 to preSize5.
	 * init labels the buttons from this array and onClick indexes it by position, so its length
	 * and order must match those ids.
	 */
	private static final float[] presetSize = { 1.0f, 1.2f, 1.5f, 1.7f, 2.0f };

	public TextUnitStyleBorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public TextUnitStyleBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public TextUnitStyleBorder(Context context) {
		super(context);

		init(context);
	}
	
	/**
	 * Shared by all three constructors, so each way of building the view gets the same layout and
	 * listeners.
	 */
	private void init(Context context) {
		setOrientation(VERTICAL);
		inflate(context, R.layout.control_textunitstyle_border, this);

		Resources res = CmUtils.getApplicationContext().getResources();
		
		TextView labelLineHeight = (TextView)findViewById(R.id.label_lineheight);
		// The label reads as the localized line-spacing text with "(em)" appended.
		labelLineHeight.setText(String.format("%s(em)", res.getString(R.string.TextUnitStyle_LineSpacing)));
		{
			// ライン高ア設定
			final UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.lineheight);
			slider.setPrecision(10);
			UiPlainSlider.TickInfo[] tickList = { new UiPlainSlider.TickInfo(0, 10), new UiPlainSlider.TickInfo(500, 15), new UiPlainSlider.TickInfo(1000, 20), };
			slider.setTickList(tickList);
			slider.setValueChangedListener(this);
		}
		
		{
			// The first five ids must be the preset buttons in presetSize order, because the first
			// loop pairs ids[i] with presetSize[i]. The remaining ids only get the click listener.
			int[] ids = {
				R.id.preSize1, R.id.preSize2, R.id.preSize3, R.id.preSize4, R.id.preSize5,
				R.id.ruled_line_style, R.id.unit_border_style, 
				R.id.background_color, 
				R.id.vertical_writing,
			};
			
			// "0.#" prints at most one decimal and drops a trailing zero, so 1.0 becomes "1" and
			// 1.7 stays "1.7".
			DecimalFormat df = new DecimalFormat("0.#");

			int index = 0;
			for (int i = 0; i < presetSize.length; i++) {
				final UiButton button = (UiButton)findViewById(ids[index]);
				button.setMainTitle(df.format(presetSize[i]));
				index++;
				
				button.setOnClickListener(this);
			}
			
			// Starts where the preset loop stopped (index 5), so it covers the style, color and
			// vertical-writing buttons.
			for (int i = index; i < ids.length; i++) {
				final UiButton button = (UiButton)findViewById(ids[i]);
				button.setOnClickListener(this);
			}

			// 縦書きボタンは非表示化
			((View)((UiButton)findViewById(R.id.vertical_writing)).getParent()).setVisibility(View.GONE);
		}
	}
	
	// シークバー変化時
	public void onValueChanged(int index, int value, boolean fromUser) {
		// The slider works in tenths of an em: a value of 17 becomes 1.7f.
		owner.setLineHeight(((float)value) / 10.0f);
	}

	// ボタンが押された時
	public void onClick(View v) {
		
		// Preset cases pass presetSize by position. Ids not listed here fall through and nothing
		// happens.
		switch (v.getId()) {
		case R.id.preSize1:
			presetSizeClicked(presetSize[0]);
			break;
		case R.id.preSize2:
			presetSizeClicked(presetSize[1]);
			break;
		case R.id.preSize3:
			presetSizeClicked(presetSize[2]);
			break;
		case R.id.preSize4:
			presetSizeClicked(presetSize[3]);
			break;
		case R.id.preSize5:
			presetSizeClicked(presetSize[4]);
			break;
		case R.id.ruled_line_style:
			onRuledLineStyleClicked();
			break;
		case R.id.unit_border_style:
			onUnitBorderStyleClicked();
			break;
		case R.id.background_color:
			onBackgroundColorClicked();
			break;
		case R.id.vertical_writing:
			onVerticalWritingClicked();
			break;
		}
	}

	private void onRuledLineStyleClicked() {
		
		// The dialog starts from owner's current style, and owner changes only when the dialog
		// closes with OK. Cancel leaves the style untouched.
		final TextUnitRuledLineStyle dlg = new TextUnitRuledLineStyle(owner.getUnitStyles().ruledLineStyle);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener () {
			public void onDialogClosed(String tag, Bundle data, boolean ok) {
				if (ok) {
					owner.setRuledLineStyle(dlg.getRuledLineStyle());
				}
			}
		});

		// This cast requires the view's context to be a FragmentActivity; any other context throws
		// ClassCastException here.
		FragmentActivity activity = (FragmentActivity)this.getContext();
		dlg.show(activity.getSupportFragmentManager(), "TextUnitRuledLineStyle");
	}

	private void onUnitBorderStyleClicked() {

		final TextUnitBorderStyle dlg = new TextUnitBorderStyle(owner.getUnitStyles().unitBorderStyle);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener () {
			public void onDialogClosed(String tag, Bundle data, boolean ok) {
				if (ok) {
					owner.setUnitBorderStyle(dlg.getUnitBorderStyle());
				}
			}
		});
		
		FragmentActivity activity = (FragmentActivity)this.getContext();
		dlg.show(activity.getSupportFragmentManager(), "TextUnitBorderStyle");
	}

	private void onBackgroundColorClicked() {

		final BackgroundColor dlg = new BackgroundColor(owner.getUnitStyles().bgColor, R.string.TextUnitStyle_BGColor);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener () {
			public void onDialogClosed(String tag, Bundle data, boolean ok) {
				if (ok) {
					Integer color = dlg.getColor();
					// A null color from the dialog is passed to owner as 0.
					owner.setBackgroundColor((color != null) ? color.intValue() : 0 );
				}
			}
		});

		FragmentActivity activity = (FragmentActivity)this.getContext();
		dlg.show(activity.getSupportFragmentManager(), "TextUnitBorderStyle");
	}

	private void onVerticalWritingClicked() {
		final UiButton button = (UiButton)findViewById(R.id.vertical_writing);
		// Passes the button's current selected state to owner as the vertical-writing flag.
		owner.setVerticalWriting(button.isSelected());
	}

	public void setLineHeight(float value) {
		final UiPlainSlider slider = (UiPlainSlider)findViewById(R.id.lineheight);
		// Converts em back to slider tenths and rounds to the nearest one: 1.7f × 10 gives 17, and
		// rounding absorbs float error such as 16.999.
		slider.setCurrentValue(Math.round(value * 10));
	}

	/**
	 * Only moves the slider; it does not call owner directly.
	 */
	private void presetSizeClicked(float newSize) {
		setLineHeight(newSize);
	}

	/**
	 * Updates the sample view, and shows the localized "None" subtitle only when the style is
	 * None; any other style gets an empty subtitle.
	 */
	public void setRuledLineStyle(RuledLineStyle ruledLineStyle) {
		final Resources res = CmUtils.getApplicationContext().getResources();
		final UiButton button = (UiButton)findViewById(R.id.ruled_line_style);
		
		TextUnitRuledLineStyleSampleView sampleRulueText = (TextUnitRuledLineStyleSampleView)findViewById(R.id.ruledlinestyle_sample);
		sampleRulueText.setRuledLineStyle(ruledLineStyle);

		if (RuledLineStyle.None == ruledLineStyle) {
			button.setSubTitle(res.getString(R.string.TextUnitStyle_None));
		}
		else {
			button.setSubTitle("");
		}
	}

	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle) {
		final Resources res = CmUtils.getApplicationContext().getResources();
		final UiButton button = (UiButton)findViewById(R.id.unit_border_style);
		
		TextUnitBorderStyleSampleView sampleBorderText = (TextUnitBorderStyleSampleView)findViewById(R.id.unitborderstyle_sample);
		sampleBorderText.setUnitBorderStyle(unitBorderStyle);

		if (UnitBorderStyle.None == unitBorderStyle) {
			button.setSubTitle(res.getString(R.string.TextUnitStyle_None));
		}
		else {
			button.setSubTitle("");
		}
	}
	
	/**
	 * Overrides View.setBackgroundColor, so calling it on this panel does not color the panel
	 * itself. It paints the label_bgcolor view instead.
	 */
	@Override
	public void setBackgroundColor(int color) {
		final Resources res = CmUtils.getApplicationContext().getResources();
		final UiButton button = (UiButton)findViewById(R.id.background_color);
		final View panel = findViewById(R.id.label_bgcolor);
		
		// A "none" color shows the "None" subtitle and removes the swatch drawable entirely.
		if (BackgroundColor.isColorNone(color)) {
			button.setSubTitle(res.getString(R.string.TextUnitStyle_None));
			panel.setBackgroundDrawable(null);
		}
		else {
			button.setSubTitle("");
			{
				float density = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
				// Corner radius is 2.5 dp converted to pixels; at density 2.0 it is 5 px. The
				// eight entries are the x and y radii for all four corners. Passing null for the
				// inset gives a solid rounded swatch.
				float radius = density * 2.5f;
				float r[] = {radius, radius, radius, radius, radius, radius, radius, radius};
				ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(r, null, null));
				drawable.getPaint().setStyle(Paint.Style.FILL);
				drawable.getPaint().setColor(color);

				panel.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * Only changes the button's selected state; owner is not told.
	 */
	public void setVerticalWriting(boolean value) {
		((UiButton)findViewById(R.id.vertical_writing)).setSelected(value);
	}
}
