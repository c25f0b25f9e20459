/*
 * Logs a cabinet user into the owner tool and opens the returned page in a preview dialog. Only
 * user type 4 may go on; any other user gets a registration message. The credentials from
 * getCabinetUserInfo are posted through a tool-login connection. The reply must carry a result
 * that parses to 0 and a ticket in its message field. The ticket is encoded into a mmjeditor2
 * path, turned into a full URL and shown in a PreviewView on the UI thread.
 */
package com.zenvitec.ns.task;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForToolLogin;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.PreviewView;

import java.util.Map;

/////////////////////////////////////////////////////////////////////////////

public class NsCollaboBgTaskForOwnerTool extends NsCollaboBgTaskBase {

	/////////////////////////////////////////////////////////////////////////

	public NsCollaboBgTaskForOwnerTool(INsCollaboAction afterAction) {
		super(afterAction);
	}

	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void taskExec() {
		CsDCUserInfo ui = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		if (ui == null || ui.userType != 4) {
			this.cancel();
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
			return;
		}
		final NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.OwnerToolLogin_Requesting);
		waitView.cancelable(true);

		if (isMaintenanceDCServer()) {
			this.cancel();
			return;
		}

		String email = null;
		String password = null;
		String qwd = null;
		String companyId = null;
		CsDCUserInfo info = getCabinetUserInfo();
		if (info != null) {
			email = info.email;
			password = info.loginedPassword;
			qwd = info.loginedQwd;
			companyId = info.companyId;
		}

		// Only email is checked; password, qwd and companyId may still be null when sent.
		if(email == null) {
			this.cancel();
			return;
		}	

		Map<String, Object> response = null;
		NsCollaboURLConnectionForToolLogin connection = new NsCollaboURLConnectionForToolLogin(this);

		connection.email = email;
		connection.password = password;
		connection.qwd = qwd;
		connection.companyId = companyId;
		// Kept so a cancel can reach the request in flight.
		cancellableConnection = connection;
		try {
			response = connection.responseJsonFromRequest();
		} catch (Exception e) {
			this.cancel();
			CmLog.error(e, "NsCollaboBgTaskForOwnerTool.taskExec");
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.OwnerToolLogin_Msg_Failed));
			return;
		}

		if (response == null) {
			this.cancel();
			return;
		}

		String result = (String)NsCollaboManager.GetValue(response, "result");
		String passTicket =  (String) NsCollaboManager.GetValue(response, "message");
		// A reply fails unless result parses to 0 and message is present. For example, result "3"
		// with message "denied" shows the failure text, a newline, and then "denied(3)".
		if (result == null || Integer.parseInt(result) != 0 || passTicket == null) {
			this.cancel();
			NsCollaboUtils.showAlertMessage(String.format("%s\n%s(%s)",
				CmUtils.getApplicationContext().getResources().getString(R.string.OwnerToolLogin_Msg_Failed),
				passTicket != null ? passTicket : "",
				result != null ? result : "?"
		));
			return;
		}


		// A cancel during the request stops here, before the preview opens.
		if(this.isCancelled()) {
			this.cancel();
			return;
		}

		// The ticket is percent-encoded so its characters cannot break the query string.
		String uriString = String.format("mmjeditor2/CosmosOwnerTool?pass=%s", LbInAppPurchaseUtils.encodeURIComponent(passTicket));
		final String siteUrl = NsCollaboURLConnection.baseURLForMMJEditor2(uriString);
		// The dialog needs the current activity's fragment manager, so it is built and shown on
		// the UI thread.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				PreviewView previewView = new PreviewView();
				previewView.setTitle(R.string.ShareMenu_Browse_Owner_Site);
				previewView.setUrl(siteUrl);
				UiCurrentActivityManager am = UiCurrentActivityManager.getInstance();
				FragmentActivity a = am.getCurrentActivity();
				previewView.show(a.getSupportFragmentManager(), "Owner_Site");
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////

}
