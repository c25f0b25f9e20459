/*
 * Decides whether a PUT succeeded: status codes 200, 201 and 204 return true, and every other code
 * returns false.
 */
package com.zenvitec.network

/**
 * 成否判定処理
 */
internal val NwWebDAVRequestPut1: (Int) -> Boolean =
{
    statusCode ->
    when (statusCode) {
        200 -> {
            // OK
            true
        }
        201 -> {
            // Created
            true
        }
        // Unlike the PROPFIND and PROPPATCH checks, 207 counts as a failure here.
        204 -> {
            // No Content
            true
        }
        else -> false
    }
}
