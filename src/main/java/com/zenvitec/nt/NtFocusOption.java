/*
 * Carries an optional tap position into unit focus requests; the position is meaningful only while
 * isTapPosAvailable is true.
 */
package com.zenvitec.nt;

import android.graphics.PointF;

public class NtFocusOption {
	private boolean _tapposAvailable;
	private PointF _tappos;
	public boolean isTapPosAvailable() { return _tapposAvailable; }
	public PointF getTapPos() { return _tappos; }
	public NtFocusOption() {
		setTapPosUnavailable();
	}
	public void setTapPos(PointF pt) {
		_tapposAvailable = true;
		_tappos = pt;
	}
	public void setTapPosUnavailable() {
		_tapposAvailable = false;
		_tappos = new PointF(0, 0);
	}
}
