/*
 * View-size helpers: dp and px conversion with the display density, layout width and height
 * setters, and a measurement of a ListView's full content height. Each extension has a
 * plain-function twin taking the receiver as first argument.
 */
package com.zenvitec.lib.utils

import android.content.Context
import android.view.View
import android.widget.ListView

/**
 * Pixels to density-independent pixels (rounded).
 */
@JvmName("px2dpOf")
fun Context.px2dp(px: Int): Int {
  // Adding 0.5 before truncating rounds to nearest: 100 px at density 2.625 is 38.1 dp, giving 38.
  return (px / resources.displayMetrics.density + 0.5f).toInt()
}

fun px2dp(context: Context, px: Int): Int = context.px2dp(px)

/**
 * Density-independent pixels to pixels (rounded).
 */
@JvmName("dp2pxOf")
fun Context.dp2px(dp: Int): Int {
  // Example: 16 dp at density 2.625 is 42 px.
  return (dp * resources.displayMetrics.density + 0.5f).toInt()
}

fun dp2px(context: Context, dp: Int): Int = context.dp2px(dp)

/**
 * Sets the layout height of the view (pixels) and asks for a new layout.
 */
@JvmName("setLayoutHeightOf")
fun View.setLayoutHeight(height: Int) {
  // A view without layout params is left unchanged.
  val params = layoutParams ?: return
  params.height = height
  // Assigning the params back is what makes the view request a new layout.
  layoutParams = params
}

fun setLayoutHeight(view: View, height: Int) = view.setLayoutHeight(height)

@JvmName("setLayoutWidthOf")
fun View.setLayoutWidth(width: Int) {
  val params = layoutParams ?: return
  params.width = width
  layoutParams = params
}

/**
 * Height the list needs to show all of its rows without scrolling: every row measured at the
 * list's width, plus dividers and padding.
 */
@JvmName("calcFixedContentHeightOf")
fun ListView.calcFixedContentHeight(): Int {
  val adapter = this.adapter ?: return paddingTop + paddingBottom
  val count = adapter.count
  // Before the first layout width is 0, so rows are then measured at their natural width.
  val width = if (width > 0) width - paddingLeft - paddingRight else 0
  val widthSpec = if (width > 0) View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
  val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
  var total = 0
  for (i in 0 until count) {
    // A new row view is built for each position (no convertView), so the rows are measured but
    // never reused.
    val item = adapter.getView(i, null, this)
    // Rows built without layout params get match-parent width and wrap-content height, as a list
    // row would.
    if (item.layoutParams == null) {
      item.layoutParams = android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT)
    }
    item.measure(widthSpec, heightSpec)
    total += item.measuredHeight
  }
  if (count > 1) {
    // Example: three 48 px rows, a 2 px divider and 8 px top and bottom padding give 144 + 4 + 16
    // = 164.
    total += dividerHeight * (count - 1)
  }
  return total + paddingTop + paddingBottom
}

fun calcFixedContentHeight(listView: ListView): Int = listView.calcFixedContentHeight()
