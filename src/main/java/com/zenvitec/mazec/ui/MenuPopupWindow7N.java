/*
 * Popup menu variant that inflates the 7N layout and adds line width and line color selectors for
 * stroke input. loadView runs during the base constructor and shows both selectors only when the
 * service can take strokes and is not in keyboard mode. Each choice is sent to the service before
 * a delayed dismiss. arrange, which popup calls before showing, copies the color selector's
 * item-space count to the other visible selectors.
 */
package com.zenvitec.mazec.ui;

import android.view.LayoutInflater;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

/**
 * 7N用虫メニューを表示するウィンドウクラス
 */
public class MenuPopupWindow7N extends MenuPopupWindow {
    /**
     * インスタンスを生成します。
     *
     * @param ims IME に渡すためのインスタンス
     * @param curText 編集ウィンドウ内のテキスト
     */
    public MenuPopupWindow7N(MazecIms ims, String curText) {
        super(ims, curText);
    }

    protected void arrange() {
        View view = getContentView();

        MenuSelectLineColor mslc = (MenuSelectLineColor) view.findViewById(RHelper.getResource("id.menu_select_line_color"));
        MenuSelectLineWidth mslw = (MenuSelectLineWidth) view.findViewById(RHelper.getResource("id.menu_select_line_width"));
        MenuSelectFilter msf = (MenuSelectFilter) view.findViewById(RHelper.getResource("id.menu_select_filter"));

        int count = 0;
        // Nothing is copied unless the color selector is shown, so in keyboard mode the filter
        // keeps the count it set for itself.
        if (mslc != null && mslc.getVisibility() == View.VISIBLE) {
        	count = mslc.getCountOfItemSpace();
            if (mslw != null && mslw.getVisibility() == View.VISIBLE) {
                mslw.setCountOfItemSpace(count);
            }
            if (msf != null && msf.getVisibility() == View.VISIBLE) {
                msf.setCountOfItemSpace(count);
            }
        }

        MenuSelectLanguageArranger msla = (MenuSelectLanguageArranger) view.findViewById(RHelper.getResource("id.im_menu_select_language_arranger"));
        // For example, if the color selector reports 6 and the filter 8, the filter is set to 6
        // above and the language arranger then also receives 6; the width selector's count is used
        // only when the filter is not visible.
        if (msla != null && msla.isLanguageMenuVisible()) {
            if (msf != null && msf.getVisibility() == View.VISIBLE) {
            	count = msf.getCountOfItemSpace();
        		msla.setCountOfItemSpace(count);
        	} else if (mslw != null && mslw.getVisibility() == View.VISIBLE) {
        		count = mslw.getCountOfItemSpace();
        		msla.setCountOfItemSpace(count);
        	}
        }
    }

    @Override
    protected View loadView(final MazecIms ims) {
        final MazecPreferences pref = MazecIms.getInstance().getPrefs();
        // Both values are read once and decide the visibility of both selectors.
        final boolean canStroke = ims.canInputStroke();
        final int inputMode = ims.getInputMode();

        LayoutInflater mMenuPopupLayoutInflater = ims.getLayoutInflater();
        // The view is inflated without a parent, and the base constructor then sets it as the
        // window content.
        View view = mMenuPopupLayoutInflater.inflate(RHelper.getResource("layout.menu_popup_7n"), null);

        final MenuSelectLineWidth mslw = (MenuSelectLineWidth) view.findViewById(RHelper.getResource("id.menu_select_line_width"));
        if (mslw != null) {
            if (canStroke && inputMode != MazecIms.INPUT_MODE_KEYBOARD) { //キーボード時インクの種類サイズ色非表示
                // The initial selection comes from the stored preference field lineWidthType.
                mslw.initView(pref.lineWidthType);
                mslw.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
                    @Override
                    public void onSelect(int val) {
                        // The value sent to the service is the selector's own getter result rather
                        // than val.
                        ims.setLineWidthType(mslw.getSelectedLineWidth());
                        delayedDismiss();
                    }
                });
            } else {
                // GONE takes the selector out of the layout, so arrange skips it and
                // MenuSelectBase measuring does not count it.
                mslw.setVisibility(View.GONE);
            }
        }

        final MenuSelectLineColor mslc = (MenuSelectLineColor) view.findViewById(RHelper.getResource("id.menu_select_line_color"));
        if (mslc != null) {
            if (canStroke && inputMode != MazecIms.INPUT_MODE_KEYBOARD) { //キーボード時インクの種類サイズ色非表示
                // 色の初期選択は lineColor にする
                mslc.initView(pref.lineColor);
                mslc.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
                    @Override
                    public void onSelect(int val) {
                        ims.setLineColor(mslc.getSelectedLineColor());
                        delayedDismiss();
                    }
                });
            } else {
                mslc.setVisibility(View.GONE);
            }
        }

        return view;
    }
}
