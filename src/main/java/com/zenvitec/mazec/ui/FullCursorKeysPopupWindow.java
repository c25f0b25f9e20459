/*
 * Shows a cross of four cursor arms in a pop-up window and tells which of eight zones a screen
 * point lies in: each arm has an inner zone and an outer zone marked "2". The arm sizes are
 * measured once from bitmaps and shared by all instances. popup() places the window and fills
 * mHitRects in screen coordinates, and touch() needs those rectangles, so popup() must run first.
 * touch() then lights the matching arm, records the key and reports how the key changed since the
 * previous call.
 */
package com.zenvitec.mazec.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

// Cursor keys pop-up manager.
public class FullCursorKeysPopupWindow extends CursorKeysPopuper {
	
	/**
	 * Static: -1 means not measured yet, so only the first constructed instance decodes the
	 * bitmaps.
	 */
	private static int mPopupSize = -1;
	/**
	 * Width of the left disc image, the length of one arm along its axis; each arm's two zones
	 * split it in half.
	 */
	private static int mLongSize = -1;
	/**
	 * Height of the left disc image, the width of an arm across its axis and of the centre square.
	 */
	private static int mShortSize = -1;
	
	private ImageView mImageViewUp;
	private ImageView mImageViewDown;
	private ImageView mImageViewLeft;
	private ImageView mImageViewRight;
	/**
	 * The CURSOR_KEY_* value that the last touch() call found.
	 */
	private int mKeyType;
	/**
	 * Eight screen rectangles indexed like CURSOR_KEY_UP2..CURSOR_KEY_DOWN2; they stay null until
	 * popup() creates them.
	 */
	private Rect[] mHitRects;

	/**
	 * Image levels for the arm drawables; ON2 marks the outer zone of an arm.
	 */
	private static final int KEY_STATE_OFF = 0;
	private static final int KEY_STATE_ON = 1;
	private static final int KEY_STATE_ON2 = 2;
	
	// Pressed cursor key
	public static final int CURSOR_KEY_NONE =  -1;
	/**
	 * Each value from 0 to 7 is also the index of that zone's rectangle in mHitRects.
	 */
	public static final int CURSOR_KEY_UP2 =    0;
	public static final int CURSOR_KEY_UP =     1;
	public static final int CURSOR_KEY_LEFT2 =  2;
	public static final int CURSOR_KEY_LEFT =   3;
	public static final int CURSOR_KEY_RIGHT =  4;
	public static final int CURSOR_KEY_RIGHT2 = 5;
	public static final int CURSOR_KEY_DOWN =   6;
	public static final int CURSOR_KEY_DOWN2 =  7;
	
	/**
	 * Return codes of touch(), comparing the key before and after the call.
	 */
	public static final int TOUCH_RESULT_KEEP = 0;
	public static final int TOUCH_RESULT_ON = 1;
	public static final int TOUCH_RESULT_CHANGE = 2;
	public static final int TOUCH_RESULT_OFF = 3;
	
	//
	// Initialization.
	//
	@SuppressLint("InflateParams") public FullCursorKeysPopupWindow(Context context) {
		super(context);
		
		// get each size constant.
		if (mPopupSize == -1) {
			final Resources res;
			
			res = MazecIms.getInstance().getResources();
			
			// check left disc image.
			Bitmap left = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_disc_left_n"));
			Bitmap blank = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.cursor_button_blank"));
			// Example: a left image 60 wide and 40 high with a 40-wide blank gives a 160-pixel
			// square window.
			mPopupSize = left.getWidth() * 2 + blank.getWidth();
			mLongSize = left.getWidth();
			mShortSize = left.getHeight();
		}
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(RHelper.getResource("layout.cursor_keys_popup"), null);
		
		mImageViewUp = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_up"));
		mImageViewDown = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_down"));
		mImageViewLeft = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_left"));
		mImageViewRight = (ImageView)view.findViewById(RHelper.getResource("id.cursor_disc_right"));
		mImageViewUp.setImageLevel(KEY_STATE_OFF);
		mImageViewDown.setImageLevel(KEY_STATE_OFF);
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);
		
		mKeyType = CURSOR_KEY_NONE;
		
		mHitRects = new Rect[8];
		
		// The size is replaced by the fixed square set through update() in popup().
		setWindowLayoutMode(-2 /* WRAP_CONTENT */, -2 /* WRAP_CONTENT */);
		
		setContentView(view);
		
