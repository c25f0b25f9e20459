/*
 * Builds a laser pointer color picker from a layout holding a color palette, its left and right
 * buttons, and two bottle buttons that form a radio group. The palette reports each pick back to
 * this view, which forwards the chosen color to the Listener if one is set. setColor works the
 * other way, selecting the palette entry and the matching bottle.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiRadioContoller;

public class LaserPointerColor extends LinearLayout implements UiColorSelectionView2.IColorSelectionChanged {
    /**
     * A radio group over bottle0 and bottle1, handed to the palette together with the arrow
     * buttons.
     */
    UiRadioContoller bottlesRadioGroup;

    public interface Listener {
        public void ColorChanged(int newColor);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public LaserPointerColor(Context context, FragmentManager fragmentManager) {
        super(context);
        setOrientation(VERTICAL);

        inflate(context, R.layout.control_laserpointer_color, this);

        UiColorSelectionView2 palette = (UiColorSelectionView2) findViewById(R.id.colorPalette);

        bottlesRadioGroup = new UiRadioContoller(this, new int[]{R.id.bottle0, R.id.bottle1});

        palette.setUIParts(
                findViewById(R.id.paletteLeftButton),
                findViewById(R.id.paletteRightButton),
                bottlesRadioGroup);

        // Registers this view so that palette picks reach onColorSelected and
        // onGradationColorSelected.
        palette.setSelectionChangedListener((UiColorSelectionView2.IColorSelectionChanged)this);
    }

    public void onColorSelected(String keyGroup, String keySet, int indexInGroup, int color) {
        ColorChanged(color);
    }

    public void onGradationColorSelected(String keyGroup, String keySet, int indexInGroup, int color1, int color2) {
        // A gradation pick reports only its first color.
        ColorChanged(color1);
    }

    public void setColor(int color) {
        UiColorSelectionView2 palette = (UiColorSelectionView2) findViewById(R.id.colorPalette);
        palette.selectItemByColor(color);
        String keyGroup = palette.getSelectedGroup();

        // Group number 1 checks bottle1; any other group checks bottle0.
        if (NtInkManager.getGroupNameNumber(keyGroup) != 1){
            bottlesRadioGroup.select(R.id.bottle0);
        }else{
            bottlesRadioGroup.select(R.id.bottle1);
        }

    }

    private void ColorChanged(int newColor) {
        // With no listener set, color changes are dropped.
        if (listener != null)
            listener.ColorChanged(newColor);
    }

    /**
     * カラーの履歴を保存する
     */
    public void saveColorHstory() {
        // Stores the palette's color history through NtInkManager's standard routine.
        NtInkManager.saveColorHistoryStandard((UiColorSelectionView2) findViewById(R.id.colorPalette));
    }

}
