/*
 * Fetches the member list for the entries in memberDicArray and builds a map from a user/room key
 * to each member's nickname, which is handed to a custom callback on completion. taskExec hands
 * its connection to cancellableConnection and shows a cancellable wait view. If the request
 * throws, it shows an alert and waits on a latch before returning. Each returned member with a
 * non-empty roomID and userID adds its Base64-encoded UTF-8 nickname. onCompleted runs the base
 * completion first and then posts the map to the callback on the UI thread, whatever the cancelled
 * flag is.
 */
package com.zenvitec.ns.task;

import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetMemberList;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class NsCollaboBgTaskForGetMemberList extends NsCollaboBgTaskBase {
	public List<Map<String, Object>> memberDicArray;
	// custom after action
	INsGetNickNamesMapFromServerAfterAction m_getNickNamesMapFromServerAfterAction;
	// ニックネームを受け取るMAP。
	Map<String, String> m_nickNamesMapFromServer;

	//constructor ////////////////////////////////////////////////////////////////
	public NsCollaboBgTaskForGetMemberList(INsCollaboAction afterAction_,
			INsGetNickNamesMapFromServerAfterAction getNickNamesMapFromServerAfterAction_)
	{
		super(afterAction_);
		m_getNickNamesMapFromServerAfterAction = getNickNamesMapFromServerAfterAction_;
		m_nickNamesMapFromServer = new HashMap<String, String>();
	}
	@Override
	protected void taskExec()
	{
		// Missing or empty input ends the task without cancelling, so onCompleted still delivers
		// the empty map.
		if(memberDicArray == null || memberDicArray.size() == 0){
			return;
		}

		// show wait view
		NsCollaboURLConnectionForGetMemberList uci = new NsCollaboURLConnectionForGetMemberList(this);
		uci.memberDicArray = memberDicArray;
		// The connection is handed to the base class before the wait view becomes cancelable.
		cancellableConnection = uci;
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage( R.string.GetMemberList_Requesting );
		waitView.cancelable(true);
		
										
		// connect
		Map<String, Object> jsonDic = null;
		try {
			jsonDic = uci.responseJsonFromRequest();	
		} catch (Exception ex) {
			// error process
			cancel();
			CmLog.error(ex,"NsCollaboBgTaskForGetMemberList.taskExec");
			CountDownLatch latch = new CountDownLatch(1);
			String msg = NsCollaboServiceUtil.messageWithException(ex, R.string.GetMemberList_Msg_Failed);
			NsCollaboUtils.showAlertMessage(msg, new INsCollaboAction(){
				@Override
				public void action(boolean cancel) {
					latch.countDown();
				}});
	  		
		    // Wait UI thread
		    try { latch.await(); } catch (InterruptedException e) {}
			return;
		}
		
		if (jsonDic == null) {
			cancel();
			return;
		}
		
		// From here on the wait view cannot be cancelled while the reply is parsed.
		waitView.cancelable(false);

		
		List<?> memberArray = (List<?>) NsCollaboManager.GetValue(jsonDic, "memberList");
		if (memberArray == null) {
			return;
		}

		
		String unknown = CmUtils.getApplicationContext().getResources().getString(R.string.NickName_UnKnown);
		String nickname = null;
		
		for (Object value : memberArray) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> memberDic = (Map<String, Object>) value;

			final String roomId = (String) NsCollaboManager.GetValue(memberDic, "roomID");
			final String userId = (String) NsCollaboManager.GetValue(memberDic, "userID");
			
			// Entries lacking either ID cannot form a map key, so they are skipped.
			if (roomId == null || roomId.length() == 0 ||
					userId == null || userId.length() == 0)
			{
				continue;
			}

			// 保存用key
			final String nickNamesMapKey = NsCollaboSettings.makeNickNamesMapKeyForUserID(userId, roomId);
			
			// Reset for each member so a missing nickname does not carry over the previous
			// member's value.
			nickname = null;
			String encodeStr = (String) NsCollaboManager.GetValue(memberDic, "nickname");
			if (encodeStr != null) {

				// The decoded bytes are read as UTF-8, and an encoding failure stores the
				// NickName_UnKnown text instead.
				byte[] decodeStr = Base64.decode(encodeStr, Base64.DEFAULT);
				String originalStr;
				try {
					originalStr = new String(decodeStr, "UTF-8");
					nickname = originalStr;
				} catch (UnsupportedEncodingException e) {
	        		CmLog.error(e, "NsCollaboBgTaskForGetMemberList.Base64decode");
					nickname = unknown;
				}
			}

			// The first nickname seen for a key is kept; later entries for the same user and room
			// are ignored.
			if(nickname != null && !m_nickNamesMapFromServer.containsKey(nickNamesMapKey)){
				m_nickNamesMapFromServer.put(nickNamesMapKey, nickname);
			}
		}

	}
	@Override
	protected void onCompleted(boolean cancelled_, Throwable error_)
	{
		super.onCompleted(cancelled_, error_);
		
		if(m_getNickNamesMapFromServerAfterAction != null){
			// The callback runs on the UI thread after the base completion, with whatever names
			// were collected.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
				@Override
				public void run() {
					m_getNickNamesMapFromServerAfterAction.action(m_nickNamesMapFromServer);
				}});
		}
	}
}
