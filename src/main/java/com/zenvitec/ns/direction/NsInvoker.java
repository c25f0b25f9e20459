/*
 * Runs queued Runnables one at a time, in order, on a single daemon thread that the first invoke
 * starts. m_lock guards the queue and the flags, and invoke, pause and dispose wake the waiting
 * loop with notifyAll. Each operation runs between the operationWillBegin and operationDidEnd
 * hooks, which forward to the delegate by default. The delegate receives onInvokerDisposed when
 * the thread exits after dispose.
 */
package com.zenvitec.ns.direction;

import com.zenvitec.cm.CmLog;

import java.util.LinkedList;

/**
 * コラボ 処理を一本のスレッドで順番に実行するキュー．
 * 一時停止（pause）中は次の処理を始めない。dispose すると残りの処理は捨て、スレッドが止まったら delegate に知らせる。
 ******************************************************************/
public abstract class NsInvoker {
	private final String m_name;
	private final Object m_lock = new Object();
	private final LinkedList<Runnable> m_queue = new LinkedList<>();
	private Thread m_thread;
	private boolean m_running;
	private boolean m_pausing;
	private boolean m_disposed;
	/**
	 * volatile, so the loop thread sees the latest delegate without taking m_lock.
	 */
	private volatile INsInvokerDelegate m_delegate;

	protected NsInvoker(String name) {
		m_name = name;
	}

	public void setDelegate(INsInvokerDelegate delegate) {
		m_delegate = delegate;
	}

	public INsInvokerDelegate getDelegate() {
		return m_delegate;
	}

	/**
	 * 処理をキューの最後に積みます．
	 * @return 積めたら true、破棄済みなら false
	 ************************************************************/
	public boolean invoke(Runnable operation) {
		if (operation == null) {
			return false;
		}
		synchronized (m_lock) {
			if (m_disposed) {
				return false;
			}
			m_queue.addLast(operation);
			// The thread is created once and kept until dispose, because the loop has no other
			// exit; later calls only enqueue and notify.
			if (m_thread == null) {
				m_thread = new Thread(new Runnable() {
					@Override
					public void run() {
						loop();
					}
				}, m_name);
				m_thread.setDaemon(true);
				m_thread.start();
			}
			m_lock.notifyAll();
		}
		return true;
	}

	/**
	 * 実行中か実行待ちの処理があるかを返します．
	 ************************************************************/
	public boolean hasNext() {
		synchronized (m_lock) {
			// m_running keeps this true while the last operation runs after it has been removed
			// from the queue.
			return m_running || !m_queue.isEmpty();
		}
	}

	/** 実行待ちの処理の数 */
	protected int pendingCount() {
		synchronized (m_lock) {
			return m_queue.size();
		}
	}

	/**
	 * 一時停止を切り替えます．停止中も invoke は受け付け、再開すると順に実行します。
	 ************************************************************/
	public void pause(boolean pausing) {
		synchronized (m_lock) {
			m_pausing = pausing;
			m_lock.notifyAll();
		}
	}

	public boolean isPausing() {
		synchronized (m_lock) {
			return m_pausing;
		}
	}

	public boolean isDisposed() {
		synchronized (m_lock) {
			return m_disposed;
		}
	}

	/**
	 * 実行待ちの処理を捨ててスレッドを止めます．実行中の処理は最後まで走ります。
	 * スレッドが止まったら（スレッドが無ければすぐに）delegate の onInvokerDisposed を呼びます。
	 ************************************************************/
	public void dispose() {
		boolean threadStarted;
		synchronized (m_lock) {
			if (m_disposed) {
				return;
			}
			m_disposed = true;
			m_queue.clear();
			// With no thread there is no loop to report disposal, so dispose reports it here on
			// the calling thread.
			threadStarted = (m_thread != null);
			m_lock.notifyAll();
		}
		if (!threadStarted) {
			notifyDisposed();
		}
	}

	private void loop() {
		try {
			while (true) {
				Runnable operation;
				synchronized (m_lock) {
					// The condition is rechecked after every wake-up or interrupt. Disposal ends
					// the wait even while paused or with work queued, and dispose has already
					// cleared that work.
					while (!m_disposed && (m_pausing || m_queue.isEmpty())) {
						try {
							m_lock.wait();
						} catch (InterruptedException e) {
							CmLog.warn("[%s] interrupted while waiting.", m_name);
						}
					}
					if (m_disposed) {
						break;
					}
					operation = m_queue.removeFirst();
					m_running = true;
				}
				try {
					operationWillBegin();
					operation.run();
				} catch (Throwable e) {
					CmLog.error(e, "[%s] operation failed.", m_name);
				} finally {
					synchronized (m_lock) {
						m_running = false;
					}
				}
				try {
					operationDidEnd();
				} catch (Throwable e) {
					CmLog.error(e, "[%s] operation end handling failed.", m_name);
				}
			}
		} finally {
			// Reached after dispose breaks the loop; an operation that was running at dispose time
			// finishes first.
			notifyDisposed();
		}
	}

	private void notifyDisposed() {
		INsInvokerDelegate delegate = m_delegate;
		if (delegate != null) {
			delegate.onInvokerDisposed();
		}
	}

	/** 処理を始める直前に invoker のスレッドで呼ばれる */
	protected void operationWillBegin() {
		INsInvokerDelegate delegate = m_delegate;
		if (delegate != null) {
			delegate.invokerWillBeginOperation(this);
		}
	}

	/** 処理が終わった直後に invoker のスレッドで呼ばれる */
	protected void operationDidEnd() {
		INsInvokerDelegate delegate = m_delegate;
		if (delegate != null) {
			delegate.invokerDidEndOperation(this);
		}
	}
}
