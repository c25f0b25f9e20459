/*
 * Asks for an optional message and sends a re-invitation request for one drive when the header's
 * send button is pressed. The request runs on a background thread. On success, a confirmation
 * appears and the base onDone completes the dialog. On failure, an error alert appears and the
 * dialog stays open, so the send can be tried again.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsReInviteToDriveParam;
import com.zenvitec.cs.dc.response.CsReInviteToDriveResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

public class DriveMemberReInviteDialog extends UiDialog {
	public DriveMemberReInviteDialog() {
	}
	
	public DriveMemberReInviteDialog(String driveId) {
		mTitleId = R.string.Cabinet_SdDriveReInvite;
		this.m_driveId = driveId;
	}

	UiEditText m_inviteMsgEdit;
	String m_driveId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setModal(true);
		mViewId = R.layout.dialog_drive_member_reinvite;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		if(savedInstanceState != null)
			return dlg;
		m_inviteMsgEdit = (UiEditText)dlg.findViewById(R.id.edittext_invite_msg);
		UiButtonHeader postAsGroupNoteButton = (UiButtonHeader)dlg.findViewById(R.id.dlg_right_button);
		// The right header button is retitled to Send only when the layout contains it.
		if (postAsGroupNoteButton != null) {
			postAsGroupNoteButton.setTitle(R.string.Button_Send);
		}
		return dlg;
	}

	@Override
	public void onDone(final View v) {
		// 招待メッセージの取得
		final String inviteMsg = m_inviteMsgEdit.getText().toString();
		CmTaskManager.getInstance().runOnBackground( new Runnable() {
			@Override
			public void run() {
				
				CsReInviteToDriveParam param = new CsReInviteToDriveParam();
				param.driveId = m_driveId;
				// An empty entry leaves message unset rather than sending an empty string.
				if (! inviteMsg.isEmpty()) {
					param.message = inviteMsg;
				}
				CsReInviteToDriveResponse result = (CsReInviteToDriveResponse) CsCloudService.executeWithAutoLoginFor("executeReInviteToDriveWithParam", (Object)param);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if( result != null && result.errorCode == 0 ) {
							CmUtils.confirmDialog(
									getActivity(), 
									R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess, 
									0, 
									null);
							// The base onDone is deferred until the server confirms, so a failed
							// request never completes the dialog.
							DriveMemberReInviteDialog.super.onDone(v);
						}else{
							// Code 100 is passed when no response came back at all.
							CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), result != null ? result.errorCode : 100);
						}
					}
				});
			}
		});
	}
}
