/*
 * Represents one saved organization entry (login ID, name, server URL) and stores the list of them
 * as JSON strings under a single preferences key. Equality uses the trimmed, uppercased ID and the
 * exact URL but ignores the name, which lets LoginUtils replace an entry to update its name.
 * toJson writes the normalized ID, so a save and load round trip normalizes stored IDs.
 */
package com.zenvitec.li.dialog

import com.zenvitec.nt.NtUserDefaults
import org.json.JSONObject
import java.util.Locale

/**
 * serializable な情報を保持するために使うデータクラス
 *
 */
data class OrganizationItem(
    private val id_: String,
    val name: String,
    val url: String
) {
    /**
     * 前後の空白を除いて大文字にしたID
     */
    val id: String get() = id_.trim().uppercase(Locale.US)

    /**
     * 名前なしのコンストラクタ
     *
     * @param id ID
     * @param url URL
     */
    constructor(id: String, url: String): this(id, "", url)

    /**
     * COID用コンストラクタ
     *
     * @param coid COInfo
     */
    constructor(coid: CompanyInfo): this(coid.coLoginId ?: "", "", coid.rootServer ?: "")

    /**
     * 企業名用コンストラクタ
     *
     * @param coid CompanyNameInfo
     */
    constructor(coid: CompanyNameInfo): this(coid.coLoginId ?: "", coid.coName ?: "", coid.rootServer ?: "")

    // valid check
    fun isValid(): Boolean = id.isNotBlank()
    val hasServer: Boolean get() = url.isNotBlank()
    val hasName: Boolean get() = name.isNotBlank()

    // equality check
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrganizationItem) return false
        return (other.id == id) && (other.url == url)
    }
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    fun toJson(): String {
        val format = "{\"id\" : %s, \"name\" : %s, \"url\" : %s}"
        return String.format(format, JSONObject.quote(id), JSONObject.quote(name), JSONObject.quote(url))
    }

    fun toCompanyNameInfo(): CompanyNameInfo {
        return CompanyNameInfo(coLoginId = this.id, coName = this.name, rootServer = this.url)
    }

    companion object {
        /**
         * A new instance on each access; its blank ID makes isValid false.
         */
        val empty: OrganizationItem get() = OrganizationItem("", "", "")

        fun fromJson(jsonStr: String?): OrganizationItem? {
            if (jsonStr == null) return null
            return try {
                val jsonObj = JSONObject(jsonStr)
                OrganizationItem(jsonObj.getString("id"), jsonObj.getString("name"), jsonObj.getString("url"))
            } catch (e: Throwable) {
                // Bad JSON or a missing id, name or url key yields null, which
                // loadFromUserDefaults drops.
                null
            }
        }

        fun loadFromUserDefaults(): List<OrganizationItem> {
            val key = "OrganizationIdList"
            // If any stored element is not a String, the whole list is ignored and an empty list
            // is returned.
            val xs = NtUserDefaults.getInstance().getListValue(key)?.let { ary ->
                if (ary.all { it is String }) ary as List<String>
                else null
            }
            return xs?.mapNotNull { itemStr ->
                OrganizationItem.fromJson(itemStr)
            } ?: emptyList()
        }

        fun saveToUserDefaults(list: List<OrganizationItem>) {
            val key = "OrganizationIdList"
            // Overwrites the whole stored list.
            NtUserDefaults.getInstance().setValue(key, list.map { it.toJson() })
        }
    }
}
