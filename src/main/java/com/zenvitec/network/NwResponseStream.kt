/*
 * Wraps an OkHttp response body as an InputStream, passing every read and available call through
 * to the body's byte stream. Closing the wrapper closes the stream, the body and the response. The
 * factory methods can first test the response with a predicate, and they wrap it only when it has
 * a body, so the caller then owns the returned stream and must close it.
 */
package com.zenvitec.network

import java.io.IOException
import java.io.InputStream

import okhttp3.Response
import okhttp3.ResponseBody

/**
 * レスポンス入力ストリーム
 */
class NwResponseStream(
    val response: Response,
    val body: ResponseBody
) : InputStream() {

    val stream: InputStream = body.byteStream()

    fun interface IResponseCheck {
        fun check(response: Response): Boolean
    }

    override fun read(): Int = stream.read()

    /**
     * Every error is swallowed, so close never throws to the caller.
     */
    override fun close() {
        try {
            super.close()
            stream.close()
            body.close()
            response.close()
        } catch (_: Throwable) {
            // 何もしない
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return stream.read(b, off, len)
    }

    override fun available(): Int = stream.available()

    companion object {
        // isSuccessful accepts any 2xx code, so a 204 passes this check but fails
        // status200Checker.
        val successfulChecker: (Response) -> Boolean = { r: Response -> r.isSuccessful }
        val status200Checker: (Response) -> Boolean = { r: Response -> r.code == 200 }

        @JvmStatic
        fun create(response: Response): NwResponseStream? {
            // When the body is null, the response is closed here and null is returned, so the
            // caller has nothing left to release.
            return response.body?.let { body ->
                NwResponseStream(response, body)
            } ?: run {
                response.close()
                null
            }
        }

        @JvmStatic
        fun create(response: Response, check: (Response) -> Boolean): NwResponseStream? {
            return if (check(response)) {
                create(response)
            } else {
                null
            }
        }

        @JvmStatic
        fun createIfStatus200(response: Response): NwResponseStream? {
            return create(response, status200Checker)
        }

        @JvmStatic
        fun createIfSuccessful(response: Response): NwResponseStream? {
            return create(response, successfulChecker)
        }

        // Same as the lambda overload, but takes the fun interface so Java callers can pass an
        // IResponseCheck.
        @JvmStatic
        fun create(response: Response, check: IResponseCheck): NwResponseStream? {
            return if (check.check(response)) {
                create(response)
            } else {
                null
            }
        }
    }
}
