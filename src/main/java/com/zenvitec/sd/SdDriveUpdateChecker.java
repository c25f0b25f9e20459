/*
 * Debounces update checks: each doCheck cancels the pending check and schedules a new one 150 ms
 * later on a single background thread, so a burst of calls leads to one run. The task asks the
 * drive's document manager whether there is an update, picks the matching auto-sync start on
 * DmDCSyncManager, and then runs the invitation check. doCheck and cancel are synchronized, so
 * m_future is read and replaced under one lock.
 */
package com.zenvitec.sd;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * ドライブの更新をチェックし、自動同期を開始するクラス。
 */
public final class SdDriveUpdateChecker {

    private static SdDriveUpdateChecker _instance = new SdDriveUpdateChecker();
    /**
     * One thread means two checks never run at the same time.
     */
    private ScheduledExecutorService m_service = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> m_future = null;

    private SdDriveUpdateChecker() {
    }

    public static SdDriveUpdateChecker getInstance() {
        return _instance;
    }

    /**
     * 指定したドライブに対して更新の有無をチェックする。
     *
     * @param driveId ドライブID。nullの場合はローカルの自動同期を行う。
     */
    public synchronized ScheduledFuture<?> doCheck(String driveId) {
        try {
            if (m_future != null) {
                // cancel(false) drops a check that has not started yet, but does not interrupt one
                // already running.
                m_future.cancel(false);
            }

            // 前回のチェックを取り消し、150msec遅延させて実行する。

            return m_future = m_service.schedule(new Task(driveId), 150, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            CmLog.error("[SdDriveUpdateChecker] :: ERROR doCheck:%s", e.getMessage());
            // Null is returned when scheduling fails, for example after the executor rejects the
            // task.
            return null;
        }
    }

    public synchronized void cancel() {
        try {
            if (m_future != null) {
                m_future.cancel(false);
            }
        } catch (Exception e) {
            CmLog.error("[SdDriveUpdateChecker] :: ERROR cancel:%s", e.getMessage());
        }
    }

    private class Task implements Runnable {
        private String m_driveId = null;

        Task(String driveId) {
            m_driveId = driveId;
        }

        @Override
        public void run() {
            try {
                DvmDocumentManager dm = DvmDriveManager.getInstance().getDvmDocumentManager(m_driveId);

                // A missing document manager is treated as no update.
                boolean hasUpdate = (dm != null) ? (dm.checkUpdate()) : false;

                DmDCSyncManager sm = DmDCSyncManager.getInstance();

                FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
                // With no current activity or a sync already in progress, the task stops here and
                // the invitation check is skipped as well.
                if (activity == null) {
                    return;
                }

                if (sm.isProcessing()) {
                    return;
                }

                // With an update, a non-null id starts shared-drive sync and a null id starts
                // local sync; without one, sync for changes is started; canSync gates both.
                if (hasUpdate) {
                    if (sm.canSync()) {
                        if (m_driveId != null) {
                            sm.startSharedDriveAutoSync(activity, m_driveId);
                        } else {
                            sm.startLocalAutoSync(activity);
                        }
                    }
                } else {
                    if (sm.canSync()) {
                        sm.startAutoSyncForChanges(activity);
                    }
                }

                // 共有招待確認を行う。

                SdDriveInvitationChecker.getInstance().doCheck();
            } catch (Exception e) {
                CmLog.error("[SdDriveUpdateChecker] :: ERROR run:%s", e.getMessage());
            }
        }
    }
}
