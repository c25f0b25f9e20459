/*
 * Base dialog fragment that sets a final status once and hands the finished dialog to whoever
 * waits for it. complete() and the framework's onCancel() share one path: set status, call
 * onComplete(), then notifyResult(). status and immortalTaskName are stored in the arguments
 * bundle, so they survive re-creation. directReceptor is a plain field and is lost with the
 * instance. The show() overloads refuse to commit once the target FragmentManager has saved its
 * state.
 */
package com.zenvitec.lib.dialog

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.lib.utils.UtLog
import java.lang.ref.WeakReference

/**
 * DialogFragment base of the library's dialogs.
 *
 * When the dialog completes, its result goes, in this order, to the immortal task that showed it,
 * to the receptor that the hosts (parent fragments, then the activity) give for the dialog's tag,
 * or, failing those, to the NamedReceptor that showed it.
 */
abstract class UtDialogBase : DialogFragment(), IUtDialog {
    companion object {
        val dialogLogger = UtLog("UtDialog")
    }

    open val logger: UtLog
        get() = dialogLogger

    /**
     * Delegates for values kept in the arguments bundle.
     */
    val bundle = UtBundleDelegate { ensureArguments() }

    override fun ensureArguments(): Bundle {
        // Creates and attaches an empty Bundle on first use, so bundle-backed properties can be
        // written before the dialog is shown.
        return arguments ?: Bundle().also { arguments = it }
    }

    override val asFragment: DialogFragment
        get() = this

    final override var status: IUtDialog.Status by bundle.enum(IUtDialog.Status.UNKNOWN)
        private set

    override var immortalTaskName: String? by bundle.stringNullable

    /**
     * The receptor that showed this dialog; used only when no host knows the tag.
     */
    internal var directReceptor: WeakReference<IUtDialogResultReceptor>? = null

    /**
     * Called once the status is set, before the result is handed over.
     */
    protected open fun onComplete() {
    }

    override fun complete(status: IUtDialog.Status) {
        // A finished status is final: a second complete() or cancel() neither changes it nor
        // reports again.
        if (this.status.finished) {
            return
        }
        this.status = status
        onComplete()
        notifyResult()
        // dismiss() commits a transaction, which is rejected after state saving, so the
        // loss-tolerant variant is used then. A dialog that is not added is left alone.
        if (isAdded && !isStateSaved) {
            dismiss()
        } else if (isAdded) {
            dismissAllowingStateLoss()
        }
    }

    override fun cancel() {
        complete(IUtDialog.Status.NEGATIVE)
    }

    /**
     * The dialog was cancelled by the framework (back key, touch outside).
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The framework is already closing the dialog, so no dismiss is issued here. The guard
        // stops a second report when complete() ran first.
        if (!status.finished) {
            status = IUtDialog.Status.NEGATIVE
            onComplete()
            notifyResult()
        }
    }

    private fun findReceptor(tag: String): IUtDialogResultReceptor? {
        // Walks from the nearest parent fragment outward and then to the activity; the first host
        // that knows the tag wins. A dialog shown through show(fragment, ...) has that fragment as
        // its parentFragment.
        var f: Fragment? = parentFragment
        while (f != null) {
            (f as? IUtDialogHost)?.queryDialogResultReceptor(tag)?.let { return it }
            f = f.parentFragment
        }
        return (activity as? IUtDialogHost)?.queryDialogResultReceptor(tag)
    }

    private fun notifyResult() {
        val taskName = immortalTaskName
        if (taskName != null) {
            val task = UtImmortalTaskManager.taskOf(taskName)?.task
            // resumeDialog returns false when the task is not waiting, and the result then falls
            // through to the receptors.
            if (task != null && task.resumeDialog(this)) {
                return
            }
        }
        val tag = this.tag
        val receptor = (if (tag != null) findReceptor(tag) else null) ?: directReceptor?.get()
        if (receptor == null) {
            logger.debug("no receptor for $tag")
            return
        }
        receptor.onDialogResult(this)
    }

    fun show(activity: FragmentActivity, tag: String?) {
        val fm = activity.supportFragmentManager
        if (fm.isStateSaved) {
            logger.warn("cannot show $tag: state already saved")
            return
        }
        show(fm, tag)
    }

    fun show(fragment: Fragment, tag: String?) {
        val fm = fragment.childFragmentManager
        if (fm.isStateSaved) {
            logger.warn("cannot show $tag: state already saved")
            return
        }
        show(fm, tag)
    }

    fun show(owner: IUtDialogOwner, tag: String?) {
        val fragment = owner.asFragment()
        if (fragment != null) {
            show(fragment, tag)
        } else {
            show(owner.asActivity() ?: return, tag)
        }
    }
}
