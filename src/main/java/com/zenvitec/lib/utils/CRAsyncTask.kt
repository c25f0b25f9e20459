/*
 * Gives the same task contract using coroutines. execute launches doInBackground in a new scope on
 * Dispatchers.Default, then switches to Dispatchers.Main to deliver onPostExecute or onCancelled.
 * It stores that scope so that cancel(true) can cancel it. Progress callbacks and failure
 * callbacks go through a lazily created main scope instead.
 */
package com.zenvitec.lib.utils

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CRAsyncTask<Params, Progress, Result> {
    enum class Status {PENDING, RUNNING, FINISHED,
    }

    private val mStatus = AtomicReference<Status>(Status.PENDING)
    var status: Status
        get() = mStatus.get()
        private set(v) = mStatus.set(v)

    private val mCancelled = AtomicBoolean(false)
    var isCancelled: Boolean
        get() = mCancelled.get()
        private set(v) = mCancelled.set(v)

    /**
     * Assigned only after launch returns, so a cancel(true) issued before that finds null and only
     * sets the flag.
     */
    private val mScope = AtomicReference<CoroutineScope?>(null)
    private var scope : CoroutineScope?
        get() = mScope.get()
        set(t) = mScope.set(t)

    fun cancel(mayInterruptIfRunning:Boolean) : Boolean {
        // The flag is read before delivery, so without interruption onCancelled is delivered
        // instead of onPostExecute.
        isCancelled = true
        if (mayInterruptIfRunning) {
            // Coroutine cancellation is cooperative, and doInBackground does not suspend, so it
            // runs to its end. The withContext call that follows then throws
            // CancellationException, and the outer catch turns that into onCancelled.
            scope?.cancel()
        }
        return true
    }


    fun execute(vararg params:Params): CRAsyncTask<Params, Progress, Result> {
        when (status) {
            Status.RUNNING -> throw(IllegalStateException("Cannot execute task: the task is already running."))
            Status.FINISHED -> throw(IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)"))
            else -> {
                status = Status.RUNNING
                onPreExecute()
                // Each run gets its own scope and Job, so cancelling it leaves mainScope and other
                // tasks untouched.
                val scope = CoroutineScope(Dispatchers.Default)
                scope.launch {
                    try {
                        val result = doInBackground(*params)
                        withContext(Dispatchers.Main) {
                            // Errors thrown by the callbacks are logged here, so they don't reach
                            // the outer catch and trigger onCancelled after onPostExecute.
                            try {
                                if (isCancelled) {
                                    onCancelled()
                                } else {
                                    onPostExecute(result)
                                }
                            } catch (t: Throwable) {
                                UtLogger.stackTrace(t)
                            }
                        }
                    } catch (t: Throwable) {
                        try {
                            if (t !is InterruptedException &&
                                    t !is CancellationException) {
                                UtLogger.stackTrace(t)
                            }
                            // Launched in mainScope because the launching coroutine may already be
                            // cancelled, and a withContext call inside it would throw at once.
                            mainScope.launch {
                                onCancelled()
                            }
                        } finally {
                            status = Status.FINISHED
                        }
                    }
                    status = Status.FINISHED
                }
                this.scope = scope
            }
        }
        return this
    }

    /**
     * Shared by progress and failure delivery, and created on first use.
     */
    private val mainScope : CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

    protected abstract fun doInBackground(vararg params:Params?): Result
    protected open fun onPreExecute() { }
    protected open fun onPostExecute(result:Result?) { }
    protected open fun onProgressUpdate(vararg values:Progress) { }
    protected open fun onCancelled() { }

    /**
     * Each call launches one onProgressUpdate on the main thread.
     */
    protected fun publishProgress(vararg values:Progress) {
        mainScope.launch { onProgressUpdate(*values) }
    }
}
