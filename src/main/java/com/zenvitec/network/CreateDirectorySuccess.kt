/*
 * Counts a directory creation as successful only for status 200, 201 or 204.
 */
package com.zenvitec.network

private object CreateDirectorySuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return (p1 == 200 || p1 == 201 || p1 == 204)
    }
}
