package com.zenvitec.lib.commonui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner that also reports a selection when the item already selected is picked again, which the
 * plain Spinner swallows.
 */
class SpinnerEx : AppCompatSpinner {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setSelection(position: Int) {
        val same = (position == selectedItemPosition)
        super.setSelection(position)
        if (same) {
            reselected(position)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val same = (position == selectedItemPosition)
        super.setSelection(position, animate)
        if (same) {
            reselected(position)
        }
    }

    // The base class only notifies on a change, so a repeated pick is passed on here.
    private fun reselected(position: Int) {
        val listener = onItemSelectedListener ?: return
        if (position < 0 || adapter == null || position >= adapter.count) {
            return
        }
        listener.onItemSelected(this, selectedView, position, adapter.getItemId(position))
    }
}
