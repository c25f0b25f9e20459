/*
 * Wraps a set of server REST commands as suspend functions that return parsed results. Each public
 * call goes through internalPostCommand, which builds the URL with makeFloraCommandUrl and a
 * multipart form body. The body holds the signed-in user's fields from setAuthData, plus optional
 * serverId and option parts. A per-call lambda then turns a successful response into a value. Any
 * failure is logged and becomes null, which the public methods map to null, 0, an empty string, an
 * empty list or false.
 */
package com.zenvitec.media.video.network.salvation

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.zenvitec.cm.CmLog
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.media.video.VfClipInfo
import com.zenvitec.media.video.VfCoInfo
import com.zenvitec.media.video.VfVideoFileManager
import com.zenvitec.media.video.network.hasValue
import com.zenvitec.media.video.network.safeGetLong
import com.zenvitec.media.video.network.safeGetString
import com.zenvitec.network.NwHttpClient
import com.zenvitec.network.executeAsync
import com.zenvitec.noteanytime.ModelInfo

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import org.json.JSONArray
import org.json.JSONObject

object NwServerAccessor {

    object FieldName {
        const val LONGIN_USER = "loginUser"
        const val LONGIN_COMPANY = "loginCompany"
        const val PASSWORD = "password"
        const val LONGINED_QWD = "loginedQwd"
        const val USER_ID = "userId"
        const val COMPANYID = "companyId"
        const val PRODUCT_NAME = "productName"
        const val PRODUCT_VERSION = "productVersion"
        const val ROOT_SERVER = "rootServer"
        const val ACCESS_TOKEN = "accessToken"
        const val REFRESH_TOKEN = "refreshToken"
        const val LOCALDEVICEID = "localDeviceId"

        const val SERVER_ID = "serverId"
        const val JSON_OPTION = "option"
    }

    object RestType {
        const val MOVIE = "type=MOVIE"
    }

    /**
     * Path segment placed between the server root and the command name in every request URL.
     */
    private val FLORA_REST = "flora/api/v1/"

    object RestCmd {
        const val GETCOINFO = "getcoinfo"
        const val GETCLIPCOUNT = "getclipcount"
        const val GETCLIPINFO = "getclipinfo"
        const val GETCLIPLIST = "getlist"
        const val GETPOSTERFRAME = "getposterframe"
        const val GETSERVERSTATUS = "getserverstatus"
        const val GETUPLOADPOINT = "getuploadpoint"
        const val RESERVE = "reserve"
        const val DELETECLIP = "deleteclip"
        const val EXPORTCLIPINFO = "exportclipinfo"
    }

    // Falls back to the configured server and defaults to https:// when no scheme is given.
    private fun makeFloraCommandUrl(cmd: String, serverName: String?, option: String?): String {
        // A null or empty serverName means the server name from the video file manager's settings
        // is used.
        val serverUrl = if (serverName.isNullOrEmpty()) VfVideoFileManager.getInstance().getSettingInfo().serverName else serverName
        val formatedServerUrl: String = when {
            serverUrl.startsWith("http://") || serverUrl.startsWith("https://") -> serverUrl
            else -> String.format("https://%s/", serverUrl)
        }.let {
            when (it.endsWith("/")) {
                true -> it
                else -> "$it/"
            }
        }
        val result: String = when (option.isNullOrEmpty()) {
            true -> "${formatedServerUrl}${FLORA_REST}${cmd}2"
            else -> "${formatedServerUrl}${FLORA_REST}${cmd}2?${option}"
        }
        return result
    }

