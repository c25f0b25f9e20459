/*
 * Describes a file entry that the list can show and select. bind fills a FileViewHolder and takes
 * check-mark icons from the supplied IconSupplier.
 */
package com.zenvitec.media.video.dialog

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

interface IFileItem {
    val label: String
    val durationText: String
    val thumbnail: Bitmap?
    val ready: Boolean
    val handling: Boolean
    var selected: Boolean

    fun bind(holder: FileViewHolder?, position: Int, selectable: Boolean, iconSupplier: IconSupplier)
    fun dispose()

    interface IconSupplier {
        val checkMarkIcon: Drawable
    }
}
