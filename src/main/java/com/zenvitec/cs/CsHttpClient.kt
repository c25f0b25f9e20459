/*
 * Builds OkHttp requests for a cloud REST service and runs them synchronously, wrapping the status
 * and body in an HttpClientResponseBean. The public entry points build a URI from
 * CsCloudServiceContext's restHost, a base path and a command. They then hand a request factory to
 * internalSendRequest, which turns any Throwable into a null result. The createRequest overloads
 * choose the verb and the body (a JSON string, a prebuilt RequestBody or an url-encoded form) and
 * attach the same five identifying headers. The private sendRequestWithURL asserts it is off the
 * UI thread and returns the body either as a string or as the path of a temp file.
 */
package com.zenvitec.cs

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.network.NwHttpClient
import com.zenvitec.sd.SdUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * MMJ Cloud Service用のHTTPクライアントクラス
 *
 * [使用手順]
 * 1. sendRequestXX を呼び出し結果をもらう
 * 2. 結果でHTTPステータスなどを確認する
 */
class CsHttpClient(val timeout: Int) {
    companion object {
        /**
         * Sent as the X-DM-AppVersion header on every request built here, while USER_AGENT below
         * becomes the User-Agent header.
         */
        private const val DM_APP_VERSION = "MMJDmCloudService/2.0"
        private const val USER_AGENT = "MMJCmCloudService/1.0"
        val logger = UtLog("CS")
        /**
         * Gates debugLog only; errorLog and the logger.debug calls are not affected by it.
         */
        private val DEBUG_LOG_ENABLED = true
    }
    /**
     * 30000 is above the 5000 threshold in the client getter, so the default instance uses
     * NwHttpClient.mediumTimeoutClient.
     */
    constructor(): this(30000)

    /**
     * Takes a lambda so the message string, which may include a whole JSON body, is built only
     * when debug logging is enabled.
     */
    private fun debugLog(lazyMessage: () -> String) {
        if (!DEBUG_LOG_ENABLED) return
        CmLog.debug("[CsHttpClient] " + lazyMessage())
    }

    private fun errorLog(msg: String) {
        CmLog.error("[CsHttpClient] " + msg)
    }

    @JvmOverloads
    fun sendRequestWithCommand(contextRoot: String, command: String, method: CsHttpClientMethod,
                               param: String?, bodyAsFile: Boolean = false): HttpClientResponseBean? {
        // A malformed URI string throws URISyntaxException, which is logged here and reported to
        // the caller as the same null that network failures produce.
        try {
            val context = CsCloudServiceContext.getInstance()
            // Plain string concatenation adds no separators, so contextRoot and command must bring
            // their own slashes, for example "/api" + "/users".
            val uri = URI(context.restHost + contextRoot + command)
            return sendRequestWithURL(uri, method, param, bodyAsFile)
        } catch (e: URISyntaxException) {
            logger.stackTrace(e)
        }
        return null
    }

    /**
     * Sends the pairs as a form body; createRequest accepts only POST for this path, so any other
     * method returns null without sending anything.
     */
    fun sendRequestWithCommand(contextRoot: String, command: String, method: CsHttpClientMethod,
                               paramDic: ArrayList<NameValuePair>): HttpClientResponseBean? {
        try {
            val context = CsCloudServiceContext.getInstance()
            val uri = URI(context.restHost + contextRoot + command)
            return sendRequestWithParamDic(uri,method, paramDic)
        } catch (e: URISyntaxException) {
            logger.stackTrace(e)
        }
        return null
    }
    
    @JvmOverloads
    fun sendRequestWithCommand(command: String, method: CsHttpClientMethod, param: String?,
                               bodyAsFile: Boolean = false): HttpClientResponseBean? {
        // Fills in restBasePath as the context root, so a call with command "/x" targets restHost
        // + restBasePath + "/x".
        val contextRoot = CsCloudServiceContext.getInstance().restBasePath
        return sendRequestWithCommand(contextRoot, command, method, param, bodyAsFile)
    }

