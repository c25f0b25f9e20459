/*
 * Shows a UserView fragment on the UI thread and blocks the calling thread, polling a volatile
 * wait flag every 10 ms, until an onHandle method or onDestroyView clears it. The single shared
 * instance keeps the last response between runs. A stored errorCode 0 therefore skips the
 * fragment, and a stored -200 returns at once. Sub-executor hooks copy the child's response and
 * then clear the child.
 */
package com.zenvitec.cs.dc;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.UserView;

import java.util.concurrent.Callable;

/**
 * UIをもち、別のクラスの処理を呼ぶExecutorごときです。。。
 */
class CsShowRegisterSplashExecutor implements ICsUISyncExecutor {
	
	/**
	 * Eager singleton: every caller shares the fields below, so clear() must run between uses or a
	 * stale response changes what executeSync does.
	 */
	private static CsShowRegisterSplashExecutor _instance = new CsShowRegisterSplashExecutor();
	public static CsShowRegisterSplashExecutor getInstance() {
		return _instance;
	}
	
	/**
	 * Volatile because UI-thread callbacks write these fields while the calling thread reads them
	 * in the wait loop.
	 */
	private volatile CsResponseBaseAbstract showUIResponse;	
	private volatile boolean waitForUICallback = false;
	
	@Override
	public void clear() {
		this.showUIResponse = null;
		waitForUICallback = false;
	}

	private CsShowRegisterSplashExecutor() {
	}
	
	@Override
	public void executeSync() throws InterruptedException {
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// Set first so that only the branches that clear it end the wait; the fragment
				// branch leaves it true until a handler or onDestroyView runs.
				waitForUICallback = true;
				if(showUIResponse != null && showUIResponse.errorCode == 0) {
					// An earlier response with errorCode 0 shows nothing; closeUI clears the flag
					// through a UI-thread runnable.
					closeUI();
				} else {
					if(showUIResponse != null && showUIResponse.errorCode == -200){
						// キャンセルされた時はすぐにreturn
						waitForUICallback = false;
						return null;
					}
					
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					if(activity != null){
						UserView userView = new UserView();
						Bundle args = new Bundle();
						args.putSerializable(UserView.Key_UserViewTaskCallBack, new CsShowRegisterSplashCallback());
						userView.setArguments(args);
						activity.getSupportFragmentManager().beginTransaction().add(
								android.R.id.content, userView ,"UserView").addToBackStack("UserView").commit();
					}else{
						// アクティビティがとれない時
						onHandleCancelRegister();
						waitForUICallback = false;
					}
				}
				return null;
			}
			
		});						
		
		// Polls every 10 ms; an interrupt ends the wait with InterruptedException and leaves the
		// flag as it was.
		while(waitForUICallback){
			Thread.sleep(10);
		}		
	}
	
	private void closeUI(){
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {				

			@Override
			public void run() {
				waitForUICallback = false;
			}
			
		});		
	}
	
	public void onHandleShowRegisterDialog(){			
		this.showUIResponse = new CsShowSplashDialogResponseToDoRegister();		
		waitForUICallback  = false;
	}

	public void onHandleCancelRegister(){
		CmLog.error("splash canceld");
		this.showUIResponse = new CsShowSplashDialogResponseCancel();		
		this.showUIResponse.errorCode = -200;
		this.waitForUICallback = false;			
	}

	public void onHandleDoLogin(){
		this.showUIResponse = new CsShowSplashDialogResponseToDoLogin();		
		this.waitForUICallback = false;			
	}

	/**
	 * Only releases the wait; if no handler ran first, getResponseState returns whatever was
	 * stored before, possibly null.
	 */
	public void onDestroyView() {
		CmLog.error("splash ondestroy");
		waitForUICallback = false;
	}
	
	@Override
	public Object getCreatedView() {
		// Returns the current activity, not the UserView fragment.
		return UiCurrentActivityManager.getInstance().getCurrentActivity();
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.showUIResponse;
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		// The child's response is read before sub.clear(), since clear() on the shown executors
		// sets their response to null.
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.showUIResponse = sub.getResponseState();
		sub.clear();
	}

	/**
	 * Each nested response only fixes errorCode in its constructor: -1102 here, -200 for cancel
	 * (the code executeSync returns early on) and -1103 for register.
	 */
	static class CsShowSplashDialogResponseToDoLogin extends CsResponseBaseAbstract {

		public CsShowSplashDialogResponseToDoLogin() {
			this.errorCode = -1102;
		}

	}

	static class CsShowSplashDialogResponseCancel extends CsResponseBaseAbstract {

		public CsShowSplashDialogResponseCancel() {
			this.errorCode = -200;
		}

	}

	static class CsShowSplashDialogResponseToDoRegister extends CsResponseBaseAbstract {
		
		public CsShowSplashDialogResponseToDoRegister() {
			this.errorCode = -1103;
		}

	}

}
