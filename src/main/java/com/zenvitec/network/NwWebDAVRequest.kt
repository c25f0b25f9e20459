package com.zenvitec.network

import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Client to communicate with DAV server.
 *
 * [lockTable] Lock table to manage lock token. A key is a url and a value is a lock token.
 * [appAuthKey] AppGroupCode for authentication.
 */
@Suppress("UnsafeCallOnNullableType")
class NwWebDAVRequest(private val lockTable: Map<String, String>,
                      private val connectionTimeoutInSec: Long) : Authenticator {
    private var _authTrialUrl: String? = null
    private var _call: Call? = null
    private var _httpClient: OkHttpClient? = null
    private val requestHeader = mutableMapOf<String, String>()

    private val _lockObject = Any()

    /**
     * The value to be added to the requested URL as the value of "X-mmj-appcode".
     */
    var appAuthKey: String? = null

    /**
     * Username for basic authentication.
     */
    var username: String? = null
        set(v) {
            // Changing credentials drops the cached client and the failed-auth marker, so the next
            // request builds a new client and may try authentication again.
            synchronized(_lockObject) {
                if (v != field) {
                    field = v
                    _httpClient = null
                    _authTrialUrl = null
                }
            }
        }

    /**
     * Password for basic authentication.
     */
    var password: String? = null
        set(v) {
            // Same reset as for username: a new password gets a fresh client and a fresh
            // authentication attempt.
            synchronized(_lockObject) {
                if (v != field) {
                    field = v
                    _httpClient = null
                    _authTrialUrl = null
                }
            }
        }

    constructor(lockTable: Map<String, String>) :
            this(lockTable, NwConnectionTimeout.MEDIUM.seconds)

    /**
     * Client to communicate with DAV server.
     *
     * An internal table to manage lock token, and a key is a url and a value is a lock token.
     */
    constructor() : this(mutableMapOf(), NwConnectionTimeout.MEDIUM.seconds)

    /**
     * Client to communicate with DAV server.
     *
     * An internal table to manage lock token, and a key is a url and a value is a lock token.
     */
    constructor(timeout: Long) : this(mutableMapOf(), timeout)

    /**
     * The lock covers only creation; the client built here is returned even if a setter clears the
     * field right after.
     */
    private fun httpClient(): OkHttpClient {
        synchronized(_lockObject) {
            if (_httpClient == null) {
                _httpClient = NwHttpClient
                        .customClientBuilder(connectionTimeoutInSec)
                        .authenticator(this)
                        .build()
            }
        }
        return _httpClient!!
    }

    /**
     * Types for callback with file.
     */
    fun interface IFileCompleted {
        /**
         * Called when completed.
         */
        fun completed(result: NwWebDAVFileResult)
    }

    /**
     * Types for callback.
     */
    fun interface IBytesCompleted {
        /**
         * Called when completed.
         */
        fun completed(result: NwWebDAVBytesResult)
    }

    /**
     * Types for callback.
     */
    fun interface ICompleted {
        /**
         * Called when completed.
         */
        fun completed(result: NwWebDAVResult)
    }

    /**
     * Types for callback with headers.
     */
    fun interface IHeaderCompleted {
        /**
         * Called when completed.
         */
        fun completed(result: NwWebDAVHeaderResult)
    }

    /**
     * Types for callback with properties.
     */
    fun interface IPropCompleted {
        /**
         * Called when completed.
         */
        fun completed(result: NwWebDAVPropResult)
    }

    /**
     * Do cancellation.
     */
    fun cancel() {
        _call?.cancel()
    }

    /**
     * Holds one request's outcome. Success is decided by the predicate each method passes, and all
     * 2xx codes count by default.
     */
    internal class Result(
            val isSuccessfulStatus: (Int) -> Boolean = { it in 200..299 })
        : NwWebDAVFileResult, NwWebDAVBytesResult {
        override var responseStatusCode: Int = 0
        override val responseHeader = mutableMapOf<String, String>()
        override var errorString: String? = null
        override var responseBytes: ByteArray? = null
        override var responseFile: File? = null
        override val responseString get() = responseBytes?.let { String(it) }
        override val isSuccessful get() = isSuccessfulStatus(responseStatusCode)
        // 602 is a local code set only when cancel() interrupted the call, never a server status.
        override val isCancelled get() = (responseStatusCode == FMWebDAVCancelled)

        companion object {
            // Shared placeholder with status 0, no bytes and no file, used as the failed result
            // for parsing.
            val ERROR: Result by lazy { Result() }
        }
    }

    /**
     * Synchronized so that one instance runs only one request at a time; the shared _call and
     * _authTrialUrl depend on that.
     */
    @Suppress("TooGenericExceptionCaught")
    @Synchronized
    private fun sendRequest(reqBuilder: Request.Builder,
                            isSuccessfulStatus: (Int) -> Boolean): Result {

        // Clearing the trial address makes each request start with one fresh authentication
        // attempt, even if an earlier request used its attempt on the same host.
        synchronized(_lockObject) {
            _authTrialUrl = null
        }

        val result = Result(isSuccessfulStatus)

        // Asking for gzip explicitly means OkHttp does not decompress the body for us, so GET
        // downloads are unzipped below and parseXml checks Content-Encoding and unzips the bytes itself.
        reqBuilder.header("Accept-Encoding", "gzip")
        // Custom headers are applied after Accept-Encoding and replace any header of the same
        // name, so an entry here can override it.
        for (header in this.requestHeader) {
            reqBuilder.header(header.key, header.value)
        }
        this.appAuthKey?.let { reqBuilder.header("X-mmj-appcode", it) }

        val username: String? = this.username
        // Credentials are sent up front only when both username and password are non-empty;
        // otherwise the server's 401 challenge goes through authenticate().
        if (!username.isNullOrEmpty()) {
            val password: String? = this.password
            if (!password.isNullOrEmpty()) {
                reqBuilder.header(
                        AUTH_HEADER,
                        Credentials.basic(username, password, StandardCharsets.UTF_8))
            }
        }

        val request = reqBuilder.build()
        NwLogger.debug("Method : %s", request.method)
        NwLogger.debug("URL : %s", request.url.toString())
        // The client is built lazily with this object as its authenticator, and it is rebuilt
        // after a credential change because the setters clear _httpClient.
        val call = httpClient().newCall(request)
        // Only the most recent call is kept, so cancel() stops the request in progress and not
        // earlier finished ones.
        _call = call

        try {
            call.execute().use { response ->
                result.responseStatusCode = response.code
                for (p in response.headers) {
                    result.responseHeader[p.first] = p.second
                }

                // For status 400 and above the body is never read; the caller gets only the status
                // line's message in errorString.
                if (result.responseStatusCode >= FMWebDAVBadRequest) {
                    NwLogger.warn("WebDAV error (${response.code}): ${response.request.url}")
                    result.errorString = response.message
                } else if (!request.method.equals("get", ignoreCase = true)) {
                    result.responseBytes = response.body?.use { it.bytes() }
                } else {
                    val creator = tempFileCreator
                    if (creator == null) {
                        // A GET without a registered tempFileCreator throws here; the catch below
                        // logs it and the request is reported as failed.
                        throw Exception("cannot save downloaded data.")
                    } else {
                        response.body?.use { body ->
                            val t = creator.createTempFile(FILE_PREFIX_FOR_GET_RESPONSE, null)
                            val raw = body.byteStream()
                            val gzipped = "gzip".equals(response.header("Content-Encoding"), ignoreCase = true)
                            (if (gzipped) GZIPInputStream(raw) else raw).use { input ->
                                t.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            result.responseFile = t
                        }
                    }
                }

                return result
            }
        } catch (t: Throwable) {
            NwLogger.stackTrace(t, "NwWebDAVRequest.sendRequest error")
            result.responseStatusCode = 0
        }

        // A status of 0 means no response arrived, so it is replaced by 602 when cancel() stopped
        // the call and by 601 otherwise.
        if (result.responseStatusCode == 0) {
            result.responseStatusCode =
                    if (call.isCanceled()) FMWebDAVCancelled else FMWebDAVConnectionError
        }
        return result
    }

    /**
     * Downloads a file from a WebDAV server.
     * @param url URL to be downloaded.
     * @return The result of a request.
     */
    fun get(url: String): NwWebDAVFileResult {
        val requestBuilder = Request.Builder().url(url).get()
        return sendRequest(requestBuilder) { it == FMWebDAVOKStatusCode }
    }

    /**
     * Upload a file to the WebDAV server.
     * @param url URL to upload.
     * @param file File to upload.
     * @return The result of a request.
     */
    fun put(url: String, file: File): NwWebDAVResult {
        val body = file.asRequestBody(null)
        val requestBuilder = Request.Builder()
                .url(url).put(body).header("Content-Type", "application/octet-stream")

        // A held lock token is sent as an If header, for example token T becomes "(T)", so a
        // locked resource can be overwritten.
        this.lockTable[url]?.let { requestBuilder.header("If", "($it)") }

        return sendRequest(requestBuilder) {
            it == FMWebDAVOKStatusCode || it == FMWebDAVCreatedStatusCode || it == FMWebDAVNoContentStatusCode
        }
    }

    /**
     * delete file or directory from the WebDAV server.
     * @param url URL to delete.
     * @return The result of a request.
     */
    fun delete(url: String): NwWebDAVResult {
        val requestBuilder =
                Request.Builder().url(url).delete().header("Content-Type", "application/xml")

        return sendRequest(requestBuilder) { it == FMWebDAVOKStatusCode || it == FMWebDAVNoContentStatusCode }
    }

    /**
     * create a directory on the WebDAV server.
     * @param url URL to create.
     * @return The result of a request.
     */
    fun createDirectory(url: String): NwWebDAVResult {
        val requestBuilder = Request.Builder().url(url).method("MKCOL", null)
                .header("Content-Type", "application/xml")

        return sendRequest(requestBuilder) { it == FMWebDAVCreatedStatusCode }
    }

    /**
     * Move a file to the destination url on the WebDAV server.
     * @param url source URL to move.
     * @param destUrl destination URL.
     * @param overwrite Whether an existing destination is overwritten.
     * @return The result of a request.
     */
    fun moveToDestinationURL(
            url: String, destUrl: String, overwrite: Boolean): NwWebDAVResult {

        val requestBuilder = Request.Builder().method("MOVE", null).url(url)
                .header("Destination", destUrl)
                .header("Overwrite", if (overwrite) "T" else "F")

        val lockfileSrc = lockTable[url]
        val lockfileDest = lockTable[destUrl]

        // Both tokens go in one If header when both ends are locked, for example source A and
        // destination B give "(A)(B)"; with one lock only that token is sent.
        var ifKey: String? = null
        if ((null != lockfileSrc) && (null != lockfileDest)) {
            ifKey = "(" + lockfileSrc + ")(" + lockfileDest + ")"
        } else if (null != lockfileSrc) {
            ifKey = "(" + lockfileSrc + ")"
        } else if (null != lockfileDest) {
            ifKey = "(" + lockfileDest + ")"
        }
        if (null != ifKey) {
            requestBuilder.header("If", ifKey)
        }

        // 201 means a new destination was created and 204 means an existing one was replaced; 200
        // is not treated as success for MOVE.
        return sendRequest(requestBuilder) { it == FMWebDAVCreatedStatusCode || it == FMWebDAVNoContentStatusCode }
    }

    /**
     * Make an HEAD request to the URL.
     * @param url the URL to fetch.
     * @return The result of a request.
     */
    fun head(url: String): NwWebDAVHeaderResult {
        val requestBuilder = Request.Builder().head().url(url)
        return sendRequest(requestBuilder) { it == FMWebDAVOKStatusCode }
    }

    /**
     * Perform PROPFIND with a depth given as a number.
     * @param url validate url
     * @param depth Depth as a number, see [Depth.fromInt].
     * @param extra This string is XML like "<D:displayname/>".
     */
    @Deprecated(
            message = "Use propfind() instead.",
            replaceWith = ReplaceWith(
                    "propfind(url, Depth.fromInt(depth), extra)",
                    "com.zenvitec.network.NwWebDAVRequest.Depth"))
    @JvmOverloads
    fun fetchDirectoryListingWithDepth(url: String, depth: Int = 1, extra: String = ""): NwWebDAVPropResult {
        return propfind(url, Depth.fromInt(depth), extra)
    }

    /**
     * Perform PROPFIND to retrieve properties of a single resource or sub-resources.
     * @param url validate url
     * @param depth [Depth] If this is a collection resource,
     *  it is used to get properties or href list of the direct children, 1, members, infinity.
     * @param extra This string is XML like "<D:displayname/>".
     */
    @JvmOverloads
    fun propfind(url: String, depth: Depth = Depth.Single, extra: String = ""): NwWebDAVPropResult {
        val requestBuilder = Request.Builder().url(url)
        // AllDescendants is sent as "infinity"; its numeric value 2 never reaches the server,
        // since Depth allows only 0, 1 or infinity.
        if (depth == Depth.AllDescendants) {
            requestBuilder.header("Depth", "infinity")
        } else {
            requestBuilder.header("Depth", depth.value.toString())
        }

        // allprop is always requested; extra is inserted as raw XML after it, so it must already
        // be well-formed, like "<D:displayname/>".
        var s =
                "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<D:propfind xmlns:D=\"DAV:\">" +
                        "<D:allprop/>" + extra + "</D:propfind>"
        val body = s.toRequestBody(TYPE_XML.toMediaType())
        requestBuilder.method("PROPFIND", body)
        val res = sendRequest(requestBuilder) { it == FMWebDAVMultiStatusStatusCode }
        // The parser reads the response lazily, the first time properties or statuses are asked
        // for.
        return DAVPropParser(res)
    }

    /**
     * Make a PROPPATCH request to the URL.
     * @param url the URL to modify properties.
     * @param setProperties key - value pairs for live and dead properties.
     * @param removeProperties keys to remove.
     * @return The result of a request.
     */
    fun proppatch(
            url: String, setProperties: Map<String, String>, removeProperties: List<String>
    ): NwWebDAVPropResult {
        val result: StringBuilder = StringBuilder()
        val resultStr: StringBuilder = StringBuilder()
        // Keys and values are inserted as given, without escaping, so they must be valid XML names
        // and text; a null value becomes an empty element.
        for (key in setProperties.keys) {
            var value: String? = setProperties[key]
            if (value == null) {
                value = ""
            }
            result.append("<V:" + key + ">" + value + "</V:" + key + ">")
        }
        for (key in removeProperties) {
            resultStr.append("<V:" + key + "/>")
        }
        return proppatchWithString("" + url, result.toString(), resultStr.toString())
    }

    /**
     * Make a PROPPATCH request to the URL.
     * @param url the URL to modify properties.
     * @return The result of a request.
     */
    private fun proppatchWithString(fullUrl: String, xmlSetString: String,
                                    xmlRemoveString: String): NwWebDAVPropResult {
        val requestBuilder = Request.Builder().url(fullUrl)
        // The lock table is looked up with the exact URL string, so a URL written differently from
        // the one stored finds no token.
        val lockfile = lockTable[fullUrl]
        if (null != lockfile) {
            requestBuilder.header("If", "($lockfile)")
        }
        // Both the set and remove blocks are always written, even when empty, as empty D:prop
        // elements.
        var s = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                "<D:propertyupdate " +
                "xmlns:D=\"DAV:\" xmlns:V=\"$ZenviTecStorageNSURI\">" +
                "<D:set><D:prop>$xmlSetString</D:prop></D:set>" +
                "<D:remove><D:prop>$xmlRemoveString</D:prop></D:remove>" +
                "</D:propertyupdate>"
        NwLogger.debug("String for proppatch : %s", s)
        val body = s.toRequestBody(TYPE_XML.toMediaType())
        requestBuilder.method("PROPPATCH", body)
        val res = sendRequest(requestBuilder) { it == FMWebDAVMultiStatusStatusCode }
        return DAVPropParser(res)
    }

    /**************************************************************************
     * ASYNC FUNCTIONS
     */

    suspend fun getAsync(url: String) = withContext(Dispatchers.Default) { get(url) }

    /**
     * Downloads a file from a WebDAV server.
     * @param url URL to be downloaded.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun get(url: String, proc: IFileCompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        // Each call starts its own scope, so the job is not tied to the caller's lifecycle;
        // cancelling the Job does not stop the blocking HTTP call, only cancel() does.
        proc.completed(get(url))
    }

    suspend fun putAsync(url: String, file: File) = withContext(Dispatchers.Default) {
        put(url, file)
    }

    /**
     * Upload a file to the WebDAV server.
     * @param url URL to upload.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun put(url: String, file: File, proc: ICompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(put(url, file))
    }

    suspend fun deleteAsync(url: String) = withContext(Dispatchers.Default) { delete(url) }

    /**
     * delete file or directory from the WebDAV server.
     * @param url URL to delete.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun delete(url: String, proc: ICompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(delete(url))
    }

    suspend fun createDirectoryAsync(url: String) = withContext(Dispatchers.Default) {
        createDirectory(url)
    }

    /**
     * create a directory on the WebDAV server.
     * @param url URL to create.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun createDirectory(url: String, proc: ICompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(createDirectory(url))
    }

    suspend fun moveToDestinationURLAsync(
            url: String, destUrl: String, overwrite: Boolean
    ) = withContext(Dispatchers.Default) {
        moveToDestinationURL(url, destUrl, overwrite)
    }

    /**
     * Move a file to the destination url on the WebDAV server.
     * @param url source URL to move.
     * @param destUrl destination URL.
     * @param overwrite Whether an existing destination is overwritten.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun moveToDestinationURL(
            url: String, destUrl: String, overwrite: Boolean, proc: ICompleted
    ): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(moveToDestinationURL(url, destUrl, overwrite))
    }

    suspend fun headAsync(url: String) = withContext(Dispatchers.Default) { head(url) }

    /**
     * Make an HEAD request to the URL.
     * @param url the URL to fetch.
     * @param proc Callback to notify completion.
     */
    @Suppress("UnusedPrivateMember")
    fun head(url: String, proc: IHeaderCompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(head(url))
    }

    suspend fun propfindAsync(
            url: String, depth: Depth = Depth.Single, extra: String = ""
    ) = withContext(Dispatchers.Default) {
        propfind(url, depth, extra)
    }

    /**
     * Perform PROPFIND to retrieve properties of a single resource or sub-resources.
     * @param url validate url
     * @param depth [Depth] of the request.
     * @param extra This string is XML like "<D:displayname/>".
     * @param proc Callback to notify completion.
     */
    fun propfind(
            url: String, depth: Depth, extra: String, proc: IPropCompleted
    ): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(propfind(url, depth, extra))
    }

    /**
     * Perform PROPFIND to retrieve properties of a single resource or sub-resources.
     * @param url validate url
     * @param depth [Depth] of the request.
     * @param proc Callback to notify completion.
     */
    fun propfind(url: String, depth: Depth, proc: IPropCompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(propfind(url, depth))
    }

    /**
     * Perform PROPFIND to retrieve properties of a single resource.
     * @param url validate url
     * @param proc Callback to notify completion.
     */
    fun propfind(url: String, proc: IPropCompleted): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(propfind(url))
    }

    suspend fun proppatchAsync(
            url: String, setProperties: Map<String, String>, removeProperties: List<String>
    ) = withContext(Dispatchers.Default) {
        proppatch(url, setProperties, removeProperties)
    }

    /**
     * Make a PROPPATCH request to the URL.
     * @param url the URL to modify properties.
     * @param setProperties key - value pairs for live and dead properties.
     * @param removeProperties keys to remove.
     * @param proc Callback to notify completion.
     */
    fun proppatch(
            url: String, setProperties: Map<String, String>, removeProperties: List<String>, proc: IPropCompleted
    ): Job = CoroutineScope(Dispatchers.Default).launch {
        proc.completed(proppatch(url, setProperties, removeProperties))
    }

    /**
     * Answers an authentication challenge with basic credentials, giving up on a second challenge from the same address.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        // The socket address stands in for the server here: a second challenge from the same
        // address during one request means the credentials were rejected, so null ends the retry
        // loop instead of resending them forever.
        val hostname: String? = route?.socketAddress?.toString()

        if (hostname != null) {
            synchronized(_lockObject) {
                if (hostname == _authTrialUrl) {
                    NwLogger.error("NwWebDAVRequest authentication error.")
                    return null
                }
                _authTrialUrl = hostname
            }
        }
        // Missing credentials go out as empty strings, so a server that rejects them sends a
        // second challenge, which the check above turns into a failure.
        val cred = Credentials.basic(username ?: "", password ?: "", StandardCharsets.UTF_8)
        return response.request.newBuilder().header(AUTH_HEADER, cred).build()
    }

    /**
     * Wraps a finished request and parses its XML body on demand. Properties and PROPPATCH
     * statuses are separate passes over the same bytes, each run at most once.
     */
    @Suppress("TooManyFunctions")
    class DAVPropParser(val result: NwWebDAVBytesResult)
        : DefaultHandler(), NwWebDAVPropResult, NwWebDAVBytesResult {

        private val _xmlChars: StringBuilder by lazy { StringBuilder() }
        private val _multiResponses: MutableMap<String, MutableMap<String, Int>>
                by lazy { mutableMapOf<String, MutableMap<String, Int>>() }
        private var _proppatchResponsesBucket: MutableMap<String, Int>? = null
        private val _liveProperties: MutableMap<String, MutableMap<String, String>>
                by lazy { mutableMapOf<String, MutableMap<String, String>>() }
        private var _livePropBucket: MutableMap<String, String>? = null
        private val _deadProperties: MutableMap<String, MutableMap<String, String>>
                by lazy { mutableMapOf<String, MutableMap<String, String>>() }
        private var _deadPropBucket: MutableMap<String, String>? = null

        private var _proppatchStatKeyName: String? = null

        private var _innerParser: InnerParser? = null
        private var _insidePropDepth: Int = 0

        /**
         * Bit flags from ModePROPERTIES and ModePATCH_RESPONSE mark which pass has already run, so
         * repeated getter calls do not parse again.
         */
        private var _completedFlags = 0

        /**
         * Valid only for a 207 where every recorded status is 200, 201 or 204; a 207 with no
         * recorded statuses also counts as valid.
         */
        override fun isValidMultiResponse(): Boolean = responseStatusCode == FMWebDAVMultiStatusStatusCode &&
            multiResponses.all { all ->
                all.value.all { any ->
                    any.value == FMWebDAVOKStatusCode ||
                            any.value == FMWebDAVCreatedStatusCode ||
                            any.value == FMWebDAVNoContentStatusCode
                }
            }

        override fun hrefs(): List<String> {
            return liveProperties.keys.toList()
        }

        override val multiResponses: Map<String, Map<String, Int>> get() {
            proppatchResponseListing()
            return _multiResponses
        }

        override val liveProperties: Map<String, Map<String, String>> get() {
            propertiesListing()
            return _liveProperties
        }

        override val deadProperties: Map<String, Map<String, String>> get() {
            propertiesListing()
            return _deadProperties
        }

        override fun getItemTree(): NwWebDAVItem {
            return when {
                isValidMultiResponse() -> return NwDAVItemImpl.createTree(liveProperties, deadProperties)
                else -> NwDAVItemImpl.INVALID
            }
        }

        /**
         * The flag is set before parsing, so a response that fails to parse stays with whatever
         * was collected and is not parsed again.
         */
        private fun propertiesListing() {
            if (_completedFlags and ModePROPERTIES == ModePROPERTIES)
                return
            _completedFlags = _completedFlags or ModePROPERTIES
            // Both passes share _innerParser and _insidePropDepth, so each pass resets them before
            // it parses.
            _innerParser = PropertiesParser()
            _insidePropDepth = 0

            _deadProperties.clear()
            _liveProperties.clear()

            // Without a body, such as on an error status, the maps stay empty.
            val data = result.responseBytes ?: return

            parseXml(data)
            val keys = _deadProperties.keys
            for (key in keys) {
                val dp = _deadProperties[key] ?: continue
                // These dead properties are numbers that may arrive with a decimal comma, for
                // example "1,5", which becomes "1.5" so later parsing as a number works.
                dp[DEAD_PROPERTY_CREATE]?.let {
                    if (it.indexOf(DECIMAL_POINT_COMMA) >= 0)
                        dp[DEAD_PROPERTY_CREATE] = it.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD)
                }
                dp[DEAD_PROPERTY_LASTSYNCEDREVISION]?.let {
                    if (it.indexOf(DECIMAL_POINT_COMMA) >= 0)
                        dp[DEAD_PROPERTY_LASTSYNCEDREVISION] =
                                it.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD)
                }
                dp[DEAD_PROPERTY_SYNCUPDATE]?.let {
                    if (it.indexOf(DECIMAL_POINT_COMMA) >= 0)
                        dp[DEAD_PROPERTY_SYNCUPDATE] =
                                it.replace(DECIMAL_POINT_COMMA, DECIMAL_POINT_PERIOD)
                }
            }
        }

        /**
         * Collects per-href statuses from a PROPPATCH multistatus reply; it runs once, like
         * propertiesListing.
         */
        private fun proppatchResponseListing() {
            if (_completedFlags and ModePATCH_RESPONSE == ModePATCH_RESPONSE) {
                return
            }
            _completedFlags = _completedFlags or ModePATCH_RESPONSE

            _innerParser = PropPatchResponseParser()
            _proppatchStatKeyName = null
            _insidePropDepth = 0

            _multiResponses.clear()

            val data = result.responseBytes ?: return
            parseXml(data)
        }

        private enum class ListingMode {
            None,
            Directories,
            Properties,
            PropPatchResponse
        }

        interface InnerParser {

            fun startElement(
                    namespaceURI: String?,
                    elementName: String?,
                    qName: String?,
                    attributes: Attributes?
            )

            fun endElement(
                    namespaceURI: String?,
                    elementName: String,
                    qName: String?
            )
        }

        private fun parseXml(xml: ByteArray) {
            val parserFactory = SAXParserFactory.newInstance()
            parserFactory.isNamespaceAware = true
            ByteArrayInputStream(xml).use { os ->
                try {
                    val inputSource: InputSource
                    // The header check is an exact match, so only the value "gzip" triggers
                    // unzipping.
                    if ("gzip" == result.responseHeader["Content-Encoding"]) {
                        inputSource = InputSource(GZIPInputStream(os))
                    } else {
                        inputSource = InputSource(os)
                    }
                    val mReader = parserFactory.newSAXParser().xmlReader
                    // Never resolve external entities referenced by the server response.
                    listOf("http://xml.org/sax/features/external-general-entities",
                            "http://xml.org/sax/features/external-parameter-entities").forEach { feature ->
                        try {
                            mReader.setFeature(feature, false)
                        } catch (e: SAXException) {
                            // The parser does not support this feature.
                        }
                    }
                    mReader.contentHandler = this
                    mReader.parse(inputSource)
                } catch (e: Exception) {
                    NwLogger.error("Unable to parse xml.")
                }
            }
        }

        override fun startElement(namespaceURI: String?, elementName: String?, qName: String?, attributes: Attributes?) {
            // Text is reset at every start tag, so at an end tag it holds only the text after the
            // last start tag; for an element with children that is just the trailing text.
            _xmlChars.setLength(0)
            _innerParser?.startElement(namespaceURI, elementName, qName, attributes)
        }

        override fun endElement(namespaceURI: String?, elementName: String, qName: String?) {
            _innerParser?.endElement(namespaceURI, elementName, qName)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            _xmlChars.append(ch, start, length)
        }

        private fun isDAVElement(element: String?, namespaceURI: String?, elementName: String): Boolean {
            return element != null && element == elementName && namespaceURI != null && namespaceURI == WebDAVNSURI
        }

        private fun isDAVNamespaceURI(namespaceURI: String?): Boolean {
            return namespaceURI != null && namespaceURI == WebDAVNSURI
        }

        private fun isZenviTecPropNamespaceURI(namespaceURI: String?): Boolean {
            return namespaceURI != null && namespaceURI == ZenviTecStorageNSURI
        }

        /**
         * The error message.
         */
        override val errorString: String? get() = result.errorString

        /**
         * The result bytes of a request. Download url, upload url and etc return nothing. So this is null for such case.
         */
        override val responseBytes: ByteArray? get() = result.responseBytes

        /**
         * The result header of a request.
         */
        override val responseHeader: Map<String, String> get() = result.responseHeader

        /**
         * The result status code of a request.
         */
        override val responseStatusCode: Int get() = result.responseStatusCode

        /**
         * The result string of a request. Download url, upload url and etc return nothing. So this is null for such case.
         */
        override val responseString: String? get() = result.responseString

        /**
         * The flag canceled by the user.
         */
        override val isCancelled: Boolean get() = result.isCancelled

        /**
         * The flag for success.
         */
        override val isSuccessful: Boolean get() = result.isSuccessful

        @Suppress("MaxLineLength")
        inner class PropertiesParser : InnerParser {

            override fun startElement(namespaceURI: String?, elementName: String?, qName: String?, attributes: Attributes?) {

                if (_insidePropDepth > 0) {
                    _insidePropDepth = _insidePropDepth + 1
                }

                if (isDAVElement(elementName, namespaceURI, "response")) {
                    // Fresh buckets per D:response; the href stores these same map objects, so
                    // properties after the href in that response still land in them.
                    _livePropBucket = mutableMapOf()
                    _deadPropBucket = mutableMapOf()
                } else if (isDAVElement(elementName, namespaceURI, "prop")) {
                    _insidePropDepth = 1
                }
            }

            override fun endElement(namespaceURI: String?, elementName: String, qName: String?) {

                if (isDAVElement(elementName, namespaceURI, "prop")) {
                    _insidePropDepth = 0
                } else if (isDAVElement(elementName, namespaceURI, "href") && _xmlChars.isNotEmpty()) {
                    val href = _xmlChars.toString()
                    // An href ending in "/" is marked as a collection, the key createNode checks,
                    // even without a resourcetype.
                    if (href.endsWith("/"))
                        _livePropBucket?.put(FMWebDAVCollectionKey, "")
                    _livePropBucket?.let { _liveProperties[href] = it }
                    _deadPropBucket?.let { _deadProperties[href] = it }
                } else if (_insidePropDepth >= 2) {
                    // DAV: namespace properties go to live and the storage namespace to dead;
                    // properties in other namespaces are dropped.
                    if (isDAVNamespaceURI(namespaceURI)) {
                        _livePropBucket?.put(elementName, _xmlChars.toString())
                    } else if (isZenviTecPropNamespaceURI(namespaceURI)) {
                        _deadPropBucket?.put(elementName, _xmlChars.toString())
                    }
                } else if (isDAVElement(elementName, namespaceURI, "response")) {
                    _livePropBucket = null
                    _deadPropBucket = null
                }

                // Closing prop already set depth to 0, so this decrement runs only for elements
                // nested inside prop.
                if (_insidePropDepth > 0) {
                    _insidePropDepth = _insidePropDepth - 1
                }
            }
        }

        @Suppress("MaxLineLength")
        inner class PropPatchResponseParser : InnerParser {

            override fun startElement(namespaceURI: String?, elementName: String?, qName: String?, attributes: Attributes?) {

                if (_insidePropDepth > 0) {
                    _insidePropDepth = _insidePropDepth + 1
                }

                if (isDAVElement(elementName, namespaceURI, "response")) {
                    _proppatchResponsesBucket = mutableMapOf()
                } else if (isDAVElement(elementName, namespaceURI, "prop")) {
                    _insidePropDepth = 1
                } else if (isDAVElement(elementName, namespaceURI, "status")) {
                    _insidePropDepth = 1
                }
            }

            override fun endElement(namespaceURI: String?, elementName: String, qName: String?) {
                if (isDAVElement(elementName, namespaceURI, "prop")) {
                    _insidePropDepth = 0
                } else if (isDAVElement(elementName, namespaceURI, "status")) {
                    _insidePropDepth = 0
                    // A status line such as "HTTP/1.1 200 OK" splits to take the second word, 200;
                    // a line with fewer than two words is skipped.
                    val stats = _xmlChars.toString().split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (stats.size > 1) {
                        val stat = stats[1]
                        // The code is stored under the element's name, "status", in the current
                        // bucket; nothing is stored when no bucket is set.
                        _proppatchResponsesBucket?.put(elementName, Integer.valueOf(stat))
                    }
                } else if (isDAVElement(elementName, namespaceURI, "href")) {
                    if (_xmlChars.isNotEmpty()) {
                        val href = _xmlChars.toString()
                        _proppatchResponsesBucket?.let { _multiResponses[href] = it }
                    }
                } else if (_insidePropDepth == 2 && isZenviTecPropNamespaceURI(namespaceURI)) {
                    _proppatchStatKeyName = elementName
                }

                if (_insidePropDepth > 0) {
                    _insidePropDepth = _insidePropDepth - 1
                }
            }
        }

        companion object {

            const val ModeNONE = 0
            const val ModeDIRECTORIES = 1
            const val ModePROPERTIES = 2
            const val ModePATCH_RESPONSE = 4

            /**
             * Static for error handling.
             */
            val ERROR: NwWebDAVPropResult by lazy { error(Result.ERROR) }

            private fun error(err: Result): NwWebDAVPropResult = DAVPropParser(err)
        }

    }

    /**
     * Tree node built from PROPFIND results. Equality uses only the constructor values, so
     * children and parent do not affect it.
     */
    private data class NwDAVItemImpl(
            override val href: String,
            override val isCollection: Boolean,
            override val displayName: String,
            override val liveProperties: Map<String, String>,
            override val deadProperties: Map<String, String>,
            override val isValid : Boolean = true
    ) : NwWebDAVItem {
        override val children = mutableListOf<NwDAVItemImpl>()
        /**
         * The parent is held weakly, while the parent's children list holds the child strongly, so
         * the tree does not form a reference cycle.
         */
        var parentNode: WeakReference<NwDAVItemImpl>? = null
        override val parent: NwDAVItemImpl? get() = parentNode?.get()

        override val uriName: String get() = uriNameFromHRef(href)

        /**
         * Direct child means one more path segment: under "/a/", "/a/b/" and "/a/b" are children,
         * "/a/b/c" is not.
         */
        private fun isChild(mayChild: NwDAVItemImpl): Boolean {
            if (!isChildOrDescendant(mayChild))
                return false
            val uri = if (mayChild.href.endsWith("/"))
                mayChild.href.substring(href.length, mayChild.href.length - 1)
            else
                mayChild.href.substring(href.length)
            return !uri.contains('/')
        }

        /**
         * Only collections can contain items, and containment is tested as a plain string prefix
         * of the href.
         */
        private fun isChildOrDescendant(mayChild: NwDAVItemImpl): Boolean {
            if (!isCollection)
                return false
            if (href.length >= mayChild.href.length)
                return false
            if (!mayChild.href.startsWith(href))
                return false
            return true
        }

        /**
         * Depth-first search for the deepest node that has the item as a direct child.
         */
        private fun findParent(child: NwDAVItemImpl): NwDAVItemImpl? {
            if (isChild(child)) {
                return this
            }
            children.forEach {
                val result = it.findParent(child)
                if (null != result)
                    return result
            }
            return null
        }

        private fun addChild(child: NwDAVItemImpl) {
            assert(isChild(child))
            child.parentNode = WeakReference(this)
            children.add(child)
        }

        companion object {
            val INVALID = NwDAVItemImpl("", false, "",
                    mapOf<String, String>(), mapOf<String, String>(),false)

            /**
             * Returns the last non-empty segment, so "/a/b/" gives "b"; split always returns at
             * least one part, and an href of only slashes such as "/" throws
             * NoSuchElementException.
             */
            private fun uriNameFromHRef(href: String): String {
                val uri = href.split('/')
                return when (uri.count()) {
                    0 -> href
                    else -> uri.last { s -> s.isNotEmpty() }
                }
            }

            private fun displayNameFromHRef(href: String): String {
                return try {
                    val uri = uriNameFromHRef(href)
                    // Percent-encoded names are decoded, so "my%20file" shows as "my file"; if the
                    // name cannot be found or decoded, the whole href is used.
                    URLDecoder.decode(uri, "UTF-8")
                } catch (t: Throwable) {
                    href
                }
            }

            private fun createNode(
                    href: String,
                    lp: Map<String, String>,
                    dp: Map<String, String>,
            ): NwDAVItemImpl {
                return NwDAVItemImpl(href,
                        lp.containsKey("collection"),
                        lp["displayname"] ?: displayNameFromHRef(href),
                        lp, dp)
            }

            fun createTree(lps: Map<String, Map<String, String>>,
                           dps: Map<String, Map<String, String>>)
                    : NwDAVItemImpl {

                // Sorted hrefs place each collection before its contents, since a prefix sorts
                // before the longer strings that extend it.
                val keySet = lps.keys.toSortedSet()
                var root: NwDAVItemImpl? = null
                val orphans = mutableListOf<NwDAVItemImpl>()
                keySet.forEach { href ->
                    val lp = lps[href] ?: return@forEach
                    val dp = dps[href] ?: mapOf<String, String>()
                    val cn = createNode(href, lp, dp)
                    // The first node becomes the root, and a later collection whose href is a
                    // prefix of the root's replaces it.
                    if (null == root || cn.isChildOrDescendant(root!!)) {
                        root = cn
                        return@forEach
                    }
                    val parent = root!!.findParent(cn)
                    if (null != parent) {
                        parent.addChild(cn)
                        return@forEach
                    }
                    // Items whose parent is not in the tree yet are kept and retried once all
                    // nodes exist.
                    orphans.add(cn)
                }
                if (null == root)
                    return INVALID
                // Passes repeat while each one attaches at least one orphan; anything left after a
                // pass with no progress is not added to the tree.
                while (0 < orphans.size) {
                    val count = orphans.size
                    val iter = orphans.iterator()
                    while (iter.hasNext()) {
                        val cn = iter.next()
                        val parent = root!!.findParent(cn)
                        if (null != parent) {
                            parent.addChild(cn)
                            iter.remove()
                        }
                    }
                    if (orphans.size == count)
                        break
                }
                return root!!
            }
        }
    }

    /**
     * Enum to specify target of the request in the directory on WebDAV server.
     */
    enum class Depth(val value: Int) {
        // self
        Single(0),

        // file and direct children
        Children(1),

        // file and all descendants
        AllDescendants(2);

        companion object {
            private val map = Depth.values().associateBy(Depth::value)
            /**
             * Unknown numbers map to AllDescendants, so for example 5 sends "infinity".
             */
            fun fromInt(value: Int): Depth = map[value] ?: AllDescendants
        }
    }

    /**
     * The interface for the temp file creator.
     */
    interface ITempFileCreator {
        /**
         * create the temporary file.
         *
         * @param prefix The prefix for a temp file.
         * @param extension The extension for a temp file.
         * @return The file generated.
         */
        fun createTempFile(prefix: String, extension: String?): File
    }

    companion object {
        const val AUTH_HEADER = "Authorization"

        private const val BUFFER_LENGTH_FOR_GET_RESPONSE = 8192
        private const val DEAD_PROPERTY_CREATE = "create"
        private const val DEAD_PROPERTY_LASTSYNCEDREVISION = "lastSyncedRevision"
        private const val DEAD_PROPERTY_SYNCUPDATE = "syncUpdate"
        private const val DECIMAL_POINT_COMMA = ','
        private const val DECIMAL_POINT_PERIOD = '.'
        private const val FILE_PREFIX_FOR_GET_RESPONSE = "getResponse"

        private const val FMWebDAVCollectionKey = "collection"
        private const val FMWebDAVContentTypeKey = "contenttype"
        private const val FMWebDAVETagKey = "etag"
        private const val FMWebDAVHREFKey = "href"
        private const val FMWebDAVURIKey = "uri"

        private const val ZenviTecStorageNSURI = "http://xmlns.zenvitec.com/digitalcabinet/tinydotnote/1.0/"
        private const val TYPE_XML = "application/xml; charset=utf-8"
        private const val WebDAVNSURI = "DAV:"

        const val FMWebDAVContinueStatusCode = 100
        const val FMWebDAVSwitchingProtocolsStatusCode = 101
        const val FMWebDAVProcessingStatusCode = 102
        const val FMWebDAVOKStatusCode = 200
        const val FMWebDAVCreatedStatusCode = 201
        const val FMWebDAVAcceptedStatusCode = 202
        const val FMWebDAVNonAuthoritativeInformationStatusCode = 203
        const val FMWebDAVNoContentStatusCode = 204
        const val FMWebDAVResetContentStatusCode = 205
        const val FMWebDAVPartialContentStatusCode = 206
        const val FMWebDAVMultiStatusStatusCode = 207
        const val FMWebDAVAlreadyReportedStatusCode = 208
        const val FMWebDAVIMUsedStatusCode = 226
        const val FMWebDAVMultipleChoicesStatusCode = 300
        const val FMWebDAVMovedPermanentlyStatusCode = 301
        const val FMWebDAVFoundStatusCode = 302
        const val FMWebDAVSeeOtherStatusCode = 303
        const val FMWebDAVNotModifiedStatusCode = 304
        const val FMWebDAVUseProxyStatusCode = 305
        const val FMWebDAVTemporaryRedirectStatusCode = 307
        const val FMWebDAVBadRequest = 400
        const val FMWebDAVUnauthorized = 401
        const val FMWebDAVPaymentRequired = 402
        const val FMWebDAVForbiddenStatusCode = 403
        const val FMWebDAVNotFoundStatusCode = 404
        const val FMWebDAVMethodNotAllowedStatusCode = 405
        const val FMWebDAVNotAcceptable = 406
        const val FMWebDAVProxyAuthenticationRequired = 407
        const val NwWebDAVRequestTimeout = 408
        const val FMWebDAVConflict = 409
        const val FMWebDAVConflictStatusCode = 409
        const val FMWebDAVGone = 410
        const val FMWebDAVLengthRequired = 411
        const val FMWebDAVPreconditionFailed = 412
        const val NwWebDAVRequestEntityTooLarge = 413
        const val NwWebDAVRequestURITooLong = 414
        const val FMWebDAVUnsupportedMediaType = 415
        const val NwWebDAVRequestedRangeNotSatisfiable = 416
        const val FMWebDAVExpectationFailed = 417
        const val FMWebDAVUnprocessableEntity = 422
        const val FMWebDAVLocked = 423
        const val FMWebDAVFailedDependency = 424
        const val FMWebDAVUpgradeRequired = 426
        const val FMWebDAVInternalServerError = 500
        const val FMWebDAVNotImplementedErrorCode = 501
        const val FMWebDAVBadGateway = 502
        const val FMWebDAVServiceUnavailable = 503
        const val FMWebDAVGatewayTimeout = 504
        const val FMWebDAVHTTPVersionNotSupported = 505
        const val FMWebDAVVariantAlsoNegotiates = 506
        const val FMWebDAVInsufficientStorage = 507
        const val FMWebDAVLoopDetected = 508
        const val FMWebDAVNotExtended = 510
        /**
         * 601 and 602 are local codes outside the HTTP range, set only when no response was
         * received.
         */
        const val FMWebDAVConnectionError = 601
        const val FMWebDAVCancelled = 602

        /**
         * Creates the temporary files that downloaded data is saved to.
         */
        @JvmStatic
        var tempFileCreator: ITempFileCreator? = null
    }
}
