/*
 * Null-or-empty fallbacks for strings; the lambda form computes the default only when it is
 * needed.
 */
package com.zenvitec.lib.utils

/**
 * The string itself, or the default when it is null or empty.
 */
inline fun String?.contentOrDefault(def: () -> String): String {
  return if (this.isNullOrEmpty()) def() else this
}

fun String?.contentOrDefault(def: String): String {
  return if (this.isNullOrEmpty()) def else this
}
