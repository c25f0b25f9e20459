/*
 * Renders handwritten strokes over two guidelines and captures new strokes from touch input. Touch
 * events feed mDrawingStroke. Its listener callbacks repaint the area being drawn, and when a
 * stroke ends they add it to mModel together with the view-space top and base lines. onDraw paints
 * the guidelines, then the model's strokes mapped through mMatrixModel2View, then the stroke in
 * progress. onSizeChanged rebuilds that matrix from the view height and the model height. The view
 * also serves as the StrokeStyleResolver its drawers are created with, supplying line colour and
 * pixel line width.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeDrawerFactory;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeStyleResolver;
import com.zenvitec.mazec.stroke.StrokeTouch;

import java.util.ArrayList;
import java.util.List;

public class StrokeView extends FrameLayout implements StrokeStyleResolver {

	private final static float DEFAULT_STROKES_MODEL_HEIGHT = 144f;
	
	private boolean mEditable;
	/**
	 * Committed strokes plus the guideline positions that onDraw and the touch listener scale into
	 * view pixels.
	 */
	private HwStrokesModel mModel;
	public HwStrokesModel getStrokesModel() {
		return mModel;
	}

	/**
	 * Holds the stroke currently being drawn; its style and drawer apply only to that stroke.
	 */
	private DrawingStrokeModel mDrawingStroke;
	
	private Paint mPaintForGuidelines;
	private DashPathEffect mDashPathEffect;
	
	/**
	 * Drawer cache filled lazily by getDrawer: one new entry for each style that no cached drawer
	 * accepts.
	 */
	private List<StrokeDrawer> mStrokeDrawers = null;

	/**
	 * Last point passed to mDrawingStroke, or NaN when no stroke is active; NaN compares unequal
	 * to everything, so the first comparison never matches.
	 */
	private float mLastTouchPointY, mLastTouchPointX;
	
	public StrokeView(Context context) {
		super(context);
		mEditable = true;
		init();
	}
	
	public StrokeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEditable = true;
		
		init();
	}
	
	/**
	 * Sets the style for the next stroke and takes a drawer for its pen type from the factory;
	 * mDrawingStroke must already exist, which init guarantees.
	 */
	public void setStrokeStyle(StrokeStyle strokeStyle) {
		mDrawingStroke.setStrokeStyle(strokeStyle);
		mDrawingStroke.setStrokeDrawer(StrokeDrawerFactory.getDrawer(strokeStyle.getPenType(), this));
	}
	
	public StrokeStyle getStrokeStyle() {
		return mDrawingStroke.getStrokeStyle();
	}
	
	/**
	 * Each call registers a fresh listener on the given model, so the same model passed twice gets
	 * two listeners and notifies twice.
	 */
	public void setStrokesModel(HwStrokesModel model) {
		mModel = model;
		model.addListener(new HwStrokeListenerImpl());
	}
	
	/**
	 * When on, strokes are recentred now, after every size change, and after every
	 * setStrokes(strokes) call.
	 */
	public void setHorizentalCenterring(boolean hCentering) {
		mHCentering = hCentering;
		if (hCentering) {
			HCentering();
		}
	}
	public void setStrokes(HwStrokes strokes) {
		setStrokes(strokes, true);
	}
	/**
	 * Clears the model and re-adds each stroke with the source's own top and base lines.
	 * HCentering passes canAdjust false; otherwise HCentering would call setStrokes, which would
	 * call HCentering again without end.
	 */
	public void setStrokes(HwStrokes strokes, boolean canAdjust) {
		mModel.clear();
		float topLine = strokes.topLine();
		float baseLine = strokes.baseLine();
		
		int strokeNum = strokes.strokeCount();
		for (int i = 0; i < strokeNum; i++) {
			HwStroke src = strokes.getStroke(i);
			mModel.addStroke(src, topLine, baseLine);
		}
		if (mHCentering && canAdjust) {
			HCentering();
		}
}
	public HwStrokes getStrokes() {
		return mModel.getHwStrokes();
	}
	
	public void clearStrokes() {
		mModel.clear();
	}
	
	public boolean getEditable() { return mEditable; }
	public void setEditable(boolean e) {
		mEditable = e;
	}
	
	/**
	 * Order matters: the model is created before setStrokesModel registers on it, and
	 * mDrawingStroke before setStrokeStyle uses it.
	 */
	private void init() {
		mStrokeDrawers = new ArrayList<StrokeDrawer>();

		//ガイドライン
		mModel = new HwStrokesModel();
		mModel.setGuidelines(0f, 31.1351351f, 112.864865f, 144f);
		setStrokesModel(mModel);
				
		//ストローク作成部
		mDrawingStroke = new DrawingStrokeModel();
		mDrawingStroke.addListener(new HwStrokeListenerImpl());
	
		// Default pen is opaque black (ARGB 0xff000000).
		StrokeStyle ss = StrokeStyle.standartStyle(0xff000000, 0.4f, null);
		setStrokeStyle(ss);
		
		//ガイドライン描画用
		mPaintForGuidelines = new Paint();
		mPaintForGuidelines.setStyle(Paint.Style.STROKE);
		// Dashes of 2 px on and 8 px off with phase 1; used only for the top line.
		mDashPathEffect = new DashPathEffect(new float[]{2, 8}, 1);

		mLastTouchPointY = mLastTouchPointX = Float.NaN;
		mMatrixModel2View = new Matrix();
	}
	
	private boolean mHCentering;
	private Matrix mMatrixModel2View;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float h4Model = mModel.getHeight();
		float scale = (float)h / h4Model;
		
		float topLine = mModel.getTopLine();
		float topOffsetY = (float)h * mModel.getTopLine() / h4Model;
		
		mMatrixModel2View.reset();
		mMatrixModel2View.setTranslate(0, -topLine);
		mMatrixModel2View.postScale(scale, scale);
		mMatrixModel2View.postTranslate(0, topOffsetY);
		
		if (mHCentering) {
			HCentering();
		}
		
		invalidate();
	}
	
	/**
	 * Scales a copy of the strokes so their top-to-base gap matches the guideline gap at the
	 * current view height. It then shifts them so their inner bounds are centred in the view
	 * width, and reloads them without recentring. Before layout the height is 0 and nothing
	 * happens.
	 */
	private void HCentering() {
		float height = getBottom() - getTop();
		if (height <= 0.0f ) return;		
		
		HwStrokes strokes = mModel.getHwStrokes().clone();
		
		float currentHeight = strokes.baseLine() - strokes.topLine();
		Matrix mtx = new Matrix();

		// If the strokes have no positive line gap, only the horizontal shift is applied.
		if (currentHeight > 0.0f) {
			// Guidelines scale by view height over guideline4. Example: height 288, guideline4
			// 144, top 31.14, base 112.86 give 62.27 and 225.73; strokes with a gap of 81.73 get
			// scale 2.
			float newBaseLine = (height / mModel.getGuideline4()) * mModel.getBaseLine();
			float newTopLine = (height / mModel.getGuideline4()) * mModel.getTopLine();

			float newScale = (newBaseLine - newTopLine) / currentHeight;
			mtx.setScale(newScale, newScale);
			strokes.transform(mtx);
		}
		
		RectF innerBounds = strokes.innerBounds();
		// Example: inner bounds 10..50 in a 200 px wide view give offset -10 + (200 - 40) / 2 =
		// 70, so the bounds move to 80..120, centred on 100.
		float offsetX = -innerBounds.left + ((getRight() - getLeft()) - (innerBounds.right - innerBounds.left)) / 2;
		mtx = new Matrix();
		mtx.setTranslate(offsetX, 0f);
		strokes.transform(mtx);
		
		strokes.innerBounds();
		strokes.outerBounds();
		// ※ 正しいRectFを得るまでbounds()２回呼ぶ必要あり
		
		setStrokes(strokes, false);
	}
	
	/**
	 * Guidelines use the same h/modelHeight scale as the stroke matrix. The base line is solid and
	 * the top line dashed, and the path effect is cleared afterwards so the next frame's base line
	 * stays solid.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mPaintForGuidelines.setColor(0xff888888);
		
		float w, h, y;
		
		w = getWidth();
		h = getHeight();

		//Guidelines
		float modelHeight = mModel.getHeight();
		// baseLine
		y = h * mModel.getBaseLine() / modelHeight;
		canvas.drawLine(0, y, w, y, mPaintForGuidelines);
		
		// topLine
		y = h * mModel.getTopLine() / modelHeight;
		mPaintForGuidelines.setPathEffect(mDashPathEffect);
		canvas.drawLine(0, y, w, y, mPaintForGuidelines);
		mPaintForGuidelines.setPathEffect(null);
		
		//Strokes - model
		HwStrokes strokes = mModel.getHwStrokes(mMatrixModel2View);
		drawStrokes(canvas, strokes);
		
		//Strokes - current stroke
		HwStroke curStroke = mDrawingStroke.getCurrentStroke();
		if (null != curStroke) {
			com.zenvitec.mazec.stroke.drawable.Drawable dsDraawable = mDrawingStroke.getCurrentDrawable();
			dsDraawable.draw(canvas, curStroke.getStrokeStyle(), this, true);
		}
	}
	
	private void drawStrokes(Canvas canvas, HwStrokes strokes) {
		List<HwStroke> strks = strokes.getStrokes();
		
		StrokeStyle checkStyle = null;
		StrokeDrawer drawer = null;
		RectF bounds4check = new RectF();
		RectF bounds;
		Rect clipBounds = canvas.getClipBounds();
		
		int ssize = strks.size();
		HwStroke st;
		for (int index = 0; index < ssize; index++) {
			st = strks.get(index);
			bounds = st.bounds();
			StrokeStyle curStyle = st.getStrokeStyle();
			if (!curStyle.equals(checkStyle)) {
				checkStyle = curStyle;
				float lw = getAbsoluteLineWidth(checkStyle);
				bounds4check.set(clipBounds.left - lw, clipBounds.top - lw, clipBounds.right + lw, clipBounds.bottom + lw);
				drawer = getDrawer(checkStyle);
			}
			
			if (bounds4check.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
				drawer.draw(canvas, st);
			}
		}
	}
	
	/**
	 * Returns the first cached drawer whose canDraw accepts the style; otherwise it creates one
	 * for the pen type and caches it. retDrawer is still null after the loop, so the creation
	 * branch runs whenever no cached drawer matches.
	 */
	private StrokeDrawer getDrawer(StrokeStyle style) {
		StrokeDrawer retDrawer = null;
		for(StrokeDrawer draw : mStrokeDrawers) {
			if (draw.canDraw(style)) {
				return draw;
			}
		}
		if (null == retDrawer) {
			retDrawer = StrokeDrawerFactory.getDrawer(style.getPenType(), this);
			mStrokeDrawers.add(retDrawer);
		}
		return retDrawer;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEditable) return false;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onTouchStart(event);
			break;
			
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;

		case MotionEvent.ACTION_UP:
			onTouchEnd(event);
			break;
			
		case MotionEvent.ACTION_CANCEL:
			onTouchCancel(event);
			break;
		}
		
		return true;
	}
	
	/**
	 * Starts the stroke at the down point and records it, so a following move to the same spot is
	 * dropped.
	 */
	private void onTouchStart(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		
		StrokeTouch st = new StrokeTouch(touchX, touchY, event.getEventTime());
		mDrawingStroke.addStartPoint(st);
		mDrawingStroke.startStroking();
		mLastTouchPointX = touchX;
		mLastTouchPointY = touchY;
	}

	private void onTouchMove(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		
		// A move that repeats the last point is skipped, so identical consecutive points never
		// reach the stroke.
		if (!(touchX == mLastTouchPointX && touchY == mLastTouchPointY)) {
			StrokeTouch st = new StrokeTouch(touchX, touchY, event.getEventTime());
			mDrawingStroke.addNextPoint(st);
			
			mLastTouchPointX = touchX;
			mLastTouchPointY = touchY;
		}
	}

	private void onTouchEnd(MotionEvent event) {
		float touchX = event.getX();
		float touchY = event.getY();
		
		// The up point is added only if it differs from the last one. The stroke is ended either
		// way, and the reset to NaN makes the next gesture start fresh.
		if (!(mLastTouchPointX == touchX && mLastTouchPointY == touchY)) {
			StrokeTouch st = new StrokeTouch(touchX, touchY, event.getEventTime());
			mDrawingStroke.addNextPoint(st);
		}
		mDrawingStroke.endStroke();
		
		mLastTouchPointX = mLastTouchPointY = Float.NaN;
	}

	private void onTouchCancel(MotionEvent event) {
		// Cancel discards the stroke in progress without adding it to the model.
		mDrawingStroke.cancelStroke();

		mLastTouchPointX = mLastTouchPointY = Float.NaN;
	}

	/**
	 * One class listens both to the model and to the drawing stroke. Each callback turns a change
	 * into a widened invalidate rect.
	 */
	private class HwStrokeListenerImpl extends HwStrokeAdapter {
		
		/**
		 * Repaints the dirty rect grown by the style's line width; the +1 covers the fraction lost
		 * when the right and bottom edges are truncated to int.
		 */
		public void notifyStroking(RectF dr) {
			if (dr.isEmpty()) return;
			
			HwStroke currentStroke = mDrawingStroke.getCurrentStroke();
			float lineWidth = 0.0f;
			if (null != currentStroke) {
				HwStrokes retained = mModel.getHwStrokes();
				lineWidth = retained.lineWidthOfStrokeStyle(currentStroke.getStrokeStyle());
			}

			invalidate((int)(dr.left -lineWidth), (int)(dr.top - lineWidth), (int)(dr.right + lineWidth) + 1, (int)(dr.bottom + lineWidth) + 1);
		}

		/**
		 * Converts the guidelines into view pixels (h 288, model height 144, top 31.14 gives
		 * 62.27). The model thus receives the view-coordinate stroke together with matching
		 * view-space lines. The stroke's bounds, grown by twice the pen width, are then repainted.
		 */
		public void notifyStrokeEnded(HwStroke stroke, RectF dr) {
			if (null == stroke) return;
			
			float h = getHeight();
			float h4Model = mModel.getHeight();
			
			float topLine = h * mModel.getTopLine() / h4Model;
			float baseLine = h * mModel.getBaseLine() / h4Model;
			mModel.addStroke(stroke, topLine, baseLine);
			
			float penWidth = getAbsoluteLineWidth(stroke.getStrokeStyle());
			
			RectF boudns = stroke.bounds();
			invalidate((int)(boudns.left - penWidth * 2), (int)(boudns.top - penWidth * 2), (int)(boudns.right + penWidth * 2), (int)(boudns.bottom + penWidth * 2));
		}

	/**
		ストロークの変更を通知。
		
		@param added 追加されたストローク。ない場合はnull
		@param removed 削除されたストローク。ない場合はnull
	*/
		public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
			if (null != added) {
				float penWidth;
				RectF bounds;
				for (HwStroke stroke : added) {
					penWidth = getAbsoluteLineWidth(stroke.getStrokeStyle());
					bounds = stroke.bounds();
					invalidate((int)(bounds.left - penWidth * 2), (int)(bounds.top - penWidth * 2), (int)(bounds.right + penWidth * 2), (int)(bounds.bottom + penWidth * 2));
				}
			}

			if (null != removed) {
				float penWidth;
				RectF bounds;
				for (HwStroke stroke : removed) {
					penWidth = getAbsoluteLineWidth(stroke.getStrokeStyle());
					bounds = stroke.bounds();
					invalidate((int)(bounds.left - penWidth * 2), (int)(bounds.top - penWidth * 2), (int)(bounds.right + penWidth * 2), (int)(bounds.bottom + penWidth * 2));
				}
			}
		}
	}
	
	@Override
	public float getAbsoluteLineWidth(StrokeStyle strokeStyle) {
		float scale = getHeight() / mModel.getHeight();
		return mModel.getHwStrokes().lineWidthOfStrokeStyle(strokeStyle) * scale;
	}

	/* StrokeStyleResolver Methods */
	@Override
	public int getLineColor(StrokeStyle strokeStyle, boolean incremental) {
		int penType = strokeStyle.getPenType();
		if ((penType == StrokeConstants.PENTYPE_CALLIGRAPHY || penType == StrokeConstants.PENTYPE_FOUNTAIN)
			&& incremental) {
			int alpha = 0xff;
			int screenColor = strokeStyle.getLineColor();
			int r = (screenColor & 0x00ff0000) >> (8 * 2);
			int g = (screenColor & 0x0000ff00) >> (8 * 1);
			int b = (screenColor & 0x000000ff) >> (8 * 0);
			screenColor = Color.argb(alpha, r, g, b);
			return screenColor;
		} else {
			return strokeStyle.getLineColor();
		}
	}

	@Override
	public Shader getGradient(StrokeStyle strokeStyle, Path inkPath) {
		return null;
	}
}
