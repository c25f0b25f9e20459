/*
 * Keeps cookies in memory, grouped by the request host and then by domain, path and name, behind
 * synchronized methods so OkHttp threads can share one jar. Responses add or replace cookies under
 * the host. Requests read back the unexpired cookies that match the URL, and expired ones are
 * removed during that read. The clear methods drop cookies for a host, for a URL or for all hosts.
 */
package com.zenvitec.network

import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 *　ハンドルキャッシュを行う Cookie Jar 実装
 */
class NwCookieJar : NwCleanableCookieJar {
	//	Cookie格納用map
	private val cookieStore = mutableMapOf<String, MutableMap<CookieKey, Cookie>>()

	//	cookieのダンプ
	private fun dumpCookies(cookies: Collection<Cookie>) {
		if(!cookies.isEmpty()){
			cookies.forEach { cookie ->
				NwLogger.debug("  cookie:${cookie.name}:path=${cookie.path}")
			}
		}else{
			NwLogger.debug("  no-cookie")
		}
	}

	//	Cookie保存
	@Synchronized
	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		NwLogger.debug("NwCookieJar: Save cookies : ${url.host}.\n")
		dumpCookies(cookies)

		// Cookies are filed under url.host, not under the cookie's domain, so a cookie is only
		// offered again to requests for the same host name.
		val map = this.cookieStore.getOrPut(url.host) { mutableMapOf() }
		for (cookie in cookies) {
			val key = CookieKey(cookie)
			// A later cookie with the same domain, path and name replaces the earlier one, as
			// CookieKey is a data class with value equality.
			map[key] = cookie
		}
	}

	//	Cookie読み込み
	@Synchronized
	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		val cookies = this.cookieStore[url.host]?.let {
			mutableListOf<Cookie>().apply {
				//	対象のホストに関するcookieをコピー
				val iterator = it.entries.iterator()
				while (iterator.hasNext()) {
					val cookie: Cookie = iterator.next().value
					// Expired cookies are removed lazily, only when the host is loaded.
					// Non-matching live cookies are kept.
					if (cookie.expiresAt < System.currentTimeMillis()) {
						iterator.remove()
					} else if (cookie.matches(url)) {
						//	urlと整合があれば追加
						add(cookie)
					}
				}
			}
		} ?: emptyList()
		NwLogger.debug("NwCookieJar: Load cookies : ${url.host}.\n")
		dumpCookies(cookies)
		return cookies
	}

	/**
	 * @[host]に対するCookieをクリアする。
	 */
	@Synchronized
	override fun clearCookie(host: String) {
		NwLogger.debug("NwCookieJar: Clear cookies for host: $host.")
		this.cookieStore.remove(host)
	}

	/**
	 * @[url]に対するCookieをクリアする。
	 */
	@Synchronized
	override fun clearCookie(url: HttpUrl) {
		// Only cookies that match the URL are removed. The host entry stays in the map even when
		// it becomes empty.
		val cookies = this.cookieStore[url.host] ?: return
		val iterator = cookies.entries.iterator()
		while (iterator.hasNext()) {
			val cookie: Cookie = iterator.next().value
			if (cookie.matches(url)) {
				iterator.remove()
			}
		}
	}

	/**
	 * 全ホストのCookieをクリアする。
	 */
	@Synchronized
	override fun clearCookies() {
		NwLogger.debug("NwCookieJar: Clear all cookies.")
		this.cookieStore.clear()
	}

	/**
	 * Cookie データを Dictionary のキーにするためのクラス
	 */
	data class CookieKey(val domain: String, val path: String, val name: String) {
		/**
		 * Builds the key from the cookie's own domain, path and name. Value and expiry are not
		 * part of the key.
		 */
		constructor(cookie: Cookie) : this(cookie.domain, cookie.path, cookie.name)
	}
}
