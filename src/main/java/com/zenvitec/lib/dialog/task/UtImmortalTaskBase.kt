/*
 * Long-lived task that registers itself with UtImmortalTaskManager for the length of execute() and
 * can suspend on dialogs. showDialog parks one continuation, tags the dialog with taskName and
 * shows it. UtDialogBase finds the task by that name and calls resumeDialog, which resumes the
 * continuation once.
 */
package com.zenvitec.lib.dialog.task

import com.zenvitec.lib.dialog.IUtDialog
import com.zenvitec.lib.dialog.IUtDialogOwner
import com.zenvitec.lib.dialog.UtDialogBase
import com.zenvitec.lib.utils.UtLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base of an immortal task: fire() runs execute() in UtImmortalTaskManager's scope under taskName,
 * so it goes on while Activities are re-created. showDialog shows a dialog from the current
 * Activity and waits for its result, also across re-creation.
 */
abstract class UtImmortalTaskBase(override val taskName: String) : IUtImmortalTask {
    open val logger: UtLog by lazy { UtLog(taskName, UtImmortalTaskManager.logger) }

    /**
     * The work of the task; true when it succeeded.
     */
    abstract suspend fun execute(): Boolean

    /**
     * Starts the task.
     */
    fun fire() {
        // Launched in the manager's scope, whose dispatcher is Main. The Boolean result is not
        // returned to the caller; it reaches others through the manager's task entry.
        UtImmortalTaskManager.immortalTaskScope.launch {
            run()
        }
    }

    /**
     * Runs the task in the caller's coroutine and returns whether it succeeded.
     */
    suspend fun run(): Boolean {
        UtImmortalTaskManager.attachTask(this)
        val result = try {
            execute()
        } catch (e: Throwable) {
            logger.stackTrace(e, "task $taskName failed.")
            false
        }
        // detachTask sets a LiveData value with setValue, which is allowed only on the main
        // thread.
        withContext(Dispatchers.Main) {
            UtImmortalTaskManager.detachTask(this@UtImmortalTaskBase, result, result)
        }
        return result
    }

    private var dialogContinuation: Continuation<IUtDialog?>? = null

    override fun resumeDialog(dialog: IUtDialog): Boolean {
        // Taking and clearing the continuation under the lock resumes it at most once. A second
        // call returns false.
        val cont = synchronized(this) {
            dialogContinuation.also { dialogContinuation = null }
        } ?: return false
        cont.resume(dialog)
        return true
    }

    /**
     * Shows the dialog made by dialogSource from the current owner and waits until it completes;
     * returns the completed dialog.
     */
    suspend fun <D : IUtDialog> showDialog(tag: String, dialogSource: (IUtDialogOwner) -> D): D? {
        // May suspend until an activity is resumed, before anything is shown.
        val owner = UtImmortalTaskManager.mortalInstanceSource.getOwner()
        val result = withContext(Dispatchers.Main) {
            suspendCoroutine<IUtDialog?> { cont ->
                synchronized(this@UtImmortalTaskBase) {
                    // Stored before the dialog is shown, so a completion reported right after
                    // show() finds it. There is one slot, so a task waits for one dialog at a
                    // time.
                    dialogContinuation = cont
                }
                val dialog = dialogSource(owner)
                dialog.immortalTaskName = taskName
                val base = dialog as? UtDialogBase
                if (base != null) {
                    base.show(owner, tag)
                } else {
                    val activity = owner.asActivity()
                    if (activity == null) {
                        // With no activity to show it from, the unshown dialog is returned at
                        // once.
                        resumeDialog(dialog)
                    } else {
                        dialog.asFragment.show(activity.supportFragmentManager, tag)
                    }
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as D?
    }
}
