/*
 * Builds OkHttp clients that all derive from one lazily created base client that carries a proxy
 * authenticator and an event listener, and adds call helpers. Every client returned by
 * customClient or the timeout getters is a new builder copy with its own timeouts and, unless
 * another jar is passed, the shared default cookie jar. Calls run through execute(timeoutInSec)
 * get a TransportTimer that cancels them when time runs out. The timer is registered with the
 * authenticator, which halts all timers while a proxy credential prompt is pending and restarts
 * them afterwards. Once proxy authentication has been requested, connection and call outcomes are
 * reported to NwProxyAuthManager.
 */
package com.zenvitec.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.cert.X509Certificate
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSession
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Enqueues the call and suspends until OkHttp calls back. A failure, or an exception thrown by
 * enqueue itself, is rethrown to the caller. A successful response is returned, and the caller
 * owns it and must close it.
 */
internal suspend fun Call.executeAsync(): Response = suspendCoroutine { cont ->
	try {
		this.enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				cont.resumeWithException(e)
			}

			override fun onResponse(call: Call, response: Response) {
				cont.resume(response)
			}
		})
	} catch (e: Throwable) {
		cont.resumeWithException(e)
	}
}

/**
 * Runs the call synchronously. If timeoutInSec is positive, a timer cancels the call after that
 * many seconds, and the cancel surfaces here as an IOException. The finally block unregisters and
 * stops the timer whether the call returned or threw.
 */
@Throws(IOException::class)
internal fun Call.execute(timeoutInSec: Int): Response {
	//	タイムアウト自動切断タイマー（nullの場合あり）
	val timer = NwHttpClient.TransportTimer.create(timeoutInSec, this)
	try {
		return this.execute()
	} finally {
		timer?.close()
	}
}

//	extension to create NwResponseStream from the response
internal fun Response.responseStream() = NwResponseStream.create(this)

//	extension to create NwResponseStream from the response with checker
internal fun Response.responseStream(check: (Response) -> Boolean): NwResponseStream? = NwResponseStream.create(this, check)

//	convenience method to get response stream
internal fun <T> Response.useIfAny(fn: (NwResponseStream) -> T): T? =
		this.use { this.responseStream()?.let(fn) }

//	convenience method to get response stream after checked if the response meets the condition
internal fun <T> Response.useIf(checker: (Response) -> Boolean, fn: (NwResponseStream) -> T): T? =
		this.use { this.responseStream(checker)?.let(fn) }

//	convenience method to get response stream after checked if the response is successful
internal fun <T> Response.useIfSuccessful(fn: (NwResponseStream) -> T): T? = this.useIf(NwResponseStream.successfulChecker, fn)

//	convenience method to get response stream after checked if the response has status code #200
internal fun <T> Response.useIfStatus200(fn: (NwResponseStream) -> T): T? = this.useIf(NwResponseStream.status200Checker, fn)

object NwHttpClient {
    // Because this is a compile-time true, debugLog always builds and writes its message.
    const val ENABLE_DEBUG_LOG = true

    private const val ALLOW_ORE2_CERT = false
    // Read and write timeouts are in seconds, as passed to TimeUnit.SECONDS in
    // customClientBuilder.
    const val READ_TIMEOUT = 60L
    const val WRITE_TIMEOUT = 60L

    private var mMotherClient: OkHttpClient? = null
    // Shared by every client built without an explicit jar. The clearCookie functions below act
    // only on this jar.
    private val mDefaultCookieJar = NwCookieJar()
    private val mMotherLock = Object()

    // The base client is built once under mMotherLock. After reset, the next access builds a new
    // one.
    private val motherClient: OkHttpClient
        get() = synchronized(mMotherLock) {
            if (mMotherClient == null) {
                val builder = OkHttpClient.Builder()
                    .proxyAuthenticator(ProxyAuthenticator)
                    .eventListener(HttpEventListener)
                mMotherClient = trustOre2Cert(builder).build()
            }
            mMotherClient!!
        }

