/*
 * Holds the screen size and the camera preview size for a capture session.
 * initFromCameraParameters must run first: it records the screen size with the long side first and
 * chooses a preview size from the camera's supported list. setDesiredCameraParameters then writes
 * that size and a focus mode to the camera, and reads back the size the camera actually kept.
 * getCameraResolution therefore reports the size of the frames that arrive.
 */
package com.zenvitec.ui.cabinet.user.QRCode;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.zenvitec.cm.CmLog;

import java.util.List;

/**
 * Picks the camera's preview size for a QR code capture: the supported size whose shape is
 * closest to the screen's, no larger than needed, and sets it with continuous or auto focus.
 */
@SuppressWarnings("deprecation")
public class QRCodeCameraConfigurationManager {

	/** Frames beyond this many pixels only slow the decoder down. */
	static final int MAX_PREVIEW_PIXELS = 1920 * 1080;
	/**
	 * The size search skips any supported size with fewer pixels than this.
	 */
	static final int MIN_PREVIEW_PIXELS = 320 * 240;

	private final Context _context;
	private Point _screenResolution;
	private Point _cameraResolution;

	public QRCodeCameraConfigurationManager(Context context) {
		_context = context;
	}

	/**
	 * Reads the screen size and chooses the preview size from what the camera offers.
	 */
	public void initFromCameraParameters(Camera camera) {
		DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
		// Preview sizes are given for the sensor's landscape orientation.
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		// The long side goes first; for example, a 1080x2340 portrait screen becomes (2340, 1080).
		_screenResolution = new Point(longSide, shortSide);
		_cameraResolution = findBestPreviewSize(camera.getParameters(), _screenResolution);
		CmLog.debug("[QRCode] screen " + _screenResolution + " preview " + _cameraResolution);
	}

	/**
	 * Applies the chosen preview size; outside safe mode also the focus mode.
	 */
	public void setDesiredCameraParameters(Camera camera, boolean safeMode) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			return;
		}
		// In safe mode the camera keeps its current focus mode, and only the preview size is
		// written.
		if (!safeMode) {
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null) {
				// Auto focus is tried before continuous-picture focus; if the camera supports
				// neither, the focus mode is left unchanged.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}
		}
		// If initFromCameraParameters has not run yet, the camera keeps its current preview size.
		if (_cameraResolution != null) {
			parameters.setPreviewSize(_cameraResolution.x, _cameraResolution.y);
		}
		camera.setParameters(parameters);

		// The camera may keep another size than asked for; the frames come in the size it keeps.
		Camera.Size afterSize = camera.getParameters().getPreviewSize();
		if (afterSize != null && _cameraResolution != null
				&& (afterSize.width != _cameraResolution.x || afterSize.height != _cameraResolution.y)) {
			_cameraResolution = new Point(afterSize.width, afterSize.height);
		}
	}

	public Point getCameraResolution() {
		return _cameraResolution;
	}

	public Point getScreenResolution() {
		return _screenResolution;
	}

	private static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size current = parameters.getPreviewSize();
		if (sizes == null || sizes.isEmpty()) {
			// With no supported list, the camera's current size is used, or the screen size if
			// there is no current size either.
			return (current != null) ? new Point(current.width, current.height) : screenResolution;
		}
		// For example, a 2340x1080 screen gives a ratio of about 2.17.
		double screenRatio = (double) screenResolution.x / (double) screenResolution.y;
		Camera.Size best = null;
		double bestRatioDiff = Double.MAX_VALUE;
		int bestPixels = 0;
		for (Camera.Size size : sizes) {
			int pixels = size.width * size.height;
			if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
				continue;
			}
			int longSide = Math.max(size.width, size.height);
			int shortSide = Math.min(size.width, size.height);
			double ratioDiff = Math.abs((double) longSide / (double) shortSide - screenRatio);
			// Closest shape first; of equal shapes the larger one reads small codes better.
			if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && pixels > bestPixels)) {
				// A closer shape by more than 0.01 always wins; within 0.01 the larger size wins.
				// For example, 1920x1080 and 1280x720 tie on shape, so 1920x1080 wins, while
				// 2340x1080 is skipped as too large.
				best = size;
				bestRatioDiff = ratioDiff;
				bestPixels = pixels;
			}
		}
		if (best == null) {
			// Reached when every supported size is outside the pixel range.
			best = (current != null) ? current : sizes.get(0);
		}
		return new Point(best.width, best.height);
	}
}
