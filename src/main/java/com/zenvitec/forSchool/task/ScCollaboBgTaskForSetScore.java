/*
 * Sets or clears the score of one user in one room on the server in the background, using the
 * signed-in cabinet user's credentials. The response's score list is decoded and searched for this
 * room and user. The matching user record is kept for getUpdatedUserInfoDic. Missing IDs or email,
 * a failed request or a null response cancel the task. A request exception also shows an alert and
 * waits until it is dismissed.
 */
package com.zenvitec.forSchool.task;

import android.util.Base64;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForSetScore;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class ScCollaboBgTaskForSetScore extends NsCollaboBgTaskBase {

	public String				RoomId;
	public String				UserId;
	public int					Score;
	/**
	 * Passed to the connection together with Score.
	 */
	public boolean				ClearScore;
	
	/**
	 * Stays null on failure, on a parse error or when no entry matches both RoomId and UserId.
	 */
	private Map<String, Object>			m_updatedUserInfoDic;
	public Map<String, Object>	getUpdatedUserInfoDic () {
		return m_updatedUserInfoDic;
	}
	
	public ScCollaboBgTaskForSetScore (INsCollaboAction afterAction) {
		super(afterAction);
	}

	@Override
	protected void taskExec () {
		if (RoomId == null || RoomId.length() == 0 ||
				UserId == null || UserId.length() == 0) {
			this.cancel();
			return;
		}
		
		NsCollaboWaitView waitView = this.getWaitView();
		waitView.setMessage(R.string.MMJNT_LSTR_SETSCORE_REQUESTING);
		waitView.cancelable(true);
		
		String email = null;
		String companyId = null;
		String password = null;
		String qwd = null;
		CsDCUserInfo cabinetUserInfo = this.getCabinetUserInfo();
		if (cabinetUserInfo != null) {
			email = cabinetUserInfo.email;
			companyId = cabinetUserInfo.companyId;
			password = cabinetUserInfo.loginedPassword;
			qwd = cabinetUserInfo.loginedQwd;
		}
		
		if (email == null) {
			this.cancel();
			return;
		}
		
		waitView.cancelable(false);
		
		ScCollaboURLConnectionForSetScore connection = new ScCollaboURLConnectionForSetScore(this);
		connection.email = email;
		connection.companyId = companyId;
		connection.password = password;
		connection.qwd = qwd;
		connection.roomId = RoomId;
		
		connection.userId = UserId;
		connection.score = Score;
		connection.clearScore = ClearScore;
		
		Map<String, Object> result = null;
		try {
			result = connection.responseJsonFromRequest();
		} catch (Exception e) {
			CmLog.error(e, "ScCollaboBgTaskForSetScore.taskExec");
			this.cancel();
			final CountDownLatch alertLatch = new CountDownLatch(1);
			NsCollaboUtils.showAlertMessage(
					NsCollaboServiceUtil.messageWithException(e, R.string.MMJNT_LSTR_SETSCORE_MSG_FAILED), 
					new INsCollaboAction() {
						@Override public void action(boolean isCancelled) {
							alertLatch.countDown();
						}
					});
			try {
				alertLatch.await();
			} catch (InterruptedException e1) {}
			return;
		}
		
		if (result == null) {
			this.cancel();
			return;
		}
		
		Object obj = NsCollaboManager.GetValue(result, "scoreList");

		List<Map<String, Object>> scoreList = null;
		String scoreListJSONStr = (String)obj;
		if(scoreListJSONStr != null){
			// scoreList is Base64-encoded UTF-8 JSON
			byte[] decoded = Base64.decode(scoreListJSONStr, Base64.DEFAULT);
			try {
				scoreListJSONStr = new String(decoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				CmLog.error(e, "ScSchoolManager.parseScoreList");
				scoreListJSONStr = null;
			}
			if (scoreListJSONStr != null) {
				try {
					// scoreListはArrayなのでmapにセットできない。
					// create temporary Map
					JSONObject jsonObj = new JSONObject("{\"temp\":" + scoreListJSONStr + "}");
					// Example: a decoded string [{"roomId":...}] is parsed as
					// {"temp":[{"roomId":...}]}, and the list is read back from key temp. Parse
					// errors are logged and leave scoreList null.
					Map<String,Object> scoreListMap = CmJson.createMapFromJson(jsonObj);
					if (scoreListMap != null) {
						scoreList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(scoreListMap, "temp");
						CmLog.debug("[MMJScCollaboBgTaskForSetScore]parseScoreList JSON=%s", scoreListJSONStr);
					}
				} catch (Exception ex) { 
					CmLog.error(ex, "[MMJScCollaboBgTaskForSetScore]parseScoreList Failed!");
				}
			}
		}
		
		// ルームのスコアをアップデート！
		for (int i = 0; scoreList != null && i < scoreList.size(); i++) {
			// Only the first entry whose roomId matches is examined; the loop stops there whether
			// or not the user is found.
			Map<String, Object> scoreInfoMap = scoreList.get(i);
			String roomId = (String)NsCollaboManager.GetValue(scoreInfoMap, "roomId");
			if (this.RoomId.equals(roomId)) {
				// ユーザー情報更新
				List<Map<String,Object>> userList = (List<Map<String,Object>>)NsCollaboManager.GetValue(scoreInfoMap, "userList");
				if (userList != null) {
					for (Map<String,Object> userInfoMap : userList) {
						String userId = (String)NsCollaboManager.GetValue(userInfoMap, "userId");
						// The first user with a matching ID is kept.
						if (this.UserId.equals(userId)) {
							m_updatedUserInfoDic = userInfoMap;
							break;
						}
					}
				}
				break;
			}
		}
	}
}
