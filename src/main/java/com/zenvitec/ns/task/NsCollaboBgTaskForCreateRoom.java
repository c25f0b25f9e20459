/*
 * Creates a collaboration room on the server from fields set by the dialog, then opens a shared
 * document for it. taskExec validates input and checks for server maintenance while the wait view
 * can be cancelled. It then sends the create request with a random room password, optionally
 * applies room settings, dismisses the dialog and builds basic settings for the new room. Finally
 * it registers the distribution target addresses and secure password on the collaboration manager
 * and creates the shared file. The dialog's processing flag is cleared on each exit path.
 */
package com.zenvitec.ns.task;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboBasicSettings;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceUtil;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomSetting;
import com.zenvitec.ns.ui.NsCollaboWaitView;
import com.zenvitec.ns.ui.NsCreateCollaboDocumentDialogEx;
import com.zenvitec.nt.NtCommand;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NsCollaboBgTaskForCreateRoom extends NsCollaboBgTaskBase {
	/**
	 * Dialog that started the task; its m_isDoneProcessing flag is cleared and it is dismissed
	 * from here.
	 */
	public NsCreateCollaboDocumentDialogEx viewController;
	public String email;
	public String password;
	public String userId;
	public String ownerId;
	public String qwd;
	public String roomType;
	public String companyId;
	public String title;
	public Date date;
	public Date startDate;
	public Date endDate;
	public ScSchoolManager.DeadlineMode prevStartMode;
	public ScSchoolManager.DeadlineMode endMode;
	public List<Map<String,Object>> groupList;
	public List<Object> roomSettingList;
	public boolean deleteCurrentDoc;
	public boolean deleteCurrentDocEvenIfCancel;
	public List<Map<String, Object>> formalPresenterArray;
	public List<Map<String, Object>> formalSpeakerArray;
	public List<Map<String, Object>> formalVisitorArray;
	public NtCommand distributeCommand;
	public String distributePackage;
	public String distributeClass;
	public String distributeSharedDriveId;
	public List<String> distributeSharedDriveTags;
	public boolean scoreEnable;
	public String secureRoomPassword;

	public NsCollaboBgTaskForCreateRoom(INsCollaboAction afterAction) {
		super(afterAction);
	}

	protected void taskExec(){
		// A password or a qwd is enough; either may be null but not both.
		if(viewController==null || userId==null || email==null || (password==null&&qwd==null) || title==null || roomType==null){
			cancel();
			if (viewController != null)
				viewController.m_isDoneProcessing = false;
			return;
		}
		// A missing company id ends the task without cancel and without an alert.
		if (this.companyId == null){
			viewController.m_isDoneProcessing = false;
			return;
		}
		NsCollaboWaitView waitView = getWaitView();
		waitView.setMessage(R.string.CreateRoom_Requesting);
		// The user may cancel only during the maintenance check; isMaintenanceDCServer also
		// returns true on cancel, so both cases end here.
		waitView.cancelable(true);
		if(isMaintenanceDCServer()) {
			cancel();
			viewController.m_isDoneProcessing = false;
			return;
		}
		waitView.cancelable(false);
		// Negative draws are flipped, so for example -123456 becomes the room password "123456".
		int arc4random = new SecureRandom().nextInt();
		if(arc4random < 0) arc4random *= -1;
		String roomPassword = String.valueOf(arc4random);
		NsCollaboURLConnectionForCreateRoom request = new NsCollaboURLConnectionForCreateRoom(this);
		request.email = this.email;
		request.password = this.password;
		request.qwd = this.qwd;
		request.roomPassword = roomPassword;
		request.roomType = this.roomType;
		request.formalPresenterArray = this.formalPresenterArray;
		request.formalSpeakerArray = this.formalSpeakerArray;
		request.formalVisitorArray = this.formalVisitorArray;
		request.title = this.title;
		request.date = this.date;
		request.companyId = this.companyId;
		request.ownerId = this.ownerId;
		request.secureRoomPassword = this.secureRoomPassword;
		request.scoreEnable = this.scoreEnable;
		request.prevStartMode = this.prevStartMode;
		request.endMode = this.endMode;
		request.startDate = this.startDate;
		request.endDate = this.endDate;

		Map<String, Object> dic;
		try {
			dic = request.responseJsonFromRequest();
		} catch (Exception e) {
			cancel();
			// showCreateRoomErrorMessage decides the outcome: when it returns true the dialog is
			// dismissed on the UI thread; otherwise a generic failure alert is shown and the
			// dialog stays open.
			if (NsCollaboUtils.showCreateRoomErrorMessage(e)){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						viewController.m_isDoneProcessing = false;
						viewController.dismiss();
					}
				});

			} else {
				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.CreateRoom_Msg_Failed));
				viewController.m_isDoneProcessing = false;
			}
			return;
		}
		if (dic == null) {
			cancel();
			viewController.m_isDoneProcessing = false;
			return;
		}
		String roomID = (String)NsCollaboManager.GetValue(dic, "roomID");
		// The settings update is best effort: a failure shows an alert, but room creation carries
		// on.
		if (this.roomSettingList != null && this.roomSettingList.size() > 0) {
			NsCollaboURLConnectionForUpdateRoomSetting request2 = new NsCollaboURLConnectionForUpdateRoomSetting(this);
			request2.roomId = roomID;
			request2.email = this.email;
			request2.password = this.password;
			request2.qwd = this.qwd;
			request2.companyId = this.companyId;
			request2.roomSettingList = this.roomSettingList;
			try {
				request2.responseJsonFromRequest();
			} catch (Exception e) {
				CmLog.error(e);
				NsCollaboUtils.showAlertMessage(NsCollaboServiceUtil.messageWithException(e, R.string.UpdateRoomMode_Msg_Failed));
			}

		}

		// The dialog is dismissed before the document is opened, while the wait view stays up with
		// a new message.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				viewController.m_isDoneProcessing = false;
				viewController.dismiss();
			}
		});



		// The server flags a secure room with the string "1"; any other value, or none, means not
		// secure.
		boolean secureRoom = "1".equals((String)NsCollaboUtils.GetValue(dic, "secureRoom"));
		NsCollaboBasicSettings bs = new NsCollaboBasicSettings(roomID, roomPassword,
				userId, secureRoom,
				NsCollaboManager.getBoolValueWithRoomSettingList(roomSettingList, "allowToJoinNote", true),
				NsCollaboManager.getBoolValueWithRoomSettingList(roomSettingList, "allowToOpePage", false),
				NsCollaboManager.getBoolValueWithRoomSettingList(roomSettingList, "allowToEditOths", true),
				companyId
		);
		// The plain school type is used only when both modes are FREE; a FREE start with any other
		// end mode, or a null mode, gives forSchoolWithDeadline.
		if(this.prevStartMode == ScSchoolManager.DeadlineMode.FREE	&& this.endMode == ScSchoolManager.DeadlineMode.FREE){
			bs.shareType = "forSchool";
		} else {
			bs.shareType = "forSchoolWithDeadline";
		}
		if (ownerId != null && ownerId.length() > 0)
			bs.ownerDcUserId = ownerId;

		waitView.setMessage(R.string.ShareNote_Opening);
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		try {
			// Addresses of presenters, then speakers, then visitors, without duplicates.
			List<String> targetAdresses = new ArrayList<>();
			this.addAddressArray(targetAdresses, this.formalPresenterArray);
			this.addAddressArray(targetAdresses, this.formalSpeakerArray);
			this.addAddressArray(targetAdresses, this.formalVisitorArray);
			collaboManager.setDistributeCommandInfo(this.distributeCommand, targetAdresses.toArray(new String[targetAdresses.size()]), this.distributePackage, this.distributeClass);
			collaboManager.setSecureRoomPassword(this.secureRoomPassword);
			NsCollaboCommand.createAndEditCollaboFileWithBasicSettings(bs, this.title, this.deleteCurrentDoc, this.distributeSharedDriveId, this.distributeSharedDriveTags, this.groupList);
		} catch (Exception e) {
			cancel();
			// Distribution info set just above is cleared so it does not linger after a failed
			// open.
			collaboManager.clearDistributeCommandInfo();
			CmLog.error(e, "NsCollaboBgTaskForCreateRoom.taskExec");
			NsCollaboUtils.showAlertMessage(e.getLocalizedMessage(), new INsCollaboAction() {
				@Override
				public void action(boolean isCancelled) {
					// Runs after the user dismisses the alert; the current note is closed,
					// discarding changes, only when this flag is set.
					if (deleteCurrentDocEvenIfCancel){
						NsCollaboCommand.closeDocumentWithOriginalNoteDescard();
					}
				}
			});
		}
	}

	/**
	 * Appends each address whose entry type is mailUser, skipping null addresses and ones already
	 * present; for example two entries with the same address add it once.
	 */
	void addAddressArray(List<String> targetArray, List<Map<String,Object>> infoDicArray) {
		if (infoDicArray == null)
			return;
		for (Map<String, Object> infoDic : infoDicArray) {
			String type = (String)infoDic.get("type");
			if (type != null && type.equals("mailUser")) {
				String address = (String)infoDic.get("address");
				if (address != null && !targetArray.contains(address)) {
					targetArray.add(address);
				}
			}
		}
	}
}