    /**
     * Adds credential form parts and returns true. It returns false before adding anything if the
     * user info or any of loginName, coLoginId, userId or companyId is null. Password and
     * loginedQwd are added only when hasValue lets them through, and any thrown error is logged
     * and yields false.
     */
    private suspend fun setAuthData(bodyBuilder: MultipartBody.Builder): Boolean {
        try {
            val userInfo = NwUserInfoUpdater.getUserInfo() ?: return false
            val loginName = userInfo.loginName ?: return false
            val coLoginId = userInfo.coLoginId ?: return false
            val userId = userInfo.userId ?: return false
            val companyId = userInfo.companyId ?: return false

            with(bodyBuilder) {
                addFormDataPart("loginUser", loginName)
                addFormDataPart("loginCompany", coLoginId)
                userInfo.loginedPassword?.hasValue { addFormDataPart("password", it) }
                userInfo.loginedQwd?.hasValue { addFormDataPart("loginedQwd", it) }
                addFormDataPart("userId", userId)
                addFormDataPart("companyId", companyId)
                addFormDataPart("productName", "Android-Share-G-ClassRoom")
                addFormDataPart("productVersion", ModelInfo.getProductVersionToMinor())
                addFormDataPart("rootServer", CsCloudServiceContext.getInstance().rootServer)
            }
            return true
        } catch(e: Throwable) {
            CmLog.error(e)
            return false
        }
    }

    private fun bodyToString(req: Request): String {
        return req.body?.let {
            val buffer = Buffer()
            it.writeTo(buffer)
            buffer.readUtf8()
        } ?: "<empty body>"
    }

    /**
     * Runs the request on Dispatchers.Default and returns fnResult's value only for a successful
     * HTTP status. A non-success status, or any exception from URL building, the call or fnResult
     * itself, is logged and returns null.
     */
    private suspend fun <T> internalPostCommand(
            cmd: String, serverName: String?, serverId: String? = null, option: String? = null, json: String? = null,
            fnResult: (Response) -> T?): T? {
        return withContext(Dispatchers.Default) {
            try {
                val url = makeFloraCommandUrl(cmd, serverName, option)
                val client = NwHttpClient.client
                // A fresh random boundary is used for each request body.
                val bodyBuilder = MultipartBody.Builder(UUID.randomUUID().toString()).setType(MultipartBody.FORM)
                // The Boolean result is not checked, so the request is still sent when no
                // credential parts were added.
                setAuthData(bodyBuilder)
                serverId?.let { bodyBuilder.addFormDataPart("serverId", it) }
                json?.let { bodyBuilder.addFormDataPart("option", it) }

                val req = Request.Builder()
                        .url(url)
                        .post(bodyBuilder.build())
                        .build()
                CmLog.debug("NwServerAccess:request(${cmd}): serverId=$serverId")

                // The response is closed by use when this block exits, so fnResult must read the
                // body inside it.
                client.newCall(req).executeAsync().use {
                    if (it.isSuccessful) {
                        return@withContext fnResult(it)
                    } else {
                        CmLog.error("NwServerAccess: server error.\n  url=${url}\n  code=${it.code}\n  message=${it.message}")
                        return@withContext null
                    }
                }
            } catch (e: Throwable) {
                CmLog.error(e, cmd)
                return@withContext null
            }
        }
    }

    /**
     * Reads the whole body as text and parses it as a JSON object. Text that is not a JSON object
     * throws inside fnResult, so internalPostCommand returns null.
     */
    private suspend fun postCommand(cmd: String, serverName: String?, serverId: String? = null, option: String? = null, json: String? = null): JSONObject? {
        return internalPostCommand(cmd, serverName, serverId, option, json) {
            it.body?.use {
                it.string().hasValue {
                    CmLog.debug("NwServerAccess: server response (${cmd})\n=====\n${it}\n=====")
                    JSONObject(it)
                }
            }
        }
    }

    suspend fun getServerCoInfo(serverName: String? = null): VfCoInfo? {
        val jsonObject = postCommand(RestCmd.GETCOINFO, serverName)
        return when (jsonObject) {
            null -> null
            else -> VfCoInfo(jsonObject)
        }
    }

    /**
     * Returns 0 both when the request fails and when the response has no count. A caller cannot
     * tell these apart.
     */
    suspend fun getClipCount(userId: String, serverName: String? = null): Long {
        val option = "fu=${userId}&${RestType.MOVIE}"
        val jsonObject = postCommand(RestCmd.GETCLIPCOUNT, serverName, option = option)
        return when (jsonObject) {
            null -> 0L
            else -> jsonObject.safeGetLong("count", 0L)
        }
    }

    suspend fun getClipInfo(serverId: String, serverName: String? = null): VfClipInfo? {
        val jsonObject = postCommand(RestCmd.GETCLIPINFO, serverName, serverId = serverId)
        return when (jsonObject) {
            null -> null
            else -> VfClipInfo(jsonObject)
        }
    }

