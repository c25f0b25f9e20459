/*
 * Provides the app's cloud video operations, each gated on edition and network availability, with
 * neutral fallbacks (null, empty list, zero or default) when the cloud cannot be used. The
 * companion object wraps server calls, tracks the logged-in user through NwUserInfoUpdater, and
 * drives uploadMovie, the main upload path. That path checks connectivity, cancellation and
 * session ownership in order, then reserves or reuses a server item ID and maps the record's
 * ticket to it. It then uploads the file through NwUpload and polls the server until the item
 * appears. IDMapper is the ticket-to-server-ID table, backed by VfIdMappingService, that links
 * these steps.
 */
package com.zenvitec.media.video.network

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils
import com.zenvitec.media.video.VfCabinetUserInfo
import com.zenvitec.media.video.VfClipInfo
import com.zenvitec.media.video.VfCoInfo
import com.zenvitec.media.video.VfEditionDef
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.haunted.MediaFilesUtils
import com.zenvitec.media.video.network.salvation.NwServerAccessor
import com.zenvitec.media.video.network.salvation.NwUserInfoUpdater
import com.zenvitec.media.video.uploader.VfUploadStatusDB
import com.zenvitec.media.video.uploader.VfUploader
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Holds no instance state; all behaviour lives in the companion object and in IDMapper.
 */
class VfCloud {
    /**
     * Three-way result of getConnectivity, used to decide whether uploads may run without force.
     */
    enum class Connectivity {
        WIFI,
        MOBILE,
        NONE
    }

    /**
     * アップロードの成功/失敗
     */
    enum class UploadResult {
        /**
         * アップロード成功。
         */
        SUCCESS,
        /**
         * アップロード失敗（リトライ不可能なエラー）。
         */
        FATAL_ERROR,
        /**
         * アップロード失敗（リトライ可能なエラー）。
         */
        ERROR,
        /**
         * アップロード中断。
         */
        CANCELLED,
    }

    companion object {
        /**
         * Every server-facing method below checks this first and returns its fallback value when
         * it is false.
         */
        fun isAvailable(): Boolean {
            return VfEditionDef.isCloudAvailable() && LbInAppPurchaseUtils.isNetworkAvailable()
        }

        /**
         * 現在のネットワーク接続状態を判別します。
         *
         * @return ネットワーク接続状態
         */
        fun getConnectivity(): Connectivity {
            // Relies on the single active network as reported by
            // ConnectivityManager.activeNetworkInfo.
            val connectivityManager =
                CmUtils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // A network that is still connecting counts as connected, so an upload may start
            // before the link is fully up.
            return if (networkInfo == null || !networkInfo.isConnectedOrConnecting) {
                Connectivity.NONE
            } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                Connectivity.WIFI
            } else {
                Connectivity.MOBILE
            }
        }

        /*
            接続状態とモバイル通信の利用設定に基づきアップロード可能かどうか判別します。
             */
        private fun getAllowsUpload(): Boolean {
            val connectivity: Connectivity = getConnectivity()
            // For example, on a mobile network with allowCellularAccess false this returns false,
            // and uploadMovie then returns ERROR unless force is set.
            return when (connectivity) {
                Connectivity.WIFI -> true
                Connectivity.MOBILE -> VfVideoFileManager.getInstance().getSettingInfo().allowCellularAccess
                Connectivity.NONE -> false
            }
        }

        /**
         * サーバー名を返します。
         */
        fun getServerName(): String {
            return VfVideoFileManager.getInstance().getServerName()
        }

        /**
         * Each read goes back to NwUserInfoUpdater's cache; nothing is stored here and no network
         * request is made.
         */
        private val cachedCabinetUserInfo: VfCabinetUserInfo?
            get() = NwUserInfoUpdater.getCachedUserInfo()

        /**
         * This is the suspending lookup used by updateSession, while getOwnerAccount reads only
         * the cache.
         */
        private suspend fun getCabinetUserInfo(): VfCabinetUserInfo? {
            return NwUserInfoUpdater.getUserInfo(true)
        }

