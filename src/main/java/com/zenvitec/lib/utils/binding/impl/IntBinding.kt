/*
 * Binds nullable Int LiveData through the shared NumberBinding logic.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.LiveData

class IntBinding(data: LiveData<Int?>): NumberBinding<Int>(data)