    /**
     * Builds the query from paging and sort values, with filter inserted unencoded and left out
     * entirely when null. For example, offset 20, count 10 and no filter give
     * "off=20&c=10&order=...&dir=...&fu=<userId>&type=MOVIE".
     */
    suspend fun getClipList(userId: String, offset: Long, count: Int, filter: String?, order: VfVideoFileManager.MediaFilesOrder, direction: VfVideoFileManager.MediaFilesOrderDir, serverName: String? = null): List<VfClipInfo> {
        val option: String =
                when (filter) {
                    null -> "off=${offset}&c=${count}&order=${order.string}&dir=${direction.string}&fu=${userId}&${RestType.MOVIE}"
                    else -> "off=${offset}&c=${count}&order=${order.string}&dir=${direction.string}&filter=${filter}&fu=${userId}&${RestType.MOVIE}"
                }
        val result = ArrayList<VfClipInfo>()
        // The response must be a JSON array. Elements are converted outside internalPostCommand's
        // try block, so a non-object element makes getJSONObject throw to the caller instead of
        // returning an empty list.
        internalPostCommand(RestCmd.GETCLIPLIST, serverName, option = option) {
            it.body?.use {
                it.string().hasValue {
                    JSONArray(it)
                }
            }
        }?.let { jsonArray ->
            if (jsonArray.length() > 0) {
                (0 until jsonArray.length()).forEach { index ->
                    val jsonObject = jsonArray.getJSONObject(index)
                    result.add(VfClipInfo(jsonObject))
                }
            }
        }
        CmLog.debug("NwServerAccess.getClipList: count=${result.size}")
        return result
    }

    /**
     * Reads the whole body into memory. BitmapFactory returns null for bytes it cannot decode, and
     * that null passes straight through.
     */
    suspend fun getPosterFrame(serverId: String, serverName: String? = null): Bitmap? {
        return internalPostCommand(RestCmd.GETPOSTERFRAME, serverName, serverId = serverId) {
            it.body?.use {
                val data = it.bytes()
                BitmapFactory.decodeByteArray(data, 0, data.size)
            }
        }
    }

    data class VfServerStatus(val currentStatus: String, val maxFileSizeInMB: Long) {
        /**
         * Exact, case-sensitive match against "busy"; any other status text counts as not busy.
         */
        fun isBusy() = currentStatus == "busy"
    }

    suspend fun getServerStatus(serverName: String? = null): VfServerStatus? {
        val jsonObject = postCommand(RestCmd.GETSERVERSTATUS, serverName)
        return when (jsonObject) {
            null -> null
            else -> VfServerStatus(
                currentStatus = jsonObject.safeGetString("current_status"),
                maxFileSizeInMB = jsonObject.safeGetLong("max_filesize_mb"))
        }
    }

    suspend fun getUploadPoint(serverId: String, serverName: String? = null): String {
        // Passed positionally, so serverId fills the serverId part and the movie type filter
        // becomes the URL query string.
        val jsonObject = postCommand(RestCmd.GETUPLOADPOINT, serverName, serverId, RestType.MOVIE)
        return when (jsonObject) {
            null -> ""
            else -> jsonObject.safeGetString("upload_url")
        }
    }

    /**
     * Returns the response's "ticket" field, or an empty string when the request fails.
     */
    suspend fun reserveServerId(serverName: String? = null): String {
        val jsonObject = postCommand(RestCmd.RESERVE, serverName)
        return when (jsonObject) {
            null -> ""
            else -> jsonObject.safeGetString("ticket")
        }
    }

    /**
     * True for any successful HTTP status without reading the body; false on error status or
     * exception.
     */
    suspend fun deleteClip(serverId: String, serverName: String? = null): Boolean =
            (internalPostCommand(RestCmd.DELETECLIP, serverName, serverId) {
                true
            }) ?: false

    /**
     * Same contract as deleteClip: success depends only on the HTTP status.
     */
    suspend fun exportClip(serverId: String, serverName: String? = null): Boolean=
            (internalPostCommand(RestCmd.EXPORTCLIPINFO, serverName, serverId) {
                true
            }) ?: false
}
