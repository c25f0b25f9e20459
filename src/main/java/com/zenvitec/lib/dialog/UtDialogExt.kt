/*
 * Shortcuts that build a dialog with creator and show it from an activity or as a fragment's
 * child. They return the dialog even when show() declined because state was saved.
 */
package com.zenvitec.lib.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows the dialog made by creator from this activity and returns it.
 */
fun <D : UtDialogBase> FragmentActivity.showDialog(tag: String? = null, creator: () -> D): D {
    return creator().also { it.show(this, tag) }
}

/**
 * Shows the dialog made by creator as a child of this fragment and returns it.
 */
fun <D : UtDialogBase> Fragment.showDialog(tag: String? = null, creator: () -> D): D {
    return creator().also { it.show(this, tag) }
}
