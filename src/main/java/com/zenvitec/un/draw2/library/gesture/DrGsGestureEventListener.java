/*
 * Callback contract for tracked touches, one method per phase. Only the begin call carries a point
 * and a Calendar, cancel carries no point, and every call carries a finger index and the reporting
 * recognizer's id.
 */
package com.zenvitec.un.draw2.library.gesture;

import android.graphics.PointF;

import java.util.Calendar;

/**
 * Receives the touches a DrGsGestureRecognizer tracks, in canvas coordinates. The begin call gets
 * the wall-clock start; later calls get the milliseconds elapsed since it.
 * @see DrGsGestureRecognizer
 */
public interface DrGsGestureEventListener {
	void fingerTouchBeganAtPoint(PointF point, int fingerIndex, Calendar timestamp, int recognizerId);
	void fingerTouchMovedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId);
	void fingerTouchLongPressedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId);
	void fingerTouchEndedAtPoint(PointF point, int fingerIndex, long timeOffset, int recognizerId);
	void fingerTouchCanceled(int fingerIndex, long timeOffset, int recognizerId);
}
