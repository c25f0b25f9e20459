/*
 * Horizontal scroll container that narrows when it takes a touch gesture from its children. It
 * intercepts only when the standard HorizontalScrollView logic would, and then leaves the final
 * decision to a shared check on the touch position and a list of view classes. The list starts
 * with HorizontalScrollView and SeekBar, and the two add methods append to it.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////
//! @brief HorizontalScrollView that leaves touch events to inner views of the target classes
////////////////////////////////////////////////////////////////////////////////
public class UiOuterHorzScrollView extends HorizontalScrollView {
    ArrayList<Class> mTargetClasses = new ArrayList<Class>(){{add(HorizontalScrollView.class); add(SeekBar.class);}};

    public UiOuterHorzScrollView(Context context) {
        super(context);
    }
    public UiOuterHorzScrollView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public UiOuterHorzScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }


    public void addTargetClasses(Class[] classes) {
        for (int i = classes.length - 1; i >= 0; --i)
            mTargetClasses.add(classes[i]);
    }

    public void addTargetClass(Class cl) {
        mTargetClasses.add(cl);
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev) {
        // When the standard logic would not intercept, the children keep the event and the class
        // check is skipped.
        if (super.onInterceptTouchEvent(ev) == false)
            return false;

        return UiOuterScrollView.checkInnerScrollView(ev.getX(), ev.getY(), this, mTargetClasses);
    }

}
