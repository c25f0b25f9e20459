/*
 * A LinearLayout that behaves like a button by handling touches itself. Its pressed state follows
 * whether the pointer is inside its bounds, and a release inside those bounds performs a click.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 言語購入ボタン
 */
public class LangPurchaceButton extends LinearLayout {
    public LangPurchaceButton(Context context) {
        super(context);
    }

    public LangPurchaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action so the layout keeps receiving the gesture through
        // ACTION_UP.
        boolean result = true;
        boolean isPerformClick = false;
        int ev = event.getAction();
        switch( ev ) {
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            // ACTION_UP shares the bounds check below, so the click fires only when released
            // inside.
            case MotionEvent.ACTION_UP:
                isPerformClick = true;
                // fall through
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Event coordinates are local to this view, so its bounds run from 0 to its width
                // and height.
                boolean isInside = (x >= 0) && (x < getWidth()) && (y >= 0) && (y < getHeight());

                setPressed(isInside);
                if( isInside && isPerformClick ) {
                    performClick();
                    // The pressed state is cleared after the click so the button does not stay
                    // highlighted.
                    setPressed(false);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }
}
