/*
 * Sends a room's setting list to the collaboration service and, on success, optionally closes the
 * given dialog on the UI thread. taskExec cancels unless roomId, a non-empty roomSettingList,
 * dialog and a user info with userType 4 are present, then reads stored credentials through
 * getCabinetUserInfo and copies them, with the room fields, onto a new connection object. A
 * missing email, a request exception or a null response also ends in cancel(). An exception
 * additionally logs and shows an alert built from the exception. Callers set the public fields
 * before the task runs.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomSetting;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForUpdateRoomSetting extends NsCollaboBgTaskBase {

	/**
	 * When false, a successful request leaves the dialog open. Defaults to true.
	 */
	public boolean doCloseDialog = true;

	public String roomId;
	public List<Object> roomSettingList;

	/**
	 * Required. taskExec cancels when it is null, and it is the dialog dismissed after success.
	 */
	public UiDialog dialog;

	public NsCollaboBgTaskForUpdateRoomSetting(INsCollaboAction afterAction) {

		super(afterAction);
	}

	protected void taskExec() {

		if (this.roomId == null || this.roomId.length() == 0)
		{
			cancel();
			return;
		}

		if (this.roomSettingList == null || this.roomSettingList.size() == 0)
		{
			cancel();
			return;
		}

		if (this.dialog == null)
		{
			cancel();
			return;
		}

		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Only user type 4 proceeds. A null user info cancels as well.
		if (userInfo == null || userInfo.userType != 4)
		{
			cancel();
			return;
		}
		
		NsCollaboWaitView waitView = this.getWaitView();
		waitView.setMessage( R.string.UpdateRoomMode_Requesting );
		waitView.cancelable(true);
		
		String email = null;
		String password = null;
		String qwd = null;
		String companyId = null;
		{
			CsDCUserInfo storedUserInfo = getCabinetUserInfo();
			if (storedUserInfo != null)
			{
				email = storedUserInfo.email;
				password = storedUserInfo.loginedPassword;
				qwd = storedUserInfo.loginedQwd;
				companyId = storedUserInfo.companyId;
			}
		}
		
		// Only email is checked, so password, qwd and companyId may reach the connection as null.
		if (email == null)
		{
			cancel();
			return;
		}

		// The wait view stops being cancelable just before the request is built and sent.
		waitView.cancelable(false);
		NsCollaboURLConnectionForUpdateRoomSetting urlConnection = new NsCollaboURLConnectionForUpdateRoomSetting(this);
		urlConnection.roomId = this.roomId;
		urlConnection.email = email;
		urlConnection.password = password;
		urlConnection.qwd = qwd;
		urlConnection.companyId = companyId;
		urlConnection.roomSettingList = this.roomSettingList;

		Map<String,Object> responseJson = null;
		try
		{
			responseJson = urlConnection.responseJsonFromRequest();
		}
		catch (Exception ex)
		{
			// cancel() runs before logging and the alert, so the task is already cancelled when
			// the message appears.
			cancel();
			CmLog.error(ex, "NsCollaboBgTaskForUpdateRoomSetting.taskExec");
			NsCollaboUtils.showAlertMessage( NsCollaboServiceUtil.messageWithException(ex, R.string.UpdateRoomMode_Msg_Failed) );
			return;
		}

		// A null response counts as failure but, unlike an exception, shows no alert.
		if (responseJson == null)
		{
			cancel();
			return;
		}


		// 処理成功
		if (this.doCloseDialog)
		{
			// 画面を閉じる
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

				@Override
				public void run() {

					// Posted through safeRunOnUIThread so the dialog is dismissed on the UI
					// thread.
					dialog.dismiss();
				}
			});
		}
	}
}
