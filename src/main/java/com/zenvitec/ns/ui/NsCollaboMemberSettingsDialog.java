/*
 * Edits the participant list of a collaboration room in a dialog. Member rows come from the
 * presenter, speaker and visitor maps and from the group list, and live in a list adapter kept
 * sorted by group, then class number, then name. Each row has a delete checkbox, a background
 * tinted by its group, and a spinner that moves the row, or every checked row, to another group
 * and re-sorts it. Separate dialogs handle adding users, replacing the class and editing groups.
 * On Done, updateLocalData rebuilds the role arrays and each group's "user-list", and the result
 * goes to the first target that is set: the school callback, the create-document dialog, the
 * settings dialog, or a room-update task.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScClassImportDialog;
import com.zenvitec.forSchool.ui.ScClassListDialog;
import com.zenvitec.forSchool.ui.ScGroupListDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskForUpdateRoomInfo;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.cabinet.user.management.CabinetUserSelectDialog;
import com.zenvitec.nt.cabinet.user.management.ICabinetUserSelectDialogAfterAction;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.UiDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCollaboMemberSettingsDialog extends UiDialog {
	/**
	 * Callback for school mode: gets the class name typed into the dialog and the rebuilt group
	 * list once Done passes its name checks.
	 */
	public interface INsCollaboMemberSettingsDialogAfterActionForSchool {
		public void action(String newClassName, List<Map<String,Object>> groupDicList);
	}
	
	/** @name プロパティ */
	///@{
	public List<Map<String, Object>> m_presenterArray;			// プレゼンター [Map<String,Object>("type":, "address":, "userId":, "nickname":)]
	public List<Map<String, Object>> m_speakerArray;				// スピーカー [Map<String,Object>("type":, "address":, "userId":, "nickname":)]
	public List<Map<String, Object>> m_visitorArray;				// ビジター [Map<String,Object>("type":, "address":, "userId":, "nickname":)]

	public String m_roomId;		///< ルームID
	public String m_email;		///< メールアドレス
	public String m_password;	///< パスワード
	public String m_qwd;			///< Qwdコード
	
	/**
	 * Each entry is a map with "group-id", "group-name" and "user-list". The position of an entry
	 * in this list is the sort key for its members. updateLocalData inserts a "TEACHER" group at
	 * index 0 when none exists.
	 */
	public List<Map<String, Object>> m_groupList;	///< 学校版用のグループ情報、クラス情報

	public String m_ownerUserId;	///< テンプレ元ドキュメントのオーナーID
	public String m_ownerNickName;	///< テンプレ元ドキュメントのオーナーのニックネーム
	public String m_myUserId;	///< 自分のユーザーID
	public String m_myAddress;	///< 自分のアドレス
	public String m_prevClassName;
	/**
	 * Done rejects a class name that equals, case-sensitively, any entry of this list.
	 */
	public List<String> m_alreadyClassNameList;
	/**
	 * When non-null, the dialog runs in school mode: the title changes, the class name panel is
	 * shown, the footer panel is hidden, and Done hands the class name to this callback instead of
	 * saving.
	 */
	public INsCollaboMemberSettingsDialogAfterActionForSchool m_afterActionForSchool;	///< 学校版用のアクションデリゲート
	public String m_companyId;

	/** クラス番号リスト */
	public Map<String,String> m_userClassNumberMap = null;						// [ユーザーID, クラス番号]
	public DocumentSettings2 m_documentSettingsDlg;	///< セッティングダイアログ
	/**
	 * When set, Done copies the room type and group list back into this dialog and closes without
	 * any server update.
	 */
	public NsCreateCollaboDocumentDialogEx m_createCollaboDlg;	///< NsCreateCollaboDocumentDialogExのバックリンク

	/** ドライブID */
	public String m_driveId = null;
	/**
	 * Picks the subtitle of the guest button; any value other than the three listed leaves the
	 * subtitle unchanged.
	 */
	public String m_roomType = "casual";	///< ルームタイプ(casual/formal/limited)

	///@}
	/** @name lifecycle */
	///@{
	public NsCollaboMemberSettingsDialog() {
	}

	///@}
	/** @name data members */
	///@{
	boolean m_processOnCreate = false;

	/**
	 * Applied only when users are added from the picker. Every existing row outside the "TEACHER"
	 * group counts toward it, and so does each student added in that pass. For example, with 299
	 * counted rows and three students picked, the first student is added and the other two are
	 * skipped.
	 */
	static final int kMemberUserLimitForSchool = 300;	///< 教師を除くメンバーの最大数
	// 参照
	UserManagement m_userManage;

	UiButton m_addUserBtn;
	UiButton m_deleteBtn;
	TextView m_memberCountLabel;	///< "%d人の参加者"を表示するテキストビューへのリンク
	UiButton m_guestBtn;			///< 閲覧者管理ボタンへのリンク

	UiButton m_manageGroupBtn;
	UiButton m_changeClassBtn;
	UiButton m_importClassBtn;

	/**
	 * Holds the group display names for every row spinner, in the same order as
	 * m_groupIdSpinnerList, so spinner position i maps to that list's group id. Both are cleared
	 * when the groups change and are refilled lazily in getView.
	 */
	ArrayAdapter<String> m_groupIdSpinnerAdapter;
	List<GroupItemData> m_groupIdSpinnerList;

	MemberListAdapter m_memberListDataAdapter;	///< 参加者リスト
	ListView m_memberListView;
	/**
	 * Holds the checked rows. They are the targets of deletion and also of a group move.
	 * MemberItemData does not override equals, so contains and remove match by identity.
	 */
	ArrayList<MemberItemData> m_deleteItemArray = new ArrayList<MemberItemData>();	///< 削除対象配列

	EditText m_classNameText;

	///@}
	/** @name target action events */
	///@{
	private void handleMemberListViewSelectionChanged() {
		// Delete is enabled only while at least one row is checked.
		m_deleteBtn.setEnabled( m_deleteItemArray.size() > 0 );
	}

	/**
	 * Removing rows keeps the remaining order, so no re-sort is needed. Clearing the selection and
	 * refreshing the count keep the button state and label in step.
	 */
	private void handleDeleteButtonTap() {
		for(MemberItemData data : m_deleteItemArray){
			m_memberListDataAdapter.remove(data);
		}
		m_deleteItemArray.clear();
		this.handleMemberListViewSelectionChanged();
		this.updateUserCount();
	}

	private void handleAddMemberButtonTap() {
		// Only "dcUser" rows contribute, each id once, so the picker can mark users already
		// present. Address rows have no user id to match.
		ArrayList<String> alreadyAddedUserIdList = new ArrayList<String>();
		for (int i=0; i<m_memberListDataAdapter.getCount(); i++) {
			MemberItemData data = m_memberListDataAdapter.getItem(i);
			boolean isDcuser = data.isDcUser;
			String userId = data.userId;
			if(isDcuser && !alreadyAddedUserIdList.contains(userId)){
				alreadyAddedUserIdList.add(userId);
			}
		}

		CabinetUserSelectDialog dlg = new CabinetUserSelectDialog();
		dlg.alreadyAddedUserIdList = alreadyAddedUserIdList;
		dlg.afterAction = new ICabinetUserSelectDialogAfterAction() {
			public void action(List<Map<String, Object>> dicList) {
				// 数制限
				int count = 0;
				// Counts rows whose group is not "TEACHER"; ungrouped rows and address rows count
				// too.
				for (int i=0; i<m_memberListDataAdapter.getCount(); i++) {
					MemberItemData item = m_memberListDataAdapter.getItem(i);
					if ((item.groupId == null) || !item.groupId.equals("TEACHER")) {
						count++;
					}
				}
				if (dicList != null) {
					for (Map<String, Object> dic : dicList) {
						String userId = (String)dic.get("userId");
						String userName = (String)dic.get("nickname");
						// A class number from the picker wins; otherwise the number map or the
						// group user-lists supply it, with "" when neither has one.
						String className = (String)NsCollaboUtils.GetValue(dic, "classNumber");
						if (className == null) {
							// クラス番号リスト使用
							className = getClassNumber(userId);
						}
						// Picker entries without an "isTeacher" flag are skipped entirely.
						Boolean isTeacher = (Boolean)dic.get("isTeacher");
						if (isTeacher != null) {
							if (isTeacher.booleanValue() == false) {
								// 生徒の場合のみ、数制限を見る
								if (count >= kMemberUserLimitForSchool) {
									continue;
								}
								count++;
							}
							// Teachers enter as role 0, which addMemberItem forces into the
							// "TEACHER" group. Students enter as role 2 with a null group, which
							// becomes ungrouped (""). Neither is marked as owner or self.
							addMemberItemByUserId(userId, userName, isTeacher ? 0 : 2, false, false, null, className);
						}
					}
				}
			}
		};
		// The picker is shown without blocking; the callback above runs later, when the user
		// confirms.
		dlg.safeShow("CabinetUserSlectDialog");
	}

	private void handleGuestButtonTap() {
		// The guest dialog gets a back-reference to this dialog.
		NsCollaboMemberSettingsForGuestDialog dlg = new NsCollaboMemberSettingsForGuestDialog();
		dlg.m_memberSettingsDlg = this;
		dlg.safeShow("NsCollaboMemberSettingsForGuestDialog");
	}

	/**
	 * updateLocalData runs before any branch, so the role arrays and group user-lists match the
	 * visible rows no matter which target receives them.
	 */
	@Override
	public void onDone(View v) {
		// ローカルにデータを反映する
		this.updateLocalData();
		
		if (m_afterActionForSchool != null) {
			// クラス情報をアクションに返す
			String className = m_classNameText.getText().toString();
			// An empty name shows an alert and returns, leaving the dialog open for correction.
			if (className == null || className.length() == 0) {
				NsCollaboUtils.showAlertMessage(R.string.School_ManageParticipantsDlg_Msg_Error_No_ClassName);
				// ダイアログを閉じずに戻る
				return;
			}
			if (m_alreadyClassNameList != null) {
				for (String alreadyClassName : m_alreadyClassNameList) {
					if (alreadyClassName.equals(className)) {
						NsCollaboUtils.showAlertMessage(R.string.School_ManageParticipantsDlg_Msg_Error_Exist_ClassName);
						return;
					}
				}
			}
			// The dialog is dismissed before the callback runs.
			this.dismiss();
			m_afterActionForSchool.action(className, m_groupList);
			return;
		}
		if (m_createCollaboDlg != null) {
			// ルームタイプとグループ情報をNsCreateCollaboDocumentDialogEx側に反映する
			m_createCollaboDlg.m_roomType = m_roomType;
			m_createCollaboDlg.m_groupList = m_groupList;
			this.dismiss();
			return;

		} else if (m_documentSettingsDlg != null) {
			// The settings dialog receives the room type held before this call; this dialog then
			// records "formal" as its own room type.
			String prevRoomType = m_roomType;
			m_roomType = "formal";
			m_documentSettingsDlg.setShareTempateSetting(prevRoomType, m_presenterArray, m_speakerArray, m_visitorArray);
			this.dismiss();			
			return;
		}
		
		// With no delegate or back-link set, the current room id, credentials, role arrays and
		// group list go to the update task, which also gets a reference to this dialog.
		NsCollaboBgTaskForUpdateRoomInfo task = new NsCollaboBgTaskForUpdateRoomInfo(null);
		task.roomId = m_roomId;
		task.email = m_email;
		task.password = m_password;
		task.qwd = m_qwd;
		task.dialog = this;
		task.roomType = m_roomType;
		task.formalPresenterArray = m_presenterArray;
		task.formalSpeakerArray = m_speakerArray;
		task.formalVisitorArray = m_visitorArray;
		task.companyId = m_companyId;
		task.groupList = m_groupList;
		task.doInBackground();
	}

	///@}
	/** @name internal methods */
	///@{
	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dlg;

		// レイアウトID未設定かつ保存状態ありの場合は再生成とみなす
		boolean useDefaultLayout = ((mViewId == 0xFFFFFFFF) && (savedInstanceState != null));

		// While this flag is true, sortUserForGroupNo skips scrolling, so the initial fill does
		// not move the list.
		m_processOnCreate = true;
		this.setModal(true);
		// The layout id is assigned only after useDefaultLayout has been computed from its unset
		// value, so the recreation test sees the state before this call.
		mViewId = R.layout.dialog_collabo_member_settings;
		mTitleId = R.string.ManageParticipantsDlg_Role_Title;
		if (m_afterActionForSchool != null) {
			if (m_prevClassName == null) {
				mTitleId = R.string.School_ManageParticipantsDlg_Add_ClassInfo;
			} else {
				mTitleId = R.string.School_ManageParticipantsDlg_Edit_ClassInfo;
			}
		}
		mV4Compatible = true;
		// The base class builds the dialog from mViewId and mTitleId, so both must be set first.
		dlg = super.onCreateDialog(savedInstanceState);

		// 縦横切り替えとかの時にダイアログを作り直す場合、次からの初期化処理は不要
		if (useDefaultLayout == true) {
			return dlg;
		}

		// On tablets the container ends up 450dp wide, because the second width assignment
		// overwrites the first. Its height is 550dp, capped at the window height minus the header
		// height, both in dip. Example: a 500dp window with a 50dp header caps the height at
		// 450dp.
		if (CmUtils.isTabletSize(getActivity()) == true) {
			View containerLayout = dlg.findViewById(R.id.containerLayout);
			ViewGroup.LayoutParams layoutParams = containerLayout.getLayoutParams();
			layoutParams.width = (int)CmUtils.dipToPx(600.0f);
			layoutParams.width = (int)CmUtils.dipToPx(450.0f);
			layoutParams.height = (int)CmUtils.dipToPx(550.0f);
			View header = dlg.findViewById(R.id.dlgHeaderLayout);

			if (header != null) {
				DisplayMetrics metrics = CmUtils.getDisplayMetrics();
				LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams)header.getLayoutParams();
				int windowHeightDip = (int)CmUtils.pxToDip(metrics.heightPixels);
				int headerHeight = (int)CmUtils.pxToDip(headerLayoutParams.height);
				int heightDip = windowHeightDip - headerHeight;
				layoutParams.height = Math.min(layoutParams.height, (int)CmUtils.dipToPx(heightDip));
			}

			containerLayout.setLayoutParams(layoutParams);
		}

		// クラス情報の入力欄の表示・非表示
		View schoolClassNamePanel = dlg.findViewById(R.id.schoolClassNamePanel);
		// The class name field appears only in school mode.
		schoolClassNamePanel.setVisibility((m_afterActionForSchool != null) ? View.VISIBLE : View.GONE);

		// ボタンパネル
		View schoolHeaderButtonPanel = dlg.findViewById(R.id.schoolHeaderButtonPanel);
		// The school header buttons are always shown and the plain header is always hidden. The
		// school footer is hidden only in school mode.
		schoolHeaderButtonPanel.setVisibility(View.VISIBLE);
		View headerButtonPanel = dlg.findViewById(R.id.headerButtonPanel);
		headerButtonPanel.setVisibility(View.GONE);
		View footerButtonPanel = dlg.findViewById(R.id.schoolFooterButtonPanel);
		footerButtonPanel.setVisibility((m_afterActionForSchool != null) ? View.GONE : View.VISIBLE);

		m_classNameText = (EditText)dlg.findViewById(R.id.classNameText);

		m_addUserBtn = (UiButton)dlg.findViewById(R.id.addMemberBtnForSchool);
		m_deleteBtn = (UiButton)dlg.findViewById(R.id.deleteBtnForSchool);

		m_manageGroupBtn = (UiButton)dlg.findViewById(R.id.manageGroupBtn);
		m_manageGroupBtn.setOnClickListener(new View.OnClickListener() {		//グループ管理ボタンの登録
			@Override
			public void onClick(View v) {
				handleManageGroupButtonTap();
			}
		});

		m_changeClassBtn = (UiButton)dlg.findViewById(R.id.changeClassBtn);
		m_changeClassBtn.setOnClickListener(new View.OnClickListener() {		//クラス選択ボタンの登録
			@Override
			public void onClick(View v) {
				handleChangeClassButtonTap();
			}
		});

		m_importClassBtn = (UiButton)dlg.findViewById(R.id.importClassBtn);
		m_importClassBtn.setOnClickListener(new View.OnClickListener() {		//クラスインポートボタンの登録
			@Override
			public void onClick(View v) {
				handleImportClassButtonTap();
			}
		});

		// The adapters are created only when null, so an instance reused across view recreation
		// keeps its rows and spinner data. The override draws the collapsed spinner text at 12sp.
		if(m_groupIdSpinnerAdapter == null){
			m_groupIdSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item) {
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					TextView textView = ((TextView)view.findViewById(android.R.id.text1));
					textView.setTextSize(12);
					return view;
				}
			};
			m_groupIdSpinnerAdapter.setDropDownViewResource(R.layout.school_spinner_drop_down_item);
		}
		if(m_groupIdSpinnerList == null){
			m_groupIdSpinnerList = new ArrayList<GroupItemData>();
		}

		m_memberListView = (ListView)dlg.findViewById(R.id.memberList);
		if(m_memberListDataAdapter == null){
			m_memberListDataAdapter = new MemberListAdapter(getActivity());
		}
		// Rows added to the adapter before this point, such as on an earlier pass, appear again
		// here.
		m_memberListView.setAdapter(m_memberListDataAdapter);

		m_addUserBtn.setOnClickListener(new View.OnClickListener() {		//参加者追加ボタンの登録
			@Override
			public void onClick(View v) {
				handleAddMemberButtonTap();
			}
		});
		m_deleteBtn.setOnClickListener(new View.OnClickListener() {		//参加者削除ボタンの登録
			@Override
			public void onClick(View v) {
				handleDeleteButtonTap();
			}
		});

		m_memberCountLabel = (TextView)dlg.findViewById(R.id.memberCountLabel);

		m_guestBtn = (UiButton)dlg.findViewById(R.id.guestBtn);
		m_guestBtn.setOnClickListener(new View.OnClickListener() {		//ゲストボタンの登録
			@Override
			public void onClick(View v) {
				handleGuestButtonTap();
			}
		});
		// ゲスト管理ボタンは表示しない
		m_guestBtn.setVisibility(View.GONE);

		// ローカルデータでユーザーキューを作り直す
		if (m_memberListDataAdapter.getCount() > 0) {
			// An adapter that already has rows only gets its count label refreshed; refilling it
			// would duplicate every member.
			this.updateUserCount();
			
		} else {
			// テンプレ元ドキュメントのオーナーの処理
			if (m_ownerUserId != null) {
				// The owner row goes first with role 0 and isOwner set. Owner rows cannot be
				// checked, and updateLocalData leaves them out of the role arrays.
				this.addMemberItemByUserId(m_ownerUserId, m_ownerNickName, 0, true,
								(m_myUserId != null) && (m_myUserId.equals(m_ownerUserId))
				);	// isMyself
			}

			// Presenter
			for (Map<String, Object> info : m_presenterArray) {
				// Roles 0, 1 and 2 come from the presenter, speaker and visitor arrays, which must
				// be non-null here. Each insertion sorts itself into place.
				this.addMemberItemWithDic(info, 0);
			}

			// Speaker
			for (Map<String, Object> info : m_speakerArray) {
				this.addMemberItemWithDic(info, 1);
			}

			// Visitor
			for (Map<String, Object> info : m_visitorArray) {
				this.addMemberItemWithDic(info, 2);
			}
		}

		updateGuestBtnLabel();

		// A non-null previous class name preloads the name field, which in school mode also
		// selects the edit title.
		if(m_prevClassName != null){
			m_classNameText.setText(m_prevClassName);
		}

		m_processOnCreate = false;

		return dlg;
	}

	/**
	 * Moves one row to its sorted place, assuming every other row is already sorted. Rows order by
	 * group number, then decimal class numbers ascending, then non-decimal class numbers by
	 * collation, then rows without a class number by name. The row first walks backward and stops
	 * at the first predecessor it belongs after. Only if it did not move does it walk forward.
	 * Example: a group-1 row with class "3" appended after group-2 rows walks back past them and
	 * past a group-1 "5", then stops after a group-1 "2".
	 */
	private void sortUserForGroupNo(MemberItemData insertedMamberData){
		int insertedIndex = m_memberListDataAdapter.getPosition(insertedMamberData);
		int insertedGroupNo = getBelogGroupNo(insertedMamberData);
		String insertedMemberName = insertedMamberData.nickName;
		String insertedMemberClassNumber = insertedMamberData.classNumber;

		int newIndex = insertedIndex;
		// The collator uses the default locale, so the order of names and non-decimal class
		// numbers follows that locale.
		final Collator collator = Collator.getInstance();

		for (int i = insertedIndex; i > 0; i--) {
			MemberItemData m_data = m_memberListDataAdapter.getItem(i - 1);
			int groupNo = getBelogGroupNo(m_data);

			if(groupNo < insertedGroupNo){
				//挿入対象データよりも所属グループ番号が少なければ、そこで挿入対象データのインデックスが確定
				break;
			}else if(groupNo == insertedGroupNo){
				//挿入対象データと同じグループ番号の場合、クラス番号、ユーザー名の順で比較
				String m_memberName = m_data.nickName;
				String m_classNumber = m_data.classNumber;
				// True means the inserted row belongs after this predecessor, which stops the
				// walk. For a decimal class number that requires a decimal predecessor with a
				// smaller value. For a non-decimal one it requires a non-empty predecessor that is
				// decimal or collates lower. Without a class number, any numbered predecessor, or
				// a lower-collating name, qualifies. Equal numbers give false, so the new row
				// moves before rows with an equal number.
				boolean swap =
					(
						(insertedMemberClassNumber != null) && (insertedMemberClassNumber.length() > 0) ?
							ScSchoolUtils.isDecimal(insertedMemberClassNumber) ?
								(m_classNumber != null) && (m_classNumber.length() > 0) && ScSchoolUtils.isDecimal(m_classNumber)
									&& (CmUtils.toInt(insertedMemberClassNumber) > CmUtils.toInt(m_classNumber))
							:
								(m_classNumber != null) && (m_classNumber.length() > 0)
									&& (ScSchoolUtils.isDecimal(m_classNumber) || (collator.compare(insertedMemberClassNumber, m_classNumber) > 0))
						:
							(m_classNumber != null) && (m_classNumber.length() > 0) || (collator.compare(insertedMemberName, m_memberName) > 0)
					) 
				;
			
				if(swap) {
					break;
				}
			}
			
			// Reached for predecessors in a higher group, or in the same group that should follow
			// the inserted row.
			newIndex = i - 1;
		}
		if((insertedIndex == newIndex)){
			//後方の要素との比較
			for (int i = insertedIndex; i < (m_memberListDataAdapter.getCount() - 1); i++) {
				MemberItemData m_data = m_memberListDataAdapter.getItem(i + 1);
				int groupNo = this.getBelogGroupNo(m_data);

				if(insertedGroupNo < groupNo){
					//挿入対象データよりも所属グループ番号が大きければ、そこで挿入対象データのインデックスが確定
					break;
				}else if(insertedGroupNo == groupNo){
				
					//挿入対象データと同じグループ番号の場合、クラス番号、ユーザー名の順で比較
					String m_memberName = m_data.nickName;
					String m_classNumber = m_data.classNumber;
					// True means the inserted row belongs before this successor, which stops the
					// walk. A decimal row stops before an empty, non-decimal or larger-numbered
					// successor. A non-decimal row stops before an empty successor, or before a
					// non-decimal one that collates higher. A row without a class number stops
					// only before an empty successor whose name collates higher.
					boolean swap =
						(
							(insertedMemberClassNumber != null) && (insertedMemberClassNumber.length() > 0) ?
								ScSchoolUtils.isDecimal(insertedMemberClassNumber) ?
									((m_classNumber == null) || (m_classNumber.length() == 0)) || !ScSchoolUtils.isDecimal(m_classNumber) || (CmUtils.toInt(insertedMemberClassNumber) < CmUtils.toInt(m_classNumber))
								:
								((m_classNumber == null) || (m_classNumber.length() == 0)) || !ScSchoolUtils.isDecimal(m_classNumber) && (collator.compare(insertedMemberClassNumber, m_classNumber) < 0)
								:
									((m_classNumber == null) || (m_classNumber.length() == 0)) && (collator.compare(insertedMemberName, m_memberName) < 0)
						)
					;

					if(swap){
						break;
					}
				}
				newIndex = i + 1;
			}
		}

		// The remove-then-insert works because newIndex was computed with the row still in place;
		// both walks only ever step past rows on one side of it.
		if(insertedIndex != newIndex){
			//入れ替えを行う
			m_memberListDataAdapter.remove(insertedMamberData);
			m_memberListDataAdapter.insert(insertedMamberData, newIndex);

			if(!m_processOnCreate){
				//ダイアログの出現時ではなく、編集中にユーザーを追加したときのみスクロールを行う
				m_memberListView.smoothScrollToPosition(newIndex);
			}
		}
	}

	/**
	 * TEACHER rows get -1 and sort first. Null, "" or unknown group ids get MAX_VALUE and sort
	 * last. Other rows use the index of their group in m_groupList, which must be non-null.
	 */
	private int getBelogGroupNo(MemberItemData memberData){
		//所属しているグループのインデックスを返す、グループのソートはグループ登録順に準じている
		//所属なし　: MAX_VALUE
		//先生グループ : -1
		int index = Integer.MAX_VALUE;

		if((memberData.groupId != null) && memberData.groupId.equals("TEACHER")){
			index = -1;
		}else if((memberData.groupId != null) && !memberData.groupId.equals("")){
			for(int i=0;i<m_groupList.size();i++){
				Map<String, Object> groupItemData = m_groupList.get(i);
				if(groupItemData != null){
					String groupId = (String)NsCollaboUtils.GetValue(groupItemData, "group-id");
					if((groupId != null) && groupId.equals(memberData.groupId))
					{
						index = i;
						break;
					}
				}
			}
		}

		return index;
	}

	private void handleManageGroupButtonTap(){
		// The group dialog receives a new list of the same group maps, so it can add or remove
		// groups without changing m_groupList until its callback runs.
		ScGroupListDialog dlg = new ScGroupListDialog();

		dlg.initDialog(true);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.addAll(m_groupList);
		dlg.m_groupList = list;

		dlg.m_afterAction = new ScGroupListDialog.IScGroupListDialogAfterAction() {
			@Override
			public void action(String createdClassDic) {
				// The edited list replaces m_groupList, and both spinner stores are emptied so the
				// next getView rebuilds them from the new groups.
				m_groupList = dlg.m_groupList;
				m_groupIdSpinnerAdapter.clear();
				m_groupIdSpinnerList.clear();

				List<String> groupIdList = new ArrayList<String>();
				for (Map<String, Object> group : m_groupList) {
					String groupId = (String)NsCollaboUtils.GetValue(group, "group-id");
					if ((groupId == null) || (groupId.equals(""))) {
						continue;
					}
					groupIdList.add(groupId);
				}
				//存在しないグループに帰属していたメンバーを所属なしに戻す
				List<MemberItemData> list = new ArrayList<MemberItemData>();
				for(int i=0;i<m_memberListDataAdapter.getCount();i++){
					list.add(m_memberListDataAdapter.getItem(i));
				}
				for(MemberItemData data : list){
					// Members whose group no longer exists become ungrouped (""). Teachers keep
					// their "TEACHER" group id.
					if(!"TEACHER".equals(data.groupId) && !groupIdList.contains(data.groupId)){
						data.groupId = "";
					}
					// Every row is re-sorted, since group positions may have changed even for rows
					// that kept their group.
					sortUserForGroupNo(data);
					m_memberListDataAdapter.notifyDataSetChanged();

				}
			}
		};
		dlg.safeShow("ScGroupListDialog");
	}

	/**
	 * Each target takes the new group and is re-sorted on its own. The checked set is then
	 * cleared, so a multi-row move ends the selection.
	 */
	private void handleChangedGroup(List<MemberItemData> changedDatas, String changedGroupId){
		for(MemberItemData data : changedDatas){
			data.groupId = changedGroupId;
			sortUserForGroupNo(data);
		}
		if(!(m_deleteItemArray.size() == 0)){
			m_deleteItemArray.clear();
		}
		m_memberListDataAdapter.notifyDataSetChanged();
	}

	private void handleChangeClassButtonTap(){
		ScClassListDialog dlg = new ScClassListDialog();

		// In select mode the callback gets the chosen class map; a null map, or one without a name
		// or group list, does nothing.
		dlg.initDialog(ScClassListDialog.Mode.SelectMode, null, null, null, new ScClassListDialog.IScClassListDialogAfterAction(){
			@SuppressWarnings("unchecked")
			@Override
			public void action(Map<String, Object> itemDic) {

				if(itemDic == null){
					return;
				}

				final String classname = (String)NsCollaboUtils.GetValue(itemDic, "className");
				final List<Map<String, Object>> groupDicList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(itemDic, "groupDicList");

				if((classname != null) && (groupDicList != null)){
					String alertStr = CmUtils.loadString(R.string.School_ManageParticipantsDlg_Msg_Change_Class);
					// "%@" placeholders in the resource become "%s" so String.format can insert
					// the class name.
					alertStr = alertStr.replace("%@", "%s");
					String messageStr = String.format(alertStr, classname);

					CmUtils.yesNoDialog(getActivity(),
							messageStr,
							null,
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Walking from the end keeps the indices still to be visited
									// valid while rows are removed. Only the owner row survives.
									for(int i=m_memberListDataAdapter.getCount()-1;i>=0;i--){
										MemberItemData data = m_memberListDataAdapter.getItem(i);
										if(!data.isOwner){
											m_memberListDataAdapter.remove(data);
										}
									}
									updateUserCount();

									// The new group list must be in place before the rows are
									// added, because addMemberItemWithDic looks up each student's
									// group and class number in it.
									m_groupList = new ArrayList<Map<String, Object>>();
									m_groupList.addAll(groupDicList);
									m_groupIdSpinnerAdapter.clear();
									m_groupIdSpinnerList.clear();

									// Splits the class's group members into "teacher" and "member"
									// lists, given the owner's user id; teachers become presenters
									// and the others visitors.
									Map<String, Object> memberDics = ScSchoolUtils.getMemberDicListFromGroupList(m_groupList, m_ownerUserId);
									List<Map<String, Object>> teacherDics = (List<Map<String, Object>>)NsCollaboUtils.GetValue(memberDics, "teacher");
									List<Map<String, Object>> studentDics = (List<Map<String, Object>>)NsCollaboUtils.GetValue(memberDics, "member");
									
									// Presenter
									for (Map<String, Object> teacherDic : teacherDics) {
										addMemberItemWithDic(teacherDic, 0);
									}

									// Visitor
									for (Map<String, Object> studentDic : studentDics) {
										addMemberItemWithDic(studentDic, 2);
									}
									// m_processOnCreate is false here, so each insertion may also
									// scroll; this final call returns the list to the top.
									m_memberListView.smoothScrollToPosition(0);
									m_memberListDataAdapter.notifyDataSetChanged();
								}
							}
					);
				}
			}
		});
		dlg.safeShow("ScClassListDialog");
	}

	private void handleImportClassButtonTap(){

		//ローカルデータを反映してからグループ情報を渡す
		updateLocalData();

		ScClassImportDialog dlg = new ScClassImportDialog();
		dlg.m_afterAction = new ScClassImportDialog.IScClassImportDialogAfterAction(){
			@Override
			public void action(String importedClassName) {
				// The imported name becomes the previous class name here and, when set, in the
				// create-document dialog.
				m_prevClassName = importedClassName;

				//クラス名をNsCreateCollaboDocumentDialogExに通知
				if(m_createCollaboDlg != null){
					m_createCollaboDlg.m_className = importedClassName;
				}

				NsCollaboUtils.showAlertMessage(R.string.School_ManageParticipantsDlg_Msg_Import_Class);
			}
		};
		dlg.m_prevClassName = m_prevClassName;
		dlg.m_groupList = m_groupList;
		dlg.safeShow("ScClassImportDialog");
	}


	/**
	 * @brief		ディクショナリ情報を元に所属情報を追加する
	 * @description	外部から呼ばれることは基本的にない
	 * @param		infoDic		Map<String,Object>("type":, "addres":, "userId":, "nickname":)
	 * @param		role		ROLE_XXX
	 */
	void addMemberItemWithDic(Map<String, Object> infoDic, int role)
	{
		// "type" must be present. Types other than "dcUser" and "mailUser" are ignored.
		String itemType = (String)infoDic.get("type");
		if (itemType.equals("dcUser")) {
			// Drive Cabinetユーザー
			String userId = (String)infoDic.get("userId");
			// Presenters are forced into "TEACHER". Other roles take the group whose user-list
			// holds this id, or "" when none does. isMyself is only ever true for presenters.
			this.addMemberItemByUserId(
						userId,
						(String)infoDic.get("nickname"),
						role,
						false,	// owner
						(role == 0) && (m_myUserId != null) && (m_myUserId.equals(userId)),	// isMyself
						role == 0 ? "TEACHER" : getBelongGroupId(userId), getClassNumber(userId));	// クラス番号リスト使用(クラス番号があれば)
		} else if (itemType.equals("mailUser")) {
			// e-mailユーザー
			String address = (String)infoDic.get("address");
			// Address users match the own address ignoring case and get no group or class number.
			this.addMemberItemByAddress(
						address,
						role,
						false,	// owner
						(role == 0) && (m_myAddress != null) && (m_myAddress.equalsIgnoreCase(address))	// isMyself
			);
		}
	}

	//ボタンラベルに表示するテキストを更新
	public void updateGuestBtnLabel(){
		// Reads the label from application resources and sets it as the subtitle of the guest
		// button.
		Resources resources = CmUtils.getApplicationContext().getResources();
		int labelId = 0;

		//ダイアログ閲覧時にセットするだけなので候補は3つ
		if(m_roomType.equals("casual")){
			labelId = R.string.ManageParticipantsDlg_RoomType_Casual;
		}else if(m_roomType.equals("formal")){
			labelId = R.string.ManageParticipantsDlg_RoomType_Formal;
		}else if(m_roomType.equals("limited")){
			labelId = R.string.ManageParticipantsDlg_RoomType_Limited;
		}else{
			return;
		}
		m_guestBtn.setSubTitle(resources.getString(labelId));

	}

	/**
	 * @brief		参照ユーザー数表示を更新する
	 * @description	"simpleString:ShareBar_Participants_Count"
	 */
	void updateUserCount()
	{
		// The count includes the owner and teacher rows, not just students.
		String labelFormat = getResources().getString(R.string.ShareBar_Participants_Count);
		String labelStr = String.format(labelFormat, m_memberListDataAdapter.getCount());
		m_memberCountLabel.setText(labelStr);
	}

	/**
	 * @brief		参照ユーザーを追加する
	 * @description	外部から呼ばれると情報が壊れる可能性が高い
	 */
	void addMemberItemByUserId(String userId, String name, int role, boolean isOwner, boolean isMyself)
	{
		// This overload adds the row with no group and an empty class number.
		this.addMemberItemByUserId(userId, name, role, isOwner, isMyself, null, "");	// クラス番号なし
	}

	// グループIDとクラス番号を指定して追加
	void addMemberItemByUserId(String userId, String name, int role, boolean isOwner, boolean isMyself, String groupId, String classNumber)
	{
		// Rows without a user id are dropped silently, and a missing name becomes "" so the label
		// falls back to the no-nickname text.
		if ((userId == null) || (userId.length() == 0)) {
			return;
		}
		if (name == null) {
			name = "";
		}
		this.addMemberItem(true, userId, name, "", role, isOwner, isMyself, groupId, classNumber);
	}

	/**
	 * @brief		参照ユーザーを追加する
	 * @description	外部から呼ばれると情報が壊れる可能性が高い
	 */
	void addMemberItemByAddress(String address, int role, boolean isOwner, boolean isMyself)
	{
		// A null or empty address adds nothing.
		if ((address == null) || (address.length() == 0)) {
			return;
		}
		this.addMemberItem(false, "", "", address, role, isOwner, isMyself, null, "");
	}

	/**
	 * @brief		参照ユーザーを追加する
	 */
	void addMemberItem(final boolean isDcUser, final String userId, final String nickName, final String address, final int role, final boolean isOwner, final boolean isMyself, final String initialGroupId, final String classNumber)
	{
		// アドレスかニックネームのテキストを生成
		Resources resources = this.getResources();
		// "dcUser" rows show the nickname, or a placeholder when it is empty. Address rows use a
		// formatted label when an owner id is set, and the raw address otherwise.
		String labelText;
		if (isDcUser) {
			// Drive Cabinetを利用するユーザーの場合
			if (nickName != null && nickName.length() > 0) {
				labelText = nickName;
			} else {
				labelText = resources.getString(R.string.Cabinet_SdMemberNoNickname);
			}
		} else {
			if (m_ownerUserId != null) {
				String formatString = resources.getString(R.string.ManageParticipantsDlg_Address_User_Format);
				formatString = formatString.replace("%@", "%s");
				labelText = String.format(formatString, address);

			} else {
				labelText = address;
			}
		}
		String groupId;
		// Role 0 always lands in "TEACHER", overriding any requested group; the other roles use
		// the requested group, or "" when none is given.
		if(role == 0){
			//管理者グループに強制
			groupId = "TEACHER";

		}else{
			//所属なし
			if(initialGroupId == null){
				groupId = "";
			}else{
				groupId = initialGroupId;
			}
		}
		MemberItemData data = new MemberItemData();
		data.labelText = labelText;
		data.isDcUser = isDcUser;
		data.address = address;
		data.role = role;
		data.userId = userId;
		data.nickName = nickName;
		data.classNumber = classNumber;
		data.isOwner = isOwner;
		data.isMyself = isMyself;
		data.groupId = groupId;
		data.parentDlg = this;
		// Appending and then sorting keeps the list ordered after every single addition, so later
		// sorts can rely on it.
		m_memberListDataAdapter.add(data);
		this.sortUserForGroupNo(data);
		this.updateUserCount();
	}

	/**
	 * @brief		参照ユーザーの更新
	 * @description	本メソッド実行時に更新用のローカルデータを更新する
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<String> updateLocalData()
	{
		// Rebuilds the outputs from the rows. Each group's user-list is emptied in place, and a
		// TEACHER group is ensured at the front. Each row, owner included, is then appended to the
		// first group with a matching id and a user-list. Non-owner rows go to the role arrays,
		// and the addresses of address rows are returned. Example: owner, presenter T2, and
		// visitor S1 in "g1" give presenters [T2] and visitors [S1], TEACHER holding owner and T2,
		// and g1 holding S1.
		boolean teacherGroupExist = false;
		//前回追加したユーザー情報等が残らないように、user-listを一旦クリアしておく
		for(Map<String, Object> itemData : m_groupList){
			List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(itemData, "user-list");
			if(userList != null){
				// The lists are cleared rather than replaced, so any other holder of these group
				// maps sees the same lists.
				userList.clear();
			}

			String groupId = (String)NsCollaboUtils.GetValue(itemData, "group-id");
			if("TEACHER".equals(groupId)){
				teacherGroupExist = true;
			}
		}
		
		if(teacherGroupExist == false){
			Map<String, Object> teacherGroupDic = ScSchoolUtils.createGroupDicForTeacher();
			// Inserting at index 0 shifts every other group index by one, but their relative
			// order, and so the row sort, stays the same.
			m_groupList.add(0, teacherGroupDic);

		}
		//更新用のデータを取得
		ArrayList<String> updateDataListOfAddress = new ArrayList<String>();
		m_presenterArray.clear();
		m_speakerArray.clear();
		m_visitorArray.clear();

		//ユーザー一覧からユーザーの情報を取り出して、リストを作成する
		for(int i=0;i<m_memberListDataAdapter.getCount();i++){
			MemberItemData data = m_memberListDataAdapter.getItem(i);
			String userGroupId = data.groupId;
			//所属グループのuser-listに追加
			for(Map<String, Object> itemData : m_groupList){
				String groupId = (String)NsCollaboUtils.GetValue(itemData, "group-id");
				// Ungrouped rows ("") land only in a group whose id is ""; otherwise they appear
				// in no user-list.
				if((groupId == null) || !groupId.equals(userGroupId)){
					continue;
				}
				List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(itemData, "user-list");
				if (userList == null) {
					continue;
				}
				Map<String, Object> userData = new HashMap<String , Object>();
				userData.put("user-id", data.userId);
				userData.put("user-name", data.nickName);
				userData.put("class-number", data.classNumber);
				userList.add(userData);
				break;
			}

			boolean isDcUser = data.isDcUser;
			String address = data.address;
			String userId = data.userId;
			String nickname = data.nickName;
			String myClassNumber = data.classNumber;
			int role = data.role;

			if(!data.isOwner){
				// The initializer block fills the map from the captured final locals; each
				// non-owner row gets its own map.
				Map<String, Object> infoDic = new HashMap<String, Object>() {
					{
						this.put("type", isDcUser ? "dcUser" : "mailUser");
						this.put("address", address);
						this.put("userId", userId);
						this.put("nickname", nickname);
						this.put("classNumber", myClassNumber);
					}
				};

				if (!isDcUser) {
					if ((address != null) && (address.length() > 0)) {
						updateDataListOfAddress.add(address);
					}
				}

				// A role outside 0 to 2 puts the row in no array.
				switch (role) {
					case 0:
						m_presenterArray.add(infoDic);
						break;

					case 1:
						m_speakerArray.add(infoDic);
						break;

					case 2:
						m_visitorArray.add(infoDic);
						break;
				}
			}
			

		}
		return updateDataListOfAddress;
	}
	
	///@}

	@SuppressWarnings("unchecked")
	private String getBelongGroupId(String userId){
		// Returns the id of the first group whose user-list contains this user, or "" when there
		// is no list or no match.
		if(m_groupList != null){
		
			for(Map<String, Object> groupDatas : m_groupList){
				if (groupDatas == null) {
					continue;
				}
				List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(groupDatas, "user-list");
				if (userList == null) {
					continue;
				}
				for(Map<String, Object> userDatas : userList){
					String catchedUserId = (String)NsCollaboUtils.GetValue(userDatas, "user-id");
					if((catchedUserId != null) &&catchedUserId.equals(userId)){
						return (String)NsCollaboUtils.GetValue(groupDatas, "group-id");
					}
				}
			}
		}
		return "";
	}

	// クラス番号リストを使用する場合
	@SuppressWarnings("unchecked")
	private String getClassNumber(String userId){
		// The number map is consulted only while an editor controller instance exists. After that
		// the first group user-list entry with this id supplies "class-number", and "" is returned
		// when nothing matches.
		if (NtEditorWindowController.getInstance() != null) {
			String result = NsCollaboUtils.GetStringValue(m_userClassNumberMap, userId);
			if (result != null) {
				return result;
			}
		}

		// グループ情報から抽出
		if(m_groupList != null){
		
			for(Map<String, Object> groupDatas : m_groupList){
				if (groupDatas == null) {
					continue;
				}
				List<Map<String, Object>> userList = (List<Map<String, Object>>)NsCollaboUtils.GetValue(groupDatas, "user-list");
				if (userList == null) {
					continue;
				}
				for(Map<String, Object> userDatas : userList){
					String catchedUserId = (String)NsCollaboUtils.GetValue(userDatas, "user-id");
					if((catchedUserId != null) &&catchedUserId.equals(userId)){
						return (String)NsCollaboUtils.GetValue(userDatas, "class-number");
					}
				}
			}
		}
		return "";
	}

	// 教師・所属なしを除いたグループ内でのインデックスを返す。見つからなければ-1
	public int getIndexForGroupId(String selectedGroupId){
		// Numbers only real groups, skipping "TEACHER" and "", so the first real group gets 0;
		// with groups [TEACHER, "", g1, g2], g2 gets 1. selectedGroupId and every stored group id
		// must be non-null.
		if("TEACHER".equals(selectedGroupId)){
			return -1;
		}
		String groupId;
		if(selectedGroupId.length() == 0){
			return -1;
		}
		int index = 0;
		boolean find = false;
		for(Map<String, Object> groupData : m_groupList){
			groupId = (String)NsCollaboUtils.GetValue(groupData, "group-id");
			if(groupId.length() == 0){
				continue;
			}

			if(groupId.equals("TEACHER")){
				continue;
			}

			if(selectedGroupId.equals(groupId)){
				find = true;
				break;
			}
			index++;
		}
		if(find){
			return index;
		}else{
			return -1;
		}
	}

	/**
	 * A spinner entry pairing a group id with its display name; the "" group carries the no-group
	 * label.
	 */
	class GroupItemData {
		public String groupId;
		public String groupName;

		public GroupItemData(String groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}
	}

	/**
	 * One row of the member list. It has no equals override, so adapter and list lookups match the
	 * same instance.
	 */
	class MemberItemData {
		public String labelText;
		public boolean isDcUser;
		public String address;
		public int role;		///< 0:Presenter, 1:Speaker, 2:Visitor
		public String userId;
		public String nickName;
		public String classNumber;		// クラス番号
		public boolean isOwner;		///< ドキュメントのオーナーの場合にtrue
		public boolean isMyself;		///< 自分自身の場合にtrue
		public String groupId;			//	所属するグループのID
		public NsCollaboMemberSettingsDialog parentDlg;
	}

	/**
	 * The resource id 0 passed to the base class is never used for rows, because getView inflates
	 * its own layout.
	 */
	class MemberListAdapter extends ArrayAdapter<MemberItemData>
	{
		private LayoutInflater m_layoutInflater;

		public MemberListAdapter(Context context)
		{
			super(context, 0);
			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views keep their old listeners, so each listener is detached before its
			// widget state is set; otherwise setting the state would run the handlers for the
			// row's previous item.
			View view;
			if (convertView == null) {
				view = m_layoutInflater.inflate(R.layout.dialog_collabo_member_settings_listitem, null);
			} else {
				view = convertView;
			}
			final MemberItemData itemData = this.getItem(position);
			final String labelStr = itemData.labelText;
			final int role = itemData.role;
			boolean isOwner = itemData.isOwner;
			boolean isMyself = itemData.isMyself;

			final CheckBox button = (CheckBox)view.findViewById(R.id.checkBox);
			button.setOnCheckedChangeListener(null);
			// Owner and self rows get no visible checkbox and a null listener, so they can be
			// neither deleted nor selected for a move.
			if (isOwner || isMyself) {
				button.setVisibility(View.INVISIBLE);
				button.setChecked(false);
			} else {
				button.setVisibility(View.VISIBLE);
				button.setChecked(m_deleteItemArray.contains(itemData));
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
						if (isChecked) {
							m_deleteItemArray.add(itemData);
						} else {
							m_deleteItemArray.remove(itemData);
						}
						NsCollaboMemberSettingsDialog.this.handleMemberListViewSelectionChanged();
					}
				});
			}

			TextView textView = (TextView)view.findViewById(R.id.address);
			textView.setText(labelStr);
			// ラベルのタップでチェックを切り替える
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					button.setChecked(button.isChecked() ? false : true);
				}
			});
			final HorizontalScrollView scrollView = (HorizontalScrollView)view.findViewById(com.zenvitec.video.R.id.scrollView);
			// Once laid out, the label is widened to at least the scroll view's width, so the
			// tappable label spans the whole row.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int scrollViewWidth = scrollView.getWidth();
					int textViewWidth = textView.getWidth();
					if (textViewWidth < scrollViewWidth) {
						textView.setWidth(scrollViewWidth);
					}
				}
			});

			UiRadioGroup roleRadioGroup = (UiRadioGroup)view.findViewById(R.id.roleRadioGroup);
			roleRadioGroup.setVisibility(View.GONE);

			// Builds up to five tints: the first four background colors, plus the last one when
			// there are more than four, each at half alpha.
			List<Integer> categoryColorList = new ArrayList<Integer>();
			int[] backgroundColorArray = NtInkManager.backgroundColorArray();
			for(int i=0;i<backgroundColorArray.length;i++){
				if(i >= 4){
					break;
				}
				categoryColorList.add(getItemColor(backgroundColorArray[i]));
			}
			//白のことも考慮を追加
			if(backgroundColorArray.length > 4){
				categoryColorList.add(getItemColor(backgroundColorArray[backgroundColorArray.length - 1]));
			}

			int alongColorIndex = 0;
			// Java's % keeps the sign, so -1 from getIndexForGroupId (TEACHER, ungrouped or
			// unknown) stays -1 and the row is transparent; group index 6 maps to tint 1.
			alongColorIndex = (itemData.parentDlg.getIndexForGroupId(itemData.groupId)) % 5;
			if(alongColorIndex >= 0){
				view.setBackgroundColor(categoryColorList.get(alongColorIndex));
			}else{
				view.setBackgroundColor(Color.argb(0,255,255,255));
			}

			Spinner spinner = (Spinner)view.findViewById(R.id.groupSelectSpinner);
			TextView teacherLabelTexrView = (TextView)view.findViewById(R.id.teacherLabel);
			if(isPresenter(itemData)){
				teacherLabelTexrView.setVisibility(View.VISIBLE);
				//先生グループにはGroupIdは無いものとしておく(規則)
				spinner.setVisibility(View.GONE);
				
			}else{
				teacherLabelTexrView.setVisibility(View.GONE);
				spinner.setVisibility(View.VISIBLE);
				// While any rows are checked, only the spinners of checked rows (matched by user
				// id) are enabled; with none checked, all are enabled.
				spinner.setEnabled(isEnabledGroupSelectSpinner(itemData));
				// Built once from m_groupList, minus TEACHER, and rebuilt only after a group
				// change empties it. The adapter is then filled from the same list, so their
				// positions line up.
				if(m_groupIdSpinnerList.size() == 0){
					for(Map<String, Object> groupData : m_groupList){
						String groupId = (String)NsCollaboUtils.GetValue(groupData, "group-id");
						if("TEACHER".equals(groupId)){
							continue;
						}
						String groupName = "".equals(groupId) ?
							CmUtils.loadString(R.string.School_ManageParticipantsDlg_Label_NoGroup) :
							(String)NsCollaboUtils.GetValue(groupData, "group-name");
						m_groupIdSpinnerList.add(new GroupItemData(groupId, groupName));
					}
				}
				if(m_groupIdSpinnerAdapter.getCount() == 0){
					for(GroupItemData data : m_groupIdSpinnerList){
						m_groupIdSpinnerAdapter.add(data.groupName);
					}
				}
				spinner.setAdapter(m_groupIdSpinnerAdapter);
				int groupSpinnerPosition = getGroupSpinnerPosition(itemData);
				spinner.setOnItemSelectedListener(null);
				// Setting the position with no listener attached keeps rendering a row from moving
				// it to another group.
				spinner.setSelection(groupSpinnerPosition, false);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
						// グループの選択による移動
						String groupId = m_groupIdSpinnerList.get(pos).groupId;
						List<MemberItemData> targetList = new ArrayList<MemberItemData>();
						if(m_deleteItemArray.size() == 0){
							//１人のみを対象
							targetList.add(itemData);
						}else{
							//チェックされたユーザーをすべて対象
							for(MemberItemData data : m_deleteItemArray){
								if(data.role == 0){
									//管理者の移動はない。
									continue;
								}
								targetList.add(data);
							}
						}

						handleChangedGroup(targetList, groupId);

						handleMemberListViewSelectionChanged();
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
						return;
					}
				});
			}

			return view;
		}


		/**
		 * Keeps the RGB values and halves the alpha, truncating; a fully opaque color becomes
		 * alpha 127.
		 */
		public int getItemColor(int srcCode){
			float alpha = 0.5f; //カテゴリを見分けられるように
			return Color.argb((int)((float)Color.alpha(srcCode) * alpha),
				Color.red(srcCode),
				Color.green(srcCode),
				Color.blue(srcCode)
			);
		}

		boolean isPresenter(MemberItemData data){
			return data.role == 0;
		}

		boolean isEnabledGroupSelectSpinner(MemberItemData data){

			// With no parent or no checked rows, every spinner stays enabled.
			if(data.parentDlg == null || data.parentDlg.m_deleteItemArray == null || (data.parentDlg.m_deleteItemArray.size() <= 0)){
				return true;
			}
			for(MemberItemData deleteData : data.parentDlg.m_deleteItemArray){
				if(deleteData.userId.equals(data.userId)){
					return true;
				}
			}
			return false;
		}

		/**
		 * Falls back to 0, the first spinner entry, for rows that are ungrouped or whose group id
		 * is not in the spinner list.
		 */
		int getGroupSpinnerPosition(MemberItemData data){
			//ユーザーのもつグループIDに一致するスピナーの選択肢位置を返す
			if((data.groupId == null) || data.groupId.equals("")){
				return 0;
			}
			int groupCount = m_groupIdSpinnerList.size();
			for(int i=0;i<groupCount;i++){
				String groupId = m_groupIdSpinnerList.get(i).groupId;
				if((groupId != null) && groupId.equals(data.groupId)){
					return i;
				}
			}
			return 0;
		}
	}
}