    /**
     *  マルチパートフォームデータをPOSTする専用のメソッド。
     */
    fun sendRequestWithMultipartFromData(command: String, method: CsHttpClientMethod, reqBody: RequestBody): HttpClientResponseBean? {
        try {
            val context = CsCloudServiceContext.getInstance()
            val uri = URI(context.restHost + context.restBasePath + command)
            return sendRequestWithBody(uri, method, reqBody)
        } catch (e: URISyntaxException) {
            logger.stackTrace(e)
        }
        return null
    }

    @Throws(UnsupportedEncodingException::class)
    private fun createRequest(m: CsHttpClientMethod, uri: URI, param: String?, reqBody: RequestBody?): Request? {
        // toHttpUrlOrNull gives null for URIs that are not http or https, and that null propagates
        // out as a null response.
        val httpUrl = uri.toHttpUrlOrNull() ?: return null
        val builder = Request.Builder()
                .url(httpUrl)
        when (m) {
            CsHttpClientMethod.GET -> {
                builder.get()
                debugLog { "S: GET $httpUrl" }
            }

            CsHttpClientMethod.POST -> {
                when {
                    // A prebuilt body takes precedence, so param is ignored whenever reqBody is
                    // non-null.
                    reqBody != null -> { // マルチパートフォームデータ
                        builder.post(reqBody)
                    }
                    // A POST with neither a body nor a param is refused here, before any network
                    // call is made.
                    param == null -> { // POST エラー
                        return null
                    }
                    else -> {
                        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull() ?: return null
                        builder.post(param.toRequestBody(mediaType))
                        debugLog { "S: POST json $httpUrl\n $param" }
                    }
                }
            }

            // PUT requires a JSON string in the same way as POST; a null param yields a null
            // request.
            CsHttpClientMethod.PUT -> {
                if (param == null) {
                    return null
                }
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull() ?: return null
                builder.put(param.toRequestBody(mediaType))
                debugLog { "S: PUT json $httpUrl\n $param" }
            }

            CsHttpClientMethod.DELETE -> {
                builder.delete()
                debugLog { "S: DELETE $httpUrl" }
            }

            else -> {
            }
        }
        // The headers are added for every branch, including the empty else branch, where the
        // builder keeps OkHttp's default GET method.
        val context = CsCloudServiceContext.getInstance()
        builder.addHeader("User-Agent", USER_AGENT)
        builder.addHeader("X-DM-AppVersion", DM_APP_VERSION)
        builder.addHeader("X-DM-Locale", context.locale)
        builder.addHeader("X-DM-ProductName", context.productName)
        builder.addHeader("X-DM-ProductVersion", context.productVersion)
        return builder.build()
    }

    @Throws(UnsupportedEncodingException::class)
    private fun createRequest(m: CsHttpClientMethod, uri: URI, paramDic: ArrayList<NameValuePair>): Request? {
        val url = uri.toHttpUrlOrNull() ?: return null
        val builder = Request.Builder().url(url)
        when (m) {
            CsHttpClientMethod.POST ->{
                val formBuilder = FormBody.Builder()
                // addEncoded expects names and values that are already percent-encoded; they are
                // not encoded again, so raw reserved characters pass through unchanged.
                paramDic.forEach { param ->
                    formBuilder.addEncoded(param.name, param.value)
                }
                builder.post(formBuilder.build())
                // 共通ヘッダの付加
                val context = CsCloudServiceContext.getInstance()
                return builder.addHeader("User-Agent", USER_AGENT)
                        .addHeader("X-DM-AppVersion", DM_APP_VERSION)
                        .addHeader("X-DM-Locale", context.locale)
                        .addHeader("X-DM-ProductName", context.productName)
                        .addHeader("X-DM-ProductVersion", context.productVersion)
                        .build()
            }
            else -> {
                return null
            }
        }
    }