        /**
         * ログイン中ユーザーのUserIDを取得します。
         * @return ログイン中ユーザーのUserID。ログインしていない場合は空文字列。
         */
        fun getOwnerAccount(): String {
            // Never suspends, so it can return an empty ID even when a session refresh would
            // succeed.
            val userInfo = cachedCabinetUserInfo
            return userInfo?.userId ?: ""
        }

        /**
         * ログイン状態を更新します。
         */
        suspend fun updateSession(): VfCabinetUserInfo? {
            return getCabinetUserInfo()
        }

        /**
         * チケットに対するサーバーアイテムIDを事前に発行（予約）しておく。
         *
         * @param ticket チケット(clipId)
         * @return サーバーIDを返す。nullの場合失敗
         */
        private suspend fun reserveServerId(ticket: String): String? {
            if (!isAvailable()) {
                return null
            }

            // A ticket that already has a mapped server ID reuses it, so retried uploads of the
            // same ticket do not reserve a second item.
            val serverIdResult = IDMapper.getServerId(ticket)
            if (serverIdResult.serverId != null && serverIdResult.serverId.isNotEmpty()) {
                return serverIdResult.serverId
            }

            val serverName = getServerName()
            // An empty answer from the server is treated as a failed reservation and becomes null.
            val serverId = NwServerAccessor.reserveServerId(serverName)
            if (serverId.isNotEmpty()) {
                return serverId
            }
            return null
        }

        /**
         * サーバーでの使用ディスク容量と使用ディスク容量制限値の情報を取得します。
         * @return サーバーでの使用ディスク容量情報。失敗時は既定値の VfCoInfo を返します。
         */
        suspend fun getServerCoInfo(): VfCoInfo {
            if (isAvailable()) {
                // A null answer from the accessor falls through to a default VfCoInfo, so callers
                // never receive null.
                val coInfo = NwServerAccessor.getServerCoInfo(null)
                if (coInfo != null) {
                    return coInfo
                }
            }
            return VfCoInfo()
        }

        /**
         * アップロード可能かチェックしつつ動画のアップロード先を取得します。
         * @param serverId サーバーアイテムID
         * @return アップロード可能な場合はURLを、不可能な場合はnullを返す。
         */
        suspend fun getUploadPoint(serverId: String?): String? {
            if (!isAvailable()) {
                return null
            }
            // A null serverId returns null before any network call is made.
            return NwServerAccessor.getUploadPoint(serverId ?: return null)
        }

        /**
         * サーバー上のクリップを削除します。
         *
         * @param serverId サーバーアイテムID
         */
        suspend fun deleteClip(serverId: String?) {
            if (isAvailable()) {
                serverId ?: return
                // The local ticket mapping is removed only after the server delete call returns.
                // When the cloud is unavailable, both the server item and the mapping are left in
                // place.
                NwServerAccessor.deleteClip(serverId)
                VfIdMappingService.deleteByServerId(serverId)
            }
        }

        /**
         * 指定範囲内のクリップ情報を取得します。
         * @param userId ユーザーID
         * @param offset 取得開始番目( 0-origin )
         * @param count 取得要求数
         * @param captionText 動画の表題フィルタ
         * @return クリップ情報の配列。利用できない場合は空の配列が返ります。
         */
        suspend fun getClipList(
            userId: String,
            offset: Long,
            count: Int,
            captionText: String?,
            orderby: VfVideoFileManager.MediaFilesOrder,
            orderDir: VfVideoFileManager.MediaFilesOrderDir
        ): List<VfClipInfo> {
            if (isAvailable()) {
                return NwServerAccessor.getClipList(userId, offset, count, captionText, orderby, orderDir)
            }
            return emptyList<VfClipInfo>()
        }

        /**
         * サーバーアイテムIDを指定しクリップ情報を取得します。
         * @param serverId サーバーアイテムID
         * @return クリップ情報。利用できない場合は null
         */
        suspend fun getClipInfo(serverId: String?): VfClipInfo? {
            if (isAvailable()) {
                return NwServerAccessor.getClipInfo(serverId ?: return null)
            }
            return null
        }

