/*
 * Shows a RequiredEula dialog on the UI thread and blocks the calling thread, polling every 10 ms,
 * until onHandeAgree, onHandleCancel or onDestroyView clears the volatile wait flag. The singleton
 * keeps the dialog in ui, the stored response and endAfterProc across calls. A new dialog is built
 * only while ui is null, so a second executeSync with the dialog still up just waits on it.
 * Sub-executor success and failure pass the child's CsAgreeEulaResponse to the dialog on the UI
 * thread and then store it.
 */
package com.zenvitec.cs.dc;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.RequiredEula;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

class CsShowRequiredEulaDialogExecutor implements ICsUISyncExecutor {
	
	private static CsShowRequiredEulaDialogExecutor _instance = new CsShowRequiredEulaDialogExecutor();
	public static CsShowRequiredEulaDialogExecutor getInstance() {
		return _instance;
	}
	/**
	 * Non-null from showDialog until closeUI runs on the UI thread.
	 */
	private RequiredEula ui;
	
	/**
	 * Copied into the agree response; clear() resets it to 0.
	 */
	int requiredEulaVersion = 0;
	
	private volatile CsResponseBaseAbstract agreeEULAResponsee;
	private volatile boolean waitForUICallback = false;
	
	/**
	 * Set by onDestroyView and not reset by clear(), so it stays true for later runs.
	 */
	private volatile boolean endAfterProc=false;
	
	private CsShowRequiredEulaDialogExecutor() {
	}
	
	@Override
	public void executeSync() throws InterruptedException {						
		 CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {
	
			@Override
			public Void call() throws Exception {
				waitForUICallback=true;
				if(agreeEULAResponsee != null &&  agreeEULAResponsee.errorCode == 0){
					// With a stored errorCode 0, the wait ends only if the view was already
					// destroyed; otherwise the flag stays true and the caller waits for a handler.
					if(endAfterProc){
						//同意済のときにEULAをまだ表示していたら閉じる
						waitForUICallback = false;
						closeUI();
					}
				}else if(ui == null){
					RequiredEula frag = new RequiredEula(new CsShowRequiredEULADialogCallback());
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null){
						frag.showDialog(activity.getSupportFragmentManager());
						ui= frag;
						waitForUICallback=true;
					}else{
						//アクティビティがとれない時
						onHandleCancel();
						waitForUICallback=false;
					}
				}
				return null;
			}						
		});			
			 
		while(waitForUICallback){
			Thread.sleep(10);
		}			
	}

	
	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		final RequiredEula ui = this.ui;
		// The cast throws ClassCastException if the child returns another response type.
		final CsAgreeEulaResponse lockResponse = (CsAgreeEulaResponse)sub.getResponseState();
		// With no dialog, the child's response is neither stored nor cleared.
		if(ui == null){
			return;
		}
		// UIに書き込むものは、バックグランドでできないようにさせて..
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {				
				ui.onHandleAgreeEulaResponseFail(lockResponse);				
			}
		});
		this.agreeEULAResponsee = lockResponse;
		sub.clear();
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		final RequiredEula ui = this.ui;
		final CsAgreeEulaResponse lockResponse = (CsAgreeEulaResponse)sub.getResponseState();
		if(ui == null){				
			return ;
		}				
		// UIに書き込むものは、バックグランドでできないようにさせてます！！
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				ui.onHandleAgreeEulaResponseSuccess(lockResponse);					
			}
		});
		
		this.agreeEULAResponsee = sub.getResponseState();
		sub.clear();
	}
	
	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.agreeEULAResponsee = sub.getResponseState();
		sub.clear();
	}


	/**
	 * Only drops the reference, on the UI thread, so the next executeSync can build a new dialog.
	 */
	private void closeUI() {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(ui != null){
					ui = null;
				}
			}
		});		
	}

	public void onDestroyView(){
		closeUI();
		endAfterProc=true;
		waitForUICallback = false;
	}
	

	public void onHandeAgree(){
		// Agreeing stores a response with errorCode -204, HTTP status 500, an empty message and
		// requiredEulaVersion, then releases the wait.
		CsAgreeEulaResponse response= new CsAgreeEulaResponse();
		response.errorMessage ="";
		response.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		response.requiredEULAVersion = requiredEulaVersion;
		response.errorCode=-204;
		this.agreeEULAResponsee = response;
		waitForUICallback  = false;
		
	}
	
	public void onHandleCancel(){
		CsAgreeEulaResponse response = new CsAgreeEulaResponse();
		response.errorMessage ="";
		response.httpStatusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		response.errorCode = -200;	
		this.agreeEULAResponsee = response;
		this.waitForUICallback = false;			
	}

	@Override
	public void clear() {
		agreeEULAResponsee = null;
		requiredEulaVersion=0;
		waitForUICallback = false;
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.agreeEULAResponsee;
	}

	@Override
	public Object getCreatedView() {
		return ui;
	}


}
