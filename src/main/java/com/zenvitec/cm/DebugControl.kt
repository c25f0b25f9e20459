/*
 * Loads debug.json from the app's external files folder into a JSONObject, both at construction
 * and on refresh, and returns named sections of it as maps; any failure yields null.
 */
package com.zenvitec.cm

import org.json.JSONObject
import java.io.File

//------------------------------------------------------------------------------
@Suppress("UNCHECKED_CAST")
class DebugControl {

    private var json = load()


    //--------------------------------------------------------------------------
    /**
     * 設定を再読み込みします。
     */
    fun refresh() {
        json = load()
    }


    //--------------------------------------------------------------------------
    /**
     * 指定した名前の設定を Map として取得します。
     */
    fun get(name: String): Map<String, Any>? {
        return try {
            // getJSONObject throws when the name is missing or is not an object, and the catch
            // turns that, or a conversion failure, into null.
            val obj = json?.getJSONObject(name) ?: return null
            CmJson.createMapFromJson(obj)
        } catch (_: Throwable) {
            null
        }
    }


    //--------------------------------------------------------------------------
    /**
     * ファイルから設定を読み込みます。
     */
    private fun load(): JSONObject? {
        return try {
            // If this runs before the application context exists, it throws; the error is logged
            // and json stays null until refresh.
            val context = CmUtils.getApplicationContext() ?: error("too early to load DebugControl.")
            val folder = context.getExternalFilesDir(null) ?: return null
            val file = File(folder, "debug.json")
            if (!file.exists()) {
                return null
            }
            JSONObject(file.readText())
        } catch (e: Throwable) {
            CmLog.error(e)
            null
        }
    }

}
