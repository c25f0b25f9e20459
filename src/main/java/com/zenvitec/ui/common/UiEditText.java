/*
 * Edit text that closes its soft keyboard when focus leaves every view in its window, checked in
 * onFocusChanged after the platform has handled the change; hideSoftInput can also be called
 * directly.
 */
package com.zenvitec.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

////////////////////////////////////////////////////////////////////////////////
//! @brief EditText used by the dialogs; closes the soft keyboard when it loses focus
////////////////////////////////////////////////////////////////////////////////
public class UiEditText extends EditText {

	public UiEditText(Context context) {
		super(context);
	}

	public UiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Moving to another field keeps the keyboard; only losing focus altogether closes it.
		if (!focused && getRootView().findFocus() == null) {
			hideSoftInput();
		}
	}

	/**
	 * Closes the soft keyboard opened for this field.
	 */
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may give null, and then there is no keyboard service to ask.
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
}
