/*
 * Lets the user build a list of mail addresses by typing, by picking a contact, or by choosing
 * from a history of single addresses or named groups, then hands the list to a callback. Typing,
 * radio changes, contact picks and item callbacks all end in rebuildAdapter. That method either
 * filters history addresses by the text being typed or shows the full address list or the group
 * list. buildInnerList caches the history from UserManagement into three item lists and a list of
 * group maps. A group row opens a UserGroupDialog whose result comes back through
 * OnDone_UserManagementCallBack. onDone validates the addresses and rejects the input if any
 * address is already added.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiMailAddressEditText;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserManagementDialog extends UiDialog implements IUserManagementItemCallBack, IUserManagementCallBack {
    
    /**
     * Also used as the bundle key for the saved form state.
     */
    public static String TAG =   "UserManagement";
    static private UserManagementDialog _instance=null;
    UserManagementDialog    _dialog;
    
    /** 共有モード */
    public enum Mode {

		/** ノート共有 */
		SHARE_NOTE,
		/** Driveユーザー招待 */
		INVITE_DRIVE,
	}
    
    /**
     * Form state: the address text, the id of the selected history radio button and the invite
     * message. The constructor from a Parcel and writeToParcel must use the same field order:
     * string, int, string.
     */
    public static class UserManagementDialogParam implements Parcelable {
    	public String 	address;
    	public int 		currentRadioId;
    	public String 	inviteMessage;
        /**
         * Defaults are empty text and the address-history button.
         */
        public UserManagementDialogParam() {
            super();
            address = "";
            currentRadioId = R.id.history_address_btn;
            inviteMessage = "";
        }

        public UserManagementDialogParam(Parcel in) {
        	address = in.readString();
        	currentRadioId = in.readInt();
        	inviteMessage = in.readString();
        }

        public void writeToParcel(Parcel dest, int flags) {
        	dest.writeString(address);
        	dest.writeInt(currentRadioId);
        	dest.writeString(inviteMessage);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        public static final Parcelable.Creator<UserManagementDialogParam> CREATOR =
            new Parcelable.Creator<UserManagementDialogParam>  () {
                public UserManagementDialogParam createFromParcel(Parcel in) {
                    return new UserManagementDialogParam(in);
                }

                public UserManagementDialogParam[] newArray(int size) {
                    return new UserManagementDialogParam[size];
                }
            };
    }
    
    /**
     * Lazily built caches; null means buildInnerList has not run yet.
     */
    UserManagementListAdapter _adapter = null;
    private ArrayList<UserManagementItem>  _groupList = null;
    private ArrayList<UserManagementItem>  _normalAddressList = null;
    private ArrayList<UserManagementItem>  _alreadyAddressList = null;
	/**
	 * Group maps in the same order as the group items, so a group item's index is its position
	 * here.
	 */
	private List<Object> _groupHistory = null;
    
	UserManagementDialogParam _param = new UserManagementDialogParam();
    
    static public UserManagementDialog getInstance() {
        if( _instance == null ) {
            _instance = new UserManagementDialog();
        }
        return _instance;
    }

    public UserManagementDialog() {
        super();
        _instance = this;
    }
    
	private UiMailAddressEditText 			m_mailaddressText;
    private UiRadioGroup                    m_historyTypeGroup;
    private EditText 						m_inviteMsgText;
    private Mode               				m_mode;
    
    IUserManagementCallBack 				m_callback;
    ArrayList<String> 						m_alreadyList;
    int 									m_instructionStringId;

    /**
     * alreadyList is compared without regard to case; mode decides whether the history radio group
     * or the invite message field is shown.
     */
    public UserManagementDialog(IUserManagementCallBack callBack, int titleId, ArrayList<String> alreadyList, int instructionStringId, Mode mode ) {
		super();
		this.mTitleId = titleId;
		this.m_callback = callBack;
		this.m_alreadyList = alreadyList;
		this.m_instructionStringId = instructionStringId;
		this.m_mode = mode;
    }
    

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        _instance = null;
    }
    
    /**
     * Request code matched in onActivityResult to recognise the contact pick.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mViewId = R.layout.dialog_usermanagement;
        _dialog = this;
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // On recreation from saved state, the views are not bound or filled here.
        if (savedInstanceState != null) {
            return dialog;
        }
        
        // 説明文.
        {
        	TextView text = (TextView)dialog.findViewById(R.id.InstructionText);
        	text.setText(m_instructionStringId);
        }
        
        
        // メールアドレス.
        m_mailaddressText = (UiMailAddressEditText)dialog.findViewById(R.id.MailaddressText);
        m_mailaddressText.setText(_param.address);
        // Every edit rebuilds the list, so the typed text filters the history as the user types.
        m_mailaddressText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// リスト再構成.
				UserManagementDialog.this.rebuildAdapter();
			}
		});
        
        // 連絡先からの選択ボタン.
        UiButton selectButton = (UiButton)dialog.findViewById(R.id.selectButton);
        // The contact button is enabled only when some activity can handle ACTION_PICK for the
        // email content type.
        if( selectButton != null ) {
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		   	final List<ResolveInfo> list =
		   			getActivity().getPackageManager().queryIntentActivities(intent, 0);
	       if ((list != null) && !list.isEmpty()) {
        	   selectButton.setEnabled(true);
	           selectButton.setOnClickListener(new android.view.View.OnClickListener() {
	    	       public void onClick(View v) {
	    		       try {
	    			       // A failure to launch the picker is caught and ignored.
	    			       startActivityForResult(intent, PICK_CONTACT_REQUEST);
	    		       } catch (Exception e) {
	    		       }
	    	       }
    	       });
	       } else {
        	   selectButton.setEnabled(false);
	       }
        }

	    
        // 履歴からの選択ボタン.
        m_historyTypeGroup = (UiRadioGroup)dialog.findViewById(R.id.history_type_radiogroup);
        m_historyTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
                UserManagementDialog.this.rebuildAdapter();
				
			}
		});
        // In SHARE_NOTE mode the saved radio choice is restored, and the group is enabled only
        // while the address text is empty. Other modes force the address list and hide the radio
        // group.
        if( m_mode == Mode.SHARE_NOTE ) {
        		m_historyTypeGroup.setCurrentButton(_param.currentRadioId);
        m_historyTypeGroup.setEnabled(_param.address.isEmpty());
        }
        else {
        	m_historyTypeGroup.setCurrentButton(R.id.history_address_btn);
        	m_historyTypeGroup.setVisibility(View.GONE);
        }
        
        // リスト表示.
        ListView list = (ListView)dialog.findViewById(R.id.listview);
        list.setDividerHeight(1);
        // The first creation builds the list from history; later creations pass the previous
        // adapter to the new one instead of rebuilding.
        if(_adapter == null) {
            this._adapter = new UserManagementListAdapter(getActivity(), this, null);
            rebuildAdapter();
        }
        else {
        	this._adapter = new UserManagementListAdapter(getActivity(), this, this._adapter);
        }
        list.setAdapter(_adapter);
        
        // 招待メッセージ.
        m_inviteMsgText = (EditText)dialog.findViewById(R.id.edittext_invite_msg);
        // The invite message field and its label are visible only in INVITE_DRIVE mode.
        if( m_mode == Mode.INVITE_DRIVE ) {
            m_inviteMsgText.setText(_param.inviteMessage);
        }
        else {
        	TextView text = (TextView)dialog.findViewById(R.id.label_invite);
        	text.setVisibility(View.GONE);
        	m_inviteMsgText.setVisibility(View.GONE);
        }
        
        return dialog;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Queries the picked contact's email DATA column, reads the first row, appends that address
      // to the field and rebuilds the list. Any exception, such as a missing row, is caught and
      // the pick is dropped.
      if (requestCode == PICK_CONTACT_REQUEST) {
        if (resultCode == Activity.RESULT_OK) {
          try {
            Uri result = data.getData();
        	String[] result_columns = { ContactsContract.CommonDataKinds.Email.DATA };
	  
	        Cursor c = getActivity().getContentResolver().query(result, result_columns, null, null, null );
    	    c.moveToFirst();
        	String email = c.getString( c.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA ) );
        	m_mailaddressText.addMailAddr(email);
            rebuildAdapter();
          } catch (Exception e) {
          }
        }
      }
    }

    /**
     * Chooses one of three views. Filtering is on when the text being typed is non-empty and
     * matches no history address exactly, ignoring case. Example: typing "ali" against a history
     * holding "alice@x" filters to addresses starting with "ali". Typing "alice@x" in full
     * matches, so filtering is off and the full list comes back.
     */
    public void rebuildAdapter() {
        UserManagementListAdapter adapter = this._adapter;
        if(adapter == null) {
            return;
        }
        adapter.clear();

        boolean	isFiltering = false;
        
		String currentAddress = m_mailaddressText.currentText();
		if( currentAddress != null ) {
			for (Object historyListObj : UserManagement.getUserManagementHistory()) {
				Map<String, Object> historyList = (Map<String, Object>)historyListObj;
				List<String> mailList = (List<String>) historyList.get("usermgr_addresslist");
				boolean isExist = false;
				for( String mail : mailList ) {
					if( mail.toUpperCase().equals(currentAddress.toUpperCase()) ) {
						isExist = true;
						break;
					}
				}
				if( isExist == false ) {
					// フィルタリングなし.
				}
				else {
					currentAddress = null;
					break;
				}
			}
			if(currentAddress != null && currentAddress.length() > 0) {
				isFiltering = true;
			}
		}

    	// The radio group is locked while filtering, so the view cannot switch while the user
    	// types.
    	m_historyTypeGroup.setEnabled(!isFiltering);
    	boolean isAddressList = (R.id.history_address_btn == m_historyTypeGroup.getCurrentButton());
        _adapter.setFilteing(isFiltering);
        // The history title row appears only in the unfiltered views.
        if( isFiltering == false ) {
        	// タイトル表示.
			UserManagementItem titleItem = new UserManagementItem();
			titleItem.initAsTitle(CmUtils.loadString(R.string.UserManagement_History_Title), UserManagementItem.TitleType.MANAGER);
			_adapter.add(titleItem);
        }
        
        if( isFiltering == true ) {
            // 入力中のアドレスで絞り込み.
        	for( UserManagementItem mail : getNormalAddressList() ) {
        		// Addresses already in the field are skipped. The prefix test is case-sensitive,
        		// unlike the exact-match test above.
        		if( m_mailaddressText.containsMailAddr(mail._name) == false ) {
        			if( mail._name.startsWith(currentAddress) == true ) {
        				_adapter.add(mail);
        			}
        		}
        	}
        }
        else if( isAddressList == true ){
        	for( UserManagementItem mail : getNormalAddressList() ) {
        		// Check marks mirror the field: a row is checked exactly when its address is
        		// already entered.
        		mail._isChecked = m_mailaddressText.containsMailAddr(mail._name);
        		_adapter.add(mail);
        	}
            // 登録済み.
            _adapter.addAll (getAlreadyAddressList());
        }
        else {
            // グループとして表示.
        	_adapter.addAll (getGroupList());
        }
    }
    

    /**
     * Whichever getter runs first builds all three lists in one pass.
     */
    private ArrayList<UserManagementItem> getGroupList() {
    	if( _groupList == null ) {
    		buildInnerList();
    	}
    	return _groupList;
    }

    private ArrayList<UserManagementItem> getNormalAddressList() {
    	if( _normalAddressList == null ) {
    		buildInnerList();
    	}
    	return _normalAddressList;
    }

    private ArrayList<UserManagementItem> getAlreadyAddressList() {
    	if( _alreadyAddressList == null ) {
    		buildInnerList();
    	}
    	return _alreadyAddressList;
    }
    
    /**
     * Rebuilds all four caches from UserManagement history. Each address goes into the
     * already-added list or the normal list, de-duplicated across all entries without regard to
     * case. Only entries with a non-empty title become groups, and index counts only those
     * entries, so it matches the group's position in _groupHistory. Example: history [untitled {a,
     * b}, "Team" {b, B, c}] gives normal items a, b, c, one group "Team" with index 0, and a Team
     * address list of [b, c].
     */
    private void buildInnerList() {
    	_groupList = new ArrayList<UserManagementItem>();
    	_normalAddressList = new ArrayList<UserManagementItem>();
    	_alreadyAddressList = new ArrayList<UserManagementItem>();
        _groupHistory = new ArrayList<Object>();

		int index = 0;
		for (Object historyListObj : UserManagement.getUserManagementHistory()) {
			Map<String, Object> historyList = (Map<String, Object>)historyListObj;

			// ユーザーリストのタイトルを取得する.
			String title = (String)historyList.get("usermgr_grouptitle");
			
			// メールアドレスのチェックを行う.
			List<String> addressList = (List<String>)historyList.get("usermgr_addresslist");
			List<String> entryList = new ArrayList<String>();
			for( String mail : addressList ) {
				boolean isAlready = UserManagementDialog.containsIgnoreCase(this.m_alreadyList, mail);
				UserManagementItem item = new UserManagementItem();
				item.initAsAddress(mail, isAlready);
				if( isAlready ) {
					if( containsIgnoreCase(_alreadyAddressList, item) == false ) {
						_alreadyAddressList.add(item);
					}
				}
				else {
					if( containsIgnoreCase(_normalAddressList, item) == false ) {
						_normalAddressList.add(item);
					}
				}
				if( containsIgnoreCase(entryList, mail) == false ) {
					entryList.add(mail);
				}
			}

			// グループ化.
			if( title != null && title.length() > 0 ) {
				Map<String, Object> urlGroup = new HashMap<String, Object>();
				urlGroup.put("usermgr_grouptitle", title);
				urlGroup.put("usermgr_addresslist", entryList);
				_groupHistory.add(urlGroup);
				
				UserManagementItem item = new UserManagementItem();
				item.initAsGroup(title, index);
				_groupList.add(item);
				index++;
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Form values are copied only when all three views exist; otherwise the earlier _param
        // values are saved unchanged.
        if (m_mailaddressText != null && m_historyTypeGroup != null && m_inviteMsgText != null) {
            _param.address = m_mailaddressText.getText().toString();
            _param.currentRadioId = m_historyTypeGroup.getCurrentButton();
            _param.inviteMessage = m_inviteMsgText.getText().toString();
        }
        state.putParcelable(UserManagementDialog.TAG, _param);
    }

    // OKボタン.
	@Override
	public void onDone(View view) {
		// チェック.
		if( m_mailaddressText.getText().length() <= 0 ) {
			// Empty input returns without calling back or reaching the base onDone.
			return;
		}
		else if( m_mailaddressText.validateMailAddress() == false ) {
			FragmentActivity activity = getActivity();
			CmUtils.confirmDialog(activity, R.string.UserManagement_Invalid_Mailaddress, 0, null);
			return;
		}
		else {
			// 既に登録済みか？.
			FragmentActivity activity = getActivity();
			ArrayList<String> emailList = (ArrayList<String>)m_mailaddressText.emailAddresses();
			for( String mail : emailList ) {
				// A single already-added address blocks the whole list and shows a message.
				if( containsIgnoreCase(m_alreadyList, mail) == true ) {
					CmUtils.confirmDialog(activity, R.string.UserManagement_Already_Mailaddress, 0, null);
					return;
				}
			}
			
			// 確定.
			String inviteMessage = null;
			// Only INVITE_DRIVE mode sends a message; other modes pass null.
			if( m_mode == Mode.INVITE_DRIVE ) {
				inviteMessage = m_inviteMsgText.getText().toString();
			}
			m_callback.OnDone_UserManagementCallBack(emailList,  inviteMessage);
		}
		super.onDone(view);
	}
	
	/**
	 * A null list counts as not containing the item; the comparison ignores case.
	 */
	static public boolean containsIgnoreCase(List<String>list, String item) {
		if( list == null ) {
			return false;
		}
		for( String wkItem : list ) {
			if( item.equalsIgnoreCase(wkItem) == true ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by _name only, ignoring case and item type, unlike equals. The list must not be
	 * null.
	 */
	static public boolean containsIgnoreCase(List<UserManagementItem>list, UserManagementItem item) {
		for( UserManagementItem wkItem : list ) {
			if( item._name.equalsIgnoreCase(wkItem._name) == true ) {
				return true;
			}
		}
		return false;
	}

	// 全て追加.
	@Override
	public void OnManagementItemAddAll() {
		
	}


	// 履歴メールをもとにアドレス追加する.
	@Override
	public void OnManagementItemAddItem(String item) {
		// After the field changes, the list is rebuilt so that filtering and check marks follow
		// the new text.
		m_mailaddressText.replaceMailAddr(item);
		rebuildAdapter();
	}

	// 全て消去.
	@Override
	public void OnManagementItemRemoveAll() {
		// The caches are rebuilt before the adapter; otherwise the lazy getters would keep
		// returning the cleared history.
		UserManagement.allRemoveUserManagementHistory();
		buildInnerList();
		rebuildAdapter();
	}

	// グループを開く.
	@Override
	public void OnManagementItemOpenGroup(int groupIndex) {
		// groupIndex is the position assigned in buildInnerList. Passing this dialog as the
		// callback routes the group dialog's result to OnDone_UserManagementCallBack below.
		Map<String, Object>	mapGroup = (Map<String, Object>)_groupHistory.get(groupIndex);
		UserGroupDialog dialog = new UserGroupDialog(this, m_alreadyList, mapGroup);
		dialog.show(getActivity().getSupportFragmentManager(), "UserGroupDialig");
	}

	// 個別メールアドレスを追加する.
	@Override
	public void OnManagementItemAddItemNotFiltering(String item) {
		m_mailaddressText.addMailAddr(item);
		rebuildAdapter();
	}

	// 個別アドレスを削除する.
	@Override
	public void OnManagementItemRemoveItemNotFiltering(String item) {
		m_mailaddressText.removeMailAddr(item);
		rebuildAdapter();
	}

	// グループダイアログからの終了.
	@Override
	public void OnDone_UserManagementCallBack(
			ArrayList<String> mailaddressList, String inviteMessage) {
		// Merges the addresses returned by the group dialog into the field, skipping those already
		// present; the invite message is not used.
		for( String mail : mailaddressList ) {
			if( m_mailaddressText.containsMailAddr(mail) == true ) {
				continue;
			}
			m_mailaddressText.addMailAddr(mail);
		}
	}
}
