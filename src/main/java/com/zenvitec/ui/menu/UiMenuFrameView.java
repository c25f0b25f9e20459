/*
 * View that only draws: it is neither clickable nor focusable, and onTouchEvent returns false, so
 * every touch goes on to the views beneath it.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * アクションメニューの外枠。スクロールビューの上に重ねて枠の画像を描くだけで、タッチは下に通す。
 */
public class UiMenuFrameView extends View
{
    public UiMenuFrameView(Context context)
    {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
}
