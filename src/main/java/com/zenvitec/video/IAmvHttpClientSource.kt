package com.zenvitec.video

import okhttp3.OkHttpClient

/**
 * Supplies the HTTP client that the library downloads videos with, so the app's proxy and timeout
 * settings apply.
 */
interface IAmvHttpClientSource {
    fun getHttpClient(): OkHttpClient
}
