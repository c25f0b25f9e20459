/*
 * Maps tickets to server IDs through a REST server: put registers a pair, getServerId looks one
 * up, deleteByServerId removes entries, and getTicketListByServerId lists the tickets for one
 * server ID. Each suspend function builds an OkHttp request from VfCloud.getServerName() plus a
 * fixed path. It runs the request inside async on Dispatchers.Default and awaits it, then reads
 * the "errorCode" field of the JSON reply through VfCloud.IDMapper.ErrorCode.fromInt. The object
 * holds only constants, so calls share no state and need no order. Every body catches Throwable,
 * so failures come back as false, null or UNKNOWN instead of being thrown.
 */
package com.zenvitec.media.video.network

import com.zenvitec.cm.CmLog
import com.zenvitec.network.NwHttpClient
import com.zenvitec.network.executeAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

//##########################################################################
/**
 * チケットとサーバーIDのマッピングサービス
 */
object VfIdMappingService {
    private const val REST_URL_BASE = "mmjeditor2/2.0/flora/"
    /**
     * One path serves three operations: put POSTs to it, getServerId GETs from it and
     * deleteByServerId sends DELETE to it.
     */
    private const val REST_URL_RES_TICKET = REST_URL_BASE + "ticket"
    /**
     * Only getTicketListByServerId uses this path.
     */
    private const val REST_URL_RES_TICKET_LIST = REST_URL_BASE + "ticketlist"

    /**
     * Media type for the JSON body that put sends.
     */
    private const val TYPE_JSON = "application/json; charset=utf-8"

    /**
     * The result must be an absolute URL, because toHttpUrl throws IllegalArgumentException
     * otherwise; the callers' catch blocks then turn that into a failure result.
     */
    private fun restUrl(res: String): String = VfCloud.getServerName() + res

    @Suppress("unused")
    enum class PublishOption {
        CLOSED,
        OPEN,
    }

    // ========================================================================
    /**
     * サーバーID登録
     */
    suspend fun put(ticket: String, serverId: String): Boolean
        = CoroutineScope(Dispatchers.Default).async {
            // URL building, the network call and JSON parsing all sit inside this try, so any
            // exception from them makes put return false.
            try {
                //### POST IDs
                // URL
                val url = restUrl(REST_URL_RES_TICKET).toHttpUrl()
                // JSON字列
                val reqJson = JSONObject()
                reqJson.put("ticket", ticket)
                reqJson.put("serverId",  serverId)
                // With ticket "T1" and serverId "S1" the body is {"ticket":"T1","serverId":"S1"}.
                val body = reqJson.toString().toRequestBody(TYPE_JSON.toMediaType())
                // リクエスト生成
                val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()
                // use closes the response on every exit, including the early return@async paths
                // inside the block.
                NwHttpClient.client.newCall(request).executeAsync().use { response ->
                    // コード
                    if(response.code != 200) {
                        // An HTTP status other than 200 is logged and reported as false without
                        // reading the body.
                        CmLog.error("IDMapper: put(): server error. (${response.code})")
                        return@async false
                    }
                    // A missing body becomes an empty string, and JSONObject throws on it; the
                    // catch then returns false.
                    val resJsonStr = response.body?.string() ?: ""
                    val resJson = JSONObject(resJsonStr)
                    // getInt throws when "errorCode" is absent or not numeric, which also ends in
                    // the catch and false.
                    val ec = VfCloud.IDMapper.ErrorCode.fromInt(resJson.getInt("errorCode"))
                    when (ec) {
                        VfCloud.IDMapper.ErrorCode.SUCCEEDED -> {
                            //ok
                        }
                        // Because DUPLICATED counts as success, the caller cannot tell a new
                        // registration from an existing one; both return true.
                        VfCloud.IDMapper.ErrorCode.DUPLICATED -> {
                            // すでに登録済みの場合DUPLICATED → OK扱い
                        }
                        else -> {
                            // 予期しないエラー
                            CmLog.debug("IDMapper: getServerId: " + ec + " (ticket=" + ticket+ ")")
                            return@async false
                        }
                    }
                }   // response block
                // Reached once the status is 200 and the errorCode is SUCCEEDED or DUPLICATED;
                // unexpected codes return false above.
                return@async true
            }
            catch(e: Throwable) {
                // Network, parsing and URL errors all end here.
                CmLog.error(e, "IDMapper: put: error")
                return@async false
            }
        }.await()

