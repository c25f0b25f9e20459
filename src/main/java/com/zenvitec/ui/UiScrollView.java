/*
 * Lets the user pan and pinch-zoom its single child view, clamping both so the scaled child cannot
 * be dragged past the view's edges. Touch events feed a ScaleGestureDetector and a
 * GestureDetector. Zooming goes through setScale, which sets the child's scaleX and scaleY,
 * re-clamps the scroll and notifies IOnZoomed listeners. Panning changes this view's own scroll
 * offset. On each layout pass and size change, adjustContentPos either reapplies saved state, fits
 * the child inside the margins, or only re-clamps the scroll.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.cm.MinMaxF;

import java.util.ArrayList;

public class UiScrollView extends FrameLayout
{
    public static interface IOnZoomed
    {
        void onZoomed(float oldzoom, float newzoom);
    }
    
    /**
     * Every requested scale is clamped into this range; adjustMinScale may lower its minimum so
     * that a computed fit scale is never clamped upward.
     */
    private MinMaxF _scaleRange = new MinMaxF(0.2f, 20.0f);
    
    private int _marginX = 10;
    private int _marginY = 10;
    
    private GestureDetector _scrollGesture;
    private ScaleGestureDetector _scaleGesture;
    
    private boolean _fitOnLayout = true;

    private ArrayList<IOnZoomed> _onZoomedListeners = new ArrayList<IOnZoomed>();
    
    /**
     * Set by onRestoreInstanceState; while it is non-null, every layout pass and size change
     * restores from it instead of fitting.
     */
    ScrollerParcelable _parcelable;
    
    public UiScrollView(Context context) {
        super(context);

        init(context);
    }
    
    public UiScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }
    
    public UiScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    
    public void addOnZoomedListener(IOnZoomed listener)
    {
        _onZoomedListeners.add(listener);
    }

    public void removeOnZoomedListener(IOnZoomed listener)
    {
        _onZoomedListeners.remove(listener);
    }
    
    private void fireOnZoomedEvent(float oldzoom, float newzoom)
    {
        for (IOnZoomed listener : _onZoomedListeners)
        {
            listener.onZoomed(oldzoom, newzoom);
        }
    }
    
    float limitScale(float scale)
    {
        return _scaleRange.limit(scale);
    }
    
    /**
     * Returns the child's scaled bounds in this view's visible coordinates, taking the child to
     * sit at the origin and scale about its centre. Example: a child 400 wide at scale 2 with
     * scrollX 0 gives centre 200 and half-width 400, so the rect spans -200 to 600.
     */
    private RectF getContentRect()
    {
        View content = getChildAt(0);
        float rawwidth = content.getWidth() / 2;    
        float rawheight = content.getHeight() / 2;
        
        PointF center = new PointF(rawwidth - getScrollX(), rawheight - getScrollY());
        float scaledwidth = rawwidth * content.getScaleX();
        float scaledheight = rawheight * content.getScaleY();
        
        return new RectF(center.x - scaledwidth, center.y - scaledheight, center.x + scaledwidth, center.y + scaledheight);
    }

    /**
     * Allowed scroll range on one axis: contentsize is this view's size, actualsize the scaled
     * child size and center the child's unscaled half-size. min aligns the child's leading edge
     * with the view's, and max aligns its trailing edge. Example: view 300 and child 400 at scale
     * 2 (actual 800) give min 200-400 = -200 and max 200-(300-400) = 300. A scaled child smaller
     * than the view yields min above max.
     */
    private MinMaxF getScrollRange(float contentsize, float actualsize, float center)
    {
        float halfactual = actualsize / 2;
        float min = center - halfactual;    // 画像の中心が一番左に来る時
        float max = center - (contentsize - halfactual);  // 画像の中心が一番右に来る時

        return new MinMaxF(min, max);
    }
    
    private float limitScroll(float val, float contentsize, float actualsize, float center)
    {
        MinMaxF range = getScrollRange(contentsize, actualsize, center);
        return range.limit(val);
    }
    
    private float limitScrollX(float scrollx, float width, float center)
    {
        return limitScroll(scrollx, getWidth(), width, center);
    }

    private float limitScrollY(float scrolly, float height, float center)
    {
        return limitScroll(scrolly, getHeight(), height, center);
    }
    
    void setScale(float scale)
    {
        setScale(scale, false);
    }
    
    /**
     * Applies the clamped scale to both axes, then re-clamps the scroll because the allowed range
     * depends on the scaled size. When the clamped value equals the current scaleX and force is
     * false, nothing happens and no listener is notified.
     */
    void setScale(float scale, boolean force)
    {
        float newscale = limitScale(scale);
        
        View content = getChildAt(0);
        float oldscale = content.getScaleX();
        
        if (force || oldscale != newscale)
        {
            content.setScaleX(newscale);
            content.setScaleY(newscale);
            
            adjustScroll();
            
            fireOnZoomedEvent(oldscale, newscale);
        }
    }
    
    void init(Context context)
    {
        // The pinch listener stores the child's scale at gesture start. On each scale event and
        // again at the end, it sets the scale to that stored value times the detector's current
        // scale factor.
        _scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float _scale = 1.0f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newscale = _scale * detector.getScaleFactor();
                setScale(newscale);
                
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                _scale = getChildAt(0).getScaleX();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);

                float newscale = _scale * detector.getScaleFactor();
                setScale(newscale);
                
                RectF rc = getContentRect();
                Log.d("ITest.scale", String.format("x=%.3f, y=%.3f, w=%.3f, h=%.3f", rc.left, rc.top, rc.width(), rc.height()));
            }
        });
        _scrollGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                super.onDown(e);
                
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceX and distanceY are the movement since the previous scroll event,
                // positive when the finger moves left or up, so adding them makes the child follow
                // the finger. The result is clamped and then truncated to whole pixels.
                float scrollx = getScrollX();
                float scrolly = getScrollY();
                
                RectF contentrc = getContentRect();
                View content = getChildAt(0);
                float newx = limitScrollX(scrollx + distanceX, contentrc.width(), content.getWidth() / 2);
                float newy = limitScrollY(scrolly + distanceY, contentrc.height(), content.getHeight() / 2);
                
                setScrollX((int)newx);
                setScrollY((int)newy);
                
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Every event reaches both detectors; returning true keeps this view receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        _scaleGesture.onTouchEvent(event);
        _scrollGesture.onTouchEvent(event);
        
        return true;
    }
    
    
    /**
     * Scales the child to fit inside the view minus the margins and centres it. Example: view
     * 1000x600, margins 10 and child 490x580 give sx 980/490 = 2 and sy 580/580 = 1, so the scale
     * is 1. Scroll x is (490-1000)/2 = -255, which puts the child's centre at 245+255 = 500.
     */
    private void fitContents(int width, int height)
    {
        View content = getChildAt(0);
        if (content == null) return;
        
        int cx = content.getWidth();
        int cy = content.getHeight();
        
        if (cx <= 0 || cy <= 0) return;
        
        float sx = ((float) width - _marginX * 2) / cx;
        float sy = ((float) height - _marginY * 2) / cy;
        float scale = Math.min(sx, sy);
        // The minimum is lowered first so that a fit scale below the configured minimum is not
        // clamped away.
        adjustMinScale(scale);
        
        float x = (cx - width) / 2;
        float y = (cy - height) / 2;
        
        // Scroll is set before the scale; setScale re-clamps it only when the scale actually
        // changes.
        setScrollX((int)x);
        setScrollY((int)y);
        setScale(scale);
    }

    /**
     * Reapplies the saved scroll and scale. On an axis where the unscaled child is smaller than
     * the view, the child is centred as in fitContents; otherwise the saved offset is clamped
     * against the range for the saved scale.
     */
    private void restoreScroll(int width, int height)
    {
        View content = getChildAt(0);
        if (content == null) return;
    
        int cx = content.getWidth();
        int cy = content.getHeight();
    
        if (cx == 0 || cy == 0) return;
        
        RectF rc = getContentRect();
        float x;
        if (cx < width)
        {
            x = (cx - width) / 2;
        }
        else
        {
            // The bounds use the content rect at the saved scale, which is applied below.
            x = limitScrollX(_parcelable.getScrollX(), rc.width() / content.getScaleX() * _parcelable.getScale(), cx / 2);
        }
        
        float y;
        if (cy < height)
        {
            y = (cy - height) / 2;
        }
        else
        {
            y = limitScrollY(_parcelable.getScrollY(), rc.height() / content.getScaleY() * _parcelable.getScale(), cy / 2);
        }

        setScrollX((int)x);
        setScrollY((int)y);
        
        // Both the fit scale and the saved scale lower the minimum if needed, so the saved scale
        // survives clamping and zooming out to the fit scale stays possible.
        float scale = Math.min(((float)width - _marginX * 2) / cx, ((float)height - _marginY * 2) / cy);
        adjustMinScale(scale);
        adjustMinScale(_parcelable.getScale());
        setScale(_parcelable.getScale());
    }
    
    /**
     * Moves the scroll back inside the range for the current scale, calling setScroll only for an
     * axis whose value changes.
     */
    private void adjustScroll()
    {
        View content = getChildAt(0);
        if (content == null) return;

        RectF rc = getContentRect();

        int oldscrollx = getScrollX();
        int oldscrolly = getScrollY();
        int newscrollx = (int)limitScrollX(oldscrollx, rc.width(), content.getWidth() / 2);
        int newscrolly = (int)limitScrollY(oldscrolly, rc.height(), content.getHeight() / 2);
    
        if (newscrollx != oldscrollx) setScrollX(newscrollx);
        if (newscrolly != oldscrolly) setScrollY(newscrolly);
    }
    
    /**
     * Chooses a strategy for each layout: pending saved state first, then fitting, otherwise
     * clamping only.
     */
    private void adjustContentPos(int width, int height)
    {
        if (_parcelable != null)
        {
            restoreScroll(width, height);
        }
        else if (_fitOnLayout)
        {
            fitContents(width, height);
        }
        else
        {
            adjustScroll();
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        adjustContentPos(r - l, b - t);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        adjustContentPos(w, h);
    }

    
    //---- Save and Restore ----
    
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Only a ScrollerParcelable is kept; restoreScroll applies it on the next layout.
        super.onRestoreInstanceState(null);
        if (state instanceof ScrollerParcelable) {
            _parcelable = (ScrollerParcelable)state;
        }
    }

    
    @Override
    protected Parcelable onSaveInstanceState()
    {
        super.onSaveInstanceState();
        // The saved state is the scroll offset and the child's horizontal scale.
        return new ScrollerParcelable(getScrollX(), getScrollY(), getChildAt(0).getScaleX());
    }

    /**
     * writeToParcel and the Parcel constructor must handle the fields in the same order, two ints
     * then a float, or restored values are misread.
     */
    static class ScrollerParcelable
    implements Parcelable
    {
        int _scrollX;
        int _scrollY;
        float _scale;
        
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeInt(_scrollX);
            out.writeInt(_scrollY);
            out.writeFloat(_scale);
        }
        
        private ScrollerParcelable(Parcel in)
        {
            _scrollX = in.readInt();
            _scrollY = in.readInt();
            _scale = in.readFloat();
        }
        
        public ScrollerParcelable()
        {
            _scrollX = 0;
            _scrollY = 0;
            _scale = 1.0f;
        }
        
        public ScrollerParcelable(int x, int y, float scale)
        {
            _scrollX = x;
            _scrollY = y;
            _scale = scale;
        }
        
        public float getScale()
        {
            return _scale;
        }
        
        public int getScrollX()
        {
            return _scrollX;
        }
        
        public int getScrollY()
        {
            return _scrollY;
        }
        
        public static final Parcelable.Creator<ScrollerParcelable> CREATOR
        = new Parcelable.Creator<ScrollerParcelable>() {
            public ScrollerParcelable createFromParcel(Parcel in)
            {
                return new ScrollerParcelable(in);
            }
            
            public ScrollerParcelable[] newArray(int size)
            {
                return new ScrollerParcelable[size];
            }
        };
    }

    
    //---- Accessors ----
    
    public int getMarginX()
    {
        return _marginX;
    }

    public void setMarginX(int marginX)
    {
        this._marginX = marginX;
    }

    public int getMarginY()
    {
        return _marginY;
    }

    public void setMarginY(int marginY)
    {
        this._marginY = marginY;
    }

    public float getMaxScale()
    {
        return _scaleRange.getMax();
    }

    public void setMaxScale(float maxScale)
    {
        this._scaleRange.setMax(maxScale);
    }

    public float getMinScale()
    {
        return _scaleRange.getMin();
    }

    public void setMinScale(float minScale)
    {
        this._scaleRange.setMin(minScale);
    }
    
    /**
     * Lowers the minimum scale to minScale but never raises it.
     */
    private void adjustMinScale(float minScale)
    {
        if (_scaleRange.getMin() > minScale)
        {
            _scaleRange.setMin(minScale);
        }
    }


    // The child is measured without being constrained to this view's size
    @Override
    protected void measureChildWithMargins(View child,
            int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed)
    {
        // FrameLayout children carry MarginLayoutParams, so the cast holds. In UNSPECIFIED mode
        // the size is only a hint, so the child takes its own desired, unscaled size, which
        // getContentRect and fitContents then read.
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        
        final int widthSpec = MeasureSpec.makeMeasureSpec(
                lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED);
        final int heightSpec = MeasureSpec.makeMeasureSpec(
                lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);
        
        child.measure(widthSpec, heightSpec);
    }

}
