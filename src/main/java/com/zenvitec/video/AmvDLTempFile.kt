/*
 * Starts a background download into a fresh temp file in the work directory as soon as the object
 * is constructed, and reports the outcome once through the callback on an IO thread. The HTTP call
 * is captured so that dispose can cancel it mid-transfer. The disposed flag keeps a download that
 * finishes or fails after dispose from reaching the callback.
 */
package com.zenvitec.video

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * Downloads url into a temporary file as soon as it is made, then calls onDownloaded with the
 * file, or with null (error tells why). dispose() stops the download and deletes the file.
 */
class AmvDLTempFile(val url: String, private val onDownloaded: (AmvDLTempFile, File?) -> Unit) {
    val error = AmvError()
    var file: File? = null
        private set
    @Volatile private var call: Call? = null
    @Volatile private var disposed = false
    private val job: Job

    init {
        job = CoroutineScope(Dispatchers.IO).launch {
            val tmp = File.createTempFile("amv", ".mp4", AmvSettings.workDirectory)
            try {
                amvDownload(url, tmp) { call = it }
                // A download that completes after dispose deletes its own file, because dispose
                // ran before file was set.
                if (disposed) {
                    tmp.delete()
                } else {
                    file = tmp
                    onDownloaded(this@AmvDLTempFile, tmp)
                }
            } catch (e: Throwable) {
                tmp.delete()
                if (!disposed) {
                    error.setError(e)
                    onDownloaded(this@AmvDLTempFile, null)
                }
            }
        }
    }

    fun dispose() {
        disposed = true
        call?.cancel()
        job.cancel()
        file?.delete()
        file = null
    }
}
