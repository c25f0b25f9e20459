/*
 * Supplies FadeInOutBase with the bound view's alpha and visibility; with no view attached, reads
 * return 0 alpha and INVISIBLE, and writes are dropped.
 */
package com.zenvitec.lib.utils.binding.impl

import android.animation.Animator
import android.view.View
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BoolConvert

class FadeInOutBinding(data: LiveData<Boolean?>, boolConvert: BoolConvert = BoolConvert.Straight, animDuration: Long = 500)
	: FadeInOutBase(data, boolConvert, animDuration)
	, Animator.AnimatorListener
{
	override var alpha: Float
		get() = view?.alpha ?: 0f
		set(value) { view?.alpha = value }
	override var visibility: Int
		get() = view?.visibility ?: View.INVISIBLE
		set(value) { view?.visibility = value }
}
