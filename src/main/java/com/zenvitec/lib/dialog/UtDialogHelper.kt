/*
 * Looks up dialogs by tag in a single FragmentManager. It also gathers every IUtDialog in an
 * activity's fragment tree, depth-first, so that cancelAllDialogs can close them.
 */
package com.zenvitec.lib.dialog

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Finding and closing the dialogs of an Activity or Fragment.
 */
object UtDialogHelper {
    @JvmStatic
    fun findChildDialog(activity: FragmentActivity, tag: String): IUtDialog? {
        // Searches only this manager, not nested child managers. Returns null when the tag is
        // absent or the fragment is not an IUtDialog.
        return activity.supportFragmentManager.findFragmentByTag(tag) as? IUtDialog
    }

    @JvmStatic
    fun findChildDialog(fragment: Fragment, tag: String): IUtDialog? {
        return fragment.childFragmentManager.findFragmentByTag(tag) as? IUtDialog
    }

    /**
     * Every dialog (IUtDialog) shown from the FragmentManager, nested ones first.
     */
    private fun collectDialogs(fm: FragmentManager, list: MutableList<IUtDialog>) {
        for (f in fm.fragments) {
            // Only added fragments have their child managers searched. Children are appended
            // before their parent, which gives the innermost-first order.
            if (f.isAdded) {
                collectDialogs(f.childFragmentManager, list)
            }
            if (f is IUtDialog) {
                list.add(f)
            }
        }
    }

    @JvmStatic
    fun allDialogs(activity: FragmentActivity): List<IUtDialog> {
        return mutableListOf<IUtDialog>().also { collectDialogs(activity.supportFragmentManager, it) }
    }

    /**
     * Cancels every dialog of the activity that has not completed yet, innermost first.
     */
    @JvmStatic
    fun cancelAllDialogs(activity: FragmentActivity) {
        for (d in allDialogs(activity)) {
            // Dialogs that have already finished are skipped, so none reports twice.
            if (!d.status.finished) {
                d.cancel()
            }
        }
    }
}