    // Drops the shared client and evicts its pooled connections in the background.
    @JvmStatic
    fun reset() {
        // The swap to null happens under the lock, but eviction runs on a background coroutine
        // outside it, so reset returns at once. Clients made earlier by newBuilder share the base
        // client's connection pool, so their idle connections are evicted too.
        CoroutineScope(Dispatchers.Default).launch {
            val client = synchronized(mMotherLock) {
                mMotherClient.also {
                    mMotherClient = null
                }
            }
            client?.connectionPool?.evictAll()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun customClientBuilder(
        connectionTimeoutInSec: Long = NwConnectionTimeout.MEDIUM.seconds,
        readTimeoutInSec: Long = READ_TIMEOUT,
        writeTimeoutInSec: Long = WRITE_TIMEOUT,
        cookieJar: NwCookieJar? = null): OkHttpClient.Builder {
        // Each call returns a new builder from the base client. It keeps the authenticator, event
        // listener and connection pool, and overrides the cookie jar and the three timeouts.
        return motherClient.newBuilder()
            .cookieJar(cookieJar ?: mDefaultCookieJar)
            .readTimeout(readTimeoutInSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutInSec, TimeUnit.SECONDS)
            .connectTimeout(connectionTimeoutInSec, TimeUnit.SECONDS)
    }

    @JvmStatic
    @JvmOverloads
    fun customClient(
        connectionTimeoutInSec: Long = NwConnectionTimeout.MEDIUM.seconds,
        readTimeoutInSec: Long = READ_TIMEOUT,
        writeTimeoutInSec: Long = WRITE_TIMEOUT,
        cookieJar: NwCookieJar? = null): OkHttpClient {
        return customClientBuilder(connectionTimeoutInSec, readTimeoutInSec, writeTimeoutInSec, cookieJar).build()
    }

    @JvmStatic
    fun clearCookie() {
        mDefaultCookieJar.clearCookies()
    }

    @JvmStatic
    fun clearCookie(host: String) {
        mDefaultCookieJar.clearCookie(host)
    }

    // The message is only built when debug logging is enabled.
    private fun debugLog(lazyMessage: () -> String) {
        if (ENABLE_DEBUG_LOG) NwLogger.debug("[NwHttpClient] " + lazyMessage())
    }

    fun errorLog(msg: String) {
        NwLogger.error("[NwHttpClient] " + msg)
    }

    // Each access of client and of the timeout getters below builds a new OkHttpClient through
    // customClient. Callers that reuse one should keep the instance.
    @JvmStatic
    val client: OkHttpClient
        get() = mediumTimeoutClient

    @JvmStatic
    val shortTimeoutClient: OkHttpClient
        get() = customClient(NwConnectionTimeout.SHORT.seconds)

    @JvmStatic
    val longTimeoutClient: OkHttpClient
        get() = customClient(NwConnectionTimeout.LONG.seconds)

    @JvmStatic
    val mediumTimeoutClient: OkHttpClient
        get() = customClient(NwConnectionTimeout.MEDIUM.seconds)

    @JvmStatic
    fun get(timeout: NwConnectionTimeout): OkHttpClient {
        return when (timeout) {
            NwConnectionTimeout.SHORT -> shortTimeoutClient
            NwConnectionTimeout.MEDIUM -> mediumTimeoutClient
            NwConnectionTimeout.LONG -> longTimeoutClient
        }
    }

    @JvmStatic
    fun executeWithTimeout(call: Call, timeout: Int): Response {
        return call.execute(timeout)
    }

    // Holds the active TransportTimers so their countdowns can be stopped while the user is being
    // asked for proxy credentials, since that wait should not cancel the call.
    private object ProxyAuthenticator : Authenticator {

        var credential: NwProxyAuthManager.ProxyCredential? = null

        private val transportTimers = arrayListOf<TransportTimer>()
        /**
         * Nesting depth of pauseTimers calls. Timers run only while it is zero.
         */
        private var mBusy = 0
        private const val PROXY_AUTH_HEADER = "Proxy-Authorization"

        /**
         * A new timer starts at once unless a credential prompt is in progress. In that case it
         * starts when resumeTimers brings mBusy back to zero.
         */
        operator fun plusAssign(t: TransportTimer) {
            synchronized (transportTimers) {
                transportTimers += t
                if (mBusy == 0) {
                    t.start()
                }
            }
        }

        operator fun minusAssign(t: TransportTimer) {
            synchronized (transportTimers) {
                transportTimers -= t
                t.pause()
            }
        }

        // These timer calls must be nested if the authentication routine is reentered.
        fun pauseTimers() {
            synchronized(transportTimers) {
                // Post-increment, so only the first of nested pauses stops the timers. For
                // example, mBusy goes 0→1 and the timers stop, then 1→2 and nothing more happens.
                if (mBusy++ == 0) {
                    for (t in transportTimers) {
                        t.pause()
                    }
                }
            }
        }

        private fun resumeTimers() {
            synchronized(transportTimers) {
                // Pre-decrement, so only the last resume restarts the timers. For example, 2→1
                // does nothing and 1→0 restarts them. start schedules a full new timeout, so a
                // resumed call gets its whole timeout again, not the time that was left.
                if (--mBusy == 0) {
                    for (t in transportTimers) {
                        t.start()
                    }
                }
            }
        }

        var proxyAuthEnabled = false
            private set

        /**
         * Synchronized, so concurrent 407 challenges are handled one at a time. runBlocking holds
         * the OkHttp thread while NwProxyAuthManager resolves a credential. The lambda it receives
         * pauses the timers and sets suspended, so the finally block resumes them only if they
         * were paused.
         */
        @Synchronized
        override fun authenticate(route: Route?, response: Response): Request? {
            // Mark that the authentication has been triggered once this routine is entered. It does not mean that
            // the authentication procedure will succeed.
            proxyAuthEnabled = true
            debugLog { "ProxyAuth: authenticate" }
            var suspended = false
            try {
                // The timers are paused while the user is asked for credentials and resumed afterwards.
                runBlocking {
                    credential = NwProxyAuthManager.onProxyAuthFailed(route, {
                        pauseTimers()
                        suspended = true
                    })
                }
                // A null credential or null Basic value makes this return null, and OkHttp then
                // gives up on the challenge. Otherwise the original request is retried with the
                // Proxy-Authorization header.
                return credential?.getBasic()?.let {
                    response.request.newBuilder().header(PROXY_AUTH_HEADER, it).build()
                }
            } finally {
                if (suspended) {
                    resumeTimers()
                }
            }
        }
    }

    // Stays silent until the authenticator has run once. From then on, connectEnd and callEnd
    // report success, and failures report an unknown status. Each report blocks the OkHttp thread
    // that raised the event.
    private object HttpEventListener : EventListener() {
        // Once proxy authentication has been used, reports the outcome of connections and calls to the manager.
        private fun succeeded(lazyMessage: () -> String) {
            if (ProxyAuthenticator.proxyAuthEnabled) {
                debugLog(lazyMessage)
                runBlocking {
                    NwProxyAuthManager.onProxyAuthSucceeded()
                }
            }
        }

        private fun failed(lazyMessage: () -> String) {
            if (ProxyAuthenticator.proxyAuthEnabled) {
                debugLog(lazyMessage)
                runBlocking {
                    NwProxyAuthManager.onProxyAuthUnknownStatus()
                }
            }
        }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            succeeded { "ProxyAuth: connection end" }
        }

        override fun connectFailed(
            call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: java.io.IOException) {
            failed { "ProxyAuth: connection failed" }
        }

        override fun callEnd(call: Call) {
            succeeded { "ProxyAuth: call end" }
        }

        override fun callFailed(call: Call, ioe: java.io.IOException) {
            failed { "ProxyAuth: call failed" }
        }
    }

    // A one-shot countdown tied to one call. While running, it owns a daemon Timer whose task logs
    // the URL and cancels the call when it fires.
    class TransportTimer private constructor(val timeout: Int, val call: Call) {
        private var mTimer: Timer? = null
        companion object {
            // Returns null when no timeout is requested; otherwise the timer is registered with the authenticator.
            fun create(timeout: Int, call: Call): TransportTimer? {
                // A timeout of zero or less means no timer. The created timer is registered at
                // once, and registration also starts it unless timers are paused.
                if (timeout > 0) {
                    return TransportTimer(timeout, call).apply { ProxyAuthenticator += this }
                }
                return null
            }
        }

        fun start() {
            // Does nothing if a countdown is already scheduled, so repeated starts do not stack
            // timers.
            if (mTimer == null) {
                val timer = Timer(true)
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        errorLog("timeout " + call.request().url)
                        call.cancel()
                    }
                }, (timeout * 1000).toLong())
                mTimer = timer
            }
        }

        /**
         * Unregistering also pauses the timer, which cancels its Timer, so a finished call cannot
         * be cancelled later.
         */
        fun close() {
            ProxyAuthenticator -= this
        }

        fun pause() {
            synchronized(this) {
                mTimer?.cancel()
                mTimer = null
            }
        }
    }

    // Host name check that accepts every host and only logs it.
    private fun hostnameVerified(hostname: String, session: SSLSession): Boolean {
        debugLog { "hostnameVerifier: $hostname, $session" }
        return true
    }

    // Returns the builder unchanged, so the base client keeps OkHttp's default certificate
    // handling.
    private fun trustOre2Cert(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        return builder
    }

    // Trust manager for debugging that only logs the checks.
    private class DebugX509TrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            debugLog { "SSL:checkClientTrusted: $authType" }  // Nothing to do
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            debugLog { "SSL:checkServerTrusted: $authType" }  // Nothing to do
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()  // Nothing
        }
    }
}
