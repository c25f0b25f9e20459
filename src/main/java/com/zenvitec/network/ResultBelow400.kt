/*
 * Counts any status below 400 as success, so 301 or 0 pass and 400 fails.
 */
package com.zenvitec.network

internal object ResultBelow400 : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return p1 < 400
    }
}
