/*
 * Sends HTTP requests to a cloud service and returns a status code, a body map and a cancel flag.
 * The target URL is either the context's home directory plus a command path, or the context's
 * maintenance-text URL. Each request goes through createRequest, which adds the common headers,
 * and then sendRequest. sendRequest builds the method-specific request, runs it on an OkHttp
 * client with a cookie store shared by all instances, and streams the response into a temp file.
 * Results travel back through instance fields (status, mime type, body file, loaded flag), so each
 * caller reads them right after sendRequest returns, and one instance serves one request at a
 * time.
 */
package com.zenvitec.sd.cs

import android.os.Build
import com.zenvitec.cm.CmJson
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.network.NwConnectionTimeout
import com.zenvitec.network.NwCookieJar
import com.zenvitec.network.NwHttpClient
import com.zenvitec.network.execute
import com.zenvitec.sd.SdUtils
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

open class SdHttpClient(private val m_context: SdCloudServiceContext) {

    /**
     * Returns null when the home directory is missing or empty, or when an exception escapes the
     * request; otherwise it returns a response object, even when nothing was loaded.
     */
    fun sendRequestWithCommand(command: String, method: String, params: Map<String, Any?>?): HttpClientResponse? {
        return sendRequestWithCommandCore(command, method, params)
    }

    /**
     * Each read of this property performs a fresh GET of the maintenance URL over the network.
     */
    val maintenanceText: HttpClientResponse?
        get() {
            return this.getMaintenanceTextCore()
        }

    private fun sendRequestWithCommandCore(command: String, method: String, params: Map<String, Any?>?): HttpClientResponse? {
        var responseBody: Map<String, Any?>? = null

        try {
            val homeDir = m_context.homeDir

            if (homeDir == null || homeDir.isEmpty()) return null

            // The URL is a plain concatenation with no separator added, so homeDir "…/api/" and
            // command "items" give "…/api/items".
            val urlString = homeDir + command

            val builder = this.createRequest()

            // Force network access if noCache is true.
            if (mNocache) builder.cacheControl(CacheControl.FORCE_NETWORK)

            // Uses the public timeout property, whereas the maintenance request always passes 30.
            var vLoaded: Boolean = this.sendRequest(builder, urlString, method, params, timeout)

            if (vLoaded) {
                if (mResponseBodyFile != null) {

                    // Matches on "type/subtype" without parameters, so a server sending
                    // "application/json; charset=utf-8" still takes the JSON branch.
                    when (mResponseMimeType) {
                        "application/json" -> try {
                            val vResponseBodyJson = JSONObject(SdUtils.readFileAsString(mResponseBodyFile))
                            responseBody = CmJson.createMapFromJson(vResponseBodyJson)
                            // The temp file is deleted only after the JSON parses; the parsed map
                            // is what the caller receives.
                            mResponseBodyFile!!.delete()

                            debugLog { "sendRequestWithCommand() received json ... \n $responseBody" }
                        }
                        catch (e: JSONException) {
                            responseBody = null

                            errorLog("sendRequestWithCommand() parsing json error\n" + e.message)
                        }

                        "text/html" -> {
                            // An HTML body counts as a failure, so the caller gets a status of 0.
                            responseBody = null

                            mResponseBodyFile!!.delete()

                            debugLog {
                                "received html body ... it's something wrong."
                            }
                        }

                        else -> {
                            // Any other type, including "" when the server sent no content type,
                            // hands the temp file itself to the caller. The file is not deleted
                            // here, so the caller owns it.
                            responseBody = HashMap()

                            responseBody.put("responseBodyFile", mResponseBodyFile!!)
                            responseBody.put("responseMimeType", mResponseMimeType ?: "")

                            debugLog {
                                "sendRequestWithCommand() received file ... \n " + (mResponseMimeType
                                        ?: "unknown type")
                            }
                        }
                    }
                } else {
                    responseBody = null
                }
            } else {
                responseBody = null
            }
        } catch (e: Exception) {
            errorLog("sendRequestWithCommand() exception ... \n " + e.message)

            return null
        }

        // The real status is reported only when a body map exists. For example, a 500 answered
        // with HTML yields status 0 and a null body.
        return HttpClientResponse(if (responseBody != null) mHttpStatusCode else 0, responseBody, mIsCancel)
    }

