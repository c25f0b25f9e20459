/*
 * Kotlin wrappers around UiCurrentActivityManager.runWithActivity that take plain lambdas instead
 * of ICallWithActivity objects, plus suspend variants that resume the coroutine with the activity
 * passed to the callback.
 */
package com.zenvitec.ui

import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 現在のアクティビティの取得と実行を行う.
 */
fun UiCurrentActivityManager.withActivity(fn: (FragmentActivity) -> Unit) {
    // The lambda is adapted into the callback interface that runWithActivity expects.
    runWithActivity(object: UiCurrentActivityManager.ICallWithActivity {
        override fun run(activity: FragmentActivity) {
            fn(activity)
        }
    })
}

/**
 * 現在のActivityが指定したクラスであれば参照して実行する.
 *
 * 現在のActivityがインスタンスを持っていないか、指定されたクラスでない場合、
 * 実行時にアプリでエラーが発生するし、実行されないので、注意すること
 */
inline fun <reified T: FragmentActivity> UiCurrentActivityManager.withSpecificActivity(noinline fn: (T)->Unit) {
    runWithActivity(T::class.java, object: UiCurrentActivityManager.ICallWithActivity {
        override fun run(activity: FragmentActivity) {
            // The activity is cast to T; runWithActivity receives T's class as a filter.
            fn(activity as T)
        }
    })
}

/** サスペンド関数で実行を継続 */
suspend fun UiCurrentActivityManager.requireActivity(): FragmentActivity =
    suspendCoroutine {
        // The coroutine stays suspended until runWithActivity invokes the callback.
        withActivity(fn = { act -> it.resume(act) })
    }

/** 特定のActivityクラスに対して実行を継続 */
suspend inline fun <reified T: FragmentActivity> UiCurrentActivityManager.requireSpecificActivity(): T =
    suspendCoroutine { cont ->
        runWithActivity(T::class.java, object: UiCurrentActivityManager.ICallWithActivity {
            override fun run(activity: FragmentActivity) {
                // Resumes with the activity cast to T, matching the class passed to
                // runWithActivity.
                cont.resume(activity as T)
            }
        })
    }
