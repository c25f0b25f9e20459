/*
 * Forwards each candidate point from the ZXing decoder to a QRCodeFinderView; with a null view
 * every call is ignored. It runs on whatever thread the decoder calls it from.
 */
package com.zenvitec.ui.cabinet.user.QRCode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Hands the points that the decoder finds while it looks for a code to the finder view, which
 * marks them on the preview.
 */
public class QRCodeFinderViewResultPointCallback implements ResultPointCallback {

	private final QRCodeFinderView _finderView;

	public QRCodeFinderViewResultPointCallback(QRCodeFinderView finderView) {
		_finderView = finderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		if (_finderView != null) {
			_finderView.addPossibleResultPoint(point);
		}
	}
}
