/*
 * Process-wide map from integer IDs to strings; getString and get behave the same, returning null
 * for an unset ID.
 */
package com.zenvitec.lib.utils

import android.util.SparseArray

object AmvStringPool {

    private val map = SparseArray<String>()


    @JvmStatic
    fun getString(id: Int): String? {
        return map.get(id, null)
    }

    @JvmStatic
    fun setString(id: Int, str: String) {
        map.put(id, str)
    }

    /**
     * IDに対応する文字列を取得する
     */
    fun get(id: Int): String? {
        return map.get(id, null)
    }
}
