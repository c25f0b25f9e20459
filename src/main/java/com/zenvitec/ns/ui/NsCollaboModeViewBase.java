/*
 * Abstract fragment base for the collaboration bar and dialog; it mostly builds and maintains a
 * sectioned user list for school notes. updateSchoolUserList rebuilds the adapter's sections from
 * the main sheet's group list, then merges each connected user through appendUserInfoForSchool.
 * removeUserInfoForSchool and updateUserInfoForSchool keep the rows in step with later joins,
 * leaves and changes, and createScUserListHeader/createScUserListUserInfo bind the rows. The
 * selected row is shared state: m_userContextMenuTargetUserId and m_userContextMenuTargetUserDic
 * drive row highlighting, single-row redraws and the automatic closing of the user context menu.
 * Many hooks are empty here and do something only in a subclass; the static factory picks the bar
 * or the dialog by screen size.
 */
package com.zenvitec.ns.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScIndexPath;
import com.zenvitec.forSchool.ui.ScUserListAdapter;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.forSchool.ui.ScUserListSectionData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.HoverCm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// 共同編集モードのビュー（バー／ダイアログ）の基底クラスです。
abstract public class NsCollaboModeViewBase extends Fragment implements View.OnLayoutChangeListener, INsDirectionHandler {
	public static final String TAG_COLLABOMODEBAR = "CollaboModeBar";

	public interface ICollaboModeBarWidthChanged {
		abstract public void onWidthChanged(int newWidth);
	}
	
	/**
	 * No-op in this class; listener registration happens only in a subclass that overrides this
	 * pair.
	 */
	public void addStateChangedListener(ICollaboModeBarWidthChanged listener) {};
	public void removeStateChangedListener(ICollaboModeBarWidthChanged listener) {};
	
	public void initializePanel() {}
	public void onFeatureConditionChanged(FragmentActivity activity) {}
	
	public void appendUserInfo(NsCollaboUserInfo userInfo, int num) {}
	public void removeUserInfo(NsCollaboUserInfo userInfo, int num) {}
	/**
	 * Notifies the adapter and then closes the user context menu if its target can no longer be
	 * found in any section. The adapter field is dereferenced without a check, so it must be
	 * assigned before any list reload.
	 */
	public void reloadUserList() {
		m_userListDataAdapterForSchool.notifyDataSetChanged();
		checkShowedUserTableContextMenuEnable();
	}
	abstract void reloadUserListItem(int indexPathRow);
	public void updateStatusBtn() {}
	public abstract void updateSchoolStatusBtn(String statusStr);
	public abstract void updateSchoolTeacherModeBtn();
	
	boolean m_isInitialized;

	// dialog

	AlertDialog m_alertDialog = null;


	/**
	 * The alert is dismissed before the superclass tears down the view, so a registered dialog is
	 * not left open after the fragment's view is gone.
	 */
	public void onDestroyView() {
		this.dismissAlert();

		super.onDestroyView();
	}


	/**
	 * A tablet-sized activity gets an NsCollaboModeBar and every other size gets an
	 * NsCollaboModeDialog; the caller must still add the returned fragment itself.
	 */
	public static NsCollaboModeViewBase creaetNsCollaboModeWindow(FragmentActivity act) {
		NsCollaboModeViewBase result;

		if(CmUtils.isTabletSize(act)) {
			result = new NsCollaboModeBar();
		} else {
			result = new NsCollaboModeDialog();
		}
		
		return result;
	}



	/**
	 * In this base body the message and timestamp are ignored; the only effect is closing any
	 * registered alert.
	 */
	public void appendRoomUpdateMessage(final String message, String timestamp) {
		// 表示中のアラートを消す

		dismissAlert();
	}


