/*
 * Wraps the activity or fragment a dialog is shown from and gives uniform access to it as a
 * context, an activity or a fragment.
 */
package com.zenvitec.lib.dialog

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

/**
 * The Activity or Fragment a dialog is shown from.
 */
interface IUtDialogOwner {
    val lifecycleOwner: LifecycleOwner

    fun asContext(): Context

    fun asActivity(): FragmentActivity?

    fun asFragment(): Fragment?
}

class UtDialogOwner(override val lifecycleOwner: LifecycleOwner) : IUtDialogOwner {
    init {
        // Any other lifecycle owner fails here with IllegalArgumentException, so the else branches
        // below are unreachable for a constructed instance.
        require(lifecycleOwner is FragmentActivity || lifecycleOwner is Fragment) { "owner must be FragmentActivity or Fragment" }
    }

    override fun asContext(): Context {
        // requireContext throws IllegalStateException for a fragment not attached to a context.
        return when (val o = lifecycleOwner) {
            is FragmentActivity -> o
            is Fragment -> o.requireContext()
            else -> throw IllegalStateException("no context")
        }
    }

    override fun asActivity(): FragmentActivity? {
        // Gives null for a fragment that is not attached to an activity.
        return when (val o = lifecycleOwner) {
            is FragmentActivity -> o
            is Fragment -> o.activity
            else -> null
        }
    }

    override fun asFragment(): Fragment? = lifecycleOwner as? Fragment
}
