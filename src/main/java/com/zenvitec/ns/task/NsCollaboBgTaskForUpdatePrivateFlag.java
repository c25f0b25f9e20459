/*
 * Asks the server to change a room's private flag. It checks roomId and mask, requires the system
 * user's userType to be 4, and takes the cabinet user's credentials. It then sends flag and mask
 * through the update-private-flag connection. Each failure calls cancel(). A thrown request error
 * is also logged and shown as an alert, while a null response cancels silently. The response
 * content is only checked for null.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdatePrivateFlag;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Map;

//======================================================================================================================
public class NsCollaboBgTaskForUpdatePrivateFlag extends NsCollaboBgTaskBase {

    //==================================================================================================================
    public NsCollaboBgTaskForUpdatePrivateFlag(INsCollaboAction afterAction) {
        super(afterAction);
    }

    //==================================================================================================================
    // 非公開フラグ変更処理
    @Override
    protected void taskExec() {
        // A mask of 0 counts as nothing to change, and the task cancels before any wait view text
        // is set.
        if ((roomId == null) || (roomId.length() == 0) || (mask == 0)) {
            cancel();
            return;
        }

        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Only userType 4 may change the flag; a missing user info also cancels.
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
        // Only email is required; password, qwd and companyId may stay null and are sent as they
        // are.
        if (email == null) {
            cancel();
            return;
        }
        // Cancelling is allowed only while the credentials are gathered, and is switched off
        // before the request.
        waitView.cancelable(false);
        
        NsCollaboURLConnectionForUpdatePrivateFlag urlConnection = new NsCollaboURLConnectionForUpdatePrivateFlag(this);
        urlConnection.roomId = roomId;
        urlConnection.email = email;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        urlConnection.companyId = companyId;
        urlConnection.flag = flag;
        urlConnection.mask = mask;
        
        Map<String, Object> response = null;
        
        try {
            response = urlConnection.responseJsonFromRequest();
        }
        catch(Exception e) {
            cancel();
            CmLog.error(e, "NsCollaboBgTaskForUpdatePrivateFlag.taskExec");
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomMode_Msg_Failed));
            return;
        }
        // Unlike the exception path, a null response cancels without an alert.
        if (response == null) {
            cancel();
            return;
        }
    }

    //==================================================================================================================
    // properties
    public String roomId;
    /**
     * Sent with mask; a mask of 0 is rejected at the start of taskExec.
     */
    public int    flag;
    public int    mask;
}
