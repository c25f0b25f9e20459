/*
 * Shows a local file in the list and tracks its upload through the uploader's observer. A listener
 * for the file's ticket is registered when the item is built; its events run on the main
 * dispatcher, update the progress bar of the bound holder and, on DONE, fire onUploaded once.
 * dispose removes that listener.
 */
package com.zenvitec.media.video.dialog

import android.graphics.Bitmap
import android.view.View

import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.uploader.VfUploadStatusDB

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalFileItem (val fileInfo : LocalFileInfo, thumbnail: Bitmap?) : FileItemBase(fileInfo.lastModifiedText, "", thumbnail) {

    /**
     * The weak reference lets a recycled holder be collected while this item is still listed.
     */
    private var mViewHolder : WeakReference<FileViewHolder>? = null

    var viewHolder : FileViewHolder?
        get() { return mViewHolder?.get() }
        set(v) { mViewHolder = if(v != null) WeakReference(v) else null }



    val ticket : String get() = fileInfo.ticket

    private var listenerHandle : String? = null


    override fun bind(holder: FileViewHolder?, position: Int, selectable : Boolean, iconSupplier : IFileItem.IconSupplier) {
        if(holder != null) {
            holder.dateTextView.text = label
            holder.durationTextView.text = fileInfo.durationText
            // The check mark is hidden while an onUploaded callback is pending, since its setter
            // sets handling.
            holder.checkMarkView.visibility = if(selectable && !handling) View.VISIBLE else View.INVISIBLE
            holder.checkMarkView.foreground = if(selected) iconSupplier.checkMarkIcon else null

            applyThumbnail(holder)
            // The holder is stored before updateProgressIfNeeds, which reads it back and needs it
            // set.
            viewHolder = holder
            updateProgressIfNeeds()
        }
    }

    override fun dispose() {
        super.dispose()
        onUploaded = null
        viewHolder = null
        // The handle is cleared before removal, so a second dispose does not remove the listener
        // again.
        val h = listenerHandle
        listenerHandle = null
        if(h != null) {
            VfVideoFileManager.getInstance().uploader?.observer?.removeListener(ticket, h)
        }
    }

    init {
        val uploader = VfVideoFileManager.getInstance().uploader
        val observer = uploader?.observer
        if(observer != null) {
            // The returned handle is what dispose needs to unregister this listener.
            listenerHandle = observer.addListener(ticket, ::uploadStatusChanged)
        }
    }

    var onUploaded : ((IFileItem) -> Unit)? = null
        get() { return field }
        set(v) {
            field = v
            handling = v != null
        }

    private var uploadProgress = 0
    private var uploadStatus = VfUploadStatusDB.Status.INIT

    private fun uploadStatusChanged(ticket : String, status : VfUploadStatusDB.Status, progress : VfVideoFileManager.IUploadProgress?) {
        // Field and view updates run on the main dispatcher, whatever thread the observer calls
        // from.
        CoroutineScope(Dispatchers.Main).launch {
            uploadStatus = status
            // A null progress counts as 0 percent.
            uploadProgress = progress?.percent ?: 0
            updateProgressIfNeeds()

            if(status == VfUploadStatusDB.Status.DONE) {
                val callback = onUploaded
                callback?.invoke(this@LocalFileItem)
                // Clearing the callback also sets handling back to false, so it fires once per
                // assignment.
                this@LocalFileItem.onUploaded = null
            }
        }
    }

    private fun updateProgressIfNeeds() {
        val viewHolder = viewHolder
        // A recycled holder may now show another item; the item check keeps this item from drawing
        // over it.
        if(viewHolder != null && viewHolder.item == this) {
            when (uploadStatus) {
                // WAITING shows the bar but keeps its last progress; only UPLOADING sets the
                // percent.
                VfUploadStatusDB.Status.WAITING -> {
                    viewHolder.uploadProgressBar.visibility = View.VISIBLE
                }
                VfUploadStatusDB.Status.UPLOADING -> {
                    viewHolder.uploadProgressBar.visibility = View.VISIBLE
                    viewHolder.uploadProgressBar.progress = uploadProgress
                }
                else -> {
                    viewHolder.uploadProgressBar.visibility = View.INVISIBLE
                }
            }
        }
    }

    override suspend fun deleteItem() {
        // DONE is fired first, so listeners, this item's onUploaded among them, hear it before
        // they are cleared and the status record is removed.
        VfVideoFileManager.getInstance().uploader?.observer?.fireEvent(ticket, VfUploadStatusDB.Status.DONE, null)
        VfVideoFileManager.getInstance().uploader?.observer?.clearListener(ticket)
        VfVideoFileManager.getInstance().uploader?.statusDb?.removeByTicket(ticket)
    }
}
