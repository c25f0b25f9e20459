/*
 * Mutable record of one touch sequence, filled through setters as the touch progresses. The
 * current and start points live in two final PointF fields that are copied on every set and get.
 * The start Calendar and the target selection id are held by reference. There is no equals or
 * hashCode override, so two touches holding equal values are still different keys.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.PointF;

import com.zenvitec.un.draw2.library.utility.id.DrUtId;

import java.util.Calendar;

/**
 * One touch sequence on an overlay: its phase, current and start points (canvas coordinates),
 * the time since it began and the selection it grabbed, if any.
 * Identity (not value) equality, since touches are used as map keys while they last.
 */
public class DrOvTouch {

	/** Phase of the touch sequence. */
	public enum Type {
		NONE,
		BEGAN,
		MOVED,
		LONG_PRESSED,
		ENDED,
		CANCELED,
	}

	/** What produced the touch. */
	public enum Device {
		FINGER,
		PEN,
		MOUSE,
	}

	/**
	 * Starts at NONE, so a touch that has never had setType called reports no phase.
	 */
	private Type		m_type = Type.NONE;
	/**
	 * Defaults to FINGER when no device is ever set.
	 */
	private Device		m_device = Device.FINGER;
	private int			m_uid;
	private DrOvOverlay	m_overlay;
	/**
	 * Final and written only through set(), so the stored point never aliases a caller's PointF; a
	 * later change to the argument leaves the touch unchanged.
	 */
	private final PointF	m_point = new PointF();
	private final PointF	m_startPoint = new PointF();
	private long		m_timeOffset;
	/**
	 * Not copied: setStartDateTime keeps the caller's Calendar, and startDateTime returns that
	 * same object, so changing it later changes this touch's start time.
	 */
	private Calendar	m_startDateTime;
	/**
	 * Set apart from m_type, so it keeps its value after the phase moves on, for example to ENDED.
	 */
	private boolean		m_longPressed;
	private DrUtId		m_targetSelectionId;

	public DrOvTouch() {
	}

	public Type type() { return m_type; }
	public void setType(Type value) { m_type = value; }

	public Device device() { return m_device; }
	public void setDevice(Device value) { m_device = value; }

	/** Identifies the finger or pen; negative for touches sent from outside the overlay. */
	public int uid() { return m_uid; }
	public void setUid(int value) { m_uid = value; }

	public DrOvOverlay overlay() { return m_overlay; }
	public void setOverlay(DrOvOverlay value) { m_overlay = value; }

	/** Current point; a copy, so callers may keep or change it. */
	public PointF point() { return new PointF(m_point.x, m_point.y); }
	public void setPoint(PointF value) { m_point.set(value); }

	/**
	 * Returns a fresh copy like point(), so editing the result leaves the stored start point as it
	 * was.
	 */
	public PointF startPoint() { return new PointF(m_startPoint.x, m_startPoint.y); }
	public void setStartPoint(PointF value) { m_startPoint.set(value); }

	/** Milliseconds since the touch began. */
	public long timeOffset() { return m_timeOffset; }
	public void setTimeOffset(long value) { m_timeOffset = value; }

	public Calendar startDateTime() { return m_startDateTime; }
	public void setStartDateTime(Calendar value) { m_startDateTime = value; }

	public boolean longPressed() { return m_longPressed; }
	public void setLongPressed(boolean value) { m_longPressed = value; }

	/** Selection that this touch grabbed, or null. */
	public DrUtId targetSelectionId() { return m_targetSelectionId; }
	public void setTargetSelectionId(DrUtId value) { m_targetSelectionId = value; }
}
