/*
 * Exception type for this package, carrying a message and an optional underlying cause.
 */
package com.zenvitec.video

@Suppress("unused")
class AmvException(msg: String, cause: Throwable? = null) : Exception(msg, cause)