		setBackgroundDrawable(null);
		setTouchable(true);
		setOutsideTouchable(true);
	}
	
	//
	// Cursor key touch operations.
	//
	@Override
	public int touch(int x, int y) {
		int old_key_type;
		
		// Every arm is cleared first, so at most one arm is lit after the checks below.
		old_key_type = mKeyType;
		mKeyType = CURSOR_KEY_NONE;
		mImageViewUp.setImageLevel(KEY_STATE_OFF);
		mImageViewDown.setImageLevel(KEY_STATE_OFF);
		mImageViewLeft.setImageLevel(KEY_STATE_OFF);
		mImageViewRight.setImageLevel(KEY_STATE_OFF);
		
		// Rect.contains includes the left and top edges but excludes the right and bottom ones, so
		// a point on a shared border falls in only one zone; the first match wins.
		if (mHitRects[0].contains(x, y)) {
			// Up2
			mKeyType = CURSOR_KEY_UP2;
			mImageViewUp.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[1].contains(x, y)) {
			// Up
			mKeyType = CURSOR_KEY_UP;
			mImageViewUp.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[2].contains(x, y)) {
			// Left2
			mKeyType = CURSOR_KEY_LEFT2;
			mImageViewLeft.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[3].contains(x, y)) {
			// Left
			mKeyType = CURSOR_KEY_LEFT;
			mImageViewLeft.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[4].contains(x, y)) {
			// Right
			mKeyType = CURSOR_KEY_RIGHT;
			mImageViewRight.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[5].contains(x, y)) {
			// Right2
			mKeyType = CURSOR_KEY_RIGHT2;
			mImageViewRight.setImageLevel(KEY_STATE_ON2);
		} else if (mHitRects[6].contains(x, y)) {
			// Down
			mKeyType = CURSOR_KEY_DOWN;
			mImageViewDown.setImageLevel(KEY_STATE_ON);
		} else if (mHitRects[7].contains(x, y)) {
			// Down2
			mKeyType = CURSOR_KEY_DOWN2;
			mImageViewDown.setImageLevel(KEY_STATE_ON2);
		}
		
		// Examples: NONE then UP gives ON, UP then UP2 gives CHANGE, UP then NONE gives OFF, and
		// the same key twice gives KEEP.
		if (old_key_type == mKeyType) return TOUCH_RESULT_KEEP;
		else if (old_key_type == CURSOR_KEY_NONE) return TOUCH_RESULT_ON;
		else if (mKeyType == CURSOR_KEY_NONE) return TOUCH_RESULT_OFF;
		else return TOUCH_RESULT_CHANGE;
	}
	
	// Get keytype
	@Override
	public int getKeyType() {
		return mKeyType;
	}
	
	// Pop-up.
	@Override
	public void popup(View parent, int anchorScreenX, int anchorScreenY, int anchorPopupX, int anchorPopupY, int anchorWidth, int anchorHeight) {
		// pop-up display.
		showAtLocation(parent, Gravity.NO_GRAVITY, anchorPopupX + (anchorWidth - mPopupSize) / 2, anchorPopupY + (anchorHeight - mPopupSize) / 2);
		// Forces the window to the measured square instead of wrapping its content.
		update(mPopupSize, mPopupSize);

		// calculate each cursor's show hit area.
		int popup_x = anchorScreenX + (anchorWidth - mPopupSize) / 2;
		// The rectangles use the anchor's screen position, not the position used to place the
		// window, so touch() must get screen coordinates. With long=60 and short=40, relative to
		// popup_x/popup_y: Up2 spans x 60..100, y 0..30; Up spans y 30..60; Left2 spans x 0..30, y
		// 60..100; Left spans x 30..60; Right spans x 100..130; Right2 spans x 130..160; Down
		// spans y 100..130; Down2 spans y 130..160.
		int popup_y = anchorScreenY + (anchorHeight - mPopupSize) / 2;
		
		// Up2
		mHitRects[0] = new Rect
		(
			popup_x + mLongSize,
			popup_y,
			popup_x + mLongSize + mShortSize,
			popup_y + (mLongSize / 2)
		);
		
		// Up
		mHitRects[1] = new Rect
		(
			popup_x + mLongSize,
			popup_y + (mLongSize / 2),
			popup_x + mLongSize + mShortSize,
			popup_y + mLongSize
		);
		
		// Left2
		mHitRects[2] = new Rect
		(
			popup_x,
			popup_y + mLongSize,
			popup_x + (mLongSize / 2),
			popup_y + mShortSize + mLongSize
		);
		
		// Left
		mHitRects[3] = new Rect
		(
			popup_x + (mLongSize / 2),
			popup_y + mLongSize,
			popup_x + mLongSize,
			popup_y + mShortSize + mLongSize
		);
		
		// Right
		mHitRects[4] = new Rect
		(
			popup_x + mLongSize + mShortSize,
			popup_y + mLongSize,
			popup_x + mShortSize + (mLongSize * 3 / 2),
			popup_y + mShortSize + mLongSize
		);
		
		// Right2
		mHitRects[5] = new Rect
		(
			popup_x + mShortSize + (mLongSize * 3 / 2),
			popup_y + mLongSize,
			popup_x + mShortSize + mLongSize * 2,
			popup_y + mShortSize + mLongSize
		);
		
		// Down
		mHitRects[6] = new Rect
		(
			popup_x + mLongSize,
			popup_y + mShortSize + mLongSize,
			popup_x + mLongSize + mShortSize,
			popup_y + (mLongSize * 3 / 2) + mShortSize
		);
		
		// Down2
		mHitRects[7] = new Rect
		(
			popup_x + mLongSize,
			popup_y + (mLongSize * 3 / 2) + mShortSize,
			popup_x + mLongSize + mShortSize,
			popup_y + mLongSize * 2 + mShortSize
		);
		
	}
	
}
