@file:JvmName("VfCloudKt")

package com.zenvitec.media.video.network

import com.zenvitec.cm.CmLog

import java.io.File

import org.json.JSONObject

/**
 * 値があれば指定の処理を実行する.
 *
 * @param  fn 入力文字列が存在する場合に実行する処理.
 * @return 指定処理の結果.入力文字列が無い場合はnullを返す.
 */
fun <T> String?.hasValue(fn: (v: String) -> T): T? =
    if (this.isNullOrEmpty()) null else fn(this)

/**
 * ファイル削除.
 */
fun File.safeDelete() {
    // delete() failing reports false; only a thrown error is caught and logged, so this never
    // throws.
    try {
        this.delete()
    } catch (e: Throwable) {
        CmLog.error(e)
    }
}

/**
 * JSONObject から、文字列を取得する.
 *
 *  （取得できなければ、デフォルト値を返す）
 *
 * @param name キー名
 * @param defValue デフォルト値
 * @return 文字列
 */
fun JSONObject.safeGetString(name: String, defValue: String = ""): String =
    try { this.getString(name) ?: defValue } catch (e: Throwable) { defValue }

/**
 * JSONObject から、Long を取得する.
 *
 *  （取得できなければ、デフォルト値を返す）
 *
 * @param name 要素名
 * @param defValue デフォルト値
 * @return 数値
 */
fun JSONObject.safeGetLong(name: String, defValue: Long = 0): Long =
    try { this.getLong(name) } catch (e: Throwable) { defValue }

/**
 * JSONObject から、Int を取得する.
 *
 *  （取得できなければ、デフォルト値を返す）
 *
 * @param name 要素名
 * @param defValue デフォルト値
 * @return 数値
 */
fun JSONObject.safeGetInt(name: String, defValue: Int = 0): Int =
    try { this.getInt(name) } catch (e: Throwable) { defValue }

// The same helpers called with the object as first argument.
@JvmName("safeGetStringOf") fun safeGetString(obj: JSONObject, name: String, defValue: String = ""): String = obj.safeGetString(name, defValue)
@JvmName("safeGetLongOf") fun safeGetLong(obj: JSONObject, name: String, defValue: Long = 0): Long = obj.safeGetLong(name, defValue)
@JvmName("safeGetIntOf") fun safeGetInt(obj: JSONObject, name: String, defValue: Int = 0): Int = obj.safeGetInt(name, defValue)
