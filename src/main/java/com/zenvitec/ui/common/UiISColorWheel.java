/*
 * Provides a circular hue and saturation picker: a wheel background image with a small knob child
 * that follows the finger. Touches go through setTouchPoint, which keeps the point on the wheel
 * disc and moves the knob. The color is read back by turning the knob position into polar
 * coordinates around the wheel center: angle gives hue, distance gives saturation, and the stored
 * brightness gives value. setCurrentColor runs that mapping in reverse to place the knob. The
 * wheel geometry (mCenter, mRadius) exists only after onLayout, so a color set earlier is kept in
 * mDefaultColor and applied on the first layout.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;

public class UiISColorWheel extends FrameLayout {
    /**
     * Set in init before any dip2px call; dip2px multiplies dp by it and rounds, e.g. 20 dp at
     * density 2.0 gives 40 px.
     */
    private float mDensity = 1.0f;
    static final int KNOB_ELLIPSE_SIZE = 20;
    static final int KNOB_ELLIPSE_LINE_WIDTH = 2;
    static final int KNOB_WIDTH = 20;
    static final int KNOB_HEIGHT = 21;
    static final int KNOB_SHADOW_SIZE = 1;
    static final int KNOB_SHADOW_WIDTH = 0;
    static final int KNOB_SHADOW_HEIGHT = 1;
    static final int KNOB_SHADOW_OFFSET_X = 0;
    static final int KNOB_SHADOW_OFFSET_Y = 1;

    int mRadius;
    /**
     * Wheel center in view pixels. It stays (0, 0) until onLayout, and colorAtPoint and
     * setCurrentColor read a zero coordinate as no geometry yet.
     */
    Point mCenter;
    Rect mKnobRect;
    Paint mKnobPen;
    Size mKnobSize;
    /**
     * Knob center in view coordinates. It is (-1, -1) until the first layout places it, and
     * onLayout uses that to detect the first layout.
     */
    Point mTouchPoint;
    boolean mSelected;
    /**
     * Scratch array shared by colorAtPoint and setCurrentColor; each call overwrites all three
     * entries.
     */
    float[] mHSV;
    float mBrightness;
    int mDefaultColor;
    private UiColorSelectionView2.IColorWheelSelectionChanged mOuterSelectEventListener;

    UiISColorKnob mKnobView = null;

    public class UiISColorKnob extends View {

        public UiISColorKnob(Context context) {
            super(context);
        }

        public UiISColorKnob(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public UiISColorKnob(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Reserves room at the right and bottom for the shadow. Each ternary picks the smaller
            // of the knob and shadow sizes, so 0 dp comes off the width and 1 dp off the height.
            // The inset then keeps the stroke inside the view.
            UiISColorWheel.this.mKnobRect.set(0, 0, width - dip2px(KNOB_WIDTH > KNOB_SHADOW_WIDTH ? KNOB_SHADOW_WIDTH : KNOB_WIDTH),
                    height - dip2px(KNOB_HEIGHT > KNOB_SHADOW_HEIGHT ? KNOB_SHADOW_HEIGHT : KNOB_HEIGHT));
            UiISColorWheel.this.mKnobRect.inset(dip2px(KNOB_ELLIPSE_LINE_WIDTH), dip2px(KNOB_ELLIPSE_LINE_WIDTH));

            UiISColorWheel.this.mKnobPen.setStyle(Paint.Style.FILL);
            // The fill is drawn at full brightness, so it shows hue and saturation only, whatever
            // mBrightness is.
            UiISColorWheel.this.mKnobPen.setColor(UiISColorWheel.this.getCurrentColor(1.0f));
            canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width() / 2, mKnobPen);

            // Two rings of the same width follow: a black one with a shadow layer, then a white
            // one drawn over it.
            UiISColorWheel.this.mKnobPen.setStyle(Paint.Style.STROKE);
            UiISColorWheel.this.mKnobPen.setColor(Color.BLACK);
            UiISColorWheel.this.mKnobPen.setStrokeWidth(CmUtils.dipToPx((float)KNOB_ELLIPSE_LINE_WIDTH));
            UiISColorWheel.this.mKnobPen.setShadowLayer(KNOB_SHADOW_SIZE, CmUtils.dipToPx(KNOB_SHADOW_OFFSET_X), CmUtils.dipToPx(KNOB_SHADOW_OFFSET_Y), Color.argb(255, 0, 0,0));
            canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width() / 2, mKnobPen);
            UiISColorWheel.this.mKnobPen.setStyle(Paint.Style.STROKE);
            UiISColorWheel.this.mKnobPen.setColor(Color.WHITE);
            UiISColorWheel.this.mKnobPen.setStrokeWidth(CmUtils.dipToPx((float)KNOB_ELLIPSE_LINE_WIDTH));
            canvas.drawCircle(mKnobRect.centerX(), mKnobRect.centerY(), mKnobRect.width() / 2, mKnobPen);
        }
    }

    public UiISColorWheel(Context context) {
        super(context);
        init(context);
    }

    public UiISColorWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UiISColorWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setSelectionChangedListener(UiColorSelectionView2.IColorWheelSelectionChanged l) {
        mOuterSelectEventListener = l;
    }

    private int dip2px(float dpValue) {
        return Math.round(dpValue * mDensity);
    }


    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mBrightness = 1.0f;
        mKnobRect = new Rect();
        this.mKnobPen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.mKnobSize = new Size(dip2px(KNOB_WIDTH), dip2px(KNOB_HEIGHT));
        this.mTouchPoint = new Point(-1,-1);
        this.mCenter = new Point();
        // The knob is added as a child but stays hidden until setSelected(true) or showKnob(true).
        this.setKnobView(new UiISColorKnob(context));
        if (mKnobView != null) {
            this.mKnobView.setVisibility(View.GONE);
        }
        this.mSelected = false;
        this.mHSV = new float[3];
        this.mDefaultColor=Color.WHITE;

        this.setBackgroundResource(R.drawable.colorwheel);

        // Lets the knob draw past the view edge when the touch point sits on the wheel rim, since
        // the knob is centered on that point.
        this.setClipChildren(false);
    }

    static double UiISColorWheel_PointDistance(Point p0, Point p1) {
        return Math.sqrt( (p0.x - p1.x) * (p0.x - p1.x) + (p0.y - p1.y) * (p0.y - p1.y) );
    }

    int colorAtPoint (Point imagePt) {
        return colorAtPoint(imagePt, mBrightness);
    }

    int colorAtPoint (Point imagePt, float brightness) {
        // Before the first layout there is no wheel geometry; fall back to the default color
        if (mCenter.x == 0 || mCenter.y == 0) {
            Color.colorToHSV(mDefaultColor, mHSV);
            mHSV[2] = brightness;
            return Color.HSVToColor(mHSV);
        }

        // viewToImageSpace changes the point it is given, so the center is copied first.
        Point center = viewToImageSpace(new Point(mCenter));
        double r0 = imagePt.x - center.x;
        double r1 = imagePt.y - center.y;
        // Example for a 200 x 200 view (radius 99, center (100, 100), which is (99, 99) in image
        // space): a touch at view (100, 50) becomes (99, 149) with offsets (0, 50). The angle is 0
        // + PI, giving hue 0.5 * 360 = 180, and saturation is 50 / 99, about 0.51.
        double th = Math.atan2(r0, r1);

        th += Math.PI;

        double r2 = UiISColorWheel_PointDistance(imagePt, center);

        // The hue fraction is capped just below 1 so the hue stays under 360; saturation is capped
        // at 1 for points beyond the radius.
        double c0 = Math.max(Math.min(th / ( Math.PI * 2.0), 0.9999998807907104), 0.0f);
        double c1 = Math.max(Math.min(r2 / (double)mRadius, 1), 0);

        mHSV[0] = (float)c0 * 360.0f;
        mHSV[1] = (float)c1;
        mHSV[2] = brightness;
        return Color.HSVToColor(mHSV);
    }

    /**
     * Changes and returns vp. y is flipped to a bottom-up axis, then both coordinates are shifted
     * by the corner of a square of side 2 * mRadius centered in the view.
     */
    Point viewToImageSpace (Point vp) {
        int h = this.getWidth();
        int k = this.getHeight();
        // Get the point in bottom left coordinate space
        vp.y = k - vp.y;

        Point imageDrawPoint = new Point(Math.round((float)(h / 2.0 - mRadius)), Math.round((float)(k / 2.0 - mRadius)));

        vp.x = vp.x - imageDrawPoint.x;
        vp.y = vp.y - imageDrawPoint.y;

        return vp;
    }

    /**
     * Sets the knob bounds directly around mTouchPoint at mKnobSize. onLayout here does not run
     * the FrameLayout child layout, so this is what positions the knob.
     */
    void updateKnob () {
        if (mKnobView == null)
            return;

        this.mKnobView.setLeft(this.mTouchPoint.x - this.mKnobSize.width / 2);
        this.mKnobView.setTop(this.mTouchPoint.y - this.mKnobSize.height / 2);
        this.mKnobView.setRight(this.mTouchPoint.x + this.mKnobSize.width / 2);
        this.mKnobView.setBottom(this.mTouchPoint.y + this.mKnobSize.height / 2);
    }

    int getCurrentColor () {
        return getCurrentColor(mBrightness);
    }

    public int getCurrentColor (float brightness) {
        Point imagePt = viewToImageSpace(new Point(mTouchPoint));
        int color = colorAtPoint (imagePt, brightness);
        // Alpha is forced to 255.
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Inverse of colorAtPoint: hue picks an angle offset by PI/2 and saturation a distance along
     * it. With hue 0, saturation 1, radius 99 and center (100, 100), the angle is PI/2 and the
     * knob lands at (100, 199), straight below the center; colorAtPoint reads that back as a hue
     * just under 360.
     */
    void setCurrentColor (int c) {
        Color.colorToHSV(c, mHSV);
        float h = mHSV[0] / 360.0f;
        float s = mHSV[1];
        this.mBrightness = mHSV[2];

        if (mCenter.x == 0 || mCenter.y == 0)
        {
            this.mDefaultColor = c;
        } else {
            double angle = (h * 2.0 * Math.PI) + Math.PI / 2.0;
            float radius = s * mRadius;

            Point pivPoint = new Point();
            pivPoint.x = mCenter.x + (int) Math.round(radius * Math.cos(angle));
            pivPoint.y = mCenter.y + (int) Math.round(radius * Math.sin(angle));
            this.setTouchPoint (pivPoint);
            this.updateKnob();
        }

    }

    /**
     * A point outside the disc is projected onto the rim along the line from the center. With
     * center (100, 100) and radius 99, a touch at (300, 100) has offset (200, 0) and unit vector
     * (1, 0), so it becomes (199, 100).
     */
    void setTouchPoint (Point aPoint) {
        // If the distance from the color wheel center is less than the radius of the color wheel,
        // then the touch point is kept as is. Otherwise, a new point is calculated
        if (UiISColorWheel_PointDistance(mCenter, aPoint) < mRadius) {
            this.mTouchPoint = aPoint;
        } else {
            // The coordinates of the touch point are translated so the origin is the color wheel center
            Point antiOriginPoint = new Point(aPoint.x - mCenter.x, aPoint.y - mCenter.y);

            double antiOriginPointRad = Math.sqrt(antiOriginPoint.x * antiOriginPoint.x + antiOriginPoint.y * antiOriginPoint.y);

            // Normalize the x and y components of the anti origin touch point
            double xNorm = antiOriginPoint.x / antiOriginPointRad;
            double yNorm = antiOriginPoint.y / antiOriginPointRad;

            this.mTouchPoint = new Point(this.mCenter.x + Math.round((float)(xNorm * this.mRadius)), this.mCenter.y + Math.round((float)(yNorm * this.mRadius)));
        }
        this.updateKnob();
    }

    /**
     * Replaces any previous knob child. Passing null removes the knob, after which updateKnob,
     * showKnob and setSelected skip it.
     */
    void setKnobView (UiISColorKnob aKnobView) {

        if (this.mKnobView != null)
            this.removeView (this.mKnobView);

        this.mKnobView = aKnobView;

        if (aKnobView != null) {
            this.addView(this.mKnobView, new LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        this.updateKnob();
    }

    /**
     * Shows or hides the knob and records the flag in mSelected, which isSelected returns; the
     * flag is not passed to the View selected state.
     */
    @Override
    public void setSelected (boolean flag) {
        if (this.mKnobView != null) {
            this.mKnobView.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        mSelected = flag;
    }

    @Override
    public boolean isSelected () {
        return mSelected;
    }

    /**
     * Brightness becomes the HSV value in getCurrentColor() and in what the listener receives; the
     * knob position does not depend on it.
     */
    public void setBrightness (float aBrightness) {
        mBrightness = aBrightness;
        this.updateKnob();
    }

    public float getBrightness () {
        return this.mBrightness;
    }

    public void showKnob (boolean show) {
        if (this.mKnobView != null) {
            this.mKnobView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed)
        {
            // Radius is half the shorter side minus 1 px: a 200 x 300 view gives radius 99 and
            // center (100, 150).
            this.mRadius = Math.min(this.getWidth(), this.getHeight()) / 2 - 1;
            mCenter.x = this.getWidth() / 2;
            mCenter.y = this.getHeight() / 2;

            if (mTouchPoint.x < 0 && mTouchPoint.y < 0) //if this is the first time layout...
                this.setCurrentColor(mDefaultColor);
            // On later layouts mTouchPoint keeps its earlier coordinates and the knob is only
            // moved back onto it.
            this.updateKnob();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only single-finger gestures pick a color; with more pointers the FrameLayout handling
        // runs.
        if (event.getPointerCount() == 1)
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps parent views from intercepting the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Every down, move and up event picks a color again and reports it, so the
                    // listener gets a stream of colors during a drag.
                    this.setTouchPoint(new Point((int) event.getX(), (int) event.getY()));
                    this.setSelected(true);
                    if (mOuterSelectEventListener != null)
                        mOuterSelectEventListener.onColorWheelSelected(this.getCurrentColor());
                    break;
                // Other actions, cancel included, are consumed without changing the color.
                default:
                    return true;
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

}
