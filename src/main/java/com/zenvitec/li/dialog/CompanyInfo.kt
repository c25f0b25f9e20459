/*
 * Holds a company login ID and its root server, either possibly null.
 */
package com.zenvitec.li.dialog

data class CompanyInfo(val coLoginId: String?, val rootServer: String?)
