/*
 * Shows the stored school classes in a list and works in one of two ways. In ManageMode and
 * AddMode, the user can add a class, edit one through NsCollaboMemberSettingsDialog, delete
 * checked rows and reorder rows by drag; pressing done writes the adapter's order back to
 * NtUserDefaults. In SelectMode, checking a row ends the dialog and passes that class to the
 * callback. initDialog must run before the dialog is shown: it stores the mode and user data as
 * arguments, which onCreateDialog reads, and keeps the callback in a static field that done,
 * cancel and dismiss clear. onActivityCreated fills the ClassListAdapter, either from storage or
 * from the ClassListItemData parcels that onSaveInstanceState writes.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboMemberSettingsDialog;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.SimpleDragListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/***************************************************************
* ScClassListDialog
***************************************************************/
public class ScClassListDialog
extends UiDialog
{
	//***************************************************************
	// Mode
	//***************************************************************
	public static enum Mode
	{
		ManageMode,
		SelectMode,
		AddMode,
		;
		
	    /**
	     * Turns the stored int back into a Mode; any value other than 0, 1 or 2 falls back to
	     * ManageMode, e.g. 5 gives ManageMode.
	     */
	    static Mode toMode(int m) {
	    	Mode mode = Mode.ManageMode;
	    	switch (m) {
			case 0:
				mode = Mode.ManageMode;
				break;
			case 1:
				mode = Mode.SelectMode;
				break;
			case 2:
				mode = Mode.AddMode;
				break;

			default:
				break;
			}
	    	return mode;
	    }

		/**
		 * Inverse of toMode, so a mode stored by initDialog reads back unchanged: SelectMode
		 * becomes 1 and returns as SelectMode.
		 */
		static int toInt(Mode mode) {
			int ret = 0;
			switch (mode) {
			case ManageMode:
				ret = 0;
				break;
			case SelectMode:
				ret = 1;
				break;
			case AddMode:
				ret = 2;
				break;
			}
			return ret;
		}
	}
	//***************************************************************
	// IScClassListDialogAfterAction
	//***************************************************************
	public interface IScClassListDialogAfterAction
	{
		public void action(Map<String, Object> selectedClassDic);
	}
	
	//***************************************************************
	// ArgKeys
	//***************************************************************
	private static class ArgKeys
	{
		/**
		 * Argument keys written by initDialog and read by initByArgument.
		 */
		static final String ARG_Mode       = "arg-mode";
		static final String ARG_EMail       = "arg-email";
		static final String ARG_UserId      = "arg-userid";
		static final String ARG_Nickname    = "arg-nickname";
	}
	
	//***************************************************************
	// ClassListItemData
	//***************************************************************
	static class ClassListItemData implements Parcelable
    {
		/**
		 * Mirrors the row checkbox; isSelected and removeSelected read it.
		 */
		public boolean selected = false;
		public boolean isManageMode = false;
		public String className = null;
    	public List<Map<String, Object>> groupDicList = null;

    	public ClassListItemData(boolean isMngMode, String name, List<Map<String, Object>> groupDicList)
		{
			this.isManageMode = isMngMode;
			this.className = name;
			this.groupDicList = groupDicList;
		}

    	/**
    	 * Reads fields in the order writeToParcel writes them; the group list is read as a JSON
    	 * string only when the written count is above zero.
    	 */
    	protected ClassListItemData(Parcel in)
		{
			this.selected = in.readByte() != 0;
			this.isManageMode = in.readByte() != 0;
			this.className = in.readString();
			this.groupDicList = null;
			
			// The count only marks whether a JSON string follows; the list itself is rebuilt from
			// that JSON. If parsing fails, the error is logged and groupDicList stays null.
			int len = in.readInt();
			if (len > 0) {
				try {
					String groupData = in.readString();
					JSONArray json = new JSONArray(groupData);
					this.groupDicList = (List<Map<String, Object>>)CmJson.jsonValueToObject(json);
				}catch(Throwable e) {
					CmLog.error(e);
				}
			}

		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (this.selected ? 1 : 0));
			dest.writeByte((byte)(this.isManageMode ? 1 : 0));
			dest.writeString(this.className);

			// A null or empty list writes count 0 and no string, so after a restore both come back
			// as null rather than an empty list.
			int len ;
			if (this.groupDicList != null) {
				len = this.groupDicList.size();
			} else {
				len = 0;
			}
			dest.writeInt(len);
			if (len > 0){
				try {
					String groupData = CmJson.createJsonValue(this.groupDicList).toString();
					dest.writeString(groupData);
				}catch (Throwable e) {
					CmLog.error(e);
				}
			}
		}

		/**
		 * Required by Parcelable so getParcelableArrayList can rebuild the saved rows.
		 */
		public static final Parcelable.Creator<ClassListItemData> CREATOR = new Parcelable.Creator<ClassListItemData>() {
			@Override
			public ClassListItemData createFromParcel(Parcel in) {
				return new ClassListItemData(in);
			}

			public ClassListItemData[] newArray(int size) {
				return new ClassListItemData[size];
			}
		};
	 }

	//***************************************************************
	// private vars
	//***************************************************************
	private static IScClassListDialogAfterAction s_afterAction;
	
	/**
	 * Sortable list view with drag support, found in onCreateDialog.
	 */
	ScListView m_listView;
	/**
	 * Kept across onCreateDialog calls on the same instance; when non-null it is reattached, not
	 * rebuilt.
	 */
	ClassListAdapter m_listDataAdapter;

	/**
	 * Filled from the arguments in initByArgument; the constructor values are only defaults.
	 */
	Mode m_mode;
	String m_email;
	String m_userId;
	String m_nickName;
	
	View m_manageModeView;
	View m_selectModeView;
	
	UiButton m_addButton;
	UiButton m_deleteButton;
	
	//***************************************************************
	// methods
	//***************************************************************
	public ScClassListDialog() {
		// Sets defaults only; real values come from initDialog's arguments.
		CmLog.debug("ScClassListDialog.constructor");

		m_mode = Mode.ManageMode;
		m_email = null;
		m_userId = null;
		m_nickName = null;
		
		m_listDataAdapter = null;
	}

	/**
	 * Must be called before showing. Mode and user data go into the argument Bundle; the callback
	 * goes into a static field, so it is shared by every instance and the last call wins.
	 */
	public void initDialog(Mode mode, String myAddress, String myUserId, String myNickName, IScClassListDialogAfterAction afterAction)
	{
		Bundle newArgs = new Bundle();
		newArgs.putInt(ArgKeys.ARG_Mode, ScClassListDialog.Mode.toInt(mode));
		newArgs.putString(ArgKeys.ARG_EMail, myAddress);
		newArgs.putString(ArgKeys.ARG_UserId, myUserId);
		newArgs.putString(ArgKeys.ARG_Nickname, myNickName);
		setArguments(newArgs);
		
		s_afterAction = afterAction;
	}
	
	/**
	 * Expects initDialog to have set the arguments; with none, getArguments() returns null and
	 * this throws.
	 */
	private void initByArgument() {
		Bundle args = getArguments();
		m_mode  = Mode.toMode(args.getInt(ArgKeys.ARG_Mode, 0));
		m_email = args.getString(ArgKeys.ARG_EMail);
		m_userId = args.getString(ArgKeys.ARG_UserId);
		m_nickName = args.getString(ArgKeys.ARG_Nickname);
	}
	
	//***************************************************************
	// implement
	//***************************************************************
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
    	// Arguments are read first because the title, the done button and the panel layout below
    	// all depend on the mode.
    	CmLog.debug("ScClassListDialog.onCreateDialog: %s", savedInstanceState == null ? "new" : "restore");

    	// setArguments()で指定された値を初期化
    	initByArgument();
    	
		// view
		mViewId = R.layout.dialog_school_class_list;

		// title
		mTitleId = getDlgTitle();
		
		// done
		mDone = isManagerMode() ? true : false;
		
		// cancel
		mCancel = true;
		
		// modality
		mModal = true;

		// create dialog
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// re-open dialogs
		if (!getDialogVisibility() && !UiDialog.hasChildDialog(getTag())) {
			// If the base class reports the dialog hidden and no child dialog exists under this
			// tag, it is made visible again.
			setDialogVisibility(true);
		}

		// get UI components
		m_manageModeView = dialog.findViewById(R.id.manage_mode_panel);
		m_selectModeView = dialog.findViewById(R.id.select_mode_panel);

		// Add opens the member settings dialog for a new class; delete removes the checked rows.
		m_addButton = (UiButton)dialog.findViewById(R.id.add_group_btn);
		m_addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAddButtonTap();
			}
		});
		m_deleteButton = (UiButton)dialog.findViewById(R.id.delete_group_btn);
		m_deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDeleteButtonTap();
			}
		});
		
		// Manager modes show the add/delete panel; SelectMode shows the select panel instead.
		if (isManagerMode()) {
			m_manageModeView.setVisibility(View.VISIBLE);
			m_selectModeView.setVisibility(View.GONE);
		} else {
			m_manageModeView.setVisibility(View.GONE);
			m_selectModeView.setVisibility(View.VISIBLE);
		}

		m_listView = (ScListView)dialog.findViewById(R.id.listView);

		// fetch list data adapter
		if (m_listDataAdapter != null) {
			// Applies only when this instance already built an adapter; otherwise
			// onActivityCreated creates one.
			m_listView.setAdapter(m_listDataAdapter);
	    	CmLog.debug("ScClassListDialog.onCreateDialog: reusing ListAdapter");
		}

		if(isManagerMode()) {
			// Only manager modes can reorder; SelectMode never turns sorting on.
			m_listView.setDragListener(new DragListener());
			m_listView.setSortable(true);
		}
		
		// リストの項目選択
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// In SelectMode, a row tap just flips the checkbox, and the checkbox listener does
				// the selecting; in manager modes it opens the editor.
				if (!isManagerMode()) {
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
					checkBox.setChecked(!checkBox.isChecked());
				} else {
					handleItemClicked(position);
				}
			}
		});
		
		// リストの項目を長押しで項目のドラッグ開始
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Long press starts a drag only when sorting is on, so in SelectMode it returns
				// false and does nothing.
				if( !m_listView.getSortable() ) {
					return false;
				}
				return m_listView.startDrag(null);
			}
		});
		
		// restore state
		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Builds the adapter once per instance. On a fresh start it loads rows from storage; on a
		// restore it uses the saved parcels. If the adapter already exists, only its inflater is
		// refreshed from the current activity.
		super.onActivityCreated(savedInstanceState);
		
		CmLog.debug("ScClassListDialog.onActivityCreated: %s", savedInstanceState == null ? "new" : "restore");

		if (m_listDataAdapter == null) {
			// create adapter for list
			m_listDataAdapter = new ClassListAdapter(getActivity());
			m_listView.setAdapter(m_listDataAdapter);
			
			if (savedInstanceState == null) {
				//***** recreate
		    	CmLog.debug("ScClassListDialog.onActivityCreated: ListAdapter created.");
		    			
			    // データの取得
			    List<Map<String, Object>> classDicList = ScSchoolUtils.getClassDicList();

				// Skips stored entries that have no name, an empty name or no group list; these
				// are left out of the list and are dropped from storage at the next manager-mode
				// done.
				if (classDicList != null) {
					for (Map<String, Object> classDic : classDicList) {
						String cn = (String) NsCollaboUtils.GetValue(classDic, "className");
						List<Map<String, Object>> groupDicList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(classDic, "groupDicList");
						if (cn == null || cn.length() <= 0)
							continue;
						if (groupDicList == null)
							continue;
						
						ClassListItemData item = new ClassListItemData(isManagerMode(), cn, groupDicList) ;
						m_listDataAdapter.add(item);
					}
				}			

				if (m_mode == Mode.AddMode) {
					// AddMode opens the new-class editor at once, on a fresh start only.
					showMemberSettingsDialog(null);
				}
			} else {
				//***** restore
		    	CmLog.debug("ScClassListDialog.onActivityCreated: ListAdapter restored.");
				// Rows saved by onSaveInstanceState under the same key.
				ArrayList<ClassListItemData> itemDataList = savedInstanceState.getParcelableArrayList("classItemList");
				if (itemDataList != null) {
					for (Parcelable itemData : itemDataList) {
						m_listDataAdapter.add((ClassListItemData)itemData);
					}
				}
			}
		} else {
			m_listDataAdapter.updateContext(getActivity());
		}

		// Sets the delete button's initial enabled state; in SelectMode this returns without doing
		// anything.
		handleSelectionChanged();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		CmLog.debug("ScClassListDialog.onSaveInstanceState");

		// save adapter data
		ArrayList<ClassListItemData> arrayList = new ArrayList<ClassListItemData>(m_listDataAdapter.getCount());
		// Copies every row, including its selected flag, so checked rows survive recreation.
		for (int i = 0, size = m_listDataAdapter.getCount(); i < size; i++) {
			ClassListItemData itemData = m_listDataAdapter.getItem(i);
			arrayList.add(itemData);
		}
		
		outState.putParcelableArrayList("classItemList", arrayList);
		
		// Sets the base class's reconstruct flag in the saved state.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	@Override
	public void onDone(View finalView)
	{
		// Manager modes rebuild the stored list from the adapter's current order, so drags, edits
		// and deletions all become persistent at once. SelectMode stores nothing.
		if (isManagerMode()) {
			List<Map<String, Object>> classDicList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < m_listDataAdapter.getCount(); ++i) {
				ClassListItemData cld = m_listDataAdapter.getItem(i);
				Map<String, Object> classDic = new HashMap<String, Object>();
		    	classDic.put("className", cld.className);
		    	classDic.put("groupDicList", cld.groupDicList);
		    	classDicList.add(classDic);
			}
			NtUserDefaults.getInstance().setValue("forSchoolClassDicList", classDicList);
		}
		
		//追加モードでクラスが一つも無い場合はそのまま閉じる
		if (m_mode == Mode.AddMode && m_listDataAdapter.getCount() == 0 ) {
			// AddMode with no class dismisses without calling the callback; onDismiss then clears
			// it.
			dismissAllowingStateLoss();
			return;
		}
		
		// Passes null here. In SelectMode, handleItemCheckChanged clears s_afterAction before
		// calling onDone, so this branch is skipped and the selected class goes through its own
		// call instead.
		if (s_afterAction != null) {
			s_afterAction.action(null);
			s_afterAction = null;
		}
		
		super.onDone(finalView);
	}
	
	@Override
	public void onCancel(View finalView) {
		// Cancel and dismiss both drop the static callback, so it cannot fire for a later dialog.
		s_afterAction = null;
		super.onCancel(finalView);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		s_afterAction = null;
	}
	
	//***************************************************************
	// ClassListAdapter
	//***************************************************************
	class ClassListAdapter extends ArrayAdapter<ClassListItemData> {

		/**
		 * Replaced by updateContext when the adapter is reused under a new activity.
		 */
		private LayoutInflater m_layoutInflater;

		public ClassListAdapter(Context context) {
			// Resource id 0, because getView inflates its own row layout.
			super(context, 0);
			updateContext(context);
		}
		
		public void updateContext(Context context) {
			m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {

			final ClassListItemData itemData = getItem(position);

			// Reuses a recycled row when one is given; the row is then fully rebound in
			// createClassListCtrl.
			if (convertView == null) {
				convertView = m_layoutInflater.inflate(R.layout.dialog_school_class_list_item, null);
			}

			// 子ViewであるCheckBox等がフォーカスを獲得することでListViewのリスナーが無効になるのを回避
			if(convertView instanceof LinearLayout ) {
				LinearLayout   parent = (LinearLayout)convertView;
				parent.setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
			}
			
			View view = createClassListCtrl(convertView, itemData);
			
			return view;
		}
		
		//
		// Query methods
		//
		boolean isSelected() {
			// True when at least one row is checked; drives the delete button.
			for (int i = 0, size = getCount(); i < size; ++i) {
				ClassListItemData itemData = getItem(i);
				if (itemData.selected)
					return true;
			}
			return false;
		}
		
		//
		// Command methods
		//
		public void removeSelected() {
			// Walks from the end so each removal leaves the rows still to visit in place. For
			// example, with rows 0 to 3 and rows 1 and 2 checked, removing 2 first does not shift
			// row 1.
			for (int i = getCount() - 1; i >= 0; --i) {
				ClassListItemData itemData = getItem(i);
				if (itemData.selected)
					remove(itemData);
			}
		}
		
		View createClassListCtrl(View view, final ClassListItemData itemData) {
			{
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				checkBox.setVisibility(View.VISIBLE);
				
				// Removes the old listener before setChecked, so rebinding a recycled row does not
				// fire the previous row's listener and change that row's flag.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(itemData.selected);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checking a row in SelectMode finishes the dialog through
						// handleItemCheckChanged; in manager modes that call returns immediately
						// and only the selection state changes.
						if (isChecked) {
							itemData.selected = true;
							// 選択モード時
							handleItemCheckChanged(getPosition(itemData));
						} else {
							itemData.selected = false;
						}
						handleSelectionChanged();
					}
				});
			}
			
			{
				// A non-focusable, non-clickable label lets row taps reach the list's item
				// listener.
				TextView textView = (TextView) view.findViewById(R.id.textView);
				textView.setText(itemData.className);
				textView.setFocusable(false);
				textView.setClickable(false);
				textView.setFocusableInTouchMode(false);
			}

			return view;
		}
	}
	
	//***************************************************************
	// DragListener
	//***************************************************************
	class DragListener extends SimpleDragListener {
		
		@Override
		public boolean onStopDrag(int positionFrom, int positionTo, int x, int y) {
			// Clamps the drop position. With 5 rows, a drop outside the list reports -1: a
			// negative y maps to 0, and any other y maps to 4. A position of 5 or more is also
			// capped at 4.
			int count = m_listDataAdapter.getCount();
			if( positionTo<0) {
				// リスト中にドロップしていないが、トップエリアにドロップされたとみなす
				if( y<0 ) { positionTo = 0; }
				
				// リスト中にドロップしていないが、ボトムエリアにドロップされたとみなす
				else { positionTo = count-1; }
			}
			
			if( positionTo>=count ) {
				positionTo = count-1;
			}

			// Removes the row, then inserts it at the clamped index. Moving row 0 to 4 in 5 rows
			// removes it (leaving 4) and inserts it at 4, the end.
			ClassListItemData item = m_listDataAdapter.getItem(positionFrom);
			m_listDataAdapter.remove(item);
			m_listDataAdapter.insert(item, positionTo);
			m_listDataAdapter.notifyDataSetChanged();
			m_listView.invalidateViews();
			
			return super.onStopDrag(positionFrom, positionTo, x, y);
		}

		@Override
		public int onStartDrag(int startPosition) {
			// Drags start at the pressed position unchanged.
			return startPosition;
		}
	}
	
	//***************************************************************
	// helpers
	//***************************************************************
	private boolean isManagerMode() {
		// AddMode works like ManageMode everywhere except its auto-open on a fresh start and its
		// early close in onDone.
		return (m_mode == Mode.ManageMode || m_mode == Mode.AddMode);
	}
	
	private boolean isSelectMode() {
		return !isManagerMode();
	}
	
	private int getDlgTitle() {
		return isManagerMode() ? R.string.School_ClassListDlg_Manage_Class : R.string.School_ClassListDlg_Select_Class;
	}
	
	//***************************************************************
	// event handlers
	//***************************************************************
	private void handleItemCheckChanged(int position) {
		// 選択モード時の機能
		if (isManagerMode())
			return;

		//'OK'ボタンのイベントハンドリングアクション
        IScClassListDialogAfterAction ac = s_afterAction;
        // Takes the callback and clears the static field before onDone, so onDone does not also
        // call it with null; the dialog then closes with a null view.
        s_afterAction = null;

        //Doneボタンのイベントハンドリング実行
        onDone(null);
		
        //クラスリストからitemを取得
        ClassListItemData item = m_listDataAdapter.getItem(position);

        // The callback gets a new map holding the row's name and group list, in the same shape as
        // the stored entries.
        if (ac != null) {
        	Map<String, Object> classDic = new HashMap<String, Object>();
	    	classDic.put("className", item.className);
	    	classDic.put("groupDicList", item.groupDicList);
	    	
			ac.action(classDic);
        }
	}
	
	private void handleItemClicked(int position) {
		if (!isManagerMode())
			return; //選択モード時は何もしない

		// Opens the editor for the tapped row.
		ClassListItemData item = m_listDataAdapter.getItem(position);
		showMemberSettingsDialog(item);
	}
	
	private void handleSelectionChanged() {
		if (!isManagerMode())
			return; //選択モード時は何もしない

		// Delete is enabled only while some row is checked.
		m_deleteButton.setEnabled(m_listDataAdapter.isSelected());
	}
	
	private void handleAddButtonTap() {
		showMemberSettingsDialog(null);
	}
	
	private void handleDeleteButtonTap() {
		// Removes all checked rows, then disables delete, since no checked rows remain.
		m_listDataAdapter.removeSelected();
		m_deleteButton.setEnabled(false);
		m_listDataAdapter.notifyDataSetChanged();
	}
	
	//クラス新規作成
	private void addClassItem(String className, List<Map<String, Object>> groupDicList) {
        // New rows are built in manage mode and appended at the end.
        ClassListItemData itemData = new ClassListItemData(true, className, groupDicList);
	    m_listDataAdapter.add(itemData);
	    m_listDataAdapter.notifyDataSetChanged();
	}
	
	//クラスの更新
	private void modifyClassItem(ClassListItemData targetItemData, String className, List<Map<String, Object>> groupDicList){
		// Finds the row by the edited item's current name and updates its name and groups in
		// place; if no row matches, only an error is logged.
		int size = m_listDataAdapter.getCount();
		for (int i = 0; i < size; i++){
			ClassListItemData item = m_listDataAdapter.getItem(i);
			//クラス名で比較
			if (item.className.equals(targetItemData.className)){
				//更新
				item.className = className;
				item.groupDicList = groupDicList;
				m_listDataAdapter.notifyDataSetChanged();
				return;
			}
		}
		CmLog.error("ScClassListDialog.modifyClassItem() error.");
	}

	//メンバー設定ダイアログの表示 nullの時は新規作成
	private void showMemberSettingsDialog(final ClassListItemData editTargetItemData){
		// A null target means a new class, which starts from ScSchoolUtils' initial group list;
		// otherwise the row's name and groups pre-fill the editor.
		String prevClassName = null;
		List<Map<String,Object>> groupList = null;
		if (editTargetItemData != null) {
			prevClassName = editTargetItemData.className;
			groupList = editTargetItemData.groupDicList;
		} else {		
			//新規の場合は初期グループを作成
			groupList = ScSchoolUtils.createInitGroupList();
		}
	
    	// クラス名で使用できない既存のものを取得
		List<String> alreadyClassNameList = new ArrayList<String>();
		// Collects the names of every other row. The edited row is excluded by equals, which
		// ClassListItemData does not override, so the check compares the same object.
		for (int i = 0; i < m_listDataAdapter.getCount(); ++i) {
			ClassListItemData li = m_listDataAdapter.getItem(i);
			if (editTargetItemData == null || !editTargetItemData.equals(li))
	    		alreadyClassNameList.add(li.className);
	    }

		// Splits the group list into "teacher" and "member" lists for this user.
		Map<String, Object> memberDic = ScSchoolUtils.getMemberDicListFromGroupList(groupList, m_userId);
		List<Map<String, Object>> teacherList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "teacher");
		List<Map<String, Object>> studentList = (List<Map<String, Object>>) NsCollaboUtils.GetValue(memberDic, "member");
		// The callback finds the dialog by this tag when it runs, not by this instance, and drops
		// the result if no dialog is found under that tag.
		final String dialogTag =  getTag();

	    //NsCollaboMemberSettingsDialog表示
	    NsCollaboMemberSettingsDialog dlg = new NsCollaboMemberSettingsDialog();
	    dlg.m_afterActionForSchool = new NsCollaboMemberSettingsDialog.INsCollaboMemberSettingsDialogAfterActionForSchool() {
			
			@Override
			public void action(String className, List<Map<String, Object>> groupDicList) {
				//ClassListDialog取得
				ScClassListDialog dialog = (ScClassListDialog) UiDialog.getDialog(dialogTag);
				if (dialog != null) {
					if (editTargetItemData == null){
						//クラス新規作成の場合はアイテムを追加
						dialog.addClassItem(className, groupDicList);
					} else {
						//更新
						dialog.modifyClassItem(editTargetItemData, className, groupDicList);
					}
				}
			}
		};
		
		dlg.m_ownerUserId = m_userId;
		dlg.m_ownerNickName = m_nickName;
		dlg.m_presenterArray = teacherList;
		// The speaker list always starts empty here.
		dlg.m_speakerArray = new ArrayList<Map<String, Object>>();
		dlg.m_visitorArray = studentList;
		dlg.m_myUserId = m_userId;
		dlg.m_myAddress = m_email;
		dlg.m_groupList = groupList;
		dlg.m_prevClassName = prevClassName;
		dlg.m_alreadyClassNameList = alreadyClassNameList;
		
		// Shows the editor under a fixed tag; its callback later adds or updates the row.
		dlg.safeShow("NsCollaboMemberSettingsDialog");
	}
}
