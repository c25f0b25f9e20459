/*
 * Draws red, half-transparent dashed guide lines between the form's ruled lines inside the
 * detail-writing area, subdividing each ruled-line gap by the window's feed step. DetailWindow
 * supplies the feed step and the area rectangle in page coordinates. The current page's form data
 * returns the horizontal ruled-line groups inside that rectangle, and each group's Y positions are
 * mapped into view pixels scaled to the canvas width. Children are drawn first so the guides sit
 * on top, and nothing at all is drawn when the step is about 1 or a forced window step is set.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zenvitec.cm.RectEx;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.form.UnFormPositionData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 追加罫線表示するView
 */
public class DetailAdditionalLineView extends RelativeLayout {
	/**
	 * Source of the feed step, the force flag and the area rectangle; set only through init, which
	 * must run before the first draw.
	 */
	private DetailWindow m_dwindow;

    public DetailAdditionalLineView(Context context) {
        super(context);
    }

    public DetailAdditionalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailAdditionalLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(DetailWindow dwindow) {
    	m_dwindow = dwindow;
    }

	@Override
    public void draw(Canvas canvas) {
		float scale = m_dwindow.getFeedStep();
		// The tolerance makes any step above 0.99999 count as 1, so a nominal 1.0 with float
		// rounding still hides the guides.
		if(1.0 - 0.00001 < scale || m_dwindow.isForceWindowStep()){
			// Zoom 1.0の縮小率で追加罫線出すと空行+1行ずれて実際ありえないので、
			// 非表示にする
			return;
		}
		super.draw(canvas);

		// 詳細書き込み画面の矩形を取得
		RectF rect = this.m_dwindow.getPosition();
		RectEx inRect = new RectEx(rect);
		HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo> hlines = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage().formPosData().inRectHLines(inRect);
		
		if(hlines == null || hlines.isEmpty()) {
			return;
		}

		// 罫線のstyleを作成
		Paint paint = new Paint();
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setARGB(128, 255, 0, 0);
		paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

		// 詳細書き込み画面に対するView幅の拡大率を取得
		float widthZoom = canvas.getWidth()/inRect.width;
		  
		// 用紙内で横の座標の一番小さな値を取得
		float minX = Math.max(inRect.x, 0);
		
		for(RectEx key : hlines.keySet()) {
			UnFormPositionData.NtUnitHLineInfo hlineInfo = hlines.get(key);
			
			// 開始点、終端点を設定 
			float accordSX = hlineInfo.startX();
			float accordEX = hlineInfo.endX();
			float accordSY = inRect.y;
			float accordEY = inRect.y + inRect.height;
			
			// Viewに合わせた横幅の拡大率と罫線座標リストを取得
			float zoom = widthZoom;
			// Ruled-line Y positions; the stepping below assumes they are in ascending order.
			ArrayList<Float> ylist = hlineInfo.hLines();
		
			// 書き込み領域の上端Y座標に一番近い罫線座標の要素を取得
			int i = 0;
			// If no line lies at or below the top edge, istart stays 0.
			int istart = 0;
			for(i = 0; i < ylist.size(); ++i) {
				if(accordSY <= ylist.get(i)) {
					istart = i;
					break;
				}
			}
		
			// 下方向に追加罫線を描画
			for(i = istart; i < ylist.size() - 1; ++i){
				if(accordEY < ylist.get(i)) {
					// 書き込み領域の下端Y座標の判定
					break;
				}
				float y1 = ylist.get(i);
				float y2 = ylist.get(i+1);
				// Example: lines at 100 and 130 with a step of 0.5 give dis 15, so one guide at
				// 115; the y2-1 bound keeps a guide from landing on the ruled line itself.
				float dis = (y2-y1) * scale;
				for(float y = y1+dis; y < y2-1; y += dis){
					// 書き込み領域内に入るか判定
					if(accordSY < y && y < accordEY) {
						// 追加罫線を描画
						float sx =  (accordSX - minX) * zoom;
						// Both axes are offsets from the area's left (minX) and top edges, scaled
						// by the same width-based zoom, and the right end is clipped to the area
						// width past minX.
						float sy = (y - accordSY) * zoom;
						float ex = (Math.min(accordEX, inRect.width + minX) - minX) * zoom;
						float ey = sy;
						drawDashLine(canvas, sx, sy, ex, ey, paint);
					}
				}
			}
			
			// 上方向に追加罫線を描画
			for(i = istart; i > 0; --i){
				// Since istart is the first line at or below the top edge, this pass only fills
				// the gap between it and the line above, then stops at the next index.
				if(ylist.get(i) < accordSY) {
					// 書き込み領域の上端Y座標の判定
					break;
				}
				float y1 = ylist.get(i);
				float y2 = ylist.get(i-1);
				float dis = (y1-y2) * scale;
				for(float y = y1-dis; y2 < y; y -= dis){
					// 書き込み領域内に入るか判定
					if(accordSY < y && y < accordEY) {
						// 追加罫線を描画
						float sx = (accordSX - minX) * zoom;
						float sy = (y - accordSY) * zoom;
						float ex = (Math.min(accordEX, inRect.width + minX) - minX) * zoom;
						float ey = sy;
						drawDashLine(canvas, sx, sy, ex, ey, paint);
					}
				}
			}
		}
	}
	
	/**
	 * Draws the dashes by hand, 10 px drawn and 10 px skipped with the last dash cut at endX; only
	 * startY is used, so endY has no effect.
	 */
	private void drawDashLine(Canvas canvas, float startX, float startY, float endX, float endY, Paint p) {
		// 10px毎に点線を表現する
		final float linePx = 10;
		
		// 罫線を点線で描画
		while(startX < endX) {
			canvas.drawLine(startX, startY, Math.min(endX, startX+linePx), startY, p);
			startX += (linePx + linePx);
		}
	}
}
