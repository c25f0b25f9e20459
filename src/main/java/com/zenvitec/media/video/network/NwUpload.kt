/*
 * Uploads a movie to a media server as three POST requests in order: the metadata XML, the
 * poster-frame JPEG, then the movie file, with byte progress reported only for the movie.
 * uploadMovie gets the session and upload URL from VfCloud, builds the two side files, then calls
 * uploadFile for each one and stops at the first failure. One UploadCanceller is shared by all
 * three requests. uploadFile registers each in-flight Call on it so that cancel() can abort that
 * call, and a cancel that lands between requests makes the next request return false before it is
 * sent. ProgressRequestBody wraps the file body and counts bytes as OkHttp writes them.
 */
package com.zenvitec.media.video.network

import com.zenvitec.cm.CmLog
import com.zenvitec.media.video.VfCabinetUserInfo
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.haunted.AcMediaServerMetadata
import com.zenvitec.media.video.network.haunted.MediaFilesUtils
import com.zenvitec.network.NwHttpClient
import com.zenvitec.network.executeAsync

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

import org.json.JSONObject

class NwUpload {

    // ========================================================================
    // public parts
    // ========================================================================
    /**
     * キャンセラー.
     */
    open class UploadCanceller {
        /**
         * Once true, stays true until reset(), and cancel() acts only on the first call, so
         * repeated cancels do not launch repeated aborts.
         */
        private var isCancelled = false

        /**
         * The Call now in flight, or null between requests; read and written only while holding
         * this object's monitor.
         */
        private var currentCall: Call? = null

        /**
         * If cancel() already ran before this call was registered, the new call is aborted at
         * once, which covers a cancel arriving between uploadFile's check and set().
         */
        internal fun set(call: Call?) {
            synchronized(this) {
                currentCall = call
                if (isCancelled) {
                    safeCancel()
                }
            }
        }

        /**
         * Must be called while holding the monitor. currentCall is cleared first so the same Call
         * is not cancelled twice, and Call.cancel() runs later on Dispatchers.Default rather than
         * inside the lock.
         */
        private fun safeCancel() {
            val deletingCall = currentCall
            if (deletingCall != null) {
                currentCall = null
                GlobalScope.launch(Dispatchers.Default) {
                    deletingCall.cancel()
                    CmLog.debug("NwUpload.uploadFile: cancel requested.")
                }
            }
        }

        /**
         * Read under the lock so a cancel() made on another thread is seen here.
         */
        val cancelled get() = synchronized(this) { isCancelled }

        /**
         * Clears both fields so the canceller can be reused for a new upload; a call still in
         * flight is not aborted.
         */
        open fun reset() {
            synchronized(this) {
                currentCall = null
                isCancelled = false
            }
        }

        open fun cancel() {
            synchronized(this) {
                if (isCancelled.not()) {
                    isCancelled = true
                    safeCancel()
                }
            }
        }
    }

    /**
     * アップロード.
     */
    suspend fun uploadMovie(file: File,
                            serverId: String,
                            title: String,
                            comment: String,
                            timestamp: String,
                            movieInfo: MediaFilesUtils.MovieInfo,
                            canceller: UploadCanceller,
                            progressCallback: ((progress: VfVideoFileManager.IUploadProgress) -> Unit)?): VfCloud.UploadResult
    {
        // ユーザー情報.
        val userInfo = VfCloud.updateSession()
            ?: return VfCloud.UploadResult.ERROR

        // アップロードURLの取得.
        val uploadPoint = VfCloud.getUploadPoint(serverId)
        // A missing or empty URL fails before the metadata and thumbnail files are created.
        if (uploadPoint.isNullOrEmpty()) {
            return VfCloud.UploadResult.ERROR
        }

        // メタデータ作成.
        val metaFile = AcMediaServerMetadata.createMetadataXML(serverId, title, comment, timestamp, movieInfo, userInfo)
            ?: return VfCloud.UploadResult.ERROR // メタデータ失敗.

        // サムネイル作成.
        val thumbFile = AcMediaServerMetadata.createPosterframeJPEG(serverId, file.absolutePath)
            ?: return VfCloud.UploadResult.ERROR // サムネイル作成失敗.

        // メタデータデータアップロード.
        if (!uploadFile(serverId, uploadPoint, File(metaFile), MIMETYPE_XML, userInfo, canceller, null)) {
            // A false result maps to CANCELLED if the canceller was tripped and to ERROR
            // otherwise; the same mapping follows each of the three uploads.
            return if (canceller.cancelled) { VfCloud.UploadResult.CANCELLED } else { VfCloud.UploadResult.ERROR }
        }
        // サムネイルアップロード.
        if (!uploadFile(serverId, uploadPoint, File(thumbFile), MIMETYPE_JPEG, userInfo, canceller, null)) {
            return if (canceller.cancelled) { VfCloud.UploadResult.CANCELLED } else { VfCloud.UploadResult.ERROR }
        }
        // 動画アップロード.
        if (!uploadFile(serverId, uploadPoint, file, MIMETYPE_BINARY, userInfo, canceller, progressCallback)) {
            return if (canceller.cancelled) { VfCloud.UploadResult.CANCELLED } else { VfCloud.UploadResult.ERROR }
        }

        return VfCloud.UploadResult.SUCCESS
    }

