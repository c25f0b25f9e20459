/*
 * Shows a modal list of users with checkboxes and hands the chosen entries to a callback when Done
 * is tapped. userDicList is read only while the dialog is created, where it is copied into
 * UserListAdapter and the select-all and clear-all buttons are wired. Row taps, select-all and
 * clear-all all edit selectedUserDicList, which is the one shared selection state. After each edit
 * they recompute whether Done is shown and whether each select button is enabled. Selection is
 * matched by the userId entry, except that row checkboxes are drawn from list membership of the
 * whole map.
 */
package com.zenvitec.ex.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScUserSelectDialog extends UiDialog {

	/**
	 * Called from onDone with the selection; when it is null, Done only dismisses.
	 */
	public IScUserSelectDialogAfterAction afterAction;
	/**
	 * Read only by updateDispUserDicList during onCreateDialog, so it must be set before the
	 * dialog is created; a null list leaves the adapter as it was.
	 */
	public ArrayList<Map<String,Object>> userDicList;
	/**
	 * Holds the same map objects that are in the adapter, so Map equality and userId matching both
	 * find them.
	 */
	public ArrayList<Map<String,Object>> selectedUserDicList = new ArrayList<Map<String,Object>>();

	public static final String SC_DICKEY_USER_USERID = "userId";
	public static final String SC_DICKEY_USER_NICKNAME = "nickname";
	public static final String SC_DICKEY_USER_ISTEACHER = "isTeacher";
	/**
	 * Read only for the group label in each row; selection never looks at it.
	 */
	public static final String SC_DICKEY_GROUP_NAME = "group";

	ArrayAdapter<Map<String,Object>> m_listAdapter;
	
	View m_doneBtn;
	
	View m_indicator;
	UiButton m_selectAllBtn;
	UiButton m_selectAllClearBtn;	

	protected Dialog createDialog(final Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		this.setModal(true);
		
		mViewId = R.layout.dialog_school_user_select;

		mTitleId = R.string.DcUserSelectDlg_Title;

		final Dialog dialog = createDialog(savedInstanceState);
		// When restoring from saved state the dialog is returned without binding the list, the
		// buttons or the selection state.
		if (savedInstanceState != null) return dialog;

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		m_doneBtn = dialog.findViewById(R.id.dlg_right_button);
				
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		// The adapter is built once and kept across dialog recreations, so its rows persist until
		// updateDispUserDicList replaces them.
		if (m_listAdapter == null) {
			m_listAdapter = new UserListAdapter(this.getActivity());
		}
		listView.setAdapter(m_listAdapter);

		m_indicator = dialog.findViewById(R.id.indicator);
		m_selectAllBtn =  (UiButton) dialog.findViewById(R.id.selectAllBtn);
		m_selectAllBtn .setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSelectAllButtonTap();
			}
		});
		m_selectAllClearBtn =   (UiButton) dialog.findViewById(R.id.selectAllClearBtn);
		m_selectAllClearBtn .setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSelectAllClearButtonTap();
			}
		});
	
		// Fills the adapter and then sets the select buttons from it; Done is shown only if a
		// selection was passed in beforehand.
		updateUserList();
		updateDoneBtnVisible();

		return dialog;
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Builds a user map with the three keys rows read, as an anonymous HashMap subclass; no group
	 * entry is set.
	 */
	Map<String, Object> createUserDic(final String userId, final String nickName, final boolean isTeacher) {
		return new HashMap<String, Object>() {{
			put(SC_DICKEY_USER_USERID, userId);
			put(SC_DICKEY_USER_NICKNAME, nickName);
			put(SC_DICKEY_USER_ISTEACHER, isTeacher);
		}};
	}

	/**
	 * Rebuilds the selected-id set on every call, which costs one pass over the selection.
	 */
	boolean isSelectedUserDic(final Map<String,Object> userDic) {
		HashSet<String> selectedUserIds = getSelectedUserIds();
		return isSelectedUserDic(selectedUserIds, userDic);
	}
		
	/**
	 * Entries without a userId are left out, so they never count as selected.
	 */
	HashSet<String> getSelectedUserIds() {
		HashSet<String> ret = new HashSet<String>();
		for (Map<String,Object> userDic :selectedUserDicList) {
			final String userId = (String)userDic.get(SC_DICKEY_USER_USERID);
			if (userId != null) ret.add(userId);
		}
		return ret;
	}
	
	boolean isSelectedUserDic(final HashSet<String> selectedUserIds, final Map<String,Object> userDic) {
		final String targetUserId = (String)userDic.get(SC_DICKEY_USER_USERID);
		return isSelectedUserId(selectedUserIds, targetUserId);
	}

	/**
	 * A null id is never selected, whatever the set holds.
	 */
	boolean isSelectedUserId(final HashSet<String> selectedUserIds, final String userId) {
		if (userId != null) return selectedUserIds.contains(userId);
		else return false;
	}
		
	void updateUserList() {
		updateDispUserDicList();
	}

	/**
	 * Clears and refills the adapter from userDicList; the select buttons are recomputed even when
	 * the list is null.
	 */
	void updateDispUserDicList() {
		if (userDicList != null) {
			m_listAdapter.clear();
			for (final Map<String,Object> userDic : userDicList) {
				m_listAdapter.add(userDic);
			}
			m_listAdapter.notifyDataSetChanged();
		}
		updateSelectButtonEnable();
	}
		
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout while nothing is selected.
	 */
	void updateDoneBtnVisible() {
		m_doneBtn.setVisibility(selectedUserDicList.size() == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Enables select-all only if some row is unselected and clear-all only if some row is
	 * selected; with three rows and one selected both are enabled, with an empty list both are
	 * disabled.
	 */
	void updateSelectButtonEnable() {
		HashSet<String> selectedUserIds = getSelectedUserIds();

		boolean isExisitUnselected = false;
		boolean isExistSelected = false;

		int count = m_listAdapter.getCount();
		for (int i=0; i<count; i++) {
			Map<String,Object> userItem = m_listAdapter.getItem(i);
			final String targetUserId = (String)userItem.get(SC_DICKEY_USER_USERID);
			if (isSelectedUserId(selectedUserIds, targetUserId)) isExistSelected = true;
			else isExisitUnselected = true;
			
			// Once both kinds are seen, further rows cannot change the result.
			if (isExistSelected && isExisitUnselected) break;
		}		
		m_selectAllBtn.setEnabled(isExisitUnselected);
		m_selectAllClearBtn.setEnabled(isExistSelected);
    }
	
	void handleSelectAllButtonTap() {
		selectAllButtonTapInner(true);
	}

	void handleSelectAllClearButtonTap() {
		selectAllButtonTapInner(false);
	}

	/**
	 * Adds every adapter row not yet selected (bSelect true) or removes every selected row
	 * (false), matching by userId. The id set is updated as rows are handled, so a later row with
	 * an already-seen id is skipped. Example: rows A, B, C with B selected; select-all appends A
	 * then C, giving B, A, C.
	 */
	void selectAllButtonTapInner(boolean bSelect) {
		HashSet<String> selectedUserIds = getSelectedUserIds();

		boolean isModify = false;

		int count = m_listAdapter.getCount();
		for (int i=0; i<count; i++) {
			Map<String,Object> userItem = m_listAdapter.getItem(i);
			final String targetUserId = (String)userItem.get(SC_DICKEY_USER_USERID);
			
			if (bSelect) {
				if (isSelectedUserId(selectedUserIds, targetUserId)) continue;
				selectedUserDicList.add(userItem);
				selectedUserIds.add(targetUserId);
				
			} else {
				if (isSelectedUserId(selectedUserIds, targetUserId) == false) continue;
				// Removal uses Map equality, so it takes out the first selected entry equal to
				// this row.
				selectedUserDicList.remove(userItem);
				selectedUserIds.remove(targetUserId);
			}
			isModify = true;
		}

		// A redraw is needed only after a change, so the row checkboxes follow the new selection.
		if (isModify) {
			m_listAdapter.notifyDataSetChanged();
		}
		updateDoneBtnVisible();
		updateSelectButtonEnable();
    }

	@Override
	public void onDone(View view) {
		// The live selection list is passed, not a copy, so the callback sees the same object the
		// dialog edits.
		dismiss();
		if (afterAction != null) {
			afterAction.action(selectedUserDicList);
		}
	}
	
	/**
	 * Draws each user row and turns a tap anywhere on it into a selection toggle.
	 */
	class UserListAdapter extends ArrayAdapter<Map<String,Object>> {

		private LayoutInflater m_layoutInflater;
		
		public UserListAdapter(final Context context) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the default row view.
			super(context, 0);
			m_layoutInflater =
	                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        @Override
        public View getView(final int pos, final View view, ViewGroup parent) {
            
            // A recycled row is reused as is; every field below is set again so nothing from its
            // previous item remains.
            View convertView = view;
            if (convertView == null) {
            	convertView = m_layoutInflater.inflate(R.layout.dialog_school_user_select_listitem, null);
            }
            final Map<String,Object> itemData = getItem(pos);
            
            final TextView nameLabel = (TextView) convertView.findViewById(R.id.labelText);
            nameLabel.setText((String)itemData.get(SC_DICKEY_USER_NICKNAME));
            nameLabel.setClickable(false);
            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The check state comes from list membership by Map equality, not from the userId
            // comparison used elsewhere.
            checkBox.setChecked(selectedUserDicList.contains(itemData));
            // Label and checkbox are made non-clickable so that taps reach the row's own listener.
            checkBox.setClickable(false);
            

        	ImageView schoolUserImage = (ImageView) convertView.findViewById(R.id.schoolUserImage);
            schoolUserImage.setVisibility(View.VISIBLE);
            // The cast unboxes, so every item must carry a Boolean isTeacher entry.
            if ((Boolean)itemData.get(SC_DICKEY_USER_ISTEACHER)) {
            	schoolUserImage.setImageResource(R.drawable.school_user_teacher);
            } else {
            	schoolUserImage.setImageResource(R.drawable.school_user_student);
            }

            TextView groupLabel = (TextView) convertView.findViewById(R.id.groupNameLabel);
            String groupName =  (String)itemData.get(SC_DICKEY_GROUP_NAME);
            groupLabel.setText(groupName);
            
             
            convertView.setClickable(true);
            // The listener is replaced on each bind because a recycled row may now show another
            // item.
            convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View nullView) {
					selectChange(checkBox, itemData);
				}
			});
			 
            return convertView;
        }
		
        /**
         * Toggles by userId: a selected item is removed by Map equality and unchecked, any other
         * is appended and checked, then Done and the select buttons are refreshed.
         */
        void selectChange(final CheckBox checkBox, final Map<String,Object> itemData) {
			if (isSelectedUserDic(itemData)) {
				selectedUserDicList.remove(itemData);
				checkBox.setChecked(false);
			} else {
				selectedUserDicList.add(itemData);
				checkBox.setChecked(true);
			}
			updateDoneBtnVisible();
			updateSelectButtonEnable();
        }
        
	}
}
