package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

/**
 * Shows a number in a TextView, one way (null shows as empty).
 */
open class NumberBinding<N : Number>(val numberData: LiveData<N?>)
	: TextBinding(Transformations.map(numberData) { it?.toString() })
{
}
