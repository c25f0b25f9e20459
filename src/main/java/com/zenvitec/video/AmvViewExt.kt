@file:JvmName("AmvViewExt")

package com.zenvitec.video

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup

/**
 * Density-independent pixels to pixels.
 */
fun Context.dp2px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun Context.dp2px(dp: Float): Float = dp * resources.displayMetrics.density

/**
 * The activity that a (possibly wrapped) context belongs to, or null.
 */
fun Context.getActivity(): Activity? {
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Sets the layout size (pixels) of the view; a view without layout params gets new ones.
 */
fun View.setLayoutSize(width: Int, height: Int) {
    val params = layoutParams
    if (params == null) {
        layoutParams = ViewGroup.MarginLayoutParams(width, height)
    } else {
        params.width = width
        params.height = height
        layoutParams = params
    }
}

/**
 * Sets the left and top margins (pixels) of the view.
 */
fun View.setMargin(left: Int, top: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams
        ?: ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .also { p -> layoutParams?.let { p.width = it.width; p.height = it.height } }
    params.leftMargin = left
    params.topMargin = top
    layoutParams = params
}

/**
 * Width of the view in pixels: the laid-out width, or the width of its layout params before the
 * first layout.
 */
val View.layoutWidth: Int
    @JvmName("layoutWidthOf")
    get() = if (width > 0) width else (layoutParams?.width ?: 0).coerceAtLeast(0)

val View.layoutHeight: Int
    @JvmName("layoutHeightOf")
    get() = if (height > 0) height else (layoutParams?.height ?: 0).coerceAtLeast(0)

/**
 * The layout width as a float, for fitting hints.
 */
fun View.getLayoutWidth(): Float = layoutWidth.toFloat()

fun View.getLayoutHeight(): Float = layoutHeight.toFloat()
