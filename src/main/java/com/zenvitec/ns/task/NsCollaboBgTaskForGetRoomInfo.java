/*
 * Runs a background fetch of one collaboration room's member roles for a user whose type is 4,
 * then opens the member settings dialog on the UI thread. taskExec checks roomId and the user
 * type, shows a cancelable wait view, reads credentials from the cabinet user info and sends them
 * through a room-info connection. The JSON reply is split into owner, presenter, speaker and
 * visitor entries. The group list, drive id and class-number map are gathered on this thread
 * before the hand-off. Every early return calls cancel() first, so a failed or empty reply never
 * opens the dialog.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForGetRoomInfo extends NsCollaboBgTaskBase{
	// ﾀﾞｲｱﾛｸﾞを表示するのに必要な情報
	public String roomId;
	/**
	 * Credentials are copied here from the cabinet user info in taskExec and later handed to the
	 * dialog; they stay null when no user info is found.
	 */
	String m_email;
	String m_password;
	String m_qwd;
	
	public NsCollaboBgTaskForGetRoomInfo(INsCollaboAction afterCommand) {
		super(afterCommand);
	}

	@Override protected void taskExec(){
		if((roomId == null) || (roomId.length() == 0)){
			cancel();
			return;
		}
		
        // 講師権限のみ実行可能
		CsDCUserInfo dcUserInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // A null user info or any user type other than 4 cancels before the wait view appears or
        // any request is sent.
        if((dcUserInfo == null)||(dcUserInfo.userType != 4)){
			cancel();
        	return;
        }

        // ﾀﾞｲｱﾛｸﾞを表示
        {
        	NsCollaboWaitView waitView = getWaitView();
           	waitView.setMessage(R.string.GetRoomInfo_Role_Requesting);
           	waitView.cancelable(true);
        }
		// Credentials come from the cabinet user info, not the system-settings user checked above;
		// only a missing email stops the task, so a null password or qwd is still sent.
		CsDCUserInfo userInfo = getCabinetUserInfo();

		String myUserId = null;
		String companyId = null;
		if(userInfo != null){
			m_email = userInfo.email;
			m_password = userInfo.loginedPassword;
			m_qwd = userInfo.loginedQwd;
			myUserId = userInfo.userId;
			companyId = userInfo.companyId;
		}
		if(m_email == null){
			cancel();
			return;
		}
		NsCollaboURLConnectionForGetRoomInfo conn = new NsCollaboURLConnectionForGetRoomInfo(this);

        conn.roomId = roomId;
        conn.email = m_email;
        conn.password = m_password;
        conn.qwd = m_qwd;
        conn.companyId = companyId;
        
        // The connection is stored in the base-class field cancellableConnection before the
        // blocking request starts.
        cancellableConnection = conn;

        
        // 通信
		Map jsonDic;
		try{
			jsonDic = conn.responseJsonFromRequest();
		}
		catch( Exception e){
			// Any request failure cancels, logs and shows an alert built from the exception, with
			// the role-request failure text as its base message.
			cancel();
			
			CmLog.error(e, "NsCollaboBgTaskForGetRoomInfo.taskExec");
			NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e,R.string.GetRoomInfo_Role_Msg_Failed));
			return;
		}
		
		if(jsonDic == null){
			cancel();
			return;
		}
		// roomType may be null; it is passed to the dialog unchanged.
		String roomType = (String)NsCollaboManager.GetValue(jsonDic, "roomType");
		
		
        Map role = (Map)NsCollaboManager.GetValue(jsonDic, "role");
		
		List<Map> pList = new ArrayList<Map>();
		List<Map> sList = new ArrayList<Map>();
		List<Map> vList = new ArrayList<Map>();

		// role
		String ownerUserId = null;
		String ownerNickName = null;
		// A response without "role" ends the task like a missing response.
		if(role == null){
			cancel();
			return;
		}
		// A missing owner leaves both owner fields null, and the dialog still opens.
		Map owner = (Map)role.get("owner");
		if(owner != null){
			ownerUserId = (String)owner.get("userId");
			ownerNickName = (String)owner.get("nickname");			
		}
		{
			// Each role list keeps only Map entries and drops anything else; a missing list leaves
			// that role empty rather than null.
			List list = (List)role.get("presenter");
			if(list != null){
				for(Object obj : list){
					if(obj instanceof Map){
						pList.add((Map)obj);
					}
				}
			}
		}
		{
			List list = (List)role.get("speaker");
			if(list != null){
				for(Object obj : list){
					if(obj instanceof Map){
						sList.add((Map)obj);
					}
				}
			}
		}
		{
			List list = (List)role.get("visitor");
			if(list != null){
				for(Object obj : list){
					if(obj instanceof Map){
						vList.add((Map)obj);
					}
				}
			}
		}
		
		// Checked after parsing, so a cancel requested during the request stops the dialog from
		// opening.
		if(isCancelled()){
			cancel();
			return;
		}

		List groupList = null;
		NtEditorWindowController ewc = NtEditorWindowController.getInstance();
		if(ewc != null){
			NtNoteController  sheet = ewc.getMainSheet();
			
			// The sheet's group list is copied into a new list, so the dialog holds its own list;
			// it stays null when the sheet has none.
			if((sheet.getGroupList() != null)){
				groupList = new ArrayList();	
				groupList.addAll(sheet.getGroupList());						
			}
		}

		// The drive id of the last selected MRU item wins; the open document's drive id is used
		// only when that is null.
		String driveId = NtMRUDocList.getInstance().getLastSelectedItem().driveId();
		if(driveId == null){
		    driveId = NtEditorWindowController.getInstance().getDocument().getDriveID();
		}
		
		final String finalDriveId = driveId;
		// The class-number map is looked up here on the background thread, before the UI hand-off.
		final Map userClassNumberMap = ScSchoolUtils.getUserClassNumberMap(finalDriveId);
		
		final String finalOwnerUserId = ownerUserId;
		final String finalOwnerNickName = ownerNickName;
		
		final String finalCompanyId = companyId;
		final String finalMyUserId = myUserId;

		final List finalGroupList = groupList;

		// Dialog creation and the document settings update run on the UI thread, using values that
		// were all fixed before this point.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			public void run(){
				NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
		    	dlg.m_roomId = roomId;
				dlg.m_email = m_email;
				dlg.m_password = m_password;
				dlg.m_qwd = m_qwd;
				dlg.m_createCollaboDlg = null;
				dlg.m_roomType = roomType;
				dlg.m_ownerUserId = finalOwnerUserId;
				dlg.m_ownerNickName = finalOwnerNickName;
				dlg.m_companyId = finalCompanyId;
				dlg.m_presenterArray = (List) pList;
				dlg.m_speakerArray = (List) sList;
				dlg.m_visitorArray = (List) vList;

				dlg.m_myAddress = m_email;
				dlg.m_myUserId =finalMyUserId;

				dlg.m_groupList = finalGroupList;

				dlg.m_driveId = finalDriveId;
				dlg.m_userClassNumberMap = userClassNumberMap;
				

				{
					// secureRoom is true only when the reply holds the string "1"; a missing key
					// or any other value gives false.
					boolean secureRoom = "1".equals((String)NsCollaboUtils.GetValue(jsonDic, "secureRoom"));
					// サーバーの値が異なる場合はドキュメントの設定に反映する
					NtEditorWindowController ewc = NtEditorWindowController.getInstance();
	
					if(ewc != null){
						NtDocument doc = ewc.getDocument();
						if(doc != null){
							NsCollaboSettings settings = (NsCollaboSettings)doc.getDocumentSettingsForType("MMJNsShareSettings");
							if(settings != null){
								if(settings.getSecureRoom() != secureRoom){
									settings.setSecureRoom(secureRoom);
									// The document is marked to save on end only when the server
									// value differed from the stored setting.
									doc.setSaveOnEnd(true);
								}
							}
						}
					}
				}
				dlg.show(UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "NsCollaboMemberSettingsDialog");
			}
		});
	}	
}
