/*
 * Blocks threads until a flag is set. set wakes every waiter at once with notifyAll, and the flag
 * then stays true, so later waitOne calls return immediately.
 */
package com.zenvitec.cm;

/**
 * A manual-reset event: once set, every waiter passes until {@link #reset()} is called.
 */
public class ManualResetEvent {
	private final Object _lock = new Object();
	private boolean _set;

	public ManualResetEvent(boolean initialState) {
		_set = initialState;
	}

	public void set() {
		synchronized (_lock) {
			_set = true;
			_lock.notifyAll();
		}
	}

	/**
	 * Waits until the event is set.
	 */
	public void waitOne() throws InterruptedException {
		synchronized (_lock) {
			// A loop rather than an if, so a spurious wakeup goes back to waiting.
			while (!_set) {
				_lock.wait();
			}
		}
	}

	/**
	 * Waits at most timeout milliseconds for the event to be set.
	 * @return true if the event was set, false on time-out
	 */
	public boolean waitOne(long timeout) throws InterruptedException {
		synchronized (_lock) {
			// The deadline is fixed once, and each wakeup recomputes what is left. With a timeout
			// of 500 and a wakeup after 200, the wait continues for 300. A zero or negative
			// timeout returns false at once when the flag is unset.
			long deadline = System.currentTimeMillis() + timeout;
			while (!_set) {
				long remain = deadline - System.currentTimeMillis();
				if (remain <= 0) {
					return false;
				}
				_lock.wait(remain);
			}
			return true;
		}
	}
}
