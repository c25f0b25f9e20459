package com.zenvitec.lib.utils.binding.impl

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zenvitec.lib.utils.IDisposable

/**
 * A command that views trigger and listeners handle, so a ViewModel can own the command while the
 * Activity or Fragment supplies what it does.
 *
 * A connected view triggers the command by a click, or, for an EditText, by the IME action / Enter
 * key. Listeners are bound to a lifecycle owner and dropped when it is destroyed. onClick(null)
 * triggers the command from code.
 */
class Command {
	private val listeners = mutableListOf<Listener>()

	private inner class Listener(owner: LifecycleOwner, val fn: (View?) -> Unit) : IDisposable, LifecycleEventObserver {
		private var owner: LifecycleOwner? = owner

		init {
			owner.lifecycle.addObserver(this)
		}

		override val isDisposed: Boolean
			get() = owner == null

		override fun dispose() {
			owner?.lifecycle?.removeObserver(this)
			owner = null
			listeners.remove(this)
		}

		override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
			if (event == Lifecycle.Event.ON_DESTROY) {
				dispose()
			}
		}
	}

	private inner class ViewConnection(view: View) : IDisposable {
		private var view: View? = view

		init {
			if (view is EditText) {
				view.setOnEditorActionListener { v, actionId, event ->
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO ||
						actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT ||
						(actionId == EditorInfo.IME_NULL && event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
						onClick(v)
						true
					} else {
						false
					}
				}
			} else {
				view.setOnClickListener { v -> onClick(v) }
			}
		}

		override val isDisposed: Boolean
			get() = view == null

		override fun dispose() {
			val v = view ?: return
			if (v is EditText) {
				v.setOnEditorActionListener(null)
			} else {
				v.setOnClickListener(null)
			}
			view = null
		}
	}

	/**
	 * Adds a listener that lives as long as owner (or until the returned IDisposable is disposed).
	 */
	fun bind(owner: LifecycleOwner, fn: (View?) -> Unit): IDisposable {
		val listener = Listener(owner, fn)
		listeners.add(listener)
		return listener
	}

	/**
	 * Makes the view trigger this command. Disposing the result detaches the view again.
	 */
	fun connectViewEx(view: View): IDisposable {
		return ViewConnection(view)
	}

	fun connectView(view: View): Command {
		connectViewEx(view)
		return this
	}

	/**
	 * connectViewEx and bind together; disposing the result undoes both.
	 */
	fun connectAndBind(owner: LifecycleOwner, view: View, fn: (View?) -> Unit): IDisposable {
		val connection = connectViewEx(view)
		val listener = bind(owner, fn)
		return object : IDisposable {
			private var disposed = false
			override val isDisposed: Boolean
				get() = disposed

			override fun dispose() {
				disposed = true
				connection.dispose()
				listener.dispose()
			}
		}
	}

	/**
	 * Triggers the command: every bound listener is called with the view (null from code).
	 */
	fun onClick(view: View?) {
		for (l in listeners.toList()) {
			l.fn(view)
		}
	}

	fun invoke() = onClick(null)

	fun reset() {
		for (l in listeners.toList()) {
			l.dispose()
		}
	}
}
