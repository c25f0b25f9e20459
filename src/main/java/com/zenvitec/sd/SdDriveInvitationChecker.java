/*
 * Throttles and serializes a background sync that checks shared drives for invitations. doCheck
 * runs on a shared singleton. It skips the first call and any call within 15 minutes of the last
 * accepted one; otherwise it queues a Task on a one-thread executor. The task starts an
 * addition-only sync of all shared drives, but only when there is a current activity and no sync
 * is already processing.
 */
package com.zenvitec.sd;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SdDriveInvitationChecker {

	private static SdDriveInvitationChecker s_instance = new SdDriveInvitationChecker();

	/**
	 * 15 × 60 × 1000 = 900000 ms.
	 */
	private static final long INVITATION_CHECK_MIN_INTERVAL = 15 * 60 * 1000; // 15分
	
	private ThreadPoolExecutor m_executor;
	private long m_lastInvitaionCheck = 0;
	
	public static SdDriveInvitationChecker getInstance() {
		return s_instance;
	}
	
	private SdDriveInvitationChecker() {
		super();
		// One worker thread and an unbounded queue, so tasks run one at a time in submit order.
		m_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	public Future<?> doCheck() {
		try {
			
			// Returns null both when a check is skipped and on error, so callers must check for
			// null before using the Future.
			if (m_lastInvitaionCheck == 0) {
				// 初回は時刻を記録するだけでチェックしない
				m_lastInvitaionCheck = System.currentTimeMillis();
				return null;
			}
			
			if (m_lastInvitaionCheck != 0 && (System.currentTimeMillis() - m_lastInvitaionCheck < INVITATION_CHECK_MIN_INTERVAL)) {
				return null;
			}
			
			// 余剰でチェックさせない
			if (m_executor.getQueue().size() > 0) {
				return null;
			}
			
			// The timestamp is taken at submission, so the 15 minutes count from when a check was
			// queued, not from when it finished.
			m_lastInvitaionCheck = System.currentTimeMillis();
			
			return m_executor.submit(new Task());
			
		} catch (Exception e) {
			CmLog.error("[SdDriveInvitationChecker] :: ERROR doCheck:%s", e.getMessage()); //$NON-NLS-1$
			return null;
		}
	}
	
	public void clearTask() {
		// Removes waiting tasks only; a task that is already running keeps going.
		m_executor.getQueue().clear();
	}
	
	private class Task implements Runnable {

		@Override
		public void run() {
			try {
				DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
				final FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
				if (activity == null){
					return;
				}
				
				// When a sync is already processing, no second one is started. The attempt still
				// counts toward the interval, because doCheck set the timestamp at submit.
				if (syncManager.isProcessing()) {
					return;
				}
				
				syncManager.startAllSharedDriveSyncWithAdditionOnlyOption(activity);

			} catch (Exception e) {
				CmLog.error("[SdDriveInvitationChecker] :: ERROR run:%s", e.getMessage()); //$NON-NLS-1$
			}
		}
		
	}

}
