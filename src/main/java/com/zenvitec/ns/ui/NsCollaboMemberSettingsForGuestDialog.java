/*
 * Lets a guest pick a room type and writes each choice straight into the calling member-settings
 * dialog, so m_memberSettingsDlg must be set before this dialog is created. Cancelling asks that
 * dialog to refresh its guest button label.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

@SuppressWarnings({"unused","unchecked"})
public class NsCollaboMemberSettingsForGuestDialog extends UiDialog
{
	// 呼び出し元のメンバー設定ダイアログ
	public NsCollaboMemberSettingsDialog m_memberSettingsDlg;

	/**
	 * 画面設定
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// 外側の画面をdisableにする
		setModal(true);

		// 各種定数設定
		mViewId = R.layout.dialog_collabo_member_settings_for_guest;
		mTitleId = R.string.RoomTypeSelectDlg_Title;

		mDone = false;
		mCancel = false;
		mBack = true;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		// A dialog rebuilt from saved state is returned without the listener or the initial
		// selection.
		if(savedInstanceState != null)
			return dlg;

		// ルーム種類の変更
		UiRadioGroup checkBoxRadio = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_roomType);
		checkBoxRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				m_memberSettingsDlg.m_roomType = getRoomType(checkedId);
			}
		});

		// 現在のルーム種類のボタンを選択する
		checkBoxRadio.setCurrentButton(getButtonId(m_memberSettingsDlg.m_roomType));

		return dlg;

	}

	// Maps a room type to its button; any value other than formal or limited selects casual.
	int getButtonId(String ROOM_TYPE)
	{
		if(ROOM_TYPE.equals("formal"))
			return R.id.roomType_formal;
		else if(ROOM_TYPE.equals("limited"))
			return R.id.roomType_limited;
		else
			return R.id.roomType_casual;
	}

	/**
	 * ダイアログをキャンセル
	 */
	@Override
	public void onCancel(final View view)
	{
		m_memberSettingsDlg.updateGuestBtnLabel();
		super.onCancel(view);
	}

	// Reverse of getButtonId; an unknown id also yields casual, matching that method's fallback.
	String getRoomType(int btnId)
	{
		String ROOM_TYPE;
		switch(btnId)
		{
		case R.id.roomType_formal:
			ROOM_TYPE = "formal";
			break;
		case R.id.roomType_limited:
			ROOM_TYPE = "limited";
			break;
		case R.id.roomType_casual:
		default:
			ROOM_TYPE = "casual";
			break;
		}

		return ROOM_TYPE;
	}
}
