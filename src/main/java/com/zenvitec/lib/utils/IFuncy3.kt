/*
 * Adds a typed three-argument call to the untyped IFuncy contract.
 */
package com.zenvitec.lib.utils

interface IFuncy3<T1, T2, T3, R> : IFuncy<R> {
  operator fun invoke(p1: T1, p2: T2, p3: T3): R
}
