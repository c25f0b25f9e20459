/*
 * Sends a report value for one user in one room to the server in the background, using the
 * signed-in cabinet user's credentials. A missing room or user ID, a missing email, a failed
 * request and a null response each end by cancelling the task. A request exception also shows an
 * alert and waits until it is dismissed. The response content is otherwise not used.
 */
package com.zenvitec.forSchool.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForSetReport;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ScCollaboBgTaskForSetReport extends NsCollaboBgTaskBase {

	/**
	 * These public fields must be set before the task runs; empty IDs cancel it.
	 */
	public String				RoomId;
	public String				UserId;
	public int					Report;
	
	public ScCollaboBgTaskForSetReport (INsCollaboAction afterAction) {
		super(afterAction);
	}

	@Override
	protected void taskExec () {
		if (RoomId == null || RoomId.length() == 0 ||
				UserId == null || UserId.length() == 0) {
			this.cancel();
			return;
		}
		
		NsCollaboWaitView waitView = this.getWaitView();
		waitView.setMessage(R.string.MMJNT_LSTR_SETREPORT_REQUESTING);
		waitView.cancelable(true);
		
		String email = null;
		String companyId = null;
		String password = null;
		String qwd = null;
		CsDCUserInfo cabinetUserInfo = this.getCabinetUserInfo();
		if (cabinetUserInfo != null) {
			email = cabinetUserInfo.email;
			companyId = cabinetUserInfo.companyId;
			password = cabinetUserInfo.loginedPassword;
			qwd = cabinetUserInfo.loginedQwd;
		}
		
		if (email == null) {
			this.cancel();
			return;
		}
		
		// The wait view can be cancelled only while the request is being prepared, not during the
		// request.
		waitView.cancelable(false);
		
		ScCollaboURLConnectionForSetReport connection = new ScCollaboURLConnectionForSetReport(this);
		connection.email = email;
		connection.companyId = companyId;
		connection.password = password;
		connection.qwd = qwd;
		connection.roomId = RoomId;
		
		connection.userId = UserId;
		connection.report = Report;
		
		Map<String, Object> result = null;
		try {
			result = connection.responseJsonFromRequest();
		} catch (Exception e) {
			CmLog.error(e, "ScCollaboBgTaskForSetReport.taskExec");
			this.cancel();
			// The latch holds the background thread until the alert's action runs; an interrupt
			// ends the wait early.
			final CountDownLatch alertLatch = new CountDownLatch(1);
			NsCollaboUtils.showAlertMessage(
					NsCollaboServiceUtil.messageWithException(e, R.string.MMJNT_LSTR_SETREPORT_MSG_FAILED), 
					new INsCollaboAction() {
						@Override public void action(boolean isCancelled) {
							alertLatch.countDown();
						}
					});
			try {
				alertLatch.await();
			} catch (InterruptedException e1) {}
			return;
		}
		
		if (result == null) {
			this.cancel();
			return;
		}
	}
}
