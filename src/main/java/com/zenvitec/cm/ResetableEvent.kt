/*
 * A wait-and-signal event built on a ReentrantLock and one Condition. In manual mode, set releases
 * every waiter and the state stays set until reset. In automatic mode, set wakes a single waiter,
 * and the waiter that gets through clears the state again. isSet is only read or written while
 * holding the lock.
 */
package com.zenvitec.cm

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * スレッド間で待ち合わせを行うイベントです。
 * manualReset が false の場合は、waitOne が 1 回戻るたびに自動的に非シグナル状態に戻ります。
 * true の場合は reset を呼ぶまでシグナル状態のままです。
 *
 * @param initSet 初期状態をシグナル状態にするか否か
 * @param manualReset 手動リセットするか否か
 */
class ResetableEvent(initSet: Boolean, private val manualReset: Boolean) {

    private val lock = ReentrantLock()
    private val signalled = lock.newCondition()
    private var isSet = initSet


    /**
     * シグナル状態にします。自動リセットの場合は待っているスレッドを 1 つだけ起こします。
     */
    fun set() {
        lock.withLock {
            isSet = true
            if (manualReset) {
                signalled.signalAll()
            } else {
                // In automatic mode only one waiter can take the signal, so waking just one spares
                // the others a wakeup that would only put them back to sleep.
                signalled.signal()
            }
        }
    }


    /**
     * 非シグナル状態にします。
     */
    fun reset() {
        lock.withLock {
            isSet = false
        }
    }


    /**
     * シグナル状態になるまで待ちます。
     */
    @Throws(InterruptedException::class)
    fun waitOne() {
        lock.withLock {
            while (!isSet) {
                signalled.await()
            }
            // Clearing the flag while still holding the lock makes passing and consuming one step,
            // so two waiters cannot both pass on a single set.
            if (!manualReset) {
                isSet = false
            }
        }
    }


    /**
     * シグナル状態になるまで、最大で指定ミリ秒待ちます。
     *
     * @return シグナル状態になった場合 true、時間切れの場合 false
     */
    @Throws(InterruptedException::class)
    fun waitOne(timeoutMillis: Long): Boolean {
        lock.withLock {
            var remain = TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
            while (!isSet) {
                if (remain <= 0L) {
                    return false
                }
                // awaitNanos returns the time still left, so a spurious wakeup keeps counting down
                // instead of restarting the timeout.
                remain = signalled.awaitNanos(remain)
            }
            if (!manualReset) {
                isSet = false
            }
            return true
        }
    }

}
