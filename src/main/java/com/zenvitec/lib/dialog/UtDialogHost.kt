/*
 * Connects dialogs to their result handlers by tag rather than by object reference.
 * UtDialogHostManager keeps a tag-to-receptor table and searches child hosts after it. A
 * NamedReceptor registers itself when constructed and stores optional client data in the dialog's
 * arguments under a key derived from the tag. It also sets itself as the dialog's fallback
 * receptor. Later it wraps the completed dialog and that data into an ISubmission for its
 * callback.
 */
package com.zenvitec.lib.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/**
 * Receives a dialog when it has completed.
 */
interface IUtDialogResultReceptor {
    fun onDialogResult(caller: IUtDialog)
}

/**
 * Finds the receptor for a dialog by the dialog's fragment tag. Activities and Fragments that show
 * dialogs implement it (usually by asking a UtDialogHostManager kept in their ViewModel), so a
 * result still arrives after the Activity or Fragment has been re-created.
 */
interface IUtDialogHost {
    fun queryDialogResultReceptor(tag: String): IUtDialogResultReceptor?
}

/**
 * Table of receptors by tag, usually a ViewModel member. register() makes a NamedReceptor whose
 * showDialog() shows a dialog under the receptor's tag; the dialog's result then comes back to the
 * receptor's callback.
 */
class UtDialogHostManager : IUtDialogHost {
    private val receptorMap = mutableMapOf<String, IUtDialogResultReceptor>()
    private val childHosts = mutableListOf<IUtDialogHost>()

    override fun queryDialogResultReceptor(tag: String): IUtDialogResultReceptor? {
        // Searches its own table first, then child hosts in the order they were added. If both
        // this manager and a child map "save", this manager's receptor is returned.
        receptorMap[tag]?.let { return it }
        for (h in childHosts) {
            h.queryDialogResultReceptor(tag)?.let { return it }
        }
        return null
    }

    fun setReceptor(tag: String, receptor: IUtDialogResultReceptor) {
        receptorMap[tag] = receptor
    }

    fun setReceptor(tag: String, fn: (IUtDialog) -> Unit) {
        receptorMap[tag] = object : IUtDialogResultReceptor {
            override fun onDialogResult(caller: IUtDialog) = fn(caller)
        }
    }

    /**
     * Sets (or, with null, removes) the receptor for tag.
     */
    operator fun set(tag: String, receptor: IUtDialogResultReceptor?) {
        if (receptor != null) {
            receptorMap[tag] = receptor
        } else {
            receptorMap.remove(tag)
        }
    }

    /**
     * Also searches child hosts, unlike find(), which reads only this manager's table.
     */
    operator fun get(tag: String): IUtDialogResultReceptor? = queryDialogResultReceptor(tag)

    fun removeReceptor(tag: String) {
        receptorMap.remove(tag)
    }

    fun addChildHost(host: IUtDialogHost) {
        childHosts.add(host)
    }

    fun removeChildHost(host: IUtDialogHost) {
        childHosts.remove(host)
    }

    fun clear() {
        receptorMap.clear()
        childHosts.clear()
    }

    /**
     * The completed dialog and the client data given to showDialog.
     */
    interface ISubmission<D : IUtDialog> {
        val dialog: D
        val clientData: Any?
    }

    /**
     * Receptor registered under a tag. The client data is kept in the dialog's arguments, so it
     * survives re-creation of the dialog.
     */
    inner class NamedReceptor<D : IUtDialog>(val tag: String, private val submit: (ISubmission<D>) -> Unit) : IUtDialogResultReceptor {
        /**
         * For tag "confirm" the key is "confirm.clientData", so each tag's data has its own slot
         * in the arguments.
         */
        private val clientDataKey = "$tag.clientData"

        init {
            // Registering in init means that merely creating a receptor replaces whatever was
            // registered under the same tag.
            setReceptor(tag, this)
        }

        override fun onDialogResult(caller: IUtDialog) {
            // Null when showDialog got no client data, since prepare() stores only non-null
            // values.
            val clientData = UtBundleDelegate.getAny(caller.asFragment.arguments, clientDataKey)
            @Suppress("UNCHECKED_CAST")
            val submission = object : ISubmission<D> {
                override val dialog: D = caller as D
                override val clientData: Any? = clientData
            }
            submit(submission)
        }

        private fun prepare(dialog: D, clientData: Any?): D {
            if (clientData != null) {
                UtBundleDelegate.putAny(dialog.ensureArguments(), clientDataKey, clientData)
            }
            (dialog as? UtDialogBase)?.directReceptor = WeakReference(this)
            return dialog
        }

        /**
         * Shows the dialog made by creator, unless a dialog with this tag is already shown.
         */
        @JvmOverloads
        fun showDialog(activity: FragmentActivity, clientData: Any? = null, creator: (NamedReceptor<D>) -> D) {
            // A dialog already present under this tag wins: creator is not called, so a repeated
            // tap does not stack a second copy.
            if (UtDialogHelper.findChildDialog(activity, tag) != null) return
            // prepare() runs before showing, so the client data and the fallback receptor are in
            // place before any result can arrive. A dialog that is not a UtDialogBase is then
            // shown without the saved-state check.
            val dialog = prepare(creator(this), clientData)
            (dialog as? UtDialogBase)?.show(activity, tag) ?: dialog.asFragment.show(activity.supportFragmentManager, tag)
        }

        @JvmOverloads
        fun showDialog(fragment: Fragment, clientData: Any? = null, creator: (NamedReceptor<D>) -> D) {
            if (UtDialogHelper.findChildDialog(fragment, tag) != null) return
            val dialog = prepare(creator(this), clientData)
            (dialog as? UtDialogBase)?.show(fragment, tag) ?: dialog.asFragment.show(fragment.childFragmentManager, tag)
        }

        @JvmOverloads
        fun showDialog(owner: IUtDialogOwner, clientData: Any? = null, creator: (NamedReceptor<D>) -> D) {
            val fragment = owner.asFragment()
            // A fragment owner is preferred. With neither a fragment nor an activity, nothing is
            // shown.
            if (fragment != null) {
                showDialog(fragment, clientData, creator)
            } else {
                val activity = owner.asActivity() ?: return
                showDialog(activity, clientData, creator)
            }
        }

        fun dispose() {
            // Removes whatever is registered under the tag at that moment, even a receptor created
            // later for the same tag.
            removeReceptor(tag)
        }
    }

    /**
     * Registers a receptor for tag. The manager and the returned receptor should live equally long
     * (both members of one ViewModel).
     */
    fun <D : IUtDialog> register(tag: String, submit: (ISubmission<D>) -> Unit): NamedReceptor<D> {
        return NamedReceptor(tag, submit)
    }

    /**
     * Registers a receptor whose callback does not look at the dialog.
     */
    @JvmName("registerSimple")
    fun register(tag: String, submit: () -> Unit): NamedReceptor<IUtDialog> {
        return NamedReceptor(tag) { submit() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <D : IUtDialog> find(tag: String): NamedReceptor<D>? {
        // Returns only a NamedReceptor from this manager's own table. The type argument is not
        // checked, so ask for the D it was registered with.
        return receptorMap[tag] as? NamedReceptor<D>
    }
}
