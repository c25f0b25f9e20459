/*
 * Fetches the score list with logs for one room and shows one user's entry in a
 * ScScoreLogListDialog. It uses the same score-list connection as the plain score list, but sends
 * a single room ID with needLog set. It decodes the Base64 scoreList the same way. It then looks
 * for the room matching RoomId and, inside that room, the entry matching TargetUserId. Callers
 * must set RoomId and TargetUserId. Empty input, missing credentials, a null response or an
 * unparsable list cancel the task; a request exception shows an alert first.
 */
package com.zenvitec.forSchool.task;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForGetScoreList;
import com.zenvitec.forSchool.ui.ScScoreLogListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScCollaboBgTaskForGetScoreLogList extends NsCollaboBgTaskBase {

    /**
     * Room to query and to match against each entry's roomId; null or empty cancels the task.
     */
    public String RoomId;
    /**
     * User whose entry is picked out of the matched room; null or empty cancels the task.
     */
    public String TargetUserId;


    public ScCollaboBgTaskForGetScoreLogList(INsCollaboAction afterAction) { super(afterAction); }

    @Override
    protected void taskExec() {
        if (RoomId == null || RoomId.length() == 0 || TargetUserId == null || TargetUserId.length() == 0) {
            cancel();
            return;
        }

        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.MMJNT_LSTR_GETSCORELIST_REQUESTING);

        waitView.cancelable(true);

        //キャビネットからユーザ情報の取得
        String email = null;
        String companyId = null;
        String password = null;
        String qwd = null;
        {
            CsDCUserInfo dcUserInfo = getCabinetUserInfo();
            if (dcUserInfo != null) {
                email = dcUserInfo.email;
                companyId = dcUserInfo.companyId;
                password = dcUserInfo.loginedPassword;
                qwd = dcUserInfo.loginedQwd;
            }
        }

        // Only email is required; the other credential fields are passed on even when null.
        if (email == null) {
            cancel();
            return;
        }

       //ログ付きスコアリスト取得
        ScCollaboURLConnectionForGetScoreList urlConnection = new ScCollaboURLConnectionForGetScoreList(this);
        urlConnection.email = email;
        urlConnection.companyId = companyId;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        // The request always carries exactly this one room ID, and needLog selects the log variant
        // of the same score-list request.
        urlConnection.roomIdList = new ArrayList<String>() {{ add(ScCollaboBgTaskForGetScoreLogList.this.RoomId); }};
        urlConnection.needLog = true;
        cancellableConnection = urlConnection;
        Map<String, Object> responceJson = null;
        try {
            responceJson = urlConnection.responseJsonFromRequest();
        } catch (Exception e) {
            CmLog.error(e, "ScCollaboBgTaskForGetScoreLogList.taskExec");
            cancel();
            // Blocks the background thread until the failure alert is dismissed, so the task does
            // not finish while the alert is still up.
            final CountDownLatch are = new CountDownLatch(1);
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.MMJNT_LSTR_GETSCORELIST_MSG_FAILED), new INsCollaboAction() {
                @Override
                public void action(boolean canceled) {
                    are.countDown();
                }
            });
            try {
                are.await();
            } catch (InterruptedException e1) {
            }
            return;
        }

        if (responceJson == null) {
            cancel();
            return;
        }

        List<Object> scoreList = null;
        String scoreListStr = (String) responceJson.get("scoreList");
        if (scoreListStr != null) {
            byte[] decodeByte = Base64.decode(scoreListStr, Base64.DEFAULT);
            String scoreListJson = null;
            try {
                scoreListJson = new String(decodeByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CmLog.error(e, "ScCollaboBgTaskForGetScoreLogList.parseScoreList");
            }
            if (scoreListJson != null) {
                try {
                    // The decoded JSON is wrapped under temp because JSONObject needs an object at
                    // the top level. For example, [..] becomes {"temp":[..]}, and the list is read
                    // back from temp.
                    JSONTokener jsonTokener = new JSONTokener("{\"temp\":" + scoreListJson + "}");
                    JSONObject jsonObj = new JSONObject(jsonTokener);
                    Map<String, Object> jsonMap = CmJson.createMapFromJson(jsonObj);
                    if (jsonMap != null) {
                        scoreList = (List<Object>) NsCollaboUtils.GetValue(jsonMap, "temp");
                        CmLog.debug("[ScCollaboBgTaskForGetScoreLogList] parseScoreList JSON=%s", scoreListJson);
                    }
                } catch (Exception e) {
                    CmLog.error(e, "[ScCollaboBgTaskForGetScoreLogList] parseScoreList Failed!");
                }
            }
        }

        if (scoreList == null) {
            cancel();
            return;
        }

        if (isCancelled() == true) return;

        //取得したリストから、ルームID、ユーザIDが一致する構造体を取り出す
        waitView.cancelable(false);

        Map<String, Object> targetUserInfo = null;
        // Only the first room whose roomId equals RoomId is examined, and the break ends the
        // search there whether or not the user was found. Within that room the inner loop does not
        // stop, so if several entries carry TargetUserId the last one is kept.
        for (Map<String, Object> scoreRoom : (List<Map<String, Object>>) (List<?>) scoreList) {
            Object roomId = NsCollaboUtils.GetValue(scoreRoom, "roomId");
            if (RoomId.equals(roomId) == false) continue;

            List<Map<String, Object>> userList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(scoreRoom, "userList");
            if (userList != null) {
                for (Map<String, Object> userInfo : userList) {
                    Object userId = NsCollaboUtils.GetValue(userInfo, "userId");
                    if (TargetUserId.equals(userId)) {
                        targetUserInfo = userInfo;
                    }
                }
            }
            break;
        }
        // targetUserInfo stays null when no room or user matches, and the dialog is still shown
        // with that null data.
        final Map<String, Object> finalTargetUserInfo = targetUserInfo;
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                final ScScoreLogListDialog dlg = new ScScoreLogListDialog();
                final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                dlg.show(act.getSupportFragmentManager(), "ScScoreLogListDialog");
                // setData is called after show, in the same UI-thread runnable.
                dlg.setData(finalTargetUserInfo);
            }
        });
    }

}
