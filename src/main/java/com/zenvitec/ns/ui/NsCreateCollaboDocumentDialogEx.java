/*
 * Dialog for creating a class note. The caller fills the public fields (user, title, template,
 * actions). onCreateDialog binds the title field, switches and buttons and shows summaries on the
 * buttons. The member, deadline and password buttons open child dialogs whose results are written
 * back into this object's fields. On Done the class groups are turned into presenter and visitor
 * lists, and the switches into a list of only the non-default room settings, before
 * m_action.onComplete is called. m_isDoneProcessing then blocks further Done and Cancel presses
 * until the creation side clears it.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScDeadlineSettingDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboServiceConstants;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共有ノート（クラスノート）作成ダイアログ．
 *
 * タイトル、クラスの参加者、ルーム設定、採点、期限、パスワードを決めて「完了」で m_action を呼ぶ。
 * ルーム作成はアクション側（NsCollaboBgTaskForCreateRoom）が行い、終わったらこのダイアログを閉じる。
 * 処理中は m_isDoneProcessing が true で、もう一度「完了」を押しても何もしない。
 */
public class NsCreateCollaboDocumentDialogEx extends UiDialog {

	public interface IAction {
		public void onComplete(String room_type,
							   String title,
							   Date limitDate,
							   List<Map<String, Object>> formalPresenterArray,
							   List<Map<String, Object>> formalSpeakerArray,
							   List<Map<String, Object>> formalVisitorArray,
							   NtCommand distributeCommand,
							   List<Map<String, Object>> distributeSharedDrives,
							   List<Map<String, Object>> groupList,
							   List<Object> roomSettingList,
							   String distribute_package,
							   String distribute_class,
							   String ownerId,
							   boolean scoreEnable,
							   ScSchoolManager.DeadlineMode prevStartMode,
							   ScSchoolManager.DeadlineMode endMode,
							   Date startDate,
							   Date endDate);
	}

	/** @name 呼び出し側が設定する値 */
	///@{
	public String m_email;
	public String m_userId;
	public String m_nickName;
	public String m_title;
	public Map<String, Object> m_shareTemplateDic;
	public IAction m_action;
	public INsCollaboAction m_cancelAction;
	///@}

	/** @name 参加者設定ダイアログなどから書き戻される値 */
	///@{
	public String m_roomType = NsCollaboServiceConstants.VALUE_ROOMTYPE_FORMAL;
	/**
	 * Group dictionaries, each with a "user-list". They are shared by reference with the member
	 * settings dialog, which can change them in place.
	 */
	public List<Map<String, Object>> m_groupList;
	public String m_className;
	public String m_secureRoomPassword = null;
	///@}

	/** ルーム作成の処理中なら true（作成タスクが false に戻す） */
	public boolean m_isDoneProcessing = false;

	/**
	 * Target drives collected through addDistributeSharedDriveData. If empty, onDone adds a single
	 * empty map before handing the list on.
	 */
	List<Map<String, Object>> m_distributeSharedDrives = new ArrayList<Map<String, Object>>();

	boolean m_scoreEnable = false;
	ScSchoolManager.DeadlineMode m_prevStartMode = ScSchoolManager.DeadlineMode.FREE;
	ScSchoolManager.DeadlineMode m_endMode = ScSchoolManager.DeadlineMode.FREE;
	Date m_startDate = null;
	Date m_endDate = null;

	/**
	 * Null until onSaveInstanceState copies the switch state; while null, onCreateDialog uses the
	 * defaults true, false and true.
	 */
	Boolean m_allowToJoinNote = null;
	Boolean m_allowToOperationPage = null;
	Boolean m_allowToEditOthersWritings = null;

	UiEditText m_titleEdit;
	UiButton m_memberBtn;
	UiButton m_deadlineBtn;
	UiButton m_passwordBtn;
	UiSwitch m_scoreEnableSwitch;
	UiSwitch m_allowToJoinNoteSwitch;
	UiSwitch m_allowToOperationPageSwitch;
	UiSwitch m_allowToEditOthersWritingsSwitch;