    // ========================================================================
    // internal parts
    // ========================================================================
    /**
     * アップロード（単一ファイル）.
     */
    private suspend fun uploadFile(serverId: String,
                                   urlString: String,
                                   file: File,
                                   type: String,
                                   userInfo: VfCabinetUserInfo,
                                   canceller: UploadCanceller,
                                   progressCallback: ((progress: VfVideoFileManager.IUploadProgress) -> Unit)?): Boolean
    {
        try {
            // Checked before the request is built, so a cancel between two uploads stops the next
            // one without any network traffic.
            if (canceller.cancelled) {
                return false
            }
            CmLog.debug("NwUpload.uploadFile: enter (type=${type}, serverId=${serverId}})")
            val client = NwHttpClient.client
            val fileBody = file.asRequestBody(type.toMediaType())
            // progressCallback is null for the metadata and thumbnail, so only the movie upload
            // reports progress.
            val requestBody: RequestBody = ProgressRequestBody(fileBody, progressCallback)
            val request = Request.Builder()
                  .url(urlString)
                  .addHeader(CustomHeader.COID, userInfo.companyId ?: "")
                  .addHeader(CustomHeader.USERID, userInfo.userId ?: "")
                  .addHeader(CustomHeader.TICKET, serverId)
                  .post(requestBody).build()
            val call = client.newCall(request)
            // Registered before execution so cancel() can reach this request; set(null) after the
            // response detaches it again.
            canceller.set(call)
            call.executeAsync().use {
                canceller.set(null)
                // Success needs both a 2xx code and a JSON body whose "status" is "OK". An empty
                // or non-JSON body makes JSONObject throw, which lands in the catch and returns
                // false.
                return if (it.isSuccessful) {
                    val result = it.body?.string() ?: ""
                    val status = JSONObject(result).getString("status")
                    CmLog.debug("NwUpload.uploadFile: completed (${it.code}) status=${status}, serverId=${serverId}")
                    status == "OK"
                } else {
                    CmLog.error("NwUpload.uploadFile: completed (${it.code}) error, serverId=${serverId}\"")
                    false
                }
            }
        } catch (e: Throwable) {
            // An aborted Call surfaces as an exception here, so it is logged at debug level rather
            // than as an error.
            if (canceller.cancelled) {
                CmLog.debug("NwUpload.uploadFile: cancelled")
            } else {
                CmLog.error(e, "NwUpload.uploadFile: error")
            }
            return false
        }
    }

    // Custom Header
    object CustomHeader {
        const val COID = "mmj.ms.coid"
        const val USERID = "mmj.ms.userid"
        const val TICKET = "mmj.ms.ticket"
    }

    companion object {
        private const val MIMETYPE_JPEG      = "image/jpeg"
        private const val MIMETYPE_XML       = "application/xml"
        private const val MIMETYPE_BINARY    = "application/octet-stream"
    }

    /**
     * ProgressRequestBody
     */
    class ProgressRequestBody(val delegate: RequestBody,
                              val progressCallback: ((progress: VfVideoFileManager.IUploadProgress) -> Unit)?): RequestBody()
    {

        /**
         * Captured once so that contentLength() and totalBytesToSend always report the same value.
         */
        val totalLength = delegate.contentLength()
        /**
         * One instance is passed to every callback, so callers see the same object with a growing
         * bytesSent.
         */
        val progress = UploadProgress()

        /*===============================================================
         * RequestBodyの実装
         */
        override fun contentType(): MediaType? {
            return this.delegate.contentType()
        }

        override fun contentLength(): Long {
            return this.totalLength
        }

        /**
         * ProgressSink sits between the buffer and the transport sink. The flush pushes bytes
         * still held in the okio buffer through ProgressSink before writeTo returns, so the final
         * count is reported.
         */
        override fun writeTo(sink: BufferedSink) {
            val bufferedSink = ProgressSink(sink).buffer()
            this.delegate.writeTo(bufferedSink)
            bufferedSink.flush()
        }

        /*===============================================================
         * ForwardingSinkの派生
         */
        inner class ProgressSink(delegate: Sink): ForwardingSink(delegate) {
            /**
             * Bytes are counted only after the delegate write returns, and the callback fires once
             * per chunk. For example, a 20,000-byte file written in 8,192-byte chunks reports
             * 8192, 16384, then 20000.
             */
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                progress.bytesSent += byteCount
                this@ProgressRequestBody.progressCallback?.invoke(this@ProgressRequestBody.progress)
            }
        }

        /*===============================================================
         * 進捗情報
         */
        inner class UploadProgress : VfVideoFileManager.IUploadProgress {
            override
            /**
             * Grows from within ProgressSink.write, so it is updated on whichever thread OkHttp
             * uses to write the body.
             */
            var bytesSent: Long = 0

            override
            val totalBytesToSend: Long
                get() = this@ProgressRequestBody.totalLength
        }
    }
}
