/*
 * Holds the file list shown by a dialog, either local clips waiting for upload or clips on the
 * server, and reports each change through LiveData events that carry an index or an index range.
 * initialize() picks a loader for the requested source, user, order and direction. The loader
 * fills the shared mData list on background coroutines and applies its list changes on the main
 * thread under its own lock, so a cancelled loader stops touching the list. While loading, a
 * WaitingItem sits at the end of mData and is removed when the loader completes. Selection state
 * lives on the items themselves, and onCleared() tears everything down through terminate().
 */
package com.zenvitec.media.video.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zenvitec.lib.utils.SortedList
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.VfVideoFileManager.MediaFilesOrder
import com.zenvitec.media.video.VfVideoFileManager.MediaFilesOrderDir
import com.zenvitec.media.video.uploader.VfUploadStatusDB
import com.zenvitec.video.AmvFrameExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MfFileListViewModel : ViewModel() {
    data class ItemRange(val from: Int, val count: Int) {}

    protected var currentUserId: String = ""

    /**
     * Shared by the view model and its loaders; while a load is running, its last entry is the
     * WaitingItem placeholder.
     */
    private val mData = ArrayList<IFileItem>()

    val itemCount: Int get() = mData.size

    operator fun get(i: Int): IFileItem? {
        // Any failed lookup, such as an index outside 0 until itemCount, yields null instead of
        // throwing.
        return try { mData[i] } catch (ex: Throwable) { null }
    }

    fun indexOf(item: IFileItem): Int { return mData.indexOf(item) }

    private fun clearAllItems() {
        // Each item is disposed before the list drops it.
        mData.forEach { item -> item.dispose() }
        mData.clear()
    }

    private var fileLoader: IFileLoader? = null

    /* select */
    var selectable = false
        set(v) {
            // Only a real change clears every item's selection and reports the whole list as
            // updated, e.g. ItemRange(0, 12) for 12 items.
            if (v != field) {
                field = v
                // clean up selection
                mData.forEach { item-> item.selected = false }
                onRangeUpdated.value = ItemRange(0, mData.size)
            }
        }

    val selectedItems: List<IFileItem>
        get() {
            val sel = ArrayList<IFileItem>()
            mData.forEach { item -> if (item.selected) sel.add(item) }
            return sel
        }

    val selectedIndex: Iterable<Int>
        get() = Iterable {sequence {
            for (i in 0 until mData.size) {
                if (mData[i].selected) yield(i)
            }
        }.iterator() }

    val isSelected: Boolean
        get() = mData.firstOrNull { item -> item.selected } != null

    fun findLocalItemByTicket(ticket: String): IFileItem? {
        // Returns the first LocalFileItem whose ticket matches; remote items never match, and null
        // means no match.
        return mData.firstOrNull { o ->
            when (o) {
                is LocalFileItem -> o.ticket == ticket
                else -> false
            }
        }
    }

    fun findRemoteItemByServerId(serverId: String): IFileItem? {
        return mData.firstOrNull { o ->
            when (o) {
                is RemoteFileItem -> o.serverId == serverId
                else -> false
            }
        }
    }

    /* notification */
    val onAppended = MutableLiveData<Int>() // value: start of index
    val onUpdated = MutableLiveData<Int>() // value: target update index
    val onRangeInserted = MutableLiveData<ItemRange?>() // value: target update index range
    val onRangeUpdated = MutableLiveData<ItemRange>() // value: target update index range
    val onRemoved = MutableLiveData<Int>() // value: target remove index

    val totalLocalSize = MutableLiveData<Long>() // value: total size of local files

    val selectionCount = MutableLiveData<Int>() // value: num. of selected item

    internal lateinit var order: MediaFilesOrder
    internal lateinit var direction: MediaFilesOrderDir

    /**
     * Returns false when the current list is kept, either unchanged or reordered in place, and
     * true when the list was cleared and a new loader started; resetList is called on every path
     * except a reInit call with identical settings.
     */
    fun initialize(forLocal: Boolean, currentUserId: String,
                   order: MediaFilesOrder, direction: MediaFilesOrderDir, reInit: Boolean,
                   resetList: ()->Unit): Boolean {
        // LiveData hands its last value to new observers, so these events are reset to -1 or null
        // to keep an old index from being replayed.
        onRemoved.value = -1
        onAppended.value = -1
        onUpdated.value = -1 // at this point, loadMore() doesn't use onUpdated.value => it seems ok to clear this here.
        onRangeInserted.value = null
        totalLocalSize.value = 0
        selectable = false // also clears the selection

        if (forLocal == this.forLocal && currentUserId == this.currentUserId) {
            if (order == this.order && direction == this.direction) {
                if (!reInit) {
                    resetList()
                }
                return false
            }

            // if the fileLoader supports sort/reverse operation, use it.
            fileLoader?.let { loader-> // if the fileLoader is null, it has been already cancelled.
                if (loader.isCompleted) {
                    // Only the direction differs, so the finished list is reversed in place; if
                    // reverse() returns false, the code falls through to a full reload.
                    if (order == this.order) {
                        fileLoader?.reverse()?.let { success ->
                            if (success) {
                                this.direction = direction
                                resetList()
                                return false
                            }
                        }
                    } else {
                        // sort() reads the new order and direction from these fields.
                        this.order = order
                        this.direction = direction
                        // RemoteFileLoader.sort() always returns false, so a remote order change
                        // always ends in a full reload.
                        fileLoader?.sort()?.let { success ->
                            if (success) {
                                resetList()
                                return false
                            }
                        }
                    }
                }
            }
        }

        // Full reload: the settings are stored first because the new loader reads currentUserId,
        // order and direction when it fetches.
        this.forLocal = forLocal
        this.currentUserId = currentUserId
        this.order = order
        this.direction = direction

        selectionCount.value = 0

        // The old loader is cancelled before the list is cleared, so none of its actionIfAlive()
        // updates land in the new list.
        fileLoader?.cancel()
        fileLoader = null
        clearAllItems()
        // The placeholder goes in before resetList(), so the view first gets a one-row list
        // holding only the WaitingItem.
        mData.add(WaitingItem())
        resetList()

        val loader = when (forLocal) {
            true -> LocalFileLoader()
            else -> RemoteFileLoader()
        }
        fileLoader = loader
        loader.loadFirst()

        return true
    }

    fun cancel() {
        // Cancelling runs on the main thread, at once when called there, so a following
        // initialize() keeps the loader it creates.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            fileLoader?.cancel()
            fileLoader = null
        }
    }

    /**
     * Unlike cancel(), this runs on the calling thread and also empties the list; clearing
     * currentUserId means the next initialize() with a non-empty user id takes the full reload
     * path.
     */
    fun terminate() {
        fileLoader?.cancel()
        fileLoader = null
        currentUserId = ""
        clearAllItems()
    }

    private var forLocal = false

    /**
     * Counts loadMore() calls not yet served by RemoteFileLoader; each fetched batch uses up one,
     * and a running fetch keeps looping while any remain.
     */
    internal var reservedLoadMoreRequest = 0

    fun removeItem(index: Int) {
        // Out-of-range indexes are ignored, including -1 from removeItem(item) for an item that is
        // not in the list.
        if (index >= 0 && index < mData.size) {
            mData[index].dispose()
            mData.removeAt(index)
            // Observers get the removed index; for a local list, the total size is then recomputed
            // from the upload status records.
            onRemoved.value = index

            (fileLoader as? LocalFileLoader)?.let { loader ->
                // update statistics
                loader.updateStatistics()
            }
        }
    }

    fun removeItem(item: IFileItem) {
        removeItem(mData.indexOf(item))
    }

    fun loadMore() {
        fileLoader?.loadMore()
    }

    /**
     * Holds the cancel, completion and reverse logic shared by both loaders; synchronized(this)
     * locks the loader instance, so cancel() and actionIfAlive() never interleave.
     */
    abstract inner class FileLoaderBase : IFileLoader {
        override var isCompleted: Boolean = false

        /**
         * A loader counts as loading exactly while asyncTask holds a job; the coroutines clear it
         * when they finish.
         */
        protected val loading: Boolean get() = asyncTask != null

        protected var cancelled: Boolean
            get() { synchronized(this) { return _cancelled } }
            set(v) { synchronized(this) { _cancelled = v } }

        protected var asyncTask: Deferred<Unit>? = null
        private var _cancelled = false

        override fun cancel() {
            // Setting the flag first means that once cancel() returns, no later actionIfAlive()
            // block can run, even if the job has not stopped yet.
            cancelled = true
            asyncTask?.cancel()
            asyncTask = null
        }

        protected fun actionIfAlive(f: () -> Unit): Boolean {
            // execute f() under the lock if not cancelled. returns true if f() was executed.
            synchronized(this) {
                if (!_cancelled) { f(); return true } else { return false }
            }
        }

        protected fun completed() {
            // isCompleted is set even for a cancelled loader, but only a live loader removes the
            // trailing WaitingItem.
            if (!isCompleted) {
                isCompleted = true
                actionIfAlive {
                    removeItem(itemCount - 1)
                }
            }
        }

        override fun reverse(): Boolean {
            // This is refused until loading completes, since the WaitingItem would otherwise be
            // moved to the front.
            if (!isCompleted) {
                return false
            }
            return actionIfAlive {
                mData.reverse()
            }
        }
    }

    inner class RemoteFileLoader : FileLoaderBase() {
        /**
         * Example: 33 items plus the WaitingItem give itemCount 34 and netCount 33; after
         * completion the placeholder is gone and no correction is applied.
         */
        private val netCount: Int get() = itemCount - if (!isCompleted) 1 else 0 // do not include 'WaitingItem'

        /**
         * Server total read by loadFirst(); while it is 0, including before the count arrives,
         * loadMore() does nothing.
         */
        private var maxCount: Int = 0

        override fun sort(): Boolean {
            return false
        }
        override fun loadFirst() {
            if (loading)
                return

            // The count is fetched off the main thread; a zero count completes at once, which
            // removes the WaitingItem and leaves an empty list.
            asyncTask = CoroutineScope(Dispatchers.Default).async {
                // get total server count
                maxCount = VfVideoFileManager.getInstance().getServerClipCount(currentUserId).toInt()
                // Cleared before the main-thread step, so the loadMore() it triggers is not
                // stopped by the loading check.
                asyncTask = null
                if (cancelled) {
                    return@async
                }

                // fetch items and re-schedule
                withContext(Dispatchers.Main) {
                    if (maxCount > 0) {
                        loadMore()
                    } else {
                        completed()
                    }
                }
            }
        }
        override fun loadMore() {
            if (maxCount == 0 || isCompleted || cancelled) {
                // nothing to load or has been cancelled
                return
            }

            // Counted before the loading check, so a call that arrives during a fetch is
            // remembered and served by the running loop.
            reservedLoadMoreRequest++

            if (loading) {
                // loading has started but not completed. current load will retry at the end.
                return
            }

            asyncTask = CoroutineScope(Dispatchers.Default).async {
                while (true) {
                    // Pages hold at most 16 items: with maxCount 40, the loop asks for 16, 16 and
                    // then 8, starting at offsets 0, 16 and 32.
                    val loadCount = minOf(16, maxCount - netCount)

                    // fetch items from remote server
                    VfVideoFileManager.getInstance()
                        .getServerClipList(currentUserId, netCount.toLong(), loadCount, null, order, direction)
                        .map { fileInfo -> RemoteFileItem(fileInfo, null) }
                        .let { items ->

                            // update view == but it does not update thumbnails.
                            if (items.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    actionIfAlive {
                                        // append files to the last item
                                        val lastItemIndex = mData.size - 1
                                        // Inserting at the WaitingItem's index keeps the
                                        // placeholder last: with [W] and 16 items, the range is
                                        // ItemRange(0, 16) and W moves to index 16.
                                        mData.addAll(lastItemIndex, items)
                                        onRangeInserted.value = ItemRange(lastItemIndex, items.size)
                                    }
                                }
                            }

                            // directly load thumbnails
                            items.forEach { fi ->
                                fi.loadThumbnail { fi ->
                                    actionIfAlive {
                                        // Thumbnails arrive per item later, so the item's current
                                        // index is looked up at that time; an item already removed
                                        // gives -1 and no event.
                                        mData.indexOf(fi).let {
                                            if (it >= 0) {
                                                onUpdated.value = it
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    // This runs on the main thread, where loadMore() increments the counter.
                    // Example: two calls during one fetch raise it to 2; after the batch it drops
                    // to 1, so the loop fetches again, then it drops to 0 and the loop stops.
                    val continue_ = withContext(Dispatchers.Main) {
                        reservedLoadMoreRequest--

                        if (itemCount - 1 >= maxCount) { // reached max file count.
                            // Reaching the server total ends loading and drops any pending
                            // requests.
                            reservedLoadMoreRequest = 0
                            asyncTask = null
                            completed()
                            false
                        } else if (reservedLoadMoreRequest > 0) { // has pending 'load more' request
                            true
                        } else {
                            reservedLoadMoreRequest = 0 // just in case
                            asyncTask = null
                            false
                        }
                    }

                    if (!continue_)
                        break
                }
            }
        }
    }

    inner class LocalFileLoader: FileLoaderBase() {
        /**
         * Only LocalFileItem entries are valid here; order picks the sort key, with lastModified
         * for every order other than SIZE and DURATION.
         */
        private fun valueSelector(item: IFileItem) : Long {
            val fi = (item as LocalFileItem).fileInfo
            return when (order) {
                MediaFilesOrder.SIZE -> fi.size
                MediaFilesOrder.DURATION-> fi.duration
                else -> fi.lastModified
            }
        }

        /**
         * Returns -1 when v1 should come first: smaller first for ASCENDING, larger first
         * otherwise. For example, 3 vs 5 gives -1 ascending and 1 descending.
         */
        private fun compareValue(v1: Long, v2: Long): Int {
            return if (v1 == v2) {
                0
            } else if ((v1 > v2 && direction != MediaFilesOrderDir.ASCENDING) ||
                (v1 < v2 && direction == MediaFilesOrderDir.ASCENDING)) {
                -1
            } else {
                1
            }
        }

        fun compare(f1: LocalFileItem, f2: LocalFileItem): Int {
            return compareValue(valueSelector(f1), valueSelector(f2))
        }

        override fun sort(): Boolean {
            if (!isCompleted) {
                return false // can't do sort during fetching new files
            } else {
                // Runs only after completion, when a live loader has removed the WaitingItem, and
                // sorts by the same keys as compare() while holding the loader lock.
                return actionIfAlive {
                    when (direction) {
                        MediaFilesOrderDir.ASCENDING -> {
                            mData.sortBy(::valueSelector)
                        }
                        else -> {
                            mData.sortByDescending(::valueSelector)
                        }
                    }
                }
            }
        }

        override fun loadFirst() {
            loadMore() // needs only single 'loadMore()' since no paging
        }

        override fun loadMore() {
            if (loading || isCompleted || cancelled) {
                return // already loading, completed or cancelled
            }

            // Every local record is read in one pass, and each file is opened to extract its
            // duration and one thumbnail, all on Dispatchers.Default.
            asyncTask = CoroutineScope(Dispatchers.Default).async {
                val localClips = VfVideoFileManager.getInstance().uploader?.statusDb?.getByStatus(
                    VfUploadStatusDB.SS_LOCAL)
                if (localClips != null) {
                    val items = SortedList(localClips.size, ::compare, true)
                    for (rec in localClips) {
                        // A cancel stops extraction early; actionIfAlive below then drops the
                        // partial result.
                        if (cancelled) {
                            break
                        }

                        val file = rec.file

                        // extract duration and thumbnail
                        var extractor = AmvFrameExtractor()
                        extractor.setSizingHint(FileItemBase.fitter)
                        val bitmap = extractor.extractOne(file.absolutePath)
                        var fi = LocalFileItem(
                            LocalFileInfo(
                                file,
                                extractor.duration,
                                rec.ticket
                            ), bitmap)
                        items.add(fi)

                    }

                    withContext(Dispatchers.Main) {
                        // completed() runs before the append, so the WaitingItem is already gone
                        // and the new range starts at the list's end, e.g. ItemRange(0, 5) for a
                        // fresh list.
                        completed()
                        if (items.size > 0) {
                            actionIfAlive {
                                // append files
                                val range = ItemRange(mData.size, items.size)
                                mData.addAll(items)
                                // Sums fileInfo.size of the loaded items; reduce needs a non-empty
                                // list, which the size check above guarantees.
                                totalLocalSize.value = items.map({ it -> it.fileInfo.size.toLong() }).reduce({v1: Long, v2: Long -> v1 + v2})
                                onRangeInserted.value = range
                            }
                        }
                    }
                } else {
                    // With no status database, loading simply completes, which removes the
                    // WaitingItem.
                    withContext(Dispatchers.Main) {
                        completed()
                    }
                }

                asyncTask = null
            }
        }

        /**
         * Uses file.length() of each record, whereas loadMore() summed fileInfo.size, and runs the
         * database query on the calling thread.
         */
        fun updateStatistics() {
            var total: Long = 0
            val records = VfVideoFileManager.getInstance().uploader?.statusDb?.getByStatus(
                VfUploadStatusDB.SS_LOCAL
            )
            // reduce throws on an empty list, so when there are no records the total stays at 0.
            if (records != null && !records.isEmpty()) {
                total = records.map { rec -> rec.file.length() }.reduce({v1, v2 -> v1 + v2})
            }
            // Posting only on change keeps observers from being notified with an unchanged total.
            if (totalLocalSize.value == null || totalLocalSize.value != total) {
                totalLocalSize.value = total
            }
        }
    }

    /**
     * reverse() and sort() return true only when they reordered mData; otherwise initialize()
     * falls back to a full reload.
     */
    public interface IFileLoader {
        fun loadFirst() // initial load
        fun loadMore() // additional load or retry
        val isCompleted: Boolean
        fun cancel()
        fun reverse(): Boolean
        fun sort(): Boolean
    }

    /**
     * Cancels the loader and disposes all items when the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()

        terminate()
    }

}
