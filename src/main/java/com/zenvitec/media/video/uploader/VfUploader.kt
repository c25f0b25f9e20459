/*
 * Queues uploads of recorded video files to the cloud and tracks each one by ticket in a status
 * database, with observers told of every status change. `initialize` creates the database and a
 * worker thread whose callback re-enters `executeUpload`; an idle listener kicks that thread, and
 * `terminate` undoes all three. Each pass first drains tickets pushed by `shakeIt` as forced
 * uploads, and otherwise walks the database's next records until none is left. `emergencyUpload`
 * stops the worker and uploads a given list directly, reporting counts through a callback, then
 * builds a new worker.
 */
package com.zenvitec.media.video.uploader

import com.zenvitec.cm.CmException
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.NwUpload
import com.zenvitec.media.video.network.VfCloud
import com.zenvitec.media.video.network.safeDelete
import com.zenvitec.video.AmvCacheManager
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Holds the worker thread, the priority ticket queue and the timing used to retry failed uploads;
 * `initialize` must run before any method that touches `statusDb`.
 */
class VfUploader {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    lateinit var statusDb: VfUploadStatusDB
    private var uploadThread: VfUploadThread? = null
    val observer = VfUploadObserver()
    /**
     * Used as a stack: `push` and `pop` both work at the head, so the most recently shaken ticket
     * is served first.
     */
    private val mPrioritizingQueue = ArrayDeque<String>()
    private fun isPrioritizing(): Boolean {
        return mPrioritizingQueue.size > 0
    }
    /**
     * Kicks the worker whenever the task manager reports idle time, so waiting records get picked
     * up without an explicit call.
     */
    private val mOnIdleHandler: CmTaskManager.IOnIdleProcess = CmTaskManager.IOnIdleProcess {
        uploadThread?.kick()
    }
    private var mBusy  = false
    private var emergency = false
    private var mLastResetTime = 0L
    /**
     * 15 minutes, that is 900000 ms, between turning ERROR records back into WAITING.
     */
    private val MIN_RESET_INTERVAL = 1000L * 60L * 15L

    /**
     * アップロードの初期化
     */
    fun initialize() {
        // DBACESSOR
        statusDb = VfUploadStatusDB()

        // アップロードスレッドの初期化
        val thread = VfUploadThread(executor)
        uploadThread = thread
        // The callback hands the thread itself back, so `executeUpload` can tell whether it comes
        // from the current worker.
        thread?.start { caller -> executeUpload(caller) }

        CmTaskManager.getInstance().addOnIdleListener(mOnIdleHandler)

        CmLog.debug("VfUploader.initialized.")
    }

    /**
     * アップロードの終了
     */
    suspend fun terminate() {
        // アップロードスレッドを最初に止める
        uploadThread?.stopAsync()
        uploadThread = null

        // DBACCESSOR
        statusDb.dispose()

        // アイドルリスナーを解除
        CmTaskManager.getInstance().removeOnIdleListener(mOnIdleHandler)

        CmLog.debug("VfUploader.terminated.")
    }

    /**
     * [VfUploadThread]から起動される
     */
    internal fun executeUpload(caller: VfUploadThread): Boolean {
        // A worker replaced by `terminate` or `emergencyUpload` no longer equals `uploadThread`,
        // so its late calls return false without uploading.
        synchronized(this) {
            if (caller != uploadThread) return false
            if (!caller.alive) return false
        }

        mBusy = true
        try {
            if (isPrioritizing()) {
                uploadPreferred()
            } else {
                uploadNormal()
            }
        } catch (e: Throwable) {
            CmLog.error(e, "VfUploader.executeUpload")
        } finally {
            mBusy = false
        }
        // The result is just `caller.alive`; it turns false once the worker has been stopped.
        return true && caller.alive
    }

