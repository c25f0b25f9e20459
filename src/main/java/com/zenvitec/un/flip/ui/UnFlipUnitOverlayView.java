/*
 * Full-screen, transparent, non-cancellable dialog fragment that blocks input while flip views
 * play on top of it. onCreateDialog inflates a guard view and hands its main child to the delegate
 * to receive flip views. It also registers a one-shot layout listener that tells the delegate when
 * layout first completes. A release on the guard view reports a tap, and key presses are
 * swallowed. hide() and the cleanup in onResume remove the delegate's views and the guard view,
 * after which getGuardView returns null.
 */
package com.zenvitec.un.flip.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.lang.ref.WeakReference;

public class UnFlipUnitOverlayView extends DialogFragment {
	/**
	 * Weak, so the fragment does not keep its owner alive; getListener returns null once the
	 * reference is cleared or collected, and every callback checks for that.
	 */
	WeakReference<IUnFlipUnitOverlayViewDelegate>	delegate_	= null;
	
	View 	_guardView;

	public UnFlipUnitOverlayView() {
		super();
		
		// Starts unretained; onCreateDialog switches retention on.
		this.setRetainInstance(false);
	}
	
	public void setOverlayViewDelegate(IUnFlipUnitOverlayViewDelegate listener) {
		if (listener != null) {
			delegate_	= new WeakReference<IUnFlipUnitOverlayViewDelegate>(listener);
		}
		else {
			delegate_	= null;
		}
	}
	
	private IUnFlipUnitOverlayViewDelegate getListener() {
		IUnFlipUnitOverlayViewDelegate	listener = null;
		if (delegate_ != null) {
			listener	= delegate_.get();
		}
		return listener;
	}
	
	@Override   
	public void	onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (this.getDialog() == null) {
			
		}
	}
	
	@Override
	public void onDestroyView() {
		// For a retained instance, the dismiss message is cleared so that destroying the view does
		// not dismiss the dialog through it.
		if ((getDialog() != null) && getRetainInstance()) {
				 getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// When resumed without a dialog, the fragment dismisses itself and cleans up. It removes
		// the delegate's views too if the delegate is still alive; otherwise it removes only the
		// guard view.
		if (getDialog() == null) {
			dismissAllowingStateLoss();
			if (getListener() != null) {
				removeSubviews();
			}
			else {			//	フラグメントに渡したリスナーが解放されたとき
				removeGuardView();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void show() {
		// Does nothing when there is no current activity, so no dialog is created and getGuardView
		// stays null.
		FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		String tag = "UnFlipUnitOverlayView";
		if(activity != null) {
			FragmentManager manager = activity.getSupportFragmentManager(); 
			this.show(manager ,tag);			
		}
	}

	public void hide() {
		// Dismisses only while attached to a fragment manager, but the cleanup below runs either
		// way.
		if(getFragmentManager() != null) {
			dismissAllowingStateLoss();
		}
		
		removeSubviews();
	}
	
	private	void	removeSubviews() {
		
		if (getListener() != null) {
			getListener().removeSubviews();
		}
		removeGuardView();
	}
	
	
	private void	removeGuardView() {
		if (_guardView != null) {
			ViewParent viewParent = _guardView.getParent();
			if(viewParent != null) {
				ViewGroup parent = (ViewGroup)viewParent;
				parent.removeView(_guardView);
			}

			// Unregisters the layout listener if it has not fired yet, so it cannot call the
			// delegate after removal.
			if (_globalLayoutListener != null) {
				_guardView.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);
			}
		}
		// Set to null even when the view was already detached, so getGuardView reports that the
		// overlay is gone.
		_guardView = null;
	}
	
	public View	getGuardView() {
		return _guardView;
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener;

	// ダイアログ作成
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retention is switched on once the dialog exists; onDestroyView depends on this.
		this.setRetainInstance(true);
		final Dialog dialog = new Dialog(getActivity(), R.style.UiProgressRingTheme) {
			
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Consuming every key event, back included, together with setCancelable(false),
				// keeps the overlay up until its owner ends it.
				return true;
			}
			
			@Override
			public boolean	onKeyUp(int keyCode, KeyEvent event) {
				return true;
			}
			
		};
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		dialog.setCancelable(false);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		_guardView = inflater.inflate(R.layout.flip_unit_overlay_view, null);
		dialog.addContentView(_guardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_guardView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent ev) {
		        // Releases (up, pointer up, button release) report a tap, while outside, cancel
		        // and other events do nothing. True is returned for all of them, so the guard view
		        // consumes every touch.
		        switch (ev.getAction()) {
		        case MotionEvent.ACTION_OUTSIDE:
		        case MotionEvent.ACTION_CANCEL:
		        	break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_POINTER_UP:
		        case MotionEvent.ACTION_BUTTON_RELEASE:
		        	if (getListener() != null) {
		        		getListener().tappedOverlayView();
		        	}
		        	break;
		        }
						
				return true;
			}
		});
		
		// Flip views are added to the guard view's main child before the dialog is shown.
		if (getListener() != null) {
			getListener().addSubviews(_guardView.findViewById(R.id.main));
		}
		
		dialog.show();
		
		// Acts on the first global layout only: it forwards to the delegate and then unregisters
		// itself. If the guard view was already removed, it just returns.
		_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (getListener() != null) {
					getListener().onGlobalLayout();
				}
				
				if(_guardView == null) {
					return;
				}
				_guardView.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);
				_globalLayoutListener	= null;
			}
		};
		_guardView.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
		return	dialog;
		
	}
	

}
