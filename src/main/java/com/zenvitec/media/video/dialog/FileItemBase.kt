/*
 * Holds a file entry's label, duration text and optional thumbnail, and binds that thumbnail into
 * a FileViewHolder at the size the shared fitter computes. The fitter is a lateinit companion
 * field, so it must be assigned before any applyThumbnail call. dispose recycles the bitmap and
 * drops the reference.
 */
package com.zenvitec.media.video.dialog

import android.graphics.Bitmap
import android.view.View
import com.zenvitec.video.AmvFitter
import com.zenvitec.video.MuSize
import com.zenvitec.video.setLayoutSize

abstract class FileItemBase(override var label:String, override var durationText:String, override var thumbnail:Bitmap?):IFileItem {
    override val ready: Boolean = true
    override var handling: Boolean = false
    override var selected: Boolean = false

    companion object {
        lateinit var fitter: AmvFitter
    }

    abstract suspend fun deleteItem()

    fun applyThumbnail(holder: FileViewHolder) {
        val thumbnail = thumbnail
        if(thumbnail != null) {
            var size = MuSize()
            FileItemBase.fitter.fit(MuSize(thumbnail.width.toFloat(), thumbnail.height.toFloat()), size)
            (holder.imageView as View).setLayoutSize(size.width.toInt(), size.height.toInt())
            holder.imageView.setImageBitmap(thumbnail)
            holder.imageView.visibility = View.VISIBLE
        } else {
            // Without a thumbnail the image view becomes INVISIBLE, so it keeps its layout space,
            // while the progress ring is hidden in both cases.
            holder.imageView.visibility = View.INVISIBLE
        }
        holder.mainView.visibility = View.VISIBLE
        holder.progressRing.isActivated = false
        holder.progressRing.visibility = View.GONE
    }

    override fun dispose() {
        thumbnail?.recycle()
        thumbnail = null
    }
}
