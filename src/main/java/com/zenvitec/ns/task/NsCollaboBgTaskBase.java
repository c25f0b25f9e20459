/*
 * Runs a cancellable collaboration job off the UI thread while a wait view is shown, then reports
 * the outcome to an after action. doInBackground registers the task in a static id registry, shows
 * the wait view on the UI thread and runs the subclass's taskExec on a background runnable.
 * onCompleted always follows: it unregisters the task, hides the view and calls the action with
 * true when the job threw or was cancelled. Helpers for subclasses block the calling background
 * thread by polling: a maintenance check, a user info refresh and a server version check.
 */
package com.zenvitec.ns.task;

import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetServletInfo;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public abstract class NsCollaboBgTaskBase {
	/**
	 * Last id handed out; ids start at 1 because registerTask pre-increments it. It is read and
	 * written only under the s_taskArray lock.
	 */
	static int s_taskId = 0;
	/**
	 * Live tasks by id, so other code can find a task through getTask; every access synchronizes
	 * on this map.
	 */
	static HashMap<Integer, NsCollaboBgTaskBase> s_taskArray = new HashMap<>();
	/**
	 * Guards m_cancelled together with the connection abort in cancel.
	 */
	private final Object m_lockObject = new Object();
	INsCollaboAction m_afterAction = null;
	NsCollaboWaitView m_waitView = null;
	int m_taskId = 0;
	boolean m_cancelled = false;

	CsGetMaintenanceInfoResponse m_mcheckResult = null;
	/**
	 * Set before the refresh starts and cleared by its callback; getCabinetUserInfo polls this
	 * flag, and m_dcUserInfo stays null when the response carried an error.
	 */
	boolean m_dcUserInfoWaiting = false;
	CsDCUserInfo m_dcUserInfo = null;
	public boolean dispMessage;
	protected boolean m_uiGuard;

	/**
	 * Connection that cancel aborts; a subclass stores its running request here so a cancel
	 * interrupts the network call.
	 */
	public NsCollaboURLConnection cancellableConnection;

	protected NsCollaboBgTaskBase(INsCollaboAction afterAction) {
		m_afterAction = afterAction;
		// Defaults: the wait view shows its message and guards the UI; callers may change these
		// before doInBackground.
		dispMessage = true;
		m_uiGuard = true;
	}

	public void setAfterAction(INsCollaboAction afterAction) {
		m_afterAction = afterAction;
	}

	public void doInBackground() {
		// Registering first gives the wait view a valid task id before it is shown.
		m_taskId = registerTask(this);
		// The view is built on the UI thread; subclasses read it in taskExec through getWaitView.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				m_waitView = new NsCollaboWaitView();
				m_waitView.m_displayView = dispMessage;
				m_waitView.m_taskId = m_taskId;
				m_waitView.m_uiGuard = m_uiGuard;
				m_waitView.show();
			}
		});
		NsCollaboManager.runOnBackground(new NsCollaboManager.SafeRunnable() {
			@Override
			public void doit() {
				Throwable e = null;
				try {
					taskExec();
				} catch (Throwable ex) {
					CmLog.error(ex, "NsCollaboBgTaskBase:doInBackground");
					e = ex;
				} finally {
					// Completed means no throwable and no cancel, so a task that called cancel on
					// itself also reports as cancelled.
					onCompleted((e == null && !isCancelled()), e);
				}
			}
		});
	}

	public boolean cancel() {
		boolean inprog = false;
		synchronized (m_lockObject) {
			// True only for the first call; later calls return false and do not abort the
			// connection again.
			inprog = !m_cancelled;
			if (!m_cancelled) {
				m_cancelled = true;
				if (cancellableConnection != null) {
					cancellableConnection.connectionCancel();
				}
			}
		}
		return inprog;
	}

	protected abstract void taskExec();

	protected void onCompleted(boolean completed, Throwable e) {
		// Unregisters before the after action runs, so getTask no longer finds this id by then.
		unregisterTask(m_taskId);
		if (m_waitView != null) {
			final NsCollaboWaitView waitView = m_waitView;
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					waitView.hide();
				}
			});

			// Cleared right away, while the hide runs later on the UI thread through the captured
			// local reference.
			m_waitView = null;
		}
		if (m_afterAction != null) {
			// The action's argument is the inverse of completed: true when the task failed or was
			// cancelled.
			m_afterAction.action(!completed);
		}
	}

	public boolean isCancelled() {
		synchronized (m_lockObject) {
			return m_cancelled;
		}
	}

	public NsCollaboWaitView getWaitView() {
		return m_waitView;
	}
	

	protected boolean isMaintenanceDCServer() {
		// Returns false when the server is not under maintenance or the check could not start. It
		// returns true when under maintenance, after the user dismisses the alert, and also when
		// the task is cancelled while waiting, so callers abort in both cases.
		m_mcheckResult = null;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CsGetMaintenanceInfoParam param = new CsGetMaintenanceInfoParam(true);
				m_mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams(param);
				return null;
			}
		};
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			return false;
		}
		// Polls every 100 ms; the field is filled by the pool thread and reset afterwards, so the
		// next call starts from null.
		while (m_mcheckResult == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
			if (isCancelled())
				return true;
		}
		CsGetMaintenanceInfoResponse mcheckResult = m_mcheckResult;
		m_mcheckResult = null;

		if (!mcheckResult.isUnderMaintenance)
			return false;
		// The latch holds this thread until the alert's action fires, that is until the user
		// dismisses the maintenance message.
		CountDownLatch are = new CountDownLatch(1);
		NsCollaboUtils.showAlertMessage(mcheckResult.maintMessage, new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				are.countDown();
			}
		});
		try {
			are.await();
		} catch (InterruptedException e) {
		}
		return true;
	}

	public CsDCUserInfo getCabinetUserInfo() {
		// Returns the refreshed user info, or null when the refresh reported an error or the task
		// was cancelled while polling.
		m_dcUserInfoWaiting = true;
		m_dcUserInfo = null;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CabinetUserManager csm = CabinetUserManager.getInstance();
				csm.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(CsResponseBaseAbstract csResponse) {
						if (csResponse != null && csResponse.errorCode == 0) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
									m_dcUserInfo = userInfoSettings.getUserInfo();
								}
							});
						}
						// safeRunOnUIThread returns only after the runnable has run, so the user
						// info is already set when the waiting flag is cleared.
						m_dcUserInfoWaiting = false;
					}
				}, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD, CmUtils.getApplicationContext());
				return null;
			}
		};
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}
		// Polled every 100 ms until the callback clears the flag.
		while (m_dcUserInfoWaiting) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
			if (isCancelled())
				return null;
		}
		CsDCUserInfo dcUserInfo = m_dcUserInfo;
		m_dcUserInfo = null;
		return dcUserInfo;
	}

	protected boolean checkServerVersion() {
		NsCollaboManager.initialize();
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		// Passes without any request when protocol 3 is already supported or the manager is
		// online.
		if (collaboManager.isSupportedProtocolVersion(3)) {
			return true;
		}
		Map<String, Object> dic = null;
		String directionVersion = null;
		if (collaboManager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) {
			return true;
		}
		NsCollaboURLConnectionForGetServletInfo request = new NsCollaboURLConnectionForGetServletInfo(this);
		CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();

		CsDCUserInfo dcUserInfo = userInfoSettings.getUserInfo();
		if (dcUserInfo != null)
			request.companyId = dcUserInfo.companyId;
		try {
			dic = request.responseJsonFromRequest();
		} catch (Exception e) {
			// A failed servlet info request does not stop the task: it is logged and treated as
			// passing.
			CmLog.info("[MMJNsCollaboBgTaskBase] MMJNsCollaboURLConnectionForGetServletInfo Failed. : %s", e.getMessage());
			return true;
		}
		// An empty reply fails the check without an alert.
		if (dic == null) {
			return false;
		}
		String protocolVersion = (String) NsCollaboManager.GetValue(dic, "serverProtocolVersion");
		directionVersion = (String) NsCollaboManager.GetValue(dic, "clientDirectionVersion");

		// Both values must be present to be checked; if either is missing the check passes. A
		// non-numeric value makes Integer.parseInt throw NumberFormatException.
		if (protocolVersion != null && directionVersion != null) {
			if (!collaboManager.checkProtocolVersion(Integer.parseInt(protocolVersion))) {
				NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Protocol);
				return false;
			}
			if (!collaboManager.checkDirectionVersion(Integer.parseInt(directionVersion))) {
				NsCollaboUtils.showAlertMessage(R.string.Share_Version_Error_Direction);
				return false;
			}
		}
		return true;
	}

	public void setWaitView(NsCollaboWaitView waitView) {
		m_waitView = waitView;
	}

	/**
	 * Idempotent per task: a task already in the map gets its existing key back, found by equals;
	 * otherwise it gets the next id. On a fresh registry the first task gets 1 and a second gets
	 * 2, and registering the first again returns 1.
	 */
	static int registerTask(NsCollaboBgTaskBase task) {
		int rCode = -1;
		synchronized (s_taskArray) {
			if (s_taskArray.containsValue(task)) {
				for (Integer key : s_taskArray.keySet()) {
					NsCollaboBgTaskBase bgTask = s_taskArray.get(key);
					if (task.equals(bgTask)) {
						rCode = key.intValue();
					}
				}
			} else {
				rCode = ++s_taskId;
				s_taskArray.put(new Integer(rCode), task);
			}
		}

		return rCode;
	}

	/**
	 * Unknown ids are ignored.
	 */
	static void unregisterTask(int taskId) {
		synchronized (s_taskArray) {
			s_taskArray.remove(new Integer(taskId));
		}
	}

	public static NsCollaboBgTaskBase getTask(int taskId) {
		synchronized (s_taskArray) {
			return s_taskArray.get(new Integer(taskId));
		}
	}
}
