/*
 * Holds one counted reference to a SharedCloseable; newRef adds another reference, and close gives
 * this one back, after which get and newRef throw.
 */
package com.zenvitec.cm

import java.io.Closeable

/**
 * [SharedCloseable] への参照を共有します。
 * すべての参照が close されたときに Closeable なデータ共有解放されます。
 */
class SharedReference<T : AutoCloseable> : Closeable {
    
    private var sharedRef: SharedCloseable<T>?
    
    private val currentRef: SharedCloseable<T>
        get() = sharedRef ?: error("already closed")


    @JvmOverloads
    constructor(shared: SharedCloseable<T>, addref: Boolean = true) {
        sharedRef = shared
        // Pass false only when the count already includes this reference, as with a fresh
        // SharedCloseable, which starts at one.
        if (addref) {
            shared.addRef()
        }
    }

    /**
     * 指定した Closeable に参照を共有させる場合に利用します。
     */
    constructor(data: T) : this(SharedCloseable(data), false)

    /**
     * インスタンスを取得します。
     */
    fun get(): T {
        return currentRef.get()
    }

    fun newRef(): SharedReference<T> {
        return SharedReference(currentRef)
    }

    /**
     * 参照を開放します。
     */
    override fun close() {
        sharedRef?.release()
        // Nulling the field keeps a repeated close from releasing twice.
        sharedRef = null
    }

}
