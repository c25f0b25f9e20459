/*
 * Holds the views of one file list row, each found by id on first access and then cached. It also
 * holds the file item currently bound to the row, which FileListAdapter sets on bind and clears on
 * recycle.
 */
package com.zenvitec.media.video.dialog

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvitec.noteanytime.R

class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView by lazy { itemView.findViewById<View>(R.id.itemMainView) }
    /**
     * These casts throw if the layout's view with that id has a different type.
     */
    val progressRing by lazy { itemView.findViewById<View>(R.id.progressRing) as ProgressBar }
    val dateTextView by lazy { itemView.findViewById<View>(R.id.dateText) as TextView }
    var item: IFileItem? = null
    val durationTextView by lazy { itemView.findViewById<View>(R.id.durationText) as TextView }
    val imageView by lazy { itemView.findViewById<View>(R.id.thumbnail) as ImageView }
    val checkMarkView by lazy { itemView.findViewById<View>(R.id.checkMarkView) }
    val uploadProgressBar by lazy { itemView.findViewById<View>(R.id.uploadProgressBar) as CircularProgressBar }
}
