package com.zenvitec.video

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient

/**
 * Library-wide settings, given once by the application at start.
 */
object AmvSettings {
    lateinit var context: Context
        private set

    /**
     * Folder for the library's work files; the download cache lives below it.
     */
    lateinit var workDirectory: File
        private set

    /**
     * Highest video bit rate the app allows, in kbps. The exoplayer 2.14.2 Transformer that
     * AmvTranscoder2 runs has no bit rate setting, so a transcoded file keeps its source's rate.
     */
    var maxBitRate: Int = 0
        private set

    /**
     * Whether the full screen player may go on as a picture-in-picture window when the user
     * leaves it.
     */
    var allowPictureInPicture: Boolean = false
        private set

    /**
     * Limit of the download cache in bytes; older unused files are swept beyond it.
     */
    var maxCacheSize: Long = 1024L * 1024 * 1024

    private var httpClientSource: IAmvHttpClientSource? = null

    val initialized: Boolean
        get() = this::context.isInitialized

    @JvmStatic
    fun initialize(context: Context, workDirectory: File, maxBitRate: Int, allowPictureInPicture: Boolean, httpClientSource: IAmvHttpClientSource?) {
        this.context = context.applicationContext ?: context
        this.workDirectory = workDirectory
        this.maxBitRate = maxBitRate
        this.allowPictureInPicture = allowPictureInPicture
        this.httpClientSource = httpClientSource
        AmvCacheManager.initialize(File(workDirectory, ".amv-cache"), maxCacheSize)
    }

    private val defaultClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * The app's client when it gave one, otherwise a plain client.
     */
    val httpClient: OkHttpClient
        get() = httpClientSource?.getHttpClient() ?: defaultClient

    internal fun log(msg: String) {
        com.zenvitec.lib.utils.UtLogger.debug("Amv: $msg")
    }
}
