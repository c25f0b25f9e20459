package com.zenvitec.network

/**
 * errorString may be null; isSuccessful and isCancelled are reported as separate flags.
 */
interface NwWebDAVResult {
    /** エラー情報 */
    val errorString: String?

    /** HTTPのレスポンスコード */
    val responseStatusCode: Int

    /** 正常にレスポンスを受け取った場合は true */
    val isSuccessful: Boolean

    /** キャンセルされた場合は true */
    val isCancelled: Boolean
}