    private fun getPrioritizingTicket(): String? {
        return synchronized(this) {
            if (mPrioritizingQueue.size <= 0) {
                null
            } else {
                mPrioritizingQueue.pop()
            }
        }
    }
    /**
     * Loops until it finds a usable record or the queue is empty: tickets not in the database are
     * skipped, and records that are neither uploadable nor waiting are dropped.
     */
    private fun getPrioritizingRecord():  VfUploadStatusDB.Record? {
        // チケットのチェック
        do {
            val ticket = getPrioritizingTicket() ?: return null
            val rec = statusDb.getByTicket(ticket) ?: continue

            if (rec.isUplodableState() || rec.isWaiting()) {
                return rec
            }
        } while (true)
    }
    /**
     * アップロード（優先）
     */
    private fun uploadPreferred() {
        // Captured once so the loop keeps using the same worker even if `uploadThread` is replaced
        // meanwhile.
        val localThread = uploadThread ?: return
        while (localThread.alive) {
            // リターンできるチェック
            if (!VfCloud.isAvailable()) return

            // アップロードする動画を取得します
            val rec = getPrioritizingRecord() ?: return

            // 一旦リセットします。
            localThread.threadCanceller.reset()
            // The canceller is reset both before and after, so a cancel aimed at one upload does
            // not carry over to the next.
            try {
                // アップロード
                runBlocking {
                    // Priority uploads pass force = true.
                    uploadOne(true, rec, localThread.threadCanceller)
                }
            } finally {
                // 一旦リセットします。
                localThread.threadCanceller.reset()
            }
        }
    }

    /**
     * Runs when no record is left. The first such call only records the time; a later call at
     * least 15 minutes after it moves every ERROR record back to WAITING and clears the time, so
     * the next cycle starts over.
     */
    private fun resetErrorToWaiting() {
        if (mLastResetTime == 0L) {
            mLastResetTime = System.currentTimeMillis()
            return
        }

        val currentTime = System.currentTimeMillis()

        // 前回の時間から15分以上経過すれば再開する
        if (currentTime - mLastResetTime < MIN_RESET_INTERVAL) {
            // A clock that went backwards also forces the reset: with the last time at 1000 and
            // now at 500 the difference is negative, yet 500 < 1000, so the code falls through.
            if (currentTime >= mLastResetTime) return
        }

        statusDb.changeStatus(VfUploadStatusDB.Status.WAITING, arrayOf(VfUploadStatusDB.Status.ERROR.intValue))
        mLastResetTime = 0L
    }

    /**
     * アップロード（通常）
     */
    private fun uploadNormal() {
        val localThread = uploadThread ?: return
        while (localThread.alive) {
            // Yields as soon as tickets are shaken, so the next `executeUpload` pass serves them
            // first.
            if (isPrioritizing()) return
            // リターンできるチェック
            if (!VfCloud.isAvailable()) return

            // アップロードする動画を取得します
            val rec = statusDb.getNextRecord()
            if (rec == null) {
                resetErrorToWaiting()
                return
            }

            // 一旦リセットします。
            localThread.threadCanceller.reset()
            try {
                // アップロード
                runBlocking {
                    // Normal uploads pass force = false.
                    uploadOne(false, rec, localThread.threadCanceller)
                }
            } finally {
                // 一旦リセットします。
                localThread.threadCanceller.reset()
            }
        }
    }

    /**
     * Keeps the database and the observers in step; each status change here reaches both.
     */
    private fun setStatusAndFireEvent(ticket: String, status: VfUploadStatusDB.Status) {
        statusDb.updateStatusByTicket(ticket, status)
        observer.fireEvent(ticket, status, null)
    }

