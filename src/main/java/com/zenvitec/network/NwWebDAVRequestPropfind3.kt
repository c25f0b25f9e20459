package com.zenvitec.network

/**
 * PROPFIND コマンドを送信します。
 *
 * @param proc 完了処理通知先
 * @param request WebDAVリクエストオブジェクト
 * @param url PROPFIND コマンドを送信するURL
 */
internal class NwWebDAVRequestPropfind3(
    private val proc: NwWebDAVRequest.IPropCompleted,
    private val request: NwWebDAVRequest,
    private val url: String
) {
    /**
     * The result of the propfind call goes straight to proc, so proc sees it only after propfind
     * returns.
     */
    operator fun invoke(): Unit {
        this.proc.completed(this.request.propfind(this.url))
    }
}
