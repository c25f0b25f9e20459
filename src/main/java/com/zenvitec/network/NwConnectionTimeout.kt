package com.zenvitec.network

/**
 * ネットワークの接続タイムアウト秒数
 */
internal enum class NwConnectionTimeout(val seconds: Long) {
	/**
	 * プロキシやキャッシュサーバに直接接続する場合のタイムアウト
	 */
	SHORT(5),
	/**
	 * 一般的な処理で使用されるネットワークやファイルI/O（リクエストボディ／レスポンスボディ関係の処理）を待つためのタイムアウト
	 */
	MEDIUM(60),
	/**
	 * 長時間待つ前提のネットワークやファイルI/O（リクエストボディ／レスポンスボディ関係の処理）を待つためのタイムアウト
	 */
	LONG(300),
}
