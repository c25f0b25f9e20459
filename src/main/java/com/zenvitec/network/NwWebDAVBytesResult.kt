package com.zenvitec.network

/**
 * レスポンスボディーをバイト配列で取得できるタイプのリクエスト結果
 */
interface NwWebDAVBytesResult : NwWebDAVHeaderResult {

    /** レスポンスのボディーをバイト配列で取得する */
    val responseBytes: ByteArray?

    /** responseBytes の文字列表現 */
    val responseString: String?
}
