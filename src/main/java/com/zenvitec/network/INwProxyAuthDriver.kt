/*
 * Declares the hooks the proxy authentication code calls on the host app: loading and saving
 * stored proxy credentials into a map, and showing a suspending dialog that asks for credentials.
 */
package com.zenvitec.network

/**
 * プロキシ認証情報の独自永続化・ダイアログ表示のためのインターフェース
 */
interface INwProxyAuthDriver {
	fun loadCredentials(entries: MutableMap<String, NwProxyAuthEntity>)
	fun saveCredentials(entries: MutableMap<String, NwProxyAuthEntity>)

	/**
	 * プロキシ情報の入力を求めるダイアログを表示します。ダイアログをキャンセルした場合は null を返します。
	 * @param initialCredential 入力しようとするプロキシ情報。ダイアログ表示時にまず表示されるものです。
	 */
	@NwWorkerThread
	suspend fun showProxyAuthDialog(initialCredential: NwProxyAuthManager.ProxyCredential): NwProxyAuthManager.ProxyCredential?
}
