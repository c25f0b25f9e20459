/*
 * Logging sink with one method per level, each taking a finished message string.
 */
package com.zenvitec.lib.utils

interface IUtExternalLogger {
  fun info(msg: String)
  fun verbose(msg: String)
  fun debug(msg: String)
  fun warn(msg: String)
  fun error(msg: String)
}
