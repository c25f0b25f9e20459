/*
 * Runs a single job on an Executor thread and delivers its callbacks to the Android main thread
 * through a Handler. execute or executeOnExecutor moves status from PENDING to RUNNING, runs
 * onPreExecute on the calling thread, and then runs doInBackground on the executor. The result is
 * posted to onPostExecute, or to onCancelled if the cancel flag is set. Status, the cancel flag
 * and the worker thread are held in atomic references because the worker thread writes them and
 * other threads read them.
 */
package com.zenvitec.lib.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

abstract class BCAsyncTask<Params, Progress, Result> {
    enum class Status {PENDING, RUNNING, FINISHED,}

    /**
     * Moves only forward, PENDING to RUNNING to FINISHED, so a finished task cannot be started
     * again.
     */
    private val mStatus = AtomicReference<Status>(Status.PENDING)
    var status: Status
        get() = mStatus.get()
        private set(v) = mStatus.set(v)

    private val mCancelled = AtomicBoolean(false)
    var isCancelled: Boolean
        get() = mCancelled.get()
        private set(v) = mCancelled.set(v)

    /**
     * Stays null until the job starts on the executor, so a cancel(true) issued before then only
     * sets the flag.
     */
    private val mThread = AtomicReference<Thread?>(null)
    private var thread : Thread?
        get() = mThread.get()
        set(t) = mThread.set(t)

    /**
     * Returns true in every case; an interrupt only stops doInBackground if it blocks or checks
     * its interrupt status.
     */
    fun cancel(mayInterruptIfRunning:Boolean) : Boolean {
        isCancelled = true
        if (mayInterruptIfRunning) {
            thread?.let { it.interrupt() }
        }
        return true
    }


    fun execute(vararg params:Params): BCAsyncTask<Params, Progress, Result> {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, *params)
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Every callback goes through here, so it runs on the UI thread whichever thread triggered it.
     */
    private fun call(fn: () -> Unit) {
        handler.post(fn)
    }

    companion object {
        private val threadIndex = AtomicInteger(0)
        /**
         * Creates threads on demand and names each one from a rising counter, for example
         * "BCAsyncTask #0" and then "BCAsyncTask #1".
         */
        val THREAD_POOL_EXECUTOR: Executor by lazy {
            Executors.newCachedThreadPool { Thread(it, "BCAsyncTask #${threadIndex.getAndIncrement()}") }
        }
        /**
         * Has a single thread, so tasks given this executor run one at a time in the order they
         * were submitted.
         */
        val SERIAL_EXECUTOR: Executor by lazy {
            Executors.newFixedThreadPool(1) { Thread(it, "BCAsyncTask-S") }
        }
    }

    fun executeOnExecutor(exec:Executor, vararg params:Params): BCAsyncTask<Params, Progress, Result> {
        // Only a PENDING task may start; a second call throws whether the first run is still going
        // or has finished.
        when (status) {
            Status.RUNNING -> throw(IllegalStateException("Cannot execute task: the task is already running."))
            Status.FINISHED -> throw(IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)"))
            else -> {
                status = Status.RUNNING
                onPreExecute()
                exec.execute {
                    // Set before doInBackground runs, so cancel(true) can interrupt this thread
                    // while the job is working.
                    thread = Thread.currentThread()
                    try {
                        val o = doInBackground(*params)
                        call {
                            // The flag is read on the main thread when the callback runs, so a
                            // cancel that arrives after doInBackground has returned still leads to
                            // onCancelled.
                            if (!isCancelled) onPostExecute(o)
                            else onCancelled()
                        }
                    } catch (t:Throwable) {
                        try {
                            isCancelled = true
                            // Interrupts and cancellations are expected results of cancel(true),
                            // so only other failures get a stack trace.
                            if (t !is InterruptedException &&
                                    t !is CancellationException) {
                                UtLogger.stackTrace(t)
                            }
                            call {
                                onCancelled()
                            }
                        } finally {
                            status = Status.FINISHED
                        }
                    }
                    status = Status.FINISHED
                }
            }
        }
        return this
    }

    protected abstract fun doInBackground(vararg params:Params?): Result
    protected open fun onPreExecute() { }
    protected open fun onPostExecute(result:Result?) { }
    protected open fun onProgressUpdate(vararg values:Progress) { }
    protected open fun onCancelled() { }

    /**
     * Meant to be called from doInBackground; each call posts one onProgressUpdate to the main
     * thread.
     */
    protected fun publishProgress(vararg values:Progress) {
        call { onProgressUpdate(*values) }
    }
}
