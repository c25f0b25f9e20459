package com.zenvitec.video

/**
 * Named set of listeners called together, in the order they were added. Adding under a used name
 * replaces that listener; a null name gives the listener a name of its own, which add returns so
 * that it can be removed later.
 */
abstract class AmvListenerSet<F> {
    private val listeners = LinkedHashMap<String, F>()
    private var anonymous = 0

    val count: Int
        get() = synchronized(listeners) { listeners.size }

    fun add(name: String?, listener: F): String {
        synchronized(listeners) {
            val key = name ?: "\$anonymous-${++anonymous}"
            listeners[key] = listener
            return key
        }
    }

    fun remove(name: String) {
        synchronized(listeners) { listeners.remove(name) }
    }

    fun clear() {
        synchronized(listeners) { listeners.clear() }
    }

    /**
     * A copy, so a listener may add or remove listeners while it is called.
     */
    protected fun snapshot(): List<F> = synchronized(listeners) { listeners.values.toList() }
}

class AmvListeners1<T1> : AmvListenerSet<(T1) -> Unit>() {
    operator fun invoke(p1: T1) {
        for (f in snapshot()) f(p1)
    }
}

class AmvListeners2<T1, T2> : AmvListenerSet<(T1, T2) -> Unit>() {
    operator fun invoke(p1: T1, p2: T2) {
        for (f in snapshot()) f(p1, p2)
    }
}

class AmvListeners3<T1, T2, T3> : AmvListenerSet<(T1, T2, T3) -> Unit>() {
    operator fun invoke(p1: T1, p2: T2, p3: T3) {
        for (f in snapshot()) f(p1, p2, p3)
    }
}
