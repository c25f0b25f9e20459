package com.zenvitec.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Bridges enqueue to a coroutine; the caller must close the returned Response.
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
		// enqueue itself can throw, for example on a call already executed, so that failure is
		// also delivered to the caller.
		cont.resumeWithException(e)
	}
}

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
