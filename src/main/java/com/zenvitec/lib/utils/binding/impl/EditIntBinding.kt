/*
 * Binds an EditText to nullable Int data, parsing typed text with toIntOrNull; it is two-way by
 * default.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.binding.BindingMode

class EditIntBinding(data: MutableLiveData<Int?>, mode: BindingMode = BindingMode.TwoWay)
	: EditNumberBinding<Int>(data, mode, { it?.toIntOrNull() })
