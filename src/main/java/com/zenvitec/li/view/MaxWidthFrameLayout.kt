/*
 * Caps a FrameLayout's measured width at maxWidth. An AT_MOST width is narrowed directly, while
 * any other width mode is replaced by an AT_MOST spec of maxWidth and measured through a nested
 * measure call, which re-enters onMeasure and takes the AT_MOST path.
 */
package com.zenvitec.li.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.FrameLayout
import com.zenvitec.noteanytime.R

class MaxWidthFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Read from styleable index 0. Without the attribute it is Int.MAX_VALUE, so minOf leaves an
     * AT_MOST width unchanged.
     */
    val maxWidth: Int

    init {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthFrameLayout)
        maxWidth = a.getDimensionPixelSize(
            0, Int.MAX_VALUE
        )
        a.recycle()
    }

    @SuppressLint("MissingSuperCall")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example with maxWidth 800: AT_MOST 600 stays 600, AT_MOST 1200 becomes 800, and EXACTLY
        // 1200 is remeasured as AT_MOST 800, so children pick a width up to 800.
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        // An AT_MOST width is measured with the smaller of the given size and maxWidth.
        if (widthSpecMode == MeasureSpec.AT_MOST) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(minOf(MeasureSpec.getSize(widthMeasureSpec), maxWidth), MeasureSpec.AT_MOST),
                heightMeasureSpec
            )
            return
        }
        // 幅をmaxWidth以下(AT_MOST)に制限して測り直す
        measure(
            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
            heightMeasureSpec
        )
        setMeasuredDimension(measuredWidth, measuredHeight) // 値の訂正
    }
}
