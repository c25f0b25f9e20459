/*
 * Keeps one shared manager for the app's video files. It owns the VfUploader, and its status DB is
 * read through that uploader. It collects video tickets from the attached document by walking the
 * document's models, then starts auto-upload for them. It finds a playback source: a local file
 * from the status DB, or a cloud playback URL found by mapping a ticket to a server id. It also
 * registers new files under random UUID tickets, reads and writes media settings, wipes local
 * state on logout, and keeps the offline table and status DB in step. Call startup before
 * uploader-dependent calls, and attachDocument before any ticket collection on the current
 * document.
 */
package com.zenvitec.media.video

import android.graphics.Bitmap
import android.net.Uri

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.df.controller.IModelVisitor
import com.zenvitec.df.model.IModel
import com.zenvitec.lib.utils.utAssert
import com.zenvitec.media.video.compat.MfDirectionHandler
import com.zenvitec.media.video.compat.MfKarma
import com.zenvitec.media.video.compat.MfVideoModelVisitorContext
import com.zenvitec.media.video.network.VfCloud
import com.zenvitec.media.video.network.haunted.MediaFilesSettings
import com.zenvitec.media.video.network.salvation.NwUserInfoUpdater
import com.zenvitec.media.video.uploader.VfOfflineTable
import com.zenvitec.media.video.uploader.VfUploadStatusDB
import com.zenvitec.media.video.uploader.VfUploader
import com.zenvitec.nt.NtDocument
import com.zenvitec.nt.NtFactoryMaps
import com.zenvitec.un.video.UnVideoUnit
import com.zenvitec.video.AmvCacheManager

import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The constructor is private, so the only instance is the eagerly built sInstance in the
 * companion.
 */
class VfVideoFileManager private constructor(){
    companion object {
        const val CURSED_BY_MEDIAFILES = false
        const val VFM_STORAGE_ROOT_NAME = ".vfms"

        /**
         * The instance is built once, when the class is first used; instance, sharedInstance and
         * getInstance all return this same object.
         */
        internal val sInstance: VfVideoFileManager = VfVideoFileManager()
        val instance: VfVideoFileManager
            /**
             * Renaming the getter to sharedInstance for Java stops it clashing with the static
             * getInstance function, which would otherwise have the same JVM signature.
             */
            @JvmName("sharedInstance") get() = sInstance
        @JvmStatic
        fun getInstance(): VfVideoFileManager = sInstance

        @JvmStatic
        fun startup() {
            // open keeps an existing uploader, so a second startup call does not replace it.
            sInstance.open()
        }

        @JvmStatic
        fun shutdown() {
            // close suspends, so shutdown launches it in GlobalScope and returns before the
            // uploader is terminated; callers cannot wait for it to finish.
            GlobalScope.launch {
                sInstance.close()
            }
        }
    }

    /**
     * A weak reference keeps the manager from holding a document in memory, so currentDocument can
     * read null after the document is collected, even without detachDocument.
     */
    private var mCurrentDocument: WeakReference<NtDocument>? = null
    private var currentDocument: NtDocument?
        get() {
            return mCurrentDocument?.get()
        }
        set(v) {
            // Assigning null drops the reference instead of wrapping null.
            mCurrentDocument = if (v != null) WeakReference(v) else null
        }
    var uploader: VfUploader? = null
        private set

    /**
     * This is read from the uploader every time, so it is null whenever the manager is closed, and
     * every statusDb user then quietly does nothing.
     */
    private val statusDb: VfUploadStatusDB?
        get() {
            return uploader?.statusDb
        }

    private var legacyDirectionHandler: MfDirectionHandler? = null
        set(v) {
            // The previous handler is disposed before it is replaced, so assigning null in
            // detachDocument disposes the current one.
            field?.dispose()
            field = v
        }

    private var idMap: MfKarma? = null

    //**************************************************************************
    // life-cycle
    //**************************************************************************
    private fun open() {
        if (uploader == null) {
            CmLog.debug("VfUploader.opening...")
            uploader = VfUploader().apply {
                initialize()
            }
        }
        // This is logged on every open, including when an uploader already existed.
        CmLog.debug("VfUploader.opened.")
    }

    suspend fun close() {
        uploader?.terminate()
        // Clearing the field after terminate lets a later open build a fresh uploader.
        uploader = null
        CmLog.debug("VfVideoFileManager.closed")
    }

