/*
 * Sends a new title and optional date for a room to the collaboration service and, on success,
 * closes the given dialog. taskExec cancels unless roomId, a non-empty title, dialog and a user
 * info with userType 4 are present, then takes credentials from getCabinetUserInfo and copies them
 * with title and date onto a new connection object. A missing email, an exception or a null
 * response ends in cancel(). Only the exception path logs and shows an alert. Unlike the
 * room-setting task, there is no flag to keep the dialog open.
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
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomTitleDate;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.Date;
import java.util.Map;

public class NsCollaboBgTaskForUpdateRoomTitleDate extends NsCollaboBgTaskBase {

	public String roomId;
	public String title = null;
	/**
	 * Optional. It stays null unless set and is passed through unchecked.
	 */
	public Date date = null;

	public UiDialog dialog;

	public NsCollaboBgTaskForUpdateRoomTitleDate(INsCollaboAction afterAction) {

		super(afterAction);
	}

	protected void taskExec() {

		if (this.roomId == null || this.roomId.length() == 0)
		{
			cancel();
			return;
		}
		if (this.title == null || this.title.length() == 0)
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
		// Only user type 4 proceeds.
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
		
		// Only email is required. The other credentials may be null.
		if (email == null)
		{
			cancel();
			return;
		}

		waitView.cancelable(false);
		NsCollaboURLConnectionForUpdateRoomTitleDate urlConnection = new NsCollaboURLConnectionForUpdateRoomTitleDate(this);
		urlConnection.roomId = this.roomId;
		urlConnection.email = email;
		urlConnection.password = password;
		urlConnection.qwd = qwd;
		urlConnection.companyId = companyId;
		urlConnection.title = this.title;
		urlConnection.date = this.date;

		Map<String,Object> responseJson = null;
		try
		{
			responseJson = urlConnection.responseJsonFromRequest();
		}
		catch (Exception ex)
		{
			// Cancels first, then logs and shows the failure message derived from the exception.
			cancel();
			CmLog.error(ex, "NsCollaboBgTaskForUpdateRoomTitleDate.taskExec");
			NsCollaboUtils.showAlertMessage( NsCollaboServiceUtil.messageWithException(ex, R.string.UpdateRoomMode_Msg_Failed) );
			return;
		}

		// A null response cancels silently.
		if (responseJson == null)
		{
			cancel();
			return;
		}


		// 処理成功

		// 画面を閉じる
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {

				dialog.dismiss();
			}
		});
	}
}
