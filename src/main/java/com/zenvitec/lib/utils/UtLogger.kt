/*
 * Routes each level to UtLib.externalLogger when one is set, otherwise to the matching
 * android.util.Log call under a fixed tag. The other loggers of the library end here, so
 * installing an external logger redirects their output.
 */
package com.zenvitec.lib.utils

import android.util.Log

/**
 * Static log facade of the library: writes to the external logger given to UtLib.initialize, or to
 * android.util.Log under the tag "UtLib" when there is none.
 */
object UtLogger {
  private const val TAG = "UtLib"

  @JvmStatic
  fun debug(msg: String) {
    UtLib.externalLogger?.debug(msg) ?: Log.d(TAG, msg)
  }

  @JvmStatic
  fun info(msg: String) {
    UtLib.externalLogger?.info(msg) ?: Log.i(TAG, msg)
  }

  @JvmStatic
  fun verbose(msg: String) {
    UtLib.externalLogger?.verbose(msg) ?: Log.v(TAG, msg)
  }

  @JvmStatic
  fun warn(msg: String) {
    UtLib.externalLogger?.warn(msg) ?: Log.w(TAG, msg)
  }

  @JvmStatic
  fun error(msg: String) {
    UtLib.externalLogger?.error(msg) ?: Log.e(TAG, msg)
  }

  @JvmStatic
  fun stackTrace(e: Throwable, msg: String? = null) {
    // An exception without a message gives an empty first line before the trace.
    error("${msg ?: e.message ?: ""}\n${Log.getStackTraceString(e)}")
  }
}
