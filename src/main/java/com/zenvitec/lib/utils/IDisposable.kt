/*
 * Contract for objects that can be released and can report whether they have been.
 */
package com.zenvitec.lib.utils

interface IDisposable {
  val isDisposed: Boolean
  fun dispose()
}
