/*
 * Sends a room's type, role lists and secure-room settings to the server through the
 * update-room-info connection. The caller fills the public fields, which taskExec validates first.
 * If the room is known to be secure, a password dialog is shown on the UI thread and the
 * background thread blocks on a latch. An error code of 151 marks the room secure, updates the
 * document's share settings, and reruns taskExec so the password is asked for. On success, the
 * secure-room setting is synced from the response, groupList goes to the main sheet, and the
 * caller's dialog is dismissed.
 */
package com.zenvitec.ns.task;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomInfo;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiPasswordDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

//======================================================================================================================
public class NsCollaboBgTaskForUpdateRoomInfo  extends NsCollaboBgTaskBase {
    //==================================================================================================================
    public NsCollaboBgTaskForUpdateRoomInfo(INsCollaboAction afterAction) {
        super(afterAction);
    }

    //==================================================================================================================
    public List<Map<String, Object>> groupList = null;
    /**
     * Once set by a 151 error, m_secureRoom stays true for every later taskExec run. The retry
     * count counts those errors.
     */
    boolean m_secureRoom = false;
    int m_secureRoomPasswordRetryCount = 0;
    
    //==================================================================================================================
    // ロール変更処理
    @Override
    protected void taskExec() {
        // At least one of password and qwd is needed. Every other listed field must be non-null,
        // including dialog, which is dismissed at the end.
        if ((roomId == null) || (roomId.length() == 0) ||
            (email == null) || ((password == null) && (qwd == null)) || (dialog == null) || (roomType == null) || (formalPresenterArray == null) || (formalSpeakerArray == null) || (formalVisitorArray == null)) {
            cancel();
            return;
        }
        
        NsCollaboWaitView waitView = getWaitView();
        waitView.setMessage(R.string.UpdateRoomInfo_Role_Requesting);
        waitView.cancelable(false);
        
        String secureRoomPassword = null;
        if (m_secureRoom) {
            final List<String> secureRoomPasswordStock = new ArrayList<>();
            final CmTaskManager tm = CmTaskManager.getInstance();
            // The wait screen is suppressed while the password dialog is open, and onResult
            // switches it back on.
            tm.suppressWaitScreen(true);
            final CountDownLatch latch = new CountDownLatch(1);
            tm.safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    UiPasswordDialog dialog = new UiPasswordDialog();
                    // The wrong-password hint appears only from the second 151 onward. The first
                    // error makes the count 1, giving resId 0. The second makes it 2, giving
                    // Password_Error_Wrong.
                    int resId = (m_secureRoomPasswordRetryCount > 1) ? R.string.Password_Error_Wrong : 0;
                    dialog.setParams(R.string.Collabo_Secure_Room_Password_Input, resId, new UiPasswordDialog.IOnResult() {
                        @Override
                        public void onResult(String pwd) {
                            if (pwd != null) {
                                secureRoomPasswordStock.add(pwd);
                            }
                            // The latch is counted down whether or not a password came back, so
                            // the waiting background thread always resumes.
                            latch.countDown();
                            tm.suppressWaitScreen(false);
                        }
                    });
                    FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                    dialog.setCancelable(false);
                    dialog.show(currentActivity.getSupportFragmentManager(), "acheckPassword");
                }
            });
            // An interrupt is treated like a finished dialog. An empty stock then leads to the
            // cancel below.
            try { latch.await(); }
            catch(InterruptedException ignore) { }
            
            // Only the first stored password is used; no password cancels the task.
            secureRoomPassword = (secureRoomPasswordStock.size() > 0) ? secureRoomPasswordStock.get(0) : null;
            if (secureRoomPassword == null) {
                cancel();
                return;
            }
        }
        
        NsCollaboURLConnectionForUpdateRoomInfo urlConnection = new NsCollaboURLConnectionForUpdateRoomInfo(this);
        urlConnection.roomId = roomId;
        urlConnection.email = email;
        urlConnection.password = password;
        urlConnection.qwd = qwd;
        urlConnection.roomType = roomType;
        urlConnection.formalPresenterArray = formalPresenterArray;
        urlConnection.formalSpeakerArray = formalSpeakerArray;
        urlConnection.formalVisitorArray = formalVisitorArray;
        urlConnection.companyId = companyId;
        urlConnection.updateSecureRoom = updateSecureRoom;
        urlConnection.updateSecureRoomPassword = updateSecureRoomPassword;
        // Null unless the room was already known to be secure.
        urlConnection.secureRoomPassword = secureRoomPassword;
        urlConnection.mode2ParamDic = mode2ParamDic;
        
        NtEditorWindowController ntEditController = NtEditorWindowController.getInstance();
        NtDocument document = (ntEditController != null) ? ntEditController.getDocument() : null;
        
        Map<String, Object> response = null;
        try {
            response = urlConnection.responseJsonFromRequest();
        }
        catch(Exception e) {
            final int errorCode = NsCollaboServiceException.errorCode(NsCollaboServiceException.errorCodeFromException(e));
            // Each 151 reply recurses into taskExec with m_secureRoom true. This ends when no
            // password is given or the request produces any other result.
            if (errorCode == 151) {
                // セキュアルームとして扱い、パスワードを入力させて再実行する
                m_secureRoom = true;
                m_secureRoomPasswordRetryCount++;
                if ((ntEditController != null) && (document != null)) {
                    NsCollaboSettings shareSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
                    // Only switches the stored setting from false to true, and marks the document
                    // to be saved on end.
                    if ((shareSettings != null) && (!shareSettings.getSecureRoom())) {
                        shareSettings.setSecureRoom(true);
                        document.setSaveOnEnd(true);
                    }
                }
                taskExec();
                return;
            }
            
            cancel();
            CmLog.error(e, "NsCollaboBgTaskForUpdateRoomInfo.taskExec");
            NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomInfo_Role_Msg_Failed));
            return;
        }
        if (response == null) {
            cancel();
            return;
        }
        
        // Runs only when the caller asked for a secure-room update. A "secureRoom" value of "1"
        // means true and any other value false. The setting is written only if it differs.
        if ((updateSecureRoom != null) && (ntEditController != null) && (document != null)) {
            boolean responseSecureRoom = "1".equals((String)NsCollaboUtils.GetValue(response, "secureRoom"));
            NsCollaboSettings shareSettings = (NsCollaboSettings)document.getDocumentSettingsForType("MMJNsShareSettings");
            if ((shareSettings != null) && (shareSettings.getSecureRoom() != responseSecureRoom)) {
                shareSettings.setSecureRoom(responseSecureRoom);
                document.setSaveOnEnd(true);
            }
        }
        
        if (groupList != null) {
            NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
            if (editorViewController != null) {
                // Applied only after a successful response; a null groupList leaves the main sheet
                // unchanged.
                editorViewController.getMainSheet().setGroupList(groupList);
            }
        }

        CmTaskManager tm = CmTaskManager.getInstance();
        tm.safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed only on success; every failure path returns earlier and leaves the
                // caller's dialog open.
                dialog.dismiss();
            }
        });
    }

    //==================================================================================================================
    // properties
    public String roomId;
    public String email;
    public String password;
    public String qwd;
    public UiDialog dialog;
    public String roomType;
    public List<Map<String, Object>> formalPresenterArray;
    public List<Map<String, Object>> formalSpeakerArray;
    public List<Map<String, Object>> formalVisitorArray;
    /**
     * Null means the secure-room state is not being updated, which also skips the sync from the
     * response.
     */
    public Boolean updateSecureRoom;
    public String updateSecureRoomPassword;
    public String companyId;
    public Map<String, Object> mode2ParamDic = null;
}
