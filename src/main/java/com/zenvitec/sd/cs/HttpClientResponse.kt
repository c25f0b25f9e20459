package com.zenvitec.sd.cs

/**
 ## サーバーへのリクエスト結果.

 サーバーから非同期で受け取った情報をポストする.
 */
data class HttpClientResponse(
        /** HTTPステータスコード. */
        var httpStatusCode: Int,
        /** サーバーから受け取ったJsonデータ. */
        var bodyJsonMap: Map<String, Any>?,
        /** キャンセル. */
        var isCancel: Boolean) {
    /**
     * Builds a response that is not cancelled.
     */
    constructor(statusCode: Int, bodyJsonMap: Map<String, Any>?): this(statusCode, bodyJsonMap, false)
}
