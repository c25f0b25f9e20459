/*
 * Adds a typed two-argument call to the untyped IFuncy contract.
 */
package com.zenvitec.lib.utils

interface IFuncy2<T1, T2, R> : IFuncy<R> {
  operator fun invoke(p1: T1, p2: T2): R
}
