/*
 * For each target page controller, restores the page's temporary data on a modal background call
 * and then receives remote data into it. It attaches the page's own booth, then the page's common
 * layer, then its personal layers, through the editor document's direction manager, and blocks on
 * each until that booth is reported done or the task is cancelled. It then detaches the booth and
 * turns the temporary data back in. While running, the task registers itself with the direction
 * manager. logDataDoneAtBoothId, connectionDisconnected and unknownDataFound release or end the
 * pending wait through m_waitingBoothID and m_waitingModelProc, which are guarded by
 * m_waitingLocker. After completion, an UnknownDataFound result closes the document on the UI
 * thread.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

//======================================================================================================================
/**
 *  自ページが管理しているデータを他クライアントから受信する<br>
 */
public class NsCollaboBgTaskForReceiveAllData extends NsCollaboBgTaskBase {
    //==================================================================================================================
    public static class Result {
        /**
         * Codes stored in m_result. taskExec starts at Success, cancel() writes Cancelled, and
         * connectionDisconnected and unknownDataFound write the last two.
         */
        public static final int Success = 0;
        public static final int Cancelled = 1;
        public static final int Disconnected = 2;
        public static final int UnknownDataFound = 3;
    }
    
    //==================================================================================================================
    // properties
    private int m_result;
    /**
     * connectionDisconnected and unknownDataFound call cancel(), which writes Cancelled, and then
     * overwrite it. The last write is what callers read here.
     */
    public  int getResult() { return m_result; }

    //==================================================================================================================
    // params
    List<NtPageController> m_targetPageControllers;
    /**
     * taskExec calls size() on this list with no null check, so it must be set before the task
     * runs.
     */
    public void setTargetPageControllers(List<NtPageController> pageControllers) { m_targetPageControllers = pageControllers; }

    //==================================================================================================================
    public NsCollaboBgTaskForReceiveAllData(INsCollaboAction afterAction) {
        super(afterAction);
    }
    
    //==================================================================================================================
    // タスク処理実行
    @Override
    protected void taskExec() {
        // Reset on every run. Without an editor window, the task returns here with Success and no
        // page processed.
        m_result = Result.Success;
        
        // ノートエディタ画面外では処理しない
        NtEditorWindowController etorVC = NtEditorWindowController.getInstance();
        if (etorVC == null) {
            return;
        }
        
        CmLog.debug("ReceiveAllData.taskExec: start");
        
        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.Share_Receiving_Other_Page_Data);
        waitView.cancelable(true);

        NsCollaboManager shareM = NsCollaboManager.getInstance();
        // Disabled for the whole run; the outer finally restores it even if page processing
        // throws.
        shareM.setLogModeProgressDisabled(true);
        try {
            NsDirectionManager directionManager = etorVC.getDocument().getDirectionManager();
            // processOneRestoredPageInner reads these fields to attach and detach booths. The
            // inner finally clears them.
            m_editorViewController = etorVC;
            m_directionManager = directionManager;
            // Registers this task with the direction manager only for the duration of the page
            // loop.
            directionManager.setBgTaskForReceiveAllData(this);
            try {
                waitView.setProgress(0.0f);
                int cnt = m_targetPageControllers.size();
                // Progress counts finished pages. For 4 pages, progress is 0.25 after the first
                // and 0.5 after the second. A cancel breaks out before progress is updated for
                // that page.
                for(int loop = 0; loop < cnt; loop++) {
                    NtPageController pageController = m_targetPageControllers.get(loop);
                    processOnePage(pageController);
                    if (isCancelled()) {
                        CmLog.debug("ReceiveAllData.taskExec cancelled");
                        break;
                    }
                    waitView.setProgress((float)(loop + 1) / (float)cnt);
                }
            }
            finally {
                // Unregisters before the fields are cleared, so the manager no longer holds this
                // task once it leaves the loop.
                directionManager.setBgTaskForReceiveAllData(null);
                m_editorViewController = null;
                m_directionManager = null;
                
                waitView.setProgress(1.0f);
                // Only an uncancelled run pauses 500 ms with the bar at 1.0. An interrupt simply
                // ends the pause early.
                if (!isCancelled()) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException ignore) {
                    }
                }
                
