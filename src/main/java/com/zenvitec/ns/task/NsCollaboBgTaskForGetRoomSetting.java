/*
 * Loads a room's command-use settings for a user whose type is 4 and opens the command-use
 * settings dialog with them on the UI thread. taskExec makes two requests in order with the same
 * credentials. The first is a room-setting request, whose reply is filtered to three #ClassRoom
 * keys. The second is a room-info request that supplies the room type, role lists, validFlag and
 * the secureRoom value. Each connection is stored in cancellableConnection before its request,
 * replacing the previous one. Every early return calls cancel() first, and a failure in either
 * request ends the task without opening the dialog.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomSetting;
import com.zenvitec.ns.ui.NsCollaboCommandUseSettingDialog;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForGetRoomSetting extends NsCollaboBgTaskBase{
	public String roomId;
	
	public NsCollaboBgTaskForGetRoomSetting(INsCollaboAction afterAction) {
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

		{
        	// ﾀﾞｲｱﾛｸﾞを表示
        	NsCollaboWaitView waitView = getWaitView();
           	waitView.setMessage(R.string.GetRoomInfo_TitleDate_Requesting);
           	waitView.cancelable(true);
		}
        
		// Credentials are kept in locals; only a missing email stops the task, so a null password
		// or qwd is still sent.
		CsDCUserInfo userInfo = getCabinetUserInfo();

		String email = null;
		String password = null;
		String qwd = null;
		String companyId = null;
		
		if(userInfo != null){
			email = userInfo.email;
			password = userInfo.loginedPassword;
			qwd = userInfo.loginedQwd;
			companyId = userInfo.companyId;
		}
		if(email == null){
			cancel();
			return;
		}

		{
			NsCollaboURLConnectionForGetRoomSetting conn = new NsCollaboURLConnectionForGetRoomSetting(this);

	        conn.roomId = roomId;
	        conn.email = email;
	        conn.password = password;
	        conn.qwd = qwd;
	        conn.companyId = companyId;
	        
	        cancellableConnection = conn;
			
	        // 通信実行
	        Map jsonDic = null;
			try{
				jsonDic = conn.responseJsonFromRequest();
			}
			catch( Exception e){
				cancel();
			
				CmLog.error(e, "NsCollaboBgTaskForGetVoiceSetting.taskExec");			
				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e,R.string.GetRoomInfo_TitleDate_Msg_Failed));
				return;
			}

			// 通信完了後の処理
			if(jsonDic == null){
				cancel();
				return;
			}
			
			// check returnCode;
			String tmpCode = (String)NsCollaboUtils.GetValue(jsonDic, "statusCode");					
			// A reply without statusCode cancels, and any code other than 0 cancels too, so only a
			// parsed 0 goes on to read the settings.
			if(tmpCode == null){
				cancel();
				return;
			}
			int retCode = Integer.parseInt(tmpCode);
            if(retCode != 0){
            	cancel();
           		return;
            }
			// ルーム設定を取り出して、ダイアログ用のリストを作る
			List<Map> preRoomSettingList = null;
			// preRoomSettingList stays null when result or roomSettingList is missing, and the
			// dialog then receives null rather than an empty list.
			List<Map> preRoomSettingParamListOfJsonArray = null;
			{
				Map mapData = (Map)NsCollaboUtils.GetValue(jsonDic, "result");
	            if(mapData != null){
		            preRoomSettingParamListOfJsonArray = (List)NsCollaboUtils.GetValue(mapData, "roomSettingList");
					if(preRoomSettingParamListOfJsonArray != null){
						preRoomSettingList = new ArrayList<Map>();
						// Only Map entries whose key1 is exactly "#ClassRoom" and whose key2 is
						// allowToJoinNote, allowToEditOths or allowToOpePage are kept; for
						// example, key1 "#ClassRoom" with key2 "other" is dropped.
						for(Object obj : preRoomSettingParamListOfJsonArray){
							if(obj instanceof Map){
								Map map = (Map)obj;
								String key1 = (String)NsCollaboUtils.GetValue(map, "key1");
								
								if(key1 == null){
									continue;
								}
								if(!key1.equals("#ClassRoom")){
									continue;									
								}
								// データをフィルターする
								String key2 = (String)NsCollaboUtils.GetValue(map, "key2");
								
								// 種類を調べる
								if(key2 != null){
									if(key2.equals("allowToJoinNote")||key2.equals("allowToEditOths")||key2.equals("allowToOpePage")){
										preRoomSettingList.add(map);
									}
								}
							}
						}
					}			
	            }		
			}
		
			//　モード２の設定を取り出して、画面描画のﾃｰﾌﾞﾙデータを作る
			Map preOp2RoomSetting = null;

			{
				// The second request reuses the first request's credentials against the room-info
				// service, and its connection replaces the first one in cancellableConnection.
				NsCollaboURLConnectionForGetRoomInfo conn2 = new NsCollaboURLConnectionForGetRoomInfo(this);
	            conn2.roomId = roomId;
	            conn2.email = email;
	            conn2.password = password;
	            conn2.qwd = qwd;
	            conn2.companyId = companyId;
	            cancellableConnection = conn2;

		        // 通信
				Map json;
				try{
					json = conn2.responseJsonFromRequest();
				}
				catch( Exception e){
					// A failure here cancels and alerts with the role-request failure text,
					// without logging.
					cancel();
					NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e,R.string.GetRoomInfo_Role_Msg_Failed));
					return;
				}
				
				if(json == null){
					cancel();
					return;
				}

				final String roomType = (String)NsCollaboUtils.GetValue(json, "roomType");

		       	// ロール別のリストを取得
				final List<Map> presenterArray = new ArrayList<Map>();
				final List<Map> speakerArray = new ArrayList<Map>();
				final List<Map> visitorArray = new ArrayList<Map>();

		        // A response without "role" cancels the task.
		        Map role = (Map)NsCollaboUtils.GetValue(json, "role");
		        if(role == null){
		        	cancel();
		        	return;
		        }
		        List list;
		        {
		           	list = (List)role.get("presenter");
		           	if(list != null){
					for(Object obj : list){
							if(obj instanceof Map){
							 presenterArray.add((Map)obj);
						}	
					}
				}
				}
				
				{
		           	list = (List)role.get("speaker");
		           	if(list != null){
					for(Object obj : list){
						 if(obj instanceof Map){
							 speakerArray.add((Map)obj);
						}	
					}
				}
				}
				{
		           	list = (List)role.get("visitor");
		           	if(list != null){
							for(Object obj : list){
							if(obj instanceof Map){
								visitorArray.add((Map)obj);
							}	
						}
					}
				}

		        // validFlag falls back to 0 through toInt's default argument, and 0 makes both
		        // flag tests below false.
		        int validFlag = CmUtils.toInt(NsCollaboUtils.GetValue(json, "validFlag"),0);

		       	// The mode 2 parameter map is built only when bit 0x8000 is set; for example,
		       	// validFlag 0x8004 builds it, while 0x0004 leaves preOp2RoomSetting null.
		       	if((validFlag & 0x00008000) != 0){
		        	// ﾓｰﾄﾞ2の設定が有効
		        	Map param = new HashMap();
		        	param.put("validFlag", validFlag);
		        	// Missing times default to -1 and missing mode values to 0, through the
		        	// default arguments of toLong and toInt.
		        	param.put("startTime", CmUtils.toLong(NsCollaboManager.GetValue(json, "startTime"), -1L));
		        	param.put("endTime", CmUtils.toLong(NsCollaboManager.GetValue(json, "endTime"), -1L));

		        	param.put("beforeMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "beforeMode2"), 0));
		        	param.put("testingMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "testingMode2"), 0));
		        	param.put("afterMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "afterMode2"), 0));
		        	param.put("reportMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "reportMode2"), 0));
		        	param.put("endReportMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "endReportMode2"), 0));
		        	param.put("remandMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "remandMode2"), 0));
		        	param.put("lockMode2", CmUtils.toInt(NsCollaboManager.GetValue(json, "lockMode2"), 0));

		        	preOp2RoomSetting = param;
			    }
				
				// Checked after both requests, so a cancel during either one stops the dialog from
				// opening.
				if(isCancelled()){
					cancel();
					return;
				}
				
				// Final copies let the anonymous Runnable capture values that were set inside
				// branches.
				final List<Map>preRoomSettingList2 = preRoomSettingList;
				final Map preOp2RoomSetting2 = preOp2RoomSetting;
				
				
				final String email2 = email;
				final String password2 = password;
				final String qwd2 = qwd;
				final String companyId2 = companyId;
				
				final int validFlag2 = validFlag;

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
					public void run(){
						NsCollaboCommandUseSettingDialog dlg = new NsCollaboCommandUseSettingDialog();
		            	dlg.m_changeMode = true;
		            	
	            		dlg.m_roomSettingList = (List) preRoomSettingList2;
	            		
	            		dlg.m_roomId = roomId;
	            		dlg.m_email = email2;
	            		dlg.m_password = password2;
	            		dlg.m_qwd = qwd2;
	            		dlg.m_companyId = companyId2;
	            		dlg.m_roomType = roomType;
	            		dlg.m_presenterArray = (List) presenterArray;
	            		dlg.m_speakerArray =(List) speakerArray;
	            		dlg.m_visitorArray = (List) visitorArray;
						
	            		// ﾎﾟｲﾝﾄｼｰﾄ機能を利用可能にするためのフラグ
	            		dlg.m_scoreEnable = ((validFlag2 & 0x800c) == 0x800c);

	            		dlg.m_preMode2ParamDic = preOp2RoomSetting2;

						{
							// secureRoom is true only for the string "1" in the room-info reply;
							// it is given to the dialog and, when it differs, written into the
							// document settings.
							boolean secureRoom = "1".equals((String)NsCollaboUtils.GetValue(json, "secureRoom"));
							dlg.m_secureRoom = secureRoom;

							// サーバーの値が異なる場合はドキュメントの設定に反映する
							NtEditorWindowController ewc = NtEditorWindowController.getInstance();

							if(ewc != null){
								NtDocument doc = ewc.getDocument();
								if(doc != null){
									NsCollaboSettings settings = (NsCollaboSettings)doc.getDocumentSettingsForType("MMJNsShareSettings");
									if(settings != null){
										if(settings.getSecureRoom() != secureRoom){
											settings.setSecureRoom(secureRoom);
											// The document is marked to save on end only when the
											// stored secureRoom actually changed.
											doc.setSaveOnEnd(true);
										}
									}
								}
							}
						}
						dlg.show(UiCurrentActivityManager.getInstance().getCurrentActivity().getSupportFragmentManager(), "NsCollaboCommandUseSettingDialog");
					}
				});
			}
		}
	}
}
