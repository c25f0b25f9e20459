/*
 * Provides a palette panel that reports the text color the user picks to one optional Listener,
 * and highlights a given color on request. Palette picks arrive through IColorSelectionChanged and
 * go to textColorChanged; a gradation pick reports only its first color.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioContoller;

public class TextUnitStyleColor extends LinearLayout implements UiColorSelectionView2.IColorSelectionChanged {

	public interface Listener {
		void textColorChanged(int newColor);
	}
	private Listener listener;
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * A two-button radio group (bottle0, bottle1), created in the constructor and handed to the
	 * palette together with its arrow buttons.
	 */
	UiRadioContoller bottlesRadioGroup;
	
	public TextUnitStyleColor(Context context, FragmentManager fm) {
		super(context);

		setOrientation(VERTICAL);
		inflate(context, R.layout.control_textunitstyle_color, this);
		UiColorSelectionView2 colorPalette = (UiColorSelectionView2)findViewById(R.id.colorPalette);
		bottlesRadioGroup = new UiRadioContoller(this, new int[] { R.id.bottle0, R.id.bottle1 } );
		colorPalette.setUIParts(findViewById(R.id.paletteLeftButton), findViewById(R.id.paletteRightButton), bottlesRadioGroup);
		colorPalette.setSelectionChangedListener(this);
	}

	@Override
	public void onColorSelected(String groupKey, String setKey,
			int groupNum, int color) {
		textColorChanged(color);
	}

	@Override
	public void onGradationColorSelected(String groupKey, String setKey,
			int groupNum, int color1, int color2) {
		// Only color1 is reported; color2 of the gradation is dropped.
		textColorChanged(color1);
	}

	public void setTextColor(int color) {
		final UiColorSelectionView2 colorPalette = (UiColorSelectionView2)findViewById(R.id.colorPalette);
		
		colorPalette.selectItemByColor(color);

		// Selects bottle1 when the palette's selected group maps to group number 1, and bottle0
		// for any other number.
		if (1 != NtInkManager.getGroupNameNumber(colorPalette.getSelectedGroup())) {
			bottlesRadioGroup.select(R.id.bottle0);
		} else {
			bottlesRadioGroup.select(R.id.bottle1);
		}
	}
	
	/**
	 * With no listener set, the change is silently dropped.
	 */
	private void textColorChanged(int newColor) {
		if (null != listener) {
			listener.textColorChanged(newColor);
		}
	}
}
