/*
 * Shows UnPDFLocationContentView in a dialog and holds, as public fields, the paper size, PDF
 * size, image, offset, scale and orientation that the view receives through setParentInfo. The
 * offset, scale and both sizes survive recreation in one float array. On done the view's setResult
 * is called before the base done handling.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.un.pdf.UnPDFLocationContentView;

/**
 * Pdfの位置/サイズ/回転を設定するためのダイアログ
 *
 */
public class PDFLocation extends UiDialog {

	public SizeF paperSize;
	public SizeF pdfSize;
	public Bitmap pdfImage;
	public float offsetX;
	public float offsetY;
	public float scale;
	public int orientation;

	UnPDFLocationContentView _pdfLocationView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Indices 0-1 are the offset, 2 the scale, 3-4 the PDF size and 5-6 the paper size, in
			// the same order onSaveInstanceState writes them; the image and orientation are not
			// restored.
			float[] PDFLocation = savedInstanceState.getFloatArray("PDFLocation");

			offsetX = PDFLocation[0];
			offsetY = PDFLocation[1];
			scale = PDFLocation[2];
			pdfSize = new SizeF(PDFLocation[3], PDFLocation[4]);
			paperSize = new SizeF(PDFLocation[5], PDFLocation[6]);
		}

		//	CONTENT VIEW
		mViewId = R.layout.dialog_pdf_location;
		mTitleId = R.string.Pdf_Location_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		_pdfLocationView = (UnPDFLocationContentView)dialog.findViewById(R.id.dlg_pdflocation);
		_pdfLocationView.setParentInfo(this);

		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (outState != null) {
			outState.putFloatArray("PDFLocation", new float[] {offsetX, offsetY, scale, pdfSize.width, pdfSize.height, paperSize.width, paperSize.height});
		}
	}

	@Override
	public void onDone(View v) {
		_pdfLocationView.setResult();

		super.onDone(v);
	}


	public void setPaperSize(float width, float height) {
		paperSize = new SizeF(width, height);
	}

	public void setPdfSize(SizeF size) {
		pdfSize = new SizeF(size);
	}

	public void setPdfImage(Bitmap image) {
		pdfImage = image;
	}

	public void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
	}

	public void setScale(float newScale) {
		scale = newScale;
	}

	/**
	 * Snaps to the nearest quarter turn after truncation. E.g. 100 gives 90 and 314.9 gives 270,
	 * while 315 and above or any negative angle gives 0.
	 */
	public void setOrientation(float degree) {
		orientation = (int)degree;
		if (orientation >= 45 && orientation < 135) {
			orientation = 90;
		}else if (orientation >= 135 && orientation < 225) {
			orientation = 180;
		}else if (orientation >= 225 && orientation < 315) {
			orientation = 270;
		}else{
			orientation = 0;
		}
	}

}
