package com.zenvitec.video

import java.io.File

/**
 * A video to play: a reference-counted handle whose file may first have to be fetched.
 */
interface IAmvSource {
    /**
     * The local file of the video, fetching it first when needed; null when it cannot be had.
     */
    suspend fun getFileAsync(): File?

    /**
     * Takes one more reference; each one is given back with release().
     */
    fun addRef()

    /**
     * Gives back one reference; the last one frees what the source holds.
     */
    fun release()
}

/**
 * Reference counting shared by the sources: the count starts at 1 for the creator.
 */
abstract class AmvSourceBase : IAmvSource {
    private var refCount = 1

    override fun addRef() {
        synchronized(this) { refCount++ }
    }

    override fun release() {
        val last = synchronized(this) {
            if (refCount <= 0) return
            --refCount == 0
        }
        if (last) {
            onDispose()
        }
    }

    protected open fun onDispose() {}
}
