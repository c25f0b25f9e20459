/*
 * Accepts only status 200 for a head request; every other status code counts as failure.
 */
package com.zenvitec.network

private object HeadSuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return (p1 == 200)
    }

}
