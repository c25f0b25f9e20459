/*
 * Adds the current cabinet user to a class note's room as a visitor after the user confirms, then
 * appends that user to the main sheet's group list. taskExec runs a chain of guards, each ending
 * in cancel(): a non-empty roomId, user type 4, cabinet credentials with an email, an editor
 * window with a main sheet, no earlier join, and NsCollaboManager allowing a join. After the modal
 * yes/no dialog, the join-allowed check runs again. On a yes, both checks are repeated to avoid a
 * double join. A declined dialog, an error or a null response also cancels.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForModifyRole;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;

import java.util.HashMap;
import java.util.Map;

/**
 * クラスノートの部屋へJoinする
 * 
 */
public class NsCollaboBgTaskForJoinClassNote extends NsCollaboBgTaskBase {

    // ---------------------------------------------------
    // member

    public String roomId;


    // ---------------------------------------------------
    // constructor

    /**
     * Constructor
     */
    public NsCollaboBgTaskForJoinClassNote(INsCollaboAction afterAction) {
    	super(afterAction);
    }


    /**
     * The only path that ends without cancel is a request that returns a response; every other
     * exit calls cancel().
     */
    @Override
    protected void taskExec() {

        // 部屋IDが無ければCancelして終了
        if (this.roomId == null || this.roomId.length() == 0) {
            this.cancel();
            return;
        }

    	// キャビネットユーザでなければCancelして終了
    	CsDCUserInfo logonInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
    	if ( logonInfo == null || logonInfo.userType != 4 ) {
    		this.cancel();
    		return;
    	}

        // The wait view can be cancelled while credentials are fetched and is made non-cancellable
        // before the join steps.
        NsCollaboWaitView waitView = this.getWaitView();
        waitView.cancelable(true);

        // キャビネットアカウント情報取得
        String userId = null;
        String userName = null;
        String classNumber = null;
        String cabinetEmail = null;
        String cabinetPassword = null;
        String cabinetQwd = null;
        String cabinetCompanyId = null;

        // Every credential and profile value stays null when no cabinet record is found, and the
        // email check below then cancels.
        CsDCUserInfo cabinetUserInfo = this.getCabinetUserInfo();
        if ( cabinetUserInfo != null ) {
            userId = cabinetUserInfo.userId;
            userName = cabinetUserInfo.nickname;
            classNumber = cabinetUserInfo.idNumber;
            cabinetEmail = cabinetUserInfo.email;
            cabinetPassword = cabinetUserInfo.loginedPassword;
            cabinetQwd = cabinetUserInfo.loginedQwd;
            cabinetCompanyId = cabinetUserInfo.companyId;
        }

		// アカウント情報の取得に失敗したため終了(Cancel)
		if ( cabinetEmail == null ) {
            this.cancel();
			return;
		}

        waitView.cancelable(false);

		NtEditorWindowController nt = NtEditorWindowController.getInstance();
		if ( nt == null ) {
            this.cancel();
            return;
        }

        NtNoteController mainSheet = nt.getMainSheet();
        if (mainSheet == null) {
            this.cancel();
            return;
        }
		
		// The drive id is used only to look up a missing class number after the join.
		String driveId = NtMRUDocList.getInstance().getLastSelectedItem().driveId();

		// Catches a cancel made through the wait view while it was still cancellable.
		if ( this.isCancelled() ) {
			this.cancel();
			return;
		}

		// 参加済みかチェック
		if ( ScSchoolUtils.alreadyJoinedClassNote(userId) ) {
			// 参加済みなので処理を抜ける
			this.cancel();
	        return;
		}

        // 二重参加回避
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        // Checked before the dialog and again after it, because the join may stop being allowed
        // while the dialog is open.
        if (!collaboManager.allowToJoinNote()) {
            this.cancel();
            return;
        }

		boolean canByJoin = false;
        // ---------------------------------------------------
        // ■クラスノートに参加しますか？ 確認ダイアログ
        // ---------------------------------------------------
        try {
            String message = CmUtils.getApplicationContext().getResources().getString(R.string.MMJNT_LSTR_MESSAGE_JOIN_CLASS_NOTE);
            // canByJoin holds the dialog result; any exception while building or showing the
            // dialog cancels the task.
            canByJoin = CmUtils.modalYesNoDialog(NtEditorWindowController.getCurrentActivity(), message, null);

        } catch (final Exception e) {
            CmLog.error(e);

            this.cancel();

            return;
        }
        if (!collaboManager.allowToJoinNote()) {
            this.cancel();
            return;
        }
        if ( canByJoin == true ) {

            // 二重参加回避の為の再チェック
            if (ScSchoolUtils.alreadyJoinedClassNote(userId)) {
                this.cancel();
                return;
            }
            if (!collaboManager.allowToJoinNote()) {
                this.cancel();
                return;
            }

			// 部屋への参加（ロール追加）

	        NsCollaboURLConnectionForModifyRole connection = new NsCollaboURLConnectionForModifyRole(this);

	        // The role change adds the "visitor" role to the room using the cabinet credentials.
	        connection.roomId        = this.roomId;
	        connection.email         = cabinetEmail;
	        connection.password      = cabinetPassword;
	        connection.qwd           = cabinetQwd;
			connection.companyId     = cabinetCompanyId;
	        connection.isAddRole      = true;
	        connection.role           = "visitor";

	        Map<String, Object> result = null;

	        try {
	            result = connection.responseJsonFromRequest();

	        } catch (final Exception e) {

        		this.cancel();

        		CmLog.error(e, "NsCollaboBgTaskForUpdateRoomSetting.taskExec");

                // The user sees an alert built from the exception, with the update-room failure
                // text as the fallback.
                final String logMessage = NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomMode_Msg_Failed);
                NsCollaboUtils.showAlertMessage(logMessage);

                return;
	        }

	    	if( result == null) {

				// エラーなのでここで抜ける
	    		this.cancel();
	    		return;
	    	}

	        String role = (String)NsCollaboUtils.GetValue(result, "role");

	    	// The returned role is checked as a string: the user counts as joined when it contains
	    	// userId anywhere.
	    	boolean isJoinRole = role.contains(userId);

	    	// ロールに登録されていればグループリストへ追加
	    	if ( isJoinRole == true ) {

				// A class number missing from the cabinet record is looked up in the drive's
				// user-to-class-number map.
				if (classNumber == null) {
					String value = NsCollaboUtils.GetStringValue(ScSchoolUtils.getUserClassNumberMap(driveId), userId);
					if (value != null) {
						classNumber = value;
					}
				}
				// The group list entry uses the keys user-id, user-name and class-number, with ""
				// for an unknown class number.
				HashMap<String,Object> userInfo = new HashMap<String,Object>();
				userInfo.put("user-id", userId);
				userInfo.put("user-name", userName);
				userInfo.put("class-number", (classNumber == null) ? "" : classNumber);
				mainSheet.appendUserToGroupList(userInfo);
			}
			// The task returns here without cancelling, even when the role does not contain
			// userId.
			return;
		}
        // Reached only when the user declined the dialog.
        this.cancel();
    }


}
