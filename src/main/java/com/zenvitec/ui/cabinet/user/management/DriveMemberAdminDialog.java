/*
 * Manages the members of one cloud drive in a dialog: it loads the member list on a background
 * thread, sorts it teachers first and shows teacher and student counts. Each row lets the user
 * tick members for removal and change a member's role, and the dialog also invites chosen users or
 * email addresses. Every server call follows the same sequence: show the wait screen, call
 * CsCloudService in the background, then on the UI thread hide the wait screen and either apply
 * the result or show an error. m_deleteItemArray is shared state: the row checkboxes fill it, the
 * delete handler sends it to the server and then empties it, and it drives the delete button's
 * enabled state. The teacher and student counts are set by sortMemberArray during a reload and
 * reduced by one for each deleted row. The adapter is created in onCreateDialog and must exist
 * before refreshMemberList's UI callback fills it.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsExcludeMemberFromDriveParam;
import com.zenvitec.cs.dc.params.CsGetDriveMemberListParam;
import com.zenvitec.cs.dc.params.CsInviteToDriveParam;
import com.zenvitec.cs.dc.params.CsUpdateMemberTypeParams;
import com.zenvitec.cs.dc.response.CsExcludeMemberFromDriveResponse;
import com.zenvitec.cs.dc.response.CsGetDriveMemberListResponse;
import com.zenvitec.cs.dc.response.CsInviteToDriveResponse;
import com.zenvitec.cs.dc.response.CsUpdateMemberTypeResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.management.CabinetUserSelectDialog;
import com.zenvitec.nt.cabinet.user.management.ICabinetUserSelectDialogAfterAction;
import com.zenvitec.nt.cabinet.user.management.IUserManagementCallBack;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveMemberAdminDialog extends UiDialog implements IUserManagementCallBack{
    /*
     * Data
     */
    public String m_driveId;
    /**
     * Enabled only while at least one row is ticked for removal;
     * handleMemberListViewSelectionChanged keeps it in step with m_deleteItemArray.
     */
    UiButton m_deleteBtn;
    /**
     * Its enabled state follows whether any row is still a pending invitation (status 0). Nothing
     * in this class makes it visible.
     */
    UiButton m_reinviteBtn;
    TextView m_teacherCountText;
    TextView m_studentCountText;
    /**
     * Holds the row maps returned by the server. Rows are removed from it on delete and replaced
     * on each reload.
     */
    MemberListAdapter m_memberListDataAdapter;
    /**
     * Set from the sorted list in sortMemberArray and reduced by one per removed row of that kind,
     * so the count labels are right without another reload.
     */
    int m_teacherCount = 0;
    int m_studentCount = 0;
    /**
     * A non-null value marks a class drive. It asks for detailed member data when the feature is
     * available and replaces the role radios with a fixed label in each row.
     */
    String m_groupId;
    /**
     * Used only to record the invited email addresses in its history before they are sent.
     */
    UserManagement m_userManage = new UserManagement();
    /// 削除対象のuserリストアイテム
    ArrayList<Map<String, Object>> m_deleteItemArray;
    
    /*
     * Override Methods
     */
    // MARK:Constructer
    public DriveMemberAdminDialog(){
        // Leaves m_driveId and m_groupId null, so every request is built with a null drive id and
        // the dialog treats the drive as a normal one.
        super();
        mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
        
        m_deleteItemArray = new ArrayList<Map<String,Object>>();

    }
    
    /**
     * コンストラクター メンバー 操作
     * @param driveId String ドライブID
     */
    public DriveMemberAdminDialog(String driveId, String groupId){
        // groupId may be null for a normal drive. Only its null or non-null state is checked
        // anywhere in this class.
        super();
        mTitleId = R.string.CabinetSd_DriveMember_DgTitle_Text;
        
        m_driveId = driveId;
        m_deleteItemArray = new ArrayList<Map<String,Object>>();
        m_groupId = groupId;
    }
    
    //MARK: UiDialog override methods
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // DialogCloseBtnを表示
        mDone = false;  //Doneボタンを非表示
        // These button flags and mViewId must be set before super.onCreateDialog, which builds the
        // dialog frame from them.
        mClose = true;  //Closeボタンを表示
        mCancel = false;
        mBack = false;
        mViewId = R.layout.dialog_drive_member_admin;

        // Builds the dialog from the flags and layout above. Every view lookup below depends on
        // the content it inflates.
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        if (savedInstanceState != null) {
            // retainされたフラグメントを再利用する場合は復元したviewをそのまま使う
            // (この返り値は, 実際にはDialogFragment.getDialog()メソッドやDialogFragment.onCreateView()
            //  メソッドからの返り値として無視される)
            return dlg;
        }
        
        // リストを最大表示にするためTabletの場合に最大化表示を行う
        if (CmUtils.isTabletSize(getActivity())) {
            View contentView = dlg.findViewById(R.id.containerLayout);
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            
            // Tablets get a fixed 600 by 550 dip content area so the member list can show as many
            // rows as possible.
            lp.width = (int) CmUtils.dipToPx(600);
            lp.height = (int) CmUtils.dipToPx(550);

            // ヘッダーの高さ分を差し引く
            View headerView = dlg.findViewById (R.id.dlgHeaderLayout);
            if (headerView != null) {
                DisplayMetrics dm = CmUtils.getDisplayMetrics();        

                LinearLayout.LayoutParams headerLp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
                // Screen height less the header's layout height. The content height below is
                // capped at this value, so short tablet screens shrink the dialog instead of
                // cutting it off.
                int actualHeight = ((int) CmUtils.pxToDip(dm.heightPixels)) - ((int) CmUtils.dipToPx(headerLp.height));
                lp.height = Math.min (lp.height, (int) CmUtils.dipToPx(actualHeight));
            }
            contentView.setLayoutParams(lp);
        }

        // The add button opens the user picker. Users chosen there are invited through
        // inviteToDriveWithUserIdList.
        UiButton btn = (UiButton) dlg.findViewById (R.id.addMemberBtn);
        btn.setMainTitle(CmUtils.loadString(R.string.ForBiz_Add_Shared_Drive_Member));
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                handleAddMemberButtonTap();
            }
        });
        // The delete button only acts when rows are ticked. handleDeleteButtonTap returns silently
        // when m_deleteItemArray is empty.
        m_deleteBtn = (UiButton) dlg.findViewById (R.id.deleteBtn);
        m_deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDeleteButtonTap();
            }
        });

        m_teacherCountText = (TextView) dlg.findViewById (R.id.teacherCount);
        m_studentCountText = (TextView) dlg.findViewById (R.id.studentCount);

        ListView lv = (ListView) dlg.findViewById(R.id.memberList);
        // Reusing an existing adapter keeps the rows already loaded instead of starting from an
        // empty list.
        if (m_memberListDataAdapter == null) {
            m_memberListDataAdapter = new MemberListAdapter(getActivity());
        }
        lv.setAdapter(m_memberListDataAdapter);
        m_reinviteBtn = (UiButton) dlg.findViewById (R.id.reinviteBtn);
        m_reinviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleReinviteButtonTap();
            }
        });
        //ロジック実装に伴い有効・無効に変更するためデフォルトは無効にする
        m_reinviteBtn.setEnabled(false);
        // Hidden as well as disabled. updateReinviteButtonEnable later changes only its enabled
        // state.
        m_reinviteBtn.setVisibility(View.GONE);
        
        // 生徒/講師数も含め、リスト詳細更新
        refreshMemberList();
        
        // The list loads asynchronously, so the dialog first appears empty under the wait screen.
        return dlg;
    }
    /**
     * 通信してメンバーリストを更新する
     */
    void refreshMemberList(){
        // Shown on the caller's thread before the background work starts and hidden in the UI
        // callback on both success and failure.
        CmTaskManager.getInstance().invokeWaitScreenNow();
        
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            
            @Override
            public void run() {
                
                CsGetDriveMemberListParam param = new CsGetDriveMemberListParam();
                param.driveId = m_driveId;
                
                // With the feature on and a group id set, the request asks for class-member
                // detail. With the feature on and no group id, neither flag is set. With the
                // feature off, isGet is set.
                if (NtFeatureManager.getInstance().isAvailable(NtFeature.GetDetailedDriveMemberList)) {
                    if (m_groupId != null) {
                        // クラス別ドライブの場合は、詳細情報を取得
                        param.isClassMember = true;
                    }
                }
                else {
                    param.isGet = true;
                }
                
                CsGetDriveMemberListResponse result = null;
            
                // First attempt, using whichever flags were chosen above.
                result = (CsGetDriveMemberListResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
                
                // On failure or no response it retries once with isGet set. Any isClassMember flag
                // set earlier stays set on the retry.
                if (result == null || result.errorCode != 0) {
                    // クラス別ドライブからのメンバー取得に失敗した場合、ノーマルドライブから取得
                    param.isGet = true;
                    result = (CsGetDriveMemberListResponse) CsCloudService.executeWithAutoLoginFor("executeGetDriveMemberListWithParam", param);
                }
                // Copied into a final local so the UI-thread Runnable can read it.
                final CsGetDriveMemberListResponse finalResult = result;

                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        CmTaskManager.getInstance().revokeWaitScreenNow();
                        
                        // On success the old rows are replaced. sortMemberArray reorders the list
                        // in place and sets both counts before they are displayed.
                        if (finalResult != null && finalResult.errorCode == 0) {
                            m_memberListDataAdapter.clear();
                            List<Map<String, Object>> list = finalResult.list;
                            sortMemberArray(list);
                            m_memberListDataAdapter.addAll(list);  
                            m_memberListDataAdapter.notifyDataSetChanged();
                            updateUserCount();
                            updateReinviteButtonEnable();
                        }
                        else {
                            // A missing response is reported as error code 100. The dialog closes
                            // after the alert because it has no list to show.
                            int errorCode = finalResult != null ? finalResult.errorCode : 100;
                            CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), errorCode);
                            dismiss();
                        }
                    }
                });
            }
        }, null, null);
    }
    
    /**
     * リストユーザーの状態で、招待ボタンの有効/無効を切り替える
     */
    public void updateReinviteButtonEnable(){
        // Scans until the first pending invitation is found. For example, rows with status 1, 1, 0
        // enable the button on the third row; if every row has status 1, the loop ends and the
        // button is disabled.
        int size = m_memberListDataAdapter.getCount();
        for(int i = 0; i < size; i++){
            Map<String, Object> item = m_memberListDataAdapter.getItem(i);
            int status;
            // Assumes every row map has an Integer status. A missing value would fail when
            // unboxed.
            status =  (Integer) item.get("status");
            // Status 0 marks a pending invitation, the same state the rows show with the inviting
            // prefix.
            if(status == 0){
                m_reinviteBtn.setEnabled(true);
                return;
            }
        }
        m_reinviteBtn.setEnabled(false);
    }
    
    /**
     * カラムの人数をセットする
     */
    void updateUserCount(){
        Resources r = CmUtils.getApplicationContext().getResources();
        // Both labels use the same participant-count format string, filled with the counts set by
        // sortMemberArray or adjusted after a delete.
        m_teacherCountText.setText(String.format(r.getString(R.string.ShareBar_Participants_Count), m_teacherCount));
        m_studentCountText.setText(String.format(r.getString(R.string.ShareBar_Participants_Count), m_studentCount));
    }
    
    
    /*
     * Handle Methods
     */
    // MARK: Handle methods
    /**
     * 選択状態変更ハンドラ
     */
    private void handleMemberListViewSelectionChanged(){
        // Any ticked row enables delete. An empty list disables it.
        boolean selCount = m_deleteItemArray.size() > 0;
        m_deleteBtn.setEnabled(selCount);
    }
    
    /**
     * 削除ボタンハンドラ
     */
    private void handleDeleteButtonTap(){
        
        // A tap with nothing ticked does nothing.
        if(m_deleteItemArray.isEmpty() == false){
            // The default message asks to cancel invitations. It switches to the
            // remove-from-members message if even one ticked row is a joined member (status 1).
            // For example, two pending rows plus one member row give the remove message.
            int messageId = R.string.Cabinet_SdAddMemberDlgCancelInviteMsgConfirm;
            // 「メンバーから削除」が選ばれたか、確認して選ばれていたら、表示を変える。
            for (Map<String, Object> itemMap : m_deleteItemArray) {
                if ((Integer) (itemMap.get("status")) == 1) {
                    // メンバーから削除
                    messageId = R.string.CabinetSd_DriveMember_DgMsg_RemoveFromMemberConfirm;
                    break;
                }
            }
            
            // The server call is made from this listener. The which argument is not checked inside
            // it.
            CmUtils.yesNoDialog(getActivity(), messageId, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Make wait screen.
                    CmTaskManager.getInstance().invokeWaitScreenNow();
                    CmTaskManager.getInstance().runOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            CsExcludeMemberFromDriveParam param = new CsExcludeMemberFromDriveParam();
                            param.driveId = m_driveId;
                            // The live selection list itself is sent, so it must not change until
                            // the result arrives.
                            param.userList = m_deleteItemArray;
                            
                            // 通信する
                            final CsExcludeMemberFromDriveResponse result = (CsExcludeMemberFromDriveResponse) CsCloudService.executeWithAutoLoginFor("executeExcludeMemberFromDriveWithParam", param);
                            
                            // Post main thread.
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    CmTaskManager.getInstance().revokeWaitScreenNow();
                                    
                                    // On success each ticked map is removed from the adapter by
                                    // equality, and the teacher or student count is reduced
                                    // according to its isTeacher value.
                                    if (result != null && result.errorCode == 0) {
                                        // コンテンツで選択されているユーザー分カウントをマイナスする。
                                        for (Map<String, Object> tempDic : m_deleteItemArray) {
                                            m_memberListDataAdapter.remove(tempDic);
                                            //isTeacher (1: 教師, 0: 生徒)
                                            if (((Integer)tempDic.get("isTeacher")).equals(1)) {
                                                m_teacherCount --;       //引算
                                            }else {
                                                m_studentCount --;       //引算
                                            }
                                        }
                                        // デリートリストをクリアする。
                                        m_deleteItemArray.clear();
                                        // ボタンenableの制御。
                                        handleMemberListViewSelectionChanged();
                                        // 強制表示更新する。
                                        updateUserCount();
                                        
                                        updateReinviteButtonEnable();
                                    }else {
                                        CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
                                    }
                                }
                            });
                        }
                    });
                }
            }, false);
        }
    }
    
    /**
     * メンバー追加ボタンハンドラ
     */
    private void handleAddMemberButtonTap(){

        // 現在のメンバーのユーザーIDのリストを渡す。
        ArrayList<String> userIdList = new ArrayList<String>();
        // Collects the ids of joined members only (status 1). Pending invitees are not passed, so
        // the picker does not treat them as already added.
        int size = m_memberListDataAdapter.getCount();
        for(int i = 0; i < size; i++){
            Map<String, Object> item = m_memberListDataAdapter.getItem(i);
            if ((Integer)item.get("status") == 1) {
                userIdList.add(CmUtils.toString(item.get("id")));
            }
        }
        
        // ユーザー選択ダイアログ
        CabinetUserSelectDialog selectDialog = new CabinetUserSelectDialog();
        selectDialog.alreadyAddedUserIdList = userIdList;
        // Runs after the picker returns its chosen users. An empty or null choice is ignored in
        // inviteToDriveWithUserIdList.
        selectDialog.afterAction = new ICabinetUserSelectDialogAfterAction() {
            @Override
            public void action(List<Map<String, Object>> userDicArray) {
                inviteToDriveWithUserIdList(userDicArray);
            }
        };
        // The picker is shown through getFragmentManager(), while the reinvite dialog uses the
        // activity's support fragment manager.
        selectDialog.show(getFragmentManager(), "CabinetUserSlectDialog");
    }
    
    /**
     * 選択されたユーザーを、ドライブに招待 する。
     * @param userDicArray 選択されたユーザーのリスト
     */
    private void inviteToDriveWithUserIdList(final List<Map<String, Object>> userDicArray){
        // Nothing is sent and no wait screen is shown when no users were chosen.
        if (userDicArray == null || userDicArray.isEmpty()) {
            return;
        }
        
        // Make wait screen.
        CmTaskManager.getInstance().invokeWaitScreenNow();
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                
                CsInviteToDriveParam param = new CsInviteToDriveParam();
                param.driveId = m_driveId;
                
                // Each chosen map is turned into a new map holding only its userId and invite type
                // 0. The picker's maps are read by the key userId, not id.
                List<Map<String, Object>> argUserIdList = new ArrayList<Map<String,Object>>();
                for(Map<String, Object> dictionary : userDicArray){
                    Map<String, Object> inviteUser = new HashMap<String, Object>();
                    inviteUser.put("userId", (String) dictionary.get("userId"));
                    
                    final int CS_DC_INVITED_USER_TYPE_DRIVE_COMMON_USER = 0;  ///< ドライブの一般ユーザー
                    inviteUser.put("type", CS_DC_INVITED_USER_TYPE_DRIVE_COMMON_USER);  //!< 招待ユーザータイプ

                    argUserIdList.add(inviteUser);
                }
                param.userIdList = argUserIdList;

                // 通信する
                final CsInviteToDriveResponse result = (CsInviteToDriveResponse)CsCloudService.executeWithAutoLoginFor("executeInviteToDriveWithParam", param);
                // The list reload starts from this background task, before the result is posted to
                // the UI thread. Its own wait screen and request follow.
                if (result != null && result.errorCode == 0) {
                    // 成功したときだけ、カウントを更新する。
                    refreshMemberList();
                }
                
                // Post main thread.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        CmTaskManager.getInstance().revokeWaitScreenNow();
                        
                        // On success a message is shown only when the server reports the user was
                        // already a member. An ordinary success shows no message on this path.
                        if (result != null && result.errorCode == 0) {
                            Resources r = getActivity().getResources();
                            if (result.isAlreadyMember) {
                                CmUtils.confirmDialog(getActivity(), r.getString(R.string.CabinetSdAlreadyMember_Msg), null, null);
                            }
                        }
                        else {
                            CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * ユーザータイプの変更
     * @param groupCtrl ラジオグループCTRL
     * @param groupItemId 選択されたid
     * @param itemValue listのデータ
     */
    void handleRoleChanged(final RadioGroup groupCtrl, final int groupItemId, final Map<String, Object> itemValue){
        // The stored server type for the row, used to decide whether the checked radio is really a
        // change.
        int currentValue = (Integer) itemValue.get("type");
        
        // The control ID is compared with the one mapped from the stored type, so re-checking the
        // same role, for example when getView restores a row, does not send a request.
        if (roleToCtrlId(currentValue) == groupItemId) {
            // 変更がない場合は何もしない
            return;
        }
        
        // Make wait screen.
        CmTaskManager.getInstance().invokeWaitScreenNow();
        // The request runs off the UI thread. The row map is updated only after the server accepts
        // the change.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
                
                // ユーザータイプ変更APIのパラメータ設定
                CsUpdateMemberTypeParams params = new CsUpdateMemberTypeParams();
                // 対象ドライブ
                params.driveId = m_driveId;
                // ユーザリスト設定
                params.userList = new ArrayList<Map<String,Object>>();
                final Map<String, Object> aUser = new HashMap<String, Object>();
                // Only id, name and the new role are sent. The role comes from ctrlIdToRole, so
                // choosing Admin sends 2 and choosing Editor sends 0.
                aUser.put("id", itemValue.get("id"));
                aUser.put("name", itemValue.get("name"));
                aUser.put("type", ctrlIdToRole(groupItemId));
                params.userList.add(aUser);
                
                //通信する
                final CsUpdateMemberTypeResponse result = (CsUpdateMemberTypeResponse)CsCloudService.executeWithAutoLoginFor("executeUpdateMemberTypeWithParam", params);
                
                // Post main thread.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        CmTaskManager.getInstance().revokeWaitScreenNow();

                        // On success the row's stored type becomes the new role, so later getView
                        // calls and comparisons use it.
                        if (result != null && result.errorCode == 0) {
                            itemValue.put("type", ctrlIdToRole(groupItemId));
                        }else {
                            // On failure the radio is checked back to the stored role. This fires
                            // the listener again, but the guard above sees no change and sends
                            // nothing. No response is reported as code 100.
                            groupCtrl.check(roleToCtrlId((Integer) itemValue.get("type")));
                            int errorCode = result != null ? result.errorCode : 100;
                            CabinetUserUtils.showCabinetUserErrorAlertDialog(getActivity(), errorCode);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * 招待ボタンハンドラ
     */
    private void handleReinviteButtonTap(){
        // Opens the reinvite dialog for the same drive. It is reachable only through the reinvite
        // button.
        DriveMemberReInviteDialog dialog = new DriveMemberReInviteDialog(m_driveId);
        dialog.show(getActivity().getSupportFragmentManager(), "DriveMemberReInviteDialog");

    }
    
    /*
     * Delegate Methods
     */
    // MARK: Delegate methods
    /**
     * 閉じるボタンハンドラ
     * @param v View
     */
    @Override
    public void onDone (View v) {
        // Wired to the dialog's close button (mClose is true). It dismisses the dialog without any
        // further server call.
        this.dismiss ();
    }
    
    
    /**
     * 招待メールアドレス入力後の処理
     */
    @Override
    public void OnDone_UserManagementCallBack(final ArrayList<String> mailaddressList, final String inviteMessage) {
        
        // Make wait screen.
        CmTaskManager.getInstance().invokeWaitScreenNow();
        // The addresses are copied and recorded in the management history under an empty key
        // before the invite request is sent.
        ArrayList<String> newAddressList = new ArrayList<String>(mailaddressList);
        m_userManage.addUserManagementHistory("", newAddressList);  // record to for future.
        CmTaskManager.getInstance().runOnBackground(new Runnable() {
            @Override
            public void run() {
         
                CsInviteToDriveParam param = new CsInviteToDriveParam();
                param.driveId = m_driveId;
                
                // メールアドレスごとに招待ユーザーを作成する
                List<Map<String, Object>> mailaddressArray = new ArrayList<Map<String, Object>>();
                // Each email address becomes one entry of type 0. The optional invite message is
                // sent once for the whole request.
                for (String mailaddr : mailaddressList) {
                    Map<String, Object> user = new HashMap<String, Object>();
                    user.put("email", mailaddr);
                    final int CS_DC_INVITED_USER_TYPE_DRIVE_COMMON_USER = 0;  ///< ドライブの一般ユーザー
                    user.put("type", CS_DC_INVITED_USER_TYPE_DRIVE_COMMON_USER);  //!< 招待ユーザータイプ
                    mailaddressArray.add(user);
                }

                param.emailList = mailaddressArray;
                param.message = inviteMessage;
                
                // 通信する
                final CsInviteToDriveResponse result = (CsInviteToDriveResponse)CsCloudService.executeWithAutoLoginFor("executeInviteToDriveWithParam", param);
                // As with user invites, a successful response starts a list reload from the
                // background thread before the UI callback runs.
                if (result != null && result.errorCode == 0) {
                    // 成功したときだけ、カウントを更新する。
                    refreshMemberList();
                }
                
                // Post main thread.
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        CmTaskManager.getInstance().revokeWaitScreenNow();
                        
                        // Unlike the user-picker path, an ordinary success here shows a
                        // confirmation message. An already-member reply shows the already-member
                        // message instead.
                        if (result != null && result.errorCode == 0) {
                            Resources r = getActivity().getResources();
                            if (result.isAlreadyMember) {
                                CmUtils.confirmDialog(getActivity(), r.getString(R.string.CabinetSdAlreadyMember_Msg), null, null);
                            } else {
                                CmUtils.confirmDialog(getActivity(), r.getString(R.string.CabinetSd_DriveMember_DgMsg_InvitationSuccess), null, null);
                            }
                        } else {
                            
                            // Any failure, including no response, is passed to the shared error
                            // handler with the raw result.
                            CabinetUserUtils.analiseCabinetUserError(getActivity(), result);
                        }
                    }
                });
                
            }
        });
    }
    
    /*
     * Private Methods
     */
    // MARK: Private methods
    
    /**
     * 先生と生徒の人数をカウントしながらソート
     * @param list リストのデータ群
     */
    void sortMemberArray(List<Map<String, Object>> list){
        // Splits the rows into two lists and keeps the original order within each. For example,
        // [S1, T1, S2, T2] becomes [T1, T2, S1, S2], with both counts set to 2.
        List<Map<String, Object>> teacherList = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> studentList = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> itemMap : list) {
            Integer isTeacher = (Integer) itemMap.get("isTeacher");
            // A missing isTeacher value is treated as a student in both the ordering and the
            // count.
            if (isTeacher != null && isTeacher.equals(1)) {
                teacherList.add(itemMap);
            }
            else {
                studentList.add(itemMap);
            }
        }
        
        m_teacherCount = teacherList.size();
        m_studentCount = studentList.size();
        // The caller's list is rewritten in place, so the sorted order is what gets added to the
        // adapter.
        list.clear();
        list.addAll(teacherList);
        list.addAll(studentList);
    }
    
    /**
     * Server role value 2, sent when Admin is chosen and compared in the row label logic.
     */
    static final int CS_DC_USER_TYPE_PERMIT_READ_MANAGE = 2;    ///< 閲覧可/管理者
    
    /**
     * CTRL idからユーザータイプへ変換
     * @param ctrlId CTRL id
     * @return ユーザータイプ
     */
    static int ctrlIdToRole(int ctrlId){
        // Any control id other than Admin, including Editor, maps to role 0.
        switch (ctrlId){
            case R.id.typeRadioGroup_Admin:
                return DriveMemberAdminDialog.CS_DC_USER_TYPE_PERMIT_READ_MANAGE;
            case R.id.typeRadioGroup_Editor:
            default:
                return 0;
        }
    }
    /**
     * CStype転換
     * @param cstype CS type
     * @return Ctrl id
     */
    static int roleToCtrlId(int cstype){
        // Roles 1 and 2 both show as Admin, and any other value shows as Editor. A type-1 row
        // therefore displays Admin, and re-choosing Admin on it sends nothing because
        // roleToCtrlId(1) already matches.
        switch (cstype){
            case 1:
            case DriveMemberAdminDialog.CS_DC_USER_TYPE_PERMIT_READ_MANAGE:
                return R.id.typeRadioGroup_Admin;
            default:
                return R.id.typeRadioGroup_Editor;
        }
    }
    
    /*
     * MemberListAdapter
     */
    class MemberListAdapter extends ArrayAdapter<Map<String, Object>>
    {
        private LayoutInflater m_layoutInflater;
        
        public MemberListAdapter(Context context)
        {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);
            m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled row views are reused, so every listener and state below is reset or
            // reassigned for the current item.
            View rowView = convertView;
            if (rowView == null) {
                // 新しくViewを作成
                rowView = m_layoutInflater.inflate(R.layout.dialog_drive_member_admin_listitem, null);
            }
            
            final Map<String, Object> itemData = getItem(position);

            String name = (String) itemData.get("name");
            if (name == null || name.isEmpty()) {
                // Rows with no name show the no-nickname string.
                name = getResources().getString(R.string.Cabinet_SdMemberNoNickname);
            }
            String id = (String) itemData.get("id");
            int type    = (Integer) itemData.get("type"); //!< キーの値
            int status  = (Integer) itemData.get("status"); // 招待ステータス
            // Any non-zero isOwner value counts as owner.
            boolean isOwner = (Integer)itemData.get("isOwner") != 0; //!< オーナーか否か

            // Compares the row id with the signed-in user's id. Neither the owner nor the current
            // user can be ticked for removal or have their role changed.
            boolean isSelf = id.equals(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().userId);
            
            final CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkBox);
            if ((isOwner == false) && (isSelf == false)) {
                checkBox.setVisibility(View.VISIBLE);
              // The old listener is removed before setChecked, so restoring a recycled row's state
              // does not add or remove maps in the deletion list.
              checkBox.setOnCheckedChangeListener(null);

                // 削除ユーザー管理アレイのチェック状態をチェックボックスに反映する。
              checkBox.setChecked(m_deleteItemArray.contains(itemData));
              // Adds or removes this row's map in the shared deletion list. Removal uses equality,
              // so the map is matched by content.
              checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // アレイのチェック状態を更新する。
                    if (isChecked) {
                        m_deleteItemArray.add(itemData);
                    } else{
                        m_deleteItemArray.remove(itemData);
                    }
                    // ボタンのenableの更新
                    handleMemberListViewSelectionChanged();
                }
              });
            } else {
            	// Owner and self rows keep an unchecked, invisible checkbox with no listeners, so
            	// they can never enter the deletion list.
            	checkBox.setVisibility(View.INVISIBLE);
            	checkBox.setOnCheckedChangeListener(null);
            	checkBox.setOnClickListener(null);
            	
                checkBox.setChecked(false);
                
            }
            
            ImageView imageView = (ImageView)rowView.findViewById(R.id.roleImage);
            //isTeacher (1: 教師, 0: 生徒)
            final boolean isTeacher = (Integer) (itemData.get("isTeacher")) == 1;
            if (isTeacher) {
                imageView.setImageResource(R.drawable.school_user_teacher);
            } else {
                imageView.setImageResource(R.drawable.school_user_student);
            }
            TextView loginNameText = (TextView) rowView.findViewById(R.id.loginName);
            String loginName = (String) itemData.get("loginName");
            // Cleared explicitly when there is no login name, so a recycled row does not show the
            // previous row's text.
            loginNameText.setText(loginName != null && !loginName.isEmpty() ? loginName : "");
            
            final TextView textView = (TextView)rowView.findViewById(R.id.name);
            // Pending invitations (status 0) get the inviting prefix before the name.
            if (status == 0) {
                // 招待中のユーザー状態は名前の先頭に [招待中] をつける
                textView.setText(String.format("[%s] %s", getActivity().getResources().getString(R.string.MailAddrDlg_TableRowPrefixInviting), name));
            }else {
                textView.setText(name);
            }
            // Tapping the name toggles the checkbox. On owner or self rows the checkbox has no
            // listener, so the toggle does not touch the deletion list.
            textView.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View arg0) {
                    // チェックボックスのチェック状態を反転する。
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            
            final HorizontalScrollView scrollView = (HorizontalScrollView)rowView.findViewById(com.zenvitec.video.R.id.scrollView);

            // レイアウト後、名前の幅をscrollViewの幅に合わせる。
            ViewTreeObserver viewTreeObserver = rowView.getViewTreeObserver();
            // After layout, a name narrower than its scroll view is widened to fill it, which
            // makes the whole strip respond to the toggle tap.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int width = scrollView.getWidth();   // ScrollViewの幅を取得（名前の部分の幅）
                    if (textView.getWidth() < width) {
                        // 名前の長さが新しい幅よりも狭い場合は、名前の幅を新しい幅と同じにする。
                        textView.setWidth(width);
                    }
                }
            });
            
            
            UiRadioGroup groupCtrl = (UiRadioGroup) rowView.findViewById(R.id.typeRadioGroup);
            UiRadioButton adminRadio = (UiRadioButton)rowView.findViewById(R.id.typeRadioGroup_Admin);
            UiRadioButton editorRadio = (UiRadioButton)rowView.findViewById(R.id.typeRadioGroup_Editor);
            // The listener is cleared before the role is restored, so showing a row does not call
            // handleRoleChanged.
            groupCtrl.setOnCheckedChangeListener(null);
            // Selects the radio for the stored type through roleToCtrlId, so types 1 and 2 both
            // select Admin.
            groupCtrl.check(roleToCtrlId(type));

            // Only rows that are neither the owner nor the current user get a role listener.
            if ((isOwner == false) && (isSelf == false)) {
                // 自分以外の時
                editorRadio.setEnabled(true);
                // Each role change goes to handleRoleChanged with this row's map, which is updated
                // only after the server accepts the change.
                groupCtrl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final RadioGroup group, final int checkedId)
                    {
                        handleRoleChanged(group, checkedId, itemData);
                    }
                });
            }else {
                // ラジオボタンを無効化
                editorRadio.setEnabled(false);
            }
            
            // オーナーのアドミンタイトル変更対応
            if (isOwner && (type != DriveMemberAdminDialog.CS_DC_USER_TYPE_PERMIT_READ_MANAGE)) {
                // オーナーの場合
                adminRadio.setMainTitle(CmUtils.loadString(R.string.CabinetSdUserTypeOwnew));
            }
            else {
                // The owner's Admin radio shows the owner title unless the owner's type is 2. For
                // example, an owner with type 1 shows the owner title. Every other row shows the
                // admin title.
                adminRadio.setMainTitle(CmUtils.loadString(R.string.Cabinet_SdDriveAdmin));
            }

            // クラス別ドライブの場合は権限変更を不可能にする
            TextView labelType = (TextView)rowView.findViewById(R.id.labelType);
            
            // On a class drive the radios are hidden and a fixed label is shown instead: the owner
            // label, the admin label for type 2, or the editor label for any other type.
            if (m_groupId != null)
            {
                labelType.setVisibility(View.VISIBLE);
                groupCtrl.setVisibility(View.GONE);
                if (isOwner) {
                    labelType.setText(R.string.CabinetSdUserTypeOwnew);
                }
                else if (type == CS_DC_USER_TYPE_PERMIT_READ_MANAGE) {
                    labelType.setText(R.string.Cabinet_SdDriveAdmin);
                }
                else {
                    labelType.setText(R.string.Cabinet_SdDriveEditor);
                }
            }
            else {
                labelType.setVisibility(View.GONE);
                groupCtrl.setVisibility(View.VISIBLE);
            }
            
            // The same row view is returned with fresh bindings, whether it was just inflated or
            // recycled.
            return rowView;
        }
    }


}