    /**
     * VfCloudを利用してアップロードします
     */
    private suspend fun uploadOne(force: Boolean, rec: VfUploadStatusDB.Record, canceller: NwUpload.UploadCanceller): Boolean {
        // True only for SUCCESS; ERROR, CANCELLED and FATAL_ERROR all give false, which
        // `emergencyUpload` counts as an error.
        var result = true
        CmLog.debug("VfUploader: Start ${rec.ticket}")

        // ステータスをアップロード中に設定
        setStatusAndFireEvent(rec.ticket, VfUploadStatusDB.Status.UPLOADING)

        // VF-Cloudにアップロード
        when (VfCloud.uploadMovie(force, rec, this, canceller)) {
            VfCloud.UploadResult.SUCCESS -> {
                // 成功
                setStatusAndFireEvent(rec.ticket, VfUploadStatusDB.Status.DONE)

                // 動画をキャッシュに登録します。
                val file = rec.file
                // When the file cannot be cached, an auto-delete file is removed at once, since
                // the record pointing to it is dropped just below.
                if (!AmvCacheManager.putCache(rec.ticket, file, rec.autoDel)) {
                    // キャッシュに登録できなかった場合、
                    // AutoDeleteだったときは削除します
                    if (rec.autoDel) file.safeDelete()
                }

                // DBから消す
                statusDb.removeByTicket(rec.ticket)
            }

            // The record stays in the database as ERROR, so `resetErrorToWaiting` can later return
            // it to WAITING.
            VfCloud.UploadResult.CANCELLED, VfCloud.UploadResult.ERROR -> {
                // エラーキャンセルの場合は、ステータスをエラーに設定
                setStatusAndFireEvent(rec.ticket, VfUploadStatusDB.Status.ERROR)
                result = false
            }

            // The record is removed without a status update, and its listeners are cleared after
            // the final ERROR event so nothing else is sent for that ticket.
            VfCloud.UploadResult.FATAL_ERROR -> {
                // 再トライしても無理な場合は、DBから削除が必要
                statusDb.removeByTicket(rec.ticket)
                observer.fireEvent(rec.ticket, VfUploadStatusDB.Status.ERROR, null)
                observer.clearListener(rec.ticket)
                result = false
            }
        }
        return result
    }

    /**
     * アップロードの開始（停止中のアップロードをWAITINGに遷移させる）
     */
    fun start(ticket: String): Boolean {
        // Unknown tickets give false; known tickets give true even when their state does not allow
        // the move to WAITING.
        val rec = statusDb.getByTicket(ticket)
        if (rec == null)
            return false

        if (rec.isUplodableState()) {
            statusDb.updateStatusByTicket(ticket, VfUploadStatusDB.Status.WAITING)
            observer.fireEvent(ticket, VfUploadStatusDB.Status.WAITING, null)
        }

        return true
    }
    /**
     * Tickets are pushed one by one, so the last one in the collection ends up on top and is
     * uploaded first.
     */
    fun shakeIt(tickets: Collection<String>) {
        synchronized(this) {
            for (ticket in tickets) {
                CmLog.debug("VfUploader: Shaking: $ticket")
                mPrioritizingQueue.push(ticket)
            }

            uploadThread?.kick()
        }
    }
    /**
     * A new ticket is stored as WAITING or INIT according to `autoStart`; an existing one only
     * moves to WAITING when it is uploadable and `autoStart` is set, and any other repeat
     * registration changes nothing.
     */
    fun register(ticket: String, path: File, ownerAccount: String, serverId: String?, autoDel: Boolean, autoStart: Boolean) {
        val rec = statusDb.getByTicket(ticket)
        if (rec == null) {
            val status = if (autoStart) VfUploadStatusDB.Status.WAITING else VfUploadStatusDB.Status.INIT
            statusDb.register(VfUploadStatusDB.Record.createByFile(ticket,
                path, ownerAccount, serverId, autoDel, status, null))
            observer.fireEvent(ticket, status, null)
            CmLog.debug("VfUploader.register: new request registered ($ticket)")
        } else if (rec.isUplodableState() && autoStart) {
            statusDb.updateStatusByTicket(ticket, VfUploadStatusDB.Status.WAITING)
            observer.fireEvent(ticket, VfUploadStatusDB.Status.WAITING, null)
            CmLog.debug("VfUploader.register: update registered request ($ticket)")
        }
    }

