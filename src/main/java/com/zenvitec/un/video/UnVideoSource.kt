/*
 * Resolves a video for playback through the video file manager, which gives either a local File or
 * a path string. A string is parsed as a URI and fetched through one AmvCacheManager entry, which
 * this source keeps until it is disposed. Any failure is logged and gives null.
 */
package com.zenvitec.un.video

import android.net.Uri
import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.video.AmvCacheManager
import com.zenvitec.video.AmvSourceBase
import java.io.File

/**
 * The video of a ticket as a player source: the local file when the upload status DB still has it
 * (and useLocal is true), otherwise the server copy, downloaded into the cache.
 */
class UnVideoSource(val ticket: String, private val useLocal: Boolean) : AmvSourceBase() {
    private var cache: AmvCacheManager.IAmvCache? = null

    override suspend fun getFileAsync(): File? {
        return try {
            when (val path = VfVideoFileManager.getInstance().getPathForPlayback(ticket, useLocal, null)) {
                is File -> path
                is String -> {
                    // The lock makes concurrent calls share a single cache entry, so getCache's
                    // in-use count is raised only once, and onDispose releases it once.
                    val c = synchronized(this) {
                        cache ?: AmvCacheManager.getCache(Uri.parse(path), ticket).also { cache = it }
                    }
                    c.getFileAsync()
                }
                else -> null
            }
        } catch (e: Throwable) {
            CmLog.error(e, "UnVideoSource.getFileAsync")
            null
        }
    }

    override fun onDispose() {
        synchronized(this) {
            cache?.release()
            cache = null
        }
    }
}
