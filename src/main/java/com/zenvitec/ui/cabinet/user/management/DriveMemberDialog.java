/*
 * Lists the members of one drive, fetched in the background from the cloud service and sorted with
 * teachers first, and shows teacher and student counts. An invite block appears only when the
 * current user owns the drive and it is not a class box drive. Its invite button opens
 * UserManagementDialog with this dialog as the callback, and OnDone_UserManagementCallBack then
 * sends the invitations. Its delete button removes the checked members one request at a time. Each
 * network call runs on a background thread, and its result is handled on the UI thread, where
 * errors are shown and the adapter is updated. Selection state lives in each member map under
 * "checked", which the row views and the delete handler share.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveMemberDialog extends UiDialog implements IUserManagementCallBack {

	public DriveMemberDialog() {
		super();
	}
	/**
	 * _groupId only changes the member fetch request; the invite and delete decision in
	 * onCreateDialog looks up the group id from the drive itself.
	 */
	public DriveMemberDialog(String driveId, String groupId) {
		mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
		_driveId = driveId;
		_groupId = groupId;
	}
	String _driveId;
	String	_groupId = null;						// クラスボックスの場合はグループid
	/**
	 * Both counts are written by sortMemberArray and displayed by updateUserCount, and they stay 0
	 * until a fetch succeeds.
	 */
	int     _teacherCount = 0;
	int     _studentCount = 0;

	/**
	 * Each item is a member map from the server response, read by the keys isOwner, isTeacher,
	 * loginName, name, status and type, plus the client-side key "checked". _isOwner says whether
	 * the viewing user may select rows for deletion.
	 */
	public class DriveMemberListAdapter extends ArrayAdapter<Map<String,Object> > {
		boolean _isOwner;
		public DriveMemberListAdapter(Context context, boolean isOwner) {
			super(context, 0);
			_isOwner = isOwner;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null ) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate( R.layout.dialog_cabinet_drive_member_listitem, null );
			}
			
			// データ項目取得
			final Map<String,Object> item = getItem(position);
			
			// This flag concerns the member in this row, unlike _isOwner, which concerns the
			// viewer.
			boolean isOwner = ((Integer)item.get("isOwner")) == 1;
			
			// オーナーじゃなければチェックを隠す
			final CheckBox check = (CheckBox)convertView.findViewById(R.id.check);
			// INVISIBLE keeps the checkbox's space in the owner's rows, while GONE removes it
			// entirely when the viewer cannot delete.
			if(_isOwner) {
				if(isOwner) {
					check.setVisibility(View.INVISIBLE);
				} else {
					check.setVisibility(View.VISIBLE);
					Boolean checked = (Boolean)item.get("checked");
					// The state is read back from the map because the view may be recycled from
					// another position.
					check.setChecked(checked != null && checked );	// 前回の入力状態を復旧
				}
			} else {
				check.setVisibility(View.GONE);
			}
			
			ImageView roleImage = (ImageView)convertView.findViewById(R.id.roleImage);
			boolean isTeacher = ((Integer)item.get("isTeacher")) == 1;
			if(isTeacher) {
				roleImage.setImageResource(R.drawable.school_user_teacher);
			} else {
				roleImage.setImageResource(R.drawable.school_user_student);
			}
			
			// ログイン名
			TextView loginName = (TextView)convertView.findViewById(R.id.loginName);
			String text = (String)item.get("loginName");
			if( text == null || text.isEmpty() )
				text = "";
			loginName.setText(text);
			
			// 名前設定
			TextView name = (TextView)convertView.findViewById(R.id.nameText);
			text = (String)item.get("name");
			if( text == null || text.isEmpty() )
				text = getResources().getString(R.string.Cabinet_SdMemberNoNickname);
			// Status 0 prefixes the inviting label; for example, "Ann" is shown as "[<inviting
			// label>] Ann".
			if( ((Integer)item.get("status")) == 0 ) {
				text = String.format("[%s] %s",getActivity().getResources().getString(R.string.MailAddrDlg_TableRowPrefixInviting),text);
			}
			name.setText(text);

			// 種別設定
			TextView roleText = (TextView)convertView.findViewById(R.id.roleText);
			int type = (Integer)item.get("type");
			// The numeric type picks one of four role labels by string resource.
			switch(type) {
			case 0: roleText.setText(R.string.Cabinet_SdDriveEditor); break;
			case 1: roleText.setText(R.string.CabinetSdUserTypeOwnew); break;
			case 2: roleText.setText(R.string.Cabinet_SdDriveAdmin); break;
			case 3: roleText.setText(R.string.Cabinet_SdDriveViewer); break;
			}

			
			// オーナーじゃないか、或いはそのメンバーがオーナーの場合はイベントハンドラを登録しない
			if (_isOwner && ! isOwner) {
				// イベントハンドラ
				View.OnClickListener o = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click on the checkbox has already toggled it, while a click on the
						// name or role text toggles it here, so the whole row acts as the toggle.
						if(!(v instanceof CheckBox)) {
							check.setChecked(! check.isChecked());
						}
						// Writing into the item map keeps the choice for the delete button and for
						// later recycled views.
						item.put("checked", check.isChecked());	// チェックボックスの入力状態を上書き
					}
				};
				check.setOnClickListener(o);
				name.setOnClickListener(o);
				roleText.setOnClickListener(o);
			} else {
				// Listeners are cleared so that a recycled view keeps no handler tied to an
				// earlier row's item and checkbox.
				check.setOnClickListener(null);
				name.setOnClickListener(null);
				roleText.setOnClickListener(null);
			}

			return convertView;
		}
	}
	
	/**
	 * The adapter is created once per dialog instance; later onCreateDialog calls reattach it
	 * without fetching again.
	 */
	DriveMemberListAdapter _adapter;

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_cabinet_drive_member;
		mDone = false;
		mClose = true;
		mCancel = false;
		mBack = false;
		final Dialog dlg = super.onCreateDialog(savedInstanceState);
		// After a state restore, the bare dialog is returned without wiring the list, the buttons
		// or the fetch.
		if(savedInstanceState != null)
			return dlg;
		
		final ListView listView = (ListView)dlg.findViewById(R.id.memberList);

		// 参加者招待があるビューの参照を取得
		final View inviteBlockView = dlg.findViewById(R.id.inviteBlock);
		
		// ドライブ招待と削除が可能か否かを決める
		DvmDriveBean driveBean = DvmDriveManager.getInstance().getDriveById(_driveId);
		// An unknown drive id gives a null bean, which counts as not owner.
		boolean isOwner = (driveBean != null && driveBean.getOwner());

		// クラスボックスのドライブの場合
		String groupId = (driveBean != null) ? DvmDriveManager.getInstance().getGroupIdFromDriveId(driveBean.getDriveId()) : null;
		// Forcing false here also reaches the adapter, so class box drives show no row checkboxes.
		if( groupId != null ){
			// 権限がオーナーであっても招待・削除不可にする
			isOwner = false;
		}
		if( isOwner  ) {
			inviteBlockView.setVisibility(View.VISIBLE);
			
			UiButton button = (UiButton)dlg.findViewById(R.id.inviteButton);
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UserManagementDialog d = new UserManagementDialog(
							DriveMemberDialog.this,
							R.string.ManageParticipantsDlg_Add_Participants,
							null,
							R.string.ManageParticipantsDlg_Address_Guidance,
							UserManagementDialog.Mode.INVITE_DRIVE);
					d.show(getActivity().getSupportFragmentManager(), "bbb");
				}
			});
			
			button = (UiButton)dlg.findViewById(R.id.deleteButton);
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// チェックされた項目を抽出
					final ArrayList<Map<String,Object> > deleteUsers = new ArrayList<Map<String,Object> >();
					// All adapter items are scanned for "checked" true; if nothing is checked, the
					// click does nothing.
					int count = _adapter.getCount();
					for( int index = 0; index < count; ++index ) {
						Map<String,Object> item = _adapter.getItem(index);
						Boolean checked = (Boolean)item.get("checked");
						if( checked != null && checked ) {
							deleteUsers.add(item);
						}
					}
					if( deleteUsers.isEmpty() )
						return;
					
					CmTaskManager.getInstance().runOnBackground( new Runnable() {
						@Override
						public void run() {
							// Listを対象にループ
							for(final Map<String,Object> user : deleteUsers) {
								CsExcludeMemberFromDriveParam param = new CsExcludeMemberFromDriveParam();
								param.driveId = _driveId;
								// Each request carries a single-entry user list with the id and
								// name copied from the row map.
								List<Map<String,Object> > userList = new ArrayList<Map<String,Object> >();
								Map<String,Object> item = new HashMap<String,Object>();
								item.put("id", (String) user.get("id"));
								item.put("name", (String) user.get("name"));
								userList.add(item);
								param.userList = userList;

								// 単体のドライブメンバに対して削除APIを発行。
								final CsExcludeMemberFromDriveResponse response = (CsExcludeMemberFromDriveResponse) CsCloudService.executeWithAutoLoginFor("executeExcludeMemberFromDriveWithParam", (Object)param);
								// The UI update is posted once per member, so each successful
								// removal shows up at once.
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override
									public void run() {
										// 失敗時はエラーを表示
										if ((response == null ) || ( response .errorCode != 0)) {
											CabinetUserUtils.analiseCabinetUserError(getActivity(), response);
										} else {
											// 成功時はリストから1件削除し、リストの再表示
											_adapter.remove(user);
											_adapter.notifyDataSetChanged();
										}
									}
								});
								// 失敗したらその時点で終了
								if (( response == null ) || ( response.errorCode != 0 )) {
									break;
								}
							}
						}
					});
				}
			});

		} else {
			// 招待・削除ボタンを隠す
			inviteBlockView.setVisibility(View.GONE);
		}
		
		// This shows the current counts, which are 0 on first open, before the fetch completes.
		updateUserCount(dlg);									// 人数を表示する

		listView.setDividerHeight(1);		// 区切り線を設定
		if(_adapter == null) {
			_adapter = new DriveMemberListAdapter(getActivity(), isOwner);
			
			CmTaskManager.getInstance().ensureRunOnBackground( new Runnable() {
				@Override
				public void run() {
					CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
					param.driveId = _driveId;
					// With the detailed list feature, isGet stays unset and isClassMember is set
					// only for a class box. Without it, isGet is set instead.
					if( NtFeatureManager.getInstance().isAvailable(NtFeature.GetDetailedDriveMemberList) ) {
						// 詳細なメンバーリストが取得可能な場合は
						if( _groupId != null ){
							// クラスドライブの場合
							param.isClassMember = true ;
						}
						// 通常のドライブの場合
					}else{
						param.isGet = true;
					}
					
					CsGetDriveMemberListResponse response = (CsGetDriveMemberListResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", (Object)param);
					// On an error or no response, the request is retried once with isGet forced
					// true, on the same param object.
					if( response == null || response.errorCode != 0 ) {
						param.isGet = true;
						response = (CsGetDriveMemberListResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", (Object)param);
					}
					
					final CsGetDriveMemberListResponse result = response;
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							// The do/while(false) lets the error branch leave with break.
							do {
								if( result == null || result.errorCode != 0 ) {
									// Code 100 is passed when no response arrived at all, and the
									// dialog then closes.
									CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), result != null ? result.errorCode : 100);
									DriveMemberDialog.this.dismiss();
									break;
								}
								
								List<Map<String,Object> > list = result.list;
								sortMemberArray(list);
								// Sorting fills the counts, so they are refreshed before the rows
								// are added.
								updateUserCount(dlg);					// すべてのメンバーをソートした上で先に人数だけ更新する

								_adapter.addAll(list);
								listView.setAdapter(_adapter);
								_adapter.notifyDataSetChanged();
							} while(false);
						}
					});
				}
			}, null, null);
		}
		listView.setAdapter(_adapter);

		return dlg;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View v)
	{
		super.onDone(v);
	}
	
	/**
	 * Runs when UserManagementDialog finishes in INVITE_DRIVE mode. Every address becomes one map
	 * with "email" and "type" 0, and all of them go out in a single request.
	 */
	@Override
	public void OnDone_UserManagementCallBack(ArrayList<String> sendMailList , String inviteMessage) {
        final ArrayList <String> sendMailListF  = sendMailList ;
        
		CmTaskManager.getInstance().runOnBackground( new Runnable() {
			@Override
			public void run() {
				// 招待メール送信
				CsInviteToDriveParam param = new CsInviteToDriveParam();
				param.driveId = _driveId;
		        
				List<Map<String,Object> > emailList = new ArrayList<Map<String,Object> >();
				for( String sendMail : sendMailListF ){
			        Map<String,Object> data = new HashMap<String,Object>();
			        data.put("email", sendMail );
			        data.put("type", 0);
			        emailList.add( data );
				}
				param.emailList = emailList;
				param.message = "";
				
				final CsInviteToDriveResponse result = (CsInviteToDriveResponse) CsCloudService.executeWithAutoLoginFor("executeInviteToDriveWithParam", (Object)param);
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if( result != null && result.errorCode == 0 ) {
							Resources r = getActivity().getResources(); 
                            // A success response still separates a new invitation from an address
                            // that already belongs to the drive, and each gets its own message.
                            if( result.isAlreadyMember == false) {
                            	CmUtils.confirmDialog(getActivity(), r.getString(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess), null, null);
                            }else{
                            	CmUtils.confirmDialog(getActivity(), r.getString(R.string.CabinetSdAlreadyMember_Msg), null, null);
                            }
						}else{
							// A null response or a nonzero error code goes to the shared error
							// handler.
							CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
						}
					}
				});
			}
		});
		
	}

	// メンバーリストのソート
	void sortMemberArray(List<Map<String,Object> > memberList) {
		// The members are split in a stable way. For example, [S1, T1, S2, T2] becomes [T1, T2,
		// S1, S2], with 2 teachers and 2 students. A missing isTeacher counts as a student.
		List<Map<String,Object> > teacherList = new ArrayList<Map<String,Object> >();
		List<Map<String,Object> > studentList = new ArrayList<Map<String,Object> >();
		for( Map<String,Object> member : memberList ) {
			Integer isTeacher = (Integer) member.get("isTeacher");
			if( isTeacher != null && isTeacher.equals(1) ) {
				teacherList.add(member);
			} else {
				studentList.add(member);
			}
		}
		_teacherCount = teacherList.size();
		_studentCount = studentList.size();
		// The given list is rewritten in place, so the caller's list ends up in the new order.
		memberList.clear();
		memberList.addAll(teacherList);
		memberList.addAll(studentList);

	}
	
	// 教師数・生徒数を表示
	void updateUserCount(Dialog dlg) {
		// Both counts use the same format string and are drawn from the application context's
		// resources.
		Resources r = CmUtils.getApplicationContext().getResources();
		TextView view = (TextView)dlg.findViewById(R.id.teacherCount);
		view.setText(String.format(r.getString(R.string.ShareBar_Participants_Count), _teacherCount));

		view = (TextView)dlg.findViewById(R.id.studentCount);
		view.setText(String.format(r.getString(R.string.ShareBar_Participants_Count), _studentCount));
	}
}
