package com.zenvitec.media.video.dialog

import kotlinx.coroutines.CompletableDeferred

/**
 * Event that a coroutine waits for without blocking its thread. A manual-reset event stays set
 * until reset(); an auto-reset one lets one waiter through and clears itself.
 */
class SuspendingEvent(initSet: Boolean, private val manualReset: Boolean) {
    private var signal = CompletableDeferred<Unit>().also { if (initSet) it.complete(Unit) }
    private val lock = Any()

    fun set() {
        synchronized(lock) { signal.complete(Unit) }
    }

    fun reset() {
        synchronized(lock) {
            if (signal.isCompleted) signal = CompletableDeferred()
        }
    }

    suspend fun waitOne() {
        while (true) {
            val s = synchronized(lock) { signal }
            s.await()
            if (manualReset) return
            synchronized(lock) {
                // Only the waiter that still sees this signal takes it and clears the event.
                if (signal === s) {
                    signal = CompletableDeferred()
                    return
                }
            }
        }
    }
}
