package com.zenvitec.network

import java.io.File

/**
 * レスポンスデータがファイル格納されるリクエスト結果
 */
interface NwWebDAVFileResult : NwWebDAVHeaderResult {

    /**　レスポンスファイル(ボディー) */
    val responseFile: File?
}
