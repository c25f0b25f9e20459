/*
 * Maps values to view resource IDs and back, in both directions.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.annotation.IdRes

interface IIDValueResolver<T> {
	@IdRes fun value2id(v: T): Int
	fun id2value(@IdRes id: Int): T
}