    /**
     * Takes a factory so that exceptions thrown while building the request, such as
     * UnsupportedEncodingException, are caught by the same handler as failures during the call.
     */
    private fun internalSendRequest(requestFactory: () -> Request?, bodyAsFile: Boolean): HttpClientResponseBean? {
        return try {
            val request = requestFactory() ?: return null
            sendRequestWithURL(request, bodyAsFile)
        } catch (e: Throwable) {
            logger.stackTrace(e)
            null
        }
    }

    @JvmOverloads
    fun sendRequestWithURL(uri: URI, method: CsHttpClientMethod, param: String?,
                           bodyAsFile: Boolean = false): HttpClientResponseBean? {
        return internalSendRequest(
            requestFactory = { createRequest(method, uri, param, null) },
            bodyAsFile = bodyAsFile
        )
    }

    /**
     *  マルチパートフォームデータをPOSTする専用のメソッド。
     */
    fun sendRequestWithBody(uri: URI, method: CsHttpClientMethod, reqBody: RequestBody): HttpClientResponseBean? {
        return internalSendRequest(
            requestFactory = { createRequest(method, uri, null, reqBody) },
            bodyAsFile = false
        )
    }

    fun sendRequestWithParamDic(uri: URI, method: CsHttpClientMethod, paramDic: ArrayList<NameValuePair>): HttpClientResponseBean? {
        return internalSendRequest(
            requestFactory = { createRequest(method, uri, paramDic) },
            bodyAsFile = false
        )
    }

    /**
     * The configured timeout only selects between two shared clients and is not applied itself:
     * 5000 uses the short-timeout client, while 5001 uses the medium one.
     */
    val client: OkHttpClient
        get() {
            if (timeout <= 5000) {
                return NwHttpClient.shortTimeoutClient
            } else {
                return NwHttpClient.mediumTimeoutClient
            }
        }

    @Throws(IOException::class)
    private fun sendRequestWithURL(req: Request, bodyAsFile: Boolean): HttpClientResponseBean? {
        // Blocking execute() must not run on the UI thread; this is only an assertion through the
        // logger, and the call proceeds afterward.
        logger.assert(!CmTaskManager.getInstance().isUIThread,
            "CsHttpClient.sendRequestWithURL must be called in sub-thread.")
        val client = this.client
        // use closes the response, and with it the connection, on every return path inside the
        // block.
        client.newCall(req).execute().use { res ->
            debugLog { "R: ${req.method} ${req.url}\n status=${res.code}, message=${res.message}" }
            if (bodyAsFile) {//ファイルでBodyを戻す指定のとき
                var output: File? = null
                var loaded = false
                res.body?.byteStream().use { `is` ->
                    output = File.createTempFile("mmj.cs.httpclient.", ".tmp", SdUtils.getTempDir())
                    FileOutputStream(output!!).use { fos ->
                        if (`is` != null) {
                            `is`.copyTo(fos) //save file
                            loaded = true
                        }
                    }
                }

                // With no body stream, the partly created file is removed and status 0 is returned
                // instead of the real HTTP code.
                if (!loaded) {
                    output?.delete()
                    logger.debug("not loaded")
                    return HttpClientResponseBean(null, 0)
                }

                logger.debug("" + res.code + ", path=" + output?.path)
                val pathStr = output?.path
                // The caller receives only the path and becomes responsible for reading and
                // deleting the temp file.
                return HttpClientResponseBean(null, res.code, pathStr)
            } else {
                // string() reads the whole body into memory; a response with no body gives null
                // data alongside the status code.
                val datastr = res.body?.use {  body ->
                    body.string()
                }
                logger.debug("" + res.code)
                return HttpClientResponseBean(datastr, res.code)
            }
        }//try-with-resources で auto-close
    }

    /**
     * Cookies live in the shared NwHttpClient, so clearing them affects every CsHttpClient
     * instance, not only this one.
     */
    @Synchronized
    fun clearSession() {
        NwHttpClient.clearCookie()
    }

}
