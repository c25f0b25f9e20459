/*
 * Lists the organization entries kept as JSON-style strings under "OrganizationIdList" in
 * NtUserDefaults. In browse mode, tapping a row stores its id, name and URL for the getters and
 * closes the dialog. The right header button switches to edit mode through setMode. In edit mode
 * rows can be dragged to reorder, checked and deleted, and leaving edit mode after a drag writes
 * the new order back. The add button opens AddOrganizationDialog and puts its result into the
 * adapter. The entry whose id and URL match the values given to setCurrentOrganizationID and
 * setCurrentServerURL gets no checkbox, so set those before onCreateDialog builds the items.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.SimpleDragListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Organizationリスト選択ダイアログ
 *
 */
public class SelectOrganizationDialog extends UiDialog {

	/**
	 * Bundle keys for the current id and URL, so recreated items apply the same deletable rule.
	 */
	private final static String KEY_CURRENT_ID = "currentID";
	private final static String KEY_CURRENT_URL = "currentURL";

	private String _currentID;
	private String _currentURL;
	private OrganizationListView _list;
	private UiButton _btnAdd;
	private OrganizationItemAdapter _adapter;
	private UiButton _btnDelete;
	private UiButtonHeader _btnRight;
	private UiButtonHeader _btnLeft;
	private boolean _editing = false;
	private boolean _moved = false;
	/**
	 * Rows checked for deletion. Set membership uses OrganizationItem equality (id and URL only),
	 * so two entries that differ only by name count as one.
	 */
	private Set<OrganizationItem> _checked = new HashSet<OrganizationItem>();
	private String _organizationID;
	private String _organizationName;
	private String _serverURL;
	/**
	 * Lets the anonymous listeners below reach the dialog, because inside them "this" is the
	 * listener.
	 */
	public SelectOrganizationDialog _this;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both values fall back to "" when absent, which keeps the string comparisons in
		// OrganizationItem from meeting null.
		if ( savedInstanceState != null ) {		
			_currentID = savedInstanceState.getString(KEY_CURRENT_ID, "");
			_currentURL = savedInstanceState.getString(KEY_CURRENT_URL, "");
		}
	
	// Layout, title and header-button flags for the base UiDialog: no done button, a cancel
	// button, no close. They are assigned before super.onCreateDialog is called.
	mViewId = R.layout.cabinet_dialog_select_organization;
	mTitleId = R.string.ForBiz_Select_Organization_Title;
	mDone = false;
	mCancel = true;
	mClose = false;

	Dialog dlg = super.onCreateDialog(savedInstanceState);
	_this = this;

