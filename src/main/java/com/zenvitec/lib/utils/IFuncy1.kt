/*
 * Adds a typed one-argument call to the untyped IFuncy contract.
 */
package com.zenvitec.lib.utils

interface IFuncy1<T, R> : IFuncy<R> {
  operator fun invoke(p: T): R
}