    /**
     * Sends a GET with a fixed timeout of 30 and without the noCache override.
     */
    private fun getMaintenanceTextCore(): HttpClientResponse? {
        val responseBody: HashMap<String, Any?>?

        try {
            val maintenanceText = m_context.maintenanceText

            if (maintenanceText == null || maintenanceText.isEmpty()) return null

            val builder = this.createRequest()

            var vLoaded: Boolean = this.sendRequest(builder, maintenanceText, "get", null, 30)

            if (vLoaded) {
                responseBody = HashMap()

                // The body text is kept only for 2xx statuses. For example, a 404 yields a map
                // holding just responseMimeType.
                if (mHttpStatusCode >= 200 && mHttpStatusCode <= 299) {
                    val vResponseBodyString = SdUtils.readFileAsString(mResponseBodyFile)
                    responseBody.put("responseBody", vResponseBodyString)
                }

                responseBody.put("responseMimeType", mResponseMimeType ?: "")
            } else {
                responseBody = null

                debugLog { "sendRequestWithCommand() body not loaded." }
            }
        } catch (e: Exception) {
            errorLog("getMaintenanceTextCore() exception ... \n " + e.message)

            return null
        } finally {
            // Runs on every path, so the temp file never outlives this call. mResponseBodyFile is
            // null if sendRequest stopped before loading.
            if (mResponseBodyFile != null) mResponseBodyFile!!.delete()
        }

        return HttpClientResponse(mHttpStatusCode, responseBody, mIsCancel)
    }

    /**
     * Passed to the execute extension on each command request.
     */
    var timeout = 0
    /**
     * When true, stored cookies for the target URL are removed before each request is sent.
     */
    var discardCookie = false

    private var mNocache = false
    private var mConnectionKeepAlive = false

    private var mCall: Call? = null

    /**
     * Server response http status code.
     */
    private var mHttpStatusCode = 0

    /**
     * Set only by cancel and never cleared, so after a cancel every later sendRequest on this
     * instance returns false.
     */
    private var mIsCancel = false

    /**
     * Becomes true only once the whole body has been copied to disk; it doubles as sendRequest's
     * return value.
     */
    private var mLoaded = false

    /**
     * Server response body file path.
     */
    private var mResponseBodyFile: File? = null

    /**
     * Server response mime type.
     */
    private var mResponseMimeType: String? = null

    var noCache: Boolean
        get() = mNocache
        set(nocache) {
            mNocache = nocache
        }

    var connectionKeepAlive: Boolean
        get() = mConnectionKeepAlive
        set(value) {
            mConnectionKeepAlive = value
        }

