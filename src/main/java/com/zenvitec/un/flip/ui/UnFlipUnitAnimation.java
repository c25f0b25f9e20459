/*
 * Runs one flip animation for a list of units on top of the current screen. prepareToAnimation
 * opens an overlay dialog and builds one hidden flip view per unit, keyed by unit id. The overlay
 * adds those views to its guard view and, on first layout, calls back so their frames are set and
 * they are shown. startAnimation then fades each view in or out according to its unit's flip
 * state. endAnimation is reached when the last view's fade stops or the overlay is tapped; it
 * notifies the delegate and closes the overlay. All view work is posted to the UI thread.
 */
package com.zenvitec.un.flip.ui;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.un.flip.UnFlipUnit;
import com.zenvitec.un.flip.UnFlipUnitManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class UnFlipUnitAnimation implements IUnFlipUnitOverlayViewDelegate, IUnFlipViewAnimationDelegate {
	UnFlipUnitOverlayView				overlayView_;
	
	/**
	 * Held weakly so the animation does not keep its delegate alive; while it is unset,
	 * updateFlipView does nothing and endAnimation notifies no one.
	 */
	WeakReference<IUnFlipUnitAnimationDelegate>	animationDelegate_;
	/**
	 * Keyed by unit id, so units that share an id share one slot and the later unit's view
	 * replaces the earlier one.
	 */
	HashMap<String, UnFlipView>			flipViews_ = new HashMap<String, UnFlipView>();
	
	List<UnFlipUnit>						units_;
	
	public UnFlipUnitAnimation(List<UnFlipUnit> units_) {
		super();
		this.units_ = units_;
	}
	
	public void setAnimationDelegate(IUnFlipUnitAnimationDelegate delegate) {
		this.animationDelegate_ = new WeakReference<IUnFlipUnitAnimationDelegate>(delegate);
	}
	
	UnFlipUnitOverlayView makeOverlayView() {
		UnFlipUnitOverlayView view;
		
		view = new UnFlipUnitOverlayView();
		view.setOverlayViewDelegate(this);
		
		return view;
	}
	
	private	UnFlipView makeFlipView(UnFlipUnit unit, Context context) {
		NtPageController pageController;
		boolean flipable;

		pageController = unit.getPageController();

		flipable = UnFlipUnitManager.isFlippableUnit(unit,pageController.getNoteController(),pageController);
		
		UnFlipView	view;
		view = new UnFlipView(context);
		view.FlipColor	= unit.getBackgroundColor();
		// The knob rect is measured against the overlay's guard view, so overlayView_ must already
		// be set when this runs.
		RectF knobRect = unit.getKnobRectToView(overlayView_.getGuardView());
		view.KnobRect	= knobRect;
		view.flippable	= flipable;
		// Kept GONE until the overlay's first layout makes it visible.
		view.setVisibility(View.GONE);

		return	view;
	}
	
	public	void	prepareToAnimation() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				overlayView_	= makeOverlayView();
	
				for (UnFlipUnit unit : units_) {
					UnFlipView view = makeFlipView(unit,activity);
					if(unit.getFlipState() == 0) {
						view.setAlpha(1.0f);
					}else {
						view.setAlpha(0.0f);
					}
					flipViews_.put(unit.getUnitId(), view);
				}
				overlayView_.show();
				
			}
		});
	}
	
	public void	startAnimation() {
		final UnFlipUnitAnimation finalSelf = this;
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				// Only the last unit's view reports its end, so endAnimation is triggered once per
				// run. units_ must be non-empty, or get(size - 1) throws.
				String unitId = units_.get(units_.size()-1).getUnitId();
				
				for (UnFlipUnit unit : units_) {
					
					int	flipState	= unit.getFlipState();
					
					String currentUnitId = unit.getUnitId();
					UnFlipView flipView = flipViews_.get(currentUnitId);
					// Each view is made visible at alpha 1 first; flipBack then restarts from 0,
					// and flipOver fades from 1.
					flipView.setVisibility(View.VISIBLE);
					flipView.setAlpha(1.0f);
					
					
					if (flipState == 0) {
						//	舞い戻り
						flipView.flipBack();
					}
					else {
						//	閉じられる
						flipView.flipOver();
					}
					//Flipが終わったことを知りたいだけなので、一つのViewだけに設定
					if(unitId.equals(currentUnitId)) {
						// Set after the fade starts; UnFlipView reads its delegate only when the
						// fade ends, so this still takes effect.
						flipView.setAnimationDelegate(finalSelf);
					}else {
						flipView.setAnimationDelegate(null);
					}
				}
				
			}
		});
	}
	
    void	endAnimation() {
    	CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
		    	// overlayView_ is cleared below, so a second call (a tap plus the last fade
		    	// ending) does nothing.
		    	if (overlayView_ != null) {
		    		// The delegate hears only while flip views exist; removeSubviews clears the
		    		// map, and after that no notice is sent.
		    		if (flipViews_.size() > 0 && animationDelegate_ != null) {
		    			IUnFlipUnitAnimationDelegate delegate = animationDelegate_.get();
		    			if (delegate != null) {
		    				delegate.animationEnded(units_);
		    			}
		    		}
		    		
		    		// Detaching first means the later hide() does not call back into
		    		// removeSubviews here; only the guard view holding the flip views is removed.
		    		overlayView_.setOverlayViewDelegate(null);
		    		final UnFlipUnitOverlayView overlay = overlayView_;
		    		overlayView_	= null;
		    		// Hiding is delayed 100 ms, after which units_ is dropped, so nothing that
		    		// walks units_ may run after that.
		    		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						
						@Override
						public void run() {
							overlay.hide();
							units_	= null;
						}
					}, 100);
		    	}
			}
		});
    }
	
	public	void	updateFlipView() {
		// Returns early if no delegate was set or no views exist; otherwise each unit's view gets
		// a frame and knob rect from the guard view's current layout.
		if (animationDelegate_ == null || flipViews_.size() == 0) {
			return;
		}

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				for (UnFlipUnit unit : units_) {
					RectF rect;
					RectF knobRect;
			
					rect = unit.getFlipUnitRectToView(overlayView_.getGuardView());
					knobRect = unit.getKnobRectToView(overlayView_.getGuardView());
			
					UnFlipView view	= flipViews_.get(unit.getUnitId());
					if (view != null) {
						view.updateFrame(rect);
						view.KnobRect = knobRect;
					}
				}
			}
		});
	}

	@Override
	public void animationDidStop(UnFlipView sender) {
		endAnimation();
	}

	@Override
	public void onGlobalLayout() {
		// Called from the overlay's first global layout, so frames are set before the views become
		// visible.
		updateFlipView();
		for (UnFlipView view : flipViews_.values()) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void removeSubviews() {
		// Each view is detached from whatever parent holds it, then the map is emptied, which also
		// stops endAnimation from notifying the delegate.
		if (flipViews_ != null) {
			for (UnFlipView view :flipViews_.values()) {
				ViewParent viewParent = view.getParent();
				if(viewParent != null) {
					ViewGroup parent = (ViewGroup)viewParent;
					parent.removeView(view);
				}
			}
			flipViews_.clear();
		}
	}

	@Override
	public void addSubviews(View parentView) {
		// Every flip view goes into the given parent, which must be a ViewGroup.
		for (UnFlipView view : flipViews_.values()) {
			ViewGroup parent = (ViewGroup)parentView;
			parent.addView(view);

		}
	}

	@Override
	public void tappedOverlayView() {
		endAnimation();
	}
}
