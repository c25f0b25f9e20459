/*
 * Callback contract: an equality check through compare, plus an untyped positional invoke_.
 */
package com.zenvitec.lib.utils

interface IFuncy<R> {
  fun compare(other: Any?): Boolean
  fun invoke_(vararg args: Any?): R
}
