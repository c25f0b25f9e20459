/*
 * Image button that acts as a radio choice. Its own click handler is installed on the base class
 * once at construction; it marks the button selected, reports the id to the group listener, and
 * only then calls any click listener set from outside. setOnClickListener is overridden to store
 * that outside listener instead of replacing the internal handler.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

////////////////////////////////////////////////////////////////////////////////
//! @brief Image button that is one choice of a radio group (UiRadioContoller)
////////////////////////////////////////////////////////////////////////////////
public class UiImageRadioButton extends UiImageButton implements IUiRadioItem {

    private IUiSelectChanged mSelectChangedListener = null;
    private View.OnClickListener mOuterListener;

    public UiImageRadioButton(Context context)
    {
        super(context);
        init();
    }

    public UiImageRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @Override
    public void setSelectChangedListener(IUiSelectChanged listener) {
        mSelectChangedListener = listener;
    }

    /**
     * Registers the click listener that is called after the choice has been reported.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Not passed to the base class: that would replace the handler from init and stop the
        // selection and the report.
        mOuterListener = l;
    }

    /**
     * A click selects this button (it never deselects it) and reports its id, so the group can
     * deselect the previous choice.
     */
    private void init() {
        // super is needed here because this class's own setOnClickListener only stores the outer
        // listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the chosen button again keeps it selected and reports again, so the
                // listener gets repeats.
                if (!isSelected()) {
                    setSelected(true);
                }
                if (mSelectChangedListener != null) {
                    mSelectChangedListener.onSelected(getId());
                }
                if (mOuterListener != null) {
                    mOuterListener.onClick(v);
                }
            }
        });
    }
}
