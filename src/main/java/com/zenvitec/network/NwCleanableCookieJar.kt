package com.zenvitec.network

import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie Jar の情報をクリアできる CookieJar を表すインターフェース
 */
interface NwCleanableCookieJar : CookieJar {
	/**
	 * Removes every cookie stored under this host key.
	 */
	fun clearCookie(host: String)
	/**
	 * Removes only cookies under url.host that match the url.
	 */
	fun clearCookie(url: HttpUrl)
	fun clearCookies()
}
