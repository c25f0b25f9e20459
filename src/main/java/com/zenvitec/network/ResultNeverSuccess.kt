/*
 * Rejects every status code, so a result built with it never reports success.
 */
package com.zenvitec.network

internal object ResultNeverSuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return false
    }
}
