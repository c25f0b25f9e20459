/*
 * Inline Boolean helpers that run a block on true or on false and return the receiver, so onTrue {
 * }.onFalse { } can be chained on one condition.
 */
package com.zenvitec.lib.utils

/**
 * Runs fn when the value is true; returns the value, so calls can be chained on a result.
 */
inline fun Boolean.onTrue(fn: () -> Unit): Boolean {
  if (this) {
    fn()
  }
  return this
}

/**
 * Runs fn when the value is false; returns the value.
 */
inline fun Boolean.onFalse(fn: () -> Unit): Boolean {
  if (!this) {
    fn()
  }
  return this
}
