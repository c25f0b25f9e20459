/*
 * Builds the three-button input mode menu (stroke, text, keyboard). After the base setup, each
 * button is bound to its mode constant along with a flag taken from the shared IME instance. Each
 * button then gets its selected or unselected bitmap, chosen by comparing mSelected with that
 * button's mode. The buttons must already be in the view hierarchy, because the findViewById
 * results are cast and used without a null check.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class MenuSelectInputMode extends MenuSelectBase {

	public MenuSelectInputMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuSelectInputMode(Context context) {
		super(context);
	}
	
	public void initView(int val) {
		// Base setup runs first; the icon choice below reads mSelected only after it returns.
		super.initView(val);
		
		// Button ids are resolved by resource name at run time through RHelper.
		int strokeButtonId = RHelper.getResource("id.input_mode_stroke");
		int textButtonId = RHelper.getResource("id.input_mode_text");
		int keyboardButtonId = RHelper.getResource("id.input_mode_keyboard");

		MazecIms ime = MazecIms.getInstance();
		// The third argument is a condition for each mode: stroke uses canInputStroke, text
		// requires a non-null language, and keyboard requires not being in reedit.
		setOnClickListener(strokeButtonId, MazecIms.INPUT_MODE_STROKE, ime.canInputStroke());
		setOnClickListener(textButtonId, MazecIms.INPUT_MODE_TEXT, ime.getLanguage() != null);
		setOnClickListener(keyboardButtonId, MazecIms.INPUT_MODE_KEYBOARD, !ime.isInReedit());
		
		Resources res = MazecIms.getInstance().getResources();
		// Each button gets exactly one image, the "_s" drawable when its mode equals mSelected and
		// the "_n" drawable otherwise, so at most one button shows the selected variant.
		if (mSelected == MazecIms.INPUT_MODE_STROKE) {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_s"));
			ImageView imageView = (ImageView)findViewById(strokeButtonId);
			imageView.setImageBitmap(bmSelected);
		}
		else {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_n"));
			ImageView imageView = (ImageView)findViewById(strokeButtonId);
			imageView.setImageBitmap(bmSelected);
		}

		if (mSelected == MazecIms.INPUT_MODE_TEXT) {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_s"));
			ImageView imageView = (ImageView)findViewById(textButtonId);
			imageView.setImageBitmap(bmSelected);
		}
		else {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_n"));
			ImageView imageView = (ImageView)findViewById(textButtonId);
			imageView.setImageBitmap(bmSelected);
		}
	
		if (mSelected == MazecIms.INPUT_MODE_KEYBOARD) {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_s"));
			ImageView imageView = (ImageView)findViewById(keyboardButtonId);
			imageView.setImageBitmap(bmSelected);
		}
		else {
			Bitmap bmSelected = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_n"));
			ImageView imageView = (ImageView)findViewById(keyboardButtonId);
			imageView.setImageBitmap(bmSelected);
		}
	}
	
	protected void onSelect(int val) {
		// Only delegates; all selection handling is in the base class.
		super.onSelect(val);
	}
}
