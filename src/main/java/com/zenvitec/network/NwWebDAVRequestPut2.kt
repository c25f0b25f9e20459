package com.zenvitec.network

import java.io.File

/**
 * ファイルをアップロードするPUTコマンドを送信します。
 *
 * @param proc 完了処理通知先
 * @param request WebDAVリクエストオブジェクト
 * @param url PUT コマンドを送信するURL
 * @param file アップロードするファイル
 */
internal class NwWebDAVRequestPut2(
    private val proc: NwWebDAVRequest.ICompleted,
    private val request: NwWebDAVRequest,
    private val url: String,
    private val file: File
) {
    /**
     * The put call runs in full before proc is notified, and its result is passed on unchanged.
     */
    operator fun invoke(): Unit {
        this.proc.completed(this.request.put(this.url, this.file))
    }
}
