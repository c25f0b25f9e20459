package com.zenvitec.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

////////////////////////////////////////////////////////////////////////////////
//! @brief ImageButton that switches its selected state when clicked
////////////////////////////////////////////////////////////////////////////////
public class UiImageToggleButton extends ImageButton {

    private boolean mManualReset = false; // when true, a click only selects and never deselects
    private View.OnClickListener mOuterListener;

    public UiImageToggleButton(Context context)
    {
        super(context);
        init();
    }

    public UiImageToggleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public UiImageToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();

    }
    
    /**
     * Registers the click listener that is called after the selected state has been updated.
     */
    @Override
    public void setOnClickListener (View.OnClickListener l) {
        mOuterListener = l;
    }

    
    /**
     * Installs the internal click listener that updates the selected state.
     */
    protected void init() {
        
        // super is called directly because this class's own override only stores the listener.
        super.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With manual reset a click on a selected button leaves it selected, yet the outer
                // listener is still called.
                if (mManualReset == false) {
                    setSelected(!isSelected());
                } else {
                    if (isSelected() == false)
                        setSelected(true);
                }
                if (mOuterListener != null)
                    mOuterListener.onClick(v);
            }
        });

    }
    
    /**
     * Sets how a click changes the selected state.
     * <p>
     * true    :   a click only selects; deselecting is left to the caller
     * false   :   a click toggles the selected state
     * @param s : whether deselecting is done manually
     */
    protected void setManualReset(boolean s) {
        mManualReset = s;
    }

}