        /**
         * サーバーのクリップ数を取得します。
         * @param userId ユーザーID
         * @return クリップ数
         */
        suspend fun getClipCount(userId: String?): Long {
            // Both a null userId and an unavailable cloud yield 0, so callers cannot tell these
            // cases from an empty account.
            if (userId != null && isAvailable()) {
                return NwServerAccessor.getClipCount(userId)
            }
            return 0
        }

        /**
         * サーバーアイテムIDを指定しサーバーフォルダ内の動画ポスターフレーム画像を取得します。
         * @param serverId サーバーアイテムID
         * @return  ポスターフレーム
         */
        suspend fun getPosterFrame(serverId: String?): Bitmap? {
            if (isAvailable()) {
                return NwServerAccessor.getPosterFrame(serverId ?: return null)
            }
            return null
        }

        /**
         * 動画ファイルアップロード内部処理で利用
         *
         * チケットで指定されたサーバーアイテムが存在するかをチェックする。
         * 存在しない場合、2秒ごと、10回チェックを繰り返す。
         * 動画ファイルアップロード後、サーバーに反映されているかを確認する為に利用する。
         *
         * @param ticket チケット
         * @param canceller キャンセル判定用オブジェクト
         * @param retryCount リトライ回数。デフォルトは10回
         * @return 存在する場合は true
         */
        private suspend fun validateServerItemEx(ticket: String, canceller: NwUpload.UploadCanceller, retryCount: Int = 10): Boolean {
            // Traced with retryCount 10, the item is fetched at most 10 times, and each failed
            // fetch, including the tenth, is followed by a 2-second delay. The worst case is
            // therefore about 20 seconds before false is returned.
            CmLog.info("VfCloud.ValidateServerItemEx: enter")

            val idMappingResult = IDMapper.getServerId(ticket)
            // Without a mapped server ID there is nothing to poll, so verification fails
            // immediately.
            if (idMappingResult.serverId == null || idMappingResult.serverId.isEmpty()) {
                CmLog.error("VfCloud.ValidateServerItemEx: no ticket on IDMapper")
                return false
            }

            // A retryCount below 1 fails without querying the server at all.
            if (1 > retryCount) {
                CmLog.error("VfCloud.ValidateServerItemEx: not verified in $retryCount times trial.")
                return false
            }

            val serverId = idMappingResult.serverId
            var currentTrialCount = 1
            var clipInfo = getClipInfo(serverId)
            while (clipInfo == null || !clipInfo.existInServer()) {
                CmLog.info("VfCloud.ValidateServerItemEx: error ($currentTrialCount times).")

                // The delay comes before the cancellation check, so a cancel is noticed up to 2
                // seconds late.
                delay(2000)

                if (canceller.cancelled) {
                    CmLog.info("VfCloud.ValidateServerItemEx: cancelled after $currentTrialCount times trial.")
                    // Breaking here leaves clipInfo in its failed state, so the method returns
                    // false.
                    break
                }

                if (currentTrialCount == retryCount) {
                    break
                } else {
                    currentTrialCount++
                    clipInfo = getClipInfo(serverId)
                }
            }
            // The condition is checked again because the loop can also end through either break,
            // not only on success.
            return if (clipInfo != null && clipInfo.existInServer()) {
                CmLog.info("VfCloud.ValidateServerItemEx: verified after $currentTrialCount times trial.")
                true
            } else {
                CmLog.error("VfCloud.ValidateServerItemEx: not verified in $retryCount times trial.")
                false
            }
        }

