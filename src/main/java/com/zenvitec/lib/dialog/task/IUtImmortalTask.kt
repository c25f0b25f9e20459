/*
 * Contract for a named, long-lived task that completing dialogs resume by name.
 */
package com.zenvitec.lib.dialog.task

import com.zenvitec.lib.dialog.IUtDialog

/**
 * A task that outlives Activity re-creation, run under a unique name by UtImmortalTaskManager.
 */
interface IUtImmortalTask {
    /**
     * The key under which UtImmortalTaskManager tracks this task.
     */
    val taskName: String

    /**
     * A dialog the task is waiting for has completed. false when the task was not waiting.
     */
    fun resumeDialog(dialog: IUtDialog): Boolean
}
