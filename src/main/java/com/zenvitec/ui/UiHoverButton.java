/*
 * Clickable, non-focusable view that measures to a fixed size set through setSize, 40×40 by
 * default. On each layout it stores its bounds in its own coordinates. onDraw draws nothing.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class UiHoverButton extends View {

    Rect _realrect = new Rect();

    float _layoutwidth = 40;
    float _layoutheight = 40;

    boolean _ispush = false;// 触ってる途中
    boolean _ispush_inside = false;// 枠の内側にいるか

    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public UiHoverButton(Context context) {
        super(context);

        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0xff0000ff);
        this.setClickable(true);
        this.setFocusable(false);
    }

    public float get_layoutwidth() {
        return _layoutwidth;
    }

    public float get_layoutheight() {
        return _layoutheight;
    }

    /**
     * Does not request layout; the new size takes effect at the next measure pass.
     */
    public void setSize(int w,int h)
    {
        this._layoutwidth=w;
        this._layoutheight=h;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ignores the parent's measure specs and truncates the float sizes to whole pixels.
        this.setMeasuredDimension((int) _layoutwidth, (int) _layoutheight);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds moved to the origin: a layout of (10,20,50,60) gives (0,0,40,40).
        _realrect.left = 0;
        _realrect.top = 0;
        _realrect.right = right-left;
        _realrect.bottom = bottom-top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }


}
