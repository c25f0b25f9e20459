package com.zenvitec.network

/**
 * レスポンスヘッダーを取得できるタイプのリクエスト結果
 */
interface NwWebDAVHeaderResult : NwWebDAVResult {
    /** レスポンスのヘッダー */
    val responseHeader: Map<String, String>
}
