/*
 * One-time setup: hands the proxy driver to NwProxyAuthManager and the temp file creator to
 * NwWebDAVRequest.
 */
package com.zenvitec.network

/**
 * ライブラリの初期化を行うシングルトンオブジェクト
 */
object NwLib {
	@JvmStatic
	fun initialize(driver: INwProxyAuthDriver, tempFileCreator: NwWebDAVRequest.ITempFileCreator) {
		NwProxyAuthManager.initialize(driver)
		NwWebDAVRequest.tempFileCreator = tempFileCreator
	}
}