    /**
     * One instance is shared across every file of an emergency upload; `set` copies in the latest
     * figures taken from the observer.
     */
    internal class UploadingProgress: VfVideoFileManager.IUploadProgress {
        override var bytesSent = 0L
        override var totalBytesToSend = 0L

        fun set(src: VfVideoFileManager.IUploadProgress) {
            bytesSent = src.bytesSent
            totalBytesToSend = src.totalBytesToSend
        }
    }
    /**
     * `currentFile` points to the shared progress while a file is uploading and is null between
     * files.
     */
    internal class MultiUploadingProgress(override val totalCount: Int): VfVideoFileManager.IMultiUploadingProgress {
        override var currentFile: VfVideoFileManager.IUploadProgress? = null
        override var uploadedCount: Int = 0
        override var errorCount: Int = 0

        fun setCurrentFileProgress(src: VfVideoFileManager.IUploadProgress) {
            currentFile = src
        }
        fun resetCurrentFileProgress() {
            currentFile = null
        }
    }
    /**
     * False while an emergency upload is running.
     */
    val canEmergencyUpload: Boolean get() = !emergency
    /**
     * Stops the worker, then uploads each record with force = true using the given canceller,
     * counting successes and failures in one progress object that is passed to `callback` before,
     * during and after each file. Errors thrown along the way are logged and the progress so far
     * is returned; in every case a new worker is created afterwards if none exists.
     */
    suspend fun emergencyUpload(
        source: Collection<VfUploadStatusDB.Record>,
        canceller: NwUpload.UploadCanceller,
        callback: ((VfVideoFileManager.IMultiUploadingProgress) -> Unit)?)
            : VfVideoFileManager.IMultiUploadResult {
        if (emergency) throw CmException("VfUploader.emergencyUpload called more than twice.")

        return withContext(Dispatchers.Default) {
            emergency = true
            try {
                val currentFileProgress = UploadingProgress()
                val mprogress = MultiUploadingProgress(source.size)
                try {
                    // 自動アップロードと競合しないよう、uploadThreadはさっさと終わらせる。
                    uploadThread?.stopAsync()
                    uploadThread = null
                    mBusy = true

                    // 進捗を知らせる
                    callback?.invoke(mprogress)

                    for (rec in source) {
                        // individual progress observer
                        val s = if (callback != null) {
                            // The listener forwards only UPLOADING events that carry progress,
                            // copying them into the shared object before calling back.
                            observer.addListener(rec.ticket) { _, status, uploadprogress ->
                                if (status == VfUploadStatusDB.Status.UPLOADING && uploadprogress != null) {
                                    // 送信状況を置換
                                    currentFileProgress.set(uploadprogress)

                                    // コールバック
                                    callback.invoke(mprogress)
                                }
                            }
                        } else {
                            null
                        }

                        // 現在処理中の状態を追加
                        mprogress.setCurrentFileProgress(currentFileProgress)

                        // アップロード
                        if (uploadOne(true, rec, canceller)) {
                            mprogress.uploadedCount++
                        } else {
                            mprogress.errorCount++
                        }

                        // 現在処理中の状態を解除
                        mprogress.resetCurrentFileProgress()
                        callback?.invoke(mprogress)

                        // observer解除
                        if (s != null) observer.removeListener(rec.ticket, s)
                        if (canceller.cancelled) {
                            // 残りのファイルはエラーとする
                            mprogress.errorCount = mprogress.totalCount - mprogress.uploadedCount
                            break
                        }
                    }
                } catch (e: Throwable) {
                    CmLog.error(e, "EmergencyUpload: Error")
                } finally {
                    mBusy = false
                }
                mprogress
            } finally {
                emergency = false
                // 止めたアップロードスレッドを作り直す
                if (uploadThread == null) {
                    val localExecutor = executor
                    val newThread = VfUploadThread(localExecutor)
                    newThread.start { executeUpload(it) }
                    uploadThread = newThread
                }
            }
        }
    }
}