    protected fun sendRequest(request: Request.Builder, url: String, method: String, params: Map<String, Any?>?, timeout: Int): Boolean {
        CmTaskManager.getInstance().isUIThread

        // Resets all per-request results so that values from an earlier request cannot leak into
        // this one.
        mLoaded = false

        mHttpStatusCode = 0

        var httpRCommandBodyFile: File? = null

        mResponseMimeType = null
        mResponseBodyFile = httpRCommandBodyFile

        mCall = null

        try {
            // An unparsable URL returns false, with the fields already reset.
            val httpUrl = url.toHttpUrlOrNull() ?: return false
            
            request.url(httpUrl)

            // The method name is matched case-insensitively; any name other than these four
            // returns false.
            when (method.lowercase(Locale.getDefault())) {
                "get" -> {
                    request.get()

                    debugLog { "S: GET $url" }
                }
                "put" -> {
                    if (params == null) return false

                    // PUT either uploads the requestBodyFile with contentType (default
                    // application/octet-stream) or sends the requestBody string as JSON. A value
                    // that is not a File throws ClassCastException, which the catch below turns
                    // into false.
                    val bodyFile = params["requestBodyFile"] as File?
                    if (bodyFile != null) {

                        val sContentType = params["contentType"] as? String
                        val mediaType = (sContentType ?: "application/octet-stream").toMediaTypeOrNull()

                        request.put(bodyFile.asRequestBody(mediaType))

                        debugLog { "S: PUT $url\nfile type=($mediaType)" }
                    } else {
                        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

                        val json: String = params["requestBody"] as? String ?: return false

                        request.put(json.toRequestBody(mediaType))

                        debugLog { "S: PUT $url\njson=$json" }
                    }
                }
                "post" -> {
                    // POST requires a String under requestBody; anything else returns false before
                    // any network access.
                    if (params == null) return false
                    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull() ?: return false
                    val json: String = params["requestBody"] as? String ?: return false

                    request.post(json.toRequestBody(mediaType))

                    debugLog { "S: POST $url\njson=$json" }
                }
                "delete" -> {
                    request.delete()

                    debugLog { "S: DELETE $url" }
                }
                else -> return false
            }

            if (discardCookie) clearCookie(httpUrl)

            var isCanceled: Boolean

            // Reads the flag under the same lock that cancel uses, so a cancel made before this
            // point stops the request before a connection is made.
            synchronized(this) {
                isCanceled = mIsCancel

                if (isCanceled) {
                    return false
                }
            }

            // A new client is built for each request, but all of them share the companion cookie
            // store.
            val client = NwHttpClient.customClient(
                NwConnectionTimeout.LONG.seconds,
                60L,
                60L,
                mCustomCookieStore
            )

            mCall = client.newCall(request.build())

            val call = mCall

            val response = call!!.execute(timeout)

            mCall = null

            debugLog {
                "R: $method $url\n status=${response.code}, message=${response.message}"
            }

            // A call canceled during execution leaves the status at 0 and mLoaded false.
            isCanceled = call.isCanceled()

            if (!isCanceled) {
                mHttpStatusCode = response.code

                response.body?.use { responseBody ->
                    val mimeType = responseBody.contentType()

                    // A missing content type becomes "", not null.
                    mResponseMimeType = if (mimeType == null) "" else (mimeType.type + "/" + mimeType.subtype)

                    responseBody.byteStream().use { inputStream ->
                        val outputFile = File.createTempFile("mmj.sd.httpclient.", ".tmp", SdUtils.getTempDir())

                        httpRCommandBodyFile = outputFile

                        FileOutputStream(outputFile).use { outputStream ->

                            inputStream.copyTo(outputStream)

                            // Set inside the output stream's use block, so it is true only after
                            // copyTo has finished.
                            mLoaded = true

                            mResponseBodyFile = httpRCommandBodyFile
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed; the caller sees only the false return.
            errorLog("exception $url\n${e.javaClass.simpleName}, ${e.message}")
        } finally {
            // Deletes a partially written temp file whenever the copy did not complete.
            if (!mLoaded && httpRCommandBodyFile != null) httpRCommandBodyFile!!.delete()
        }

        return mLoaded
    }

    private fun createRequest(): Request.Builder {
        val builder = Request.Builder()

        val context = CsCloudServiceContext.getInstance()

        // Unless mDevice has been set, the device header is "MODEL;Android;SDK", for example
        // "XYZ;Android;34".
        val device = mDevice ?: String.format("%s;%s;%s", Build.MODEL, "Android", Build.VERSION.SDK_INT.toString())

        builder.addHeader("User-Agent", USER_AGENT)
        builder.addHeader("X-DM-Locale", context.locale)
        builder.addHeader("X-DM-ProductName", context.productName)
        builder.addHeader("X-DM-ProductVersion", context.productVersion)
        builder.addHeader("X-DM-Device", device)

        return builder
    }

    /**
     * Idempotent: only the first call sets the flag and cancels the in-flight call. If no call is
     * running, the flag alone blocks later requests.
     */
    fun cancel() {
        synchronized(this) {
            if (!mIsCancel) {
                mIsCancel = true

                mCall?.cancel()
            }
        }
    }


    companion object {
        private val DEBUG_LOG_ENABLED = true

        private const val USER_AGENT = "MMJSdCloudService/1.0"

        /**
         * One cookie jar is shared by every SdHttpClient instance, so cookies set for one request
         * are sent with later requests from any instance.
         */
        private val mCustomCookieStore = NwCookieJar()
        private var mDevice: String? = null

        /**
         * The message lambda runs only when debug logging is enabled, so building the message
         * costs nothing otherwise.
         */
        private fun debugLog(lazyMessage: () -> String) {
            if (DEBUG_LOG_ENABLED) {
                CmLog.debug("[SdHttpClient] " + lazyMessage())
            }
        }

        private fun errorLog(msg: String) {
            CmLog.error("[SdHttpClient] $msg")
        }

        /**
         * Clears cookies for all instances at once, because the store is shared.
         */
        @JvmStatic
        fun clearCookies() {
            mCustomCookieStore.clearCookies()
        }

        /**
         * Removes cookies only for the given URL; sendRequest calls this when discardCookie is
         * set.
         */
        @JvmStatic
        fun clearCookie(url: HttpUrl) {
            mCustomCookieStore.clearCookie(url)
        }
    }
}
