package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.mazec.RHelper;

public class RecognizeUserCharView extends View {
	private String mText;
	private Paint.FontMetrics mFontMetrics;

	private int mColor;
	private static final int TEXT_COLOR = Color.BLACK;
	private static final int SELECTED_BORDER_COLOR = Color.rgb(0x0d, 0x9f, 0xbe);

	/**
	 * Padding around the text, in pixels.
	 */
	private float mTextPadding;

	/**
	 * Width of the area which holds category color.
	 * Area under this width is not the selected state.
	 */
	private float mBorderAreaWidth;
	/**
	 * Width of the line which drawn around text view when it is selected.
	 */
	private float mBorderLineWidth;


	private Paint mPaint;

	public RecognizeUserCharView(Context context) {
		super(context);

		initCommon(context);
	}

	public RecognizeUserCharView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initCommon(context);
	}

	public RecognizeUserCharView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initCommon(context);
	}

	/**
	 * common routine of constructor.
	 */
	private void initCommon(Context context) {
		Resources res = context.getResources();
		float textSize = res.getDimension(RHelper.getResource("dimen.recog_user_char_text_size"));
		mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.recog_user_char_padding"));

		mBorderAreaWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.recog_user_char_border_area_width"));
		mBorderLineWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.recog_user_char_border_line_width"));

		// initialize paint object

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mFontMetrics = mPaint.getFontMetrics();
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		requestLayout();
		invalidate();
	}


	public void setCategoryColor(int color_id) {
		mColor = color_id;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// minimum size of the view, which is enough to display text and category.
		int minimum_width = (int) Math.ceil( -mFontMetrics.ascent +  mFontMetrics.descent
										   + (mTextPadding + mBorderAreaWidth) * 2);

		int w;
		if( widthMode == MeasureSpec.EXACTLY) {
			// if apparent width has been determined,
			// use it.( especially parent is specified 'fill_parent' ).
			w = widthSize;
		}else {
			// Throws if setText has not been called, since mText starts null.
			w = (int) Math.ceil(mPaint.measureText(mText, 0, mText.length())
					+ ((mTextPadding + mBorderAreaWidth) * 2 ));

			w = Math.max(w, minimum_width);

			// if parent is specified 'wrap_parent',
			// use maximum width of this view.
			if( widthMode == MeasureSpec.AT_MOST) {
				// AT_MOST caps the width at the parent limit even when that is below
				// minimum_width.
				w = Math.min(w, widthSize);
			}

		}

		int h = heightSize;
		if( heightMode != MeasureSpec.EXACTLY) {
			if( heightMode == MeasureSpec.AT_MOST ) {
				// Height never uses the text width, so the view stays one line tall.
				h = Math.min(minimum_width, heightSize);
			} else {
				h = minimum_width;
			}
		}

		setMeasuredDimension(w, h);
	}

    @Override
	protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // draw color area
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        // Fill is inset by mBorderAreaWidth, leaving that outer band for the selection stroke.
        canvas.drawRect(mBorderAreaWidth,
        		        mBorderAreaWidth,
        		        width - mBorderAreaWidth,
        		        height - mBorderAreaWidth,
        		        mPaint);

        // draw text
        mPaint.setColor(TEXT_COLOR);
        canvas.drawText(mText,
        				0,
        				mText.length(),
        				width / 2,
        				mBorderAreaWidth + mTextPadding + (-mFontMetrics.ascent),
        				mPaint);

        if( isSelected()) {
        	// draw selected hilite
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(SELECTED_BORDER_COLOR);
            mPaint.setStrokeWidth(mBorderLineWidth);
            // The stroke is centred on its path, so insetting by half the line width keeps the
            // whole line inside the view.
            canvas.drawRect(mBorderLineWidth / 2,
            				mBorderLineWidth / 2,
            				width - mBorderLineWidth / 2,
            				height - mBorderLineWidth / 2,
            				mPaint);
        }

	}

}
