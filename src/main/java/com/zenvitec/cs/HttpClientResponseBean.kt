package com.zenvitec.cs

/**
 * [HttpClientResponseBean] holds data of an HTTP response.
 */
data class HttpClientResponseBean(@JvmField var body: String?, @JvmField var httpStatusCode: Int, @JvmField var responseBodyFile: String? = null) {

    /**
     * The no-argument form starts with no body, a status of 0 and no body file, so
     * isSuccessStatusCode is false until a status is set.
     */
    constructor() : this(null, 0, null)

    fun isSuccessStatusCode(): Boolean = (httpStatusCode in 200..299)
}
