/*
 * Decides when the receive-side invoker passes a batch boundary to its delegate. Each finished
 * operation calls operationDidEnd, which forwards to NsInvoker only when the queue has drained
 * (outside log mode) or when timeout milliseconds have passed since the last forwarded boundary.
 * The log-mode flag can be switched at any time between operations.
 */
package com.zenvitec.ns.direction;

/**
 * コラボ 受信用の invoker．受信した指示の展開を順に行い、区切りごとに delegate へ知らせて
 * たまった指示をハンドラへ渡させる。
 *
 * 区切りは、待ちの処理が無くなったとき、または前の区切りから timeout ミリ秒たったとき。
 * ログモード（過去分の一括受信中）は待ちが無くなっても区切らず、timeout ごとにまとめて渡す。
 ******************************************************************/
public class NsRecvInvoker extends NsInvoker {
	private final long m_timeout;
	private volatile boolean m_logMode;
	private long m_lastEndNotified;

	/**
	 * @param timeout 区切りを知らせるまでの最長の間隔（ミリ秒）
	 ************************************************************/
	public NsRecvInvoker(long timeout) {
		super("NsRecvInvoker");
		m_timeout = timeout;
		m_logMode = false;
		// Starting the clock at construction means the first timeout is measured from creation,
		// not from the first operation.
		m_lastEndNotified = System.currentTimeMillis();
	}

	public void setLogMode(boolean logMode) {
		m_logMode = logMode;
	}

	public boolean isLogMode() {
		return m_logMode;
	}

	@Override
	protected void operationDidEnd() {
		long now = System.currentTimeMillis();
		// Example with timeout 1000 and the last boundary at t=0: in log mode an empty queue at
		// t=400 is skipped, but an operation ending at t=1000 forwards. Outside log mode an empty
		// queue at t=400 forwards and restarts the clock.
		boolean timedOut = (now - m_lastEndNotified) >= m_timeout;
		boolean drained = (pendingCount() == 0);
		if (timedOut || (drained && !m_logMode)) {
			m_lastEndNotified = now;
			super.operationDidEnd();
		}
	}
}
