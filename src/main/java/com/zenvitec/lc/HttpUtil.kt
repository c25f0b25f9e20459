/*
 * Sends a JSON string by POST through the shared client and returns the response body text only on
 * status 200. Any other status, or any throwable, gives null.
 */
package com.zenvitec.lc

import com.zenvitec.cm.CmLog
import com.zenvitec.network.NwHttpClient
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object HttpUtil {

    @JvmStatic
    fun postJson(url: String, param: String): String? {
        try {
            val body = param.toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder().url(url).post(body).build()
            // use closes the response whether or not the body is read.
            NwHttpClient.client.newCall(request).execute().use { response ->
                if (response.code == 200) {
                    return response.body?.string()
                }
            }
        } catch (t : Throwable) {
            CmLog.error(t, "HttpUtil.postJson")
        }
        return null
    }
}
