package com.zenvitec.network

/**
 * PROPPATCH コマンドを送信します。
 *
 * @param proc 完了処理通知先
 * @param request WebDAVリクエストオブジェクト
 * @param url PROPPATCH コマンドを送信するURL
 * @param setProperties 設定&編集するプロパティ
 * @param removeProperties 削除するプロパティ
 */
internal class NwWebDAVRequestProppatch1(
    private val proc: NwWebDAVRequest.IPropCompleted,
    private val request: NwWebDAVRequest,
    private val url: String,
    private val setProperties: Map<String, String>,
    private val removeProperties: List<String>
) {
    /**
     * Both property sets travel in one proppatch call, and the result is handed to proc unchanged
     * once that call returns.
     */
    operator fun invoke(): Unit {
        this.proc.completed(this.request.proppatch(this.url, this.setProperties, this.removeProperties))
    }
}
