/*
 * Draws a slider with labelled ticks, a drag handle and, when horizontal, a value balloon. It
 * keeps an integer position on a 0..1000 scale, which converts to a user value either linearly
 * between a minimum and maximum or piecewise through a tick list. The outer view holds the
 * configuration and the current position, and the inner bar class holds the geometry and does all
 * drawing, offset by the inner margins. Touches pass through a drag-interception helper, are
 * turned from pixels into a position by the bar, and reach setCurrentPos, which repaints and tells
 * the listener whether the change is final. The bar and the helper are built in init: the
 * attribute constructors call it directly, and the plain constructor waits until the view is
 * attached.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;

import java.text.DecimalFormat;

public class UiPlainSlider extends View {
    /**
     * Positions use this fixed integer scale whatever the value range is. setCurrentPos, the
     * converters and onDraw write the literals 1000 and 500 directly, so these constants alone do
     * not set the scale.
     */
    public static final int POS_MIN = 0;
    public static final int POS_MAX = 1000;
    public static final int POS_RANGE = POS_MAX - POS_MIN;

    /**
     * These sizes are in density-independent pixels. initMetrics converts them to pixels, and
     * styled attributes or setters may then override them.
     */
    private static final int DP_LABEL_HEIGHT = 40;
    private static final int DP_BAR_HEIGHT = 18;
    private static final int DP_TICK_WIDTH = 2;
    private static final int DP_TICK_HEIGHT = 4;
    private static final int DP_TRACKER_WIDTH = 12;
    private static final int DP_TRACKER_HEIGHT = 10;
    private static final int DP_BALLOON_WIDTH = 40;
    private static final int DP_BALLOON_HEIGHT = 35;
    private static final int DP_BALLOON_SPACING = 3;
    private static final int DP_LABEL_TEXT_SIZE = 15;
    private static final int DP_BALLOON_TEXT_SIZE = 18;

    /**
     * These are the default gaps between the view edges and the bar area. The bar draws inside
     * them, and touch coordinates are shifted by the left or top gap before they are converted.
     */
    private static final int DP_INNER_MARGIN_LEFT = 30;
    private static final int DP_INNER_MARGIN_TOP = 25;
    private static final int DP_INNER_MARGIN_RIGHT = 30;
    private static final int DP_INNER_MARGIN_BOTTOM = 30;

    private boolean mVertical = false;
    /**
     * This is the number of equal intervals between labelled ticks when no tick list is set.
     * setTickList replaces it with the tick count minus one.
     */
    private int mDivision = 4;
    /**
     * When the two colours are equal the bar is filled solid. When they differ it gets a gradient
     * from mColor0 at position 0 to mColor1 at position 1000.
     */
    private int mColor0 = 0xffd0d0d0;
    private int mColor1 = 0xffd0d0d0;
    private int mValueMin = 0;
    private int mValueMax = 100;
    /**
     * Label text is divided by this value: 1 shows integers and 10 shows one decimal place, so a
     * value of 125 is shown as 12.5.
     */
    private int mPrecision = 1;
    /**
     * When the current value equals this one, the balloon text switches to
     * mBalloonTextColorOnDefault. The initial -1 matches only a current value of -1.
     */
    private int mDefaultValue = -1;
    /**
     * setNoValue sets this flag and any applied setCurrentPos clears it. While it is set, listener
     * events and balloon text are suppressed.
     */
    private boolean mNoValue = false;
    /**
     * When this is true, init sets the drag helper's threshold to 0.
     */
    private boolean mBlockParentScroll = false;

    private int mInnerMarginLeft;
    private int mInnerMarginTop;
    private int mInnerMarginRight;
    private int mInnerMarginBottom;

    private int mLabelBgColor = 0x00000000;
    private int mTickColor = 0xff808080;
    private int mTickWidth = 3;
    private int mLabelColor = Color.BLACK;
    private int mBalloonTextColor = Color.WHITE;
    private int mBalloonTextColorOnDefault = 0xffff8050;

    /**
     * When this is non-null, it replaces the mValueMin/mValueMax interpolation in pos2value and
     * value2pos and supplies the ticks that are drawn.
     */
    private UiPlainSlider.TickInfo[] mTickList = null;

    /**
     * One tick: a position on the 0..1000 scale, and the value that is shown and interpolated at
     * that position.
     */
    public static class TickInfo {
        public int pos = 0;
        public int value = 0;

        public TickInfo() {
        }

        public TickInfo(int pos, int value) {
            this.pos = pos;
            this.value = value;
        }
    }

    /**
     * This is the current position on the 0..1000 scale. It is the only state that
     * onSaveInstanceState writes.
     */
    private int mCurrentPos = 0;
    /**
     * This is the last position reported to the listener. It starts at -1, so the first layout
     * reports the initial position.
     */
    private int mNotifiedPos = -1;

    private UiPlainSlider.UiPlainBar mBar = null;
    private UiDragInterceptionInhibitor mInterceptionInhibiter = null;
    /**
     * This is true between a touch down and the matching up or cancel. While it is true,
     * setCurrentPos reports its changes as not final.
     */
    private boolean mValueChanging = false;
    /**
     * This is the position at touch down. On release it is compared with the current position to
     * decide whether a final event must be forced.
     */
    private int mOrgPos = 0;
    private UiPlainSlider.IOnValueChanged mValueChangedListener;

    /**
     * initMetrics must run before the attributes are read. It supplies the density-scaled defaults
     * that getDimensionPixelSize falls back to.
     */
    public UiPlainSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mInitialized = false;
        this.initMetrics(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UiPlainSlider);
        this.mVertical = a.getBoolean(R.styleable.UiPlainSlider_vertical, this.mVertical);
        this.mDivision = a.getInteger(R.styleable.UiPlainSlider_division, this.mDivision);
        this.mColor0 = a.getColor(R.styleable.UiPlainSlider_color0, this.mColor0);
        // When color1 is absent it copies the resolved color0, so setting only color0 gives a
        // solid bar.
        this.mColor1 = a.getColor(R.styleable.UiPlainSlider_color1, this.mColor0);
        this.mValueMin = a.getInteger(R.styleable.UiPlainSlider_valueMin, this.mValueMin);
        this.mValueMax = a.getInteger(R.styleable.UiPlainSlider_valueMax, this.mValueMax);
        // This keeps mValueMin below mValueMax: reversed bounds are swapped, and equal bounds get
        // a range of 100. As a result the linear value2pos never divides by zero.
        if(this.mValueMin > this.mValueMax) {
            int tmp = this.mValueMin;
            this.mValueMin = this.mValueMax;
            this.mValueMax = tmp;
        } else if(this.mValueMin == this.mValueMax) {
            this.mValueMax = this.mValueMin + 100;
        }

        this.mPrecision = a.getInteger(R.styleable.UiPlainSlider_valuePrecision, 1);
        // Only 1 and 10 are accepted here; any other value is logged and replaced by 1.
        // setPrecision does not apply this check.
        if(this.mPrecision != 1 && this.mPrecision != 10) {
            CmLog.error("MadSlider: unknown precision %d", new Object[]{Integer.valueOf(this.mPrecision)});
            this.mPrecision = 1;
        }

        this.mLabelColor = a.getInteger(R.styleable.UiPlainSlider_labelTextColor, this.mLabelColor);
        this.mLabelBgColor = a.getColor(R.styleable.UiPlainSlider_labelBgColor, this.mLabelBgColor);
        this.mBalloonTextColor = a.getColor(R.styleable.UiPlainSlider_balloonTextColor, this.mBalloonTextColor);
        this.mTickColor = a.getColor(R.styleable.UiPlainSlider_tickColor, this.mTickColor);
        this.mLabelHeight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_labelHeight, this.mLabelHeight);
        this.mBarHeight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_barHeight, this.mBarHeight);
        this.mTickWidth = a.getDimensionPixelSize(R.styleable.UiPlainSlider_tickWidth, this.mTickWidth);
        this.mTickHeight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_tickHeight, this.mTickHeight);
        this.mTrackerWidth = a.getDimensionPixelSize(R.styleable.UiPlainSlider_trackerWidth, this.mTrackerWidth);
        this.mTrackerHeight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_trackerHeight, this.mTrackerHeight);
        this.mLabelTextSize = a.getDimensionPixelSize(R.styleable.UiPlainSlider_labelTextSize, this.mLabelTextSize);
        this.mBalloonTextSize = a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloonTextSize, this.mBalloonTextSize);
        this.mBalloonHeight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloonHeight, this.mBalloonHeight);
        this.mBalloonWidth = a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloonWidth, this.mBalloonWidth);
        this.mBalloonSpacing = a.getDimensionPixelSize(R.styleable.UiPlainSlider_balloonSpacing, this.mBalloonSpacing);

        this.mInnerMarginLeft = a.getDimensionPixelSize(R.styleable.UiPlainSlider_innerMarginLeft, this.mInnerMarginLeft);
        this.mInnerMarginTop = a.getDimensionPixelSize(R.styleable.UiPlainSlider_innerMarginTop, this.mInnerMarginTop);
        this.mInnerMarginRight = a.getDimensionPixelSize(R.styleable.UiPlainSlider_innerMarginRight, this.mInnerMarginRight);
        this.mInnerMarginBottom = a.getDimensionPixelSize(R.styleable.UiPlainSlider_innerMarginBottom, this.mInnerMarginBottom);

        this.mBlockParentScroll = a.getBoolean(R.styleable.UiPlainSlider_blockParentScroll, this.mBlockParentScroll);

        // init must run after all attributes are read, because it uses mVertical and
        // mBlockParentScroll.
        a.recycle();
        this.init(context);
    }

    /**
     * initMetrics fills these pixel sizes, and attributes or setters may override them. The field
     * initialisers here run before the constructor body, so initMetrics overwrites the 1.0 density
     * rather than the other way round.
     */
    private int mLabelHeight;
    private int mBarHeight;
    private int mTickHeight;
    private int mTrackerWidth;
    private int mTrackerHeight;
    private int mLabelTextSize;
    private int mBalloonTextSize;
    private int mBalloonHeight;
    private int mBalloonWidth;
    private int mBalloonSpacing;
    private boolean mInitialized;
    private float mDensity = 1.0F;
    /**
     * The pattern prints at most one decimal place and drops a trailing zero, so 12.0 prints as
     * 12.
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("0.#");

    /**
     * The result is rounded to the nearest pixel: at density 1.5, 15 dp gives 22.5, which rounds
     * to 23.
     */
    private int dip2px(float dip)
    {
        return (int)Math.round(mDensity * dip);
    }

    /**
     * Reads the display density and overwrites every dp-derived size, including the inner margins.
     * Calling it after construction throws away any attribute or setter values.
     */
    public void initMetrics(Context context)
    {
        mDensity = context.getResources().getDisplayMetrics().density;
        mLabelHeight = dip2px(DP_LABEL_HEIGHT);
        mBarHeight = dip2px(DP_BAR_HEIGHT);
        mLabelTextSize = dip2px(DP_LABEL_TEXT_SIZE);
        mBalloonTextSize = dip2px(DP_BALLOON_TEXT_SIZE);
        mTickWidth = dip2px(DP_TICK_WIDTH);
        mTickHeight = dip2px(DP_TICK_HEIGHT);
        mTrackerWidth = dip2px(DP_TRACKER_WIDTH);
        mTrackerHeight = dip2px(DP_TRACKER_HEIGHT);
        mBalloonHeight = dip2px(DP_BALLOON_HEIGHT);
        mBalloonWidth = dip2px(DP_BALLOON_WIDTH);
        mBalloonSpacing = dip2px(DP_BALLOON_SPACING);
        mInnerMarginLeft = dip2px(DP_INNER_MARGIN_LEFT);
        mInnerMarginRight = dip2px(DP_INNER_MARGIN_RIGHT);
        mInnerMarginTop = dip2px(DP_INNER_MARGIN_TOP);
        mInnerMarginBottom = dip2px(DP_INNER_MARGIN_BOTTOM);
    }

    public UiPlainSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses the dp defaults from initMetrics and the field defaults for the colours, range,
     * precision and orientation.
     */
    public UiPlainSlider(Context context) {
        super(context);

        mInitialized = false;
        this.initMetrics(context);
        // Without attributes the bar is created once the view is attached.
        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
            }

            @Override
            public void onViewAttachedToWindow(View view) {
                if(!mInitialized) {
                    init(getContext());
                }
            }
        });

    }

    public void setValueChangedListener(UiPlainSlider.IOnValueChanged listener) {
        this.mValueChangedListener = listener;
    }

    /**
     * The drag helper receives 1 for vertical and 2 for horizontal, read from mVertical at the
     * moment init runs. Setting mInitialized stops the attach listener from building a second bar.
     */
    private void init(Context context) {
        this.mBar = new UiPlainSlider.UiPlainBar(this);
        this.mInterceptionInhibiter = new UiDragInterceptionInhibitor(this, this.mVertical?1:2);
        if(this.mBlockParentScroll) {
            this.mInterceptionInhibiter.setThreshold(0);
        }

        this.mInitialized = true;
    }

    /**
     * With precision 1 the integer is printed as is. Otherwise the value is divided as a float, so
     * 125 with precision 10 gives 12.5.
     */
    private String composeLabelString(int value) {
        if(this.mPrecision == 1) {
            return Integer.toString(value);
        } else {
            float val = (float)value / (float)this.mPrecision;
            return this.mDecimalFormat.format((double)val);
        }
    }

    /**
     * Posts a redraw on the view's own thread, then notifies the listener; fixed is passed through
     * as the listener's finished flag.
     */
    private void onValueChanged(boolean fixed) {
        this.postInvalidate();
        this.fireValueChangedEvent(fixed);
    }

    /**
     * Does nothing when there is no listener or the slider is in the no-value state. Otherwise it
     * records the reported position, so onLayout can tell whether a report is still pending.
     */
    private void fireValueChangedEvent(boolean fixed) {
        if(this.mValueChangedListener != null && !this.mNoValue) {
            this.mNotifiedPos = this.mCurrentPos;
            int value = this.pos2value(this.mCurrentPos);
            this.mValueChangedListener.onValueChanged(this.mCurrentPos, value, fixed);
        }
    }

    /**
     * Recomputes the bar's length from the new size, then sends a final event if the position has
     * changed since the last report. This covers positions set before any listener was attached or
     * before the first layout.
     */
    protected void onLayout(boolean block, int left, int top, int right, int bottom) {
        super.onLayout(block, left, top, right, bottom);
        this.mBar.initDimmension();
        if(this.mNotifiedPos != this.mCurrentPos) {
            this.fireValueChangedEvent(true);
        }
    }
    /**
     * Only the size across the slider is overridden: label height plus bar height plus the two
     * margins on that axis. At density 1 a horizontal slider asks for 40+18+25+30 = 113 px of
     * height. The long axis keeps the size that super.onMeasure gave.
     */
    protected void onMeasure (int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int sz = this.mLabelHeight + this.mBarHeight;
        if(this.mVertical) {
            sz += mInnerMarginLeft + mInnerMarginRight;
            this.setMeasuredDimension(this.calcMeasuredSize(widthSpec, sz), this.getMeasuredHeight());
        } else {
            sz += mInnerMarginTop + mInnerMarginBottom;
            this.setMeasuredDimension(this.getMeasuredWidth(), this.calcMeasuredSize(heightSpec, sz));
        }

    }

    /**
     * Resolves the desired size against the measure spec: AT_MOST caps it at the spec size,
     * UNSPECIFIED takes it unchanged, and EXACTLY uses the spec size.
     */
    private int calcMeasuredSize(int sizeSpec, int size) {
        int specMode = MeasureSpec.getMode(sizeSpec);
        int specSize = MeasureSpec.getSize(sizeSpec);
        int measuredSize;
        switch(specMode) {
            case -2147483648:
                measuredSize = Math.min(specSize, size);
                break;
            case 0:
                measuredSize = size;
                break;
            case 1073741824:
                measuredSize = specSize;
                break;
            default:
                measuredSize = size;
        }

        return measuredSize;
    }

    /**
     * Values below 2 are ignored. When a tick list is set, it still decides what is drawn.
     */
    public void setDivision(int division) {
        if(division >= 2) {
            this.mDivision = division;
        }
    }

    /**
     * This setter and the ones after it only store the value, and post a redraw once the bar
     * exists. None of them asks for a new measure or layout.
     */
    public void setSliderColor(int color0, int color1) {
        this.mColor0 = color0;
        this.mColor1 = color1;
        if(this.mBar != null) {
            this.postInvalidate();
        }

    }

    public void setSliderColor(int color) {
        this.mColor0 = this.mColor1 = color;
        if (this.mBar != null) {
            this.postInvalidate();
        }
    }

    public void setLabelHeight(int height) {
        this.mLabelHeight = height;
        if(this.mBar != null) {
            this.postInvalidate();
        }

    }

    public void setTickHeight(int height) {
        this.mTickHeight = height;
        if(this.mBar != null) {
            this.postInvalidate();
        }
    }

    public void setBarHeight(int height) {
        this.mBarHeight = height;
        if(this.mBar != null) {
            this.postInvalidate();
        }

    }

    public void setLabelSize(int textSize) {
        this.mLabelTextSize = textSize;
        if(this.mBar != null) {
            this.postInvalidate();
        }
    }

    public void setInnerMargin(int left, int top, int right, int bottom) {
        this.mInnerMarginLeft = left;
        this.mInnerMarginTop = top;
        this.mInnerMarginRight = right;
        this.mInnerMarginBottom = bottom;
        if(this.mBar != null) {
            this.postInvalidate();
        }
    }

    /**
     * When request is false, only the field changes and nothing is redrawn.
     */
    public void setInnerMarginLeft(int margin, boolean request) {
        this.mInnerMarginLeft = margin;
        if(this.mBar != null && request) {
            this.postInvalidate();
        }
    }

    public void setInnerMarginRight(int margin, boolean request) {
        this.mInnerMarginRight = margin;
        if(this.mBar != null && request) {
            this.postInvalidate();
        }
    }

    /**
     * Uses the array as given. The division becomes the length minus one, and the value range
     * comes from the first and last ticks, swapped if they descend. pos2value finds a segment only
     * where positions ascend, and value2pos only where values ascend. An empty array fails at
     * index -1. No redraw is posted here.
     */
    public void setTickList(UiPlainSlider.TickInfo[] tickList) {
        this.mTickList = tickList;
        this.mDivision = tickList.length - 1;
        this.mValueMax = tickList[this.mDivision].value;
        this.mValueMin = tickList[0].value;
        if(this.mValueMax < this.mValueMin) {
            int tmp = this.mValueMax;
            this.mValueMax = this.mValueMin;
            this.mValueMin = tmp;
        }

    }

    /**
     * Repaints only when the value changes, since the default only affects the balloon text
     * colour.
     */
    public void setDefaultValue(int value) {
        if(this.mDefaultValue != value) {
            this.mDefaultValue = value;
            this.postInvalidate();
        }

    }

    /**
     * The value is not checked: anything other than 1 takes the float-division branch of
     * composeLabelString.
     */
    public void setPrecision(int precision) {
        this.mPrecision = precision;
    }

    /**
     * Only stores the flag: nothing is measured or redrawn here, and a drag helper already built
     * by init keeps the orientation it was given.
     */
    public void setVertical(boolean vertical) {
        this.mVertical = vertical;
    }

    /**
     * The flag is read only in init, so it takes effect only if it is set before init runs.
     */
    public void blockParentScroll(boolean block) {
        this.mBlockParentScroll = block;
    }

    public int getCurrentPos() {
        return this.mCurrentPos;
    }

    /**
     * Converts the stored position, so the result is rounded and may differ from a value given to
     * setCurrentValue.
     */
    public int getCurrentValue() {
        return this.pos2value(this.mCurrentPos);
    }

    public void setCurrentPos(int pos) {
        this.setCurrentPos(pos, false);
    }

    /**
     * Clamps the position to 0..1000, and does nothing if it is unchanged unless force is set. A
     * disabled view stores the new position silently. If the view is enabled or force is set, the
     * no-value state is cleared, the view repaints and the listener is told; the change counts as
     * final unless a drag is in progress.
     */
    public void setCurrentPos(int pos, boolean force) {
        if(pos < 0) {
            pos = 0;
        } else if(pos > 1000) {
            pos = 1000;
        }

        if(this.mCurrentPos != pos || force) {
            this.mCurrentPos = pos;
            if(this.isEnabled() || force) {
                this.mNoValue = false;
                this.onValueChanged(!this.mValueChanging);
            }

        }
    }

    public void setCurrentValue(int value) {
        this.setCurrentValue(value, false);
    }

    /**
     * The value is rounded to a position first, so it may not come back exactly. With a range of
     * 0..10000, 1234 becomes (1234000+5000)/10000 = 123, and getCurrentValue then returns
     * (1230000+500)/1000 = 1230.
     */
    public void setCurrentValue(int value, boolean force) {
        this.setCurrentPos(this.value2pos(value), force);
    }

    /**
     * Hides the balloon text and suppresses listener events until setCurrentPos next applies a
     * position. It does not repaint by itself.
     */
    public void setNoValue() {
        this.mNoValue = true;
    }

    /**
     * Positions at or outside the ends give the end values. With a tick list, segments are scanned
     * from the last one downward, and the value is interpolated inside the first segment that
     * contains pos, rounded by adding half the divisor. Ticks (0,0), (500,10), (1000,100) and pos
     * 750 give 10 + (250*90+250)/500 = 10+45 = 55. If no segment contains pos, the result is 0.
     */
    public int pos2value(int _pos) {
        int pos = _pos;
        int value;
        int value1;
        int pos1;
        if(this.mTickList != null) {
            if(pos <= 0) {
                return this.mTickList[0].value;
            }

            if(pos >= 1000) {
                return this.mTickList[this.mTickList.length - 1].value;
            }

            for(value = this.mTickList.length - 1; value > 0; --value) {
                UiPlainSlider.TickInfo elem0 = this.mTickList[value - 1];
                UiPlainSlider.TickInfo elem1 = this.mTickList[value];
                if(elem0.pos <= pos && pos <= elem1.pos) {
                    value1 = elem0.value;
                    pos1 = (pos - elem0.pos) * (elem1.value - elem0.value);
                    pos1 += (elem1.pos - elem0.pos) / 2;
                    pos1 /= (elem1.pos - elem0.pos);
                    return value1 + pos1;
                }
            }

            return 0;
        } else {
            if(pos <= 0) {
                return this.mValueMin;
            }

            if(pos >= 1000) {
                return this.mValueMax;
            }

            // In the linear case the value is min plus pos times range over 1000, with 500 added
            // for rounding. A range of 0..100 and pos 333 give (33300+500)/1000 = 33.
            value1 = this.mValueMin;
            pos1 = pos * (this.mValueMax - value1);
            pos1 += 500;
            pos1 /= 1000;
            return value1 + pos1;
        }
    }

    /**
     * The inverse of pos2value, with the same clamping and half-divisor rounding. In the linear
     * case, a range of 0..100 and value 33 give (33000+50)/100 = 330.
     */
    public int value2pos(int _value) {
        int value = _value;
        int pos1;
        if(this.mTickList == null) {
            if(value <= this.mValueMin) {
                return 0;
            }

            if(value >= this.mValueMax) {
                return 1000;
            }

            pos1 = (value - this.mValueMin) * 1000 + (this.mValueMax - this.mValueMin) / 2;
            pos1 /= this.mValueMax - this.mValueMin;
            return pos1 + 0;
        } else {
            if(value <= this.mValueMin) {
                return 0;
            }

            if(value >= this.mValueMax) {
                return 1000;
            }

            // The segment search needs ascending values. With ticks (0,0), (500,10), (1000,100),
            // value 55 gives (45*500+45)/90 + 500 = 250+500 = 750, and 0 is returned when no
            // segment matches.
            for(pos1 = this.mTickList.length - 1; pos1 > 0; --pos1) {
                UiPlainSlider.TickInfo elem0 = this.mTickList[pos1 - 1];
                UiPlainSlider.TickInfo elem1 = this.mTickList[pos1];
                if(elem0.value <= value && value <= elem1.value) {
                    int pos = (value - elem0.value) * (elem1.pos - elem0.pos);
                    pos += (elem1.value - elem0.value) / 2;
                    pos /= (elem1.value - elem0.value);
                    return pos + elem0.pos;
                }
            }

            return 0;
        }
    }

    /**
     * Handles only the events the drag helper claims; the rest go to View. A down event falls
     * through into the move/up code, so a tap moves the handle at once.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if(this.mInterceptionInhibiter.onTouchEvent(event)) {
            switch(event.getAction()) {
                case 0:
                    // Remembers where the drag started and marks it as in progress, so moves
                    // report changes that are not final.
                    this.mOrgPos = this.mCurrentPos;
                    this.mValueChanging = true;
                case 1:
                case 2:
                    // Touch coordinates are made relative to the bar's origin before conversion.
                    // Results outside 0..1000 from touches beyond the bar are clamped by
                    // setCurrentPos.
                    int pos = 0;
                    if(this.mVertical) {
                        pos = this.mBar.raw2pos((int)event.getY() - this.mInnerMarginTop);
                    } else {
                        pos = this.mBar.raw2pos((int)event.getX() - this.mInnerMarginLeft);
                    }

                    // A disabled slider forces the update and is enabled by the touch. On release
                    // the drag ends, and force is set when the position differs from where the
                    // drag started. This guarantees a final report even when the last move already
                    // reached this spot, while a release that changed nothing reports nothing.
                    boolean changed = !this.isEnabled();
                    if(event.getAction() == 1) {
                        this.mValueChanging = false;
                        changed = this.mCurrentPos != this.mOrgPos;
                    }

                    this.setEnabled(true);
                    this.setCurrentPos(pos, changed);
                    break;
                // A cancel only ends the drag state. The position reached stays, and no final
                // event is sent.
                case 3:
                    this.mValueChanging = false;
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Only the position is written, wrapped in a UiIntParcelable.
     */
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return new UiIntParcelable(this.mCurrentPos);
    }

    /**
     * Expects the UiIntParcelable written above and reapplies its position through setCurrentPos.
     * That call reports it only if the position changed and the view is enabled.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);
        this.setCurrentPos(((UiIntParcelable)state).value);
    }

    /**
     * Skips drawing until init has built the bar. Otherwise it shifts the canvas by the left and
     * top inner margins, so the bar draws from (0,0).
     */
    protected void onDraw(Canvas canvas) {
        if(this.mBar == null) {
            return;
        }
        canvas.translate((float)this.mBar.getLeft(), (float)this.mBar.getTop());
        this.mBar.onDraw(canvas);
    }

    /**
     * Geometry and painting for the inner area, whose width and height are the view size minus the
     * inner margins. mTotalWidth is that area's length along the slider axis, and initDimmension
     * sets it on each layout.
     */
    class UiPlainBar {
        View mSliderView;
        int mTotalWidth = 0;
        Rect mWorkRect = new Rect();
        private BitmapDrawable mChecker = null;
        private BitmapDrawable mGradient = null;
        /**
         * Side of each checker square in pixels; the bitmap is two squares wide and two squares
         * high.
         */
        final int mCheckerSize = 8;
        NinePatchDrawable mTrackerDrawable = null;
        NinePatchDrawable mBalloonDrawable = null;

        /**
         * These bounds of the inner area are in view coordinates and are read live from the
         * current view size and margins.
         */
        int getLeft()
        {
            return mInnerMarginLeft;
        }

        int getRight()
        {
            return mSliderView.getWidth() - mInnerMarginRight;
        }

        int getTop()
        {
            return mInnerMarginTop;
        }

        int getBottom()
        {
            return mSliderView.getHeight() - mInnerMarginBottom;
        }

        int getWidth()
        {
            return mSliderView.getWidth() - mInnerMarginLeft - mInnerMarginRight;
        }

        int getHeight()
        {
            return mSliderView.getHeight() - mInnerMarginTop - mInnerMarginBottom;
        }

        public UiPlainBar(View sliderView) {
            this.mSliderView = sliderView;
            this.mTrackerDrawable = (NinePatchDrawable)getResources().getDrawable(
                    R.drawable.design1_handle_slider_horizontal);
            this.mBalloonDrawable = (NinePatchDrawable) getResources().getDrawable(
                    R.drawable.design1_indicator_slider);
        }

        /**
         * Must run after each layout and before drawing, because the bar and label rectangles and
         * the gradient take their length from mTotalWidth.
         */
        void initDimmension() {
            int w;
            if(UiPlainSlider.this.mVertical) {
                w = this.getWidth();
                this.mTotalWidth = this.getHeight();
            } else {
                w = this.getHeight();
                this.mTotalWidth = this.getWidth();
            }

            if(w != UiPlainSlider.this.mLabelHeight + UiPlainSlider.this.mBarHeight) {
                UiPlainSlider.this.mLabelHeight = UiPlainSlider.this.mLabelHeight + UiPlainSlider.this.mBarHeight - UiPlainSlider.this.mBarHeight;
            }

        }

        /**
         * The bar strip is mBarHeight thick and lies along the far edge of the inner area,
         * spanning the whole slider length: the bottom edge when horizontal, the right edge when
         * vertical.
         */
        void getBarRect(Rect barRect) {
            if(UiPlainSlider.this.mVertical) {
                barRect.top = 0;
                barRect.bottom = this.mTotalWidth;
                barRect.right = this.getWidth();
                barRect.left = barRect.right - UiPlainSlider.this.mBarHeight;
            } else {
                barRect.left = 0;
                barRect.right = this.mTotalWidth;
                barRect.bottom = this.getHeight();
                barRect.top = barRect.bottom - UiPlainSlider.this.mBarHeight;
            }

        }

        /**
         * The label band is mLabelHeight thick and lies along the near edge: the top when
         * horizontal, the left when vertical.
         */
        void getLabelRect(Rect labelRect) {
            if(UiPlainSlider.this.mVertical) {
                labelRect.top = 0;
                labelRect.bottom = this.mTotalWidth;
                labelRect.left = 0;
                labelRect.right = UiPlainSlider.this.mLabelHeight;
            } else {
                labelRect.left = 0;
                labelRect.right = this.mTotalWidth;
                labelRect.top = 0;
                labelRect.bottom = UiPlainSlider.this.mLabelHeight;
            }

        }

        /**
         * Maps a pixel offset in the inner area to a position, rounded to the nearest step.
         * Vertical offsets are flipped, so the bottom is 0 and the top is 1000. Width 300 and
         * offset 150 give (150000+150)/300 = 500. Offsets outside the area give positions beyond
         * 0..1000.
         */
        public int raw2pos(int _rawpos) {
            int rawpos = _rawpos;
            if(UiPlainSlider.this.mVertical) {
                rawpos = this.getHeight() - rawpos;
                rawpos = rawpos * 1000 + this.getHeight() / 2;
                rawpos /= this.getHeight();
                return rawpos;
            } else {
                rawpos *= 1000;
                rawpos += this.getWidth() / 2;
                rawpos /= this.getWidth();
                return rawpos;
            }
        }

        /**
         * The inverse of raw2pos: position 500 on width 300 gives (150000+500)/1000 = 150.
         * Vertical results are flipped back, so they are measured down from the top.
         */
        public int pos2raw(int _pos) {
            int pos = _pos;
            if(UiPlainSlider.this.mVertical) {
                pos = pos * this.getHeight() + 500;
                pos /= 1000;
                pos = this.getHeight() - pos;
                return pos;
            } else {
                pos = this.getWidth() * pos + 500;
                pos /= 1000;
                return pos;
            }
        }

        // Tiled checkerboard drawn behind translucent gradients.
        BitmapDrawable getCheckerBitmap() {
            // The bitmap is built once and cached: 16 by 16 pixels, white, with black squares in
            // the top-left and bottom-right quarters, and tiled in both directions.
            if (this.mChecker == null) {
                Bitmap canvasBitmap = Bitmap.createBitmap(this.mCheckerSize * 2, this.mCheckerSize * 2, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(canvasBitmap);
                Paint paint = new Paint();
                paint.setColor(-1);
                canvas.drawRect(0.0F, 0.0F, (float)(this.mCheckerSize * 2), (float)(this.mCheckerSize * 2), paint);
                paint.setColor(-16777216);
                canvas.drawRect(0.0F, 0.0F, (float)this.mCheckerSize, (float)this.mCheckerSize, paint);
                canvas.drawRect((float)this.mCheckerSize, (float)this.mCheckerSize, (float)(this.mCheckerSize * 2), (float)(this.mCheckerSize * 2), paint);
                this.mChecker = new BitmapDrawable(getContext().getResources(), canvasBitmap);
                this.mChecker.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }

            return this.mChecker;
        }

        /**
         * Draws a tick line across from the bar's outer edge fx to mTickHeight short of the label
         * band edge fx2. If there is a label band, the text is then drawn ending left of the tick.
         * Moving the baseline down by a third of the ascent roughly centres the text on the tick.
         * The baseline is then clamped so the text's top and bottom metrics stay within 0..h.
         */
        void drawVertTick(Canvas canvas, Paint linePaint, Paint textPaint, float tickY, float fx, float fx2, String text, Paint.FontMetrics fontMetrics, int h, int w) {
            canvas.drawLine(fx, tickY, fx2 - (float) UiPlainSlider.this.mTickHeight, tickY, linePaint);
            if (UiPlainSlider.this.mLabelHeight > 0) {
                float ty = tickY - fontMetrics.ascent / 3.0F;
                if (ty + fontMetrics.top < 0.0F) {
                    ty = -fontMetrics.top;
                } else if (ty + fontMetrics.bottom > (float)h) {
                    ty = (float)h - fontMetrics.bottom;
                }

                // fontMetrics.top is negative, so adding it leaves an extra gap between the text
                // and the tick.
                canvas.drawText(text, fx2 - textPaint.measureText(text) + fontMetrics.top - (float)UiPlainSlider.this.mTickHeight, ty, textPaint);
            }
        }

        /**
         * Draws a vertical tick from the bottom fy2 up to mTickHeight above the label band's
         * bottom edge fy. The text is then centred on the tick, with its descent ending at the top
         * of the tick.
         */
        void drawHorzTick(Canvas canvas, Paint linePaint, Paint textPaint, float tickX, float fy2, float fy, String text, Paint.FontMetrics fontMetrics, int h, int w) {
            canvas.drawLine(tickX, fy2, tickX, fy - (float) UiPlainSlider.this.mTickHeight, linePaint);
            if (UiPlainSlider.this.mLabelHeight > 0) {
                float tx = tickX - textPaint.measureText(text) / 2.0F;
                canvas.drawText(text, tx, fy - fontMetrics.bottom - (float)UiPlainSlider.this.mTickHeight, textPaint);
            }
        }

        /**
         * Paints in this order: the background of the whole inner area, the bar, the ticks and
         * labels, the tracker, and for horizontal sliders the value balloon. Each later item
         * covers the ones before it.
         */
        protected void onDraw(Canvas canvas) {
            int w = this.getWidth();
            int h = this.getHeight();
            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setColor(UiPlainSlider.this.mLabelBgColor);
            canvas.drawRect(0.0F, 0.0F, (float) w, (float) h, paint);
            float fx;
            float fy;
            float fx2;
            int pos;
            int step;
            float fy2;
            int i;
            int value;
            String text;
            if(UiPlainSlider.this.mBarHeight > 0) {
                paint.setStyle(Paint.Style.FILL);
                this.getBarRect(this.mWorkRect);
                // Equal colours fill the bar solid. Otherwise, if either colour is translucent, a
                // checkerboard is painted first so the transparency shows. The gradient then runs
                // from colour0 at position 0 (left, or bottom when vertical) to colour1.
                if (UiPlainSlider.this.mColor0 == UiPlainSlider.this.mColor1) {
                    paint.setColor(UiPlainSlider.this.mColor0);
                } else {
                    if (Color.alpha(UiPlainSlider.this.mColor0) != 255 || Color.alpha(UiPlainSlider.this.mColor1) != 255) {
                        BitmapDrawable checkerBitmap = this.getCheckerBitmap();
                        checkerBitmap.setBounds(this.mWorkRect);
                        checkerBitmap.draw(canvas);
                    }

                    paint.setColor(-1);
                    LinearGradient gradient = null;
                    if (UiPlainSlider.this.mVertical) {
                        gradient = new LinearGradient(0.0F, (float)this.mTotalWidth, 0.0F, 0.0F, UiPlainSlider.this.mColor0, UiPlainSlider.this.mColor1, Shader.TileMode.REPEAT);
                    } else {
                        gradient = new LinearGradient(0.0F, 0.0F, (float)this.mTotalWidth, 0.0F, UiPlainSlider.this.mColor0, UiPlainSlider.this.mColor1, Shader.TileMode.REPEAT);
                    }

                    paint.setShader(gradient);
                }

                canvas.drawRect(this.mWorkRect, paint);
                paint.setShader(null);
            }

            this.getLabelRect(this.mWorkRect);
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(UiPlainSlider.this.mTickColor);
            paint.setStrokeWidth((float)UiPlainSlider.this.mTickWidth);
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize((float)UiPlainSlider.this.mLabelTextSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(UiPlainSlider.this.mLabelColor);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            // Without a tick list, ticks are evenly spaced in integer steps. Division 4 over
            // 0..100 gives positions 0, 250, 500, 750, 1000 with labels 0, 25, 50, 75, 100.
            // Division 3 gives a step of 333, so the last tick sits at 999 and is labelled 99.
            if (UiPlainSlider.this.mTickList == null) {
                step = 1000 / UiPlainSlider.this.mDivision;
                value = (UiPlainSlider.this.mValueMax - UiPlainSlider.this.mValueMin) / UiPlainSlider.this.mDivision;

                for (i = 0; i <= UiPlainSlider.this.mDivision; ++i) {
                    fy2 = this.pos2raw(step * i);
                    text = UiPlainSlider.this.composeLabelString(value * i + UiPlainSlider.this.mValueMin);
                    if (UiPlainSlider.this.mVertical) {
                        // mWorkRect now holds the label band from getLabelRect, so its right or
                        // bottom edge is where the ticks stop.
                        this.drawVertTick(canvas, paint, textPaint, fy2, (float)w, (float)this.mWorkRect.right, text, fontMetrics, h, w);
                    } else {
                        this.drawHorzTick(canvas, paint, textPaint, fy2, (float)h, (float)this.mWorkRect.bottom, text, fontMetrics, h, w);
                    }
                }
            } else {
                // With a tick list, each tick is drawn at its own position and labelled with its
                // own value.
                for (i = 0; i < UiPlainSlider.this.mTickList.length; ++i) {
                    fy2 = this.pos2raw(UiPlainSlider.this.mTickList[i].pos);
                    text = UiPlainSlider.this.composeLabelString(UiPlainSlider.this.mTickList[i].value);
                    if (UiPlainSlider.this.mVertical) {
                        this.drawVertTick(canvas, paint, textPaint, fy2, (float)w, (float)this.mWorkRect.right, text, fontMetrics, h, w);
                    } else {
                        this.drawHorzTick(canvas, paint, textPaint, fy2, (float)h, (float)this.mWorkRect.bottom, text, fontMetrics, h, w);
                    }
                }
            }

            // The tracker is mTrackerWidth wide, centred on the cursor pixel. Across the slider it
            // reaches mTrackerHeight beyond the bar on both sides, so it overhangs into the bottom
            // or right margin.
            float cursorPos = this.pos2raw(UiPlainSlider.this.mCurrentPos);
            pos = UiPlainSlider.this.mBarHeight;

            step = Math.round(cursorPos - (float)UiPlainSlider.this.mTrackerWidth / 2.0F);
            i = step + UiPlainSlider.this.mTrackerWidth;

            if (UiPlainSlider.this.mVertical) {
                this.mTrackerDrawable.setBounds(w - pos - UiPlainSlider.this.mTrackerHeight, step, w + UiPlainSlider.this.mTrackerHeight, i);
            } else {
                this.mTrackerDrawable.setBounds(step, h - pos - UiPlainSlider.this.mTrackerHeight, i, h + UiPlainSlider.this.mTrackerHeight);
            }

            this.mTrackerDrawable.draw(canvas);
            value = UiPlainSlider.this.getCurrentValue();
            text = UiPlainSlider.this.composeLabelString(value);
            textPaint.setTextSize((float)UiPlainSlider.this.mBalloonTextSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            // The balloon text turns a different colour when the current value equals the default
            // value.
            textPaint.setColor(UiPlainSlider.this.mDefaultValue == value ? UiPlainSlider.this.mBalloonTextColorOnDefault : UiPlainSlider.this.mBalloonTextColor);
            fontMetrics = textPaint.getFontMetrics();
            float textWidth = textPaint.measureText(text);
            float balloonTextHeight = fontMetrics.bottom - fontMetrics.top;
            fx = (float)UiPlainSlider.this.mBalloonWidth;
            fy = (float)UiPlainSlider.this.mBalloonHeight;
            // Vertical sliders get no balloon.
            if (UiPlainSlider.this.mVertical) {
                return;
            }

            // The balloon is centred on the cursor. Its bottom sits mBalloonSpacing plus one label
            // text height above the top of the bar.
            this.mWorkRect.left = Math.round(cursorPos - fx / 2.0F);
            this.mWorkRect.top = Math.round((float)h - (float)UiPlainSlider.this.mBarHeight - textHeight - (float)UiPlainSlider.this.mBalloonSpacing - fy);
            this.mWorkRect.right = this.mWorkRect.left + Math.round(fx);
            this.mWorkRect.bottom = this.mWorkRect.top + Math.round(fy);
            this.mBalloonDrawable.setBounds(this.mWorkRect);
            this.mBalloonDrawable.draw(canvas);
            // The text is centred horizontally in the balloon, and vertically in the balloon
            // height minus fx2, which is taken off at the bottom. It is hidden in the no-value
            // state.
            fx2 = (float)this.mWorkRect.height() * 4.0F / 66.0F;
            if (!UiPlainSlider.this.mNoValue) {
                fy2 = (float)this.mWorkRect.left + ((float)this.mWorkRect.width() - textWidth) / 2.0F;
                float fy3 = (float)this.mWorkRect.top + ((float)this.mWorkRect.height() - fx2 - balloonTextHeight) / 2.0F;
                // Subtracting the negative top metric turns the top of the text box into a
                // baseline.
                canvas.drawText(text, fy2, fy3 - fontMetrics.top, textPaint);
            }

        }

    }

    /**
     * Receives the position, the converted value and whether the change is final. finished is
     * false for changes during a drag, and true on release and for changes made while no drag is
     * active.
     */
    public interface IOnValueChanged {
        void onValueChanged(int pos, int value, boolean finished);
    }
}
