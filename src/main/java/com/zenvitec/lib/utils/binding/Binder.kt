/*
 * Collects IDisposable objects through register and disposes them together with reset or dispose;
 * after reset it is empty and can collect again.
 */
package com.zenvitec.lib.utils.binding

import com.zenvitec.lib.utils.IDisposable

/**
 * Keeps bindings and other disposables together so they can be released at once (reset or
 * dispose), typically when the view they belong to goes away.
 */
class Binder : IDisposable {
	private val list = mutableListOf<IDisposable>()

	fun register(vararg disposables: IDisposable): Binder {
		list.addAll(disposables)
		return this
	}

	fun unregister(disposable: IDisposable) {
		list.remove(disposable)
	}

	/**
	 * Disposes everything registered so far; the binder can be used again afterwards.
	 */
	fun reset() {
		// The list is emptied before disposing, so a disposable that calls unregister during its
		// dispose does not disturb the loop.
		val copy = list.toList()
		list.clear()
		for (d in copy) {
			d.dispose()
		}
	}

	/**
	 * An empty binder, a new one included, counts as disposed.
	 */
	override val isDisposed: Boolean
		get() = list.isEmpty()

	override fun dispose() {
		reset()
	}
}
