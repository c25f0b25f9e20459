/*
 * Draws a one-line preview of a unit border style, used as the sample in each row of the border
 * style list. setUnitBorderStyle stores the style and requests a redraw. onDraw then picks a
 * colour and an optional dash pattern for the style and strokes one horizontal line through the
 * vertical middle of the view. A single Paint and Rect are shared by every draw, so each draw sets
 * the path effect and colour it needs.
 */
package com.zenvitec.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zenvitec.un.text.model.UnitBorderStyle;

public class TextUnitBorderStyleSampleView extends View {
	private UnitBorderStyle unitBorderStyle;
	private Paint paint;
    
    /**
     * Filled by getDrawingRect on each draw, so onDraw allocates no Rect.
     */
    Rect tmpRect = new Rect();


    public TextUnitBorderStyleSampleView(Context context) {
        super(context);
        init(context);
    }

    public TextUnitBorderStyleSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextUnitBorderStyleSampleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    private void init(Context context){
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		// Starting style; it matches no case in drawUnitBorder, so nothing is drawn until a style
		// is set.
		unitBorderStyle = UnitBorderStyle.None;
		{
			//パーツの準備
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			//線の太さ
			float density = context.getResources().getDisplayMetrics().density;
			float strokeWidth = 1.0f;
			// 1 dp in pixels; at density 2.0 the stroke is 2 px wide.
			paint.setStrokeWidth(strokeWidth*density);
		}
	}

	//スタイル指定
	public void setUnitBorderStyle(UnitBorderStyle unitBorderStyle)	{
		this.unitBorderStyle = unitBorderStyle;
		invalidate();
	}
	
	//描画
	protected void onDraw(Canvas canvas) {
		drawUnitBorder(canvas);
		super.onDraw(canvas);
	}

	//罫線いろいろ
	private void drawUnitBorder(Canvas canvas) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// None, and any style without a case, falls to default and leaves the view blank. Dash
		// arrays are on and off lengths in dp scaled to pixels: Style7 at density 2.0 gives 6 px
		// dashes with 6 px gaps.
		switch (unitBorderStyle) {
		case Style1:
			drawNormalUnitBorder(canvas, 0xAA, 0xCC, 0xFF, null);
			break;
		case Style2:
			drawNormalUnitBorder(canvas, 0x99, 0xEE, 0xBB, null);
			break;
		case Style3:
			drawNormalUnitBorder(canvas, 0xFF, 0xAA, 0xCC, null);
			break;
		case Style4:
			drawNormalUnitBorder(canvas, 0xFF, 0xCC, 0xAA, null);
			break;
		case Style5:
			drawNormalUnitBorder(canvas, 0xCC, 0xCC, 0xCC, null);
			break;
		case Style6:
			drawNormalUnitBorder(canvas, 0xCC, 0xCC, 0xCC, new float[]{1.0f * density, 1.0f * density});
			break;
		case Style7:
			drawNormalUnitBorder(canvas, 0xCC, 0xCC, 0xCC, new float[]{3.0f * density, 3.0f * density});
			break;
		default:
			break;
		}
	}

	//罫線いろいろ
	private void drawNormalUnitBorder(Canvas canvas, int r, int g, int b, float[] dashs) {
		if(dashs!=null){
			PathEffect effect = new DashPathEffect(dashs, 0.0f);
			paint.setPathEffect(effect);
		}else{
			// Cleared for solid styles because the shared paint may still hold the previous
			// style's dash effect.
			paint.setPathEffect(null);
		}
		int color = Color.argb(255, r, g, b);
		paint.setColor(color);
		Rect rect = tmpRect;
		getDrawingRect(rect);
		// Vertical middle of the drawing rect: a rect with top 0 and height 40 gives midY 20.
		// getDrawingRect includes the scroll offset, so the line is placed in the visible area.
		float midY = (rect.top + rect.height()/2.0f);
		canvas.drawLine(rect.left, midY, rect.right, midY, paint);
	}
	
}
