/*
 * Runs a dialog where the user picks a background color from a palette, a "transparent" toggle and
 * an opacity slider. The choice lives in a Parcelable Params that is saved to and restored from
 * the instance Bundle. The constructor splits an initial ARGB value into a transparent flag, an
 * opaque RGB and an opacity percent, and onCreateDialog wires the listeners. onStart pushes Params
 * into the views, the palette, slider and button callbacks write back into Params, and getColor
 * recombines them into one ARGB value or null. The private helpers look views up through
 * getDialogSafety, so they run only once the dialog has been built.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.zenvitec.cm.ColorUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiColorSelectionView2;
import com.zenvitec.ui.common.UiPlainSlider;
import com.zenvitec.ui.common.UiRadioContoller;

public class BackgroundColor extends UiDialog
    implements View.OnClickListener
             , UiColorSelectionView2.IColorSelectionChanged
             , UiPlainSlider.IOnValueChanged
{
    UiColorSelectionView2 mColorSelectionView;
    UiRadioContoller bottlesRadioGroup;

    /**
     * Single source of truth for the dialog's state; restoreInstanceState swaps in a whole new
     * instance rather than copying fields.
     */
    private Params _params = new Params();

    public BackgroundColor() {
    }

    /*
     * 初期色から透明チェック・RGB・不透明度を設定する。
     * null の場合は色未選択、不透明度 100。
     */
    public BackgroundColor(final Integer gradationColor0, final int dialogTitleId) {
        super();
        mTitleId = dialogTitleId;
        // Example: 0x80FF0000 has alpha 128, so opacity = round(128/255*100) = 50 and colorRGB
        // becomes 0xFFFF0000. Any alpha of 25 or less (25/255 ≈ 0.098) counts as transparent,
        // which stores opaque white at opacity 100.
        if (gradationColor0 != null) {
            if (BackgroundColor.isColorNone(gradationColor0)) {
                _params.isNoneChecked = true;
                _params.colorRGB = Color.argb(0xff, 0xff, 0xff, 0xff);
                _params.opacity = 100;
            } else {
                _params.isNoneChecked = false;
                _params.colorRGB = ColorUtils.colorWithAlpha(gradationColor0, 0xff);
                _params.opacity = Math.round(Color.alpha(gradationColor0) / (float)0xff * 100);
            }
        } else {
            _params.isNoneChecked = false;
            _params.colorRGB = null;
            _params.opacity = 100;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Params is restored before the dialog is built so the later onStart pushes the restored
        // state, not the constructor's, into the views.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        mViewId = R.layout.dialog_backgroundcolor;
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // set transparent button
        ((UiButton)dlg.findViewById(R.id.transparent)).setOnClickListener(this);
        
        // color selection view
        mColorSelectionView = (UiColorSelectionView2) dlg.findViewById(R.id.colorPalette);
        bottlesRadioGroup = new UiRadioContoller(dlg, new int[] {R.id.bottle0, R.id.bottle1});
        mColorSelectionView.setUIParts(dlg.findViewById(R.id.paletteLeftButton),
                                       dlg.findViewById(R.id.paletteRightButton),
                                       bottlesRadioGroup);
        mColorSelectionView.setSelectionChangedListener(this);

        // opacity slider
        UiPlainSlider slider = (UiPlainSlider) dlg.findViewById(R.id.opacity);
        // The value the slider reports, from 10 to 100, is stored directly as the opacity percent,
        // so these ticks fix the allowed opacity range.
        slider.setTickList(new UiPlainSlider.TickInfo[] {
                                new UiPlainSlider.TickInfo(0,    10),
                                new UiPlainSlider.TickInfo(250,  25),
                                new UiPlainSlider.TickInfo(500,  50),
                                new UiPlainSlider.TickInfo(750,  75),
                                new UiPlainSlider.TickInfo(1000, 100),
                            });
        slider.setValueChangedListener(this);

        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreInstanceState.
        outState.putParcelable("BackgroundColorDialogParams", _params);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        _params = savedInstanceState.getParcelable("BackgroundColorDialogParams");
    }

    @Override
    public void onStart() {
        // The flag is applied first because setColor checks it to decide whether to clear the
        // palette selection after selecting the stored color.
        setNoneChecked(_params.isNoneChecked);
        setColor(_params.colorRGB, _params.opacity);
        super.onStart();
    }

    // UiColorSelectionView2.IColorSelectionChanged
    @Override
    public void onColorSelected(String itemGroup, String itemSet, int itemIndex, int colorValue) {
        // 色を変更した場合は透明を解除する
        colorChanged(colorValue);
        // colorChanged stores the new RGB first, so the palette reselection done by
        // setNoneChecked(false) uses the new color rather than the previous one.
        setNoneChecked(false);
    }
    @Override
    public void onGradationColorSelected(String itemGroup, String itemSet,
            int itemIndex, int colorValue1, int colorValue2) {
        // 色を変更した場合は透明を解除する
        colorChanged(colorValue1);
        // Only the first color of a gradation pair is kept.
        setNoneChecked(false);
    }

    // UiPlainSlider.IOnValueChanged
    @Override
    public void onValueChanged(int pos, int value, boolean isFinished) {
        // isFinished is ignored, so every intermediate drag value overwrites the stored opacity.
        opacityChanged(value);
    }

    // UiDialog
    @Override
    public void onDone(View view) {
        // 色の履歴を更新する
        NtInkManager.saveColorHistoryBackground(mColorSelectionView);

        super.onDone(view);
    }

    /*
     * 「透明」ボタン
     */
    @Override
    public void onClick(View v)
    {
        // The button's selected state at the time of the click becomes the transparent flag.
        if (v.getId() == R.id.transparent) {
            isNoneCheckedChanged(v.isSelected());
        }
    }

    /*
     * 静的メソッド
     */
    public static boolean isColorNone(int color)
    {
        // Example: alpha 25 gives 0.098 and counts as none; alpha 26 gives 0.102 and does not.
        if (Color.alpha(color) / (float)0xff < 0.1) {
            return true;    // 不透明度 0.1 未満は透明扱い
        }
        return false;
    }

    public boolean isNoneChecked() { return _params.isNoneChecked; }

    private void setNoneChecked(final boolean isChecked) {
        Dialog dlg = getDialogSafety();
        UiButton button = (UiButton) dlg.findViewById(R.id.transparent);
        button.setSelected(isChecked);
        isNoneCheckedChanged(isChecked);
    }

    private void isNoneCheckedChanged(boolean checked)
    {
        _params.isNoneChecked = checked;
        Dialog dlg = getDialogSafety();
        UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
        // Selecting index -1 with an empty set in the current group clears the palette highlight;
        // unchecking restores the highlight from the stored RGB, if any.
        if (checked) {
            colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
        } else if (_params.colorRGB != null){
            colorSelectionView.selectItemByColor(_params.colorRGB, false);
        }
    }

    public Integer getColor() {
        Integer c;
        // Transparent wins over any stored color, and the result is null only when no color was
        // ever set.
        if (_params.isNoneChecked) {
            c = Color.argb(0, 0xff, 0xff, 0xff); // 透明
        } else if (_params.colorRGB != null){
            // Example: opacity 50 gives round(127.5) = 128; the min caps results above 255 if
            // opacity exceeds 100.
            int a = Math.round(_params.opacity / (float)100 * 0xff);
            a = Math.min(a, 0xff);
            c = ColorUtils.colorWithAlpha(_params.colorRGB, a);
        } else {
            c = null;
        }
        return c;
    }
    private void setColor(final Integer colorRGB, final int opacity) {
        Dialog dlg = getDialogSafety();
        
        // value
        UiColorSelectionView2 colorSelectionView = (UiColorSelectionView2)dlg.findViewById(R.id.colorPalette);
        if (colorRGB != null) {
            colorSelectionView.selectItemByColor(colorRGB);
            if (_params.isNoneChecked) {
                colorSelectionView.selectItem(colorSelectionView.getSelectedGroup(), "", -1);
            }
        }
        // Group number 1 selects the second bottle; every other group selects the first.
        int group = NtInkManager.getGroupNameNumber(colorSelectionView.getSelectedGroup());
        if (group != 1) {
            bottlesRadioGroup.select(R.id.bottle0);
        }
        else {
            bottlesRadioGroup.select(R.id.bottle1);
        }

        // Updates Params and re-tints the slider to the shown color.
        if (colorRGB != null) {
            colorChanged(colorRGB);
        }
        
        UiPlainSlider slider = (UiPlainSlider)dlg.findViewById(R.id.opacity);
        slider.setCurrentValue(opacity);
    }

    private void colorChanged(final int colorRGB) {
        _params.colorRGB = colorRGB;
        Dialog dlg = getDialogSafety();
        UiPlainSlider slider = (UiPlainSlider)dlg.findViewById(R.id.opacity);
        // The slider's two colors are the RGB at alpha 0x19 and the opaque RGB.
        slider.setSliderColor(ColorUtils.colorWithAlpha(colorRGB, 0x19), colorRGB);
    }

    private void opacityChanged(final int opacity) {
        _params.opacity = opacity;
    }

    public static class Params implements Parcelable {
        public boolean isNoneChecked;
        public Integer colorRGB;
        public int opacity;

        public Params() { }

        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) { return new Params(in); }
            @Override
            public Params[] newArray(int size) { return new Params[size]; }
        };

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor; writeValue is used because
            // colorRGB may be null.
            dest.writeInt(isNoneChecked ? 1 : 0);
            dest.writeValue(colorRGB);
            dest.writeInt(opacity);
        }

        private Params(Parcel in) {
            isNoneChecked = in.readInt() != 0;
            colorRGB = (Integer) in.readValue(null);
            opacity = in.readInt();
        }
    }
}
