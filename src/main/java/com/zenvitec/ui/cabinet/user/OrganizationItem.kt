/*
 * Describes one organization a login can connect to, and keeps the list of them as JSON strings in
 * user defaults. Equality and hash use only id and url, so items that differ only in name count as
 * equal. loadFromUserDefaults parses each stored string and silently drops any that fail. It
 * returns an empty list when nothing is stored.
 */
package com.zenvitec.ui.cabinet.user

import com.zenvitec.nt.NtUserDefaults

import org.json.JSONObject

/**
 * ログインIDと接続する組織情報
 *
 * @param id ID とする
 * @param name 組織名
 * @param url 接続する際のURL
 */
data class OrganizationItem(val id: String, val name: String, val url: String) {

    // id と url で等価判定する
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else {
            // A null or a different type fails the safe cast and yields false.
            val another = other as? OrganizationItem ?: return false
            if (another.id == this.id && another.url == this.url) {
                return true
            }
            return false
        }
    }

    // 等価に合わせて実装
    override fun hashCode(): Int {
        // Name is left out so that equal items always have equal hashes.
        var rtn = id.hashCode()
        rtn = 31 * rtn + url.hashCode()
        return rtn
    }





    /**
     * JSONObject.quote escapes each value and wraps it in quotes, so a name containing quotes
     * still gives valid JSON.
     */
    fun toJson(): String {
        return "{" +
                """"id" : ${JSONObject.quote(id)}, """ +
                """"name" : ${JSONObject.quote(name)}, """ +
                """"url" : ${JSONObject.quote(url)}""" +
                "}"
    }
    companion object {

        /**
         * The getter builds a new instance on each access.
         */
        val empty: OrganizationItem get() = OrganizationItem("", "", "")
        private fun fromJson(jsonStr: String?): OrganizationItem? {
            return try {
                // A null string makes !! throw, and the catch below turns that, bad JSON or a
                // missing key into null.
                val json = JSONObject(jsonStr!!)
                OrganizationItem(
                    json.getString("id"),
                    json.getString("name"),
                    json.getString("url")
                )
            } catch (t: Throwable) {
                null
            }
        }

        /**
         * ユーザーデフォルトから読み込み
         */
        @JvmStatic
        fun loadFromUserDefaults(): List<OrganizationItem> {
            // The as? cast checks only that the value is a List, and any other stored value is
            // treated as absent.
            val strListOrNull = NtUserDefaults.getInstance().getListValue("OrganizationIdList") as? List<String>
            val ret = strListOrNull?. let {
                // OrganizationItemに変換する
                it.mapNotNull {s ->
                    fromJson(s)
                }
            }
            // 空配列を返しておく(null を返して困ることが無いようにする)
            return ret ?: listOf()
        }

        /**
         * ユーザーデフォルトへ保存
         */
        fun saveToUserDefaults(list: List<OrganizationItem>) {
            val strList = list.map {
                it.toJson()
            }
            // Uses the same key as loading and replaces the whole stored list.
            NtUserDefaults.getInstance().setValue("OrganizationIdList", strList)
        }
    }
}
