/*
 * A dialog listing groups from m_groupList in one of two modes. Select mode toggles row
 * checkboxes. Manager mode allows renaming, adding, deleting and drag-reordering. initDialog
 * stores the mode in the arguments, onCreateDialog reads it and wires buttons and listeners, and
 * onActivityCreated builds the adapter from m_groupList. All edits touch only the adapter until
 * onDone. In manager mode onDone rewrites m_groupList in place from the adapter's order, then
 * calls m_afterAction with null. m_selectedItems is shared by the row checkboxes and the delete
 * button.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ui.cabinet.SimpleDragListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScGroupListDialog extends UiDialog{

    /**
     * Maps with "group-id" and "group-name" keys are supplied by the caller. In manager mode
     * onDone clears and refills this same list, so the caller reads the result through its own
     * reference.
     */
    public List<Map<String, Object>> m_groupList = null;
    public IScGroupListDialogAfterAction m_afterAction = null;

    /**
     * GroupListItemData does not override equals, so contains and remove here match by object
     * identity.
     */
    List<GroupListItemData> m_selectedItems = null;
    boolean m_isManagerMode = false;

    /**
     * This survives dialog re-creation; on the first creation it is still null here and gets built
     * in onActivityCreated, which runs later.
     */
    GroupListAdapter m_listDataAdapter = null;

    ScListView m_groupListView;
    View m_manageModeView;
    UiButton m_addButton;
    UiButton m_deleteButton;

    public ScGroupListDialog() {
        m_selectedItems = new ArrayList<GroupListItemData>();
    }

    private int getDlgTitle() {
        return m_isManagerMode ? R.string.School_GroupListDlg_Edit_Group :
                R.string.School_GroupListDlg_Select_Group;
    }

    /**
     * This must be called before showing, because initByArguments reads the mode back from these
     * arguments.
     */
    public void initDialog(boolean isManagerMode) {
        Bundle arg = new Bundle();
        arg.putBoolean("isManagerMode", isManagerMode);
        setArguments(arg);
    }

    private void initByArguments() {
        Bundle arg = getArguments();
        m_isManagerMode = arg.getBoolean("isManagerMode", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        initByArguments();

        mViewId = R.layout.dialog_school_group_list;
        mTitleId = getDlgTitle();
        // Manager mode shows done and cancel, while select mode shows only back.
        mDone = m_isManagerMode;
        mBack = !m_isManagerMode;
        mCancel = m_isManagerMode;
        mV4Compatible = true;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        m_manageModeView = dialog.findViewById(R.id.manage_mode_panel);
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

        if(m_isManagerMode) {
            m_manageModeView.setVisibility(View.VISIBLE);
        } else {
            m_manageModeView.setVisibility(View.GONE);
        }

        m_groupListView = (ScListView)dialog.findViewById(R.id.listView);

        if(m_listDataAdapter != null) {
            m_groupListView.setAdapter(m_listDataAdapter);
        }

        if(m_isManagerMode) {
            m_groupListView.setDragListener(new DragListener());
            m_groupListView.setSortable(true);
        }

        m_groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a row tap flips its checkbox, which fires the checked listener
                // that updates m_selectedItems.
                if(!m_isManagerMode) {
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    handleItemClicked(position);
                }
            }
        });

        m_groupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Sorting is only turned on in manager mode, so a long press starts a drag only
                // there.
                if(!m_groupListView.getSortable()) {
                    return false;
                }
                return m_groupListView.startDrag(null);
            }
        });

        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(m_listDataAdapter == null) {
            m_listDataAdapter = new GroupListAdapter(getActivity());
            if(m_groupList != null) {
                for (Map<String, Object> groupDic: m_groupList) {
                    String groupId = (String) NsCollaboUtils.GetValue(groupDic, "group-id");
                    String groupName = (String) NsCollaboUtils.GetValue(groupDic, "group-name");

                    // The TEACHER entry is always hidden. In manager mode, entries with a null or
                    // empty id are also hidden. onDone prepends the teacher and non-group
                    // dictionaries again.
                    if("TEACHER".equals(groupId)) {
                        continue;
                    }
                    if(m_isManagerMode && (groupId == null || groupId.equals(""))) {
                        continue;
                    }

                    GroupListItemData data = new GroupListItemData(m_isManagerMode, groupId, groupName);
                    m_listDataAdapter.add(data);
                }
            }
            m_groupListView.setAdapter(m_listDataAdapter);
        } else {
            // On re-creation the items and selection are kept, and only the inflater is refreshed
            // for the new activity.
            m_listDataAdapter.updateContext(getActivity());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isManagerMode", m_isManagerMode);
    }

    @Override
    public void onDone(View v) {
        if(m_isManagerMode) {
            // The list is rebuilt as [teacher, non-group, adapter items in display order]. For
            // example, adapter rows A and B give four entries.
            m_groupList.clear();
            m_groupList.add(ScSchoolUtils.createGroupDicForTeacher());
            m_groupList.add(ScSchoolUtils.createGroupDicForNonGroup());
            for (int idx = 0; idx < m_listDataAdapter.getCount(); idx++) {
                GroupListItemData data = m_listDataAdapter.getItem(idx);
                m_groupList.add(ScSchoolUtils.createGroupDic(data.groupId, data.groupName));
            }
        }
        if(m_afterAction != null) {
            // The callback always receives null here, in both modes.
            m_afterAction.action(null);
        }
        super.onDone(v);
    }

    private void handleItemClicked(int position) {
        if(!m_isManagerMode) {
            return;
        }

        final GroupListItemData itemData;
        {
            itemData = m_listDataAdapter.getItem(position);
        }

        // Edit
        List<String> alreadyGroupNameList = new ArrayList<String>();
        // Names of all the other rows are collected, so keeping the current name unchanged is not
        // flagged as a duplicate.
        for (int i = 0; i < m_listDataAdapter.getCount(); i++) {
            GroupListItemData data = m_listDataAdapter.getItem(i);
            if(data.equals(itemData)) {
                continue;
            }
            alreadyGroupNameList.add(data.groupName);
        }

        ScGroupEditDialog dialog = new ScGroupEditDialog();
        dialog.m_prevGroupName = itemData.groupName;
        dialog.m_alreadyGroupNameList = alreadyGroupNameList;
        dialog.m_afterAction = new ScGroupEditDialog.IScGroupEditDialogAfterAction() {
            @Override
            public void action(String newName) {
                // The rename mutates the shared item object in place, so the selection set, which
                // holds the same reference, stays valid.
                itemData.groupName = newName;
                m_listDataAdapter.notifyDataSetChanged();
            }
        };

        dialog.safeShow("ScGroupEditDialog");
    }

    private void handleSelectionChanged() {
        if(!m_isManagerMode) {
            return;
        }
        // Delete is enabled only while at least one row is checked.
        m_deleteButton.setEnabled(m_selectedItems.size() > 0);
    }

    private void handleAddButtonTap() {
        List<String> alreadyGroupNameList = new ArrayList<String>();
        for (int i = 0; i < m_listDataAdapter.getCount(); i++) {
            GroupListItemData data = m_listDataAdapter.getItem(i);
            alreadyGroupNameList.add(data.groupName);
        }

        // Add
        ScGroupEditDialog dialog = new ScGroupEditDialog();
        // All current names are passed, so an added group cannot reuse an existing name.
        dialog.m_alreadyGroupNameList = alreadyGroupNameList;
        dialog.m_afterAction = new ScGroupEditDialog.IScGroupEditDialogAfterAction() {
            @Override
            public void action(String newName) {
                // Each added group gets a freshly generated local id of type "group".
                String groupId = CmLocalIdManager.getInstance().generateSubIdWithType("group");
                GroupListItemData itemData = new GroupListItemData(m_isManagerMode, groupId, newName);
                m_listDataAdapter.add(itemData);
                m_listDataAdapter.notifyDataSetChanged();
            }
        };

        dialog.show(getFragmentManager(), "ScGroupEditDialog");
    }

    private void handleDeleteButtonTap() {

        // Each selected item is removed, then the selection is cleared so it holds no removed
        // rows, and the list is redrawn once.
        for (GroupListItemData itemData : m_selectedItems) {
            m_listDataAdapter.remove(itemData);
        }
        m_selectedItems.clear();
        m_listDataAdapter.notifyDataSetChanged();
    }

    /**
     * A row model: an id and an editable name.
     */
    class GroupListItemData {
        public boolean isManageMode;
        public String groupId;
        public String groupName;

        public GroupListItemData(boolean isManageMode, String groupId, String groupName) {
            this.isManageMode = isManageMode;
            this.groupId = groupId;
            this.groupName = groupName;
        }
    }

    /**
     * The adapter is built with resource 0 because getView inflates its own row layout.
     */
    class GroupListAdapter extends ArrayAdapter<GroupListItemData> {

        private LayoutInflater m_layoutInflater;

        public GroupListAdapter(Context context) {
            super(context, 0);
            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void updateContext(Context context) {
            m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupListItemData itemData = getItem(position);

            View view = convertView;
            if(view == null) {
                view = m_layoutInflater.inflate(R.layout.dialog_school_class_list_item, null);
            }

            // Blocking descendant focus keeps the checkbox from taking focus, so the list's item
            // click still fires.
            if(view instanceof LinearLayout){
                ((LinearLayout) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            view = createGroupListCtrl(view, itemData);

            return view;
        }

        View createGroupListCtrl(View view, final GroupListItemData itemData) {

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            // The old listener is detached before setChecked, otherwise a recycled row's previous
            // listener would add or remove the wrong item.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(m_selectedItems.contains(itemData));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked) {
                        m_selectedItems.add(itemData);
                    } else {
                        m_selectedItems.remove(itemData);
                    }
                    handleSelectionChanged();
                }
            });

            TextView  txtView = (TextView)view.findViewById(R.id.textView);
            txtView.setText(itemData.groupName);
            // The text view neither takes focus nor consumes clicks, so taps reach the row.
            txtView.setFocusable(false);
            txtView.setClickable(false);
            txtView.setFocusableInTouchMode(false);

            return view;
        }
    }

    class DragListener extends SimpleDragListener {
        @Override
        public int onStartDrag (int position) {
            return position;
        }

        @Override
        public boolean onStopDrag (int position, int toPosition, int xObjectLocation, int yObjectLocation) {
            // The drop index is clamped. With count 5: -1 and y -20 gives 0, -1 and y 300 gives 4,
            // and 7 gives 4.
            int count = m_listDataAdapter.getCount();
            if ( toPosition < 0 ) {
                if ( yObjectLocation < 0 ) {
                    toPosition = 0;
                } else {
                    toPosition = count - 1;
                }
            }
            if ( toPosition >= count ) {
                toPosition = count - 1;
            }
            GroupListItemData data = m_listDataAdapter.getItem(position);
            m_listDataAdapter.remove(data);
            // The insert index applies to the list after the removal, so the item lands at
            // toPosition in the final order.
            m_listDataAdapter.insert(data, toPosition);
            m_listDataAdapter.notifyDataSetChanged();
            // invalidateViews forces visible rows to rebind after the reorder.
            m_groupListView.invalidateViews();
            return super.onStopDrag(position, toPosition, xObjectLocation, yObjectLocation);
        }
    }

    public interface IScGroupListDialogAfterAction {
        void action(String groupId);
    }
}
