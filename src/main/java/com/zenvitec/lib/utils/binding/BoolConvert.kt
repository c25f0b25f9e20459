/*
 * Straight gives true only for true; Inverse gives true for false and null.
 */
package com.zenvitec.lib.utils.binding

/**
 * How a Boolean value is applied to a view: as it is, or negated (null then counts as false, so
 * Inverse gives true).
 */
enum class BoolConvert {
	Straight,
	Inverse;

	fun conv(v: Boolean?): Boolean {
		return when (this) {
			Straight -> v == true
			Inverse -> v != true
		}
	}
}
