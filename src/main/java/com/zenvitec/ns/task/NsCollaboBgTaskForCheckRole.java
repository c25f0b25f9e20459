/*
 * Asks the server whether the logged-in user holds the presenter role in one room and stores the
 * answer in hasPresenterRole. doInBackground is overridden to run taskExec with no wait view, so
 * the check is silent. Invalid input, a wrong user type, or a failed or empty reply cancel the
 * task. A non-zero status or a missing result leaves the flag false without cancelling.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCheckRole;

import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForCheckRole extends NsCollaboBgTaskBase {
	/**
	 * Room to check, compared as text with the server's numeric roomId.
	 */
	public String roomId;
	public boolean hasPresenterRole = false;
	public NsCollaboBgTaskForCheckRole(INsCollaboAction afterAction) {
		super(afterAction);
	}

	@Override
	public void doInBackground() {
		// Same flow as the base but without creating or showing a wait view, so onCompleted finds
		// no view to hide.
		m_taskId = registerTask(this);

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
					onCompleted((e == null && !isCancelled()), e);
				}
			}
		});
	}


	@Override
	protected void taskExec() {
		if (roomId == null || roomId.length() == 0) {
			cancel();
			return;
		}
		CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo dcUserInfo = userInfoSettings.getUserInfo();
		if (dcUserInfo == null || dcUserInfo.userType != 4){
			cancel();
			return;
		}
		if (dcUserInfo.email == null) {
			cancel();
			return;
		}
		NsCollaboURLConnectionForCheckRole request = new NsCollaboURLConnectionForCheckRole(this);
		request.roomId = roomId;
		request.email = dcUserInfo.email;
		request.password = dcUserInfo.loginedPassword;
		request.qwd = dcUserInfo.loginedQwd;
		request.companyId = dcUserInfo.companyId;
		// Stored so cancel can abort this request while it runs.
		cancellableConnection = request;
		Map<String, Object> dic = null;
		try {
			dic = request.responseJsonFromRequest();
		} catch (Exception e) {
			CmLog.error(e, "NsCollaboBgTaskForCheckRole.taskExec");
			cancel();
			return;
		}
		if (dic == null) {
			cancel();
			return;
		}
		String str = (String)NsCollaboUtils.GetValue(dic, "statusCode");
		// A non-zero status returns without cancel, so the action sees success with
		// hasPresenterRole false.
		if (str == null || Integer.parseInt(str) != 0)
			return;

		Map<String, Object> resultDic = (Map<String, Object>)NsCollaboUtils.GetValue(dic, "result");
		if (resultDic == null)
			return;
		List<Object> roomList = (List<Object>)NsCollaboUtils.GetValue(resultDic, "roomList");
		for (Object object : roomList) {
			if (!(object instanceof Map))
				continue;
			Map<String, Object> roomDic = (Map<String, Object>)object;
			Long roomId = (Long)NsCollaboUtils.GetValue(roomDic, "roomId");
			// Only the first matching room is examined; for example a server roomId of 42L matches
			// roomId "42".
			if (roomId != null && this.roomId.equals(roomId.toString())) {
				List<Object> roleList = (List<Object>)NsCollaboUtils.GetValue(roomDic, "roleList");
				if (roleList != null) {
					for (Object role : roleList) {
						if (!(role instanceof String))
							continue;
						if (role.equals("presenter")) {
							hasPresenterRole = true;
							break;
						}
					}
				}
				return;
			}
		}

	}

}
