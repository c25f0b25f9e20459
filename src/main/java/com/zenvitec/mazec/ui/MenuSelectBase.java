/*
 * Base for menu selectors laid out as a frame around a row of option views. It stores the selected
 * value, which is -1 until initView runs, and wires option views by resource id so that each
 * reports a fixed value through onSelect to a single listener. It also holds an item-space count
 * that popup windows copy between selectors. When not given an exact width, onMeasure widens the
 * frame to fit every non-gone child of the inner top row at a desired per-item width, plus
 * paddings and margins.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class MenuSelectBase extends FrameLayout {
    /**
     * The listener receives the value bound to the clicked option, and is package-private.
     */
    interface OnSelectListener {
        void onSelect(int val);
    }

    /**
     * -1 means nothing is selected yet; subclasses read this field directly.
     */
    protected int mSelected;
    private OnSelectListener mOnSelectListener = null;
    /**
     * スペースにあてるITEM数
     */
    protected int mCountOfItemSpace;

    public MenuSelectBase(Context context) {
        super(context);
        mSelected = -1;
    }

    public MenuSelectBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected = -1;
    }

    protected void initView(int val) {
        mSelected = val;
    }

    /**
     * The field is updated before the listener runs, so the listener can read the selection back
     * from the selector.
     */
    protected void onSelect(int val) {
        mSelected = val;
        if (mOnSelectListener != null) {
            mOnSelectListener.onSelect(val);
        }
    }

    public int getSelectedIndex() {
        return mSelected;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    protected void setOnClickListener(int resId, final int val) {
        setOnClickListener(resId,val,true);
    }

    /**
     * When visible is false, the view is set to GONE and gets no listener; an id that finds no
     * view is ignored.
     */
    protected void setOnClickListener(int resId, final int val, boolean visible) {
        View v = findViewById(resId);
        if (v != null) {
            if (visible) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSelect(val);
                    }
                });
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // An exact width from the parent is kept as measured; only AT_MOST and UNSPECIFIED widths
        // are replaced.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }

        LinearLayout llt = (LinearLayout) findViewById(RHelper.getResource("id.linearLayoutTop"));
        if (llt != null) {
            Resources res = MazecIms.getInstance().getResources();
            final int MIN_W_ITEM = res.getDimensionPixelSize(RHelper.getResource("dimen.menu_select_item_desire_width"));
            // Example: paddings of 10+10, row margins of 4+4, no row padding, and three visible
            // children with 2+2 margins at a desired width of 48 give 20+8+0+3×(48+4)=184.
            int w = getPaddingLeft() + getPaddingRight();
            MarginLayoutParams mlpT = (MarginLayoutParams) llt.getLayoutParams();
            if (mlpT != null) {
                w += mlpT.leftMargin + mlpT.rightMargin;
            }
            w += llt.getPaddingLeft() + llt.getPaddingRight();
            int n = llt.getChildCount();
            for (int i = 0; i < n; ++i) {
                View v = llt.getChildAt(i);
                if (v != null && v.getVisibility() != View.GONE) {
                    w += MIN_W_ITEM;
                    MarginLayoutParams mlpV = (MarginLayoutParams) v.getLayoutParams();
                    if (mlpV != null) {
                        w += mlpV.leftMargin + mlpV.rightMargin;
                    }
                }
            }
            // The height from the super measure is kept, and the computed width is set without
            // being limited to the spec's size.
            setMeasuredDimension(w, getMeasuredHeight());
        }
    }

    /** スペースにあてるITEM数を設定します.
     *
     * @param count ITEM数
     */
    protected void setCountOfItemSpace(int count){
    	mCountOfItemSpace = count;
    }

    /** スペースにあてるITEM数を返します.
     *
     * @return ITEM数
     */
    protected int getCountOfItemSpace(){
    	return mCountOfItemSpace;
    }

}
