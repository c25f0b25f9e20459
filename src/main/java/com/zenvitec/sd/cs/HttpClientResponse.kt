/*
 * Holds the result of one server request: its status code, the parsed JSON body, and whether the
 * request was cancelled.
 */
package com.zenvitec.sd.cs

/**
 ## サーバーへのリクエスト結果.

 サーバーから非同期で受け取った情報をポストする.
 */
data class HttpClientResponse(
        /** HTTPステータスコード. */
        @JvmField var httpStatusCode: Int,
        /** サーバーから受け取ったJsonデータ. */
        @JvmField var bodyJsonMap: Map<String, @JvmSuppressWildcards Any?>?,
        /** キャンセル. */
        @JvmField var isCancel: Boolean) {
    /**
     * isCancel defaults to false.
     */
    constructor(statusCode: Int, bodyJsonMap: Map<String, Any?>?): this(statusCode, bodyJsonMap, false)
}
