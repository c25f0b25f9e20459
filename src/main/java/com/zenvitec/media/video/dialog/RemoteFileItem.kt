/*
 * Represents a clip stored on the server as a list entry. It binds the clip's date, duration,
 * selection mark and thumbnail into a view holder, and it deletes the clip by its server ID. It
 * also fetches the clip's poster frame over HTTP on OkHttp's callback thread. The decoded bitmap
 * is assigned on the main thread and passed to a caller-supplied action that decides whether to
 * keep it.
 */
package com.zenvitec.media.video.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfClipInfo
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.network.NwHttpClient
import java.io.IOException
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class RemoteFileItem(val clip: VfClipInfo, thumbnail: Bitmap?)
    : FileItemBase(clip.getCreationDateText(), clip.getDurationText(), thumbnail) {

    val serverId : String
        get() = clip.serverID

    override fun bind(
        holder: FileViewHolder?,
        position: Int,
        selectable: Boolean,
        iconSupplier: IFileItem.IconSupplier
    ) {
        if (holder != null) {
            holder.dateTextView.setText(label)
            CmLog.debug("@@@ RemoteFileITem.bind: pos=" + position)
            holder.durationTextView.setText(durationText)
            // The check mark shows only when selection is allowed and the item is not being
            // handled. INVISIBLE keeps its layout space.
            holder.checkMarkView.setVisibility(if (selectable && !handling) View.VISIBLE else View.INVISIBLE)
            holder.checkMarkView.foreground = if (selected) iconSupplier.checkMarkIcon else null
            // The upload bar is always hidden for remote entries.
            holder.uploadProgressBar.visibility = View.INVISIBLE
            applyThumbnail(holder)
        } else {
            CmLog.debug("@@@ RemoteFileITem.bind:pos=" + position + " (holder==null)")
        }
    }

    override suspend fun deleteItem() {
        VfVideoFileManager.getInstance().deleteServerClip(serverId)
    }

    /**
     * サムネイルを非同期でロードする
     */
    fun loadThumbnail(action: (item: RemoteFileItem) -> Boolean) {
        val request = Request.Builder()
            .url(URL(clip.posterframe))
            .get()
            .build()
        NwHttpClient.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                CmLog.error(e, "RemoteFileItem.loadThumbnail")
            }

            override fun onResponse(call: Call, response: Response) {
                // With no body there is nothing to decode, so the callback returns without
                // touching the thumbnail.
                val body = response.body ?: return
                body.use {
                    it.byteStream().use {
                        // A null result means the bytes were not a decodable image, and nothing is
                        // assigned.
                        val bmp = BitmapFactory.decodeStream(it)
                        if (bmp != null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                thumbnail = bmp
                                // When the action returns false, the thumbnail is cleared and the
                                // bitmap recycled to free its pixels at once.
                                if (!action(this@RemoteFileItem)) {
                                    thumbnail = null
                                    bmp.recycle()
                                }
                            }
                        }
                    }
                }
            }
        })
    }
}
