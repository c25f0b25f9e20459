/*
 * Animation that turns a view about a vertical axis through a given point, moving the angle
 * linearly over a fixed duration and keeping the last frame when it ends. A platform Camera,
 * created in initialize, builds a 3-D Y rotation matrix for each frame, which is then shifted so
 * the turn happens about (centerX, centerY).
 */
package com.zenvitec.ui.cabinet.user.QRCode;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through the centre (centerX, centerY), from fromDegrees to
 * toDegrees, as the camera preview does when the user switches cameras.
 */
public class QRCodeFlipAnimation extends Animation {

	/** The flip takes this long, in milliseconds. */
	static final long DURATION = 250L;

	private final float _fromDegrees;
	private final float _toDegrees;
	private final float _centerX;
	private final float _centerY;
	private Camera _camera;

	public QRCodeFlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		_fromDegrees = fromDegrees;
		_toDegrees = toDegrees;
		_centerX = centerX;
		_centerY = centerY;
		setDuration(DURATION);
		// Fill-after keeps the final transform so the view does not snap back when the animation
		// ends.
		setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// applyTransformation uses this Camera, so it relies on initialize having run first.
		_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = _fromDegrees + ((_toDegrees - _fromDegrees) * interpolatedTime);
		// Past 90 degrees the view would be seen from behind, mirrored; the second half is
		// drawn turned back so the new preview reads the right way round.
		if (degrees > 90.0f) {
			// Example, turning from 0 to 180: a frame at 135 is drawn at -45, so the angle jumps
			// from 90 to -90 at the midpoint.
			degrees -= 180.0f;
		}
		final Matrix matrix = t.getMatrix();
		_camera.save();
		_camera.rotateY(degrees);
		_camera.getMatrix(matrix);
		_camera.restore();
		// Moving the centre to the origin before the rotation and back after it makes the turn
		// happen about that point rather than about the view's top-left corner.
		matrix.preTranslate(-_centerX, -_centerY);
		matrix.postTranslate(_centerX, _centerY);
	}
}
