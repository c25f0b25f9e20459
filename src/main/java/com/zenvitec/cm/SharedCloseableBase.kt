/*
 * Counts references to one AutoCloseable, starting at one for its creator; the release that brings
 * the count to zero closes the resource.
 */
package com.zenvitec.cm

/**
 * Closeable なデータを共有参照します。
 * すべての参照が close されたときに Closeable な共有解放されます。
 * 最初の class ref によってインスタンスは addRef を呼ぶ必要はありません。
 */
open class SharedCloseableBase(closeable: AutoCloseable) : ISharedResource {

    private var resource: AutoCloseable? = closeable
    private var refCount = 1

    override fun addRef() {
        ++refCount
    }

    override fun release() {
        --refCount
        if (refCount == 0) {
            if (resource != null) {
                resource!!.close()
                // Clearing the field makes isClosed true and makes closeable throw.
                resource = null
            }
        }
    }

    val closeable: AutoCloseable
        get() = if (resource != null) resource!! else error("already closed")

    val isClosed: Boolean
        get() = resource == null

}
