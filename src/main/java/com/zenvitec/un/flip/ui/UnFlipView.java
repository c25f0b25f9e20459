/*
 * Draws one flip unit as a filled shape with a folded top-left corner, and fades it in or out. Its
 * owner sets the colour, knob rect and flippable flag, positions the view with updateFrame, and
 * calls flipOver or flipBack. When a fade ends, the view tells its delegate if one is set and
 * still alive.
 */
package com.zenvitec.un.flip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.un.flip.UnFlipUnitUtil;

import java.lang.ref.WeakReference;

public class UnFlipView extends View {
	WeakReference<IUnFlipViewAnimationDelegate>	animationDelegate_	= null;

	/**
	 * The defaults are opaque black and an empty knob rect, which draws an uncut rectangle with no
	 * visible knob.
	 */
	public int		FlipColor		= 0xff000000;
	public RectF	KnobRect		= new RectF(0, 0, 0, 0);
	public boolean	flippable		= true;
	
	public UnFlipView(Context context) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(0);
	}

	public UnFlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0);
	}
	
	
	@Override
	public void	draw(Canvas canvas) {
		super.draw(canvas);
		
		// The size comes from the layout params that updateFrame sets, not from the measured size,
		// so the view must have layout params before it draws.
		ViewGroup.LayoutParams params = this.getLayoutParams();

		
		Paint paint = new Paint();
		paint.setColor(FlipColor);
		paint.setStyle(Paint.Style.FILL);
		
		Path path = new Path();
		
		// The body leaves out the knob's top-left triangle: for a 200 x 100 view with a 20 x 20
		// knob it runs (20,0), (200,0), (200,100), (0,100), (0,20) and back to (20,0).
		path.moveTo(KnobRect.width(), 0);
		path.lineTo(params.width, 0);
		path.lineTo(params.width, params.height);
		path.lineTo(0, params.height);
		path.lineTo(0, KnobRect.height());
		path.lineTo(KnobRect.width(), 0);
		path.close();
		canvas.drawPath(path, paint);

		if (flippable) {

			//	*** Knob Color Calc
			int calcKnobColor = FlipColor;
			// Opaque black, matched by its hex string, gets a lighter knob, and any other colour
			// gets a darker one, so the knob stands out from the body.
			if (UnFlipUnitUtil.stringFromColor(FlipColor).equals("ff000000")) {
				calcKnobColor = UnFlipUnitUtil.lighterColorForColor(FlipColor);
			}
			else {
				calcKnobColor = UnFlipUnitUtil.darkerColorForColor(FlipColor);
			}
			paint.setColor(calcKnobColor);
			paint.setStyle(Paint.Style.FILL);

			// *** Knob 描画
			path = new Path();
			// The knob is the other half of the knob rect, (20,0), (20,20), (0,20) in the example
			// above, so the cut corner reads as a fold.
			path.moveTo(KnobRect.width(), 0);
			path.lineTo(KnobRect.width(), KnobRect.height());
			path.lineTo(0, KnobRect.height());
			path.lineTo(KnobRect.width(), 0);
			path.close();
			canvas.drawPath(path, paint);
		}

		return;		

	}

	public void updateFrame(RectF rect) {
		
		// Position comes from translation and size from layout params, rounded to whole pixels: a
		// 10.4 x 20.6 rect gives 10 x 21.
		this.setTranslationX(rect.left);
		this.setTranslationY(rect.top);
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		layoutParams.width = java.lang.Math.round(rect.width());
		layoutParams.height= java.lang.Math.round(rect.height());
		this.setLayoutParams(layoutParams);
	}
	
	public	void	flipOver() {
		// Both fades last 300 ms and report completion through animationCompleted; flipOver goes
		// from alpha 1 to 0, and flipBack from 0 to 1.
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this,"alpha" ,1.0f,0.0f);
		alphaAnimator.setDuration(300);	
		alphaAnimator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				UnFlipView.this.animationCompleted();
			}
		});
		alphaAnimator.start();
	}
	
	public	void	flipBack() {
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this,"alpha" ,0.0f,1.0f);
		alphaAnimator.setDuration(300);	
		alphaAnimator.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				UnFlipView.this.animationCompleted();
			}
		});
		alphaAnimator.start();
	}
	
	/**
	 * The delegate is read only when a fade ends, so setting it after starting a fade still takes
	 * effect; null stops notifications.
	 */
	public void		setAnimationDelegate(IUnFlipViewAnimationDelegate delegate) {
		if (delegate == null) {
			animationDelegate_	= null;
		}
		else {
			animationDelegate_ = new WeakReference<IUnFlipViewAnimationDelegate>(delegate);
		}
	}

	private void animationCompleted() {
		if (animationDelegate_ != null) {
			// The delegate may already be collected when the animation ends, so the weak reference
			// result is checked before use.
			IUnFlipViewAnimationDelegate delegate = animationDelegate_.get();
			if (delegate != null) {
				delegate.animationDidStop(this);
			}
		}
	}
}
