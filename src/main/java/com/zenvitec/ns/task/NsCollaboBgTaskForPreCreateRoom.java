/*
 * Checks that a school room can be created and then starts the creation on the UI thread. It
 * cancels on DC server maintenance, a failed server version check or missing cabinet user info.
 * Otherwise it copies the user's email, password, qwd, user id, nickname and company id into final
 * locals. It then passes them, with deleteCurrentDoc and shareTemplateDic, to
 * createRoomSubForSchool.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;

/////////////////////////////////////////////////////////////////////////////

public class NsCollaboBgTaskForPreCreateRoom extends NsCollaboBgTaskBase {

	/**
	 * Both fields are read when the UI-thread runnable runs, not when taskExec starts.
	 */
	public boolean deleteCurrentDoc;
	public Map<String, Object> shareTemplateDic;

	public NsCollaboBgTaskForPreCreateRoom(INsCollaboAction afterAction) {
		super(afterAction);
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.PreCreateRoom_Checking);
		waitView.cancelable(true);

		do {
			if (isMaintenanceDCServer()) {
				this.cancel();
				break;
			}

			if (checkServerVersion() == false) {
				this.cancel();
				break;
			}
			CsDCUserInfo info = getCabinetUserInfo();
			if (info == null) {
				this.cancel();
				break;
			}
			// Final copies let the runnable use the values after taskExec has returned.
			final String email = info.email;
			final String password = info.loginedPassword;
			final String qwd = info.loginedQwd;
			final String userId = info.userId;
			final String nickName = info.nickname;
			final String companyId = info.companyId;

			// Room creation is handed to the UI thread and not awaited, so this task ends without
			// waiting for it.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					NsCollaboCommand.createRoomSubForSchool(companyId, email, password, qwd, userId, nickName, deleteCurrentDoc, shareTemplateDic);
				}
			});
		} while(false);
	}
	
	/////////////////////////////////////////////////////////////////////////

}
