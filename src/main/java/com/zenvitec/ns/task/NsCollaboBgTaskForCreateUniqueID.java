/*
 * Asks the server for a device ID matching a freshly drawn random device code, then stores both in
 * the shared NsCollaboDeviceInfo instance. taskExec shows the wait view and stops early when the
 * maintenance check reports the DC server unavailable. It then sends the request through the
 * connection class. If the request throws, it shows an alert and blocks on a latch until the alert
 * is dismissed. onCompleted runs the optional startupMsgRollbackAction with the cancel flag before
 * the base completion handling.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateUniqueID;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

//====================================================================
// Create unique ID
//====================================================================
public class NsCollaboBgTaskForCreateUniqueID extends NsCollaboBgTaskBase {
	//constructor ////////////////////////////////////////////////////////////////
	public NsCollaboBgTaskForCreateUniqueID(INsCollaboAction afterAction_)
	{
		super(afterAction_);
	}
	@Override
	protected void taskExec()
	{
		// show wait view
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage( R.string.CreateUniqueId_Requesting );
		// Cancelling is allowed only during the maintenance check and is switched off again before
		// the ID request.
		waitView.cancelable(true);
		
		// alert for maintenance
		if (isMaintenanceDCServer()) {
			cancel();
			return;
		}
		waitView.cancelable(false);

		// create Unique ID
		SecureRandom rand = new SecureRandom();
		int randamInt = rand.nextInt();
		// A negative draw is flipped so the code carries no minus sign; for example, -123456 is
		// sent as "123456".
		String deviceCode = String.valueOf(randamInt < 0 ? randamInt * -1 : randamInt);
		
		// connect
		NsCollaboURLConnectionForCreateUniqueID uci = new NsCollaboURLConnectionForCreateUniqueID(this);
		uci.deviceCode = deviceCode;
		
		Map<String, Object> jsonDic = null;
		
		try {
			jsonDic = uci.responseJsonFromRequest();
		} catch (Exception ex) {
			// error process
			cancel();
			CmLog.error("NsCollaboBgTaskForCreateUniqueID", ex);

			// The latch keeps taskExec from returning until the user dismisses the failure alert.
			CountDownLatch latch = new CountDownLatch(1);
			String msg = NsCollaboServiceUtil.messageWithException(ex, R.string.CreateUniqueId_Msg_Failed);
			NsCollaboUtils.showAlertMessage(msg, new INsCollaboAction(){
				@Override
				public void action(boolean cancel) {
					latch.countDown();
				}});
	  		
		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
		    
		    return;
		}

		if(jsonDic == null){
			cancel();
			return;
		}
		
		NsCollaboDeviceInfo dI = NsCollaboDeviceInfo.getInstance();
		String tempDeviceId = (String)NsCollaboManager.GetValue(jsonDic, "deviceID");
		dI.setDeviceId(tempDeviceId);
		// The code that was sent is stored alongside the ID the server returned for it, so the two
		// stay paired.
		dI.setDeviceCode(deviceCode);
	}
	//-----------------------------------------------
	// for startup message rollback
	//-----------------------------------------------
	public INsCollaboAction startupMsgRollbackAction;
	@Override
	protected void onCompleted(boolean cancelled_, Throwable error_)
	{
		// The rollback action gets the same cancelled flag and runs before the base class handles
		// completion.
		if(startupMsgRollbackAction != null) {
			startupMsgRollbackAction.action(cancelled_);
		}
		super.onCompleted(cancelled_, error_);
	}

}
