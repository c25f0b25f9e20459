/*
 * Draws one index marker over a VcWaveView and lets the user drag it. The marker has a start time
 * and an end time; when they are equal it is a point, otherwise a range. draw converts both times
 * to x positions through the wave view, shades the span between them, and draws a vertical line
 * and a handle path at each edge. draw also records mHeight, which TouchStart's hit test reads, so
 * a marker must be drawn before touches on it mean anything. TouchStart records which edge was
 * grabbed in mDragIsStart, and TouchMove relies on that, so the calls must come in that order.
 */
package com.zenvitec.media.voice.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class VcIndexView
{
	/**
	 * Handle geometry in canvas units: IDX_H is the handle tip's distance from its edge, IDX_BH is
	 * where the slanted sides meet the straight ones, IDX_BHW is the half width, and IDX_LHW is
	 * the inset of the flat base.
	 */
	private static float IDX_H	= 18;
	private static float IDX_BH = 11;
	private static float IDX_BHW = 6.5f;
	private static float IDX_R	= 4;
	private static float IDX_LHW = 0.5f;

	/**
	 * Horizontal slack on each side of an edge for hitting it; an edge at x=100 accepts touches
	 * from 80 to 120.
	 */
	private static final int TOUCH_MARGIN = 20;

	String mIndexId;
	double mStartTime;
	double mEndTime;

	Paint mPaint;
	Paint mPaint2;
	Path mStartPath;
	Path mEndPath;
	int mHeight;
	int mStartPoint;
	int mEndPoint;

	private int lineColor;
	private int fillColor;

	boolean mDragIsStart = false;
	float mDragOffset;
	boolean mIsRange = false;

	boolean mCanEdit;


	/**
	 * mPaint draws the solid lines and handles, and mPaint2 is the same hue at alpha 80 for range
	 * shading. setCanEdit runs last, so it overrides the fillColor assigned above.
	 */
	public VcIndexView(String indexId, double _startTime, double _endTime, boolean canEdit) {
		mIndexId = indexId;
		mStartTime = _startTime;
		mEndTime = _endTime;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		this.lineColor = Color.argb(255, 13, 159, 190);
		this.fillColor = this.lineColor;
		mPaint.setColor(Color.argb(255, 13, 159, 190));
		mPaint.setStrokeWidth(1);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		mPaint2.setColor(Color.argb(80, 13, 159, 190));
		mPaint2.setStrokeWidth(0);
		mPaint2.setStyle(Paint.Style.FILL);

		this.setCanEdit(canEdit);
	}

	public void draw(VcWaveView view, Canvas canvas, int w, int h) {
		int start_loc = view.getLocationFromTime(mStartTime);
		int end_loc = view.getLocationFromTime(mEndTime);

		// 非表示になる場合は描画しない
		if (end_loc + 10 < 0) {
			return;
		}
		if (w < start_loc - 10) {
			return;
		}
		mHeight = h;

		// Both paths are built once at x=0 using the height of the first draw, and each later draw
		// translates the canvas to the edge instead of rebuilding them.
		if (mStartPath == null) {
			makeTumami(0, 0, h);
		}
		// A point marker has no width to shade.
		if (start_loc != end_loc) {
			canvas.drawRect(start_loc, 0, end_loc, mHeight, mPaint2);
		}
		mPaint.setColor(lineColor);
		canvas.save();
		canvas.translate(end_loc, 0);
		canvas.drawLine(0, 0, 0, mHeight, mPaint);
		canvas.restore();
		canvas.save();
		canvas.translate(start_loc, 0);
		canvas.drawLine(0, 0, 0, mHeight, mPaint);
		canvas.restore();

		// Each handle is filled with fillColor and then outlined with lineColor, so a non-editable
		// marker shows a white handle with a coloured border.
		canvas.save();
		canvas.translate(end_loc, 0);
		mPaint.setColor(fillColor);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mEndPath, mPaint);
		mPaint.setColor(lineColor);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mEndPath, mPaint);
		canvas.restore();
		canvas.save();
		canvas.translate(start_loc, 0);
		mPaint.setColor(fillColor);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPath(mStartPath, mPaint);
		mPaint.setColor(lineColor);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mStartPath, mPaint);
		canvas.restore();
	}

	void makeTumami(float left, float right, float height) {
		mStartPath = new Path();
		mEndPath = new Path();
		makeStartTumami(mStartPath, left, height);
		makeEndTumami(mEndPath, right, height);
	}
	/**
	 * Builds a downward-pointing pentagon hanging from the top edge: the tip is at (start, 18),
	 * the sides rise to y=11, and the flat top sits at y=0.5, 13 units wide.
	 */
	void makeStartTumami(Path path, float start, float height) {
		float hlw = IDX_LHW;
		float hw = IDX_BHW;
		path.moveTo(start, IDX_H);
		path.lineTo(start - hw, IDX_BH);
		path.lineTo(start - hw, hlw);
		path.lineTo(start + hw, hlw);
		path.lineTo(start + hw, IDX_BH);
		path.close();
	}
	/**
	 * Mirrors the start handle at the bottom edge. With height 100 the tip is at y=82, the sides
	 * begin at y=89, and the base is at y=99.5.
	 */
	void makeEndTumami(Path path, float end, float height) {
		float hlw = IDX_LHW;
		float hw = IDX_BHW;
		path.moveTo(end, height - IDX_H);
		path.lineTo(end + hw, height - IDX_BH);
		path.lineTo(end + hw, height - hlw);
		path.lineTo(end - hw, height - hlw);
		path.lineTo(end - hw, height - IDX_BH);
		path.close();
	}

	/**
	 * Returns the time of the grabbed edge, or -1 when editing is off or neither edge is within
	 * TOUCH_MARGIN. The end edge is tested first. On a point marker, a touch in the top two thirds
	 * skips the end edge and grabs the start, matching the handle drawn at the top; with mHeight
	 * 100 that cut-off is the integer 66.
	 */
	public double TouchStart(VcWaveView view, float x, float y) {
		if ( !mCanEdit ) {
			return -1;
		}
		int start_loc = view.getLocationFromTime(mStartTime);
		int end_loc = view.getLocationFromTime(mEndTime);
		if (end_loc - TOUCH_MARGIN <= x && x <= end_loc + TOUCH_MARGIN && !(start_loc == end_loc && y <= mHeight * 2 / 3)) {
			mDragIsStart = false;
			mDragOffset = end_loc - x;
			return mEndTime;
		}
		if (start_loc - TOUCH_MARGIN <= x && x <= start_loc + TOUCH_MARGIN) {
			mDragIsStart = true;
			mDragOffset = start_loc - x;
			// Only a start grab on a real range sets mIsRange, which keeps the start edge from
			// being dragged past the end in TouchMove.
			if(start_loc != end_loc)mIsRange = true;
			return mStartTime;
		}
		return -1;
	}
	/**
	 * Moves the edge chosen by TouchStart and returns its new time. The end is clamped to the
	 * range mStartTime to duration. The start is clamped to 0 to duration and, for a range, to no
	 * later than mEndTime; for a range from 2 to 5, dragging the start to 7 gives 5. A point
	 * marker moves both times together, so a point at 3 dragged to 12 with duration 10 becomes 10
	 * to 10.
	 */
	public double TouchMove(VcWaveView view, float x, double duration) {
		if (mDragIsStart == false) {
			double newEndTime = view.getTimeFromLocation((int) x);
			if(mStartTime > newEndTime) newEndTime = mStartTime;
			else if(newEndTime >= duration) newEndTime = duration;
			mEndTime = newEndTime;
			view.invalidate();
			return newEndTime;
		} else {
			double newStartTime = view.getTimeFromLocation((int)(x));
			if(newStartTime < 0) newStartTime = 0;
			else if(newStartTime >= duration) newStartTime = duration;
			if(mIsRange && mEndTime < newStartTime) newStartTime = mEndTime;
			if(!mIsRange) {
				mStartTime = newStartTime;
				mEndTime = newStartTime;
			} else {
				mStartTime = newStartTime;
			}
			view.invalidate();
			return newStartTime;
		}
	}
	public void TouchEnd(VcWaveView view) {
	}
	public String getIndexId() { return mIndexId; }
	public double getStartTime() { return mStartTime; }
	public double getEndTime() { return mEndTime; }

	/**
	 * Only the fill colour changes, and it shows at the next draw; editable markers are filled
	 * solid and others white.
	 */
	public void setCanEdit( boolean CanEdit ) {
		mCanEdit = CanEdit;
		if ( CanEdit ) {
			fillColor = Color.argb(255, 13, 159, 190);
		} else {
			fillColor = Color.argb(255, 255, 255, 255);
		}
	}


} // class VcIndexView