    //**************************************************************************
    // autoupload
    //**************************************************************************
    /**
     * 自分のドキュメントでMovie Unitがあるものを収集する
     */
    private val videoUnitVisitor =
        IModelVisitor { model, context ->
            val modelType = model?.modelType
            if (modelType != null && context != null) {
                // Only models typed "$video" are handed on with the context; other model types add
                // no tickets.
                if (modelType == "\$video") {
                    // Movieがあるもの
                    UnVideoUnit.visitModelForVideoFileManager(model, context)
                }
            }
        }

    fun attachDocument(document: NtDocument, rootModel: IModel) {
        currentDocument = document

        // Tickets for auto-upload are read through the attached document's own model manager root.
        updateOnAutoUploadMode()
    }

    fun detachDocument(document: NtDocument) {
        // Only the attached document clears state; detaching any other document changes nothing.
        if (document == currentDocument) {
            legacyDirectionHandler = null
            idMap = null

            currentDocument = null
        }
    }

    private fun getTicketsInCurrentDocument(): HashSet<String> {
        // With no document or no root model, a null root reaches getTicketsInDocument and gives an
        // empty set.
        val rootModel = currentDocument?.modelManager?.rootModel

        return getTicketsInDocument(rootModel)
    }

    private fun getTicketsInDocument(rootModel: IModel?): HashSet<String> {
        // The context pairs the video visitor with the CollectTicket command and gathers tickets
        // while the traverser visits each attachment model.
        val context = MfVideoModelVisitorContext(
            videoUnitVisitor,
            MfVideoModelVisitorContext.VisitorCommand.CollectTicket
        )

        // A null root skips the traversal, so the context's empty ticket set is returned.
        rootModel?.let {
            val traverser = NtFactoryMaps.createAttachmentsModelTraverser()
            traverser.traverse(rootModel, context)
        }

        // Returning a HashSet merges a ticket that appears in several units into one entry.
        return context.tickets
    }

    private fun updateOnAutoUploadMode() {
        // With no uploader open, auto-upload does nothing.
        uploader?.let { u ->
            val setting = getSettingInfo()

            // Without a document the collaboration flag is false; checkAutoUpload decides from the
            // settings whether auto-upload applies.
            if (setting.checkAutoUpload(currentDocument?.isCollabo ?: false)) {
                val ticketsInCurrentDocument = getTicketsInCurrentDocument()
                // Each ticket is started one at a time on the uploader.
                ticketsInCurrentDocument.forEach { ticket ->
                    u.start(ticket)
                }
            }
        }
    }

    //**************************************************************************
    // Playback
    //**************************************************************************
    /**
     * 再生するためのパスもしくは URI を取得する。
     * [useLocal] が true の場合はローカルファイルを優先する。
     *
     * localFile: File, url: String
     */
    suspend fun getPathForPlayback(ticket: String?, useLocal: Boolean, documentModel: IModel?): Any? {
        // A local file wins only when the ticket has a record in the status DB; otherwise the
        // cloud path below is used.
        if (useLocal) {
            // VFM Uploaderに登録されていたらローカルPathを返す。
            val pathLocal = ticket?.let { statusDb?.getByTicket(it) }?.file
            @Suppress("SENSELESS_COMPARISON")
            if (pathLocal != null) {
                return pathLocal
            }
        }

        // When the cloud is not available the result is null, even if useLocal was false.
        if (!VfCloud.isAvailable()) {
            return null
        }

        // The session is refreshed before the server-id lookup and the clip-info request.
        VfCloud.updateSession()

        // The result is either a File from the status DB or a String URL, which is why the return
        // type is Any?.
        return getUriOfTicket(ticket, documentModel)
    }

    private suspend fun getUriOfTicket(ticket: String?, documentModel: IModel?): String? {
        // A null ticket returns null before any network call.
        val result = VfCloud.IDMapper.getServerId(ticket ?: return null)
        if (result.serverId.isNullOrEmpty()) {
            if (result.error == VfCloud.IDMapper.ErrorCode.FORBIDDEN) {
                // 本来であればここでNeedModalToRetryにしたいところだが、
                // UnVideoUnit::runをReentrantにしたことによりここにも到達する
                // パターンができているため、非同期アクセスになってしまい、失敗する。
                // エラーはログだけ出してuriはnullにする。
            }
            // A missing or empty server id gives null for every error code, including FORBIDDEN.
            return null
        }

        val clipInfo = VfCloud.getClipInfo(result.serverId)
        // An empty playback_url becomes null, so callers test a single case.
        return stringOrNull(clipInfo?.playback_url)
    }

    //**************************************************************************
    // upload
    //**************************************************************************
    fun movieUpload(ticket: String) {
        // The upload runs fire-and-forget in GlobalScope; its result is only logged.
        GlobalScope.launch {
            val result = com.zenvitec.media.video.dialog.MfProgressDialog.uploadByTicket(ticket)
            CmLog.debug("uploadByTicket:result = " + result)
        }
    }

