/*
 * Shows the mail addresses of one history group as a list: the group title row first, then
 * addresses not yet added, then those already added. buildAdapter reads the group map's
 * "usermgr_grouptitle" and "usermgr_addresslist" entries and marks each address against the
 * already-added list without regard to case. The OK action returns the checked, not-yet-added
 * addresses to the callback. The add-all action returns every not-yet-added address, or shows a
 * message when there is none. The no-argument constructor and getInstance share a static instance
 * field, which onDismiss clears.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserGroupDialog extends UiDialog implements IUserManagementItemCallBack {
	
	static private UserGroupDialog _instance=null;
	UserGroupDialog	_dialog;
	UserManagementListAdapter _adapter;
	IUserManagementCallBack m_callback;
	ArrayList<String> m_alreadyList;
	Map<String, Object>	m_mapGroup;

	static public UserGroupDialog getInstance() {
		if( _instance == null ) {
			_instance = new UserGroupDialog();
		}
		return _instance;
	}
	
	public UserGroupDialog() {
		super();
		UserGroupDialog._instance = this;
	}

	/**
	 * The group map is read for a title string under "usermgr_grouptitle" and a list of strings
	 * under "usermgr_addresslist"; alreadyList holds the addresses already added.
	 */
	public UserGroupDialog(IUserManagementCallBack callBack, ArrayList<String> alreadyList, Map<String, Object> group ) {
		super();
		this.mTitleId = R.string.UserManagement_Insert_History_Title;
		this.m_callback = callBack;
		this.m_alreadyList = alreadyList;
		this.m_mapGroup = group;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
    	UserGroupDialog._instance = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mViewId = R.layout.dialog_usergroup;
		_dialog = this;
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// On recreation from saved state the list is not bound here, and onSaveInstanceState adds
		// nothing of its own to the bundle.
		if (savedInstanceState != null) {
			return dialog;
		}
		
		ListView list = (ListView)dialog.findViewById(R.id.addressList);
		list.setDividerHeight(1);
		// The first creation fills the adapter from the group map; later creations pass the
		// previous adapter to the new one instead of rebuilding.
		if(_adapter == null) {
			this._adapter = new UserManagementListAdapter(getActivity(), this, null);
			buildAdapter();
		}
		else {
			this._adapter = new UserManagementListAdapter(getActivity(), this, this._adapter);
		}
		list.setAdapter(_adapter);
		return dialog;
	}

	private void buildAdapter() {
		UserManagementListAdapter adapter = this._adapter;
		if(adapter == null) {
			return;
		}
		// Clearing first makes a repeated call replace the rows rather than append; with no group
		// map the list stays empty.
		adapter.clear();
		if(m_mapGroup == null) {
			return;
		}
		String title = (String)m_mapGroup.get("usermgr_grouptitle");
		
		UserManagementItem titleItem = new UserManagementItem();
		titleItem.initAsTitle(title, UserManagementItem.TitleType.GROUP);
		_adapter.add(titleItem);
		
		ArrayList<UserManagementItem> normalAddressList = new ArrayList<UserManagementItem>();
		ArrayList<UserManagementItem> alreadyAddressList = new ArrayList<UserManagementItem>();

		List<String> list = (List<String>) m_mapGroup.get("usermgr_addresslist");
		for( String mail : list ) {
			boolean isAlready = UserManagementDialog.containsIgnoreCase(this.m_alreadyList, mail);
			
			UserManagementItem item = new UserManagementItem();
			item.initAsAddress(mail, isAlready);
			
			// Example: alreadyList ["A@x"] and group addresses ["b@x", "a@x"] give the rows title,
			// b@x, a@x, with a@x marked as already added.
			if( isAlready ) {
				alreadyAddressList.add(item);
			}
			else {
				normalAddressList.add(item);
			}
		}
		_adapter.addAll (normalAddressList);
		_adapter.addAll (alreadyAddressList);
	}
	
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

    }
	
	// OKボタン.
	@Override
	public void onDone(View view) {
		// Walks every row; isCheckedAddress drops the title row and already-added rows, so only
		// checked new addresses are returned, with a null invite message.
		ArrayList<String> resultList = new ArrayList<String>();
		
		int count = _adapter.getCount();
		for( int ii = 0; ii < count; ii++ ){
			UserManagementItem item = _adapter.getItem(ii);
			if( item.isCheckedAddress() ) {
				resultList.add(item._name);
			}
		}

		m_callback.OnDone_UserManagementCallBack(resultList, null);
		super.onDone(view);
	}

	// 全て追加.
	@Override
	public void OnManagementItemAddAll() {
		ArrayList<String> resultList = new ArrayList<String>();

		int count = _adapter.getCount();
		for( int ii = 0; ii < count; ii++ ){
			UserManagementItem item = _adapter.getItem(ii);
			if( item._type == UserManagementItem.Type.ADDRESS ) {
				if( item._isAlreadyAdded == false ) {
					resultList.add(item._name);
				}
			}
		}
		// The list is empty when every address in the group is already added or the group has no
		// addresses.
		if( resultList.isEmpty() == true ) {
			// 既に登録済みか、空欄の場合.
			CmUtils.confirmDialog(getActivity(), R.string.UserManagement_Already_All_Messagee, 0, null);
		}
		else {
			m_callback.OnDone_UserManagementCallBack(resultList, null);
			super.onDone(null);
		}
	}

	/**
	 * The remaining item callbacks do nothing in this dialog.
	 */
	@Override
	public void OnManagementItemAddItem(String item) {
	}

	@Override
	public void OnManagementItemRemoveAll() {
	}

	@Override
	public void OnManagementItemOpenGroup(int groupIndex) {
	}

	@Override
	public void OnManagementItemAddItemNotFiltering(String item) {
	}

	@Override
	public void OnManagementItemRemoveItemNotFiltering(String item) {
	}
}
