/*
 * Paints an overlay for the camera preview: a translucent mask around a centred square, a white
 * outline of that square, and dots at the candidate points the decoder reports. Points arrive on
 * another thread through addPossibleResultPoint, which trims the shared list under its lock and
 * schedules a delayed redraw. onDraw copies and clears that list under the same lock, then maps
 * each point from camera pixels into view pixels using the resolution, rotation and mirroring set
 * beforehand. Dots are drawn only after setCameraResolution has been given a non-null size.
 */
package com.zenvitec.ui.cabinet.user.QRCode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: darkens all but a square frame in the middle, where the user
 * holds the code, and marks the points the decoder has found in the last frames.
 */
public class QRCodeFinderView extends View {

	static final int MASK_COLOR = 0x60000000;
	static final int FRAME_COLOR = Color.WHITE;
	static final int POINT_COLOR = 0xC0FFBD21;
	/** Points are kept for this many redraws. */
	static final int MAX_RESULT_POINTS = 20;
	static final long REDRAW_DELAY_MS = 80L;

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shared by the decode thread, which writes, and the UI thread, which reads; every access
	 * locks the list itself.
	 */
	private final List<ResultPoint> _possibleResultPoints = new ArrayList<ResultPoint>();
	private Point _cameraResolution;
	private boolean _reverse;
	private int _rotation;

	public QRCodeFinderView(Context context) {
		super(context);
	}

	public QRCodeFinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QRCodeFinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The size of the preview frames, in the camera's own orientation. */
	public void setCameraResolution(Point cameraResolution) {
		_cameraResolution = cameraResolution;
		postInvalidate();
	}

	/**
	 * How the preview is shown: mirrored (front camera) and turned by rotation degrees.
	 */
	public void setCameraInfo(boolean reverse, int rotation) {
		_reverse = reverse;
		// Brings any angle into 0..359, negative ones too: -90 gives ((-90 % 360) + 360) % 360 =
		// 270. toViewPoint matches only 90, 180 and 270 exactly, and any other angle uses the
		// unrotated mapping.
		_rotation = ((rotation % 360) + 360) % 360;
		postInvalidate();
	}

	/** Called from the decode thread. */
	public void addPossibleResultPoint(ResultPoint point) {
		synchronized (_possibleResultPoints) {
			_possibleResultPoints.add(point);
			// Drops the oldest points first, so at most MAX_RESULT_POINTS are held between draws.
			while (_possibleResultPoints.size() > MAX_RESULT_POINTS) {
				_possibleResultPoints.remove(0);
			}
		}
		// postInvalidateDelayed may be called off the UI thread, which this method needs because
		// the decoder calls it.
		postInvalidateDelayed(REDRAW_DELAY_MS);
	}

	/** The square the user aims at: 5/8 of the shorter side, centred. */
	Rect getFramingRect() {
		int width = getWidth();
		int height = getHeight();
		// Example: a 1080x1920 view gives side 1080 * 5 / 8 = 675, left (1080 - 675) / 2 = 202 and
		// top (1920 - 675) / 2 = 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Before layout the size is zero, and the frame would be empty, so nothing is drawn.
		if (width == 0 || height == 0) {
			return;
		}
		Rect frame = getFramingRect();

		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(MASK_COLOR);
		// Four bands (above, left, right, below) cover everything outside the frame without
		// overlapping it, so the frame itself is never darkened.
		canvas.drawRect(0, 0, width, frame.top, _paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, _paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, _paint);
		canvas.drawRect(0, frame.bottom, width, height, _paint);

		_paint.setStyle(Paint.Style.STROKE);
		// Two density-independent pixels, and never thinner than 2 px.
		_paint.setStrokeWidth(Math.max(2.0f, getResources().getDisplayMetrics().density * 2.0f));
		_paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, _paint);

		// Without the camera size points cannot be mapped, so they stay queued, trimmed to the
		// cap, until a later draw.
		if (_cameraResolution == null) {
			return;
		}
		List<ResultPoint> points;
		synchronized (_possibleResultPoints) {
			// Copy and clear inside the lock, then draw outside it, so the decode thread waits
			// only for the copy; each point is drawn once.
			points = new ArrayList<ResultPoint>(_possibleResultPoints);
			_possibleResultPoints.clear();
		}
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(POINT_COLOR);
		float radius = getResources().getDisplayMetrics().density * 3.0f;
		for (ResultPoint point : points) {
			PointF p = toViewPoint(point, width, height);
			canvas.drawCircle(p.x, p.y, radius, _paint);
		}
	}

	/**
	 * Maps a point of the camera frame onto this view, turning it as the preview is turned and
	 * mirroring it for the front camera.
	 */
	private PointF toViewPoint(ResultPoint point, int width, int height) {
		float camW = _cameraResolution.x;
		float camH = _cameraResolution.y;
		float x = point.getX();
		float y = point.getY();
		float nx;
		float ny;
		// Each case turns the point into fractions nx, ny of the view width and height. Example at
		// 90 with a 1920x1080 camera: point (960, 270) gives nx = (1080 - 270) / 1080 = 0.75 and
		// ny = 960 / 1920 = 0.5.
		switch (_rotation) {
			case 90:
				nx = (camH - y) / camH;
				ny = x / camW;
				break;
			case 180:
				nx = (camW - x) / camW;
				ny = (camH - y) / camH;
				break;
			case 270:
				nx = y / camH;
				ny = (camW - x) / camW;
				break;
			default:
				nx = x / camW;
				ny = y / camH;
				break;
		}
		// Mirroring is applied after rotation, across the view's vertical centre line.
		if (_reverse) {
			nx = 1.0f - nx;
		}
		// The fractions are scaled to the whole view, not to the framing rect, so the view is
		// treated as showing the entire camera frame.
		return new PointF(nx * width, ny * height);
	}
}