                CmLog.debug("ReceiveAllData.taskExec: end");
            }
        }
        finally {
            shareM.setLogModeProgressDisabled(false);
        }
    }
    
    //==================================================================================================================
    @Override
    protected void onCompleted(boolean cancelled, Throwable errorOrNull) {

        super.onCompleted(cancelled, errorOrNull);
        
        // Closing the document is posted to the UI thread, after the base completion handling has
        // run.
        if (m_result == Result.UnknownDataFound) {
            CmTaskManager taskM = CmTaskManager.getInstance();
            taskM.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NsDirectionManager.closeDocumentDueToUnknownData();
                }
            });
            return;
        }
    }
    
    //==================================================================================================================
    void processOnePage(final NtPageController pageController) {
        // Runs in three steps: restore on a modal background call, receive the data, then turn the
        // data in on another modal background call. Any Throwable cancels the whole task, so
        // taskExec stops after this page.
        CmLog.debug("ReceiveAllData.processOnePage: receive data of page %s", pageController.getPageId());
        
        CmTaskManager taskM = CmTaskManager.getInstance();
        try {
            final ControllerContext context = taskM.runModalOnBackground(new Callable<ControllerContext>() {
                @Override
                public ControllerContext call() {
                    // With a null model the context stays null, and the turn-in step is skipped.
                    // The page's data is still received.
                    if (pageController.getModel() != null) {
                        ControllerContext context = pageController.createControllerContext(pageController);
                        context.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
                        pageController.restoreTemporary(context);
                        // makeLayersForSchool is handed to the UI thread from inside the modal
                        // background call.
                        taskM.safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                pageController.makeLayersForSchool(true);
                            }
                        });
                        return context;
                    }
                    return null;
                }
            });
            CmLog.debug("ReceiveAllData.processOnePage: restoreTemporary finished");
            
            processOneRestoredPage(pageController);
            
            taskM.runModalOnBackground(new Callable<Void>() {
                @Override
                public Void call() {
                    // The model is checked again because it may have become null while the data
                    // was received.
                    if ((pageController.getModel() != null) && (context != null)) {
                        pageController.turnInTemporary(context);
                    }
                    return null;
                }
            });
            CmLog.debug("ReceiveAllData.processOnePage: turnInTemporary finished");
        }
        catch(Throwable e) {
            cancel();
        }
    }

    //==================================================================================================================
    private void processOneRestoredPage(final NtPageController pageController) throws Throwable {
        
        // The page ID itself serves as the booth ID for the page's own data.
        final String boothID = pageController.getPageId();
        CmLog.debug("ReceiveAllData.processOneRestoredPage %s", boothID);
        
        if (isCancelled()) {
            return;
        }
        
        // The page booth comes first, then the common and personal layers, each one waiting for
        // its own done signal and detach.
        processOneRestoredPageInner(boothID);
        if (isCancelled()) {
            CmLog.debug("ReceiveAllData.processOneRestoredPage: cancelled");
            return;
        }

        if (!processOneRestoredPageForSchool(pageController)) {
            return;
        }

        final CmTaskManager taskM = CmTaskManager.getInstance();
        // The thumbnail is refreshed only after every booth of the page has been processed without
        // cancellation.
        taskM.ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                if (pageController.getModel() != null) {
                    pageController.updateThumbnail(false);
                    CmLog.debug("ReceiveAllData.processOneRestoredPage updating thumbnail finished %s", boothID);
                }
            }
        }, null, null);
    }

    //==================================================================================================================
    // ブースをアタッチしてデータ受信完了を待ち、その後デタッチ完了を待つ
    private void processOneRestoredPageInner(final String boothID) throws Throwable {
        final CmTaskManager taskM = CmTaskManager.getInstance();
        // One event serves both waits below: first the data-done signal, then the detach callback.
        final ResetableEvent sync = new ResetableEvent(false, true);
        // The booth ID and the finish callback are published under the lock before attachBooth. A
        // done notification arriving at once therefore still finds them.
        synchronized (m_waitingLocker) {
            m_waitingBoothID = boothID;
            m_waitingModelProc = new CmTaskManager.IFinish() {
                @Override
                public void finish() {
                    sync.set();
                }
            };
        }
        m_directionManager.attachBooth(boothID);
        // Returns when logDataDoneAtBoothId matches boothID or cancel() releases the wait. In
        // either case the booth is still detached, with isCancelled() passed along.
        sync.waitOne();
        CmLog.debug("ReceiveAllData.processOneRestoredPage page attached %s", boothID);

        taskM.ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // The detach runs on a background thread, and its completion callback sets the
                // same event to release the second wait.
                m_directionManager.detachBooth(isCancelled(), boothID, new Runnable() {
                    @Override
                    public void run() {
                        sync.set();
                    }
                });
            }
        }, null, null);
        sync.waitOne();
        CmLog.debug("ReceiveAllData.processOneRestoredPage page detached %s", boothID);
    }

    //==================================================================================================================
    @Override
    public boolean cancel() {
        CmLog.debug("ReceiveAllData.cancel()");
        
        // After the base cancel, releases any pending booth wait so waitOne returns. Both fields
        // are cleared first, so a later done notification for that booth finds no match.
        boolean result = super.cancel();
        
        synchronized(m_waitingLocker) {
            if (m_waitingModelProc != null) {
                m_waitingBoothID = null;
                CmTaskManager.IFinish procFinish = m_waitingModelProc;
                m_waitingModelProc = null;
                procFinish.finish();
                CmLog.debug("ReceiveAllData.cancel / call finish()");
            }
        }

        // Written whether or not super.cancel() succeeded.
        m_result = Result.Cancelled;
        
        return result;
    }
    
    //==================================================================================================================
    public void logDataDoneAtBoothId(String boothId) {
        CmLog.debug("ReceiveAllData, logDataDoneAtBoothId %s", boothId);
        
        // Only a booth ID equal to the one being waited on releases the wait; any other ID is just
        // logged. finish() is called outside the lock.
        CmTaskManager.IFinish procFinish = null;
        synchronized(m_waitingLocker) {
            if (boothId.equals(m_waitingBoothID)) {
                procFinish = m_waitingModelProc;
                m_waitingBoothID = null;
                m_waitingModelProc = null;
            }
        }
        if (procFinish != null) {
            procFinish.finish();
        }
    }
    
    //==================================================================================================================
    public void connectionDisconnected() {
        cancel();
        // Overwrites the Cancelled that cancel() just wrote.
        m_result = Result.Disconnected;
    }
    
    //==================================================================================================================
    public void unknownDataFound() {
        cancel();
        // This result makes onCompleted close the document.
        m_result = Result.UnknownDataFound;
    }
    
    //==================================================================================================================
    private boolean processOneRestoredPageForSchool(NtPageController pageController) throws Throwable {
        // The common layer for the page is received and detached like the page booth before any
        // personal layer.
        String layerId = NtPageController.getCommonLayerId(pageController.getPageId());
        processOneRestoredPageInner(layerId);
        if (isCancelled()) {
            return false;
        }
        
        List<Map<String, Object>> layerInfoList = null;
        // A teacher receives every personal layer of the page. Anyone else receives only their own
        // layer, wrapped in a one-element list. A null list skips this step.
        if (ScSchoolManager.sharedInstance().isTeacher()) {
            layerInfoList = pageController.getPersonalLayerInfoList();
        }
        else {
            Map<String, Object> layerInfo = pageController.getPersonalLayerInfo();
            if (layerInfo != null) {
                layerInfoList = new ArrayList<>();
                layerInfoList.add(layerInfo);
            }
        }
        
        if (layerInfoList != null) {
            for(Map<String, Object> layerInfo : layerInfoList) {
                // Entries without a layerId are skipped, but cancellation is still checked after
                // each entry.
                layerId = (String) NsCollaboUtils.GetValue(layerInfo, "layerId");
                if (layerId != null) {
                    processOneRestoredPageInner(layerId);
                }
                if (isCancelled()) {
                    return false;
                }
            }
        }
        
        // True means nothing was cancelled, which lets the caller go on to the thumbnail update.
        return true;
    }
    
    //==================================================================================================================
    // properties
    NtEditorWindowController    m_editorViewController;
    NsDirectionManager          m_directionManager;
    /**
     * Non-null only while a booth wait is pending. Both waiting fields are read and written under
     * m_waitingLocker.
     */
    String                      m_waitingBoothID;
    CmTaskManager.IFinish       m_waitingModelProc;
    final Object                m_waitingLocker = new Object();
}
