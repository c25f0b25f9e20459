/*
 * Lets an activity take part in immortal-task handling: each onResume registers it with
 * UtImmortalTaskManager.mortalInstanceSource and then asks the manager for a finished task under
 * every name from getImmortalTaskNameList(), passing each one found to notifyImmortalTaskResult.
 * onPause and onDestroy detach it again, so it is registered only between resume and pause.
 */
package com.zenvitec.lib.dialog.task

import androidx.appcompat.app.AppCompatActivity

/**
 * Activity that immortal tasks report to: while resumed it is the owner their dialogs are shown
 * from, and it receives the result of each finished task named in getImmortalTaskNameList().
 */
abstract class UtMortalActivity : AppCompatActivity() {

    /**
     * Names of the immortal tasks whose results this activity takes.
     */
    open fun getImmortalTaskNameList(): Array<String> = arrayOf()

    /**
     * A task named in getImmortalTaskNameList() has finished.
     */
    open fun notifyImmortalTaskResult(taskInfo: UtImmortalTaskManager.ITaskInfo) {
    }

    override fun onResume() {
        super.onResume()
        UtImmortalTaskManager.mortalInstanceSource.attach(this)
        // Results of tasks that finished while no activity was in the foreground.
        for (name in getImmortalTaskNameList()) {
            // A null answer means no finished task is waiting under that name, and nothing is
            // delivered for it.
            UtImmortalTaskManager.takeFinishedTask(name)?.let { notifyImmortalTaskResult(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        UtImmortalTaskManager.mortalInstanceSource.detach(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        UtImmortalTaskManager.mortalInstanceSource.detach(this)
    }
}
