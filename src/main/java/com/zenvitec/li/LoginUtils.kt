package com.zenvitec.li

import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.li.dialog.CompanyInfo
import com.zenvitec.li.dialog.OrganizationItem
import java.util.Locale

object LoginUtils {
    /**
     * Example: coid "X1" with name "Acme" gives "Acme(X1)"; a blank or null name gives just "X1",
     * or an empty string when coid is null too.
     */
    fun createDisplayCoLoginId(coid: String?, name: String?) = if (!name.isNullOrBlank()) "$name($coid)" else (coid ?: "")

    fun getRootServerUrlAndCoLoginIdFromUrl(url: String): CompanyInfo {
        // オンプレミス時：サーバーアドレス?cid=CO_LOGIN_ID
        // オンプレミスでなければ url をそのまま CO_LOGIN_ID として扱う
        var rootServer: String? = null
        var coLoginId: String? = url
        if (isOnPremise(url)) {
            coLoginId = null
            // rootServer
            val serverAndParam = url.split("?")
            if (serverAndParam.count() > 0) {
                rootServer = serverAndParam[0]
                if (serverAndParam.count() > 1) {
                    // param
                    val params = serverAndParam[1].split("&")
                    for (param in params) {
                        val kv = param.split("=")
                        // Pairs such as "cid" or "cid=a=b" are skipped; if cid repeats the last
                        // one wins, and with no cid the ID stays null.
                        if (kv.count() == 2) {
                            if (kv[0] == "cid") {
                                coLoginId = kv[1].uppercase(Locale.US)
                            }
                        }
                    }
                }
            }
        }
        return CompanyInfo(coLoginId, rootServer)
    }

    fun companyNameByLoginId(coid: String?, url: String?): String? {
        if (coid.isNullOrBlank()) return null
        val checkItem = OrganizationItem(coid, url ?: "")
        return OrganizationItem.loadFromUserDefaults().firstOrNull() { it == checkItem }?.name
    }

    /*
     * オンプレミスか検出
     */
    fun isOnPremise(url: String): Boolean = url.startsWith("http://") || url.startsWith("https://")

    var cloudServiceRootServer: String?
        get() = CsCloudServiceContext.getInstance().rootServer
        set(v) {
            CsCloudServiceContext.getInstance().rootServer = v
        }

    /**
     * co_login_id とサーバーをリストに追加する
     *
     * @param coLoginId
     * @param coName
     * @param rootServer
     */
    fun updateOrganizationList(coLoginId: String, coName: String, rootServer: String) {
        if (coLoginId.isEmpty()) return
        var organizationList: List<OrganizationItem>? = null
        val newItem = OrganizationItem(coLoginId, coName, rootServer)
        val savedList = OrganizationItem.loadFromUserDefaults()
        // 同じ項目があれば置き換え、なければ追加する
        if (savedList.isNotEmpty()) {
            organizationList = savedList.toMutableList()
            var isExist = false
            organizationList.listIterator().run {
                while (hasNext()) {
                    val old = next()
                    // Every saved entry equal to the new one is replaced, which refreshes its
                    // stored name.
                    if (old == newItem) {
                        set(newItem)
                        isExist = true
                    }
                }
            }
            if (!isExist) {
                organizationList.add(newItem)
            }
        } else {
            organizationList = listOf<OrganizationItem>(newItem)
        }

        OrganizationItem.saveToUserDefaults(organizationList)
    }
}
