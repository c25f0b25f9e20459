/*
 * A plain view that, once given a gesture listener, passes every touch to a GestureDetector built
 * around that listener. Without a listener it behaves like an ordinary view.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bar between the folder tree and the note list. A swipe on it opens or closes the tree; the
 * touches go to the gesture listener that the folder tree sets.
 */
public class CabinetSeparatorView extends View {

	private GestureDetector _gestureDetector;

	public CabinetSeparatorView(Context context) {
		super(context);
	}

	public CabinetSeparatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CabinetSeparatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
		// Each call builds a new detector. Passing null removes gesture handling and restores the
		// default touch behaviour.
		_gestureDetector = (listener != null) ? new GestureDetector(getContext(), listener) : null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_gestureDetector != null) {
			_gestureDetector.onTouchEvent(event);
			// The whole gesture is taken, so a fling is seen from its first down event.
			return true;
		}
		// Without a detector, the base class consumes a touch only when the view is clickable.
		return super.onTouchEvent(event);
	}
}
