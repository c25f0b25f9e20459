package com.zenvitec.media.video.dialog

import androidx.recyclerview.widget.RecyclerView

/**
 * Paging scroll listener that calls loadMore with the next page number when the list end comes
 * within visibleThreshold items of the last visible row.
 */
class LoadMoreScrollListener(val loadMore : (pageNum : Int) -> Unit?) : RecyclerView.OnScrollListener() {
    private var mRecyclerViewHelper : RecyclerViewPositionHelper? = null

    private var previousTotal : Int = 0 // The total number of items in the dataset after the last load
    private var loading : Boolean = true // True if we are still waiting for the last set of data to load.
    private val visibleThreshold : Int = 5 // The minimum amount of items to have below your current scroll position before loading more.
    private var firstVisibleItem : Int = 0
    private var visibleItemCount : Int = 0
    private var totalItemCount : Int = 0

    private var currentPage : Int = 1

    override fun onScrolled(recyclerView : RecyclerView, dx : Int, dy : Int) {
        super.onScrolled(recyclerView, dx, dy)

        var helper = mRecyclerViewHelper
        // The helper is built on the first scroll event and reused after that.
        if(helper == null) helper = RecyclerViewPositionHelper.createHelper(recyclerView)
        mRecyclerViewHelper = helper

        visibleItemCount = recyclerView.childCount
        totalItemCount = helper.getItemCount()
        firstVisibleItem = helper.findFirstVisibleItemPosition()

        if(loading) {
            // A load counts as finished only when the item count grows past the count seen at the
            // last load. A load that adds nothing leaves loading set, so no more pages are
            // requested.
            if(totalItemCount > previousTotal) {
                loading = false
                previousTotal = totalItemCount
            }
        }

        // Example: with 40 items, 10 children and the first visible item at 25, 30 <= 30, so the
        // next page is requested.
        if(!loading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            currentPage++
            loadMore(currentPage)
            loading = true
        }
    }

    public fun refresh() {
        previousTotal = 0
        loading = true
        firstVisibleItem = 0
        visibleItemCount = 0
        totalItemCount = 0
        // Resets currentPage to 1, so the first request after a refresh passes page 2.
        currentPage = 1
    }
}
