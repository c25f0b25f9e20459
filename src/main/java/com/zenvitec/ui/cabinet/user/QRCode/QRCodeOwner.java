package com.zenvitec.ui.cabinet.user.QRCode;

import android.os.Handler;

/**
 * The screen that runs a QR code capture. QRCodeDecodeThread posts its results to the owner's
 * handler: 3 with the decoded text in obj, 4 to ask for the next preview frame.
 */
public interface QRCodeOwner {
	/** The handler for decode results; null once the capture is finished. */
	Handler getQRCodeHandler();
	/** Whether frames are still wanted; a result that comes after the capture stopped is dropped. */
	boolean isQRCodeCapturing();
}