        /**
         * 動画ファイルをアップロードします。
         *
         * @param force true の場合、接続状態によるアップロード可否の判定を行わない
         * @param rec アップロード要求レコード
         * @param uploader アップロード処理を呼び出す uploader
         * @param canceller このアップロード要求のキャンセル判定を行うオブジェクト
         * @return アップロード結果
         */
        suspend fun uploadMovie(force: Boolean, rec: VfUploadStatusDB.Record, uploader: VfUploader, canceller: NwUpload.UploadCanceller): UploadResult {
            // force bypasses only the connectivity and cellular check; an unavailable cloud still
            // returns ERROR, a retryable result.
            if (!isAvailable() || !(force || getAllowsUpload())) {
                return UploadResult.ERROR
            }

            // Cancellation is checked between each costly stage, so a cancelled request stops
            // before its next network step.
            if (canceller.cancelled) {
                CmLog.error("VfCloud.uploadMovie: cancelled (1)")
                return UploadResult.CANCELLED
            }

            val statusDB = uploader.statusDb

            // 「ログイン中のユーザーID」と「アップロード要求のユーザーID」が一致することの確認
            val userInfo: VfCabinetUserInfo = updateSession() ?: return UploadResult.ERROR
            // A missing session returns the retryable ERROR, but a session for a different user
            // returns FATAL_ERROR, so the record is not retried under the wrong account.
            if (rec.ownerAccount != userInfo.userId) {
                CmLog.error("VfCloud.uploadMovie: fatal error (1)")
                return UploadResult.FATAL_ERROR
            }

            if (canceller.cancelled) {
                CmLog.error("VfCloud.uploadMovie: cancelled (2)")
                return UploadResult.CANCELLED
            }

            // After either branch, rec.serverId is non-null and the ticket is mapped to it. The
            // later non-null assertions rely on this.
            if (rec.serverId == null || rec.serverId!!.isEmpty()) {
                // サーバーIDが存在しない → 新規にサーバーIDを発行（予約）する
                if (!ensureReserveServerId(rec, statusDB)) {
                    CmLog.error("VfCloud.uploadMovie: ensureReserveServerId: error.")
                    return UploadResult.ERROR
                }
            } else {
                // サーバーIDが存在した場合、サーバーID→チケットの対応を更新する
                if (!IDMapper.registerTicketWithServerId(rec.ticket, rec.serverId!!)) {
                    // A record that already carries a server ID is mapped again, restoring the
                    // ticket mapping if it was lost earlier.
                    CmLog.error("VfCloud.uploadMovie: registerTicketWithServerId: error.")
                    return UploadResult.ERROR
                }

                // 予約済みのサーバーIDで既に動画が登録済みかどうかをチェック
                val clipInfo = getClipInfo(rec.serverId)
                // An item already on the server counts as success without uploading again or
                // running the verification poll.
                if (clipInfo != null && clipInfo.existInServer()) {
                    // 既に登録済みなので、ここでは "成功" を返す
                    CmLog.error("VfCloud.uploadMovie: the item exists already")
                    return UploadResult.SUCCESS
                }
            }

            if (canceller.cancelled) {
                CmLog.error("VfCloud.uploadMovie: cancelled (3)")
                return UploadResult.CANCELLED
            }

            // 動画の情報を取得します
            val file: File = rec.file
            // A file whose media information cannot be read returns FATAL_ERROR, since retrying
            // would read the same file.
            val movieInfo = getMovieInfo(file.absolutePath)
            if (movieInfo == null) {
                CmLog.error("VfCloud.uploadMovie: fatal error (2)")
                return UploadResult.FATAL_ERROR
            }

            // 進捗状況は uploader に登録された observer へ通知する
            val funcies = uploader.observer.get(rec.ticket)

            // A new NwUpload is created for each call; the lambda below forwards each progress
            // value to the observer with status UPLOADING.
            val upload = NwUpload()
            val extraInfo = getExtraInfo(file)
            val uploadResult = upload.uploadMovie(
                file,
                rec.serverId!!,
                extraInfo.title,
                extraInfo.comment,
                extraInfo.timestamp,
                movieInfo,
                canceller
            ) {
                // When no observer is registered for the ticket, progress is simply not reported.
                funcies?.invoke(rec.ticket, VfUploadStatusDB.Status.UPLOADING, it)
            }

            // Any non-success result from NwUpload, including CANCELLED, is returned unchanged.
            if (uploadResult != UploadResult.SUCCESS) {
                return uploadResult
            }
            CmLog.error("VfCloud.uploadMovie: upload succeeded.")

            // A finished transfer counts as success only once the server lists the item; otherwise
            // ERROR is returned so the upload can be retried.
            val verifyResult = validateServerItemEx(rec.ticket, canceller)
            if (!verifyResult) {
                CmLog.error("VfCloud.uploadMovie: upload:succeeded / validate:error ... what's happened?")
                return UploadResult.ERROR
            }

            return uploadResult
        }