	// RightButton
	_btnRight = (UiButtonHeader)dlg.findViewById(R.id.dlg_right_button);
	_btnRight.setVisibility(View.VISIBLE);
	_btnRight.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Order is saved only when leaving edit mode after at least one drag. The stored list
			// is rebuilt from the adapter's current order, so dragging the third row to the top
			// and tapping the button stores that entry first. setMode then flips the mode and
			// resets _moved.
			if ( _editing && _moved ) {
				List<String> list = new ArrayList<String>();
				OrganizationItemAdapter adapter = _adapter;
				int count = adapter.getCount();
				for ( int i = 0; i < count; ++i ) {
					OrganizationItem item = adapter.getItem(i);
					list.add(AddOrganizationDialog.createJSONStyleString(item.getID(), item.getName(), item.getURL()));
				}
				NtUserDefaults.getInstance().setValue("OrganizationIdList", list);
			}
			setMode(!_editing);
		}
	});

	// LeftButton
	_btnLeft = (UiButtonHeader)dlg.findViewById(R.id.dlg_left_button);
	_btnLeft.setVisibility(View.VISIBLE);
	
	// 削除ボタン
	_btnDelete = (UiButton) dlg.findViewById(R.id.select_organization_btn_delete);
	_btnDelete.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteItems();
		}
	});
	
	// The header and delete buttons must already be looked up here, because updateButton touches
	// all three.
	updateButton();

	// リスト
	_list = (OrganizationListView) dlg.findViewById(R.id.select_organization_list_view);
	_list.setDragListener(new DragListener());
	// Drag reordering starts off, since _editing is false until the first toggle.
	_list.setSortable(_editing);

	_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {			
			ListView lstvw = (ListView)parent;
			OrganizationItem item = (OrganizationItem) lstvw.getItemAtPosition(position);
			// In edit mode a tap only toggles the row's checkbox, and only on deletable rows. The
			// toggle reaches selectItem through the checked-change listener set in ViewHolder.
			if ( _editing ) {
					if ( item.isDeletable() ) {
						Object tag = itemView.getTag();
						if ( tag.getClass().getName().equals("com.zenvitec.ui.cabinet.user.SelectOrganizationDialog$ViewHolder") ) {
							((ViewHolder) tag).toggleCheckbox();
						}
					}
			}
			else {
				// In browse mode the tapped row is copied into the fields behind the getters
				// before the dialog closes through onDone.
				_organizationID = item.getID();
				_organizationName = item.getName();				
				_serverURL = item.getURL();
				
				_this.onDone(_this.getView());
			}
		}
	});
	
	// 追加ボタン
	_btnAdd = (UiButton) dlg.findViewById(R.id.select_organization_btn_add);
	_btnAdd.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = AddOrganizationDialog.class.getName();
			// A second add dialog is not opened while one with this tag is already attached, for
			// example after a quick double tap.
			if(getFragmentManager().findFragmentByTag(tag) != null) 
				return;

			final AddOrganizationDialog subDlg = new AddOrganizationDialog();
			subDlg.setOnClosedListener(new OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle result, boolean done) {
					// The new item takes an empty name. When the sub dialog reports a previous
					// organization, getPosition finds the existing row that equals the new item by
					// id and URL, and the new item replaces it at the same index. Otherwise the
					// item is appended.
					if ( done ) {
						// サブダイアログが閉じられたらリストを更新
						OrganizationItem item = new OrganizationItem(
								subDlg.getOrganizationID(), "",
								subDlg.getServerURL(), _currentID, _currentURL);
						
						if ( TextUtils.isEmpty(subDlg.getPreviousOrganization()) ) {
							_adapter.add(item);
						}
						else {
							int index = _adapter.getPosition(item);
							_adapter.remove(item);
							_adapter.insert(item, index);
						}
						_adapter.notifyDataSetChanged();
					}
				}
			});
			subDlg.show(getFragmentManager(), tag);
		};
	});
	
	// 会社リストの読み込み
	if ( _adapter == null ) {
		_adapter =  new OrganizationItemAdapter(getActivity(), new ArrayList<OrganizationItem>());

		List<String> list = (List<String>) NtUserDefaults.getInstance().getListValue("OrganizationIdList");
		if ( list != null ) {
			try {
				for ( String obj : list ) {
					try {
						JSONObject json = new JSONObject(obj);
						
						OrganizationItem item = new OrganizationItem(
								json.getString("id"), json.getString("name"), json.getString("url"), _currentID, _currentURL);
						_adapter.add(item);
					} catch (JSONException e) {
						CmLog.error(e);
					}
				}
				_adapter.notifyDataSetChanged();
			}
			catch ( ClassCastException ex ) {
				CmLog.error(ex);
			}
		}
	}
	_list.setAdapter(_adapter);
	restoreInstanceStateIfAvailable(dlg);	
	return dlg;
	}

	@Override
	public void onDone(View v) {
		super.onDone(v);
	}
	
	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The current id and URL are saved so that onCreateDialog can restore them on recreation.
		savedInstanceState.putString(KEY_CURRENT_ID, _currentID);
		savedInstanceState.putString(KEY_CURRENT_URL, _currentURL);

		savedInstanceState.putBoolean(Key_ReconstructDialogFlag, true);
	}
	
	/**
	 * Switching in either direction clears the checked set and the moved flag.
	 * notifyDataSetChanged rebinds every row so the checkboxes appear or hide.
	 */
	private void setMode(boolean editing) {
		_editing = editing;
		
		_list.setSortable(editing);
		_checked.clear();
		_moved = false;

		_adapter.notifyDataSetChanged();
		updateButton();
	}
	/**
	 * Browse mode shows the edit title, the blue header image and the left button, and hides
	 * delete. Edit mode shows the done title and the purple image, keeps the left button's space
	 * while hiding it, and shows delete.
	 */
	private void updateButton() {
		if (!_editing) {
			_btnRight.setTitle(R.string.Button_Edit);
			_btnRight.setImageResource(R.drawable.control_button_header_blue);
			_btnLeft.setVisibility(View.VISIBLE);
			_btnDelete.setVisibility(View.GONE);
		}
		else{
			_btnRight.setTitle(R.string.Button_Done_J);
			_btnRight.setImageResource(R.drawable.control_button_header_purple);
			_btnLeft.setVisibility(View.INVISIBLE);
			_btnDelete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each checked item leaves the adapter. Its stored string is rebuilt with
	 * createJSONStyleString from id, name and URL, and List.remove drops the first stored string
	 * equal to it. The list is then written back, and the selection and delete button are reset.
	 */
	private void deleteItems() {
		NtUserDefaults d = NtUserDefaults.getInstance();
		List<String> list = (List<String>) d.getListValue("OrganizationIdList");
		for ( OrganizationItem item : _checked ) {
			_adapter.remove(item);
			list.remove(AddOrganizationDialog.createJSONStyleString(item.getID(), item.getName(), item.getURL()));
		}
		_adapter.notifyDataSetChanged();
		d.setValue("OrganizationIdList", list);
		_checked.clear();
		_btnDelete.setEnabled(false);
	}
	/**
	 * Keeps the delete button enabled exactly while the set is non-empty. For example: check A
	 * (enabled), check B, uncheck A (still enabled), uncheck B (disabled).
	 */
	private void selectItem(OrganizationItem item, boolean checked) {
		if ( !checked ) {
			_checked.remove(item);
			if ( _checked.isEmpty() ) _btnDelete.setEnabled(false);
		}
		else {
			if ( _checked.isEmpty() ) _btnDelete.setEnabled(true);
			_checked.add(item);
		}
	}
	
	public String getOrganizationID() {
		return _organizationID;
	}
	
	public String getOrganizationName() {
		return _organizationName;
	}
	
	public String getServerURL() {
		return _serverURL;
	}
	
	public void setCurrentOrganizationID(String currentID) {
		// Null becomes "" so the deletable comparison in OrganizationItem always compares strings.
		_currentID = currentID == null ? "" : currentID;
	}

	public void setCurrentServerURL(String currentURL) {
		_currentURL = currentURL == null ? "" : currentURL;
	}

	/**
	 * ドラッグ&ドロップリスナー
	 */
	class DragListener extends SimpleDragListener {
		@Override
		public int onStartDrag(int itemIndex) {
			return itemIndex;
		}
		@Override
		public boolean onStopDrag(int startIndex, int stopIndex, int startY, int stopY) {
			
			// A negative stopIndex means the drop landed outside the rows: above the list (stopY <
			// 0) goes to 0, anything else to the last row. With 5 rows, a drop below the list
			// gives index 4. Overruns are also capped at count - 1.
			int count = _adapter.getCount();
			if (stopIndex < 0) {
				stopIndex = (stopY < 0) ? 0 : count - 1;	// 範囲外の場合は先頭やお尻へ
			}
			if (stopIndex >= count) stopIndex = count - 1;	// OverRun対策

			OrganizationItem item = _adapter.getItem(startIndex);
			_adapter.remove(item);
			_adapter.insert(item, stopIndex);
			_adapter.notifyDataSetChanged();
			_list.invalidateViews();
			
			// Marks the order as changed so the header button persists it when edit mode ends.
			_moved = true;
			return super.onStopDrag(startIndex, stopIndex, startY, stopY);
		}
	}
	
	private class OrganizationItemAdapter extends ArrayAdapter<OrganizationItem> {
		public OrganizationItemAdapter(Context context, List<OrganizationItem> objects) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			View view = null;
			ViewHolder holder;

			OrganizationItem item = getItem(position);

			// A recycled row reuses the ViewHolder stored in its tag, and a new row gets one.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.item_organizationlist, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			holder.bindView(item);
			return view;
		}
	}

	private class ViewHolder {
		/**
		 * The cached visibility state lets showCheckbox skip work when a recycled row needs the
		 * same layout.
		 */
		boolean _showCheckbox = false;
		boolean _deletable = true;
		TextView _txtvwID;
		TextView _txtvwURL;
		ToggleButton _checkbox;
		View _margin;
		View _margin2;

		OrganizationItem _item;
		
		public ViewHolder(View view) {
			_txtvwID = (TextView)view.findViewById(R.id.organizationlist_item_id);
			_txtvwURL = (TextView)view.findViewById(R.id.organizationlist_item_url);
			_margin = view.findViewById(R.id.organizationlist_item_margin);
			_margin2 = view.findViewById(R.id.organizationlist_item_margin2);
			_checkbox = (ToggleButton) view.findViewById(R.id.organizationlist_item_check);
			// Forwards to selectItem with the row's currently bound item. It also fires when
			// bindView calls setChecked, and then it repeats the state already held in _checked.
			_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					selectItem(_item, isChecked);
				}
			});
			_checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}

		public void bindView(OrganizationItem item) {
			// _item is assigned before setChecked, so any checked-change callback refers to the
			// newly bound item.
			_item = item;
			_txtvwID.setText(item.getDisplayText());
			String serverURL = _item.getURL();		
			_txtvwURL.setText(serverURL);
			showCheckbox(_editing, item.isDeletable());
			_checkbox.setChecked(_checked.contains(item));
		}
		
		/**
		 * Edit mode on a deletable row shows the checkbox. Edit mode on a non-deletable row shows
		 * margin2 in its place. Browse mode shows margin and hides both. Because the cache starts
		 * at (false, true), the first browse-mode bind of a deletable row keeps the inflated
		 * layout's visibilities.
		 */
		private void showCheckbox(boolean showCheckbox, boolean deletable) {
			if ( (_showCheckbox != showCheckbox) || (_deletable != deletable) ) {
				_margin.setVisibility(showCheckbox ? View.GONE : View.VISIBLE);
				if ( deletable ) {
					_checkbox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
					_margin2.setVisibility(View.GONE);
				} else {
					_checkbox.setVisibility(View.GONE);
					_margin2.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);					
				}
				_showCheckbox = showCheckbox;
				_deletable = deletable;
			}
		}

		public void toggleCheckbox() {
			_checkbox.setChecked(!_checkbox.isChecked());
		}
	}

	private static class OrganizationItem {
		private String _id;
		private String _name;
		private String _url;
		private boolean _deletable;
		
		/**
		 * Nulls become "". The item is non-deletable only when both id and URL equal the current
		 * ones. With current id "a" and URL "u", item ("a","u") is locked, while ("a","v") and
		 * ("b","u") are deletable.
		 */
		public OrganizationItem(String id, String name, String url, String currentID, String currentURL) {
			super();
			_id = id == null ? "" : id;
			_name = name == null ? "" : name;
			_url = url == null ? "" : url;
			if ( !_id.equals(currentID) ) _deletable = true;
			else if ( !_url.equals(currentURL) ) _deletable = true;
			else _deletable = false;
		}

		public String getID() {
			return _id;
		}

		public String getName() {
			return _name;
		}

		public String getURL() {
			return _url;
		}
		
		public String getDisplayText() {
			// A name of "Sales" with id "x1" shows as "Sales(x1)", and an empty name shows just
			// "x1".
			if ( !TextUtils.isEmpty(_name) ) return _name + "(" + _id + ")";
			return _id;
		}
		
		public boolean isDeletable() {
			return _deletable;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((_id == null) ? 0 : _id.hashCode());
			result = prime * result + ((_url == null) ? 0 : _url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			OrganizationItem other = (OrganizationItem) obj;
			if (_id == null) {
				if (other._id != null) return false;
			} else if (!_id.equals(other._id)) return false;
			if (_url == null) {
				if (other._url != null) return false;
			} else if (!_url.equals(other._url)) return false;
			return true;
		}

		@Override
		public String toString() {
			return "{" + "\"id\" : \"" + _id + "\", \"name\" : \"" + _name + "\", \"url\" : \"" + _url +"\"" + "}";
		}
	}
}
