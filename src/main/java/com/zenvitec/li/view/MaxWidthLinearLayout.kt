/*
 * Caps a LinearLayout's width spec at maxWidth before the normal LinearLayout measurement, keeping
 * the parent's mode.
 */
package com.zenvitec.li.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zenvitec.noteanytime.R

/**
 * android:maxWidthの代替として最大幅を制限します.
 */
class MaxWidthLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Read from styleable index 0 and defaults to 0, which onMeasure treats as no limit.
     */
    val maxWidth: Int

    init {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout)
        maxWidth = a.getDimensionPixelSize(
            0, 0
        )
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        if (0 < maxWidth) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // Only a size larger than maxWidth is replaced. With maxWidth 600, EXACTLY 1000
            // becomes EXACTLY 600, and AT_MOST 400 is left as it is.
            if (maxWidth < width) {
                val mode = MeasureSpec.getMode(widthMeasureSpec)
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
