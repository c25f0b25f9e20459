/*
 * A header control built from an inflated image button and a bold title. The titleText and image
 * attributes set its initial content, and choosing the image also chooses the title colour. Clicks
 * on the image button are forwarded to a listener stored through the overridden
 * setOnClickListener, so that listener belongs to the button rather than to the layout itself.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

public class UiButtonHeader extends RelativeLayout {
    private LayoutInflater          mInf            = null;
    private View.OnClickListener    mListener       = null;
    private ImageButton             mImageButton    = null;
    private TextView                mTitleView      = null;    
    private int                     mButtonTextColor= 0;    

    public UiButtonHeader(Context context) {
        this(context, null);
    }

    public UiButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        int                 title = 0;
        int                 image = 0;
        TypedArray          a     = context.obtainStyledAttributes(attrs, R.styleable.UiButtonHeader);

        try {
            // A resource id of 0 means not set, so that step is skipped.
            title = a.getResourceId(R.styleable.UiButtonHeader_titleText, 0);
            image = a.getResourceId(R.styleable.UiButtonHeader_image, 0);
        }
        finally {
            a.recycle();
        }

        mInf   = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
        // The layout is inflated into this view, so the returned view is this layout and the
        // lookups search its new children.
        View view = mInf.inflate(R.layout.control_button_header, this);

        mImageButton    = (ImageButton)view.findViewById(R.id.control_button_header);
        mTitleView      = (TextView)view.findViewById(R.id.control_button_header_title);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        if(title != 0){
            setTitle(title);
        }
        if(image != 0){
            setImageResource(image);
        }
        
        // The listener is read at click time, so it can be set after construction. A null listener
        // turns clicks into no-ops.
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onClick(v);
                }
            }
        });
    }

    /**
     * Overriding this means the layout never registers a click listener of its own. Only the image
     * button reacts.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void setTitle(int title) {
        if(mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setImageResource(int image) {
        if(mImageButton != null) {
       
            mImageButton.setImageResource(image);
           
            if(mTitleView != null) {
        
                // Two known drawables map to their matching colours. Any other image id falls back
                // to purple.
                switch(image){
                    case R.drawable.control_button_header_blue:
                        mButtonTextColor = getResources().getColor(R.color.button_header_blue);
                        break;
                       
                    case R.drawable.control_button_header_inapppurchase:
                        mButtonTextColor = getResources().getColor(R.color.button_header_inapppurchase);
                        break;

                    default:
                        mButtonTextColor = getResources().getColor(R.color.button_header_purple);
                }

                mTitleView.setTextColor(mButtonTextColor);
            }
        }
    }
    
    /**
     * This colour holds only until the next setImageResource call, which resets the title colour
     * to the one chosen for the image.
     */
    public void setTextColor (int aColor) {
        mTitleView.setTextColor(aColor);
    }
}
