/*
 * Process-wide registry that tracks immortal tasks by name and delivers their outcome to the
 * foreground activity. attachTask and detachTask bracket each run, updating the entry's task,
 * result and LiveData state. A result not delivered at finish is held with resultDelivered false
 * until takeFinishedTask claims it. MortalInstanceSource follows the resumed activity through a
 * weak reference and queues suspended callers until a matching activity attaches.
 */
package com.zenvitec.lib.dialog.task

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.dialog.IUtDialogOwner
import com.zenvitec.lib.dialog.UtDialogOwner
import com.zenvitec.lib.utils.UtLog
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Registry of immortal tasks by name, with their state, and the source of the Activity they show
 * their dialogs from.
 *
 * A finished task's result is handed to the UtMortalActivity that lists the task's name, at once if
 * one is resumed, else when one resumes.
 */
object UtImmortalTaskManager {
    val logger = UtLog("UtImmortalTask")

    interface ITaskInfo {
        val name: String

        /** the running task; null when none runs under this name */
        val task: IUtImmortalTask?

        val state: LiveData<UtImmortalTaskState>

        /** result of the last run (true: succeeded) */
        val result: Any?
    }

    private class TaskEntry(override val name: String) : ITaskInfo {
        override var task: IUtImmortalTask? = null
        val mutableState = MutableLiveData(UtImmortalTaskState.INITIAL)
        override val state: LiveData<UtImmortalTaskState>
            get() = mutableState
        override var result: Any? = null
        /**
         * Starts true, so an entry that was created but never finished is not handed out by
         * takeFinishedTask. attachTask sets it to false.
         */
        var resultDelivered = true
    }

    private val taskTable = mutableMapOf<String, TaskEntry>()

    /**
     * Scope the tasks run in; it belongs to the process, not to an Activity.
     */
    val immortalTaskScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val mortalInstanceSource = MortalInstanceSource()

    @JvmStatic
    fun taskOf(name: String): ITaskInfo? {
        return synchronized(taskTable) { taskTable[name] }
    }

    /**
     * Registers a starting task (state RUNNING). A task already running under the name is replaced.
     */
    internal fun attachTask(task: IUtImmortalTask): ITaskInfo {
        val entry = synchronized(taskTable) {
            // getOrPut keeps the existing entry, so observers of its state LiveData stay attached
            // across runs under the same name.
            taskTable.getOrPut(task.taskName) { TaskEntry(task.taskName) }
        }
        if (entry.task != null && entry.task !== task) {
            logger.warn("task ${task.taskName} is already running.")
        }
        entry.task = task
        // Clearing the result and marking it undelivered keeps a previous run's outcome from being
        // handed out for this run.
        entry.result = null
        entry.resultDelivered = false
        // setValue is allowed only on the main thread, so other threads post the value instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            entry.mutableState.value = UtImmortalTaskState.RUNNING
        } else {
            entry.mutableState.postValue(UtImmortalTaskState.RUNNING)
        }
        return entry
    }

    /**
     * The task has finished: sets COMPLETED or ERROR and hands the result to a mortal activity.
     */
    internal fun detachTask(task: IUtImmortalTask, succeeded: Boolean, result: Any?) {
        val entry = synchronized(taskTable) { taskTable[task.taskName] } ?: return
        // A task that a newer one replaced under the same name finishes without touching the
        // entry.
        if (entry.task !== task) {
            return
        }
        entry.task = null
        entry.result = result
        entry.mutableState.value = if (succeeded) UtImmortalTaskState.COMPLETED else UtImmortalTaskState.ERROR
        // The result is delivered at once only to a current UtMortalActivity that lists the name.
        // Otherwise resultDelivered stays false for takeFinishedTask.
        val activity = mortalInstanceSource.currentActivity as? UtMortalActivity
        if (activity != null && activity.getImmortalTaskNameList().contains(entry.name)) {
            entry.resultDelivered = true
            activity.notifyImmortalTaskResult(entry)
        }
    }

    /**
     * The finished task of this name whose result has not been handed over yet (marked as handed
     * over now), or null.
     */
    internal fun takeFinishedTask(name: String): ITaskInfo? {
        val entry = synchronized(taskTable) { taskTable[name] } ?: return null
        // Suppose a task finishes while no activity is resumed. The first call afterwards returns
        // its entry, and the next returns null.
        if (entry.resultDelivered || entry.state.value?.finished != true) {
            return null
        }
        entry.resultDelivered = true
        return entry
    }

    /**
     * The Activity currently in the foreground (registered by UtMortalActivity while resumed), as a
     * dialog owner; withOwner waits for one when there is none.
     */
    class MortalInstanceSource {
        /**
         * Weak, so a destroyed activity is not kept alive by this process-wide object.
         */
        private var activityRef: WeakReference<FragmentActivity>? = null
        private val awaiters = mutableListOf<Pair<String?, Continuation<IUtDialogOwner>>>()

        val currentActivity: FragmentActivity?
            get() = activityRef?.get()

        private fun matches(activity: FragmentActivity, ownerName: String?): Boolean {
            // A null name accepts any activity. Otherwise the full class name or the simple name,
            // such as "MainActivity", must match.
            return ownerName == null || activity.javaClass.name == ownerName || activity.javaClass.simpleName == ownerName
        }

        fun attach(activity: FragmentActivity) {
            val ready = synchronized(this) {
                activityRef = WeakReference(activity)
                // Matching waiters are removed under the lock and resumed after leaving it.
                // Waiters that asked for another name stay queued.
                val list = awaiters.filter { matches(activity, it.first) }
                awaiters.removeAll(list)
                list
            }
            for (w in ready) {
                w.second.resume(UtDialogOwner(activity))
            }
        }

        fun detach(activity: FragmentActivity) {
            synchronized(this) {
                // Only the current activity may clear the reference, so a late detach from an old
                // instance leaves a newer one in place.
                if (activityRef?.get() === activity) {
                    activityRef = null
                }
            }
        }

        fun getOwnerOrNull(ownerName: String? = null): IUtDialogOwner? {
            val activity = currentActivity ?: return null
            return if (matches(activity, ownerName)) UtDialogOwner(activity) else null
        }

        /**
         * The current owner; waits until an Activity (named ownerName, if given) is resumed.
         */
        suspend fun getOwner(ownerName: String? = null): IUtDialogOwner {
            return suspendCoroutine { cont ->
                val owner = synchronized(this) {
                    getOwnerOrNull(ownerName).also {
                        if (it == null) {
                            awaiters.add(Pair(ownerName, cont))
                        }
                    }
                }
                if (owner != null) {
                    cont.resume(owner)
                }
            }
        }

        /**
         * Runs fn with this source and the current owner, waiting for an owner when there is none.
         */
        suspend fun <T> withOwner(ownerName: String?, fn: suspend (MortalInstanceSource, IUtDialogOwner) -> T): T {
            return fn(this, getOwner(ownerName))
        }
    }
}
