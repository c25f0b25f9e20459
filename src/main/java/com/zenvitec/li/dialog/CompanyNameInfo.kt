/*
 * Holds a company login ID, root server and company name, each nullable.
 */
package com.zenvitec.li.dialog

data class CompanyNameInfo(val coLoginId: String?, val rootServer: String?, val coName: String?)
