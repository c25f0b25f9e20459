package com.zenvitec.media.video.dialog

import android.graphics.Bitmap
import android.view.View

/**
 * Placeholder cell at the end of the file list while more items are being loaded: shows the
 * progress ring only.
 */
class WaitingItem : IFileItem {
    override val label: String = ""
    override val durationText: String = ""
    override val thumbnail: Bitmap? = null
    override val ready: Boolean = false
    override val handling: Boolean = false
    override var selected: Boolean = false

    override fun bind(holder: FileViewHolder?, position: Int, selectable: Boolean, iconSupplier: IFileItem.IconSupplier) {
        holder ?: return
        holder.mainView.visibility = View.INVISIBLE
        holder.checkMarkView.visibility = View.INVISIBLE
        holder.uploadProgressBar.visibility = View.INVISIBLE
        holder.progressRing.visibility = View.VISIBLE
        holder.progressRing.isActivated = true
    }

    override fun dispose() {
    }
}