	public NsCreateCollaboDocumentDialogEx() {
		this(null);
	}

	/**
	 * @param initClassDic 初期のクラス（"className" と "groupDicList"）．null なら空のクラス
	 */
	public NsCreateCollaboDocumentDialogEx(Map<String, Object> initClassDic) {
		// Without a class dictionary a fresh one from ScSchoolUtils is used, and a missing
		// "groupDicList" is also replaced, so m_groupList is never null after construction.
		if (initClassDic == null) {
			initClassDic = ScSchoolUtils.createInitClassDic();
		}
		m_className = NsCollaboUtils.GetStringValue(initClassDic, "className");
		m_groupList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(initClassDic, "groupDicList");
		if (m_groupList == null) {
			m_groupList = ScSchoolUtils.createInitGroupList();
		}
	}

	/**
	 * 作ったノートを配布する共有ドライブを追加します（"driveId" と "tagList"）．同じドライブは一度だけ。
	 */
	public void addDistributeSharedDriveData(Map<String, Object> sharedDriveDic) {
		if (sharedDriveDic == null) {
			return;
		}
		// Duplicates are found by comparing driveId with equals. A map with no driveId is never
		// treated as a duplicate; for example, adding two maps without "driveId" keeps both.
		Object driveId = sharedDriveDic.get("driveId");
		for (Map<String, Object> dic : m_distributeSharedDrives) {
			if (driveId != null && driveId.equals(dic.get("driveId"))) {
				return;
			}
		}
		m_distributeSharedDrives.add(sharedDriveDic);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setModal(true);
		mDone = true;
		mCancel = true;
		mViewId = R.layout.dialog_collabo_create_document;
		mTitleId = R.string.CreateShareNoteDlg_Title;

		// The superclass builds the dialog from the layout and title IDs set just above, so they
		// must be assigned before this call.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// On recreation from saved state the dialog is returned here without binding views or
		// listeners, so the widget fields keep whatever values they had before.
		if (savedInstanceState != null) {
			return dialog;
		}
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A template's "roomType" overrides the default formal type only when present; otherwise
		// the existing m_roomType is kept.
		if (m_shareTemplateDic != null) {
			String roomType = NsCollaboUtils.GetStringValue(m_shareTemplateDic, "roomType");
			if (roomType != null) {
				m_roomType = roomType;
			}
		}

		m_titleEdit = (UiEditText) dialog.findViewById(R.id.titleEdit);
		m_titleEdit.setText(m_title != null ? m_title : "");

		m_memberBtn = (UiButton) dialog.findViewById(R.id.memberBtn);
		m_memberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleMemberButtonTap();
			}
		});

		m_allowToJoinNoteSwitch = (UiSwitch) dialog.findViewById(R.id.allowToJoinNoteSwitch);
		m_allowToJoinNoteSwitch.setChecked(m_allowToJoinNote != null ? m_allowToJoinNote : true);
		m_allowToOperationPageSwitch = (UiSwitch) dialog.findViewById(R.id.allowToOperationPageSwitch);
		m_allowToOperationPageSwitch.setChecked(m_allowToOperationPage != null ? m_allowToOperationPage : false);
		m_allowToEditOthersWritingsSwitch = (UiSwitch) dialog.findViewById(R.id.allowToEditOthersWritingsSwitch);
		m_allowToEditOthersWritingsSwitch.setChecked(m_allowToEditOthersWritings != null ? m_allowToEditOthersWritings : true);

		m_scoreEnableSwitch = (UiSwitch) dialog.findViewById(R.id.scoreEnableSwitch);
		m_scoreEnableSwitch.setChecked(m_scoreEnable);

		m_deadlineBtn = (UiButton) dialog.findViewById(R.id.deadlineBtn);
		m_deadlineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDeadlineButtonTap();
			}
		});

		m_passwordBtn = (UiButton) dialog.findViewById(R.id.passwordBtn);
		m_passwordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePasswordButtonTap();
			}
		});

		updateLabels();
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 参加者設定ダイアログから戻ったときにクラス名を反映する
		if (m_memberBtn != null) {
			// m_memberBtn is null until the views are bound, so this check keeps updateLabels from
			// running before onCreateDialog has set up the buttons.
			updateLabels();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies the widget state into fields so that a rebuilt view can restore the title,
		// scoring and room switches.
		if (m_titleEdit != null) {
			m_title = m_titleEdit.getText().toString();
			m_scoreEnable = m_scoreEnableSwitch.isChecked();
			m_allowToJoinNote = m_allowToJoinNoteSwitch.isChecked();
			m_allowToOperationPage = m_allowToOperationPageSwitch.isChecked();
			m_allowToEditOthersWritings = m_allowToEditOthersWritingsSwitch.isChecked();
		}
		super.onSaveInstanceState(outState);
	}

	void updateLabels() {
		// A non-empty class name takes priority. Otherwise the button shows the participant count;
		// for example, groups with 3 and 2 users show "5".
		m_memberBtn.setSubTitle((m_className != null && m_className.length() > 0)
				? m_className
				: String.format("%d", countMembers()));
		m_deadlineBtn.setSubTitle(deadlineLabel());
		m_passwordBtn.setSubTitle(getString((m_secureRoomPassword != null)
				? R.string.DocumentSetting_Password_Exist
				: R.string.DocumentSetting_Password_None));
	}

	int countMembers() {
		int count = 0;
		// Entries whose "user-list" is missing or not a List add nothing, so a null group list
		// gives 0.
		if (m_groupList != null) {
			for (Map<String, Object> groupDic : m_groupList) {
				Object list = NsCollaboUtils.GetValue(groupDic, "user-list");
				if (list instanceof List) {
					count += ((List<?>) list).size();
				}
			}
		}
		return count;
	}

	String deadlineLabel() {
		// Shows "-" only when both dates are null. If just one is set, both are still passed to
		// the formatter.
		if (m_startDate == null && m_endDate == null) {
			return "-";
		}
		return String.format("%s - %s",
				NsCollaboUtils.dateTimeStringWithoutWeek(m_startDate),
				NsCollaboUtils.dateTimeStringWithoutWeek(m_endDate));
	}

	/** @name ボタン */
	///@{

	void handleMemberButtonTap() {
		// Passes null as the user ID, while onDone passes m_userId, so the lists prepared here may
		// differ from the ones sent on Done.
		Map<String, Object> memberDic = ScSchoolUtils.getMemberDicListFromGroupList(m_groupList, null);

		NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
		// The settings dialog gets a reference to this dialog and the shared m_groupList. Its
		// changes reach this dialog through those references, and onResume refreshes the labels
		// afterwards.
		dlg.m_createCollaboDlg = this;
		dlg.m_roomType = m_roomType;
		dlg.m_presenterArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "teacher");
		// The speaker list always starts empty, and onDone likewise sends an empty speaker list.
		dlg.m_speakerArray = new ArrayList<Map<String, Object>>();
		dlg.m_visitorArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "member");
		dlg.m_ownerUserId = m_userId;
		dlg.m_ownerNickName = m_nickName;
		dlg.m_myUserId = m_userId;
		dlg.m_myAddress = m_email;
		dlg.m_groupList = m_groupList;
		dlg.m_prevClassName = m_className;
		dlg.safeShow("NsCollaboMemberSettingsDialog");
	}

	void handleDeadlineButtonTap() {
		final ScDeadlineSettingDialog dlg = new ScDeadlineSettingDialog();
		dlg.m_changeMode = false;
		dlg.m_prevStartMode = m_prevStartMode;
		dlg.m_endMode = m_endMode;
		dlg.m_startDate = m_startDate;
		dlg.m_endDate = m_endDate;
		dlg.setCentering(true);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				// Cancelling the deadline dialog keeps the previous modes and dates. Only Done
				// copies all four values back and refreshes the button label.
				if (!done) {
					return;
				}
				m_prevStartMode = dlg.m_prevStartMode;
				m_endMode = dlg.m_endMode;
				m_startDate = dlg.m_startDate;
				m_endDate = dlg.m_endDate;
				if (m_deadlineBtn != null) {
					m_deadlineBtn.setSubTitle(deadlineLabel());
				}
			}
		});
		dlg.show(getFragmentManager(), "ScDeadlineSettingForCreate");
	}

	void handlePasswordButtonTap() {
		NsCollaboPasswordSettingDialog dialog = new NsCollaboPasswordSettingDialog();
		dialog.m_changePasswordAction = new NsCollaboPasswordSettingDialog.IChangePasswordAction() {
			@Override
			public void action(String password) {
				// The password is stored as given; any non-null value makes the button show the
				// "exists" label.
				m_secureRoomPassword = password;
				if (m_passwordBtn != null) {
					updateLabels();
				}
			}
		};
		dialog.show(getFragmentManager(), "NsCollaboPasswordSettingDialog");
	}

	@Override
	public void onDone(View view) {
		// Ignores repeated Done presses while creation is running, so onComplete is not called
		// twice for the same room.
		if (m_isDoneProcessing) {
			return;
		}
		// The title is trimmed, so input made only of spaces counts as empty and shows the
		// no-title alert without closing the dialog.
		String title = m_titleEdit.getText().toString().trim();
		if (title.length() == 0) {
			NsCollaboUtils.showAlertMessage(R.string.RoomEditDlg_Error_No_RoomTitle);
			return;
		}
		// With no action set, the dialog just closes through the superclass, and no room data is
		// built.
		if (m_action == null) {
			super.onDone(view);
			return;
		}

		// 参加者: 先生のグループは板書権限、それ以外は聴講者
		Map<String, Object> memberDic = ScSchoolUtils.getMemberDicListFromGroupList(m_groupList, m_userId);
		List<Map<String, Object>> presenterArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "teacher");
		List<Map<String, Object>> visitorArray = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "member");

		// ルーム設定: 既定値と違うものだけ送る
		List<Object> roomSettingList = null;
		if (!m_allowToJoinNoteSwitch.isChecked()) {
			roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(roomSettingList, "allowToJoinNote", false);
		}
		if (m_allowToOperationPageSwitch.isChecked()) {
			roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(roomSettingList, "allowToOpePage", true);
		}
		if (!m_allowToEditOthersWritingsSwitch.isChecked()) {
			roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(roomSettingList, "allowToEditOths", false);
		}

		m_scoreEnable = m_scoreEnableSwitch.isChecked();
		// Set before calling the action, so Done and Cancel are blocked from here until the
		// creation side resets the flag.
		m_isDoneProcessing = true;
		// 個人ドライブのノート: 配布先は driveId なし（ルーム作成タスクが個人ドライブとして扱う）
		if (m_distributeSharedDrives.isEmpty()) {
			m_distributeSharedDrives.add(new HashMap<String, Object>());
		}

		// Limit date, distribute command, package, class and owner ID are always passed as null,
		// and speakers as an empty list. The deadline travels only in the mode and date arguments
		// at the end.
		m_action.onComplete(m_roomType,
				title,
				null,
				presenterArray,
				new ArrayList<Map<String, Object>>(),
				visitorArray,
				null,
				m_distributeSharedDrives,
				m_groupList,
				roomSettingList,
				null,
				null,
				null,
				m_scoreEnable,
				m_prevStartMode,
				m_endMode,
				m_startDate,
				m_endDate);
	}

	@Override
	public void onCancel(View view) {
		// Cancel is ignored while creation runs, so the dialog cannot close under the running
		// task.
		if (m_isDoneProcessing) {
			return;
		}
		super.onCancel(view);
		// The cancel action runs after the dialog has been dismissed and always receives true.
		if (m_cancelAction != null) {
			m_cancelAction.action(true);
		}
	}
	///@}
}
