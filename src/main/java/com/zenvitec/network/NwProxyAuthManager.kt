/*
 * Keeps proxy credentials in memory keyed by "host:port", loaded and saved through a driver
 * object. Authentication failures for an OkHttp route create or reuse the entity for that key and
 * hand control to it, while success and unknown-status reports go to the entity whose heroThread
 * matches the calling thread's id. WebView HTTP auth requests are answered from the saved
 * credential of a matching entry, found either by parsing the host directly or by asking the
 * default ProxySelector. initialize must run before any call that loads or saves.
 */
package com.zenvitec.network

import android.webkit.HttpAuthHandler
import android.webkit.WebView

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.nio.charset.StandardCharsets

import okhttp3.Credentials
import okhttp3.Route

/**
 * プロキシ認証管理
 */
object NwProxyAuthManager {

    /**
     * Any load or save before initialize fails with UninitializedPropertyAccessException, because
     * the property is lateinit.
     */
    lateinit var driver: INwProxyAuthDriver

    /**
     * Key is "hostname:port", the same form HostPort.hostString produces, for example
     * "proxy.local:8080".
     */
    private val mEntities = mutableMapOf<String, NwProxyAuthEntity>()

    /**
     * ドライバーを設定し、保存済みの認証情報を読み込む
     */
    @JvmStatic
    fun initialize(driver: INwProxyAuthDriver) {
        this.driver = driver
        load()
    }

    /**
     * 保存済みの認証情報を読み込む
     */
    private fun load() {
        // The map itself is passed to the driver, so loading works by filling the shared map in
        // place rather than replacing it.
        this.driver.loadCredentials(mEntities)
    }

    /**
     * 認証情報を保存する
     */
    private fun save() {
        this.driver.saveCredentials(mEntities)
    }

    /**
     * 保持しているプロキシ認証情報を全て消去する
     */
    @JvmStatic
    fun clearProxyAuthInfo() {
        // Saves only when something was removed, so clearing an empty map causes no driver write.
        if (mEntities.isNotEmpty()) {
            mEntities.clear()
            save()
        }
    }

    /**
     * プロキシ認証の失敗を通知する
     * @param route         認証に失敗したルート
     * @param dialogOpening ダイアログを開く際に呼び出される
     */
    suspend fun onProxyAuthFailed(
        route: Route?,
        dialogOpening: () -> Unit
    ): ProxyCredential? {
        val addrStr = route?.socketAddress?.hostName ?: "<uav>"
        val portStr = route?.socketAddress?.port ?: 0
        val addrPort = "$addrStr:$portStr"

        // On the first failure for a key, a new entity is stored with no credential and the Basic
        // type; later failures for the same proxy reuse it. A route to proxy.local port 8080 maps
        // to key "proxy.local:8080".
        val entity = mEntities.getOrPut(addrPort) {
            NwProxyAuthEntity(null, VAL_BASIC_TYPE)
        }

        return entity.onProxyAuthFailed(dialogOpening)
    }

    /**
     * プロキシ認証の成功を通知する
     */
    suspend fun onProxyAuthSucceeded() {
        val calling = Thread.currentThread().id
        // Only the first entity claimed by the current thread id is notified, and it is saved only
        // when its handler returns true.
        for (entry in mEntities) {
            val hero = entry.value.heroThread
            if (hero != null && hero == calling) {
                if (entry.value.onProxyAuthSucceeded()) {
                    save()
                }
                return
            }
        }
    }

    /**
     * プロキシの認証状態不明を通知する
     */
    suspend fun onProxyAuthUnknownStatus() {
        // Uses the same thread-id matching as onProxyAuthSucceeded, but never saves.
        val calling = Thread.currentThread().id
        for (entry in mEntities) {
            val hero = entry.value.heroThread
            if (hero != null && hero == calling) {
                entry.value.onProxyAuthUnknownStatus()
                return
            }
        }
    }

    /**
     * WebViewでの認証処理
     * @param view      [I] WebView
     * @param handler   [I] AuthHandler
     * @param host      [I] ホスト名
     * @param realm     [I] Realm
     * @param reqUrl    [I] リクエストURL
     */
    @JvmStatic
    fun handleOnReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String,
        reqUrl: String
    ) {
        // When host carries a numeric port, the lookup key is rebuilt from the parsed parts, so
        // "proxy:08080" looks up "proxy:8080". In this branch a missing credential cancels without
        // consulting the ProxySelector.
        val addrPort = HostPort.parse(host)
        if (addrPort != null) {
            val entity = mEntities[addrPort.hostString]
            val credential: ProxyCredential? = entity?.savedCredential

            if (credential != null) {
                handler.proceed(credential.username, credential.password)
            } else {
                handler.cancel()
            }
            return
        }

        try {
            // Runs only when host has no parsable port; the default ProxySelector lists proxies
            // for the request URL, and only HTTP ones are checked.
            val cs = ProxySelector.getDefault().select(URI(reqUrl))
            var credential: ProxyCredential? = null
            for (p in cs) {
                if(p?.type() == Proxy.Type.HTTP){
                    // Builds the key the same way onProxyAuthFailed does, from hostName and port,
                    // so both paths address the same entries.
                    val addrPort = if(p.address() is InetSocketAddress){
                        val isa = p.address() as InetSocketAddress
                        "${isa.hostName}:${isa.port}"
                    }else{
                        p.address().toString()
                    }
                    // The host part must match exactly, so host "proxy" does not match "proxy2:8080".
                    // A saved credential that matches stops the search.
                    if(addrPort.startsWith("$host:")){
                        val saved = mEntities[addrPort]?.savedCredential
                        if(saved != null){
                            credential = saved
                            break
                        }
                    }
                }
            }
            if(credential != null){
                handler.proceed(credential.username, credential.password)
            }else{
                handler.cancel()
            }
        }catch (ex: Exception) {
            // Any failure, such as a malformed reqUrl rejected by URI, is logged and the request
            // is cancelled rather than left pending.
            NwLogger.stackTrace(ex)
            handler.cancel()
        }
    }

    const val VAL_BASIC_TYPE = "Basic"

    /** プロキシ認証情報 */
    data class ProxyCredential(val username: String, val password: String) {
        /**
         * Produces an HTTP Basic authorization value, with the username and password encoded as
         * UTF-8.
         */
        fun getBasic() = Credentials.basic(username, password, StandardCharsets.UTF_8)
    }

    /** プロキシアドレスとポート番号 */
    data class HostPort(val hostname: String, val port: Int) {
        companion object {
            /**
             * 文字列表現から名前とポート番号分離して返す
             *
             * 名前とポート番号部分が正しくパースできない場合は null を返す
             *
             * @param hostString 「名前:ポート番号」形式の文字列
             */
            fun parse(hostString: String): HostPort? {
                // Splits at the first colon, so "a:b:80" gives port text "b:80", which fails to
                // parse and returns null. The port is not range-checked: "h:99999" yields 99999.
                val separatorIndex = hostString.indexOf(":")
                if (separatorIndex < 0) {
                    // 有効なポート番号はプロトコルによって利用不可能な数のものもあるのだが
                    // 文字列からポート番号部分が切り出せさえすれば許容すること
                    return null
                }

                val name = hostString.substring(0, separatorIndex)
                val port = hostString.substring(separatorIndex + 1).toIntOrNull() ?: return null
                return HostPort(name, port)
            }
        }

        /**
         * Rebuilds the canonical "hostname:port" string used as the key in the credential map.
         */
        val hostString: String get() = "$hostname:$port"
    }
}