	/**
	 * The null check and the reset to null make repeated calls harmless.
	 */
	void dismissAlert() {
		if(m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	public void setAlertDialog(AlertDialog alertDialog){
		m_alertDialog = alertDialog;
	}
	
	/**
	 * Starts a new collaboration document, passing false as the command's flag.
	 */
	void handleStartCollaboButtonTap() {
		// 開始ボタンが押された時の処理

		NsCollaboCommand.handleCollaboNewDocument(false);
	}



	// ユーザーモードに応じた画像
	public static final int USERLIST_BGCOLOR_NORMAL = Color.argb(0xFF, 0xff, 0xff, 0xff);			// 白
	/**
	 * Background for the row whose user id equals the context menu target; every other row uses
	 * the opaque white normal colour.
	 */
	public static final int USERLIST_BGCOLOR_SELECTED = Color.argb(0xFF, 0xf4, 0xf4, 0xf4);		// グレー

	/**
	 * Binds a plain collaboration row. The mode icon is chosen by testing bits in a fixed
	 * priority: 0x4, then 0x10, then 0x8, and otherwise the visitor icon. So a mode of 0x14 shows
	 * the presenter icon because 0x4 is tested first. A private layer dims the row to 0.3 alpha,
	 * and the row turns grey when its userId equals the menu target.
	 */
	View createUserInfoCtrl(View view, NsCollaboUserInfo userInfo) {
		int resId = 0;
		int userMode = userInfo.userMode;
		if ((userMode & 0x4) != 0) {
			resId = R.drawable.collabo_user_presenter;
		} else if ((userMode & 0x10) != 0) {
			resId = R.drawable.collabo_user_clerk;
		} else if ((userMode & 0x8) != 0) {
			resId = R.drawable.collabo_user_speaker;
		} else {
			resId = R.drawable.collabo_user_visitor;
		}
		ImageView modeIcon = (ImageView)view.findViewById(R.id.modeIcon);
		modeIcon.setImageResource(resId);

		// userInfo を表示
		TextView textView = (TextView)view.findViewById(R.id.nickName);
		textView.setText(userInfo.nickName);

		// 非共同編集モードの表示
		if ((userInfo.userMode & 0x2) != 0) {
			// Bit 0x2 takes priority over 0x20, so a mode of 0x22 shows no sub icon; only 0x20
			// without 0x2 shows the guest mark.
			resId = 0;
		} else if ((userInfo.userMode & 0x20) != 0) {
			resId = R.drawable.collabo_mark_guest;
		} else {
			resId = 0;
		}
		ImageView subIcon = (ImageView)view.findViewById(R.id.subIcon);
		subIcon.setImageResource(resId);

		// レイヤー非表示の場合はalpha
		view.setAlpha(userInfo.isPrivateLayer ? 0.3f : 1);

		// 選択されているセルの場合は背景色を変更する
		view.setBackgroundColor(m_userContextMenuTargetUserId != null && m_userContextMenuTargetUserId.equals(userInfo.userId) ? USERLIST_BGCOLOR_SELECTED : USERLIST_BGCOLOR_NORMAL);

		return(view);
	}

	/**
	 * Linear search of the manager's current user array for the menu target's userId. Returns null
	 * when there is no target, when the array is null, or when the target user is no longer in it.
	 */
	public NsCollaboUserInfo selectedUserInfo() {
		NsCollaboUserInfo result = null;
		List<NsCollaboUserInfo> array;

		if(m_userContextMenuTargetUserId != null) {
			array = NsCollaboManager.getInstance().userInfoArray();
			if(array != null) {
				for(NsCollaboUserInfo userInfo : array) {
					if(m_userContextMenuTargetUserId.equals(userInfo.userId)) {
						result = userInfo;
						break;
					}
				}
			}
		}
		return(result);
	}


	/**
	 * Closes every editor menu first and then clears the selection immediately (no delay), which
	 * also redraws the formerly selected row.
	 */
	void dismissUserContextMenu() {
		NtEditorWindowController.cancelAllMenus();
		popupDismissPopup(false);
	}

	/**
	 * With delay true, the clear is posted to a background task that then posts it back to the UI
	 * thread asynchronously. The selection therefore stays visible until the current UI-thread
	 * work has finished.
	 */
	void popupDismissPopup(boolean delay) {
		// delay が true の場合は UI スレッドで後から選択解除する
		if(!delay) {
			clearUserContextMenuTargetUserId();
		} else {
			CmTaskManager.getInstance().safeRunOnBackground(new Runnable(){
				@Override
				public void run() {
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable(){
						@Override
						public void run() {
							clearUserContextMenuTargetUserId();
						}
					});
				}
			});
		}
	}

	/**
	 * The index path is looked up before the target fields are nulled, because the lookup reads
	 * those fields. Looking it up afterwards would always return null, and the old row would keep
	 * its selected background.
	 */
	void clearUserContextMenuTargetUserId() {
		// メニューが開いて対象ユーザーが選択された後、閉じる際に選択解除するため
		// cell の背景色を再描画する
		ScIndexPath indexPath = userTableContextMenuTargetIndexForSchool();

		// All four target fields are reset together, so hasUserContextMenuTargetUserId reports
		// false afterwards.
		m_userContextMenuTargetUserId = null;
		m_userContextMenuTargetUserDic = null;
		m_userContextMenuTargetGroupDic = null;
		m_userContextMenuTargetIsPresenter = false;

		reloadUserListItemForSchool(indexPath);
	}

	/**
	 * Does nothing without a target. Otherwise the menu is dismissed when
	 * userTableContextMenuTargetIndexForSchool can no longer place the target in any section, for
	 * example after the user's row was removed by a reload.
	 */
	void checkShowedUserTableContextMenuEnable() {
		// ユーザーリストが更新された時などに、選択されていたユーザが有効な状態に無い場合はメニューを閉じる

		if(!hasUserContextMenuTargetUserId()) {
			return;
		}

		ScIndexPath userTableContextMenuTargetIndex = userTableContextMenuTargetIndexForSchool();
		boolean _shouldClose = (userTableContextMenuTargetIndex == null);

		if(_shouldClose) {
			dismissUserContextMenu();
		}
	}

	/**
	 * A target chosen only by its item data (an offline row with no userId) still counts as an
	 * open selection.
	 */
	public boolean hasUserContextMenuTargetUserId() {
		return(m_userContextMenuTargetUserId != null || m_userContextMenuTargetUserDic != null);
	}



	/**
	 * userId of the selected row. The row binders compare it to paint the selected background, and
	 * updateUserInfoForSchool compares it to decide whether to close the menu.
	 */
	String m_userContextMenuTargetUserId;
	/**
	 * Recorded presenter state of the target; updateUserInfoForSchool closes the menu when the
	 * incoming 0x4 bit no longer matches it.
	 */
	boolean m_userContextMenuTargetIsPresenter;

	// タップされたCellのタイプ
	public ScUserListItemData getSelectedUserDic() { return(this.m_userContextMenuTargetUserDic); };
	public ScUserListSectionData getSelectedGroupDic() { return(this.m_userContextMenuTargetGroupDic); };

	/**
	 * Item data of the selected row; used to find and highlight offline rows by dcUserId when no
	 * userId is available.
	 */
	ScUserListItemData m_userContextMenuTargetUserDic = null;
	/**
	 * Selected group section, returned by getSelectedGroupDic and cleared together with the user
	 * target.
	 */
	ScUserListSectionData m_userContextMenuTargetGroupDic = null;

	/**
	 * List view used for single-row redraws; while it is null, reloadUserListItemForSchool does
	 * nothing.
	 */
	ListView m_userList;



	//
	// School support
	//

	ScUserListAdapter m_userListDataAdapterForSchool;										// ScUserListItemData を保持するオブジェクト


	/**
	 * Set by updateSchoolUserList (true when the current page type is 2). It decides whether a
	 * leaving user's row returns to its own group section or to the last section.
	 */
	boolean m_schoolUserListGroupSectionMode = false;										// true にするとグループ表示する

	// School support
	public View createScUserListHeader(View view, String groupName, boolean isOfflineSection, String groupId) {
		// Binds a section header: both icons are hidden with GONE, and a null groupName hides the
		// whole header row.
		Resources resource = view.getResources();

		ImageView modeIcon = (ImageView)view.findViewById(R.id.modeIcon);
		modeIcon.setVisibility(View.GONE);
		ImageView subIcon = (ImageView)view.findViewById(R.id.subIcon);
		subIcon.setVisibility(View.GONE);

		TextView textView = (TextView)view.findViewById(R.id.nickName);
		if(groupName != null) {
			textView.setVisibility(View.VISIBLE);

			// Observer mode and the viewer's own group id come from the main sheet; when either is
			// missing they default to false and "".
			boolean _schoolObserverMode = false;
			String _schoolMyGroupId = "";
			
			NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
			if(editorWinCon != null) {
				NtNoteController theNoteCon = editorWinCon.getMainSheet();

				if(theNoteCon != null) {
					_schoolObserverMode = theNoteCon.hiddenStudentName();
					Map<String, Object> groupDic = theNoteCon.getBelongGroupDic(ScSchoolUtils.getUserId());
					if(groupDic != null) {
						String s = (String)NsCollaboUtils.GetValue(groupDic, "group-id");
						if(s != null) {
							_schoolMyGroupId = s;
						}
					}
				}
			}
			
			// 観察モードの場合は自分のグループ以外は***と表示する
			if (_schoolObserverMode && groupId != null && !groupId.equals(_schoolMyGroupId)) {
				// In observer mode every header whose non-null groupId differs from the viewer's
				// own group shows *** instead of the group name.
				textView.setText("***");
			} else{
				textView.setText(groupName);
			}

			// The offline flag picks the offline colours for both text and background; every other
			// section uses the group colours. Alpha is reset to 1 because recycled views may have
			// been dimmed.
			if(isOfflineSection) {
				textView.setTextColor(resource.getColor(R.color.school_userlist_section_font_color_offline));
			} else {
				textView.setTextColor(resource.getColor(R.color.school_userlist_section_font_color_group));
			}

			if(isOfflineSection) {
				view.setBackgroundColor(resource.getColor(R.color.school_userlist_section_color_offline));
			} else {
				view.setBackgroundColor(resource.getColor(R.color.school_userlist_section_color_group));
			}
			view.setAlpha(1.0f);
		} else {
			// Hiding the view itself, not just the label, collapses the header for sections
			// without a name, such as the teacher section built with a null group name.
			textView.setVisibility(View.GONE);
			view.setVisibility(View.GONE);
		}

		return(view);
	};
	/**
	 * Binds a user row in two ways. A row without userInfo is a roster entry with no connection,
	 * drawn dimmed with its roster name. A row with userInfo is a connected user, drawn with a
	 * mode icon, status colour and selection background. getInstance() is dereferenced directly
	 * here, unlike in the header binder.
	 */
	public View createScUserListUserInfo(View view, ScUserListItemData userListItem) {
		NsCollaboUserInfo userInfo = userListItem.userInfo;
		Resources resource = view.getResources();

		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		NtNoteController theNoteCon = editorWinCon.getMainSheet();
		boolean _schoolObserverMode = false;
		if(theNoteCon != null) {
			_schoolObserverMode = theNoteCon.hiddenStudentName();
		}

		// User info が無い場合
		if(userInfo == null) {
			// INVISIBLE rather than GONE keeps the icon's space, so offline names stay aligned
			// with connected ones.
			ImageView modeIcon = (ImageView)view.findViewById(R.id.modeIcon);
			modeIcon.setVisibility(View.INVISIBLE);
			modeIcon.setImageResource(0);

			// userInfo を表示
			TextView textView = (TextView)view.findViewById(R.id.nickName);
			textView.setVisibility(View.VISIBLE);
			textView.setTypeface(Typeface.DEFAULT);
			// An offline row is highlighted only when its dcUserId matches the menu target's item
			// data; the same test sets full alpha below, and every other offline row is drawn at
			// 0.3.
			if(userListItem.dcUserId != null && m_userContextMenuTargetUserDic != null && userListItem.dcUserId.equals(m_userContextMenuTargetUserDic.dcUserId)) {
				textView.setTextColor(resource.getColor(R.color.school_userlist_section_font_color_normal));
			} else {
				textView.setTextColor(resource.getColor(R.color.school_userlist_section_font_color_offline));
			}
			// In observer mode every offline name is masked, teachers included, because no
			// userInfo is available to tell them apart.
			if (_schoolObserverMode) {
				textView.setText("***");
			} else {
				textView.setText(userListItem.userName);
			}


			ImageView subIcon = (ImageView)view.findViewById(R.id.subIcon);
			subIcon.setVisibility(View.INVISIBLE);
			subIcon.setImageResource(0);

			if(userListItem.dcUserId != null && m_userContextMenuTargetUserDic != null && userListItem.dcUserId.equals(m_userContextMenuTargetUserDic.dcUserId)) {
				view.setAlpha(1.0f);
			} else {
				view.setAlpha(0.3f);
			}

			view.setBackgroundColor(resource.getColor(R.color.school_userlist_bgcolor_offline));

			return(view);
		}

		// ユーザーモードに応じた画像
		int resId = 0;
		// Icon priority: bit 0x4 shows the presenter icon, else bit 0x40 the teacher icon, else
		// the student icon.
		if((userInfo.userMode & 0x4) != 0) {
			resId = R.drawable.collabo_user_presenter;
		} else if((userInfo.userMode & 0x40) != 0) {
			resId = R.drawable.school_user_teacher;
		} else {
			resId = R.drawable.school_user_student;
		}

		ImageView modeIcon = (ImageView)view.findViewById(R.id.modeIcon);
		modeIcon.setVisibility(View.VISIBLE);
		modeIcon.setImageResource(resId);

		// userInfo を表示
		TextView textView = (TextView)view.findViewById(R.id.nickName);
		textView.setVisibility(View.VISIBLE);
		textView.setTextColor(resource.getColor(R.color.school_userlist_section_font_color_normal));

		if(userInfo.isMyself) {
			//自分の場合はフォントを太字にする
			textView.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			textView.setTypeface(Typeface.DEFAULT);
		}
		// ドットチェック状況に応じて文字色を変化させる
		if ((userInfo.isMyself || ScSchoolManager.sharedInstance().isTeacher()) && userInfo.schoolPersonalStatus != null) {
			// Status colours apply only when the row is the viewer's own or the viewer is a
			// teacher. "doit" and "help" change the colour, and any other status string keeps the
			// normal colour set above.
			if(userInfo.schoolPersonalStatus.equals("doit")) {
				textView.setTextColor(resource.getColor(ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT));
			} else if(userInfo.schoolPersonalStatus.equals("help")) {
				textView.setTextColor(resource.getColor(R.color.school_status_color_help));
			}
		}

		// 観察モードの場合はお互い***と表示する
		boolean _isTeacher = (userInfo.userMode & 0x40) != 0;
		// In observer mode a student sees other students as *** but still sees teacher names (bit
		// 0x40) and their own name.
		if (_schoolObserverMode && !_isTeacher && !userInfo.isMyself) {
			textView.setText("***");
		} else {
			textView.setText(userInfo.nickName);
		}

		// 非共同編集モードの表示
		if((userInfo.userMode & 0x2) != 0) {
			resId = 0;
		}

		ImageView subIcon = (ImageView)view.findViewById(R.id.subIcon);
		subIcon.setVisibility(View.VISIBLE);
		subIcon.setImageResource(0);

		view.setAlpha(1.0f);
		
        // 選択されているセルの場合は背景色を変更する
		String _userId = m_userContextMenuTargetUserId;
		// The selected background is chosen by userId only; offline rows are highlighted through
		// alpha and font colour instead.
		view.setBackgroundColor(resource.getColor((_userId != null && _userId.equals(userInfo.userId)) ?
				R.color.school_userlist_bgcolor_selected : R.color.school_userlist_bgcolor_normal));

		return(view);
	};

	// 教師ユーザーの辞書を返す
	Map<String, Object> teacherDictionary() {
		// Treats the first entry of the sheet's group list as the teacher group and maps each
		// member's user-id to its user-name; callers only use the keys. Returns an empty map when
		// the group list is null, but it requires a main sheet.
		Map<String, Object> result = new HashMap<String, Object>();
		
		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		NtNoteController theNoteCon = editorWinCon.getMainSheet();

		List<Map<String, Object>> groupList = theNoteCon.getGroupList();
		if(groupList != null) {
			// get(0) requires the group list to be non-empty, and the first group must carry a
			// user-list.
			Map<String, Object> teacherGroup = groupList.get(0);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> userList = (List<Map<String, Object>>)(NsCollaboUtils.GetValue(teacherGroup, "user-list"));
			for(Map<String, Object> user : userList) {
				result.put(
					(String)NsCollaboUtils.GetValue(user, "user-id"),
					(String)NsCollaboUtils.GetValue(user, "user-name"));
			}
		}
		
		return result;
	}
	
	// 指定されたdcUserIdの先生が居るか
	public boolean isTeacherForDcUserId(String dcUserId) {
		// True only when the id is a key of teacherDictionary; a null id is passed straight to
		// containsKey on the HashMap.
		Map<String, Object> teacherDic = teacherDictionary();
		
		if(teacherDic.containsKey(dcUserId)) {
			return true;
		} else {
			return false;
		}
	}

	// 指定されたdcUserIdの次のユーザー情報を返す
	public ScUserListItemData nextUserDic(String dcUserId) {
		// Flattens every section in display order, drops teachers and users with no group, and
		// returns the entry after the given dcUserId, wrapping around. Example with [A, B, C]: B
		// gives C and C gives A. An id that is not in the flattened list gives null.
		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		NtNoteController theNoteCon = editorWinCon.getMainSheet();

		List<ScUserListItemData> tmpList = new ArrayList<ScUserListItemData>();
		Map<String, Object> teacherDic = teacherDictionary();

		for (int i=0; i < m_userListDataAdapterForSchool.getSectionCount(); i++) {
			for (ScUserListItemData userDic : m_userListDataAdapterForSchool.getUserListInSection(i)) {
				// 教師を対象から外す
				if(teacherDic.containsKey(userDic.dcUserId))
					continue;

				// グループに属していないユーザーも対象外
				if(theNoteCon.getBelongGroupDic(userDic.dcUserId) == null)
					continue;

				tmpList.add(userDic);
			}
		}


		// The search runs from the end, so if a dcUserId appears twice its last occurrence is the
		// one used.
		for(int i = tmpList.size() - 1; i >= 0; i--) {
			if(dcUserId.equals(tmpList.get(i).dcUserId)) {
				if(i < tmpList.size() - 1) {
					return tmpList.get(i+1);
				} else {
					return tmpList.get(0);
				}
			}
		}
		
		return null;
	}

	// 指定されたdcUserIdの前のユーザー情報を返す
	public ScUserListItemData prevUserDic(String dcUserId) {
		// Mirror of nextUserDic over the same filtered list: with [A, B, C], B gives A and A wraps
		// to C. An unknown id gives null.
		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		NtNoteController theNoteCon = editorWinCon.getMainSheet();

		List<ScUserListItemData> tmpList = new ArrayList<ScUserListItemData>();
		Map<String, Object> teacherDic = teacherDictionary();

		for (int i=0; i < m_userListDataAdapterForSchool.getSectionCount(); i++) {
			for (ScUserListItemData userDic : m_userListDataAdapterForSchool.getUserListInSection(i)) {
				// 教師を対象から外す
				if(teacherDic.containsKey(userDic.dcUserId))
					continue;

				// グループに属していないユーザーも対象外
				if(theNoteCon.getBelongGroupDic(userDic.dcUserId) == null)
					continue;

				tmpList.add(userDic);
			}
		}


		// The search runs from the start, so the first of duplicate dcUserId entries is the one
		// used.
		for(int i = 0; i < tmpList.size(); i++) {
			if(dcUserId.equals(tmpList.get(i).dcUserId)) {
				if(i == 0) {
					return tmpList.get(tmpList.size()-1);
				} else {
					return tmpList.get(i-1);
				}
			}
		}
		
		return null;
	}

	/**
	 * Handles a user disconnecting. The first row with the same userId is detached from its
	 * section and turned back into an offline entry. That row is then re-added and re-sorted, or
	 * dropped if another row in the same section already represents the same dcUserId.
	 */
	public void removeUserInfoForSchool(NsCollaboUserInfo userInfo) {
		List<ScUserListItemData> list = null;

		ScUserListItemData findUserDic = null;

		for(int i = 0; i < m_userListDataAdapterForSchool.getSectionCount(); i++) {
			list = m_userListDataAdapterForSchool.getUserListInSection(i);

			for(ScUserListItemData userDic : list) {
				String userId;
				userId = userDic.userId;
				if(userInfo.userId != null && userId != null && userInfo.userId.equals(userId)) {
					findUserDic = userDic;
					break;
				}
			}

			if(findUserDic != null) {
				// 一時的にUserIdを消しておく
				findUserDic.userId = null;
				// Clearing userId is what makes sortUserArray file this row with the offline
				// entries.
				findUserDic.userInfo = null;
				list.remove(findUserDic);

				// If the section still has a row with the same dcUserId, that row inherits
				// sectionNo and the removed row loses it. With a null sectionNo the removed row is
				// not added back, which avoids a duplicate entry.
				if(findUserDic.sectionNo != null) {
					for(ScUserListItemData userDic : list) {
						String dcUserId;
						dcUserId = userDic.dcUserId;
						if(userInfo.dcUserId != null && dcUserId != null && userInfo.dcUserId.equals(dcUserId)) {
							userDic.sectionNo = findUserDic.sectionNo;
							findUserDic.sectionNo = null;
							break;
						}
					}
				}
				break;
			}
		}

		// Only rows that still have a sectionNo return to the list: in group mode to the section
		// at that index, otherwise to the last section (the offline section).
		if(findUserDic != null && findUserDic.sectionNo != null) {
			if(m_schoolUserListGroupSectionMode) {
				list = m_userListDataAdapterForSchool.getUserListInSection(findUserDic.sectionNo);
				list.add(findUserDic);
				sortUserArray(list);
			} else {
				list = m_userListDataAdapterForSchool.getUserListInSection(m_userListDataAdapterForSchool.getSectionCount() - 1);
				list.add(findUserDic);
				sortUserArray(list);
			}
		}
	};

	// 教師、出席番号（数値・文字列）、名前の順に並べ替える（接続中のユーザーを先にする）
	void sortUserArray(List<ScUserListItemData> userArray) {
		// Sorts in place into eight buckets appended in this order: online teachers, offline
		// teachers, then students with numeric, text or no class number, all online before
		// offline. Online means userId is non-null, and a teacher is anyone whose dcUserId is a
		// key of teacherDictionary. Example: an online "12", an offline "3" and an online "A" come
		// out as 12, A, 3.
		Map<String, Object> teacherDic = teacherDictionary();

		List<ScUserListItemData> onlineTeacherList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> offlineTeacherList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> onlineNumClassList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> onlineStrClassList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> onlineNoClassList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> offlineNumClassList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> offlineStrClassList = new ArrayList<ScUserListItemData>();
		List<ScUserListItemData> offlineNoClassList = new ArrayList<ScUserListItemData>();

		for(ScUserListItemData userDic : userArray) {
			String dcUserId = userDic.dcUserId;
			// A teacher is identified by dcUserId alone, so a teacher is never filed by class
			// number.
			if(dcUserId != null && teacherDic.containsKey(dcUserId)) {
				if(userDic.userId != null) {
					onlineTeacherList.add(userDic);
				} else {
					offlineTeacherList.add(userDic);
				}
				continue;
			}

			String classNumber = userDic.classNumber;
			// A null or empty class number sends the row to the name-sorted bucket;
			// ScSchoolUtils.isDecimal separates numeric numbers from text ones.
			if(classNumber != null && classNumber.length() != 0) {
				if(ScSchoolUtils.isDecimal(classNumber)) {
					if(userDic.userId != null) {
						onlineNumClassList.add(userDic);
					} else {
						offlineNumClassList.add(userDic);
					}
				} else {
					if(userDic.userId != null) {
						onlineStrClassList.add(userDic);
					} else {
						offlineStrClassList.add(userDic);
					}
				}
				continue;
			}

			if(userDic.userId != null) {
				onlineNoClassList.add(userDic);
			} else {
				offlineNoClassList.add(userDic);
			}
		}

		Collections.sort(onlineTeacherList, new UserNameComparator());
		Collections.sort(offlineTeacherList, new UserNameComparator());
		Collections.sort(onlineNumClassList, new NumClassNumberComparator());
		Collections.sort(onlineStrClassList, new StrClassNumberComparator());
		Collections.sort(onlineNoClassList, new UserNameComparator());
		Collections.sort(offlineNumClassList, new NumClassNumberComparator());
		Collections.sort(offlineStrClassList, new StrClassNumberComparator());
		Collections.sort(offlineNoClassList, new UserNameComparator());

		// The same list object is cleared and refilled rather than replaced, so a caller holding
		// this list sees the new order.
		userArray.clear();

		// 生徒名を隠す場合は生徒の並びをシャッフルする
		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		if(editorWinCon != null) {
			NtNoteController theNoteCon = editorWinCon.getMainSheet();
			// When student names are hidden, each student bucket is shuffled after sorting, so
			// order gives no clue to identity. Teachers keep their name order.
			if(theNoteCon != null && theNoteCon.hiddenStudentName()) {
				ScSchoolUtils.shuffleArray(onlineNumClassList);
				ScSchoolUtils.shuffleArray(onlineStrClassList);
				ScSchoolUtils.shuffleArray(onlineNoClassList);
				ScSchoolUtils.shuffleArray(offlineNumClassList);
				ScSchoolUtils.shuffleArray(offlineStrClassList);
				ScSchoolUtils.shuffleArray(offlineNoClassList);
			}
		}

		// Append order sets the final layout; changing it changes where teachers and offline users
		// appear.
		userArray.addAll(onlineTeacherList);
		userArray.addAll(offlineTeacherList);
		userArray.addAll(onlineNumClassList);
		userArray.addAll(onlineStrClassList);
		userArray.addAll(onlineNoClassList);
		userArray.addAll(offlineNumClassList);
		userArray.addAll(offlineStrClassList);
		userArray.addAll(offlineNoClassList);
	}



	/**
	 * Appends one offline entry per source map, reading user-name, user-id (stored as dcUserId)
	 * and class-number. A null argument returns without change, and the cast requires every
	 * element to be a map.
	 */
	protected void addSectionUserArray(List<ScUserListItemData> userArray, List<Object> srcArray, int sectionNo) {
		if (userArray == null || srcArray == null)
			return;

		for(Map<String, Object> src : (List<Map<String, Object>>)(Object)srcArray) {
			String userName = (String)NsCollaboUtils.GetValue(src, "user-name");
			String dcUserId = (String)NsCollaboUtils.GetValue(src, "user-id");
			String classNumber = (String)NsCollaboUtils.GetValue(src, "class-number");
			// An absent class number becomes empty, which sortUserArray files with the entries
			// sorted by name.
			if(classNumber == null) {
				classNumber = "";
			}

			userArray.add(createSectionUserDic(
				userName, dcUserId, classNumber, sectionNo));
		}
	}

	/**
	 * userId and userInfo stay unset, so the item counts as offline until appendUserInfoForSchool
	 * fills them in.
	 */
	protected ScUserListItemData createSectionUserDic(String userName, String dcUserId, String classNumber, Integer groupIndex) {
		ScUserListItemData result = new ScUserListItemData();

		// 学校ファイルから抜き出される値
		result.userName = userName;
		result.dcUserId = dcUserId;
		result.classNumber = classNumber;
		result.sectionNo = groupIndex;

		return(result);
	}

	/**
	 * Merges a connected user into the sectioned list in three steps: reuse the user's roster
	 * entry, choose a target section, then insert at an ordered position. With no sections it
	 * returns at once, which is what happens after updateSchoolUserList finds no group list.
	 */
	protected void appendUserInfoForSchool(ScUserListAdapter list, NsCollaboUserInfo userInfo, boolean groupSectionMode) {
		if(list == null || list.getSectionCount() == 0) {
			return;
		}

		boolean isTeacher = false;

		// 同じDCユーザのものを探す
		ScUserListItemData findDic = null;
		// The last section holds the offline or unassigned entries, so a reconnecting user's
		// roster row is looked for there first.
		List<ScUserListItemData> sectionArray = list.getUserListInSection(list.getSectionCount() - 1);	// 未指定セクションは最後
		for (ScUserListItemData userDic : sectionArray) {
			String dcUserId = userDic.dcUserId;
			if(userInfo.dcUserId != null && dcUserId != null && userInfo.dcUserId.equals(dcUserId)) {
				findDic = userDic;
			}
		}
		
		Integer toSectionNo = null;
		
		if(findDic != null) {
			// 同じDCユーザのものがあった場合は、同じDCユーザのものを消す
			List<ScUserListItemData> findList = new ArrayList<ScUserListItemData>();
			// The loop above leaves findDic on the last match; below, every entry with that
			// dcUserId is removed and findDic is reused as the connected row, so toSectionNo stays
			// null.
			String dcUserId = findDic.dcUserId;

			// 先に探す
			for (ScUserListItemData userDic : sectionArray) {
				String targetUserId;
				targetUserId = userDic.dcUserId;
				if(targetUserId != null && dcUserId != null && targetUserId.equals(dcUserId)) {
					findList.add(userDic);
				}
			}

			// 見つけたものを削除
			for (ScUserListItemData userDic : findList) {
				// Matches are collected first and removed afterwards, because removing inside the
				// for-each over the same list would throw ConcurrentModificationException.
				sectionArray.remove(userDic);
			}
			
		} else {
			// グループ表示の場合は、未接続の同じDCユーザの項目をセクションから取り出す
			if (m_schoolUserListGroupSectionMode) {
				// In group mode the first entry with this dcUserId is checked in each section; if
				// it is offline it is taken out and reused, keeping its sectionNo.
				int findIndex = list.getSectionCount();

				for (int i=0; i < findIndex; i++) {

					sectionArray = list.getUserListInSection(i);
					String dcUserId;

					Iterator<ScUserListItemData> it = sectionArray.iterator();
					while (it.hasNext()) {
						ScUserListItemData userData = it.next();

						dcUserId = userData.dcUserId;
						if(userInfo.dcUserId == null || !userInfo.dcUserId.equals(dcUserId)) {
							continue;
						}
						// The remove is followed at once by break, so the iterator is never
						// advanced after the list was modified.
						if (userData.userId == null) {
							sectionArray.remove(userData);
							findDic = userData;
						}
						break;
					}
				}
						
			}
			
			// No roster entry was found, so a fresh item is created from the nickname with an
			// empty class number and no section.
			if(findDic == null) {
				// ScUserListItemData を生成
				findDic = createSectionUserDic(userInfo.nickName, userInfo.dcUserId, "", null);

				// 同じDCユーザが属するセクションを探す
				int findIndex = list.getSectionCount() - 2;	// 最後の2セクションを除外
				// The last two sections are skipped. In group mode these are the Other and offline
				// sections, so only real group sections can give the new item a sectionNo.
				toSectionNo = null;
				for (int i=0; i < findIndex; i++) {
					sectionArray = list.getUserListInSection(i);
					String dcUserId;

					Iterator<ScUserListItemData> it = sectionArray.iterator();
					while (it.hasNext()) {
						ScUserListItemData userData = it.next();

						dcUserId = userData.dcUserId;
						if(userInfo.dcUserId == null || !userInfo.dcUserId.equals(dcUserId)) {
							continue;
						}
						toSectionNo = i;
						if(toSectionNo != null) {
							findDic.sectionNo = toSectionNo;
						}
						break;
					}

					if(toSectionNo != null) {
						break;
					}
				}
			}
		}
	
		// 内容を補完

		// userId は userInfo から設定する
		findDic.userId = userInfo.userId;
		findDic.userInfo = userInfo.clone();

		// 教師か生徒かを判定
		isTeacher = ((userInfo.userMode & 0x40) != 0);

		// Section choice: a section found above wins. Otherwise a student in group mode goes to
		// its sectionNo or to the second-to-last section. Every teacher, and every user in simple
		// mode, goes to section 0. Example: simple mode has sections [header, offline], so a
		// reconnecting student leaves section 1 and is placed in section 0.
		if(toSectionNo == null) {
			if(!isTeacher && groupSectionMode) {
				// 生徒の場合は所属セクション、無ければ最後から2番目のセクションに追加
				toSectionNo = findDic.sectionNo != null ? findDic.sectionNo : list.getSectionCount() - 2;
			} else {
				toSectionNo = 0;
			}
		}

		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		NtNoteController theNoteCon = null;
		boolean _schoolObserverMode = false;

		// Observer mode is only looked up for students other than the viewer, since only their
		// placement depends on it.
		if(!isTeacher && !userInfo.isMyself && editorWinCon != null) {
			theNoteCon = editorWinCon.getMainSheet();
			if(theNoteCon != null) {
				_schoolObserverMode = theNoteCon.hiddenStudentName();
			}
		}

		List<ScUserListItemData> toList = list.getUserListInSection(toSectionNo);
	
		if(toList.size() == 0) {
			toList.add(findDic);
		} else if(!isTeacher) {
			// 生徒の場合は名前順の位置を後ろから探す
			Collator collator = Collator.getInstance();

			// 背面走査
			int _i = 0;
			// The backward scan stops after the first connected row that the new student should
			// follow, so _i becomes the insertion index. Example: [T, Aoki, Sato] plus Kato passes
			// Sato, stops at Aoki with _i 2, and gives [T, Aoki, Kato, Sato].
			for(_i = toList.size(); _i > 0; _i--) {
				ScUserListItemData userDic = toList.get(_i -1);
				NsCollaboUserInfo userDicUserInfo = userDic.userInfo;
				if(userDicUserInfo!= null) {
					// Reaching a teacher row stops the scan, so a student is never placed above a
					// teacher.
					if((userDicUserInfo.userMode & 0x40) != 0){
						break;
					}
					// A new user with bit 0x20 stops at the last connected row found from the end
					// and is inserted right after it.
					if((userInfo.userMode & 0x20) != 0){
						break;
					}
					// Connected rows whose mode has bit 0x20 are passed over without comparing
					// names, so those rows stay after the name-ordered students. Rows without
					// userInfo are skipped as well.
					if((userDicUserInfo.userMode & 0x20) == 0){
						if(collator.compare(findDic.userInfo.nickName, userDicUserInfo.nickName) > 0) {
							break;
						}
					}
				}
			}

			// In observer mode the computed index is ignored: the viewer goes first and everyone
			// else goes last, so position does not reveal name order.
			if(_schoolObserverMode) {
				// 生徒名を隠す場合は自分を先頭、それ以外を末尾に追加
				if(userInfo.isMyself) {
					toList.add(0, findDic);
				} else {
					toList.add(findDic);
				}
			} else {
				// The displayed roster name is replaced by the live nickname only in this branch;
				// in observer mode the stored name is kept.
				findDic.userName = userInfo.nickName;
				toList.add(_i, findDic);
			}

		} else if((userInfo.userMode & 0x2) == 0) {
			// 教師の場合は他の教師の中で出席番号または名前順の位置を後ろから探す
			Collator collator = Collator.getInstance();

			// 背面走査
			int _i = 0;
			// The teacher scan considers only connected teacher rows (bit 0x40), skipping
			// students, offline rows and teachers with bit 0x20. It stops at the first teacher
			// that the new one should follow.
			for(_i = toList.size(); _i > 0; _i--) {
				ScUserListItemData userDic = toList.get(_i -1);
				NsCollaboUserInfo userDicUserInfo = userDic.userInfo;
				// The new item's class number is what decides the comparison below; a freshly
				// created item has "" and therefore falls back to nickname order.
				if(userDicUserInfo == null || (userDicUserInfo.userMode & 0x40) == 0) {
					continue;
				}

				if((userInfo.userMode & 0x20) != 0){
					break;
				}
			
				if((userDicUserInfo.userMode & 0x20) != 0){
					continue;
				}

				String classNumber1 = findDic.classNumber;
				String classNumber2 = userDic.classNumber;
			
				if(classNumber1 == null || classNumber1.length() == 0) {
					if(collator.compare(findDic.userInfo.nickName, userDicUserInfo.nickName) > 0) {
						break;
					}
				} else {
					//classNumber整数の場合は数値で比較
					boolean isDecimal1 = ScSchoolUtils.isDecimal(classNumber1);
					boolean isDecimal2 = ScSchoolUtils.isDecimal(classNumber2);
					
					boolean compareFlag;
					// Numeric comparison applies only when both numbers are decimal; otherwise
					// collation is used. Example: "9" against "10" compares 9 with 10 as numbers,
					// whereas collation would place "10" before "9".
					if (isDecimal1 && isDecimal2) {
						compareFlag = CmUtils.toInt(classNumber1).compareTo(CmUtils.toInt(classNumber2)) > 0;
					} else {
						compareFlag = collator.compare(classNumber1, classNumber2) > 0;
					}
					
					if(compareFlag) {
						break;
					}
				}
			}
			toList.add(_i, findDic);
		} else {
			// A teacher whose mode has bit 0x2 goes straight to the top of section 0.
			toList.add(0, findDic);
		}
	}

	/**
	 * Finds the first row whose userId equals the incoming user's, stores the new info and reloads
	 * the whole list. If that row is the menu target and its 0x4 bit no longer matches the
	 * recorded presenter flag, the menu is closed. Rows with a null userId never match, and the
	 * incoming userId must not be null.
	 */
	protected void updateUserInfoForSchool(ScUserListAdapter list, NsCollaboUserInfo userInfo) {
		for (int i=0; i < list.getSectionCount(); i++) {
			List<ScUserListItemData> sectionArray = list.getUserListInSection(i);
			for (ScUserListItemData userDic : sectionArray) {
				// ユーザがいるか
				String userId = userDic.userId;

				// ユーザ情報が更新された場合

				if(!userInfo.userId.equals(userId)) {
					continue;
				}

				userDic.userInfo = userInfo.clone();
				reloadUserList();

				// タップしてポップアップが出ていた場合で表示状態が切り替わった場合はPopupを消す
				if(m_userContextMenuTargetUserId != null && m_userContextMenuTargetUserId.equals(userId)){
					// The menu is only closed when the presenter state actually changed; other
					// updates leave it open.
					if(m_userContextMenuTargetIsPresenter != ((userInfo.userMode & 0x4) != 0 ? true : false)){
						dismissUserContextMenu();
					}
				}

				return;
			}
		}
	};

	/**
	 * Rebuilds the whole school list: it returns early without the adapter, the editor controller,
	 * the main sheet or the current page. It then clears the adapter, builds the roster sections,
	 * merges connected users and reloads. Group mode gives [teacher, one per group, Other,
	 * offline]; simple mode gives [empty section 0, offline].
	 */
	public void updateSchoolUserList() {
		if (m_userListDataAdapterForSchool == null) {
			return;
		}

		NtEditorWindowController editorWinCon = NtEditorWindowController.getInstance();
		if (editorWinCon == null) {
			return;
		}

        NtNoteController theNoteCon = editorWinCon.getMainSheet();
        if (theNoteCon == null) {
            return;
        }

		NtPageController curPage = theNoteCon.getCurrentPage();
        if (curPage == null) {
            return;
        }

        // Page type 2 turns on the group-section layout for this rebuild and for later calls that
        // read m_schoolUserListGroupSectionMode.
        boolean _schoolObserverMode = curPage.getSchoolPageType() == 2;

		m_userListDataAdapterForSchool.clear();

		m_schoolUserListGroupSectionMode = _schoolObserverMode;

		List<Object> srcOfflineUserList = null;

		// A null group list leaves the adapter with no sections, so the appends below return at
		// once and only the reload runs.
		if(theNoteCon.getGroupList() != null) {
			if(m_schoolUserListGroupSectionMode) {
				// グループ表示するモード

				// 教師グループを読み込む
				// セクション生成
				ArrayList<ScUserListItemData> userArray = new ArrayList<ScUserListItemData>();
				ScUserListSectionData sectionUserDic = new ScUserListSectionData();
				sectionUserDic.groupName = null;
				sectionUserDic.visible = false;
				m_userListDataAdapterForSchool.addSection(sectionUserDic, userArray);

				List<Map<String, Object>> groupList;
				groupList = theNoteCon.getGroupList();

				ScUserListSectionData groupDic;
				String groupId;

				List<ScUserListItemData> hidingUserArray = new ArrayList<ScUserListItemData>();
				// The counter starts after the teacher section, so each group's item sectionNo
				// equals its section's adapter index. Example: groups TEACHER, G1, G2 produce G1
				// at 1, G2 at 2, Other at 3 and offline at 4.
				int sectionCounter = m_userListDataAdapterForSchool.getSectionCount();
				for (Map<String, Object> group : groupList) {

					groupId = (String)NsCollaboUtils.GetValue(group, "group-id");
					String groupName = (String)NsCollaboUtils.GetValue(group, "group-name");

					@SuppressWarnings("unchecked")
					List<Object> usersInCurrentGroup = (List<Object>)NsCollaboUtils.GetValue(group, "user-list");

					// Unassigned users (null or empty group-id) are only remembered here, so their
					// Other section is created after every group section.
					if (groupId == null || groupId.equals("")) {
						//未分担ユーザです
						srcOfflineUserList = usersInCurrentGroup;
						continue;
					}else if (groupId.equals("TEACHER")) {
						// 教員が対象の場合
						addSectionUserArray(userArray, usersInCurrentGroup, 0);
						// Teacher entries get sectionNo 0 and are appended to the list already
						// registered as section 0, so they are sorted where they are displayed.
						sortUserArray(userArray);

					} else {

						ArrayList<ScUserListItemData> groupUserArray = new ArrayList<ScUserListItemData>();

						addSectionUserArray(groupUserArray, usersInCurrentGroup, sectionCounter);
						sortUserArray(groupUserArray);

						groupDic = new ScUserListSectionData();
						groupDic.groupName = groupName;
						groupDic.visible = false;
						groupDic.groupId = groupId;
						m_userListDataAdapterForSchool.addSection(groupDic, groupUserArray);
						sectionCounter++;
					}

				}

				// 未指定セクション生成
				ArrayList<ScUserListItemData>  otherUserArray = new ArrayList<ScUserListItemData> ();

				// The Other section is still created when there are no unassigned users, keeping
				// the count of trailing sections at two.
				if (srcOfflineUserList != null) {
					addSectionUserArray(otherUserArray, srcOfflineUserList, sectionCounter);
					sortUserArray(otherUserArray);
				}

				groupDic = new ScUserListSectionData();
				groupDic.groupName = CmUtils.loadString(R.string.School_UserList_Section_Other);
				groupDic.visible = false;
				m_userListDataAdapterForSchool.addSection(groupDic, otherUserArray);

				sortUserArray(hidingUserArray);

				// オフラインセクション生成
				groupDic = new ScUserListSectionData();
				groupDic.groupName = CmUtils.loadString(R.string.School_UserList_Section_Offline);
				groupDic.visible = false;
				// The offline flag is what makes createScUserListHeader use the offline colours
				// for this section.
				groupDic.isOffline = true;
				m_userListDataAdapterForSchool.addSection(groupDic, hidingUserArray);

			} else {
				// シンプルに表示するモード

				// セクション生成
				ScUserListSectionData sectionUserDic = new ScUserListSectionData();
				sectionUserDic.groupName = null;
				sectionUserDic.visible = false;
				// Section 0 starts empty; in simple mode appendUserInfoForSchool puts every
				// connected user here.
				m_userListDataAdapterForSchool.addSection(sectionUserDic, new ArrayList<ScUserListItemData>());


				List<Map<String, Object>> groupList;
				groupList = theNoteCon.getGroupList();

				ScUserListSectionData groupDic;
				String groupId;
				List<Object> srcUserInUnsectionedList = null;


				// 全グループのユーザを読み込む
				ArrayList<ScUserListItemData> userArray = new ArrayList<ScUserListItemData>();
				for (Map<String, Object> group : groupList) {
					groupId = (String)NsCollaboUtils.GetValue(group, "group-id");
					@SuppressWarnings("unchecked")
					List<Object> usersInCurrentGroup = (List<Object>)NsCollaboUtils.GetValue(group, "user-list");

					if (groupId == null || groupId.equals("")) {
						//未分担ユーザです
						srcUserInUnsectionedList = usersInCurrentGroup;
						continue;
					} else {
						// Every roster entry gets sectionNo 0 in simple mode, which lets
						// removeUserInfoForSchool return a leaving user to the last section.
						addSectionUserArray(userArray, usersInCurrentGroup, 0);
						continue;
					}

				}

				if (srcUserInUnsectionedList != null) {
					addSectionUserArray(userArray, srcUserInUnsectionedList, 0);
				}

				sortUserArray(userArray);

				// オフラインセクション生成
				groupDic = new ScUserListSectionData();
				groupDic.groupName = CmUtils.loadString(R.string.School_UserList_Section_Offline);
				groupDic.visible = false;
				groupDic.isOffline = true;
				m_userListDataAdapterForSchool.addSection(groupDic, userArray);
			}
		}

		// 接続中のユーザ情報を反映する
		List<NsCollaboUserInfo> array = NsCollaboManager.getInstance().userInfoArray();
		if(array != null) {
			for(NsCollaboUserInfo userInfo : array) {
				// Each connected user is passed as a clone, and the current group mode decides
				// where students are placed.
				appendUserInfoForSchool(m_userListDataAdapterForSchool, userInfo.clone(), m_schoolUserListGroupSectionMode);
			}
		}

		reloadUserList();
	}


	// 学校機能の情報を破棄
	public void resetSchoolUserList() {
		// Leaves the adapter with no sections; the reload then also closes any open user menu,
		// because its target can no longer be found.
		m_userListDataAdapterForSchool.clear();
		reloadUserList();
	}

	/**
	 * Runs the three button updates in this order once a main sheet and current page exist; the
	 * controller instance itself must be non-null.
	 */
	public void updateSchoolBtn() {
		NtNoteController theNoteCon = NtEditorWindowController.getInstance().getMainSheet();
		if(theNoteCon == null) {
			return;
		}

		NtPageController curPage = theNoteCon.getCurrentPage();
		if(curPage == null) {
			return;
		}

		updateSchoolPageTypeBtn(curPage);
		updateSchoolEditLayerBtn();
		updateSchoolPersonalModeTypeBtn();
	}

	abstract public void updateSchoolPageTypeBtn(NtPageController page);

	abstract public void updateSchoolEditLayerBtn();

	abstract public void updateSchoolPersonalModeTypeBtn();
	
	/**
	 * Rebinds one visible row in place. The index path is turned into a flat adapter position, and
	 * the first visible position is subtracted to get the child index. Example: position 12 with 8
	 * first visible gives child 4. A null path or a row scrolled off screen does nothing.
	 */
	public void reloadUserListItemForSchool(ScIndexPath indexPath) {
		if(m_userList != null) {
			if(indexPath != null) {
				int firstVisibleItem = m_userList.getFirstVisiblePosition();
				int index = m_userListDataAdapterForSchool.getPositionFromIndexPath(indexPath);
				// getChildAt returns null for an index outside the visible children, which the
				// check below relies on.
				View view = m_userList.getChildAt(index - firstVisibleItem);
				if(view != null) {
					m_userListDataAdapterForSchool.getView(index, view, m_userList);
				}
			}
		}
	}
	
	/**
	 * Locates the selected row: first by the target userId among connected rows, then by the
	 * dcUserId of the target item data. The result holds the row first and the section second, and
	 * null means the target is gone.
	 */
	ScIndexPath userTableContextMenuTargetIndexForSchool() {
		List<ScUserListItemData> array;
		ScUserListItemData userDic;

		if(m_userContextMenuTargetUserId != null) {
			for (int i=0; i < m_userListDataAdapterForSchool.getSectionCount(); i++) {
				array = m_userListDataAdapterForSchool.getUserListInSection(i);
				for(int j = 0; j < array.size(); j++) {
					userDic = array.get(j);
					NsCollaboUserInfo userInfo = userDic.userInfo;
					if(userInfo != null && userInfo.userId != null && m_userContextMenuTargetUserId.equals(userInfo.userId)) {
						return new ScIndexPath(j, i);
					}
				}
			}
		}

		// This fallback finds rows that lost their userInfo after a disconnect while the menu
		// stayed open; the target item's dcUserId must be non-null.
		if(m_userContextMenuTargetUserDic != null) {
			// ユーザ情報が無くなっているが、メニューが開いたまま

			String dcUserId = m_userContextMenuTargetUserDic.dcUserId;

			for (int i=0; i < m_userListDataAdapterForSchool.getSectionCount(); i++) {
				array = m_userListDataAdapterForSchool.getUserListInSection(i);

				for(int j = 0; j < array.size(); j++) {
					userDic = array.get(j);
					if(dcUserId.equals(userDic.dcUserId)) {
						return new ScIndexPath(j, i);
					}
				}
			}
		}

		return(null);
	}

	// 個人モードの種類に応じた画像
	Bitmap personalModeTypeImage() {
		// Personal mode type 1 and 2 pick their own images, and any other value falls back to the
		// teacher-only image.
		int personalModeType = NtEditorWindowController.getInstance().getMainSheet().personalModeType();
		int resId;
		if(personalModeType == 1) {
			resId = R.drawable.personal_mode_teacher_and_student;
		} else if(personalModeType == 2) {
			resId = R.drawable.personal_mode_teacher_and_readonly_student;
		} else {
			resId = R.drawable.personal_mode_teacher_only;
		}
		// The bitmap is a 40 dp square converted to pixels for the current screen density.
		int size = (int)CmUtils.dipToPx(40.0f);
		return HoverCm.makeImage(size, size, resId);
	}

	// 個人モードの種類に応じた文字列のリソースID
	int personalModeTypeText() {
		// Same mapping as personalModeTypeImage: 1 means editable, 2 browsable, and any other
		// value unbrowsable.
		int personalModeType = NtEditorWindowController.getInstance().getMainSheet().personalModeType();
		if(personalModeType == 1) {
			return R.string.MMJNT_LSTR_EDITABLE;
		} else if(personalModeType == 2) {
			return R.string.MMJNT_LSTR_BROWSABLE;
		} else {
			return R.string.MMJNT_LSTR_UNBROWSABLE;
		}
	}

	private void updateUserCountForSchool() {
	}


// インスタンス変数
	
	// メイン view
	View m_mainContainer;
	
	// 学校機能以外のコントロール
	LinearLayout m_collaboStartBtn;

	LinearLayout m_schoolTeacherModePresenterBtn;
	ImageView m_schoolTeacherModePresenterBtnImage;
	TextView m_schoolTeacherModePresenterBtnText;

	LinearLayout m_schoolTeacherModeLockBtn;
	ImageView m_schoolTeacherModeLockBtnImage;
	TextView m_schoolTeacherModeLockBtnText;

	LinearLayout m_schoolTeacherMonitoringBtn;

	TextView m_schoolTeacherNumLabel;
	
	// 学校機能のコントロール
	View m_mainContainerForGuidance;
	
	View m_schoolStatusCountBar;
	TextView m_schoolNotYetNumLabel;
	TextView m_schoolDoItNumLabel;
	TextView m_schoolHelpNumLabel;
	TextView m_schoolStatusDoItBtn;
	TextView m_schoolStatusHelpBtn;
	
	LinearLayout m_schoolPageTypeBtn;
	ImageView m_schoolPageTypeBtnImage;
	TextView m_schoolPageTypeBtnText;

	LinearLayout m_schoolEditLayerBtn;
	ImageView m_schoolEditLayerBtnImage;
	TextView m_schoolEditLayerBtnText;

    FrameLayout m_schoolPersonalModeTypeBtn;
    ImageView m_schoolPersonalModeTypeBtnImage;
    TextView m_schoolPersonalModeTypeBtnText;
	
	FrameLayout m_schoolPersonalModeTypeIcon;
	ImageView m_schoolPersonalModeTypeIconImage;
	TextView m_schoolPersonalModeTypeIconText;
	
	
	// 学校機能のコントロール
	LinearLayout m_schoolPageTypeBtnForGuidance;
	ImageView m_schoolPageTypeBtnImageForGuidance;
	TextView m_schoolPageTypeBtnTextForGuidance;
	
	LinearLayout m_schoolEditLayerBtnForGuidance;
	ImageView m_schoolEditLayerBtnImageForGuidance;
	TextView m_schoolEditLayerBtnTextForGuidance;
	
	FrameLayout m_schoolPersonalModeTypeBtnForGuidance;
	ImageView m_schoolPersonalModeTypeBtnImageForGuidance;
	TextView m_schoolPersonalModeTypeBtnTextForGuidance;
	

	boolean m_isGuidanceMode = false;		// true の場合は、共同編集ガイダンス部分のビュー、false の場合は共同編集開始ボタンのビュー（初期値）とする
	boolean m_isSmall = true;			// 縦幅を短くした版の場合（初期値）
	
	abstract int userTableContextMenuTargetIndex();

	public void updateGuidanceCommandState(){
	}

	// 機能概要：インジケーター表示
	public void inputIndicator(boolean isStartTiming){
		
	}
	public void outputIndicator(boolean isStartTiming){
		
	}
	
	/**
	 * These mode, chat, visibility and direction hooks do nothing in this class; they have an
	 * effect only in a subclass that overrides them.
	 */
	public void updateModeArea(){
		
	}
	
	public void	initForGuidanceMode(){
		
	}
	
	public void	initForShareNoteMode(){
		
	}
	
	public void changeBarSize(boolean isSmall){
		
	}
	
	public void initializeChatInputView(){
		
	}
	
	public void showChatHistoryButton(int newMsgCount){
		
	}
	
	public void show(){
	}

	public void hide(){
	}

	public void setTopPadding(int padding){
	}
	
	public void updateUserInfo(NsCollaboUserInfo newUserInfo, int newIndex, int oldIndex){
		
	}
	

	/**
	 * A null id is returned here, and registerDirectionHandler is empty in this class.
	 */
	@Override
	public String getDirectionHandlerID(){
		return null;
	}
	
	/**
	 * In this base body the directions are ignored, and neither the observer nor the disposable is
	 * used.
	 */
	@Override
	public void handleDirections(final List<NsReceivedDirection> directions, 
			final INsDirectionObserver dObserver, 
			final Runnable disposable){
	}

	public void registerDirectionHandler(){
	}
	public void unregisterDirectionHandler(){
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		
	}

	// 出席番号（数値）で比較する
	class NumClassNumberComparator implements Comparator<ScUserListItemData> {
		/**
		 * Compares class numbers as ints, for example "3" against "12" gives a negative result.
		 * Integer.parseInt throws NumberFormatException for null, non-numeric or out-of-range
		 * text, and any pair that fails to parse gives -1.
		 */
		@Override
		public int compare(ScUserListItemData lhs, ScUserListItemData rhs) {
			try {
				Integer num1 = Integer.parseInt(lhs.classNumber);
				Integer num2 = Integer.parseInt(rhs.classNumber);
				if(num1 != null && num2 != null) {
					return num1.compareTo(num2);
				}
			} catch (NumberFormatException e) {
			}
			return -1;
		}
	}

	// 出席番号（文字列）で比較する
	class StrClassNumberComparator implements Comparator<ScUserListItemData> {
		/**
		 * Compares class numbers by locale collation; if either is null the result is -1.
		 */
		@Override
		public int compare(ScUserListItemData lhs, ScUserListItemData rhs) {
			String classNumber1 = lhs.classNumber;
			String classNumber2 = rhs.classNumber;
			if(classNumber1 != null && classNumber2 != null) {
				return Collator.getInstance().compare(classNumber1, classNumber2);
			}
			return -1;
		}
	}

	// ユーザー名で比較する
	class UserNameComparator implements Comparator<ScUserListItemData> {
		@Override
		public int compare(ScUserListItemData lhs, ScUserListItemData rhs) {
			// Entries without a name sort before named ones. Two named entries are compared by
			// name.
			if(lhs.userName != null && rhs.userName != null) {
				return Collator.getInstance().compare(lhs.userName, rhs.userName);
			}
			// Example: (null, "Sato") gives -1, ("Sato", null) gives 1 and (null, null) gives 0.
			return lhs.userName == null ? (rhs.userName == null ? 0 : -1) : 1;
		}
	}

	// 押下中はボタンを半透明にする
	class ButtonHighlighter implements View.OnTouchListener {
		/**
		 * Halves the view's alpha on press and restores it on release; other actions leave the
		 * alpha unchanged.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN) {
				view.setAlpha(0.5f);
			} else if(action == MotionEvent.ACTION_UP) {
				view.setAlpha(1.0f);
			}
			// Returning false leaves the touch unconsumed, so the view's own click handling still
			// runs.
			return false;
		}
	}

}
