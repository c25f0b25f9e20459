/*
 * Collects send counts from monitor into sections of at least sectionSeconds and keeps a run of
 * consecutive sections whose rate reaches the threshold. A slower section clears the run. When the
 * run reaches sectionCount, the run is copied, the internal list is cleared so counting starts
 * again, and the delegate is called. All state changes happen under the object lock, but the
 * callback runs after the lock is released.
 */
package com.zenvitec.ns.direction;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * コラボ 指示の送信が異常に続いていないかを見張る．
 *
 * 送信数の集計（monitor）を sectionSeconds 秒ごとの区間にまとめ、1 秒あたりの送信数が
 * thresholdPerSecond 以上の区間が sectionCount 回続いたら delegate の didDetect を呼ぶ。
 * 例: (5.0, 10.0, 180) は「毎秒 10 回以上の送信が 5 秒区間で 180 回（15 分）続いた」ら検出。
 ******************************************************************/
public class NsSendingAnomalyDetector {
	public interface IDelegate {
		/**
		 * 異常を検出したときに呼ばれます．
		 * @param detector     検出した detector
		 * @param lastSections 検出の元になった連続区間（古い順）
		 ************************************************************/
		void didDetect(NsSendingAnomalyDetector detector, List<SectionInfo> lastSections);
	}

	/** 集計区間一つ分 */
	public static class SectionInfo {
		public Date startTime;
		public Date endTime;
		public int count;

		SectionInfo(Date startTime, Date endTime, int count) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.count = count;
		}

		/** 1 秒あたりの送信数 */
		public double velocity() {
			// Uses millisecond timestamps. A zero or negative span gives a rate of 0, so such a
			// section never counts as over the threshold, because the threshold is expected to be
			// positive.
			double seconds = (endTime.getTime() - startTime.getTime()) / 1000.0;
			return (seconds > 0) ? count / seconds : 0;
		}
	}

	private final double m_sectionSeconds;
	private final double m_thresholdPerSecond;
	private final int m_sectionCount;
	private IDelegate m_delegate;

	private Date m_currentStart;
	private Date m_currentEnd;
	private int m_currentCount;
	/**
	 * Consecutive over-threshold sections, oldest first. It is cleared both by a slow section and
	 * after each detection.
	 */
	private final LinkedList<SectionInfo> m_overSections = new LinkedList<>();

	/**
	 * @param sectionSeconds     一区間の長さ（秒）
	 * @param thresholdPerSecond 異常とみなす 1 秒あたりの送信数
	 * @param sectionCount       異常な区間が何回続いたら検出とするか
	 ************************************************************/
	public NsSendingAnomalyDetector(double sectionSeconds, double thresholdPerSecond, int sectionCount) {
		m_sectionSeconds = sectionSeconds;
		m_thresholdPerSecond = thresholdPerSecond;
		m_sectionCount = sectionCount;
	}

	public synchronized void setDelegate(IDelegate delegate) {
		m_delegate = delegate;
	}

	/**
	 * startTime から endTime までに count 回送信したことを記録します．
	 ************************************************************/
	public void monitor(int count, Date startTime, Date endTime) {
		IDelegate delegate = null;
		List<SectionInfo> detected = null;
		synchronized (this) {
			// A null start means no section is open. The first report after a closed section
			// starts a new one at its own startTime.
			if (m_currentStart == null) {
				m_currentStart = startTime;
				m_currentCount = 0;
			}
			m_currentEnd = endTime;
			m_currentCount += count;

			double elapsed = (m_currentEnd.getTime() - m_currentStart.getTime()) / 1000.0;
			// A section closes on the first report that brings its length to sectionSeconds or
			// more. Example with 5.0 s sections: reports ending 2 s and 4 s after the start stay
			// open, and one ending at 6 s closes a 6-second section.
			if (elapsed < m_sectionSeconds) {
				return;
			}

			SectionInfo section = new SectionInfo(m_currentStart, m_currentEnd, m_currentCount);
			m_currentStart = null;
			m_currentCount = 0;

			// Example threshold 10.0: a 5-second section with 60 sends has rate 12.0 and extends
			// the run; one with 40 sends (rate 8.0) clears it.
			if (section.velocity() >= m_thresholdPerSecond) {
				m_overSections.addLast(section);
			} else {
				m_overSections.clear();
			}

			if (m_overSections.size() >= m_sectionCount) {
				detected = new ArrayList<>(m_overSections);
				m_overSections.clear();
				delegate = m_delegate;
			}
		}
		// The delegate is read under the lock but called outside it, so a callback that calls back
		// into this detector cannot deadlock on its own lock.
		if (delegate != null) {
			delegate.didDetect(this, detected);
		}
	}
}
