/*
 * Fetches the title and open date of one room for a user whose type is 4 and passes them to
 * NsShareViewCommand.handleCollaboRoomEdit on the UI thread. taskExec checks roomId and the user
 * type, shows a cancelable wait view and sends the cabinet credentials through a title-date
 * connection. It then searches the reply's roomList for the entry whose numeric roomId matches. A
 * match runs the title through base64Decode, converts the open date and returns; when no entry
 * matches, an alert is shown.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomTitleDate;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForGetRoomTitleDate extends NsCollaboBgTaskBase{
	public String roomId;
	
	// ﾀﾞｲｱﾛｸﾞを表示するのに必要な情報
	String m_email;
	String m_password;
	String m_qwd;

	
	public NsCollaboBgTaskForGetRoomTitleDate(INsCollaboAction afterAction) {
		super(afterAction);
	}

	@Override protected void taskExec(){
		if((roomId == null) || (roomId.length() == 0)){
			cancel();
			return;
		}
		
        // 講師権限のみ実行可能
		CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // A null user info or any user type other than 4 cancels before any request is sent.
        if((dcUserInfo == null)||(dcUserInfo.userType != 4)){
			cancel();
        	return;
        }


        // ﾀﾞｲｱﾛｸﾞを表示
		{
			NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.GetRoomInfo_TitleDate_Requesting);
			waitView.cancelable(true);
		}
        
		CsDCUserInfo userInfo = getCabinetUserInfo();

		String companyId = null;
		if(userInfo != null){
			m_email = userInfo.email;
			m_password = userInfo.loginedPassword;
			m_qwd = userInfo.loginedQwd;
			companyId = userInfo.companyId;
		}
		// Only a missing email stops the task; a null password or qwd is still sent.
		if(m_email == null){
			cancel();
			return;
		}

		NsCollaboURLConnectionForGetRoomTitleDate conn = new NsCollaboURLConnectionForGetRoomTitleDate(this);
		conn.roomId = roomId;
		conn.email = m_email;
        conn.password = m_password;
        conn.qwd = m_qwd;
        conn.companyId = companyId;
        
        cancellableConnection = conn;

        
        // 通信
		Map jsonDic = null;
		try{
			jsonDic = conn.responseJsonFromRequest();
		}
		catch( Exception e){
			// A request failure cancels, logs and shows an alert built from the exception with the
			// title-date failure text.
			cancel();
			
			CmLog.error(e, "NsCollaboBgTaskForGetRoomTitleDate.taskExec");
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e,R.string.GetRoomInfo_TitleDate_Msg_Failed));
			return;
		}
		if(jsonDic == null){
			cancel();
			return;
		}

		// check returnCode;
		String tmpStatusCode = (String)NsCollaboUtils.GetValue(jsonDic, "statusCode");					
		// A missing statusCode or a code other than 0 ends the task here with no alert.
		if(tmpStatusCode == null){
			return;
		}
		int statusCode = Integer.parseInt(tmpStatusCode);
        if(statusCode != 0){
       		return;
        }

		{
			Map result = (Map)NsCollaboUtils.GetValue(jsonDic,"result");
			if(result != null){
				List<Map> roomList = (List<Map>)NsCollaboUtils.GetValue(result, "roomList");
				// The not-found alert below is reached only when roomList exists; a missing result
				// or roomList ends the task silently.
				if(roomList != null){
					for(Object obj : roomList){
						if(obj instanceof Map){
							Map ruleMap = (Map)obj;
							Long retRoomId = (Long)NsCollaboUtils.GetValue(ruleMap, "roomId");
							// The reply's roomId is a Long compared through its decimal string;
							// for example, 1234L matches roomId "1234" but not "01234".
							if((retRoomId != null) && (roomId.equals(retRoomId.toString()))){
	
								// Title and date are computed on the background thread, and only
								// the edit call runs on the UI thread.
								final String title = NsShareViewCommand.base64Decode((String)NsCollaboUtils.GetValue(ruleMap, "title"));
								final Date date = NsShareViewCommand.convertDate(NsCollaboUtils.GetValue(ruleMap, "openDate"));
								
								final String finalRoomId = roomId;
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
									public void run(){
										NsShareViewCommand.handleCollaboRoomEdit(finalRoomId,title,date,null);
									}
								});
									
								// Returning right after scheduling the edit uses only the first
								// matching entry and skips the not-found alert.
								return;
							}
						}
					}
					// 該当するルームが見つからなかった
					NsCollaboUtils.showAlertMessage(R.string.LoginRoom_Error_Lobby_304);
				}
			}
		}
	}
}
