/*
 * A modal dialog that shows a QR code image for text set through setQrCodeText. The text is saved
 * to and restored from instance state, so a recreated dialog regenerates the same 400x400 image in
 * onCreateDialog.
 */
package com.zenvitec.forSchool.qrcode;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.Size;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

public class ScQRCodeDialog extends UiDialog {

	/**
	 * The text to encode; while it is null, no image is produced.
	 */
	String _qrCodeText;
	ImageView _imageView;

	public ScQRCodeDialog() {
		
		CmLog.debug("ScQRCodeDialog.constructor");	
	}

	public void setQrCodeText(String qrCodeText) {
		_qrCodeText = qrCodeText;
	}

	/**
	 * Generates a new bitmap on every call, or returns null when there is no text.
	 */
	public Bitmap getQrCodeImage() {
		if (_qrCodeText == null) return null;
		return ScQRCodeUtils.getQrCodeImage(_qrCodeText, new Size(400, 400));
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		CmLog.debug("ScQRCodeDialog.onCreateDialog: %s", savedInstanceState == null ? "new" : "restore");

		// These fields are set before the super call that builds the dialog.
		mViewId = R.layout.dialog_qr_code;
		mTitleId = R.string.MMJNT_LSTR_QR_CODE;
		mDone = true;
		mCancel = true;
		mModal = true;

		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (getDialogVisibility() == false && hasChildDialog(getTag()) == false) {
			setDialogVisibility(true);
		}

		UiButtonHeader header = (UiButtonHeader)dialog.findViewById(R.id.dlg_right_button);

		if (header != null) {
			header.setTitle(R.string.MMJNT_LSTR_PASTE_QR_CODE);
		}

		// The text is restored before the image is generated below, so a dialog rebuilt after
		// recreation shows the same code.
		if (savedInstanceState != null) {
			_qrCodeText = savedInstanceState.getString("qrCodeText");
		}

		_imageView = (ImageView)dialog.findViewById(R.id.image_view);

		Bitmap bitmap = getQrCodeImage();
		// A null bitmap leaves the image view empty.
		_imageView.setImageBitmap(bitmap);
		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CmLog.debug("ScQRCodeDialog.onActivityCreated: %s", savedInstanceState == null ? "new" : "restore");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		CmLog.debug("ScQRCodeDialog.onSaveInstanceState");
		// Uses the same key that onCreateDialog reads back.
		outState.putString("qrCodeText", _qrCodeText);
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	@Override
	public void onDone(View v) {
		super.onDone(v);
	}

}
