/*
 * onDataChanged compares the new state with shown and either sets alpha and visibility directly
 * (first value, or zero duration) or animates alpha from its current value. The target is made
 * visible before fading in and invisible when a fade-out ends, keeping its place in the layout
 * while hidden.
 */
package com.zenvitec.lib.utils.binding.impl

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert

/**
 * Fades a target in while the value is true and out while it is false; subclasses say what
 * alpha and visibility stand for. The first value is applied without animation.
 */
abstract class FadeInOutBase(data: LiveData<out Boolean?>, boolConvert: BoolConvert, val animDuration: Long)
	: BoolBinding(data, BindingMode.OneWay, boolConvert)
	, Animator.AnimatorListener
{
	abstract var alpha: Float
	abstract var visibility: Int

	private var animator: ValueAnimator? = null
	// null until the first value, which is how that value is recognised and applied without
	// animation.
	private var shown: Boolean? = null

	override fun onDataChanged(v: Boolean?) {
		val show = (v == true)
		// Repeated equal values do nothing, so a running animation is not restarted.
		if (shown == show) {
			return
		}
		val first = (shown == null)
		shown = show
		animator?.cancel()
		animator = null
		if (first || animDuration <= 0) {
			alpha = if (show) 1f else 0f
			visibility = if (show) View.VISIBLE else View.INVISIBLE
			return
		}
		if (show) {
			visibility = View.VISIBLE
		}
		// Starting from the current alpha makes a reversal continue smoothly: a fade-in
		// interrupted at 0.4 fades out from 0.4.
		animator = ValueAnimator.ofFloat(alpha, if (show) 1f else 0f).apply {
			duration = animDuration
			addUpdateListener { alpha = it.animatedValue as Float }
			addListener(this@FadeInOutBase)
			start()
		}
	}

	override fun onAnimationStart(animation: Animator) {
	}

	override fun onAnimationEnd(animation: Animator) {
		// Only the animator currently stored can change visibility.
		if (animation === animator) {
			animator = null
			if (shown == false) {
				visibility = View.INVISIBLE
			}
		}
	}

	override fun onAnimationCancel(animation: Animator) {
	}

	override fun onAnimationRepeat(animation: Animator) {
	}

	override fun dispose() {
		animator?.cancel()
		animator = null
		super.dispose()
	}
}
