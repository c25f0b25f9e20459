/*
 * Darkens the image of a background-less ImageButton while it is pressed. A color filter is set on
 * down and cleared on up, cancel or outside, and the event is always passed on to the base class.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

////////////////////////////////////////////////////////////////////////////////
//! @brief ImageButton that darkens its image while pressed when it has no background
////////////////////////////////////////////////////////////////////////////////
public class UiImageButton extends ImageButton
{
    ColorFilter mColorFilter = null;

    public UiImageButton(Context context)
    {
        super(context);
    }

    public UiImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getBackground() == null) {
            // Without a background there is no pressed state, so tint the image instead
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(mColorFilter == null){
                        // Multiplies each channel by 0xCC / 0xFF, about 80 %, and adds nothing. It
                        // is created on the first press and reused after that.
                        mColorFilter = new LightingColorFilter(0xFFcccccc, 0x000000);
                    }
                    setColorFilter(mColorFilter);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    clearColorFilter();
                    break;
                default:
                    break;
            }
        }
        
        // The base handling runs whether or not a filter was applied, so normal click handling is
        // kept.
        return super.onTouchEvent(event);
    }
}
