/*
 * Builds and shows a score list for a set of documents on one drive. The drive's document manager
 * supplies two things: the member roster, limited to non-teacher members, and the room ID of each
 * document. The signed-in cabinet user's credentials and those room IDs are sent in the score-list
 * request. The response's Base64 scoreList is decoded, parsed into a list and merged with the
 * roster by ScScoreListDialog.parseScoreList, and the dialog is then shown on the UI thread.
 * Callers must set DriveId and DocIdList before the task runs. Missing input, an empty result or a
 * parse failure ends in cancel().
 */
package com.zenvitec.forSchool.task;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.impl.DvmZenvitecCloudDocumentManager;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForGetScoreList;
import com.zenvitec.forSchool.ui.ScScoreListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScCollaboBgTaskForGetScoreList extends NsCollaboBgTaskBase {

    /**
     * Drive whose document manager supplies the roster and room IDs; null cancels the task at
     * once.
     */
    public String DriveId;
    /**
     * Documents to score; null or empty cancels the task. Each document is mapped to a room ID,
     * and documents without a room are dropped.
     */
    public List<String> DocIdList;


    public ScCollaboBgTaskForGetScoreList(INsCollaboAction afterAction) { super(afterAction); }

    @Override
    protected void taskExec() {
        if (DriveId == null || DocIdList == null || DocIdList.size() == 0) {
            cancel();
            return;
        }

        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.MMJNT_LSTR_GETSCORELIST_REQUESTING);

        // The cast expects the drive's manager to be the cloud implementation. If no manager is
        // found, or it has no inner SdDriveDocumentManager, the task cancels.
        DvmZenvitecCloudDocumentManager dvmDocManager = (DvmZenvitecCloudDocumentManager) DvmDriveManager.getInstance().getDvmDocumentManager(DriveId);
        SdDriveDocumentManager docManager = (dvmDocManager != null) ? dvmDocManager.sdDocumentManager() : null;
        if (docManager == null) {
            cancel();
            return;
        }
        // The wait view becomes cancelable only once the inputs are known to be usable;
        // isCancelled() is checked after the slow steps below.
        waitView.cancelable(true);

        //メンバー一覧の取得
        final List<Object> memberInfoList = new ArrayList<Object>();
        // A failure here is logged, not fatal: the task continues with whatever members were
        // collected before the exception, possibly none.
        try {
            List<Map<String, Object>> memberList = docManager.memberList();
            if (memberList != null) {
                for (Map<String, Object> memberInfo : memberList) {
                    // status is read as an Integer. A missing status skips the member; a value of
                    // another type throws, and the catch below ends the loop.
                    Integer statusObj = (Integer) memberInfo.get("status");
                    if (statusObj == null) continue;
                    int status = statusObj;
                    // only members with status 0 or 1 are listed
                    if (status != 0 && status != 1) continue;
                    Object t = memberInfo.get("isTeacher");
                    // A missing isTeacher counts as false, so only members explicitly flagged as
                    // teachers are left out.
                    boolean isTeacher = (t != null) ? CmUtils.toBool(t) : false;
                    if (isTeacher == true) continue;
                    final String userId = (String) memberInfo.get("id");
                    final String nickName = (String) memberInfo.get("name");
                    final String classNumber = (String) memberInfo.get("classNumber");
                    // Each roster entry uses the keys userId, userName and classNo. For example,
                    // {id:"u1", name:"A", status:1} becomes {userId:"u1", userName:"A",
                    // classNo:""}, because an absent classNumber turns into an empty string.
                    HashMap<String, Object> addInfo = new HashMap<String, Object>() {{
                        put("userId", userId);
                        put("userName", nickName);
                        put("classNo", (classNumber != null) ? classNumber : "");
                    }};
                    memberInfoList.add(addInfo);
                }
            }
        } catch (Exception e) {
            CmLog.info("[MMJScCollaboBgTaskForGetScoreList] memberList get failed. : " + e.toString());
        }
        if (isCancelled() == true) return;

        List<String> roomIds = new ArrayList<String>();
        // Documents without a room ID are skipped, so three documents where one has no room yield
        // two room IDs. At least one is needed to make the request.
        for (String docId : DocIdList) {
            String roomId = docManager.getRoomId(docId);
            if (roomId != null) {
                roomIds.add(roomId);
            }
        }
        if (roomIds.size() == 0) {
            cancel();
            return;
        }

        if (isCancelled() == true) return;

        //キャビネットからユーザ情報の取得
        String email = null;
        String companyId = null;
        String password = null;
        String qwd = null;
        {
            // Only email is required below; companyId, password and qwd are passed to the
            // connection even when null.
            CsDCUserInfo dcUserInfo = getCabinetUserInfo();
            if (dcUserInfo != null) {
                email = dcUserInfo.email;
                companyId = dcUserInfo.companyId;
                password = dcUserInfo.loginedPassword;
                qwd = dcUserInfo.loginedQwd;
            }
        }

        if (email == null) {
            cancel();
            return;
        }

        //スコアリスト取得
        ScCollaboURLConnectionForGetScoreList urlConnection = new ScCollaboURLConnectionForGetScoreList(this);
        urlConnection.email = email;
        urlConnection.companyId = companyId;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        urlConnection.roomIdList = roomIds;
        // The connection is stored in the inherited cancellableConnection field before the
        // blocking request starts, so it is registered while the request runs.
        cancellableConnection = urlConnection;
        Map<String, Object> responceJson = null;
        try {
            responceJson = urlConnection.responseJsonFromRequest();
        } catch (Exception e) {
            CmLog.error(e, "ScCollaboBgTaskForGetScoreList.taskExec");
            cancel();
            // The latch keeps taskExec from returning until the user dismisses the failure alert;
            // an interrupt just ends the wait early.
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
        // scoreList is a Base64 string holding UTF-8 JSON. A missing key leaves scoreList null and
        // cancels below.
        String scoreListStr = (String) responceJson.get("scoreList");
        if (scoreListStr != null) {
            byte[] decodeByte = Base64.decode(scoreListStr, Base64.DEFAULT);
            String scoreListJson = null;
            try {
                scoreListJson = new String(decodeByte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CmLog.error(e, "ScSchoolManager.parseScoreList");
            }
            if (scoreListJson != null) {
                try {
                    // JSONObject only accepts an object at the top level, so the decoded value is
                    // wrapped under the key temp and read back out. For example, [{"roomId":"r1"}]
                    // becomes {"temp":[{"roomId":"r1"}]}. If the value is not a list, the cast
                    // throws and is caught below.
                    JSONTokener jsonTokener = new JSONTokener("{\"temp\":" + scoreListJson + "}");
                    JSONObject jsonObj = new JSONObject(jsonTokener);
                    Map<String, Object> jsonMap = CmJson.createMapFromJson(jsonObj);
                    if (jsonMap != null) {
                        scoreList = (List<Object>) NsCollaboUtils.GetValue(jsonMap, "temp");
                        CmLog.debug("[ScCollaboBgTaskForGetScoreList]parseScoreList JSON=%s", scoreListJson);
                    }
                } catch (Exception e) {
                    CmLog.error(e, "[ScCollaboBgTaskForGetScoreList]parseScoreList Failed!");
                }
            }
        }

        if (scoreList == null) {
            cancel();
            return;
        }

        final ScScoreListDialog dlg = new ScScoreListDialog();
        // parseScoreList returning false means the scores could not be combined with the roster,
        // and the dialog is never shown.
        if (dlg.parseScoreList(scoreList, memberInfoList) == false) {
            cancel();
            return;
        }

        if (isCancelled() == true) return;

        // After the last cancel check the wait view is locked, so the user can no longer cancel
        // once the dialog is about to be shown.
        waitView.cancelable(false);

        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // The dialog is attached to whichever activity is current when the runnable runs
                // on the UI thread.
                final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                dlg.show(act.getSupportFragmentManager(), "ScScoreListDialog");
            }
        });
    }


}
