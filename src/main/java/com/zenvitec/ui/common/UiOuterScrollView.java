/*
 * Gives up intercepting a touch when the touch point lies over a descendant whose class is
 * registered, so that inner view handles the gesture; ScrollView, ListView, EditText and GridView
 * are registered from the start and more can be added. onInterceptTouchEvent first asks
 * ScrollView's own logic, and only if that would intercept does it walk the child tree with
 * checkInnerScrollView, which moves the point into each child's coordinates and hit-tests children
 * that match.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class UiOuterScrollView extends ScrollView {

    /**
     * Matching uses isInstance, so subclasses match too; duplicates only cost extra checks.
     */
    ArrayList<Class> mTargetClasses = new ArrayList<Class>() {
        {
            add(ScrollView.class);
            add(ListView.class);
            add(EditText.class);
            add(GridView.class);
        }
    };

    public UiOuterScrollView(Context context) {
        super(context);
    }

    public UiOuterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UiOuterScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!super.onInterceptTouchEvent(ev)) {
            return false;
        }

        // Intercepts only when no matching descendant lies under the point.
        return checkInnerScrollView(ev.getX(), ev.getY(), (ViewGroup) this, (ArrayList<Class>) mTargetClasses);
    }

    public void addTargetClasses(Class[] classes) {
        for (int i = classes.length - 1; i >= 0; --i) {
            mTargetClasses.add(classes[i]);
        }
    }

    public void addTargetClass(Class clazz) {
        mTargetClasses.add(clazz);
    }

    /**
     * An empty list gives false; scan order does not change the result.
     */
    static boolean checkSubClass(Object v, ArrayList<Class> targetClasses) {
        int size = targetClasses.size();
        for (int i = size - 1; i >= 0; --i) {
            if (targetClasses.get(i).isInstance(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * x and y must already be in the parent's scrolled content coordinates; edges are inclusive,
     * so a child with left 0 and right 100 is hit at x = 100.
     */
    static boolean viewHitTest(float x, float y, ViewGroup base, View child) {
        return child.getLeft() <= x && x <= child.getRight()
                && child.getTop() <= y && y <= child.getBottom();
    }

    static boolean checkInnerScrollView(float x, float y,
            ViewGroup vg,
            ArrayList<Class> targetClasses) {
        // Adding the scroll offset turns a point on vg's visible area into content coordinates: y
        // = 50 in a group scrolled by 200 becomes 250 and hits a child spanning top 240 to bottom
        // 300.
        float dsx = vg.getScrollX();
        float dsy = vg.getScrollY();
        x += dsx;
        y += dsy;

        for (int i = vg.getChildCount() - 1; i >= 0; --i) {
            View v = vg.getChildAt(i);

            // With a null list nothing matches and the walk returns true.
            if (null != targetClasses) {
                if (checkSubClass(v, targetClasses)) {
                    if (viewHitTest(x, y, vg, v)) {
                        return false;
                    }
                }
            }

            if (v instanceof ViewGroup) {
                // Subtracting the child's left and top moves the point into the child's space; a
                // false from any depth ends the whole walk.
                if (!checkInnerScrollView(x - v.getLeft(),  y - v.getTop(), (ViewGroup) v, targetClasses)) {
                    return false;
                }
            }
        }

        return true;
    }
}
