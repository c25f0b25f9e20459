/*
 * Tracks the one stroke being drawn, passes each touch point to a StrokeDrawer and notifies the
 * registered listeners. addStartPoint creates an HwStroke with the current style and granularity,
 * attaches it to the drawer and sends the prepared notice; startStroking turns on the started,
 * stroking and ended notices. addNextPoint and endStroke give the drawer's invalid rectangles to
 * listeners, and endStroke also hands over the finished stroke and detaches it. A drawer must be
 * set before addStartPoint, because it starts null.
 */
package com.zenvitec.mazec.ui;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.stroke.StrokeDrawer;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeTouch;
import com.zenvitec.mazec.stroke.drawable.Drawable;

import java.util.ArrayList;

public class DrawingStrokeModel {
	private HwStroke mCurStroke = null;
	private boolean mIsStroking = false;

	private ArrayList<HwStrokeListener> mListeners = new ArrayList<HwStrokeListener>();

	// Style.
	private StrokeStyle mStrokeStyle = StrokeStyle.sevenNotes1ageStrokeStyle( StrokeConstants.DEFAULT_STROKE_COLOR, 0);
	// Granularity.
	private int mGranularityType = 0;
	// Drawer.
	private StrokeDrawer mStrokeDrawer = null;

	public DrawingStrokeModel() {
	}

	public void addListener(HwStrokeListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(HwStrokeListener listener) {
		mListeners.remove(listener);
	}

	public void clearListeners() {
		mListeners.clear();
	}

	public void setStrokeDrawer(StrokeDrawer strokeDrawer) {
		mStrokeDrawer = strokeDrawer;
	}

	public HwStroke getCurrentStroke() {
		return mCurStroke;
	}

	public Drawable getCurrentDrawable() {
		return mStrokeDrawer.getCurrentDrawable();
	}

	public void setStrokeStyle(StrokeStyle ss) {
		mStrokeStyle = ss.cloneImmutable();
	}

	public StrokeStyle getStrokeStyle() {
		return mStrokeStyle;
	}

	public void addStartPoint(StrokeTouch touch) {
		// Each start point replaces any stroke still in progress.
		mCurStroke = new HwStroke(mStrokeStyle, mGranularityType);
		mStrokeDrawer.attachHwStroke(mCurStroke);

		mStrokeDrawer.addPoint(touch);

		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokePrepared();
		}
	}

	public void startStroking() {
		mIsStroking = true;
		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokeStarted();
		}
	}

	public void addNextPoint(StrokeTouch touch) {
		// Points that arrive with no stroke started, or after one has ended or been cancelled, are
		// dropped.
		if (mCurStroke == null)
			return;

		RectF invalidRect = mStrokeDrawer.addPoint(touch);
		// The drawer still receives points before startStroking, but listeners hear nothing until
		// it is called.
		if (!mIsStroking) {
			return;
		}

		for (HwStrokeListener listener : mListeners) {
			listener.notifyStroking(invalidRect);
		}
	}

	public void endStroke() {
		if (mCurStroke == null) {
			return;
		}

		RectF invalidRect = mStrokeDrawer.endStroke();
		HwStroke completedStroke = mCurStroke;
		// The stroke is cleared and detached before listeners run, so during the callback
		// getCurrentStroke returns null.
		mCurStroke = null;
		mStrokeDrawer.attachHwStroke(null);

		// A stroke that was prepared but never started ends silently, and listeners never receive
		// it.
		if (!mIsStroking) {
			return;
		}

		mIsStroking = false;
		for (HwStrokeListener listener : mListeners) {
			listener.notifyStrokeEnded(completedStroke, invalidRect);
		}
	}

	public void cancelStroke() {
		// Cancelling clears state without any listener notice.
		if (mCurStroke != null) {
			mCurStroke = null;
			mIsStroking = false;
		}
		// The null check lets cancelStroke run safely before any drawer has been set.
		if (mStrokeDrawer != null) {
			mStrokeDrawer.cancelStroke();
		}
	}

	public boolean isDrawing() {
		return mIsStroking;
	}
}
