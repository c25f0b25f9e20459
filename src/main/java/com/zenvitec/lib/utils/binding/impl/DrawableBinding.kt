/*
 * Pushes drawables from LiveData into a view through a caller-supplied function, in one direction
 * only.
 */
package com.zenvitec.lib.utils.binding.impl

import android.graphics.drawable.Drawable
import android.view.View
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode

open class DrawableBinding<V : View>(override val data: LiveData<Drawable?>, val apply: (V, Drawable) -> Unit)
    : BaseBinding<Drawable?>(BindingMode.OneWay)
{
	override fun onDataChanged(v: Drawable?) {
		// A null drawable is skipped, so apply never receives null and the view keeps its current
		// image.
		if (v == null)
			return
		@Suppress("UNCHECKED_CAST")
		apply(view as? V ?: return, v)
	}
}
