/*
 * Adds a typed no-argument call to the untyped IFuncy contract.
 */
package com.zenvitec.lib.utils

interface IFuncy0<R> : IFuncy<R> {
  operator fun invoke(): R
}
