/*
 * BaseBinding observes the data in every mode except OneWayToSource.
 */
package com.zenvitec.lib.utils.binding

/**
 * Direction of a binding: data to view, view to data, or both.
 */
enum class BindingMode {
	OneWay,
	OneWayToSource,
	TwoWay,
}
