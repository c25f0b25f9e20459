/*
 * Holds the external logger UtLogger sends output to; only initialize can change it, and passing
 * null restores the android.util.Log fallback.
 */
package com.zenvitec.lib.utils

/**
 * Library-wide settings. The host application hands its log sink over with initialize; until then
 * the library writes to android.util.Log.
 */
object UtLib {
  var externalLogger: IUtExternalLogger? = null
    private set

  @JvmStatic
  fun initialize(logger: IUtExternalLogger?) {
    externalLogger = logger
  }
}
