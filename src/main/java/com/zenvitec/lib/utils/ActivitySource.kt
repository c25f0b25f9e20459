/*
 * Holds a weak reference to the current FragmentActivity and suspends callers of requireActivity
 * until one is registered. registerActivity stores the reference and resumes every queued
 * continuation with it. onStateChanged drops the reference once the observed lifecycle is
 * destroyed. The reference and the waiting list are guarded by synchronized(this), and
 * continuations are resumed outside that lock.
 */
package com.zenvitec.lib.utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Activityを保持し、Activityの到着を待つ待機者を管理する
 */
class ActivitySource : LifecycleEventObserver {
    companion object {
        val logger: UtLog = UtLog.libLogger
    }

    /**
     * Activityへの参照
     */
    private var activityRef: WeakReference<FragmentActivity>? = null


    /**
     * Activityの取得
     */
    private val activity: FragmentActivity?
        get() = activityRef?.get()

    /**
     * Activityを登録する
     *
     * @param activity Activity
     */
    fun registerActivity(activity: FragmentActivity) {
        // The block yields null when nobody is waiting, so the elvis return ends the call after
        // storing the reference.
        val awaiters = synchronized(this) {
            activityRef = WeakReference(activity)
            if (this.awaiters.size == 0) {
                logger.debug("no waiting object.")
                null
            } else {
                // 待機者リストをコピーしてから消す
                this.awaiters.toList().also {
                    this.awaiters.clear()
                }
            }
        } ?: return
        // 待機している人を起き上がらせる
        logger.debug("resume waiting objects (${awaiters.size}).")
        for (awaiter in awaiters) {
            awaiter.resume(activity)
        }
    }

    // ライフサイクルが INITIALIZED を下回った（破棄された）ら参照を捨てる
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only DESTROYED ranks below INITIALIZED, so every other lifecycle event leaves the
        // reference in place.
        if (!source.lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            synchronized(this) {
                activityRef = null
            }
        }
    }


    /**
     * Activityの到着を待たせる待機者リスト
     */
    private val awaiters: MutableList<Continuation<FragmentActivity>> = mutableListOf()

    /**
     * Activityが到着するまで待機する
     *
     * @return Activity
     */
    suspend fun requireActivity(): FragmentActivity = suspendCoroutine { continuation ->
        val current = synchronized(this) {
            // The null check and the enqueue share one lock with registerActivity, so an activity
            // registered between them is not missed.
            this.activity.also {
                if (it == null) {
                    logger.debug("no activity. waiting for it.")
                    awaiters.add(continuation)
                }
            }
        }
        // With a live activity the coroutine resumes at once; otherwise it stays suspended until
        // registerActivity runs.
        if (current != null) {
            logger.debug("activity is alive.")
            continuation.resume(current)
        }
    }
}
