/*
 * Binds an EditText to nullable Float data, parsing typed text with toFloatOrNull; it is two-way
 * by default.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.binding.BindingMode

class EditFloatBinding(data: MutableLiveData<Float?>, mode: BindingMode = BindingMode.TwoWay)
	: EditNumberBinding<Float>(data, mode, { it?.toFloatOrNull() })
