/*
 * Requests the testing log for one room and shows its execution history in a centered
 * ScDeadlineLogListDialog. The signed-in cabinet user's credentials and RoomId go to the
 * testing-log connection. The response's testingLogList is turned into text and parsed as a JSON
 * object. That object must name the same room and hold an executionHistory list. A response
 * without testingLogList is not an error: the dialog opens with an empty history. Invalid input,
 * missing credentials, a null response, a parse failure or a room mismatch cancel the task.
 */
package com.zenvitec.forSchool.task;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.forSchool.service.ScCollaboURLConnectionForGetTestingLogList;
import com.zenvitec.forSchool.ui.ScDeadlineLogListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScCollaboBgTaskForGetTestingLogList extends NsCollaboBgTaskBase {

    /**
     * Room whose testing log is requested; null or empty cancels at once, and the response must
     * echo the same ID.
     */
    public String RoomId;


    public ScCollaboBgTaskForGetTestingLogList(INsCollaboAction afterAction) { super(afterAction); }

    @Override
    protected void taskExec() {
        if (RoomId == null || RoomId.length() == 0) {
            cancel();
            return;
        }

        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.MMJNT_LSTR_GETTESTINGLOGLIST_REQUESTING);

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

        // Only email is required; companyId, password and qwd are sent even when null.
        if (email == null) {
            cancel();
            return;
        }

        //テスト詳細ログ情報取得
        ScCollaboURLConnectionForGetTestingLogList urlConnection = new ScCollaboURLConnectionForGetTestingLogList(this);
        urlConnection.email = email;
        urlConnection.companyId = companyId;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        urlConnection.roomId = RoomId;
        // Registered in the inherited field before the blocking request, like the score-list
        // tasks.
        cancellableConnection = urlConnection;

        Map<String, Object> responceJson = null;
        Object testingLogList;
        Map<String, Object> testingLogListDic = null;
        String resRoomId = null;
        List<Object> resExecutionHistoryList;
        try {
            responceJson = urlConnection.responseJsonFromRequest();
        } catch (Exception e) {
            CmLog.error(e, "ScCollaboBgTaskForGetTestingLogList.taskExec");
            cancel();
            // The latch holds taskExec until the user closes the failure alert; an interrupt just
            // ends the wait.
            final CountDownLatch are = new CountDownLatch(1);
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.MMJNT_LSTR_GETTESTINGLOGLIST_MSG_FAILED), new INsCollaboAction() {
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

        testingLogList = responceJson.get("testingLogList");
        if (testingLogList != null) {

            // Unlike the score list, the value is not Base64-decoded or wrapped. It is stringified
            // with CmUtils.toString and parsed directly as an object. A parse failure leaves
            // testingLogListDic null and cancels below.
            String testingLogListStr = CmUtils.toString(testingLogList);
            try {
                JSONTokener jsonTokener = new JSONTokener(testingLogListStr);
                JSONObject jsonObj = new JSONObject(jsonTokener);
                testingLogListDic = CmJson.createMapFromJson(jsonObj);
                CmLog.debug("[ScCollaboBgTaskForGetTestingLogList] parseTestingLogList JSON=%s", testingLogListStr);
            } catch (Exception e) {
                CmLog.error(e, "[ScCollaboBgTaskForGetTestingLogList] parseTestingLogList Failed!");
            }

            if (testingLogListDic == null) {
                CmLog.warn("[MMJScCollaboBgTaskForGetTestingLogList] testingLogListDic is nil...");
                cancel();
                return;
            }

            // roomId is compared as text, so requesting "r1" and receiving "r2" cancels. A missing
            // executionHistory also cancels.
            resRoomId = CmUtils.toString(testingLogListDic.get("roomId"));
            resExecutionHistoryList = (List<Object>) testingLogListDic.get("executionHistory");
            if (RoomId.equals(resRoomId) == false || resExecutionHistoryList == null) {
                CmLog.warn("[MMJScCollaboBgTaskForGetTestingLogList] bad roomId or executionHistoryList is nil...");
                cancel();
                return;
            }

        }else {
            CmLog.debug("[MMJScCollaboBgTaskForGetTestingLogList] response testingLogList is empty!");
            // An absent testingLogList is treated as an empty history rather than a failure, so
            // the dialog still opens.
            resExecutionHistoryList = new ArrayList<Object>();
        }

        if (isCancelled() == true) return;

        // Cancelling is turned off after the final cancel check, just before the dialog is
        // dispatched.
        waitView.cancelable(false);

        final List<Object> finalExecutionHistoryList = resExecutionHistoryList;
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                final ScDeadlineLogListDialog dlg = new ScDeadlineLogListDialog();
                // Centering is set before show; the history list is handed over after show in the
                // same runnable.
                dlg.setCentering(true);
                final FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
                dlg.show(act.getSupportFragmentManager(), "ScDeadlineLogListDialog");
                dlg.setData(finalExecutionHistoryList);
            }

        });
    }


}
