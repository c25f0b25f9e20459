/*
 * Shows media file items in a grid whose column count and spacing are worked out once, after the
 * first layout pass, from the view's measured width. The first setAdapter call creates and
 * initializes a FileListAdapter, and each later call resets that same adapter in place. Upload and
 * delete act on the items held by the adapter's view model. Deletes run deleteItem off the main
 * thread and then remove each item on the main thread, with the adapter flagged busy until the
 * last removal. Detaching from the window or calling clear() terminates the adapter.
 */
package com.zenvitec.media.video.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.VfVideoFileManager.MediaFilesOrder
import com.zenvitec.media.video.VfVideoFileManager.MediaFilesOrderDir
import com.zenvitec.noteanytime.R
import com.zenvitec.video.layoutWidth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MfFileListView : RecyclerView {

    private var adapter : FileListAdapter? = null
    internal val loadMoreListener : LoadMoreScrollListener

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // The listener goes through adapter?, so scrolling before the first setAdapter call
        // triggers no load.
        loadMoreListener = LoadMoreScrollListener { adapter?.viewModel?.loadMore() }

        setHasFixedSize(true)
        // Grid layout depends on the measured width, so it is set up once after the first layout pass
        viewTreeObserver.addOnGlobalLayoutListener( object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val quantifier = ColumnQuantifier(context!!, R.layout.dialog_media_files_list_item, layoutWidth)
                this@MfFileListView.run {
                    layoutManager = GridLayoutManager(context, quantifier.calculateNoOfColumns())
                    addItemDecoration(SpacesItemDecoration(quantifier.calculateSpacing()))
                    addOnScrollListener(loadMoreListener)
                }
                // Removing the listener after the first pass stops the layout manager, item
                // decoration and scroll listener from being added again on every later layout.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun setAdapter(forLocal : Boolean,
                    currentUserId : String,
                    order : MediaFilesOrder,
                    direction : MediaFilesOrderDir) {
        // The first call builds the adapter. Later calls keep it and only reset its list for the
        // new source, user and order.
        if (adapter == null) {
            val ad = FileListAdapter(context!!)
            setAdapter(ad)
            ad.initialize(context!!, forLocal, currentUserId, order, direction)
            adapter = ad
        }
        else {
            // The scroll listener is refreshed before the list is reset, so load-more tracking
            // restarts along with the list.
            loadMoreListener.refresh()
            adapter?.resetListFor(forLocal, currentUserId, order, direction)
        }
    }

    override fun onDetachedFromWindow() {
        adapter?.terminate(false)
        super.onDetachedFromWindow()
    }

    fun clear() {
        adapter?.terminate(true)
    }

    private fun onItemUploaded(item : IFileItem) {
        adapter?.viewModel?.removeItem(item)
    }

    fun isItemSelected() : Boolean = adapter?.viewModel?.isSelected ?: false

    fun uploadSelectedItems() {
        // With no uploader nothing starts. Only LocalFileItem entries in the selection are
        // uploaded, and any other kind is skipped.
        VfVideoFileManager.instance.uploader?: return
        adapter ?: return
        val items = adapter!!.viewModel.selectedItems
        for (item in items) {
            when(item) {
                is LocalFileItem -> uploadItem(item)
            }
        }
    }

    private fun uploadItem(item : LocalFileItem) {
        VfVideoFileManager.instance.uploader?:
            return
        // When the upload finishes, this callback removes the item from the view model.
        item.onUploaded = ::onItemUploaded
        val uploader = VfVideoFileManager.instance.uploader!!
        uploader.start(item.ticket)
        if (adapter != null) {
            // A negative index means the item is not in the current list, so no change is
            // notified.
            val index = adapter!!.indexOf(item)
            if (index >= 0) {
                adapter?.notifyItemChanged(index)
            }
        }
    }

    fun uploadItem(ticket : String) {
        val item = adapter?.viewModel?.findLocalItemByTicket(ticket)
        item ?: return
        when (item) {
            is LocalFileItem -> uploadItem(item)
        }
    }

    fun deleteSelectedItems() {
        adapter ?: return
        // busy stays true until the coroutine clears it on the main thread after the last
        // deletion.
        adapter!!.busy = true
        val list = ArrayList<FileItemBase>()
        for (index in adapter!!.viewModel.selectedIndex) {
            // Each selectedIndex entry is cast to Int and used as an adapter position.
            val i = index as Int
            val item = adapter!!.get(i)
            if (item != null && item is FileItemBase) {
                item.handling = true
                adapter?.notifyItemChanged(i)
                list.add(item)
            }
        }
        // Items are deleted one after another off the main thread. Each item is removed on Main as
        // soon as its own deletion returns, so the list shrinks step by step.
        CoroutineScope(Dispatchers.Default).launch {
            for (item in list) {
                item.deleteItem()
                withContext(Dispatchers.Main) {
                    adapter!!.viewModel.removeItem(item)
                }
            }
            withContext(Dispatchers.Main) {
                adapter!!.busy = false
            }
        }
    }

    fun deleteItem(serverId: String, ticket: String) {
        adapter ?: return
        val item = findItem(serverId, ticket)
        item ?: return
        if (item != null && item is FileItemBase) {
            // The item is deleted only if it is still in the adapter's current list.
            if (adapter!!.indexOf(item) >= 0) {
                adapter!!.busy = true
                item.handling = true
                CoroutineScope(Dispatchers.Default).launch {
                    item.deleteItem()
                    withContext(Dispatchers.Main) {
                        adapter!!.viewModel.removeItem(item)
                        adapter!!.busy = false
                    }
                }
            }
        }
    }

    private fun findItem(serverId: String, ticket: String) : IFileItem? {
        adapter ?: return null
        val vewModel = adapter!!.viewModel
        if (vewModel != null) {
            // A non-empty ticket takes precedence. With ticket "t1" and serverId "s1", only the
            // local lookup by ticket runs. With both empty, the result is null.
            if (ticket.length > 0) {
                return vewModel.findLocalItemByTicket(ticket)
            } else if (serverId.length > 0) {
                return vewModel.findRemoteItemByServerId(serverId)
            }
        }
        return null
    }
}
