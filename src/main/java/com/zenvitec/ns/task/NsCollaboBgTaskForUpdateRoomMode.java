/*
 * Asks the server to change a room's mode. It checks roomId, requires the system user's userType
 * to be 4, and reads email, password, qwd and companyId from the cabinet user info. It then sends
 * them with roomMode through the update-room-mode connection. Each failure calls cancel(). A
 * thrown request error is also logged and shown as an alert, while a null response cancels
 * silently.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;

//======================================================================================================================
public class NsCollaboBgTaskForUpdateRoomMode  extends NsCollaboBgTaskBase {
    //==================================================================================================================
    public NsCollaboBgTaskForUpdateRoomMode(INsCollaboAction afterAction) {
        super(afterAction);
    }

    //==================================================================================================================
    // ルームモード変更処理
    @Override
    protected void taskExec() {
        // roomMode is not checked here and is passed to the connection even if null.
        if ((roomId == null) || (roomId.length() == 0)) {
            cancel();
            return;
        }

        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Only userType 4 may change the mode; a missing user info also cancels.
        if ((userInfo == null) || (userInfo.userType != 4)) {
            cancel();
            return;
        }
        
        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.UpdateRoomMode_Requesting);
        waitView.cancelable(true);
        
        String email = null;
        String password = null;
        String qwd = null;
        String companyId = null;
        CsDCUserInfo cbinetUserInfo = getCabinetUserInfo();
        if (cbinetUserInfo != null) {
            email = cbinetUserInfo.email;
            password = cbinetUserInfo.loginedPassword;
            qwd = cbinetUserInfo.loginedQwd;
            companyId = cbinetUserInfo.companyId;
        }
        // Only email is required; the other credentials may stay null.
        if (email == null) {
            cancel();
            return;
        }
        // Cancelling is possible only while credentials are read, and is switched off before the
        // request.
        waitView.cancelable(false);
        
        NsCollaboURLConnectionForUpdateRoomMode urlConnection = new NsCollaboURLConnectionForUpdateRoomMode(this);
        urlConnection.roomId = roomId;
        urlConnection.email = email;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        urlConnection.roomMode = roomMode;
        urlConnection.companyId = companyId;

        Map<String, Object> response = null;
        try {
            response = urlConnection.responseJsonFromRequest();
        }
        catch(Exception e) {
            cancel();
            CmLog.error(e, "NsCollaboBgTaskForUpdateRoomMode.taskExec");
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomMode_Msg_Failed));
            return;
        }
        // A null response cancels without an alert, unlike a thrown error.
        if (response == null) {
            cancel();
            return;
        }
    }

    //==================================================================================================================
    // properties
    public String roomId;
    public NsCollaboURLConnectionForUpdateRoomMode.RoomMode roomMode;
}
