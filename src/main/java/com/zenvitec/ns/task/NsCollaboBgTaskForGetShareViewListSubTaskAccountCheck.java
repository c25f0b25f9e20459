/*
 * Looks up the cabinet user's login credentials on its own single-thread executor and exposes them
 * in public fields for the share-view list task, which polls isCompleted. Credentials are filled
 * only when the stored user has user type 4 and getCabinetUserInfo returns a record. Otherwise,
 * unless already cancelled, the task shows a registration message and cancels itself. onCompleted
 * sets isCompleted and then shuts down the executor that doInBackground created.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

//______________________________________________________________________________
/**
 * NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck
 * 
 */
public class NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck extends NsCollaboBgTaskBase {

    // ---------------------------------------------------
    // member

    public String email;
    public String password;
    public String qwd;
    public String companyId;

    /**
     * Set in onCompleted whatever the outcome and read from another thread by the parent's wait
     * loop.
     */
    public boolean isCompleted = false;

    /**
     * Held per task instance, so onCompleted shuts down only the executor that this task's
     * doInBackground created.
     */
    private ExecutorService mExecutor;
    /**
     * A static lock shared by all instances that guards taking and clearing each instance's
     * mExecutor.
     */
    private static final Object mExecutorLock = new Object();


    // ---------------------------------------------------
    // constructor

    //______________________________________________________________________________
    /**
     * Constructor
     */
    public NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck(INsCollaboAction afterAction) {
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
        // A new executor is created on each call and shut down again in onCompleted.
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
     * キャビネットユーザのログイン情報を取得する
     */
    @Override
	protected void taskExec() {

    	CmLog.info("[GetShareViewList SubTask : AccountCheck] --- task Start! ---");

    	CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
    	// Only user type 4 proceeds to the credential lookup.
    	if ( dcUserInfo != null && dcUserInfo.userType == 4 ) {

            // 通常キャビネットユーザ取得
            CsDCUserInfo userInfo = getCabinetUserInfo();


    		// If no record is found the fields stay null, and the parent treats a null email as
    		// failure.
    		if ( userInfo != null ) {
				this.email        = userInfo.email;
				this.password     = userInfo.loginedPassword;
				this.qwd          = userInfo.loginedQwd;
				this.companyId    = userInfo.companyId;
    		}

    	} else {
    		if(!this.isCancelled()) {
	    		// Skipped when already cancelled, so no message is shown for a task cancelled from
	    		// outside.
	    		NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.ShareView_Msg_Not_Regist_CabinetUser);
	    		cancel();
    		}
    	}

    }


    //______________________________________________________________________________
    @Override
	protected void onCompleted( boolean logStart, Throwable error ) {
    	super.onCompleted( logStart, error );

        boolean isSuccess = (isCancelled()) ? false : true;
        CmLog.info("[GetShareViewList SubTask : AccountCheck] --- task Completed! isSuccess : " + isSuccess);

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
                CmLog.error(error, "NsCollaboBgTaskForGetShareViewListSubTaskAccountCheck.onCompleted");
                executor.shutdownNow();
            }
        }
    }
}