        /**
         * Metadata strings sent along with the upload as title, comment and timestamp.
         */
        data class ExtraInfo(var title: String, var comment: String, var timestamp: String)

        /**
         * The title is the file's last-modified time formatted in the default locale. The comment
         * names the product and its version. The timestamp is the creation time to the
         * millisecond.
         */
        private fun getExtraInfo(file: File): ExtraInfo {
            val lastModified: Long = file.lastModified()

            val titleFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            val title: String = titleFormatter.format(lastModified)
            val comment = "from ${CsCloudServiceContext.getInstance().productName} ${CsCloudServiceContext.getInstance().productVersion}"

            var creationTime: Long = 0

            /**
             * Creation time is read through java.nio.file, which needs API level 26 (O) or higher;
             * older devices skip straight to the fallback.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val attributes: BasicFileAttributes =
                        Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                    creationTime = attributes.creationTime().toMillis()
                } catch (e: Throwable) {
                    CmLog.error(e, "createFileInfo:readAttributes error")
                }
            }
            /**
             * A zero creation time is treated as unavailable.
             */
            if (0L == creationTime) {
                // 作成日時が取得できなかった場合は lastModifiedTime を代替使用する
                creationTime = lastModified
            }
            val timestampFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault())
            val timestamp: String = timestampFormatter.format(creationTime)
            return ExtraInfo(title, comment, timestamp)
        }

        /**
         * A null result makes uploadMovie return FATAL_ERROR.
         */
        private fun getMovieInfo(filePath: String?): MediaFilesUtils.MovieInfo? {
            return MediaFilesUtils.generateInfoFromLocalMedia(filePath)
        }

        /**
         * Reserves a server ID only when the record has none. It stores the ID in both the record
         * and the database, then registers the ticket mapping in every case, and the result is
         * that registration's outcome.
         */
        private suspend fun ensureReserveServerId(rec: VfUploadStatusDB.Record, db: VfUploadStatusDB): Boolean {
            if (rec.serverId == null || rec.serverId!!.isEmpty()) {
                if (!isAvailable()) {
                    return false
                } else {
                    val serverId = reserveServerId(rec.ticket)
                    if (serverId == null || serverId.isEmpty()) {
                        return false
                    }
                    rec.serverId = serverId
                    // The database is updated before the mapping is registered. If registration
                    // then fails, the next uploadMovie attempt finds the server ID on the record
                    // and takes the re-register branch instead of reserving again.
                    db.updateServerIdByTicket(rec.ticket, serverId)
                }
            }
            return IDMapper.registerTicketWithServerId(rec.ticket, rec.serverId!!)
        }
    }

    /**
     * A thin layer over VfIdMappingService that links upload tickets with server item IDs.
     */
    object IDMapper {
        suspend fun getRegisteredTicketForServerId(serverId: String): String? {
            val tickets = VfIdMappingService.getTicketListByServerId(serverId)
            // When several tickets share one server ID, only the first is returned; a null or
            // empty list gives null.
            return if (tickets.isNullOrEmpty()) null else tickets[0]
        }

        suspend fun registerTicketWithServerId(ticket: String, serverId: String): Boolean {
            return VfIdMappingService.put(ticket, serverId)
        }

        /**
         * Callers treat a null or empty serverId as no mapping, whatever the error code says.
         */
        data class ServerIdResult(val serverId: String?, val error: ErrorCode)

        enum class ErrorCode(val code: Int) {
            SUCCEEDED(0),
            DUPLICATED(401),
            FORBIDDEN(402),
            NOT_FOUND(403),
            UNKNOWN(-1);

            companion object {
                fun fromInt(v: Int): ErrorCode {
                    // Finds the code by linear search, so fromInt(402) gives FORBIDDEN and an
                    // unlisted value such as 500 gives UNKNOWN.
                    return ErrorCode.values().firstOrNull { v == it.code } ?: ErrorCode.UNKNOWN
                }
            }
        }

        /**
         * Used both to reuse a reservation in reserveServerId and to find the ID to poll in
         * validateServerItemEx.
         */
        suspend fun getServerId(ticket: String): ServerIdResult {
            return VfIdMappingService.getServerId(ticket)
        }
    }
}
