/*
 * Treats a move as successful for status 200, 201 or 204; all other codes fail.
 */
package com.zenvitec.network

private object MoveToDestinationSuccess : (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return (p1 == 201 || p1 == 204 || p1 == 200)
    }
}
