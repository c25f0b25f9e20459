/*
 * Dialog that lets the user choose which shared drives of one group stay visible, with one
 * checkbox row per drive, and sends only the changed hidden flags to the cloud service on Done.
 * The constructor seeds _driveToCheck with each drive's visible state. The list rows read and
 * toggle that map. onDone compares the map with each drive's isHidden() to build the update list,
 * sends it from a background task, and on the UI thread either starts a shared-drive sync or
 * reports the error.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsUpdateEntryHiddenParam;
import com.zenvitec.cs.dc.response.CsUpdateEntryHiddenResponse;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.cabinet.DetailNormalTagView;
import com.zenvitec.ui.cabinet.DriveListView;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareDriveDisplaySettings extends UiDialog {
	
	/**
	 * Caches the three child views of a recycled row, so getView only rebinds them instead of
	 * building the row again.
	 */
	private static class ViewHolder {
        public TextView _tagTop;
        public DetailNormalTagView _tagImage;
        public CheckBox _checkBox;
    }
	
	private Context _context;
	private UiTextView _groupNameView;
	private DriveListView _driveListView;
	private ArrayAdapter<DvmDriveBean> _adapter;
	private List<DvmDriveBean> _drives;
	private String _groupName;
	private String _groupId;
	/**
	 * True means the drive should end up visible. Lookups go through DvmDriveBean's
	 * equals/hashCode, because the bean itself is the key.
	 */
	private HashMap<DvmDriveBean,Boolean> _driveToCheck;
	
	/**
	 * Leaves the drive list, group and check map unset; only the two-argument constructor fills
	 * them.
	 */
	public ShareDriveDisplaySettings() {
	}
	
	public ShareDriveDisplaySettings(String groupId,List<DvmDriveBean> drives) {
		_groupId = groupId;
		// A null list becomes empty, so the adapter shows no rows and onDone sends nothing.
		_drives = (drives == null) ? new ArrayList<>() : drives;
		_groupName = DvmDriveManager.getInstance().getGroupNameByGroupId(_groupId);
		_driveToCheck = new HashMap<>();
		for ( DvmDriveBean bean : _drives ) {
			// Checked means not hidden, so a hidden drive starts unchecked and a visible one
			// starts checked.
			_driveToCheck.put(bean, !bean.isHidden());
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_share_drive_display_settings;
		mTitleId = R.string.CABINET_VISIBLE_SELECT_TITLE;
		
		// Keeps this fragment instance across configuration changes, so _drives and _driveToCheck
		// (which are not put in the Bundle) survive.
		setRetainInstance(true);

		Dialog dlg = super.onCreateDialog(savedInstanceState);
		
		// When the dialog is being restored from saved state, it is returned here before the group
		// name and list adapter are set up.
		if(savedInstanceState != null){
			return dlg;
		}
		
		_context = this.getActivity();
		
		if ( _groupName != null ) {
			_groupNameView = (UiTextView)dlg.findViewById(R.id.textview_groupname);// if null, it is hidden.
			if ( _groupNameView != null ) {
				_groupNameView.setText(_groupName);
				_groupNameView.setVisibility(View.VISIBLE);
			}
		} 
		
		_driveListView = (DriveListView)dlg.findViewById(R.id.share_drive_list_view);
        _driveListView.setDividerHeight(0); // dont have line separation;
		// Resource id 0 is passed because getView builds every row in code and never inflates a
		// layout.
		_adapter = new ArrayAdapter<DvmDriveBean>(getActivity(),0,_drives) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if ( convertView == null ) {
					LinearLayout linearLayout = new LinearLayout(_context);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setPadding(CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, CabinetDef.TAG_LIST_PADDING_SIZE, 0);
					convertView = linearLayout;

					CheckBox checkBox = new CheckBox(_context);
					checkBox.setMaxHeight(CabinetDef.TAG_LIST_ICON_SIZE);
					checkBox.setButtonDrawable(R.drawable.cabinet_check_box);
					checkBox.setGravity(Gravity.TOP);
					checkBox.setPadding(0, 0, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0);
					linearLayout.addView(checkBox);
					
					DetailNormalTagView tagImage = new DetailNormalTagView(_context);
					// Width 0 with weight 1 makes the name tag take the row width the checkbox and
					// trailing text leave over.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, CabinetDef.TAG_LIST_ICON_SIZE, 1.0f);
					tagImage.setLayoutParams(params);
					tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
					tagImage.setClickable(false);
					linearLayout.addView(tagImage);
					
					TextView tagTop =  new TextView(_context);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CabinetDef.TAG_LIST_ICON_SIZE);
					tagTop.setLayoutParams(layoutParams);
					tagTop.setGravity(Gravity.CENTER_VERTICAL);
					linearLayout.addView(tagTop);
					
					
					holder = new ViewHolder();
	                holder._checkBox = checkBox ;
	                holder._tagImage = tagImage;
	                holder._tagTop = tagTop;
	                convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Both click listeners are replaced on every bind, so a recycled row toggles the
				// drive now at this position rather than the one it showed before.
				final DvmDriveBean driveBean = _drives.get(position);
				Boolean bool = _driveToCheck.get(driveBean);
				// A drive with no entry in the map is shown unchecked.
				holder._checkBox.setChecked((bool!=null && bool));
				holder._checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The CheckBox has already flipped its own state on click, so only the map
						// is toggled here to match it.
						_driveToCheck.put(driveBean, !_driveToCheck.get(driveBean));
					}
				});
				
				holder._tagImage.setText( driveBean.getName() );
				holder._tagImage.setBackgroundResource(R.drawable.button_normal);
                holder._tagImage.setPadding(CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, CabinetDef.TAG_LIST_LABEL_PADDING_SIZE, 0, 0);
                final ViewHolder finalHolder = holder;
                // Tapping the name toggles the same map entry and then sets the checkbox from it,
                // so both tap targets keep the map and the checkbox in step.
                holder._tagImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean bool = ! _driveToCheck.get(driveBean);
						_driveToCheck.put(driveBean, bool);
						finalHolder._checkBox.setChecked(bool);
					}
				});
                
				return convertView;
			}
			
		};
		_driveListView.setAdapter(_adapter);
		
		return dlg;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDone(View v) {
		final FragmentActivity activity = this.getActivity();
		final ArrayList<HashMap<String, Object>> values = new ArrayList<>();
		for ( DvmDriveBean drive : _drives ) {
			Boolean check = _driveToCheck.get(drive);
			if ( !check && !drive.isHidden() ) {
				HashMap<String,Object> value = new HashMap<String, Object>();
				value.put("id", drive.getDriveId());
				value.put("hidden", 1);
				values.add(value);
			} else if ( check && drive.isHidden() ){
				HashMap<String,Object> value = new HashMap<String, Object>();
				value.put("id", drive.getDriveId());
				value.put("hidden", 0);
				values.add(value);
			}
		}
		// No request is made when nothing changed.
		if ( values.size() > 0 ) {
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				
				@Override
				public void run() {
					CsUpdateEntryHiddenParam param = new CsUpdateEntryHiddenParam();
					param.entryList = values;
					// Runs on the background task; the service call is named by string and passed
					// the list of id/hidden maps.
					final CsUpdateEntryHiddenResponse result = (CsUpdateEntryHiddenResponse) CsCloudService.executeWithAutoLoginFor("executeUpdateEntryHiddenWithParams", param);
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						
						@Override
						public void run() {
							// Error code 0 means success; a null result goes to the error handler
							// together with nonzero codes.
							if ( result != null && result.errorCode == 0 ) {
								MainActivity.sharedDriveSyncStartWithToDisplayOnlyOption(activity);
							} else {
								CabinetUserUtils.analiseCabinetUserError(getActivity(),result);
							}
						}
					});
					
				}
			});
		}
		// Called as soon as the request is queued, without waiting for its result.
		super.onDone(v);
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

}
