package com.zenvitec.media.video.dialog

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Item count and first visible position of a RecyclerView, whatever layout manager it has.
 */
class RecyclerViewPositionHelper private constructor(private val recyclerView: RecyclerView) {
    private val layoutManager: RecyclerView.LayoutManager?
        get() = recyclerView.layoutManager

    fun getItemCount(): Int = layoutManager?.itemCount ?: 0

    /**
     * Adapter position of the first child at least partly on screen, or NO_POSITION.
     */
    fun findFirstVisibleItemPosition(): Int {
        val lm = layoutManager ?: return RecyclerView.NO_POSITION
        if (lm is LinearLayoutManager) {
            return lm.findFirstVisibleItemPosition()
        }
        for (i in 0 until lm.childCount) {
            val child = lm.getChildAt(i) ?: continue
            if (child.right > 0 && child.bottom > 0) {
                return recyclerView.getChildAdapterPosition(child)
            }
        }
        return RecyclerView.NO_POSITION
    }

    companion object {
        @JvmStatic
        fun createHelper(recyclerView: RecyclerView): RecyclerViewPositionHelper = RecyclerViewPositionHelper(recyclerView)
    }
}
