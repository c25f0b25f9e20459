/*
 * Assertions that only log: utAssert reports an error with a stack trace through UtLogger,
 * utTenderAssert a warning without one. msg is a lambda so the message is built only on failure.
 */
package com.zenvitec.lib.utils

/**
 * Logs an error with the caller's stack when chk is false; execution goes on, so callers keep a
 * fallback path after it.
 */
fun utAssert(chk: Boolean, msg: (() -> String)? = null) {
  if (!chk) {
    val text = msg?.invoke() ?: "assertion failed"
    // The AssertionError is created only to carry the current stack into the log; it is never
    // thrown.
    UtLogger.stackTrace(AssertionError(text), "utAssert: $text")
  }
}

/**
 * Like utAssert, but only a warning: for conditions that are expected but not relied on.
 */
fun utTenderAssert(chk: Boolean, msg: (() -> String)? = null) {
  if (!chk) {
    UtLogger.warn("utTenderAssert: ${msg?.invoke() ?: "condition not met"}")
  }
}