    fun onSyncButton() {
        val setting = getSettingInfo()
        // Sync runs only when the setting allows it and the cloud is available for this edition.
        if (!setting.uploadSynchronizeApp)
            return

        if (!VfEditionDef.isCloudAvailable())
            return;

        val ticketsInCurrentDocument = getTicketsInCurrentDocument()
        // An empty ticket set skips shakeIt.
        if (ticketsInCurrentDocument.size > 0) {
            uploader?.shakeIt(ticketsInCurrentDocument)
        }
    }

    enum class ForegroundUploadResult {
        OK,
        CANCELED,
        ERROR_BUT_IGNORED,   // There is error but continue.
        FATAL_ERROR,

    }

    fun uploadBeforeLogout(): ForegroundUploadResult {
        // runBlocking below holds the calling thread until the logout upload finishes, so the
        // method asserts it is not on the UI thread.
        utAssert(!CmTaskManager.getInstance().isUIThread())

        val result = runBlocking {
            com.zenvitec.media.video.dialog.MfProgressDialog.uploadOnLogout()
        }

        CmLog.debug("uploadOnLogout:result = " + result)
        return result
    }

    //**************************************************************************
    // upload status
    //**************************************************************************
    // サーバーへのアップロードや移動、保存などを求められているかどうか
    // bodyModel のセーブが必須となる。
    fun needsToUpload(ticket: String): Boolean {
        // An unknown ticket, or no uploader, counts as not needing upload.
        val record = statusDb?.getByTicket(ticket) ?: return false
        return VfUploadStatusDB.needsToUploadStatus(record.status)
    }

    //**************************************************************************
    // ticket
    //**************************************************************************
    private fun createTicket(): String {
        // Each call gives a fresh random UUID string, so tickets do not repeat.
        return UUID.randomUUID().toString()
    }

    //**************************************************************************
    // Registry
    //**************************************************************************
    fun registerMediaFile(resource: File, autoDelete: Boolean): String {
        val setting = getSettingInfo()

        // A new ticket is made on every call, so the same file registered twice gets two tickets.
        val ticket = createTicket()

        val isCollabo = currentDocument?.isCollabo ?: false
        // Auto-reserve follows the auto-upload setting for the current document's collaboration
        // state.
        val isAutoReserve = setting.checkAutoUpload(isCollabo)

        // With no uploader the file is not registered, but the new ticket is still returned.
        uploader?.register(
            ticket, resource, VfCloud.getOwnerAccount(), null,
            autoDelete, isAutoReserve
        )

        return ticket
    }

    suspend fun createTicketForServerId(serverId: String?): String? {
        // A null server id returns null without touching the network.
        serverId ?: return null
        VfCloud.updateSession()

        // An existing mapping is reused, so one server id keeps a single ticket.
        val registered = VfCloud.IDMapper.getRegisteredTicketForServerId(serverId)
        if (registered != null)
            return registered

        val ticket = createTicket()
        val result = VfCloud.IDMapper.registerTicketWithServerId(ticket, serverId)
        // If registration fails, the new ticket is dropped and null is returned.
        if (!result)
            return null

        return ticket
    }

    //**************************************************************************
    // Utility
    //**************************************************************************
    private fun stringOrNull(str: String?): String? {
        if (str.isNullOrEmpty())
            return null

        return str
    }

    //**************************************************************************
    // Local Storage
    //**************************************************************************
    private fun getAlbumStorageFolderPath(): File
    {
        // This builds the ".vfms" path under the private data directory without creating it.
        return File(CmUtils.getPrivateDataDirectory(), VFM_STORAGE_ROOT_NAME)
    }

    fun getAlbumStorageFolder(): File
    {
        val storage = getAlbumStorageFolderPath()

        if (!storage.exists()) {
            // mkdir creates only the final folder, not any missing parents.
            storage.mkdir()
        }

        return storage
    }

    private fun cleanVideoStorageFolder() {
        // Any throwable is logged and swallowed, so logout cleanup goes on to the next steps.
        try {
            val folder = getAlbumStorageFolderPath()

            if (folder.exists()) {
                folder.deleteRecursively()
            }
        } catch (t: Throwable) {
            CmLog.error(t, "CleanVideoStorageFolder error.")
        }
    }

