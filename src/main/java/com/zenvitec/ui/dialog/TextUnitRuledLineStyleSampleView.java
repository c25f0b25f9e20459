/*
 * Draws a short preview of a ruled line style, one sample per row of the ruled line list.
 * setRuledLineStyle stores the style and invalidates the view. onDraw chooses a solid line, a
 * dashed line or a double line for the style, each drawn horizontally across the view's middle
 * with one shared 1 dp Paint. The style starts as None, which returns before any drawing, and
 * styles with no case also draw nothing. Because the Paint is shared, each draw path sets the
 * colour and path effect before stroking.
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

import com.zenvitec.un.text.model.RuledLineStyle;

public class TextUnitRuledLineStyleSampleView extends View {
	//罫線
	private RuledLineStyle ruledLineStyle;
	//ペイント
	private Paint paint;
    /**
     * Scratch rect filled by getDrawingRect on each draw, so onDraw allocates no Rect.
     */
    Rect tmpRect = new Rect();

    //コンストラク
    public TextUnitRuledLineStyleSampleView(Context context) {
        super(context);
        init(context);
    }
    public TextUnitRuledLineStyleSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public TextUnitRuledLineStyleSampleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    //初期化
    private void init(Context context) {
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		//罫線なし
		ruledLineStyle = RuledLineStyle.None;
		{
			//パーツの準備
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			//線の太さ
			float density = context.getResources().getDisplayMetrics().density;
			float strokeWidth = 1.0f;
			// 1 dp converted to pixels; density 3.0 gives a 3 px stroke.
			paint.setStrokeWidth(strokeWidth*density);
		}
    }
    //罫線スタイル
	public void setRuledLineStyle(RuledLineStyle ruledLineStyle) {
		this.ruledLineStyle = ruledLineStyle;
		invalidate();
	}
	//描画
	protected void onDraw(Canvas canvas) {
		drawRuledLine(canvas);
		super.onDraw(canvas);
	}
	//罫線描画
	private void drawRuledLine(Canvas canvas) {
		//罫線なしはスキップ
		if (RuledLineStyle.None == ruledLineStyle) {
			return;
		}
		// Dash lengths below are dp multiplied by density: L17 at density 2.0 makes 32 px dashes
		// with 8 px gaps.
		float density = getContext().getResources().getDisplayMetrics().density;
		//罫線いろいろ
		switch (ruledLineStyle) {
		case L10:
			drawRuledLineSolid(canvas, 0xAA, 0xCC, 0xFF);
			break;
		case L11:
			drawRuledLineSolid(canvas, 0x99, 0xEE, 0xBB);
			break;
		case L12:
			drawRuledLineSolid(canvas, 0xFF, 0xAA, 0xCC);
			break;
		case L13:
			drawRuledLineSolid(canvas, 0xFF, 0xCC, 0xAA);
			break;
		case L14:
			drawRuledLineSolid(canvas, 0xDD, 0xDD, 0xDD);
			break;
		case L15:
			drawRuledLineDashed(canvas, 0xDD, 0xDD, 0xDD, new float[]{3.0f * density, 3.0f * density});
			break;
		case L16:
			drawRuledLineDashed(canvas, 0xDD, 0xDD, 0xDD, new float[]{8.0f * density, 8.0f * density});
			break;
		case L17:
			drawRuledLineDashed(canvas, 0xDD, 0xDD, 0xDD, new float[]{16.0f * density, 4.0f * density});
			break;
		case L20:
			drawRuledLineStyledLine20(canvas);
			break;
		case L22:
			drawRuledLineSolid(canvas, 0xAA, 0xAA, 0xAA);
			break;
		default:
			break;
		}
    }
	
	//罫線描画（実線）
    private void drawRuledLineSolid(Canvas canvas, int r, int g, int b) {
    	// A null dash array makes drawRuledLineDashed clear the path effect, which gives a solid
    	// line.
    	drawRuledLineDashed(canvas, r, g, b, null);
    }

    //罫線描画（点線）
    private void drawRuledLineDashed(Canvas canvas, int r, int g, int b, float[] dashs) {
    	if (null != dashs) {
	    	PathEffect effect = new DashPathEffect(dashs, 0.0f);
			paint.setPathEffect(effect);
    	} else {
			// Cleared because an earlier dashed style may have left its effect on the shared
			// paint.
			paint.setPathEffect(null);
    	}
		int color = Color.argb(255, r, g, b);
		paint.setColor(color);
		Rect rect = tmpRect;
		getDrawingRect(rect);
		// Half the drawing rect's height below its top: height 30 with top 0 gives midY 15.
		float midY = (rect.top + rect.height()/2.0f);
		canvas.drawLine(rect.left, midY, rect.right, midY, paint);
    }

    //罫線描画（二重線）
    private void drawRuledLineStyledLine20(Canvas canvas) {
    	int r = 0xDD;
    	int g = 0xDD;
    	int b = 0xDD;
		paint.setColor(Color.argb(255, r, g, b));
		// The double line is solid, so any dash left on the shared paint is removed.
		paint.setPathEffect(null);
		float lineOffset = 1.0f;
		float density = getContext().getResources().getDisplayMetrics().density;
		Rect rect = tmpRect;
		getDrawingRect(rect);
		float midY = (rect.top + rect.height()/2.0f - lineOffset*density);
		canvas.drawLine(rect.left, midY, rect.right, midY, paint);
		// 線をもう一本引く
		midY = (midY + 2.0f * lineOffset*density);
		canvas.drawLine(rect.left, midY, rect.right, midY, paint);
    }
}
