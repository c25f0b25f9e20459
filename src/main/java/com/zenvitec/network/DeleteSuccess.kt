/*
 * Treats a delete as successful only for status 200 or 204; any other code fails.
 */
package com.zenvitec.network

private object DeleteSuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return (p1 == 200 || p1 == 204)
    }
}
