/*
 * Signs in to the DC server for a registered cabinet user and cancels at the first step that
 * fails. The stored user settings are checked first. Then the wait view is shown, and the
 * base-class maintenance check, server version check and cabinet/user lookup run in that order.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboWaitView;

//====================================================================
// DC login
//====================================================================
public class NsCollaboBgTaskForDCLogin extends NsCollaboBgTaskBase {
	//constructor ////////////////////////////////////////////////////////////////
	public NsCollaboBgTaskForDCLogin(INsCollaboAction afterAction_)
	{
		super(afterAction_);
	}

	@Override
	protected void taskExec()
	{
		// abort if no cabinet/user registered
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Only a stored user whose userType equals 4 may go on; otherwise a registration message
		// is shown and the task cancels before any server call.
		if(userInfo == null || userInfo.userType != 4) {
			cancel();
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
			return;
		}
		
		// show wait view
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage( R.string.OwnerToolLogin_Requesting );
		waitView.cancelable(true);
		
		// alert for maintenance
		if (isMaintenanceDCServer()) {
			cancel();
			return;
		}

		// check server version
		if (!checkServerVersion()) {
			cancel();
			return;
		}
	
		// get cabinet/user information
		if (getCabinetUserInfo() == null) {
			cancel();
		}
		return;
	}
}