    //**************************************************************************
    // Server
    //**************************************************************************
    fun getServerName(): String {
        // A configured server name wins; otherwise restHost is used, and "" is returned when both
        // are null.
        var server: String? = MediaFilesSettings.getInstance().getServerName()
        if (server.isNullOrEmpty()) {
            server = CsCloudServiceContext.getInstance().restHost
        }

        return server ?: ""
    }

    //**************************************************************************
    // Preference
    //**************************************************************************
    fun getSettingInfo(): VfSettingInfo {
        val setting = MediaFilesSettings.getInstance()
        // Only the first media server entry, index 0, is used; if there is none, default settings
        // are built.
        var info = setting.getMediaServerAt(0)
        if (info == null)
            info = VfSettingInfo()

        // An empty server name is filled from the cloud service's restHost before the info is
        // returned.
        if (info.serverName.isEmpty()) {
            val service = CsCloudServiceContext.getInstance()
            if (service != null) {
                info.serverName = service.restHost
            }
        }

        return info
    }

    fun setSettingInfo(value: VfSettingInfo) {
        // The settings are saved before any upload work starts, so the calls below see the new
        // values.
        MediaFilesSettings.getInstance().updateInfo(value)
        if (value.uploadOnIdle) {
            updateOnAutoUploadMode()
            // Unless uploads are limited to shared items, every record in INIT status is moved to
            // WAITING.
            if (!value.uploadOnIdleShareOnly) {
                uploader?.statusDb?.let { db ->
                    db.changeStatus(
                        VfUploadStatusDB.Status.WAITING,
                        listOf(VfUploadStatusDB.Status.INIT.intValue).toTypedArray()
                    )
                }
            }
        }
    }

    //**************************************************************************
    // API for UI
    //**************************************************************************
    suspend fun getServerCoInfo(): VfCoInfo {
        return VfCloud.getServerCoInfo()
    }

    suspend fun getImageFromTicket(serverId: String?): Bitmap? {
        return VfCloud.getPosterFrame(serverId)
    }

    //**************************************************************************
    // API for UI
    //**************************************************************************
    suspend fun getServerClipCount(userId: String?): Long {
        return VfCloud.getClipCount(userId)
    }

    //**************************************************************************
    // API for UI
    //**************************************************************************
    suspend fun getServerClipList(
        userId: String?,
        offset: Long,
        count: Int,
        filter: String?,
        order: MediaFilesOrder,
        direction: MediaFilesOrderDir
    ): List<VfClipInfo> {
        // A null user id returns an empty list without calling the cloud.
        return VfCloud.getClipList(userId ?: return emptyList(), offset, count, filter, order, direction)
    }

    //**************************************************************************
    // API for UI
    //**************************************************************************
    suspend fun deleteServerClip(serverId: String?) {
        VfCloud.deleteClip(serverId)
    }

    enum class MediaFilesOrder(val string : String, val id: Int) {
        TIMESTAMP("timestamp",0),   // shot date
        REGISTDATE("registdate",1), // registration date
        DURATION("duration",2),     // Duration
        SIZE("size",3),             // file size
        TITLE("title",4),           // Title
        COMMENT("comment",5),       // Comment
        INDEX("index",6);           // Index

        companion object {
            fun fromInt(v: Int): MediaFilesOrder? {
                // An unknown id, for example 9, falls back to TIMESTAMP.
                return values().firstOrNull { it.id == v } ?: TIMESTAMP
            }
        }
    }

    enum class MediaFilesOrderDir(val string : String, val id: Int) {
        ASCENDING("ASC",0),
        DESCENDING("DESC",1);

        companion object {
            fun fromInt(v: Int): MediaFilesOrderDir? {
                // An unknown id, for example 5, falls back to ASCENDING.
                return values().firstOrNull { it.id == v } ?: ASCENDING
            }
        }
    }

