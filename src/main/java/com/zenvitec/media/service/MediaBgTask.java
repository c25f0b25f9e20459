/*
 * Runs media server requests either through the base class path, when a wait view is shown, or
 * directly on a background thread. Only the background-thread path is counted, in a shared static
 * job counter. A busy event tracks that counter, so isBusy and waitJobs report on counted jobs
 * only. Subclasses supply taskExec and onCompleted. login sends a request for the given user and
 * succeeds only when the reply begins with "0,".
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

/**
 * Base class of media background tasks.
 */
public abstract class MediaBgTask extends NsCollaboBgTaskBase {
	/* static */
	
	// 簡易的なタスク監視（実行中のジョブ数のみ）
	
    static int _jobCount;
    /**
     * Guards _jobCount so that each count change and its matching _busy reset or set happen
     * together.
     */
    static Object _jobCountLock = new Object();
    /**
     * Signalled only while no counted job runs: incJobCount resets it on the 0→1 step and
     * decJobCount sets it on the 1→0 step.
     */
    static ResetableEvent _busy = new ResetableEvent(true, true);
    
    
    /* instance */
    
    
    private boolean _incJob = false;

    /** whether to display wait view 
     */
    protected boolean _displayWaitView = false;
      
    /** whether to display wait view */
    public boolean getDisplayWaitView() {return _displayWaitView;}
    /** whether to display wait view
     * @param val whether to display wait view */
    public void setDisplayWaitView(boolean val) {_displayWaitView = val;}
       
    @Override
	public void doInBackground() {
		// Tasks that show a wait view skip the job counter, so waitJobs does not wait for them.
		if (_displayWaitView) {
			super.doInBackground();
		}
		else {
			// Records that this instance holds one count, so the finally block releases it exactly
			// once.
			_incJob = true;
			MediaBgTask.incJobCount();
			NsCollaboManager.runOnBackground(new NsCollaboManager.SafeRunnable() {

				@Override
				public void doit() {
					boolean succeeded = true;
					Throwable exception = null;
					try {
						MediaBgTask.this.taskExec();
					} catch (Throwable e) {
						CmLog.error(e, "NsCollaboBgTaskBase:doInBackground");
						succeeded = false;
						exception = e;
					} finally {
						// A cancelled task is reported as failed even when taskExec returned
						// normally.
						succeeded = MediaBgTask.this.isCancelled() ? false : succeeded;
						// onCompleted runs before the count drops, so waitJobs callers resume only
						// after completion callbacks have run.
						MediaBgTask.this.onCompleted(succeeded, exception);
						if (MediaBgTask.this._incJob) {
							MediaBgTask.this._incJob = false;
							MediaBgTask.decJobCount();
						}
					}
				}
			});
		}
	}
	
	static void incJobCount() {
		synchronized (_jobCountLock) {
			// The post-increment compares the old value: going 0→1 resets _busy, while 1→2 leaves
			// it reset.
			if (_jobCount++ == 0) {
				_busy.reset();
			}
		}
	}
	
	static void decJobCount() {
		synchronized (_jobCountLock) {
			// Going 1→0 signals _busy and wakes waitJobs callers, while 2→1 leaves it reset.
			if (--_jobCount == 0) {
				_busy.set();
			}
		}
	}
	
	/**
	 * judge event whether busy.
	 *
	 */
	public static boolean isBusy() {
		boolean result = false;
		try {
			// A zero-timeout poll: signalled means idle, so the result is false, and an interrupt
			// also leaves the result false.
			if (_busy.waitOne(0L)) {
				result = false;
			} else {
				result = true;
			}
		} catch (InterruptedException e) {}
		
		return result;
	}

	/**
	 * wait until no jobs are running.
	 *
	 */
	public static void waitJobs() {
		try {
			_busy.waitOne();
		} catch (InterruptedException e) {}
	}
	
	static void showAlertMessage(String msg) {
		NsCollaboUtils.showAlertMessage(msg);
	}

	/**
	 * setup Media task.
	 *
	 * @param afterAction processing after action.
	 */
	protected MediaBgTask(MediaBgTask.IMediaAction afterAction) {
		super(afterAction);
	}
	
	/**
	 * login to cabinet.
	 *
	 */
	public static boolean login(CsDCUserInfo userInfo) {
		boolean result = false;
		MediaLogin request = new MediaLogin(null);
		request.setUserInfo(userInfo);
		
		// サーバーにリクエスト
		String response = null;
		try {
			response = request.responseStringFromRequest();
		}
		catch (Exception e) {
			String msg = MediaServiceUtil.messageWithException(e, R.string.Msg_ShareServer_Connect_Failed);
			CmLog.debug(msg);
			return result;
		}
		
		if (response == null) {
			return result;
		}
		
		// 受信データチェック
		int comma = response.indexOf(',');
		char status = response.charAt(0);
		// For "0,OK" the comma index is 1 and the status is '0', so login succeeds; "10,x" fails
		// because its comma index is 2.
		if (comma == 1 && status == '0') {
			result = true;
		}
		else {
			CmLog.debug("Failed to login media server\n(%s)", response);
			return result;
		}
		
		return result;
	}
	
	/* interface */
	
	static public interface IMediaAction extends INsCollaboAction {
		
		/**
		 * NOP user this action when MediaBgTask.
		 *
		 */
		public static IMediaAction NOP = new IMediaAction() {
			
			@Override
			public void action(boolean isCancelled) {}
		};
	}
}
