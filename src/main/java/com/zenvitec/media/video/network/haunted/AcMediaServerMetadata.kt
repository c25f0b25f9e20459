package com.zenvitec.media.video.network.haunted

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Xml
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.media.video.VfCabinetUserInfo
import java.io.File
import java.io.FileOutputStream

/**
 * The two side files of a movie upload: the metadata XML and the poster frame JPEG. Both are
 * written to the temporary folder and named after the server id; each call returns the path, or
 * null on failure.
 */
object AcMediaServerMetadata {
    private const val POSTER_MAX_SIDE = 640

    @JvmStatic
    fun createMetadataXML(
        serverId: String,
        title: String,
        comment: String,
        timestamp: String,
        movieInfo: MediaFilesUtils.MovieInfo,
        userInfo: VfCabinetUserInfo,
    ): String? {
        val file = File(CmUtils.getTemporaryDataDirectory(), "$serverId.xml")
        return try {
            FileOutputStream(file).use { out ->
                val xml = Xml.newSerializer()
                xml.setOutput(out, "UTF-8")
                xml.startDocument("UTF-8", true)
                xml.startTag(null, "media")
                fun element(name: String, value: String) {
                    xml.startTag(null, name)
                    xml.text(value)
                    xml.endTag(null, name)
                }
                element("id", serverId)
                element("title", title)
                element("comment", comment)
                element("timestamp", timestamp)
                element("owner", userInfo.userId ?: "")
                element("company", userInfo.companyId ?: "")
                element("duration", movieInfo.duration.toString())
                element("width", movieInfo.width.toString())
                element("height", movieInfo.height.toString())
                element("rotation", movieInfo.rotation.toString())
                element("size", movieInfo.fileSize.toString())
                element("mimeType", movieInfo.mimeType)
                xml.endTag(null, "media")
                xml.endDocument()
                xml.flush()
            }
            file.absolutePath
        } catch (e: Throwable) {
            CmLog.error(e, "AcMediaServerMetadata.createMetadataXML")
            file.delete()
            null
        }
    }

    /**
     * The first frame of the movie, its longer side at most 640 pixels.
     */
    @JvmStatic
    fun createPosterframeJPEG(serverId: String, moviePath: String): String? {
        val file = File(CmUtils.getTemporaryDataDirectory(), "$serverId.jpg")
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(moviePath)
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            val scale = POSTER_MAX_SIDE.toFloat() / maxOf(frame.width, frame.height)
            val poster = if (scale < 1f) {
                Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true)
            } else frame
            FileOutputStream(file).use { poster.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            if (poster !== frame) poster.recycle()
            frame.recycle()
            file.absolutePath
        } catch (e: Throwable) {
            CmLog.error(e, "AcMediaServerMetadata.createPosterframeJPEG")
            file.delete()
            null
        } finally {
            try { retriever.release() } catch (_: Throwable) {}
        }
    }
}
