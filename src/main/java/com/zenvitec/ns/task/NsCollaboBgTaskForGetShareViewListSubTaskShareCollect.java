/*
 * Collects the changed shared-note information as a JSON string on its own single-thread executor
 * for the share-view list task. That task polls isCompleted and then reads shareDocListJson.
 * onCompleted marks completion whatever the outcome and shuts down the executor that
 * doInBackground created.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

//______________________________________________________________________________
/**
 * NsCollaboBgTaskForGetShareViewListSubTaskShareCollect
 * 
 */
public class NsCollaboBgTaskForGetShareViewListSubTaskShareCollect extends NsCollaboBgTaskBase {

    // ---------------------------------------------------
    // member

    public boolean isCompleted = false;

    /**
     * Holds the document manager's JSON. It stays null if taskExec throws, and the parent then
     * sends "[]".
     */
    public String shareDocListJson;

    /**
     * Created per doInBackground call and taken and cleared in onCompleted under the static lock.
     */
    private ExecutorService mExecutor;
    private static final Object mExecutorLock = new Object();


    // ---------------------------------------------------
    // constructor

    //______________________________________________________________________________
    /**
     * Constructor
     */
    public NsCollaboBgTaskForGetShareViewListSubTaskShareCollect(INsCollaboAction afterAction) {
    	super(afterAction);
    }


    // ---------------------------------------------------
    // public methods

    //______________________________________________________________________________
    @Override
    public void doInBackground() {
        // The task id must be registered before the job is queued on the executor.
        m_taskId = registerTask(this);

        // Executor(単一スレッド）を生成
        mExecutor = Executors.newSingleThreadExecutor(NsCollaboManager.mThreadFactory);

        mExecutor.execute(new NsCollaboManager.SafeRunnable() {
            @Override public void doit() {
                boolean isSuccess = true;
                Throwable err = null;

                try {
                    taskExec();

                } catch (Throwable exc) {
                    CmLog.error(exc, "NsCollaboBgTaskBase:doInBackground");
                    err = exc;

                } finally {
                    isSuccess = (isCancelled() || err != null) ? false : true;
                    // Runs even if taskExec throws, so isCompleted is always set and the parent's
                    // wait loop can end.
                    onCompleted(isSuccess, err);
                }
            }
        });
    }


    //______________________________________________________________________________
    /**
     * 変更のある共有ノート情報をJSON文字列で取得する
     */
    @Override
	protected void taskExec() {

    	CmLog.info("[GetShareViewList SubTask : Share Collect] --- task Start! ---");

        // The document manager is obtained with a null argument here.
        shareDocListJson = DvmDriveManager.getInstance().getDvmDocumentManager(null)
                .getChangedShareNoteInfoListInJsonString();
    }


    //______________________________________________________________________________
    @Override
	protected void onCompleted( boolean logStart, Throwable error ) {
    	super.onCompleted( logStart, error );

        boolean isSuccess = (isCancelled()) ? false : true;
        CmLog.info("[GetShareViewList SubTask : Share Collect] --- task Completed! isSuccess : " + isSuccess);

        // 完了
        isCompleted = true;

        // Executorを終了する
        ExecutorService executor;
        // Taking and clearing the field under the lock means each executor is shut down once.
        synchronized (mExecutorLock) {
            executor = mExecutor;
            mExecutor = null;   // new task will be created with new executor instance.
        }

        if (executor != null) {
            // shutdown lets the running job finish; if the executor has not terminated within 500
            // ms, shutdownNow interrupts its worker.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                	executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                CmLog.error(error, "NsCollaboBgTaskForGetShareViewListSubTaskShareCollect.onCompleted");
                executor.shutdownNow();
            }
        }
    }
}
