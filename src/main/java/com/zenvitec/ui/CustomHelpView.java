/*
 * A help overlay that hands its drawing to an attached HelpController and closes the help shortly
 * after any touch. The touch listener is installed in init, removed and disposed on detach, and
 * recreated on reattach. setHelpController must be called before the first touch, because
 * CloseHelp uses the controller without a null check.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvitec.ui.help.HelpController;

/**
 * help popup 画面のカスタムview。
 * 
 */
public class CustomHelpView extends FrameLayout {

	private Context _context;
	HelpController _helpcontroller;

	float _viewwidth;
	float _viewheight;

	public CustomHelpView(Context context) {
		super(context);
		init(context);
	}

	public CustomHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomHelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	void init(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// FrameLayout skips onDraw by default; clearing this flag lets onDraw run.
		setWillNotDraw(false);
		mOnCustomTouchListener = new OnCustomTouchListener(this);
		setOnTouchListener(mOnCustomTouchListener);
		_context = context;
	}

	// NOTE: the touch listener is a static class
	// holding a back reference to the view.
	// in onDetachedFromWindow, mOnCustomTouchListener is disposed
	// (the back reference cleared) and set to null.
	private OnCustomTouchListener mOnCustomTouchListener = null;
	private static class OnCustomTouchListener implements OnTouchListener {

		OnCustomTouchListener(CustomHelpView owner) {
			mOwner = owner;
		}
		CustomHelpView mOwner;

		void dispose() {
			mOwner = null;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// After dispose, the listener reports the touch as unhandled instead of calling back
			// into the view.
			return (mOwner != null) ? mOwner.onTouch(v, event) : false;
		}
	};
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mOnCustomTouchListener == null) {
			mOnCustomTouchListener = new OnCustomTouchListener(this);
			setOnTouchListener(mOnCustomTouchListener);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mOnCustomTouchListener != null) {
			setOnTouchListener(null);
			mOnCustomTouchListener.dispose();
			mOnCustomTouchListener = null;
		}
	}
	
	Paint _paint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {

		if(getVisibility() != View.VISIBLE){
			return;
		}

		// Copied to a local so the null check and the call both see the same controller.
		HelpController controller = _helpcontroller;

		if (controller != null) {
			controller.drawRect(canvas,null);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {

		// Hiding is posted 100 ms later instead of done at once. Returning false leaves the event
		// unconsumed, so the view's own onTouchEvent still runs.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CloseHelp();
			}
		}, 100);

		return false;
	}

	private void CloseHelp() {
		_helpcontroller.hideHelp();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		// These are the right and bottom edges in the parent's coordinates; they equal width and
		// height only when left and top are zero.
		_viewwidth = right;
		_viewheight = bottom;
	}

	public void setHelpController(HelpController c) {

		_helpcontroller = c;
	}

}
