/*
 * Image view that toggles between unchecked and checked, showing state as image level 0 or 1, and
 * 2 or 3 while pressed. For one device vendor build, a touch listener shows the pressed level on
 * down and flips the state on up. Other builds flip it in a click listener. Both paths notify the
 * change listener after flipping and before updating the image. setOnClickListener is overridden
 * to ignore callers, so the internal handler installed through super stays in place.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;

public class ToggleImageView extends ImageView {
	private int mCheckState;
	
	private OnChangeListener mOnChangeListener = null;
	
	/**
	 * Pressed levels are the plain state plus 2.
	 */
	public static final int UNCHECKED = 0;
	public static final int CHECKED = 1;
	public static final int PRESS_UNCHECKED = 2;
	public static final int PRESS_CHECKED = 3;

	public ToggleImageView(Context context) {
		super(context);
		init();
	}

	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init() {
		mCheckState = 0;
		setImageLevel(mCheckState);
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			super.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ボタンが押されている状態を表す画像に差し替える
						((ImageView) v).setImageLevel(mCheckState + 2);
						break;
					case MotionEvent.ACTION_UP:
						// チェック状態を反転する
						mCheckState ^= 1;
						if (null != mOnChangeListener) {
							mOnChangeListener.onChange(ToggleImageView.this);
						}
					case MotionEvent.ACTION_CANCEL:
						// ボタンが押されていない状態の画像に差し替える
						((ImageView) v).setImageLevel(mCheckState);
					}
					// Returns true for every action, so moves and other events are consumed too.
					return true;
				}
			});
		} else {
			super.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// チェック状態を反転する
					mCheckState ^= 1;
					if (null != mOnChangeListener) {
						mOnChangeListener.onChange(ToggleImageView.this);
					}
					setImageLevel(mCheckState);
				}
			});
		}
	}
	
	public void setChecked(boolean isChecked) {
		mCheckState = isChecked?CHECKED:UNCHECKED;
		setImageLevel(mCheckState);
	}
	
	public boolean isChecked() {
		return (mCheckState == CHECKED);
	}
	
	public void setOnChangeListener(OnChangeListener listener) {
		mOnChangeListener = listener;
	}
	
	public static interface OnChangeListener {
		public void onChange(ToggleImageView toggleImageView);
	}

	/**
	 * Ignoring outside listeners keeps the toggle listener that init set through super from being
	 * replaced.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		// 本 View では setOnClickListener は使わないので何もしない
	}
}
