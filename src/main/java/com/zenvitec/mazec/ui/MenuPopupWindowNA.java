/*
 * Popup menu variant that inflates the NA layout and adds a pen selector built from the service's
 * pen styles. loadView shows the pen selector only for stroke-capable input outside keyboard mode.
 * A pen choice sets the current pen index before a delayed dismiss. arrange aligns the item-space
 * counts of the filter, the pen selector and the language arranger before the popup is shown.
 */
package com.zenvitec.mazec.ui;

import android.view.LayoutInflater;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * NA用虫メニューを表示するウィンドウクラス
 * （NA側のレイアウトの際に使う）
 */
public class MenuPopupWindowNA extends MenuPopupWindow {
    /**
     * インスタンスを生成します。
     *
     * @param ims IME に渡すためのインスタンス
     * @param curText 編集ウィンドウ内のテキスト
     */
    public MenuPopupWindowNA(MazecIms ims, String curText) {
        super(ims, curText);
    }

    protected void arrange() {
        View view = getContentView();

        MenuSelectPen mslc = (MenuSelectPen) view.findViewById(RHelper.getResource("id.menu_select_pen"));
        MenuSelectFilter msf = (MenuSelectFilter) view.findViewById(RHelper.getResource("id.menu_select_filter"));

        int count = 0;
        // The pen selector takes the filter's count only when both of them are visible.
        if (msf != null && msf.getVisibility() == View.VISIBLE
                && mslc != null && mslc.getVisibility() == View.VISIBLE) {
            count = msf.getCountOfItemSpace();
            mslc.setCountOfItemSpace(count);
        }

        MenuSelectLanguageArranger msla = (MenuSelectLanguageArranger) view.findViewById(RHelper.getResource("id.im_menu_select_language_arranger"));
        if (msla != null && msla.isLanguageMenuVisible()) {
            if (msf != null && msf.getVisibility() == View.VISIBLE) {
                count = msf.getCountOfItemSpace();
                msla.setCountOfItemSpace(count);
            } else if (mslc != null && mslc.getVisibility() == View.VISIBLE) {
                // Without a visible filter, a fixed count of 8 is written to both the pen selector
                // and the language arranger, the same value MenuSelectFilter.initView sets for
                // itself.
                count = 8;
                mslc.setCountOfItemSpace(count);
                msla.setCountOfItemSpace(count);
            }
        }
    }

    @Override
    protected View loadView(final MazecIms ims) {
        LayoutInflater mMenuPopupLayoutInflater = ims.getLayoutInflater();
        View view = mMenuPopupLayoutInflater.inflate(RHelper.getResource("layout.menu_popup_na"), null);

        final MenuSelectPen mslc = (MenuSelectPen) view.findViewById(RHelper.getResource("id.menu_select_pen"));
        if (mslc != null) {
            if (ims.canInputStroke() && ims.getInputMode() != MazecIms.INPUT_MODE_KEYBOARD ) {
                // The selection starts at the service's current pen, and the value the selector
                // delivers is used directly as the pen index.
                mslc.initView(ims.getPenStyles(), ims.getCurrentPenIndex());
                mslc.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
                    @Override
                    public void onSelect(int val) {
                        ims.setCurrentPenIndex(val);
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
