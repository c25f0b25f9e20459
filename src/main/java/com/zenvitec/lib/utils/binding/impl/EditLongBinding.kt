/*
 * Binds an EditText to nullable Long data, parsing typed text with toLongOrNull; it is two-way by
 * default.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.binding.BindingMode

class EditLongBinding(data: MutableLiveData<Long?>, mode: BindingMode = BindingMode.TwoWay)
	: EditNumberBinding<Long>(data, mode, { it?.toLongOrNull() })