    //**************************************************************************
    // MediaFiles SignOut
    //**************************************************************************
    @Throws(InterruptedException::class)
    fun cleanOnLogout() {
        // The block below runs under runBlocking, so calling this on the UI thread is asserted
        // against.
        utAssert(!CmTaskManager.getInstance().isUIThread())

        // MediaFilesサインアウト
        runBlocking {
            // close comes first so the uploader is stopped before its storage folder and status DB
            // file are deleted, and open comes last to build a new uploader on the cleared state.
            close()
            cleanVideoStorageFolder()

            VfUploadStatusDB.deleteDbFile()
            AmvCacheManager.clearAllCache()

            NwUserInfoUpdater.reset()
            open()
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Offline Mode
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Offline モードで表示させるために、ステータスDBに登録する。すでにある場合は何もしない。
     */
    suspend fun registerOfflineModeNote(driveId : String?, documentId : String?, rootModel : IModel?) {
        // Tickets come from the given root model, not from the attached document.
        updateOfflineModeInfoAsync(rootModel, driveId, documentId, getTicketsInDocument(rootModel))
    }

    /**
     * Offline Modeの動画一覧から消す
     */
    suspend fun unregisterOfflineModeNote(driveId : String?, documentId : String?) {
        // An empty ticket set means every ticket recorded for that document drops out of the
        // offline table.
        updateOfflineModeInfoAsync(null, driveId, documentId, HashSet<String>())
    }

    /**
     * 非同期実行で、Offline Modeの情報を最新状態に更新する
     */
    private suspend fun updateOfflineModeInfoAsync(
        rootModel : IModel?, driveId : String?, documentId : String?, tickets : HashSet<String>)
    {
        // Without an offline table or a status DB, nothing is updated.
        val instance = VfOfflineTable.instance ?: return
        val db = statusDb ?: return

        // offlinetableについて
        val removed = instance.updateTicketsInDocument(driveId ?: return, documentId ?: return, tickets)
        if (removed.size > 0) {
            // 不要なもののうちダウンロード済みのものはステータスDBから削除
            val records = db.getByTickets((removed.toTypedArray()))
            for (ex_rec in records) {
                // Only DONE records are removed; records in any other status stay in the status
                // DB.
                if (ex_rec.status == VfUploadStatusDB.Status.DONE) {
                    db.removeByTicket(ex_rec.ticket)
                    // The observer's listener for the removed ticket is cleared as well.
                    uploader?.observer?.clearListener(ex_rec.ticket)
                    CmLog.debug("VfOfflineTable: " + ex_rec.ticket + " has been removed from StatusDB.")
                }
            }
        }

        // ステータスDBについて
        for (ticket in tickets) {
            val ex_rec = db.getByTicket(ticket)
            // Only tickets with no status record are looked at for registration.
            if (ex_rec == null) {
                // useLocal false forces the cloud lookup, so the result is a String URL or null,
                // never a File.
                val playbackUri = getPathForPlayback(ticket, false, rootModel) as String?
                if (!playbackUri.isNullOrEmpty()) {
                    val uri = Uri.parse(playbackUri)
                    if (uri != null) {
                        // VfOfflineTable内にはあるのにstatusDBに登録されていない場合
                        val cacheFile = AmvCacheManager.getCache(uri, ticket)
                        try {
                            val cached = cacheFile.getFileAsync()
                            // A record is added only when a cached file already exists; nothing is
                            // downloaded just to register it.
                            if (cached != null) {
                                // DONEステータスで登録
                                db.register(
                                    VfUploadStatusDB.Record.createByFile(
                                        ticket,
                                        cached,
                                        VfCloud.getOwnerAccount(),
                                        null,
                                        true,
                                        VfUploadStatusDB.Status.DONE,
                                        null
                                    )
                                )
                                CmLog.debug("VfOfflineTable: " + ticket + " has been appended to StatusDB in downloaded-status.")
                            }
                        }
                        catch (throwable: Throwable) {
                            CmLog.error(throwable, "VfVideoFileManager.UpdateOfflineModeInfo")
                        }
                        finally {
                            // release runs in finally, so the cache handle is freed even when
                            // getFileAsync throws.
                            cacheFile.release()
                        }
                    }
                }
            }
        }
    }

    interface IUploadProgress {
        val bytesSent: Long
        val totalBytesToSend: Long
        val percent : Int
            get() {
                // A total of zero or less gives 0 and avoids dividing by zero; 512 of 2048 bytes
                // gives 25.0, which is 25, and 1 of 3 gives 33.3, which rounds to 33.
                if (totalBytesToSend > 0) {
                    return (100.0f * bytesSent / totalBytesToSend).roundToInt()
                }
                else {
                    return 0
                }
            }
    }

    interface IMultiUploadResult {
        val totalCount : Int
        val uploadedCount : Int
        val errorCount : Int
        val processedCount : Int
            get() {
                // Processed counts both successes and errors.
                return uploadedCount + errorCount
            }
        val isSucceeded : Boolean
            get() {
                // Success needs every file uploaded; with a total of 0 and 0 uploaded it is true.
                return uploadedCount == totalCount
            }
        val isFinished : Boolean
            get() {
                // For example, with 5 in total, 3 uploaded and 2 errors, the run is finished but
                // not succeeded.
                return totalCount == processedCount
            }
    }

    interface IMultiUploadingProgress : IMultiUploadResult {
        /**
         * This holds the byte progress of the single file in flight and is nullable.
         */
        val currentFile : IUploadProgress?
    }
}
