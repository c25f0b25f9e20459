/*
 * Runs the mazec and font resource downloads one after another, blocking the caller, and reports
 * their progress to an optional listener. createInstance gives both downloaders the same options
 * and a callback to onStatusChanged, which forwards their status to the listener. needToDownload
 * runs the pre-checks once and caches the answer. download sets the cached state to COMPLETED when
 * it ends. Cancellation comes from an external canceller polled between targets, or from cancel(),
 * which also stops the downloader that is running.
 */
package com.zenvitec.nt.dl

import com.zenvitec.cm.CmException
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class NtResourceDownloadManager {
    private val targets = mutableListOf<NtResourceDownloaderBase>()
    /**
     * Stays INITIAL until needToDownload checks, then becomes NEED_UPDATE or NO_UPDATE. After
     * download it is COMPLETED, so later checks return false without running again.
     */
    private var preCheckResult: NtResourceDownloaderBase.PreCheckResult = NtResourceDownloaderBase.PreCheckResult.INITIAL
    private var mCancelling = false
    /**
     * Guards mCancelling and the cancel call on currentCancellable, apart from the monitor used
     * for preCheckResult.
     */
    private val cancellingLock = Object()
    private var canceller: INtDownloadCanceller? = null
    private var currentCancellable: INtCancellableDownloader? = null

    internal var progressListener: INtDownloadProgressListener? = null

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createInstance(isStartupStyle: Boolean=false, confirmBeforeDownload: Boolean=false, showNoUpdateMsg: Boolean=false, showCompletedMsg: Boolean=false, needDownloadOnly: Boolean=false):NtResourceDownloadManager {
            val m = NtResourceDownloadManager()
            val options = NtDownloaderOptions(isStartupStyle, confirmBeforeDownload, showNoUpdateMsg, showCompletedMsg, needDownloadOnly)
            // The order of adding sets the download order: mazec first, then fonts.
            m.targets.add(NtMazecDownloader(options, m::onStatusChanged))
            m.targets.add(NtFontDownloader(options, m::onStatusChanged))
            return m
        }
    }

    fun setCanceller(c: INtDownloadCanceller): NtResourceDownloadManager {
        this.canceller = c
        return this
    }

    fun needToDownload(): Boolean {
        synchronized(this) {
            // The first target whose preCheck is true ends the loop, so the targets after it are
            // not checked. For example, if mazec needs an update, the font pre-check is skipped.
            if (this.preCheckResult==NtResourceDownloaderBase.PreCheckResult.INITIAL) {
                for (t in targets) {
                    if (t.preCheck()) {
                        this.preCheckResult= NtResourceDownloaderBase.PreCheckResult.NEED_UPDATE
                        return true
                    }
                }
                this.preCheckResult=NtResourceDownloaderBase.PreCheckResult.NO_UPDATE
            }
            return this.preCheckResult== NtResourceDownloaderBase.PreCheckResult.NEED_UPDATE
        }
    }

    fun download():Boolean {
        // thread unsafe

        NtDLEnv.prepare()

        // listener may be null
        @Suppress("LocalVariableName")
        val `this` = this

        return runBlocking {
            var result = true
            var tempDir: File? = null
            try {
                tempDir = NtDownloadUtil.createTempDirectory()
                // Throwing here sends control to the catch block, so download returns false.
                if (tempDir == null) {
                    throw CmException("NtResourceDownloadManager: temporary directory not created.")
                }
                for (t in `this`.targets) {
                    // This is checked only between targets, not while a target runs. A null
                    // canceller counts as not cancelled.
                    if (`this`.canceller?.isCancelled() ?: false) {
                        CmLog.error("NtResourceDownloadManager.download(): cancelled by canceller.")
                        result = false
                        break
                    }
                    // mCancelling is never reset. After cancel(), every later download on this
                    // manager stops before its first target.
                    if (`this`.getCancelling()) {
                        CmLog.error("NtResourceDownloadManager.download(): cancel cancellable targets.")
                        result = false
                        break
                    }
                    // A target that does not implement INtCancellableDownloader throws
                    // ClassCastException here. The catch block handles it and the result is false.
                    `this`.currentCancellable = t as INtCancellableDownloader
                    t.download(tempDir,`this`.canceller)
                }
            } catch (t:Throwable) {
                CmLog.error(t)
                result = false
            } finally {
                // Runs on success and on failure alike. tempDir is still null if its creation
                // threw.
                CmUtils.deleteDirOrFile(tempDir)
                synchronized(this) {
                    this@NtResourceDownloadManager.preCheckResult = NtResourceDownloaderBase.PreCheckResult.COMPLETED
                }

                // The listener hears the end on the main dispatcher, whatever the result.
                withContext(Dispatchers.Main) {
                    progressListener?.onDownloadEnd()
                }
            }
            return@runBlocking result
        }
    }

    internal fun onStatusChanged(st: NtResourceDownloaderBase.Status, d:NtResourceDownloaderBase) {
        val l = this.progressListener
        if (l==null) return
        when(st) {
            // currentIndex is zero-based, so index 0 of 2 targets is reported as 1 of 2.
            NtResourceDownloaderBase.Status.BEGIN -> l.onDownloadBegin(d.messageResourceId, d.currentIndex+1, d.totalCount)
            NtResourceDownloaderBase.Status.PROGRESS -> l.onDownloadProgress(d.percent)
            NtResourceDownloaderBase.Status.CANCEL_ENABLED -> l.onDownloadCancelEnabled()
            else -> Unit
        }
    }

    fun setListener(listener: INtDownloadProgressListener?): NtResourceDownloadManager  {
        this.progressListener = listener
        // Gives the listener a reference back to this manager.
        listener?.connectManager(this)
        return this
    }

    private fun getCancelling():Boolean{
        synchronized(this.cancellingLock) {
            return this.mCancelling
        }
    }

    /**
     * Sets the flag that download reads before the next target, and asks the running target, if
     * any, to stop its transfer.
     */
    fun cancel() {
        synchronized(this.cancellingLock) {
            mCancelling=true
            currentCancellable?.cancelDownload()
        }
    }
}
