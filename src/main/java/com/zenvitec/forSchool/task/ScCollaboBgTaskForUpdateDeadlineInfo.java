/*
 * Sends new deadline settings for a room to the server in the background, using the signed-in
 * cabinet user's credentials. The settings are the previous start mode, end mode, start and end
 * dates, plus the school manager's current validFlag. A missing room ID or email, a failed request
 * and a null response each end by cancelling. A request exception also shows an alert and waits
 * until it is dismissed.
 */
package com.zenvitec.forSchool.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForUpdateDeadlineInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ScCollaboBgTaskForUpdateDeadlineInfo extends NsCollaboBgTaskBase {

	/**
	 * Only RoomId is checked; the modes and dates go to the connection as set, including null.
	 */
	public String								RoomId;
	public ScSchoolManager.DeadlineMode			PrevStartMode;
	public ScSchoolManager.DeadlineMode			EndMode;
	public Date									StartDate;
	public Date									EndDate;
	
	public ScCollaboBgTaskForUpdateDeadlineInfo (INsCollaboAction afterAction) {
		super(afterAction);
	}

	@Override
	protected void taskExec () {
		if (RoomId == null || RoomId.length() == 0) {
			this.cancel();
			return;
		}
		
		NsCollaboWaitView waitView = this.getWaitView();
		waitView.setMessage(R.string.UpdateRoomType_Requesting);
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
		
		// The user can cancel only before this point, not once the request has been built.
		waitView.cancelable(false);
		
		ScCollaboURLConnectionForUpdateDeadlineInfo connection = new ScCollaboURLConnectionForUpdateDeadlineInfo(this);
		connection.email = email;
		connection.companyId = companyId;
		connection.password = password;
		connection.qwd = qwd;
		connection.roomId = RoomId;
		
		// validFlag is read from the shared school manager at request time, not from a field of
		// this task.
		connection.validFlag = ScSchoolManager.sharedInstance().validFlag();
		connection.prevStartMode = PrevStartMode;
		connection.endMode = EndMode;
		connection.startDate = StartDate;
		connection.endDate = EndDate;
		
		Map<String, Object> result = null;
		try {
			result = connection.responseJsonFromRequest();
		} catch (Exception e) {
			CmLog.error(e, "ScCollaboBgTaskForUpdateDeadlineInfo.taskExec");
			this.cancel();
			// The latch holds the background thread until the alert's action runs; an interrupt
			// ends the wait early.
			final CountDownLatch alertLatch = new CountDownLatch(1);
			NsCollaboUtils.showAlertMessage(
					NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomType_Msg_Failed), 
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
