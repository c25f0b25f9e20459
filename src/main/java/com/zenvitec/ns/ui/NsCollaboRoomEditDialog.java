/*
 * Shows a collaboration room's title and optional open date, and lets the user change them only
 * when a role check allows it. The caller fills the public room id, title, date flag, date and
 * completion action before the dialog is created. onCreateDialog fills the controls, then uses the
 * cached m_canEdit result or starts an NsCollaboBgTaskForCheckRole. When the role allows editing,
 * changeEnabled shows the cancel button, turns the close button into Done and enables the inputs.
 * onDone validates the title and runs NsCollaboBgTaskForUpdateRoomTitleDate, whose callback
 * reports the result to m_completionAction, while tabButtonChanged opens a DateTimePickerDialog to
 * choose the date.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.INsShareViewCommandCompletionAction;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.task.NsCollaboBgTaskForCheckRole;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomTitleDate;
import com.zenvitec.ui.DateTimePickerDialog;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.Date;
import java.util.HashMap;

//------------------------------------------------------------------------------
public class NsCollaboRoomEditDialog extends UiDialog
{
	//--------------------------------------------------------------------------
	UiButtonHeader m_cancelBtn;
	UiButtonHeader m_closeBtn;
	UiEditText m_titleEdit;
	UiRadioGroup m_openDateGroup;
	UiRadioButton m_openDateNoDateBtn;
	UiRadioButton m_openDateHasDateBtn;

	public String m_roomId;
	public String m_title;
	public INsShareViewCommandCompletionAction m_completionAction;
	public boolean m_hasDate;
	public Date m_date;

	/**
	 * Holds the running role check; non-null means a check is in progress, so onCreateDialog does
	 * not start a second one.
	 */
	NsCollaboBgTaskForCheckRole m_checkRoleTask = null;
	/**
	 * Cached role result: null until the check finishes, then the task's hasPresenterRole value.
	 */
	Boolean m_canEdit = null;
	/**
	 * Title text kept by onSaveInstanceState and used once by the next onCreateDialog in place of
	 * m_title.
	 */
	String m_saveTitle = null;
	/**
	 * The open picker, or null; its dismiss listener clears this field, so at most one picker is
	 * open at a time.
	 */
	DateTimePickerDialog m_dateTimePicker = null;

	//--------------------------------------------------------------------------
	// Dialog

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.mDone = false;
		this.mCancel = true;
		this.mClose = true;
		this.mViewId = R.layout.dialog_collabo_room_edit;

		this.mTitleId = R.string.RoomEditDlg_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (savedInstanceState != null)
			return dialog;

		Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.m_cancelBtn = (UiButtonHeader) dialog.findViewById(R.id.dlg_left_button);
		this.m_closeBtn = (UiButtonHeader) dialog.findViewById(R.id.dlg_right_button);
		// The cancel button stays hidden until changeEnabled shows it, so without the edit role
		// only the close button is offered.
		this.m_cancelBtn.setVisibility(View.INVISIBLE);
		this.m_titleEdit = (UiEditText) dialog.findViewById(R.id.titleEdit);
		if (this.m_saveTitle != null) {
			this.m_titleEdit.setText(this.m_saveTitle);
			// Cleared after use, so a later creation shows m_title again.
			this.m_saveTitle = null;
		} else
			this.m_titleEdit.setText(this.m_title);

		this.m_openDateGroup = (UiRadioGroup) dialog.findViewById(R.id.openDateGroup);
		this.m_openDateNoDateBtn = (UiRadioButton) dialog.findViewById(R.id.openDateNoDateBtn);
		this.m_openDateHasDateBtn = (UiRadioButton) dialog.findViewById(R.id.openDateHasDateBtn);

		// setDate checks the matching radio button and shows the date under the has-date button.
		setDate(this.m_hasDate, this.m_date);

		// The group listener handles only the no-date choice; the has-date button has its own
		// click listener, which opens the picker.
		this.m_openDateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.openDateNoDateBtn)
					NsCollaboRoomEditDialog.this.tabButtonChanged(false);
			}
		});
		this.m_openDateHasDateBtn.setOnClickListener(new UiRadioButton.OnClickedListener() {
			@Override
			public void onClick(int id) {
				NsCollaboRoomEditDialog.this.tabButtonChanged(true);
			}
		});

		// Editable ?
		if (this.m_canEdit != null) {
			// When the cached result is false, the controls are left as they are and changeEnabled
			// is not called.
			if (this.m_canEdit.booleanValue()) {
				this.changeEnabled();
			}
		} else if (this.m_checkRoleTask == null) {
			this.m_checkRoleTask = new NsCollaboBgTaskForCheckRole(new INsCollaboAction() {
				@Override
				public void action(boolean isCancelled) {
					NsCollaboRoomEditDialog.this.m_canEdit = NsCollaboRoomEditDialog.this.m_checkRoleTask.hasPresenterRole;
					if (NsCollaboRoomEditDialog.this.m_canEdit.booleanValue()) {
						// The view changes go through safeRunOnUIThread, because views may only be
						// changed on the UI thread.
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							public void run() {
								NsCollaboRoomEditDialog.this.changeEnabled();
							}
						});
					}
					// Clearing the task marks the check as finished.
					NsCollaboRoomEditDialog.this.m_checkRoleTask = null;
				}
			});
			this.m_checkRoleTask.roomId = this.m_roomId;
			this.m_checkRoleTask.doInBackground();
		}

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Dismissing the picker also runs its dismiss listener, which clears m_dateTimePicker; the
		// title text is then kept for the next onCreateDialog.
		if (this.m_dateTimePicker != null)
			this.m_dateTimePicker.dismiss();

		this.m_saveTitle = this.m_titleEdit.getText().toString();

		super.onSaveInstanceState(outState);
	}

	//--------------------------------------------------------------------------
	// Private

	void changeEnabled()
	{
		this.m_cancelBtn.setVisibility(View.VISIBLE);

		// The close button becomes a Done button that runs onDone.
		this.m_closeBtn.setTitle(R.string.Button_Done_J);
		this.m_closeBtn.setImageResource(R.drawable.control_button_header_purple);
		this.m_closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NsCollaboRoomEditDialog.this.onDone(v);
			}
		});

		this.m_titleEdit.setEnabled(true);
		this.m_openDateNoDateBtn.setEnabled(true);
		this.m_openDateHasDateBtn.setEnabled(true);
	}

	//--------------------------------------------------------------------------
	// Events

	@Override
	public void onDone(View sender)
	{
		this.m_title = this.m_titleEdit.getText().toString();
		// An empty title is rejected before the validity check; both failures show a message and
		// return without starting the update.
		if (this.m_title == null || this.m_title.length() == 0) {
			CmUtils.confirmDialog(this.getActivity(), R.string.RoomEditDlg_Error_No_RoomTitle, 0, null);
			return;
		}

		// The title passes only when getValidTitleError returns null or an empty string; any other
		// text is shown as the error.
		String error = CabinetUtils.getValidTitleError(this.m_title, true);
		if (error != null && error.length() > 0) {
			CmUtils.confirmDialog(this.getActivity(), error, null, null);
			return;
		}

		// The callback reports success as !isCancelled; on cancel the result map stays null,
		// otherwise it holds "title" and "openDate", converted from m_date or from null when no
		// date is set.
		NsCollaboBgTaskForUpdateRoomTitleDate task = new NsCollaboBgTaskForUpdateRoomTitleDate(new INsCollaboAction() {
			@Override
			public void action(boolean isCancelled) {
				if (NsCollaboRoomEditDialog.this.m_completionAction != null) {
					HashMap<String, Object> result = null;
					if (!isCancelled) {
						long date = NsShareViewCommand.convertDateFromDate((NsCollaboRoomEditDialog.this.m_hasDate) ? NsCollaboRoomEditDialog.this.m_date : null);
						result = new HashMap<String, Object>();
						result.put("title", NsCollaboRoomEditDialog.this.m_title);
						result.put("openDate", Long.valueOf(date));
					}
					NsCollaboRoomEditDialog.this.m_completionAction.onCompleted(!isCancelled, result);
				}
			}
		});
		task.roomId = this.m_roomId;
		task.title = this.m_title;
		// The task gets a date only when m_hasDate is true; otherwise null is sent.
		task.date = null;
		if (this.m_hasDate)
			task.date = this.m_date;
		task.dialog = this;
		task.doInBackground();
	}

	@Override
	public void onCancel(View sender)
	{
		super.onCancel(sender);
	}

	void setDate(boolean hasDate, Date date)
	{
		this.m_hasDate = hasDate;
		// m_date changes only when hasDate is true, with seconds cleared; setDate(false, null)
		// keeps the last date, so reopening the picker starts from it.
		if (this.m_hasDate)
			this.m_date = NsShareViewCommand.clearSecondsDate(date);

		this.m_openDateGroup.setCurrentButton((this.m_hasDate) ? R.id.openDateHasDateBtn: R.id.openDateNoDateBtn);
		String subTitle = "";
		// The subtitle stays empty when no date is set or m_date is null.
		if (this.m_hasDate && this.m_date != null)
			subTitle = NsCollaboUtils.dateTimeString(this.m_date);
		this.m_openDateHasDateBtn.setSubTitle(subTitle);
	}

	private void tabButtonChanged(boolean hasDate)
	{
		if (hasDate) {
			// A picker that is already open is not opened a second time.
			if (this.m_dateTimePicker != null)
				return;

			// Selects the has-date choice at once with the current date; if the picker is
			// dismissed without a choice, the has-date state remains.
			this.setDate(true, this.m_date);
			// Years are limited to 1971 through 2037, and the picker starts at m_date.
			this.m_dateTimePicker = new DateTimePickerDialog(
					this.getActivity(),
					new DateTimePickerDialog.OnDateTimeSetListener() {
						public void onDateTimeSet(DatePicker datePickerView, TimePicker timePickerView,
												  int year, int month, int day, int hour, int min) {
							// The picked fields become a local date, which setDate stores with
							// seconds cleared.
							Date date = NsShareViewCommand.createLocalDateTime(year, month, day, hour, min);
							NsCollaboRoomEditDialog.this.setDate(true, date);
						}
					},
					1971, 2037,
					this.m_date,
					true
					);
			this.m_dateTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					NsCollaboRoomEditDialog.this.m_dateTimePicker = null;
				}
			});
			this.m_dateTimePicker.show();
		} else {
			this.setDate(false, null);
		}
	}
}
