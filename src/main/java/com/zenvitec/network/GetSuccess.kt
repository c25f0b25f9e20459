/*
 * Accepts only status 200 for a get, so 206 or 304 count as failure.
 */
package com.zenvitec.network

private object GetSuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return (p1 == 200)
    }
}