    /**
     * サーバーID取得
     */
    suspend fun getServerId(ticket: String): VfCloud.IDMapper.ServerIdResult
        = CoroutineScope(Dispatchers.Default).async {
            // The result carries a server ID only when the server answers SUCCEEDED; on every
            // other path the ID is null.
            try {
                //### GET
                // URL
                val url = restUrl(REST_URL_RES_TICKET).toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("ticket", ticket)
                    .build()
                // リクエスト生成
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                NwHttpClient.client.newCall(request).executeAsync().use { response ->
                    if (response.code != 200) {
                        // Unlike put, a status other than 200 is not logged; it is mapped straight
                        // to UNKNOWN.
                        val ec = VfCloud.IDMapper.ErrorCode.UNKNOWN
                        return@async VfCloud.IDMapper.ServerIdResult(null, ec)
                    }
                    val resJsonStr = response.body?.string() ?: ""
                    val resJson = JSONObject(resJsonStr)
                    val ec = VfCloud.IDMapper.ErrorCode.fromInt(resJson.getInt("errorCode"))
                    when (ec) {
                        VfCloud.IDMapper.ErrorCode.SUCCEEDED -> {
                            //ok
                            return@async VfCloud.IDMapper.ServerIdResult(resJson.getString("serverId"), ec)
                        }
                        else -> {
                            // 予期しないエラー
                            CmLog.debug("IDMapper: getServerId: " + ec + " (ticket=" + ticket + ")")
                            // The server's own error code is passed through, so callers see the
                            // actual code, not UNKNOWN.
                            return@async VfCloud.IDMapper.ServerIdResult(null, ec)
                        }
                    } // when
                } // response
            }
            catch(e: Throwable) {
                CmLog.error(e, "IDMapper: getServerId: error")
                // Exceptions are reported as UNKNOWN, the same code used for statuses other than
                // 200.
                return@async VfCloud.IDMapper.ServerIdResult(null, VfCloud.IDMapper.ErrorCode.UNKNOWN)
            }
        }.await()


    /**
     * サーバーID削除
     */
    suspend fun deleteByServerId(serverId: String): Boolean
        = CoroutineScope(Dispatchers.Default).async {
            // Only a 200 status with SUCCEEDED returns true; every other path ends at the final
            // return false.
            try {
                //### DELETE IDs
                // URL
                val url = restUrl(REST_URL_RES_TICKET).toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("serverId", serverId)
                    .build()
                // リクエスト生成
                val request = Request.Builder()
                    .url(url)
                    .delete()
                    .build()
                NwHttpClient.client.newCall(request).executeAsync().use { response ->
                    // コード
                    if (response.code != 200) {
                        // A status other than 200 returns false without logging.
                        return@async false
                    }
                    val resJsonStr = response.body?.string() ?: ""
                    val resJson = JSONObject(resJsonStr)
                    val ec = VfCloud.IDMapper.ErrorCode.fromInt(resJson.getInt("errorCode"))
                    when (ec) {
                        VfCloud.IDMapper.ErrorCode.SUCCEEDED -> {
                            //ok
                            return@async true
                        }
                        else -> {
                            // 予期しないエラー
                            CmLog.debug("IDMapper: getServerId: " + ec + " (serverId=" + serverId + ")")
                        }
                    } // when
                }   // response
            }
            catch(e: Throwable) {
                // After logging, control falls through to the shared return false below.
                CmLog.error(e, "IDMapper: deleteByServerId: error")
            }
            // Reached after a code other than SUCCEEDED or after an exception.
            return@async false
        }.await()

    /**
     * サーバーIDに対応するチケットID列挙
     */
    suspend fun getTicketListByServerId(serverId: String): List<String>?
        = CoroutineScope(Dispatchers.Default).async {
            // A null result covers server errors, exceptions and an empty ticket list, so this
            // function never returns an empty list.
            try {
                //### GET
                // URL
                val url = restUrl(REST_URL_RES_TICKET_LIST).toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("serverId", serverId)
                    .build()
                // リクエスト生成
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                NwHttpClient.client.newCall(request).executeAsync().use { response ->
                    // コード
                    if (response.code != 200) {
                        CmLog.error("IDMapper: getTicketListByServerId(): server error. (${response.code})")
                        return@async null
                    }
                    val resJsonStr = response.body?.string() ?: ""
                    val resJson = JSONObject(resJsonStr)
                    val ec = VfCloud.IDMapper.ErrorCode.fromInt(resJson.getInt("errorCode"))
                    when (ec) {
                        VfCloud.IDMapper.ErrorCode.SUCCEEDED -> {
                            //ok
                            val tickets = resJson.getJSONArray("tickets")
                            // An empty array returns null, not an empty list.
                            if (tickets.length() == 0) {
                                return@async null
                            } else {
                                val ticketList = ArrayList<String> (tickets.length())
                                for (i in 0..<tickets.length()) {
                                    // tickets[i] calls JSONArray.get, which returns the raw
                                    // element, so entries may be numbers or nested objects as well
                                    // as strings.
                                    val ticket = tickets[i]
                                    // Only String entries are kept and the rest are dropped
                                    // silently; for example ["a", 5, "b"] gives [a, b].
                                    when (ticket) {
                                        is String -> ticketList.add(ticket)
                                        else -> {}
                                    }
                                }
                                // If filtering removed every entry, for example [5], the result is
                                // null, as for an empty array.
                                return@async if(ticketList.size == 0) null else ticketList
                            }
                        }
                        else -> {
                            // 予期しないエラー
                            CmLog.debug("IDMapper: getTicketListByServerId: " + ec + " (serverId=" + serverId + ")")
                            return@async null
                        }
                    } //when
                }   // response
            }
            catch(e: Throwable) {
                CmLog.error(e, "IDMapper: getTicketListByServerId: error")
                // Exceptions give null, the same value as an empty list, so callers cannot tell
                // the two apart.
                return@async null
            }
    }.await()
}   // VfIdMappingService object
