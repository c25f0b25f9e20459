package com.zenvitec.network

/**
 * Result of a WebDAV property request; the raw response bytes come from NwWebDAVBytesResult, and
 * these methods expose the parsed multistatus view.
 */
interface NwWebDAVPropResult : NwWebDAVBytesResult {

    /**
     * multiReponsesのキーがhref
     * multiReponsesの値内のキーがhrefのステータス
     * multiReponsesの値内の値にステータスコード
     * multiReponsesの値内のキーがdeadpropertyの場合、値は無し
     */
    val multiResponses: Map<String, Map<String, Int>>

    /**
     * @return {@link #getMultiResponses()} のキーとなるhref配列
     */
    fun hrefs(): List<String>

    /**
     * @return NsMutableDictionary (key:href  value:NsMutableDictionary（key:プロパティ value:プロパティの値）)
     */
    val liveProperties: Map<String, Map<String, String>>
    /**
     * Keyed by href like getLiveProperties, but holds dead properties.
     */
    val deadProperties: Map<String, Map<String, String>>
    fun isValidMultiResponse(): Boolean
    fun getItemTree(): NwWebDAVItem
}
