/*
 * Measures one inflated item layout at construction and splits the list width into a column count
 * plus even spacing from the leftover pixels; calculateSpacing recomputes the column count itself,
 * so remaining is current whenever spacing is read.
 */
package com.zenvitec.media.video.dialog

import android.content.Context
import android.view.View

//----------------------------------------------------------------------------------------
// 残りのスペースに対して表示できる要素数と間隔を計算
//----------------------------------------------------------------------------------------
class ColumnQuantifier(context: Context, resourceId: Int, private val listViewWidth: Int) {
    private val width: Int
    private val height: Int
    private var remaining = 0

    init {
        var view = View.inflate(context, resourceId, null)
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        width = view.measuredWidth
        height = view.measuredHeight
    }


    fun calculateNoOfColumns(): Int {
        // For example, a 1000 px list with a 300 px item gives 3 columns and 100 px left over, so
        // the spacing is 100 / 6 = 16 px per side.
        var value = listViewWidth / width
        if (value <= 0) value = 1
        remaining = listViewWidth - width * value
        if (remaining < 0) remaining = 0
        return value
    }

    fun calculateSpacing(): Int {
        val div = calculateNoOfColumns()
        return remaining / (div * 2)
    }

}
