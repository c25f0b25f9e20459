/*
 * Keeps one-of-many selection over a fixed set of view ids, looked up in either a Dialog or a
 * container View, using the views' selected flag. Changes come from select calls or from
 * IUiRadioItem views, which init registers this controller on, so their changes also pass through
 * select. Each accepted change updates the previous and new view flags, records the id and is
 * forwarded to an optional listener.
 */
package com.zenvitec.ui.common;

import android.app.Dialog;
import android.view.View;

public class UiRadioContoller implements IUiRadioItem.IUiSelectChanged {
    private View mContainerView;
    private Dialog mContainerDialog;
    /**
     * -1 means nothing selected; ids of zero or below are never looked up as views.
     */
    private int mSelected = -1;
    private int[] mButtonIds;
    private IUiRadioItem.IUiSelectChanged mSelectChangedListener;

    public UiRadioContoller(Dialog dlg, int[] buttonIds) {
        mButtonIds = buttonIds;
        mContainerDialog = dlg;
        mContainerView = null;
        // Clears the selected flag on every button found; mSelected is already -1, so no
        // notification is sent.
        init(-1);
    }

    public UiRadioContoller(View containerView, int[] buttonIds) {
        mButtonIds = buttonIds;
        mContainerView = containerView;
        mContainerDialog = null;
        init(-1);
    }

    /**
     * The dialog is searched when set, otherwise the view; null when neither holds the id.
     */
    private View findViewById(int id) {
        View v = null;
        if (null != mContainerDialog) {
            v = mContainerDialog.findViewById(id);
        }
        else if (null != mContainerView) {
            v = mContainerView.findViewById(id);
        }
        return v;
    }

    /**
     * 選択変更時のリスナを登録する
     * @param listener IUiRadioItemのselected状態変更時に呼び出される
     */
    public void setSelectChangedListener(IUiRadioItem.IUiSelectChanged listener) {
        mSelectChangedListener = listener;
    }

    public void select(int buttonId) {
        select(buttonId, false);
    }

    /**
     * 選択状態にするボタンのIDを指定する。
     * @param buttonId 変更するボタンを示すID
     * @param force すでに選択されている場合も強制的に設定する
     */
    public void select(int buttonId, boolean force) {
        // Without force, selecting the current id does nothing and notifies no one; with force the
        // flags are reapplied and the listener is called again.
        if (force || (buttonId != mSelected)) {
            if (mSelected > 0) {
                View prev = findViewById(mSelected);
                if (null != prev) {
                    prev.setSelected(false);
                }
            }
            if (buttonId > 0) {
                View v = findViewById(buttonId);
                if (null != v) {
                    v.setSelected(true);
                }
            }
            // Recorded even when no view with that id is found, so getSelected can return an id
            // with no view.
            mSelected = buttonId;
            if (null != mSelectChangedListener) {
                mSelectChangedListener.onSelected(buttonId);
            }
        }
    }

    private void init(int selectedId) {
        for (int i = mButtonIds.length - 1; i >= 0; --i) {
            View v = findViewById(mButtonIds[i]);
            if (null != v) {
                // Only the button whose id equals selectedId is marked; with -1 every found button
                // is cleared.
                v.setSelected((mButtonIds[i] == selectedId));

                // IUiRadioItem要素の場合は、selected状態の切り替えも通知してもらうように登録する
                if (v instanceof IUiRadioItem) {
                    ((IUiRadioItem)v).setSelectChangedListener(this);
                }
            }
        }
        if (mSelected != selectedId) {
            mSelected = selectedId;
            // このイベントも通知する
            if (null != mSelectChangedListener) {
                mSelectChangedListener.onSelected(selectedId);
            }
        }
    }

    public int getSelected() {
        return mSelected;
    }

    @Override
    public void onSelected(int id) {
        // Goes through select without force, so an id that is already selected is ignored.
        select(id);
    }

    public int indexFromId(int id) {
        // Searches mButtonIds in its given order. A missing id gives a negative value.
        for (int i = 0; i < mButtonIds.length; ++i) {
            if (mButtonIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public int idFromIndex(int idx) {
        // No range check: an index outside mButtonIds throws ArrayIndexOutOfBoundsException.
        return mButtonIds[idx];
    }
}
