/*
 * Connects a shared MfFileListViewModel to a RecyclerView of file rows. Row taps either toggle an
 * item's selection or report it as the chosen item. The constructor only fetches the view model
 * from the hosting FragmentActivity, so initialize must run before the list is usable. initialize
 * loads the list, subscribes observers that turn the view model's index and range events into
 * notify calls, and picks a local or server consumption view model that holds edit mode, busy
 * state and the selected item. terminate removes those observers, and resetListFor reloads the
 * data without subscribing again.
 */
package com.zenvitec.media.video.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.noteanytime.R
import com.zenvitec.video.AmvFitter
import com.zenvitec.video.FitMode
import com.zenvitec.video.MuSize
import com.zenvitec.video.dp2px
import com.zenvitec.video.getActivity

class FileListAdapter(context: Context) : RecyclerView.Adapter<FileViewHolder>(),
    IFileItem.IconSupplier
{

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    val viewModel: MfFileListViewModel

    init {
        // The fitter is set on FileItemBase rather than on this adapter, so each new adapter
        // replaces it for every item. It uses FitMode.Inside and 160 dp converted to pixels.
        FileItemBase.fitter = AmvFitter(FitMode.Inside, MuSize(context.dp2px(160)))

        // If getActivity returns anything other than a FragmentActivity, this cast throws.
        val owner = context.getActivity() as FragmentActivity
        // The provider is scoped to the activity, so every adapter in the same activity gets the
        // same MfFileListViewModel instance.
        viewModel = ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())
            .get(MfFileListViewModel::class.java)
    }

    // This is null until initialize assigns it, and code that reads it falls back to defaults
    // until then.
    private var ownerViewModel: MfConsumptionInfoViewModel? = null

    // The observers are kept as fields so that terminate can remove the same instances. Null and
    // negative indexes are ignored.
    private val mAppendedObserver =    Observer<Int> { if (it != null && it >= 0) notifyItemInserted(it) }
    private val mUpdatedObserver =     Observer<Int> { if (it != null && it >= 0) notifyItemChanged(it) }
    private val mRangeInsertedObserver =  Observer<MfFileListViewModel.ItemRange?> {
        if (it != null) notifyItemRangeInserted(it.from, it.count)
    }
    private val mRangeUpdatedObserver =   Observer<MfFileListViewModel.ItemRange> {
        if (it != null) notifyItemRangeChanged(it.from, it.count)
    }
    // After a row is removed, the owner view model is asked to update.
    private val mRemovedObserver =     Observer<Int> {
        if (it != null && it >= 0) {
            notifyItemRemoved(it)
            ownerViewModel?.update()
        }
    }

    // Only a local owner receives the total size. For a server owner the safe cast yields null, so
    // the value is dropped.
    private val mTotalLocalSizeObserver = Observer<Long?> {
        if (it != null) {
            (ownerViewModel as? MfLocalConsumptionInfoViewModel)?.offlineConsumption?.value = it
        }
    }

    // Any edit mode other than NONE makes items selectable, and NONE turns selection off.
    private val mOwnerEditModeObserver: Observer<MfConsumptionInfoViewModel.EditMode?> = Observer {
        if (it != null) viewModel.selectable = it != MfConsumptionInfoViewModel.EditMode.NONE
    }

    // The drawable loads on first use, and the !! throws if the resource cannot be resolved.
    private val checkDrawable: Drawable by lazy {
        ContextCompat.getDrawable(context, R.drawable.mf_icon_checkbox_check)!!
    }

    private val xDrawable: Drawable by lazy {
        ContextCompat.getDrawable(context, R.drawable.mf_icon_checkbox_x)!!
    }

    // Only UPLOADING shows the check icon. Every other mode, including null before initialize,
    // shows the x icon.
    override val checkMarkIcon: Drawable
        get() {
            return when (ownerViewModel?.editMode?.value) {
                MfConsumptionInfoViewModel.EditMode.UPLOADING -> checkDrawable
                else ->  xDrawable
            }
        }

    // With no owner view model this reads as true, so taps are ignored, and the setter does
    // nothing.
    var busy: Boolean
        get()   = ownerViewModel?.busy?.value ?: true
        set(v)  { ownerViewModel?.busy?.value = v }

    fun initialize(context: Context,
                   forLocal: Boolean,
                   currentUserId: String,
                   order: VfVideoFileManager.MediaFilesOrder,
                   direction: VfVideoFileManager.MediaFilesOrderDir)
    {
        // This passes false as the last flag, where resetListFor passes true. The callback redraws
        // the whole list.
        viewModel.initialize(forLocal, currentUserId, order, direction,
            false) { notifyDataSetChanged() }

        // The observers are bound to the activity's lifecycle, so LiveData stops delivering to
        // them once the activity is destroyed.
        val owner = context.getActivity() as FragmentActivity
        with(viewModel) {
            onAppended      .observe(owner, mAppendedObserver)
            onUpdated       .observe(owner, mUpdatedObserver)
            onRangeInserted .observe(owner, mRangeInsertedObserver)
            onRangeUpdated  .observe(owner, mRangeUpdatedObserver)
            onRemoved       .observe(owner, mRemovedObserver)
            totalLocalSize  .observe(owner, mTotalLocalSizeObserver)
        }

        // Both classes are activity-scoped, so the adapter shares edit mode, busy and selection
        // with other users of the same view model.
        ownerViewModel =
            if (forLocal) {
                ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())
                    .get(MfLocalConsumptionInfoViewModel::class.java)
            }
            else {
                ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())
                    .get(MfServerConsumptionInfoViewModel::class.java)
            }

        ownerViewModel?.editMode?.observe(owner, mOwnerEditModeObserver)
    }

    // Passing true also terminates the list view model. The owner view model reference is kept
    // either way.
    fun terminate(refreshModel: Boolean) {
        with(viewModel) {
            onAppended      .removeObserver(mAppendedObserver)
            onUpdated       .removeObserver(mUpdatedObserver)
            onRangeInserted .removeObserver(mRangeInsertedObserver)
            onRangeUpdated  .removeObserver(mRangeUpdatedObserver)
            onRemoved       .removeObserver(mRemovedObserver)
            totalLocalSize  .removeObserver(mTotalLocalSizeObserver)
        }
        if (refreshModel) {
            viewModel.terminate()
        }
        ownerViewModel?.editMode?.removeObserver(mOwnerEditModeObserver)
    }

    fun resetListFor(forLocal: Boolean,
                     currentUserId: String,
                     order: VfVideoFileManager.MediaFilesOrder,
                     direction: VfVideoFileManager.MediaFilesOrderDir)
    {
        // This reloads the data only, and the observers registered by initialize stay in place.
        viewModel.initialize(forLocal, currentUserId, order, direction,
            true) { notifyDataSetChanged() }
    }

    fun indexOf(item: IFileItem): Int {
        return viewModel.indexOf(item)
    }

    fun get(index: Int): IFileItem? {
        return viewModel.get(index)
    }



    // implements RecyclerView.Adapter<FileViewHolder>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView = mInflater.inflate(R.layout.dialog_media_files_list_item, parent, false)
        return FileViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return viewModel.itemCount
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        try {
            // A new listener replaces the old one on each bind. It reads layoutPosition when
            // tapped instead of using the bound position, so it stays correct after items shift.
            holder.mainView.setOnClickListener {
                val item = get(holder.layoutPosition)
                // Taps are ignored while busy, which includes the time before initialize.
                if (item != null && !busy) {
                    // In selectable mode the tap flips the item and redraws its row. Otherwise it
                    // publishes the item and its position as the owner's selected item.
                    if (viewModel.selectable) {
                        item.selected = !item.selected
                        if (item.selected) {
                            val c = viewModel.selectionCount.value?.toInt() ?: 0
                        } else {
                            val c2 = viewModel.selectionCount.value?.toInt() ?: 0
                        }

                        notifyItemChanged(holder.layoutPosition)
                    }
                    else {
                        ownerViewModel?.selectedItem?.value = MfConsumptionInfoViewModel.SelectedItem(item, holder.layoutPosition)
                    }
                }
            }

            // The item is stored on the holder so that onViewRecycled can clear it.
            holder.item = viewModel.get(position)
            if (holder.item != null) {
                holder.item?.bind(holder, position, viewModel.selectable, this)
                CmLog.debug("@@@ MfFileListView::onBindViewHolder bound! : pos=$position")
            } else {
                CmLog.debug("@@@ MfFileListView::onBindViewHolder no item: pos=$position")
            }
        }
        catch (e: Throwable) {
            CmLog.error(e, "@@@ MfFileListView::onBindViewHolder error: pos=$position")
        }
    }

    override fun onViewRecycled(holder: FileViewHolder) {
        holder.item = null
        super.onViewRecycled(holder)
    }
}
