package com.zenvitec.network

/**
 * Marks a function that is called on a worker thread, never on the UI thread.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.CLASS)
annotation class NwWorkerThread
