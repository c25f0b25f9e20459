package com.zenvitec.video

import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Request

/**
 * Blocking download of url into dst through the library's HTTP client; a file: url is copied.
 * The partial file is removed on failure. onCall receives the running call so that it can be
 * cancelled from another thread.
 */
internal fun amvDownload(url: String, dst: File, onCall: ((Call) -> Unit)? = null) {
    if (url.startsWith("file:")) {
        val src = File(android.net.Uri.parse(url).path ?: throw IOException("bad url: $url"))
        src.copyTo(dst, overwrite = true)
        return
    }
    val call = AmvSettings.httpClient.newCall(Request.Builder().url(url).get().build())
    onCall?.invoke(call)
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("download failed: ${response.code} $url")
            }
            val body = response.body ?: throw IOException("no content: $url")
            dst.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
        }
    } catch (e: Throwable) {
        dst.delete()
        throw e
    }
}
