/*
 * Shows and edits a collaboration room's permission switches, its scoring switch and its password,
 * then sends any changes to the server. All controls start disabled. changeEnabled unlocks them
 * when the dialog is not in change mode, or when a role check finds the user has the presenter
 * role. In change mode, onDone compares the switches with m_roomSettingList and starts setting and
 * room-info update tasks. Otherwise it only closes through the base class. Switch states survive
 * re-creation through fields written in onSaveInstanceState and read once in onCreateDialog.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskForCheckRole;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomSetting;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.List;
import java.util.Map;

public class NsCollaboCommandUseSettingDialog extends UiDialog {
	/**
	 * Supplies the initial switch values and is replaced by a rebuilt list in onDone when a switch
	 * differs from it; that list is then sent by the setting update task.
	 */
	public List<Object> m_roomSettingList;
	public String m_roomType;
	public String m_roomId;
	public String m_email;
	public String m_password;
	public String m_qwd;
	public String m_companyId;
	public List<Map<String,Object>> m_presenterArray;
	public List<Map<String,Object>> m_speakerArray;
	public List<Map<String,Object>> m_visitorArray;

	/**
	 * When true, editing waits on the role check and onDone sends updates; when false, onDone only
	 * closes the dialog.
	 */
	public boolean m_changeMode;
	
	/**
	 * Non-null only between onSaveInstanceState and the next onCreateDialog, which applies each
	 * value once and then nulls it so later creations read m_roomSettingList again.
	 */
	Boolean m_saveAllowToJoinNoteSwitchValue,
			m_saveAllowToOperationPageSwitchValue,
			m_saveAllowToEditOthersWritingsSwitchValue;
	
	UiButtonHeader m_cancelBtn;
	UiButtonHeader m_closeBtn;

	/**
	 * Non-null while a role check is pending, so re-creating the dialog does not start a second
	 * check.
	 */
	NsCollaboBgTaskForCheckRole m_checkRoleTask = null;
	/**
	 * Caches the role check result; null means no result yet, and a cached false keeps the
	 * controls locked without checking again.
	 */
	Boolean m_canEdit = null;

	/**
	 * Passed as the password dialog's hash when m_secureRoom is true; null is passed otherwise.
	 */
	static final String HASH_DUMMY = "PWDHASHDUMMY";
	public boolean m_secureRoom;
	public String m_secureRoomPassword = null;
	/**
	 * Set only by the password callback; it makes onDone send a room-info update carrying
	 * m_secureRoom and m_secureRoomPassword.
	 */
	boolean m_changeSecureRoom = false;
	
	public boolean m_scoreEnable = false;
	/**
	 * Captured from m_scoreEnable only while still null, so it keeps the value from the first
	 * creation across re-creations and lets onDone detect an off-to-on change.
	 */
	Boolean m_preScoreEnable = null;
	public Map<String,Object> m_preMode2ParamDic = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These base-class fields must be set before super.onCreateDialog, which builds the dialog
		// from them.
		mDone = false;
		mCancel = true;
		mClose = true;
		mViewId = R.layout.dialog_collabo_room_setting;
		mTitleId = R.string.CommandUseSettingDlg_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		m_cancelBtn = (UiButtonHeader)dialog.findViewById(R.id.dlg_left_button);
		m_closeBtn = (UiButtonHeader)dialog.findViewById(R.id.dlg_right_button);
		// The cancel button stays hidden until changeEnabled shows it, so a read-only dialog
		// offers only the close button.
		m_cancelBtn.setVisibility(View.INVISIBLE);
		
		final UiSwitch allowToJoinNoteSwitch = (UiSwitch) dialog.findViewById(R.id.allowToJoinNoteSwitch);
		allowToJoinNoteSwitch.setEnabled(false);
		m_allowToJoinNoteSwitch = allowToJoinNoteSwitch;
		if (m_saveAllowToJoinNoteSwitchValue != null) {
			allowToJoinNoteSwitch.setChecked(m_saveAllowToJoinNoteSwitchValue);
			m_saveAllowToJoinNoteSwitchValue = null;
		} else {
			// Defaults used when the key is absent: join note true, operate page false, edit
			// others' writings true. onDone compares against the same defaults.
			allowToJoinNoteSwitch.setChecked(NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToJoinNote", true));
		}

		final UiSwitch allowToOperationPageSwitch = (UiSwitch) dialog.findViewById(R.id.allowToOperationPageSwitch);
		allowToOperationPageSwitch.setEnabled(false);
		m_allowToOperationPageSwitch = allowToOperationPageSwitch;
		if (m_saveAllowToOperationPageSwitchValue != null) {
			allowToOperationPageSwitch.setChecked(m_saveAllowToOperationPageSwitchValue);
			m_saveAllowToOperationPageSwitchValue = null;
		} else {
			allowToOperationPageSwitch.setChecked(NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToOpePage", false));
		}

		final UiSwitch allowToEditOthersWritingsSwitch = (UiSwitch) dialog.findViewById(R.id.allowToEditOthersWritingsSwitch);
		allowToEditOthersWritingsSwitch.setEnabled(false);
		m_allowToEditOthersWritingsSwitch = allowToEditOthersWritingsSwitch;
		if (m_saveAllowToEditOthersWritingsSwitchValue != null) {
			allowToEditOthersWritingsSwitch.setChecked(m_saveAllowToEditOthersWritingsSwitchValue);
			m_saveAllowToEditOthersWritingsSwitchValue = null;
		} else {
			allowToEditOthersWritingsSwitch.setChecked(NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToEditOths", true));
		}
		
		// パスワード設定
		m_passwordBtn = (UiButton)dialog.findViewById(R.id.passwordBtn);
		m_passwordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePasswordSettingButtonTap();				
			}
		});

		// 採点機能を有効にする
        UiSwitch scoreSw = (UiSwitch) dialog.findViewById(R.id.scoreEnableSwitch);
        scoreSw.setEnabled(false);
        m_scoreEnableSwitch = scoreSw;
        m_scoreEnableSwitch.setChecked(m_scoreEnable);

        if (m_preScoreEnable == null) {
            m_preScoreEnable = m_scoreEnable;
        }
		
		// Outside change mode editing is unlocked at once; in change mode a cached role result
		// decides, and only when none exists is a new check started.
		if (!m_changeMode) {
			changeEnabled();
		} else if (m_canEdit != null) {
			if (m_canEdit)
				changeEnabled();
		} else if (m_checkRoleTask == null) {
			m_checkRoleTask = new NsCollaboBgTaskForCheckRole(new INsCollaboAction() {
				@Override
				public void action(boolean isCanceled) {
					// The result is cached before the UI thread runs changeEnabled, so a dialog
					// created later takes the m_canEdit branch.
					m_canEdit = m_checkRoleTask.hasPresenterRole;
					if (m_canEdit)
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								changeEnabled();
							}
						});
					m_checkRoleTask = null;
				}
			});
			m_checkRoleTask.roomId = m_roomId;
			m_checkRoleTask.doInBackground();
		}

		updatePasswordBtnLabel();

		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		m_saveAllowToJoinNoteSwitchValue = m_allowToJoinNoteSwitch.isChecked();
		m_saveAllowToOperationPageSwitchValue = m_allowToOperationPageSwitch.isChecked();
		m_saveAllowToEditOthersWritingsSwitchValue = m_allowToEditOthersWritingsSwitch.isChecked();
		// Keeps the scoring switch state in m_scoreEnable, which onCreateDialog uses to set the
		// switch after re-creation.
		m_scoreEnable = m_scoreEnableSwitch.isChecked();

		super.onSaveInstanceState(savedInstanceState);
	}
	
	void changeEnabled() {
		//ボタンの変更
		m_cancelBtn.setVisibility(View.VISIBLE);
		m_closeBtn.setTitle(R.string.Button_Done_J);
		m_closeBtn.setImageResource(R.drawable.control_button_header_purple);
		m_closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDone(view);
			}
		});
		m_allowToJoinNoteSwitch.setEnabled(true);
		m_allowToOperationPageSwitch.setEnabled(true);
		m_allowToEditOthersWritingsSwitch.setEnabled(true);
		// For an existing room whose scoring is already on, the switch stays disabled, so scoring
		// can be turned on here but not off.
		if (!m_changeMode ||
			!m_scoreEnable) {
			m_scoreEnableSwitch.setEnabled(true);
		}
	}
	
	@Override
	public void onDone(final View view) {
		// Holds the save logic so it can run at once or from the confirmation's Yes button; a
		// cancelled call does nothing.
		final INsCollaboAction action = new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				if (isCancelled) {
					return;
				}
		
				// 設定値が変更されたら、roomSettingListを作り直す
				boolean activeNoteAccess = m_allowToJoinNoteSwitch.isChecked();
				// Only keys whose switch differs from the list value are written, each time
				// replacing m_roomSettingList with the returned list.
				if (activeNoteAccess != NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToJoinNote", true)) {
					m_roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(m_roomSettingList, "allowToJoinNote", m_allowToJoinNoteSwitch.isChecked());
				}
				boolean allowToOpePage = m_allowToOperationPageSwitch.isChecked();
				if (allowToOpePage != NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToOpePage", false)) {
					m_roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(m_roomSettingList, "allowToOpePage", m_allowToOperationPageSwitch.isChecked());
				}
				boolean allowToEditOths = m_allowToEditOthersWritingsSwitch.isChecked();
				if (allowToEditOths != NsCollaboManager.getBoolValueWithRoomSettingList(m_roomSettingList, "allowToEditOths", true)) {
					m_roomSettingList = NsCollaboManager.setBoolValueRoomSettingList(m_roomSettingList, "allowToEditOths", m_allowToEditOthersWritingsSwitch.isChecked());
				}

				if (m_changeMode) {
					boolean scoreChanged = false;
					// True only for off-to-on. For example, m_preScoreEnable false and the switch
					// now on gives true, while on-to-on gives false.
					if (m_scoreEnable && (m_scoreEnable != m_preScoreEnable.booleanValue())) {
						scoreChanged = true;
					}
					
					// With no settings, no password change and no scoring change there is nothing
					// to send, so the dialog just closes.
					if ((m_roomSettingList == null || m_roomSettingList.size() == 0) && !m_changeSecureRoom && !scoreChanged) {
						NsCollaboCommandUseSettingDialog.super.onDone(view);
					} else {
							
						// ルーム設定の更新
						if (m_roomSettingList != null && m_roomSettingList.size() > 0) {
							NsCollaboBgTaskForUpdateRoomSetting task = new NsCollaboBgTaskForUpdateRoomSetting(null);
							task.roomId = m_roomId;
							task.roomSettingList = m_roomSettingList;
							task.dialog = NsCollaboCommandUseSettingDialog.this;
							// doCloseDialog is cleared when a room-info task follows this one.
							if (m_changeSecureRoom ||
								scoreChanged) {
								task.doCloseDialog = false;
							}
							task.doInBackground();
						}
						
						if (m_changeSecureRoom || scoreChanged) {
							// ルーム情報の更新
							NsCollaboBgTaskForUpdateRoomInfo task = new NsCollaboBgTaskForUpdateRoomInfo(null);
							task.roomId = m_roomId;
							task.email = m_email;
							task.password = m_password;
							task.qwd = m_qwd;
							task.dialog = NsCollaboCommandUseSettingDialog.this;
							task.roomType = m_roomType;
							task.formalPresenterArray = m_presenterArray;
							task.formalSpeakerArray = m_speakerArray;
							task.formalVisitorArray = m_visitorArray;
							task.companyId = m_companyId;
							// Secure-room fields are filled only after the password dialog
							// reported a change.
							if (m_changeSecureRoom) {
								task.updateSecureRoom = m_secureRoom;
								task.updateSecureRoomPassword = m_secureRoomPassword;
							}
							if (scoreChanged) {
								Map<String,Object> wkMode2ParamDic;
								if (m_preMode2ParamDic != null) {
									wkMode2ParamDic = m_preMode2ParamDic;
									// Reuses the existing parameter map and ORs 0x800c into its
									// validFlag, treating a missing flag as 0. For example, a flag
									// of 0x1 becomes 0x800d.
									wkMode2ParamDic.put("validFlag", CmUtils.toInt(NsCollaboUtils.GetValue(wkMode2ParamDic,"validFlag"),0) | 0x800c);
								} else {
									// Without an earlier map, a new one is built with scoring on
									// and both deadline modes FREE.
									wkMode2ParamDic = NsCollaboURLConnectionForCreateRoom.mode2ParamDicWithScoreEnable(true,
							    			ScSchoolManager.DeadlineMode.FREE,
							    			ScSchoolManager.DeadlineMode.FREE,
							    			null,
							    			null);
	
								}
								task.mode2ParamDic = wkMode2ParamDic;
							}
							task.doInBackground();
						}
					}
				} else {
					NsCollaboCommandUseSettingDialog.super.onDone(view);
				}
			}
		};

		// 採点機能有効にした時の処理
        m_scoreEnable = m_scoreEnableSwitch.isChecked();
		// The checks and the confirmation run only when scoring goes from off to on; every other
		// case saves straight away.
		if (m_scoreEnable && !m_preScoreEnable) {
			FragmentActivity a = UiCurrentActivityManager.getInstance().getCurrentActivity();
			NtEditorWindowController e = NtEditorWindowController.getInstance();
			if (e != null) {
				NtNoteController n = e.getMainSheet();
				// Returning here skips the save entirely and leaves this dialog open behind the
				// error message.
				if (n != null && n.personalModeType() == 1) {
					// 生徒は採点機能ONにできない
					CmUtils.confirmDialog(a, R.string.MMJNT_LSTR_MSG_ERR_SCORESETTING, 0, null);
					return;
				}
			}

			// 注意を表示する
			AlertDialog.Builder builder = CmUtils.createAlertDialog(NtEditorWindowController.getCurrentActivity());
			builder.setMessage(R.string.MMJNT_LSTR_SCORESETTING_MSG);
			builder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					action.action(false);
				}
			});
			// Cancel only dismisses the confirmation. Because setCancelable(false) blocks
			// back-press and outside taps, the user must answer Yes or Cancel.
			builder.setNegativeButton(R.string.Msg_CANCEL, null);
			builder.setCancelable(false);
			new UiAlertDialog(builder).show(a.getSupportFragmentManager(), "NsCollaboCommandUseSettingDialog.onDone");
		} else {
			// No confirmation is needed when scoring was not newly turned on.
			action.action(false);
		}
	}
		
	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	private void handlePasswordSettingButtonTap() {
		// コールバック
		NsCollaboPasswordSettingDialog.IChangePasswordAction changePasswordAction = new NsCollaboPasswordSettingDialog.IChangePasswordAction() {
			@Override
			public void action(String newPassword) {
				m_changeSecureRoom = true;
				// The password dialog reports removal as null, so a null password marks the room
				// as not secure.
				m_secureRoom = (newPassword != null);
				m_secureRoomPassword = newPassword;
				updatePasswordBtnLabel();
			}
		};

		// ダイアログの生成
		NsCollaboPasswordSettingDialog dialog = new NsCollaboPasswordSettingDialog();
		dialog.m_changePasswordAction = changePasswordAction;
		// The password dialog gets only whether a password exists, never the stored password.
		dialog.m_passwordHash = m_secureRoom ? HASH_DUMMY : null;

		dialog.show(getFragmentManager(), "NsCollaboPasswordSettingDialog");
	}

    /**
     * Needs m_passwordBtn, so it can only be called after onCreateDialog has assigned it.
     */
    public void updatePasswordBtnLabel() {
		int msgId = m_secureRoom ? R.string.DocumentSetting_Password_Exist : R.string.DocumentSetting_Password_None; 
		m_passwordBtn.setSubTitle(getString(msgId));
    }
    
    /**
     * These view references are assigned in onCreateDialog and stay null before it runs, so
     * onSaveInstanceState and changeEnabled depend on that order.
     */
    UiSwitch m_allowToJoinNoteSwitch;
    UiSwitch m_allowToOperationPageSwitch;
    UiSwitch m_allowToEditOthersWritingsSwitch;
    UiButton m_passwordBtn;
    UiSwitch m_scoreEnableSwitch;
}
