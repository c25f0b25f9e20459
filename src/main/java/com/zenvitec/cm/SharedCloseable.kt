/*
 * Typed wrapper that casts the base class's shared resource back to T.
 */
package com.zenvitec.cm

class SharedCloseable<T : AutoCloseable>(data: T) : SharedCloseableBase(data) {

    fun get(): T {
        val value = closeable
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
