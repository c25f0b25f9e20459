/*
 * Binds nullable Float LiveData through the shared NumberBinding logic.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.LiveData

class FloatBinding(data: LiveData<Float?>) : NumberBinding<Float>(data)
