/*
 * Runs a looper thread that turns camera frames into QR text using the ZXing reader. getHandler
 * blocks on a latch until run has created the handler, so callers never get a handler that is
 * still being set up. Each frame handled produces one reply to the owner's handler, but only while
 * the owner reports that it is capturing. The hints fixed in the constructor limit the reader to
 * QR codes decoded as UTF-8, and can forward detected points to a callback.
 */
package com.zenvitec.ui.cabinet.user.QRCode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvitec.cm.CmLog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes camera preview frames on a thread of its own. Messages to getHandler(): 1 decodes a
 * frame (arg1 width, arg2 height, obj the NV21 bytes), 5 ends the thread. Each frame answers the
 * owner's handler with 3 (the text in obj) when a QR code was read, otherwise 4 for the next
 * frame.
 */
public class QRCodeDecodeThread extends Thread {

	static final int MSG_DECODE = 1;
	static final int MSG_DECODED = 3;
	static final int MSG_NEXT_FRAME = 4;
	static final int MSG_QUIT = 5;

	private final QRCodeOwner _owner;
	private final Map<DecodeHintType, Object> _hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final QRCodeReader _reader = new QRCodeReader();
	private final CountDownLatch _handlerReady = new CountDownLatch(1);
	private Handler _handler;

	public QRCodeDecodeThread(QRCodeOwner owner, ResultPointCallback resultPointCallback) {
		super("QRCodeDecodeThread");
		_owner = owner;
		_hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		_hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		if (resultPointCallback != null) {
			_hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
		}
	}

	/**
	 * The thread's handler; waits until the thread has started its loop.
	 */
	public Handler getHandler() {
		try {
			_handlerReady.await();
		} catch (InterruptedException e) {
			// On interrupt, the interrupt flag is restored and _handler is returned as it is,
			// which may still be null.
			Thread.currentThread().interrupt();
		}
		return _handler;
	}

	@Override
	public void run() {
		// prepare must come before the Handler is created, because the handler binds to this
		// thread's looper.
		Looper.prepare();
		_handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_DECODE:
						decode((byte[]) msg.obj, msg.arg1, msg.arg2);
						return true;
					case MSG_QUIT:
						Looper myLooper = Looper.myLooper();
						if (myLooper != null) {
							// Quitting ends Looper.loop, so run returns and the thread finishes;
							// any messages still queued are dropped.
							myLooper.quit();
						}
						return true;
				}
				return false;
			}
		});
		// The latch is counted down before loop(), because loop() blocks until the thread quits.
		_handlerReady.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		String text = null;
		// An NV21 frame starts with a full-resolution luminance plane of width*height bytes, which
		// is all the reader uses. For example, a 1280x720 frame needs at least 921600 bytes; a
		// shorter array gets the no-code reply.
		if (data != null && width > 0 && height > 0 && data.length >= width * height) {
			// The false argument means the frame is not mirrored horizontally.
			LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				Result result = _reader.decode(bitmap, _hints);
				text = result.getText();
			} catch (ReaderException e) {
				// No code in this frame.
			} catch (RuntimeException e) {
				CmLog.warn("[QRCode] decode failed: " + e);
			} finally {
				// reset clears the reader's state between frames, including after a failed decode.
				_reader.reset();
			}
		}

		Handler ownerHandler = _owner.getQRCodeHandler();
		// Once capturing has stopped, no reply is sent at all, whether or not a code was found.
		if (ownerHandler == null || !_owner.isQRCodeCapturing()) {
			return;
		}
		if (text != null) {
			Message.obtain(ownerHandler, MSG_DECODED, text).sendToTarget();
		} else {
			Message.obtain(ownerHandler, MSG_NEXT_FRAME).sendToTarget();
		}
	}
}
