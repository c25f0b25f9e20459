/*
 * Runs the phone collaboration panel as a fragment: a class-support user list with teacher and
 * student status controls, a chat list, and a separate guidance container. Data comes from the
 * NsCollaboManager singleton: its user info list feeds a plain participant adapter and the school
 * user-list adapter, and its chat model array feeds ChatListAdapter rows through textModelIndex.
 * Received chat arrives through handleDirections, which stores each model in the manager and then
 * posts a row onto the UI thread. Outgoing chat goes chatInputShow, then onDoneChatInput,
 * sendChatDirection and onCancelChatInput. Chat rows are saved without their models and rebuilt
 * from those indices when the view is recreated.
 */
package com.zenvitec.ns.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScUserListAdapter;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.forSchool.ui.ScUserListSectionData;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtAppFrame;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.TextUnitView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCollaboModeDialog
	extends NsCollaboModeViewBase
	implements RadioGroup.OnCheckedChangeListener
{
/*==============================================================================
 *      Inner classes
 *============================================================================*/
	class UserListAdapter
	extends ArrayAdapter<NsCollaboUserInfo> {
		private LayoutInflater	m_layoutInflater;

		/**
		 * Passes resource 0 to the superclass because getView is overridden and inflates its own
		 * row layout.
		 */
		public UserListAdapter(Context context) {
			super(context, 0);

			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses the recycled row when one is given and inflates the user-list item layout
		 * otherwise; createUserInfoCtrl fills the row, and the view it returns is used as the row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// data
			NsCollaboUserInfo userInfo = getItem(position);

			//
			View view = convertView;
			if(view==null) {
				view = m_layoutInflater.inflate(R.layout.collabo_mode_bar_userlist_item, null);
			}

			return createUserInfoCtrl(view, userInfo);
		}
	}

	/**
	 * Draws three row kinds, chosen by the "chatListType" entry of each row map. Each inflated
	 * view's tag records the kind it was built for, so a recycled view can be checked before
	 * reuse.
	 */
	class ChatListAdapter
	extends ArrayAdapter<Map<String,Object>> 
	{
		private LayoutInflater	m_layoutInflater;

		public ChatListAdapter(Context context) {
			super(context, 0);

			m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// data
			Map<String,Object> chatListData = getItem(position);
			Integer chatListType = (Integer)chatListData.get("chatListType");
			
			//
			View view = convertView;
			// The adapter reports only one view type, so the ListView may hand back a view
			// inflated for another kind. For example, an INFO view offered for a CHAT row has no
			// nickName or textUnit child, so it is dropped and a new one is inflated.
			if(view!=null && !view.getTag().equals(chatListType)) {
				view = null;
			}
			
			if(view==null) {
				// Each inflated layout is tagged with the same Integer constant it matched, which
				// is the value compared on the next recycle and read by the chat list click
				// handler.
				if(ChatListType_INFO.equals(chatListType)) {
					view = m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_info, null);
					view.setTag(ChatListType_INFO);
				}
				else if(ChatListType_CHAT.equals(chatListType)) {
					view = m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_chat, null);
					view.setTag(ChatListType_CHAT);
				}
				else if(ChatListType_CHAT_HISTORY_BTN.equals(chatListType)) {
					view = m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_chat_history_btn, null);
					view.setTag(ChatListType_CHAT_HISTORY_BTN);
				}
			}

			if(ChatListType_INFO.equals(chatListType)) {
				// time stamp
				String timeStamp = (String)chatListData.get("timeStamp");
				TextView textView;
				textView = (TextView)view.findViewById(R.id.timeStamp);
				textView.setText(timeStamp);

				// info text
				String infoText = (String)chatListData.get("infoText");
				textView = (TextView)view.findViewById(R.id.infoText);
				textView.setText(infoText);
			}
			else if(ChatListType_CHAT.equals(chatListType)) {
				// nick-name
				String nickName = (String)chatListData.get("nickName");
				TextView textView;
				textView = (TextView)view.findViewById(R.id.nickName);
				textView.setText(nickName);

				// time stamp
				String timeStamp = (String)chatListData.get("timeStamp");
				textView = (TextView)view.findViewById(R.id.timeStamp);
				textView.setText(timeStamp);

				// text-unit
				TextModel textModel = (TextModel)chatListData.get("textModel");
				// Rows rebuilt from saved state carry only "textModelIndex". The model is fetched
				// from the manager's chat array by that index and written back into the row map,
				// so later binds of the same row skip the lookup.
				if(textModel==null) {
					int index = (Integer)chatListData.get("textModelIndex");
					NsCollaboManager collaboManager = NsCollaboManager.getInstance();
					textModel = (TextModel)collaboManager.chatModelArray().get(index);
					
					chatListData.put("textModel", textModel);
				}
				TextUnitView textUnit = (TextUnitView)view.findViewById(R.id.textUnit);
				textUnit.setTextModel(textModel);
			}
			else if(ChatListType_CHAT_HISTORY_BTN.equals(chatListType)) {
				UiButton btn = (UiButton)view.findViewById(R.id.chatHistoryBtn);
				// A new listener is set on every bind, replacing whatever listener the recycled
				// button held.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleChatHistoryButtonTap();
					}
				});
			}
			
			return view;
		}
	}
	

/*==============================================================================
 *     Constants
 *============================================================================*/
	static final int CHAT_HISTORY_DISP_NUM = 20;
	
	/**
	 * Row-kind values are compared with equals(), stored as view tags and saved in the bundle
	 * inside each row map, so INFO, CHAT and the history button must keep distinct values.
	 */
	static final Integer ChatListType_INFO = 1;
	static final Integer ChatListType_CHAT = 2;
	static final Integer ChatListType_CHAT_HISTORY_BTN = 3;
	
	/**
	 * Returned by getDirectionHandlerID and passed as the handler id on every chat direction this
	 * panel sends.
	 */
	private static final String MMJNT_CHAT_HANDLER_ID = "TheChat";

	/**
	 * Fragment tag for the chat input view; onCancelChatInput looks up the same string literal, so
	 * the two must stay equal.
	 */
	public static final String TAG_COLLABOCHATINPUTVIEW = "CollaboChatInputView";
	
	/**
	 * Model property keys: the nickname is set on send in sendChatDirection, the timestamp is set
	 * on receipt in handleDirections, and appendChatMessage reads both back.
	 */
	public static final String MMJDF_MODELPROP_CHAT_NICKNAME = "[chat]nickname";
	public static final String MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";
	
/*==============================================================================
 *     Attributes
 *============================================================================*/
	// Layout parts
    // School
	View					m_schoolStatusBtnBar;
	/**
	 * Both teacher bars are shown or hidden together by schoolBtnVisibleChange, which null-checks
	 * them before use.
	 */
	View 					m_schoolTeacherModeBtnBar;
	View 					m_schoolTeacherBtnBar;

	RelativeLayout			m_userLabelLayout;
	TextView				m_userListLabel;

	// Components
	private UserListAdapter	m_userListDataAdapter;
	ChatListAdapter			m_chatListDataAdapter;

	/**
	 * Number of chat models at the front of the manager's array that are not listed yet.
	 * showChatHistory reveals the last ones of that range and lowers it to the new first index;
	 * the value is saved across recreation.
	 */
	int						m_chatHistoryNum;
	
	private UiRadioGroup 	m_radioGroup;
	/**
	 * Remembered tab, reapplied to the radio group in onStart; it starts on the chat button.
	 */
	private int 			m_checkedId = R.id.button_chat;
	
	private TextView		m_userCountLabel;
	private LinearLayout 	m_userListGroup;
	private LinearLayout	m_chatListGroup;
	private ListView		m_chatList;
	private UiButton		m_chatSendBtn;

	/**
	 * Participant count format, loaded once on the first updateUserCount call.
	 */
	private String			m_msgFormat;
	
	/**
	 * Non-null while the chat input fragment is treated as shown; onBackKeyDown closes that input
	 * first, and onCancelChatInput resets the field to null.
	 */
	NsCollaboChatInputFragment	m_inputFragment;

	// Status(Dialog Start/Stop)
	boolean					m_openCollaboStatusView;

	/**
	 * コンストラクタ
	 */
	public NsCollaboModeDialog() {
		super();
		
		m_chatHistoryNum = 0;
		
		m_msgFormat = null;

		// Fragmentの状態は保持しない
		setRetainInstance(false);
	}

	/*==============================================================================
	 *     Override
	 *============================================================================*/
	/**
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// Only inflates the layout without attaching it; views are looked up and wired in
		// onActivityCreated, where getView() is already available.
		return inflater.inflate(R.layout.collabo_mode_bar_phone, container, false);
	}
	
	/**
	 * onActivityCreated 
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Creates each adapter only when it is still null, so rows already held are kept. It then
		// binds views and listeners and restores saved state. After that it runs the guidance or
		// share-note initialisation, and finally appends chat models that reached the manager
		// after the state was saved.
		super.onActivityCreated(savedInstanceState);		
		
		//
		View view = getView();
		
		if(m_userListDataAdapterForSchool == null)
		{
			m_userListDataAdapterForSchool = new ScUserListAdapter(getActivity(),this);
		}

		
		if(m_userListDataAdapter == null) {
			m_userListDataAdapter = new UserListAdapter(getActivity());
		}
		if(m_chatListDataAdapter == null) {
			m_chatListDataAdapter = new ChatListAdapter(getActivity());
		}
		
		m_chatListGroup = (LinearLayout)view.findViewById(R.id.chatListGroup);
		
		NtLocale locale = NtLocaleUtils.getCurrentLocale();
		// Only used below to pick the Japanese or default colour list for the do-it button text.
		boolean is_japanese = (locale == NtLocale.ja);
		
		// 復元済みのチャットリスト件数
		int restoredChatListIndex = 0;

		// Used only to register the start button as the anchor of the help mini item; the cast
		// expects the current activity to be an EditorActivity.
		final EditorActivity activity=(EditorActivity)NtEditorWindowController.getCurrentActivity();
		
			// 授業支援ヘルプ用
			m_mainContainerForGuidance = view.findViewById(R.id.mainContainerForGuidanceForSchool);
			// 共有開始ボタン設定
			m_collaboStartBtn = (LinearLayout)view.findViewById(R.id.collaboStartBtnForSchool);
			
			// 教師操作ボタン(授業支援開始前)
			// 表示切替ボタン(一部)
			m_schoolPageTypeBtnForGuidance = (LinearLayout)view.findViewById(R.id.schoolPageTypeBtnForGuidance);
			m_schoolPageTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolPageTypeBtnImageForGuidance);
			m_schoolPageTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolPageTypeBtnTextForGuidance);
			// モード切替ボタン
			m_schoolPersonalModeTypeBtnForGuidance = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeBtnForGuidance);
			m_schoolPersonalModeTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeBtnImageForGuidance);
			m_schoolPersonalModeTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolPersonalModeTypeBtnTextForGuidance);
			// レイヤー切替ボタン
			m_schoolEditLayerBtnForGuidance = (LinearLayout)view.findViewById(R.id.schoolEditLayerBtnForGuidance);
			m_schoolEditLayerBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolEditLayerBtnImageForGuidance);
			m_schoolEditLayerBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolEditLayerBtnTextForGuidance);

			// 各ボタン押下処理設定
			// 表示切替ボタン(一部)
			m_schoolPageTypeBtnForGuidance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
				}
			});
			// Each guidance button gets a ButtonHighlighter as its touch listener in addition to
			// its click handler, as the matching main-panel buttons do below.
			m_schoolPageTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());
			// モード切替ボタン
			m_schoolPersonalModeTypeBtnForGuidance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolPersonalModeTypeButtonTap(v);
				}
			});
			m_schoolPersonalModeTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());
			// レイヤー切替ボタン
			m_schoolEditLayerBtnForGuidance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
				}
			});
			m_schoolEditLayerBtnForGuidance.setOnTouchListener(new ButtonHighlighter());
			// 共有開始ボタン
			m_collaboStartBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleStartCollaboButtonTap();
				}
			});
			
			// 共有開始ボタンにヘルプミニ登録
			activity.setHelpItem(FxManagerDef.FxId.FXUIID_COLLABO_NEW_DOCUMENT, m_collaboStartBtn, new Rect(), FxManager.FxAnchorState.RIGHT);

			// Exactly one of m_mainContainer and m_mainContainerForGuidance is visible at a time;
			// initForShareNoteMode and initForGuidanceMode swap them.
			m_mainContainer = view.findViewById(R.id.mainContainerForSchool);
			// ユーザリストラベル表示用
			m_userLabelLayout = (RelativeLayout)view.findViewById(R.id.userLabelLayoutForSchool);
			m_userListLabel = (TextView)view.findViewById(R.id.userListLabelForSchool);
			m_userCountLabel = (TextView)view.findViewById(R.id.userCountLabelForSchool);
			m_userListGroup = (LinearLayout)view.findViewById(R.id.userListGroupForSchool);
			m_userList = (ListView)view.findViewById(R.id.userListForSchool);
			
			// 表示切替ボタン	
			m_schoolPageTypeBtn = (LinearLayout)view.findViewById(R.id.schoolPageTypeBtn);
			m_schoolPageTypeBtnImage = (ImageView)view.findViewById(R.id.schoolPageTypeBtnImage);
			m_schoolPageTypeBtnText = (TextView)view.findViewById(R.id.schoolPageTypeBtnText);

			// 生徒用ステータスボタン
			m_schoolStatusDoItBtn = (TextView)view.findViewById(R.id.schoolStatusDoItBtn);
			m_schoolStatusHelpBtn = (TextView)view.findViewById(R.id.schoolStatusHelpBtn);
			
			// 教師用ボタンバー(モード用)
			m_schoolTeacherModeBtnBar = view.findViewById(R.id.schoolTeacherModeBtnBar);
			m_schoolTeacherModePresenterBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherModePresenterBtn);
			m_schoolTeacherModePresenterBtnImage = (ImageView)view.findViewById(R.id.schoolTeacherModePresenterBtnImage);
			m_schoolTeacherModePresenterBtnText = (TextView)view.findViewById(R.id.schoolTeacherModePresenterBtnText);
			m_schoolTeacherModeLockBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherModeLockBtn);
			m_schoolTeacherModeLockBtnImage = (ImageView)view.findViewById(R.id.schoolTeacherModeLockBtnImage);
			m_schoolTeacherModeLockBtnText = (TextView)view.findViewById(R.id.schoolTeacherModeLockBtnText);
			m_schoolPersonalModeTypeBtn = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeBtn);
			m_schoolPersonalModeTypeBtnImage = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeBtnImage);
			m_schoolPersonalModeTypeBtnText = (TextView)view.findViewById(R.id.schoolPersonalModeTypeBtnText);
			m_schoolPersonalModeTypeIcon = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeIcon);
			m_schoolPersonalModeTypeIconImage = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeIconImage);
			m_schoolPersonalModeTypeIconText = (TextView)view.findViewById(R.id.schoolPersonalModeTypeIconText);

			// 教師用ボタンバー
			m_schoolTeacherBtnBar = view.findViewById(R.id.schoolTeacherBtnBar);
			m_schoolTeacherMonitoringBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherMonitoringBtn);		
			m_schoolEditLayerBtn = (LinearLayout)view.findViewById(R.id.schoolEditLayerBtn);
			m_schoolEditLayerBtnImage = (ImageView)view.findViewById(R.id.schoolEditLayerBtnImage);
			m_schoolEditLayerBtnText = (TextView)view.findViewById(R.id.schoolEditLayerBtnText);		
			
			// 生徒用ステータスボタンバー
			m_schoolStatusBtnBar = view.findViewById(R.id.schoolStatusBtnBar);		
			m_schoolStatusCountBar = view.findViewById(R.id.schoolStatusCountBar);			
			m_schoolTeacherNumLabel = (TextView)view.findViewById(R.id.schoolTeacherNumText);		
			m_schoolDoItNumLabel = (TextView)view.findViewById(R.id.schoolDoItNumText);	
			// All three count labels (do-it, not-yet, help) open the same reset menu, anchored on
			// whichever label was tapped.
			m_schoolDoItNumLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
				}
			});
			m_schoolNotYetNumLabel = (TextView)view.findViewById(R.id.schoolNotYetNumText);
			m_schoolNotYetNumLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
				}
			});
			m_schoolHelpNumLabel = (TextView)view.findViewById(R.id.schoolHelpNumText);
			m_schoolHelpNumLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
				}
			});

			// The visible user list is bound to the school adapter. m_userListDataAdapter is not
			// attached to any list here; it backs the participant count and the context-menu
			// target lookup.
			m_userList.setAdapter(m_userListDataAdapterForSchool);
			
			// ユーザリスト/チャットの切替ボタンは隠す
			m_radioGroup = (UiRadioGroup)view.findViewById(R.id.radiogroup);
			// The user/chat tab switch is hidden and the user list is forced visible, so the chat
			// list group stays GONE in this layout.
			m_radioGroup.setVisibility(View.GONE);

			// ユーザリストは必ず表示しておく
			m_userListGroup.setVisibility(View.VISIBLE);
			m_chatListGroup.setVisibility(View.GONE);
			
			// 各textview背景色設定
			int do_it_color = ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
			
			// The do-it background comes from a colour resource id held in ScSchoolConstants, and
			// the help background from a resource directly.
			m_schoolDoItNumLabel.setBackgroundColor(view.getResources().getColor(do_it_color));
			m_schoolHelpNumLabel.setBackgroundColor(view.getResources().getColor(R.color.school_status_color_help));
			
			// text色設定
			if(is_japanese)
			{
				m_schoolStatusDoItBtn.setTextColor(
						view.getResources().getColorStateList(R.color.school_doit_color_jp));
			}
			else
			{
				m_schoolStatusDoItBtn.setTextColor(
						view.getResources().getColorStateList(R.color.school_doit_color));
			}

			m_schoolPageTypeBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
				}
			});
			m_schoolPageTypeBtn.setOnTouchListener(new ButtonHighlighter());
			m_schoolStatusHelpBtn.setTextColor(view.getResources().getColorStateList(R.color.school_help_color));
					
			m_schoolTeacherModePresenterBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER,v);
				}
			});
			m_schoolTeacherModePresenterBtn.setOnTouchListener(new ButtonHighlighter());
			
			m_schoolTeacherModeLockBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK,v);
				}
			});
			m_schoolTeacherModeLockBtn.setOnTouchListener(new ButtonHighlighter());
			
			m_schoolPersonalModeTypeBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolPersonalModeTypeButtonTap(v);
				}
			});
			m_schoolPersonalModeTypeBtn.setOnTouchListener(new ButtonHighlighter());
		
			m_schoolTeacherMonitoringBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolTeacherMonitoringButtonTap(v);
				}
			});
			m_schoolTeacherMonitoringBtn.setOnTouchListener(new ButtonHighlighter());

			m_schoolEditLayerBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
				}
			});
			m_schoolEditLayerBtn.setOnTouchListener(new ButtonHighlighter());
			
			m_schoolStatusDoItBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolStatusDoItBtnTap(v);
				}
			});
			m_schoolStatusDoItBtn.setOnTouchListener(new ButtonHighlighter());
			
			m_schoolStatusHelpBtn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ScSchoolCommand.handleSchoolStatusHelpBtnTap(v);
				}
			});
			m_schoolStatusHelpBtn.setOnTouchListener(new ButtonHighlighter());
		
		// Close
		UiButton closeBtn = (UiButton)view.findViewById(R.id.button_back);
		// Close only hides the panel through closeView; the fragment and its rows stay alive.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});
		
		m_chatList = (ListView)view.findViewById(R.id.chatList);
		// The chat list is bound even while its group is hidden, so rows keep building up and are
		// saved with the panel state.
		m_chatList.setAdapter(m_chatListDataAdapter);
		m_chatSendBtn = (UiButton)view.findViewById(R.id.chatSendBtn);

		m_chatSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatInputShow();
			}
		});

		// チャット送信ボタン押下制御情報差分
		if(savedInstanceState != null) {
			// Restores the send button's enabled state, which initializePanel would otherwise
			// reset to disabled until updateStatusBtn sees the ONLINE status.
			m_chatSendBtn.setEnabled(savedInstanceState.getBoolean("chatSendBtnEnabled"));
		}
		
		// リストアイテム選択設定
		m_chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The tag set by ChatListAdapter identifies the row kind; only chat rows open
				// their text unit's context menu, and taps on info or history rows are ignored.
				final Integer chatListType = (Integer)view.getTag();
				
				if(chatListType.equals(ChatListType_CHAT)) {
					TextUnitView textUnit = (TextUnitView)view.findViewById(R.id.textUnit);
					textUnit.appearContextMenu();
				}
			}
		});
		m_userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The school adapter mixes section headers with user rows; a header opens the
				// group menu and any other row opens the user menu.
				if(m_userListDataAdapterForSchool.isHeader(pos))
				{
					showUserListContextMenuOnSection(view, pos);
				}
				else
				{
					showUserListContextMenu(view, pos);
				}
			}
		});
		
		if(savedInstanceState != null) {
			// Cleared here; whichever of initForGuidanceMode or initForShareNoteMode runs below
			// sets it back to true.
			m_isInitialized = false;
			
			// Volatile data
			m_openCollaboStatusView = savedInstanceState.getBoolean("m_isShow");
			// The guidance flag restored here decides which initialisation branch runs further
			// down.
			m_isGuidanceMode = savedInstanceState.getBoolean("m_isGuidanceMode");
			
			// データを復元
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			
			// [safeguard]
			if(collaboManager!=null) {
				m_chatHistoryNum = savedInstanceState.getInt("m_chatHistoryNum");
				
				// School
				m_userListDataAdapterForSchool.clear();
				// The school list is rebuilt from the manager's current state rather than from the
				// bundle.
				updateSchoolUserList();

				// user-list
				m_userListDataAdapter.clear();
				// The plain participant list is refilled from the manager in its current order; a
				// null list leaves it empty.
				List<NsCollaboUserInfo> userInfoArray = collaboManager.userInfoArray();
				if(userInfoArray != null){
					for(NsCollaboUserInfo userInfo : userInfoArray) {
						m_userListDataAdapter.add(userInfo);
					}
				}
				
				// chat-list
				m_chatListDataAdapter.clear();
				
				ArrayList<Map<String,Object>> chatListDataList = 
						(ArrayList<Map<String,Object>>)savedInstanceState.getSerializable("chatListDataList");
				// Items saved as chat rows carry no "textModel"; the highest "textModelIndex" found
				// here marks the chat models already shown, so the loop further down only appends
				// models after it.
				for(Map<String,Object> item : chatListDataList) {
					Integer chatListType = (Integer)item.get("chatListType");
					
					if(chatListType.equals(ChatListType_CHAT)) {
						// Only chat rows count. For example, saved chat rows with indices 3, 4 and
						// 7 give restoredChatListIndex 8, while info and history-button rows leave
						// it unchanged.
						restoredChatListIndex = Math.max(restoredChatListIndex, (Integer)item.get("textModelIndex") + 1);
					}
					
					m_chatListDataAdapter.add(item);
				}
				
				// direction-handler
				if(collaboManager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE) {
					// This new instance is registered as the direction handler only when the
					// connection is ONLINE.
					registerDirectionHandler();
				}
			}
			
			//
			if(!m_openCollaboStatusView) {
				// A panel that was hidden before recreation is hidden again, by the same path the
				// close button uses.
				closeView();
			}
		}
		
		// guidance/shareNote の初期化
		if(m_isGuidanceMode) {
			initForGuidanceMode();
		}
		else {
			initForShareNoteMode();
		}
		
		//
		dismissUserContextMenu();

		// chatList差分再構築
		if(savedInstanceState != null) {
			// data
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
	
			//[safeguard]
			if(collaboManager != null) {
				List<Object> chatModelArray = collaboManager.chatModelArray();
				if(chatModelArray != null) {
					// For example, with restoredChatListIndex 8 and 10 models in the manager,
					// models 8 and 9 are appended at the end of the list; when nothing arrived
					// after the save, nothing is added.
					if(restoredChatListIndex < chatModelArray.size()) {
						for(int index=restoredChatListIndex; index<chatModelArray.size(); index++) {
							TextModel textModel = (TextModel) chatModelArray.get(index);
							// Each append is posted to the UI thread, so these rows appear after
							// onActivityCreated returns.
							appendChatMessage(textModel, index);
						}
					}
				}
			}
		}
	}
	
	/**
	 * onDestroyView
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * onSaveInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Volatile data
		outState.putBoolean("m_isShow", m_openCollaboStatusView);
		outState.putInt("m_chatHistoryNum", m_chatHistoryNum);
		outState.putBoolean("m_isGuidanceMode", m_isGuidanceMode);
		
		// chat-list
		ArrayList<Map<String,Object>> chatListDataList = new ArrayList<Map<String,Object>>();
		for(int i=0; i<m_chatListDataAdapter.getCount(); i++) {
			// Each row is copied into a plain HashMap before it is changed, so the live adapter
			// rows keep their models. The copy also keeps the anonymous HashMap subclasses built
			// elsewhere, which hold a reference to this fragment, out of the bundle.
			Map<String,Object> item = new HashMap<String,Object>(m_chatListDataAdapter.getItem(i));
			
			Integer chatListType = (Integer)item.get("chatListType");
			
			if(chatListType.equals(ChatListType_CHAT)) {
				// textModel項目は保存しない
				item = (Map<String,Object>)((HashMap<String,Object>)item).clone();
				// Only the model is dropped; "textModelIndex" stays, and ChatListAdapter.getView
				// uses it to fetch the model back from the manager after restore.
				item.remove("textModel");
			}
			
			chatListDataList.add(item);
		}
		outState.putSerializable("chatListDataList", chatListDataList);
		
		// チャット送信ボタン押下制御情報差分
		outState.putBoolean("chatSendBtnEnabled", m_chatSendBtn.isEnabled());
		
		//
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * onStart 
	 */
	@Override
	public void onStart() {
		// Reapplies the remembered tab before the superclass start runs.
		m_radioGroup.check(m_checkedId);
		
		super.onStart();
    }
	
	private void hideSoftInput()
	{
		View view = getView();
		// ソフトキーボードを隠す
		InputMethodManager inputMgr = (InputMethodManager)CmUtils.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the panel view's window token, so getView() must already be non-null when this
		// runs.
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

		super.onResume();
	}
	
	/**
	 * onCheckedChanged
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		
		// Saved so onStart can reselect it; the user button shows the user list, and any other id
		// shows the chat list.
		m_checkedId = checkedId;
		
		if(checkedId == R.id.button_user) {
			// ユーザリストグループの表示
			m_userListGroup.setVisibility(View.VISIBLE);
			
			// チャットリスト
			m_chatListGroup.setVisibility(View.GONE);
		}
		else {
			// ユーザリストグループの表示
			m_userListGroup.setVisibility(View.GONE);
			
			// チャットリスト
			m_chatListGroup.setVisibility(View.VISIBLE);
		}
	}

	/*==============================================================================
	 *     Private
	 *============================================================================*/
	void chatAlert(final boolean on) {
		// hover-icon color
		final INtEditor editor = NtEditorWindowController.editorDelegate();
		// The hover palette update is posted to the UI thread; handleDirections calls this with
		// true when chat arrives while the panel is hidden.
		if(editor!=null) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					CustomHoverSelectorView hover = editor.getHover();
					hover.updateInfoSharePallet(on);
				}
			});
		}
	}

	/**
	 * Dialogを開く
	 */
	public void openDialog() {
		// Fragmentのフラグメントトランザクションを開始
		FragmentManager manager = NtEditorWindowController.editorDelegate().getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		// The panel is only shown or hidden under the "CollaboModeBar" tag in the activity's
		// fragment manager and is never added here. The open flag changes only when that tag is
		// found.
		Fragment fragment = manager.findFragmentByTag("CollaboModeBar");

		if(fragment != null){
			transaction.show(fragment);

			transaction.commit();
			
			//
			m_openCollaboStatusView = true;

			this.hideSoftInput();
			
			// チャット送信ボタンにフォーカスを移す
			m_chatSendBtn.setFocusable(true);
			m_chatSendBtn.setFocusableInTouchMode(true);
			// requestFocus can return false in touch mode, so requestFocusFromTouch is tried as a
			// fallback.
			if(!m_chatSendBtn.requestFocus()){
				m_chatSendBtn.requestFocusFromTouch();
			}			
		}
		
		// 授業支援反映(NSの状態に合わせる)
		m_userListDataAdapterForSchool.clear();
		// The school list is cleared and rebuilt on every open, and the buttons are refreshed even
		// when the tagged fragment was not found.
		updateSchoolUserList();
		
		m_userListDataAdapterForSchool.notifyDataSetChanged();
		
		updateSchoolBtn();
	}

	/**
	 * 表示中かどうか
	 * @return
	 */
	public boolean isShow() {
		// Reflects the last successful show or hide; handleDirections uses it to decide whether to
		// raise the chat alert.
		return m_openCollaboStatusView;
	}
	
	/**
	 * Dialogを閉じる
	 */
	public void closeView() {		
		// Fragmentのフラグメントトランザクションを開始
		FragmentManager manager = NtEditorWindowController.editorDelegate().getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		Fragment fragment = manager.findFragmentByTag("CollaboModeBar");

		if(fragment != null) {
			// Hiding keeps the fragment and its rows. Afterwards, focus and the soft keyboard go
			// back to the focused text unit, if there is one.
			transaction.hide(fragment);
			
			transaction.commit();
			
			//
			m_openCollaboStatusView = false;
		}

		//
		UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
		if(textUnit!=null) {
			textUnit.focusToViewForSoftInputAndShowSoftInput();
		}
	}
	
	// 戻るキー押下時
	public void onBackKeyDown(){
		// 入力ダイアログ表示中の場合のみ入力ダイアログを閉じる。
		if(m_inputFragment!=null){
			// The back key first closes an open chat input, and only closes the panel when no
			// input is shown.
			onCancelChatInput();
		}else{
			closeView();
		}
	}
	// 入力ダイアログ呼び出し
	public void chatInputShow(){
		// An existing input fragment object is reused; a new one is created only after
		// onCancelChatInput has cleared the field.
		if(m_inputFragment==null){
			// チャット文字入力ビューの生成
			m_inputFragment = new NsCollaboChatInputFragment();
		}
		
		FragmentManager fragmentmanager=getFragmentManager();
		FragmentTransaction fragmenttransaction=fragmentmanager.beginTransaction();

		// The add runs and commits in its own transaction, and the show below runs in a second
		// transaction on the same fragment.
		fragmentmanager.beginTransaction().add(R.id.collabo_mode_dialog_layer, m_inputFragment, TAG_COLLABOCHATINPUTVIEW).commit();

		fragmenttransaction.show(m_inputFragment);

		// 変更をコミットする
		fragmenttransaction.commit();
	}
	
	@Override
	public void initializeChatInputView(){
		FragmentManager fragmentmanager=getFragmentManager();
		// Forwarded only when a fragment with the input tag exists and is an
		// NsCollaboChatInputFragment.
		Fragment fragment = fragmentmanager.findFragmentByTag(TAG_COLLABOCHATINPUTVIEW);
		if(fragment!=null){
			if(fragment instanceof NsCollaboChatInputFragment){
				((NsCollaboChatInputFragment)fragment).initializeChatInputView();
			}
		}
	}
	
	/**
	 * チャット入力キャンセルボタン押下時
	 */
	public void onCancelChatInput(){		
		// Fragmentのフラグメントトランザクションを開始
		FragmentManager manager = NtEditorWindowController.editorDelegate().getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		// The field is cleared only when the tagged fragment is found and removed.
		Fragment fragment = manager.findFragmentByTag("CollaboChatInputView");
			
		if(fragment != null)
		{
			transaction.remove(fragment);
			
			transaction.commit();
			
			//
			m_inputFragment = null;
		}
	}
	
	/**
	 * チャット送信後
	 * @param textModel 生成されたTextModel
	 */
	public void onDoneChatInput(TextModel textModel){
		// The model is passed to sendDirection before it is destroyed, and the input fragment is
		// removed last.
		sendChatDirection(textModel);
		
		// input modelは破棄
		textModel.destroy();
		
		onCancelChatInput();
	}
	
	/****************************
	 * 授業支援
	 ****************************/
    private void updateUserCountForSchool()
    {
    	// Only teachers get the status count bar; for students the participant label and count
    	// stay as initializePanel left them.
    	if(!ScSchoolManager.sharedInstance().isTeacher())
    	{
    		return;
    	}
    	m_userListLabel.setVisibility(View.GONE);
    	m_userCountLabel.setVisibility(View.GONE);
    	m_schoolStatusCountBar.setVisibility(View.VISIBLE);

    	int teacher_num = 0;
    	int do_it_num = 0;
    	int not_yet_num = 0;
    	int help_num = 0;
    	
        NsCollaboManager abstract_manager1 = NsCollaboManager.getInstance();
    	List<NsCollaboUserInfo> userlist = abstract_manager1.userInfoArray();
    	if(userlist!=null)    	
		{
			// Each user is counted once. Users with bit 0x40 of userMode set count as teachers
			// first, then status "doit" or "help", and anything else, null included, counts as not
			// yet. For example, a teacher plus students with "doit", "help" and null gives 1, 1, 1
			// and 1.
			for(NsCollaboUserInfo userInfo : userlist)
			{
				// 教師
				if((userInfo.userMode & 0x40) != 0)
				{
					teacher_num++;
					continue;
				}
				
				if("doit".equals(userInfo.schoolPersonalStatus))
				{
					do_it_num++;
					continue;
				}
				else if("help".equals(userInfo.schoolPersonalStatus))
				{
					help_num++;
					continue;
				}
				else
				{
					not_yet_num++;					
				}
			}
		}
    	
    	m_schoolTeacherNumLabel.setText(String.format("%d", teacher_num));
    	
    	m_schoolDoItNumLabel.setText(String.format("%d",do_it_num ));
    	m_schoolNotYetNumLabel.setText(String.format("%d", not_yet_num));
    	m_schoolHelpNumLabel.setText(String.format("%d", help_num));
    }
    
	@Override
	public void updateSchoolEditLayerBtn()
    {
    	// Nothing is updated until both the main and the guidance image and text views are bound.
    	if((m_schoolEditLayerBtnImage == null)
    	|| (m_schoolEditLayerBtnText == null)
    	|| (m_schoolEditLayerBtnImageForGuidance == null)
    	|| (m_schoolEditLayerBtnTextForGuidance == null))
    	{
    		return;
    	}
    	
    	// 教師ステータス以外はリターン
    	ScSchoolManager manager = ScSchoolManager.sharedInstance();
    	if(!manager.isTeacher())
    	{
    		return;
    	}
    	
        NsCollaboManager abstract_manager1 = NsCollaboManager.getInstance();

    	NtNoteController noteController = NtEditorWindowController.getInstance().getMainSheet();
    	if(noteController == null)
    	{
    		return;
    	}
    
    	NtPageController pageController = noteController.getCurrentPage();
    	if(pageController == null)
    	{
    		return;
    	}
    	
    	// Image and text follow the current page's layer and are copied to both the main and the
    	// guidance button.
    	int imageSrcId = ScSchoolUtils.getCurrentLayerImage(pageController);
    	int textSrcId = ScSchoolUtils.getCurrentLayerText(pageController);
    	String text = CmUtils.loadString(textSrcId); 
    	
    	m_schoolEditLayerBtnImage.setImageResource(imageSrcId);
    	m_schoolEditLayerBtnText.setText(text);
    	m_schoolEditLayerBtnImageForGuidance.setImageResource(imageSrcId);
    	m_schoolEditLayerBtnTextForGuidance.setText(text);

    	// プレゼンターでなく、個人モード機能中でないときに有効
    	boolean enabled = ((abstract_manager1.isPresenter() == false) && (!(manager.isFeaturedPersonalMode()) ));
    	
    	// For example, not the presenter and personal mode off gives enabled at full alpha; either
    	// condition gives disabled at 0.5. Only the main button's state changes here.
    	m_schoolEditLayerBtn.setEnabled(enabled);
    	if(enabled) {
    		m_schoolEditLayerBtn.setAlpha(1.0f);
    	}
    	else {
    		m_schoolEditLayerBtn.setAlpha(0.5f);
    	}
    }

	@Override
	public void updateSchoolPageTypeBtn(NtPageController pageController) {
		if (m_schoolPageTypeBtnImage == null
				|| m_schoolPageTypeBtnImageForGuidance == null) {
			return;
		}

		// The share palette refresh is posted to the UI thread independently of the button updates
		// below.
		final INtEditor editor = NtEditorWindowController.editorDelegate();
		if (editor != null) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					CustomHoverSelectorView hover = editor.getHover();
					hover.updateSharePallet(false);
				}
			});
		}

		boolean enabled;

		NsCollaboManager abstract_manager = NsCollaboManager.getInstance();

		NsCollaboManager.ConnectStatus connectStatus = abstract_manager.connectStatus();

		NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();

		int pageType = pageController.getSchoolPageType();

		int imageSrcId;
		int textSrcId;

		// Three cases. ONLINE and standalone both show the page-type image and title, with enabled
		// taken from the command manager. A collaboration that is not ONLINE shows the offline
		// icon with no text, and is enabled only when the status is exactly OFFLINE.
		if (connectStatus == NsCollaboManager.ConnectStatus.ONLINE) {
			// ONLINE
			imageSrcId = ScSchoolUtils.getSchoolPageTypeBtnImage(pageType);
			textSrcId = ScSchoolUtils.getSchoolPageTypeBtnTitle(pageType);
			enabled = ScSchoolUtils.isSchoolPageTypeCommandSurelyEnabled(commandManager);
		} else if (abstract_manager.isCollabo()) {
			// OFFLINE
			enabled = (connectStatus == NsCollaboManager.ConnectStatus.OFFLINE);

			textSrcId = 0; // Textは表示しない

			// icon
			imageSrcId = R.drawable.collabo_status_offline;
		} else {
			// STANDALONE
			imageSrcId = ScSchoolUtils.getSchoolPageTypeBtnImage(pageType);
			textSrcId = ScSchoolUtils.getSchoolPageTypeBtnTitle(pageType);
			enabled = ScSchoolUtils.isSchoolPageTypeCommandSurelyEnabled(commandManager);
		}

		// Button image
		m_schoolPageTypeBtnImage.setImageResource(imageSrcId);
		m_schoolPageTypeBtnImageForGuidance.setImageResource(imageSrcId);

		// Button text
		if (textSrcId == 0) {
			m_schoolPageTypeBtnText.setText("");
			m_schoolPageTypeBtnTextForGuidance.setText("");
		} else {
			String text = CmUtils.loadString(textSrcId);
			m_schoolPageTypeBtnText.setText(text);
			m_schoolPageTypeBtnTextForGuidance.setText(text);
		}

		// Button enabled
		float alpha;
		if (enabled) {
			alpha = 1.0f;
		} else {
			alpha = 0.5f;
		}
		m_schoolPageTypeBtn.setEnabled(enabled);
		m_schoolPageTypeBtn.setAlpha(alpha);
		m_schoolPageTypeBtnForGuidance.setEnabled(enabled);
		m_schoolPageTypeBtnForGuidance.setAlpha(alpha);

		// 授業支援ボタン類Button visibility
		schoolBtnVisibleChange(commandManager, connectStatus == NsCollaboManager.ConnectStatus.ONLINE);
	}
	
	/** 教師モードボタン表示変更 */
    @Override
    public void updateSchoolTeacherModeBtn()
    {
    	// Only online teachers get their mode buttons restyled; otherwise the previous look is
    	// kept.
    	if(NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE)
    	{
    		return;
    	}
    	if(!ScSchoolManager.sharedInstance().isTeacher())
    	{
    		return;
    	}
    	
    	// Buttonの色・アイコン設定
    	// デフォルトは教師モード未設定
		m_schoolTeacherModeLockBtn.setSelected(false);
		m_schoolTeacherModePresenterBtn.setSelected(false);
		
		int mode_presenter_text_color = Color.argb(255, 69, 75, 84);
		int mode_lock_text_color  =  Color.argb(255, 69, 75, 84);
		
		// アイコン色
		int mode_presenter_image_color = Color.argb(255, 69, 75, 84);
		int mode_lock_image_color = Color.argb(255, 69, 75, 84);
    	
		int mode_presenter_string = R.string.TeacherMode_Presenter;
		int mode_lock_string = R.string.TeacherMode_Lock;
    	
    	// Screen lock takes precedence: when it is on, only the lock button is highlighted in
    	// white, even if a presenter exists. Otherwise the presenter button is highlighted when a
    	// presenter exists, and with neither both stay grey.
    	if(ScSchoolManager.sharedInstance().isScreenLock())
    	{
    		m_schoolTeacherModeLockBtn.setSelected(true);
    		mode_lock_text_color = Color.WHITE;
    		mode_lock_string = R.string.SCHOOL_RELEASE_FOCUS;
    		mode_lock_image_color = Color.WHITE;
    	}
    	else if(NsCollaboManager.getInstance().existPresenter())
    	{
    		m_schoolTeacherModePresenterBtn.setSelected(true);
    		mode_presenter_text_color = Color.WHITE;
    		mode_presenter_string = R.string.LEAVE_PRESENTER_TEACHER;
    		mode_presenter_image_color = Color.WHITE;
    	}
    	
    	// テキスト色　icon色
    	m_schoolTeacherModePresenterBtnText.setTextColor(mode_presenter_text_color);
    	m_schoolTeacherModeLockBtnText.setTextColor(mode_lock_text_color);
    	
    	// アイコン
    	int size = (int)CmUtils.dipToPx(40);
    	
    	// presenterボタン
    	Bitmap modePresenterBitmap = HoverCm.createHighlightImageWithImage(R.drawable.school_mode_presenter, 
    			mode_presenter_image_color, new Size(size, size));
    	
    	// Icons are tinted bitmaps generated at 40dp square from the chosen colour, so the grey or
    	// white state applies to the icon and the text together.
    	m_schoolTeacherModePresenterBtnImage.setImageBitmap(modePresenterBitmap);
    	m_schoolTeacherModePresenterBtnText.setText(mode_presenter_string);
    	m_schoolTeacherModePresenterBtnText.setTextColor(mode_presenter_image_color);
    	
    	
    	// ロックボタン
    	Bitmap modeLockBitmap = HoverCm.createHighlightImageWithImage(R.drawable.school_mode_lock, 
    			mode_lock_image_color, new Size(size, size));
    	
    	m_schoolTeacherModeLockBtnImage.setImageBitmap(modeLockBitmap);
    	m_schoolTeacherModeLockBtnText.setText(mode_lock_string);    	
    	m_schoolTeacherModeLockBtnText.setTextColor(mode_lock_image_color);
    	
    	
    }
    
 
    
    /** 生徒モードボタン表示変更 */
    @Override
    public void updateSchoolStatusBtn(String personal_status)
    {
    	// Buttonの選択状態設定
    	// デフォルトは未設定
    	boolean do_it_selected = false;
    	boolean help_selected = false;
    	
    	// personal_status must be non-null. "doit" and "help" select their own button, and any
    	// other value leaves both unselected.
    	if(personal_status.equals("doit"))
    	{
    		do_it_selected = true;
    		help_selected = false;
    	}
    	else if(personal_status.equals("help"))
    	{
    		do_it_selected = false;
    		help_selected = true;
    	}
    	
    	final boolean doItBtnSelected = do_it_selected;
    	final boolean helpBtnSelected = help_selected;
    	
    	NtLocaleUtils.getCurrentLocale();
    	
		// Selection changes are posted to the UI thread, so this can be called from any thread.
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// Status ボタン更新
				m_schoolStatusDoItBtn.setSelected(doItBtnSelected);
				m_schoolStatusHelpBtn.setSelected(helpBtnSelected);
			}		
		});
    }
    
    //
	@Override
	public void updateSchoolPersonalModeTypeBtn()
	{
    	if(m_schoolPersonalModeTypeBtnImage == null	
    	|| m_schoolPersonalModeTypeIcon == null)
    	{
    		return;
    	}
    	// One bitmap and one string are shared by the main button, the FxUI icon and the guidance
    	// button.
    	Bitmap modeBitmap =   personalModeTypeImage();
    	String string =  CmUtils.loadString(personalModeTypeText());
    	
    	//　表示切替ボタン　モード表記
    	m_schoolPersonalModeTypeBtnImage.setImageBitmap(modeBitmap);
    	m_schoolPersonalModeTypeBtnText.setText(string);
    	
		// FxUI アイコン
		m_schoolPersonalModeTypeIconImage.setImageBitmap(modeBitmap);
		m_schoolPersonalModeTypeIconText.setText(string);
		
		// ガイドモード用に登録
		m_schoolPersonalModeTypeBtnImageForGuidance.setImageBitmap(modeBitmap);
		m_schoolPersonalModeTypeBtnTextForGuidance.setText(string);
	}

	/**
	 * When the connection is offline, any open user context menu is dismissed and all school bars
	 * are hidden. When it is online, teachers get both teacher bars and students get the status
	 * bar.
	 */
	private void schoolBtnVisibleChange(NtCommandManager commandManager, boolean collaboOnLine) {
    	if(!collaboOnLine) {
    		dismissUserContextMenu();
    	}

		boolean isTeacher = ScSchoolManager.sharedInstance().isTeacher();
		if(isTeacher && collaboOnLine) {
			if (m_schoolTeacherModeBtnBar != null){
				m_schoolTeacherModeBtnBar.setVisibility(View.VISIBLE);
			}
			
			if(m_schoolTeacherBtnBar != null){
				m_schoolTeacherBtnBar.setVisibility(View.VISIBLE);
			}
		
			// The three teacher mode buttons share one enabled state taken from the command
			// manager.
			boolean enabled = ScSchoolUtils.isSchoolTeacherModeCommandSurelyEnabled(commandManager);

			m_schoolTeacherModePresenterBtn.setEnabled(enabled);
			m_schoolTeacherModeLockBtn.setEnabled(enabled);
			m_schoolPersonalModeTypeBtn.setEnabled(enabled);
		}
		else {
			if (m_schoolTeacherModeBtnBar != null) m_schoolTeacherModeBtnBar.setVisibility(View.GONE);
			if(m_schoolTeacherBtnBar != null) m_schoolTeacherBtnBar.setVisibility(View.GONE);
		}

		if(!isTeacher && collaboOnLine) {
			if(m_schoolStatusBtnBar != null){
				m_schoolStatusBtnBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			
			if(m_schoolStatusBtnBar != null) m_schoolStatusBtnBar.setVisibility(View.GONE);
		}
    }
    
    // ガイドバー用
	@Override
	public void updateGuidanceCommandState()
	{        
	}
	
	
/*==============================================================================
 *     Common
 *============================================================================*/
	@Override
	public void initForShareNoteMode() {
		// Marks the panel initialised, shows the main container, refreshes the buttons and resets
		// the panel contents.
		m_isInitialized = true;
		
		// mode-flag
		m_isGuidanceMode = false;

		// ui-parts
		m_mainContainer.setVisibility(View.VISIBLE);
		m_mainContainerForGuidance.setVisibility(View.GONE);
		
		// button
		updateSchoolBtn();

		// panel config
		initializePanel();
	}
	
	@Override
	public void initForGuidanceMode() {
		// Unlike the share-note path, this resets the school user list and does not call
		// initializePanel.
		m_isInitialized = true;
		
		// mode-flag
		m_isGuidanceMode = true;
		
		// ui-parts
		m_mainContainer.setVisibility(View.GONE);
		m_mainContainerForGuidance.setVisibility(View.VISIBLE);
		
		// school
		resetSchoolUserList();
		
		// button
		updateSchoolBtn();
	}
	
	/**
	 * The send button starts disabled until updateStatusBtn sees the ONLINE status. All counts are
	 * blanked and the count bar hidden; updateUserCount then refills them and, for teachers, shows
	 * the count bar again.
	 */
	@Override
	public void initializePanel() {
    	// status
		m_chatSendBtn.setEnabled(false);
		
		m_userCountLabel.setText("");
    	m_userListLabel.setVisibility(View.VISIBLE);
    	m_userCountLabel.setVisibility(View.VISIBLE);
    	m_schoolStatusCountBar.setVisibility(View.GONE);
    	
		// school
    	m_schoolTeacherNumLabel.setText("");
    	m_schoolDoItNumLabel.setText("");
    	m_schoolNotYetNumLabel.setText("");
    	m_schoolHelpNumLabel.setText("");

		updateUserCount();
	}
	
	/**
	 * パネルを閉じたときの処理
	 */
	public void terminatePanel() {
		// Drops every chat row and the hidden-history count; the manager's chat models are left as
		// they are.
		m_chatListDataAdapter.clear();
		m_chatHistoryNum = 0;
	}
	
	/**
	 * 共有ステータスボタンの更新
	 */
	@Override
	public void updateStatusBtn() {
		updateSubMemberIcon();

		// Only ever enables the send button, and only when the connection is ONLINE; nothing here
		// disables it again.
		if(!m_chatSendBtn.isEnabled()) {
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			if(collaboManager!=null && collaboManager.connectStatus()==NsCollaboManager.ConnectStatus.ONLINE) {
				m_chatSendBtn.setEnabled(true);
			}
		}
	}
	
	@Override
	public void updateModeArea() {
		// The member icon and teacher mode buttons are refreshed before the superclass update
		// runs.
		updateSubMemberIcon();
		
		updateSchoolTeacherModeBtn(); //授業支援を追加
		
		super.updateModeArea();
	}
	
	void updateUserCount() {
		if(m_msgFormat==null) {
			m_msgFormat = CmUtils.loadString(R.string.ShareBar_Participants_Count);
		}
		
		// The count shown is the size of the plain participant adapter, not of the school list.
		m_userCountLabel.setText(String.format(m_msgFormat, m_userListDataAdapter.getCount()));

		// 授業支援反映（NSの状態に合わせる）
		updateUserCountForSchool();
	}

	void updateSubMemberIcon() {
		final INtEditor editor = NtEditorWindowController.editorDelegate();
		if(editor!=null) {
			CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					CustomHoverSelectorView hover = editor.getHover();
					hover.updateSharePallet(false);
				}
			});
		}
	}
	
	@Override
	public void reloadUserList() {
		// The school adapter's index paths are rebuilt before the superclass reload uses the list.
		m_userListDataAdapterForSchool.updateIndexPathList();
		
		super.reloadUserList();
	}
	
	@Override
	public String getDirectionHandlerID() {
		return MMJNT_CHAT_HANDLER_ID;
	}
	
	@Override
	public void appendUserInfo(NsCollaboUserInfo userInfo, int index) {
		// The plain adapter gets the given object at the given index, while the school adapter
		// gets a clone.
		m_userListDataAdapter.insert(userInfo, index);
		updateUserCount();
		updateSubMemberIcon();
		
		// 授業支援反映（コピーしたデータを登録する）
		NsCollaboUserInfo userInfoClone = userInfo.clone();
		appendUserInfoForSchool(m_userListDataAdapterForSchool, userInfoClone, m_schoolUserListGroupSectionMode);
		
		reloadUserList();
	}
	
	@Override
	public void updateUserInfo(NsCollaboUserInfo userInfo, int index, int preIndex) {
		// Moves an entry: the item at preIndex is removed, then the new info is inserted at index.
		// For example, preIndex 2 and index 0 moves that user to the top. preIndex must be within
		// the current count.
		NsCollaboUserInfo item = m_userListDataAdapter.getItem(preIndex); // preIndex番目のアイテムを削除
		if(item != null) {
			m_userListDataAdapter.remove(item);
		}
		
		m_userListDataAdapter.insert(userInfo, index);
		updateSubMemberIcon();
		
		// 授業支援
		updateUserInfoForSchool(m_userListDataAdapterForSchool, userInfo);
		updateUserCountForSchool();
	}

	@Override
	public void removeUserInfo(NsCollaboUserInfo userInfo, int index) {
		// The plain list removes by position, while the school list removes by the given info
		// object.
		NsCollaboUserInfo deletedItem = m_userListDataAdapter.getItem(index);
		if(deletedItem != null) {
			m_userListDataAdapter.remove(deletedItem);
		}
		
		updateUserCount();
		
		// 授業支援
		removeUserInfoForSchool(userInfo);
		
		updateSubMemberIcon();
		reloadUserList();
	}
	
	@Override
	void reloadUserListItem(int pos) {
		// Only on-screen rows are redrawn. For example, pos 12 with the first visible row 10
		// redraws child 2; an off-screen position gives a null child and is skipped.
		if(m_userList != null && pos >= 0) {
			// 表示中の行のみ再描画する
			int firstVisiblePosition = m_userList.getFirstVisiblePosition();
			View itemView = m_userList.getChildAt(pos - firstVisiblePosition);
			if(itemView != null) {
				m_userListDataAdapterForSchool.getView(pos, itemView, m_userList);
			}
		}
	}
	
	@Override
	int userTableContextMenuTargetIndex() {
		// Looks up the stored target user id in the plain adapter and returns its position, or -1
		// when there is no target or no match.
		if(m_userContextMenuTargetUserId != null) {
			for(int i=0; i<m_userListDataAdapter.getCount(); i++) {
				NsCollaboUserInfo userInfo = m_userListDataAdapter.getItem(i);
				if(m_userContextMenuTargetUserId.equals(userInfo.userId)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * A section without a groupId opens no menu. An item of any other type continues with a null
	 * group target.
	 */
	void showUserListContextMenuOnSection(final View view, int pos) {
		dismissUserContextMenu();
		
		Object object = m_userListDataAdapterForSchool.getItem(pos);
		if(object == null) {
			return;
		}

		ScUserListSectionData dic = null;
		if(object instanceof ScUserListSectionData) {
			dic = (ScUserListSectionData)object;
			// グループIDのないセクションは除く
			if(dic.groupId == null){
				return;
			}
		}
		
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if(controller==null || controller.getEditorDelegate()==null) {
			return;
		}

		m_userContextMenuTargetGroupDic = dic;
		
		NtCommandManager commandManager = controller.getCommandManager();
		// グループ管理メニュー表示
		if(!commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST)) {
			// When the user-list menu command is not enabled, the target user id is cleared and no
			// menu is shown.
			clearUserContextMenuTargetUserId();
			return;
		}

		// Closing the menu calls popupDismissPopup(true).
		controller.getEditorDelegate().getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST, view, null, FxManager.FxAnchorState.BOTTOM, new MenuCloseEventListener() {
			@Override
			public void onClose() {
				popupDismissPopup(true);
			}
		});
	}
	
	void showUserListContextMenu(final View view, int pos) {
		dismissUserContextMenu();
		
		Object object = m_userListDataAdapterForSchool.getItem(pos);
		if(object == null) {
			return;
		}

		ScUserListItemData dic = null;
		NsCollaboUserInfo userInfo = null;
		if(object instanceof ScUserListItemData) {
			dic = (ScUserListItemData)object;
			userInfo = dic.userInfo;
		}
		
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if(controller==null) {
			return;
		}
		
		// The target id, target row and presenter flag stay set while the menu is open; presenter
		// means bit 4 of userMode is set.
		m_userContextMenuTargetUserId = (userInfo != null) ? userInfo.userId : null;
		m_userContextMenuTargetUserDic = dic;
		
		// プレゼンターかどうか
		m_userContextMenuTargetIsPresenter = ((userInfo != null) && ((userInfo.userMode&4)!=0));
		
		NtCommandManager commandManager = controller.getCommandManager();
		if(commandManager.isCommandSurelyEnabled(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST)) {
			// リスト部分をタップした時に再描画する
			reloadUserListItem(pos);
			
			FxManager fxmanager = controller.getEditorDelegate().getFxmanager();
			fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST, view, null, FxManager.FxAnchorState.BOTTOM, new MenuCloseEventListener() {
				@Override
				public void onClose() {
					popupDismissPopup(true);
				}
			});
		}
		else {
			dismissUserContextMenu();
			
			NtNoteController noteController = controller.getMainSheet();
			// When the menu command is disabled, a student whose note is in personal mode type 0
			// gets a one-item action menu above the tapped row; everyone else gets no menu.
			if(!ScSchoolManager.sharedInstance().isTeacher() && noteController.personalModeType() == 0)
			{
				// Show "ユーザ間閲覧禁止"
				ArrayList<UiMenuItem> menuItemStack = new ArrayList<>();

				UiMenuItem menuItem1 = new UiMenuItem();
				menuItem1.set_kind(UiMenuItem.MenuKind.NORMAL);
				menuItem1.set_captionid(R.string.MMJNT_LSTR_FORBID_BROWSING_AMONG_STUDENTS);
				menuItemStack.add(menuItem1);

				FxManager fxmanager1 = controller.getEditorDelegate().getFxmanager();
				fxmanager1.showActionMenu(menuItemStack, view, CustomMenuView.MenuDirection.MENU_UP, true);
			}
			return;
		}
	}
    
	
	/*==============================================================================
	 *     Direction
	 *============================================================================*/
	@Override
	public void registerDirectionHandler() {
		// Registration is skipped when there is no main sheet or no direction manager.
		INtAppFrame appFrame = NtEditorWindowController.getInstance().getMainSheet();
		if(appFrame == null) {
			return;
		}
		
		NsDirectionManager directionManager = appFrame.getDirectionManager();
		if(directionManager != null) {
			directionManager.registerHandler(this);
		}
	}
	
	@Override
	public void unregisterDirectionHandler() {
		INtAppFrame appFrame = NtEditorWindowController.getInstance().getMainSheet();
		if(appFrame == null) {
			return;
		}
		
		NsDirectionManager directionManager = appFrame.getDirectionManager();
		if(directionManager != null) {
			directionManager.unregisterHandler(this);
		}
	}
	
	/**
	 * The sender's nickname is stamped onto the model so receivers can label the row; nothing is
	 * sent when there is no direction manager.
	 */
	void sendChatDirection(TextModel textModel){
		// メタデータの追加
		textModel.setProperty(MMJDF_MODELPROP_CHAT_NICKNAME, NsCollaboManager.getInstance().getNickName());

		// 送信
		NsDirectionManager directionManager = NtEditorWindowController.getInstance().getMainSheet().getDirectionManager();		
		if(directionManager != null) {
			directionManager.sendDirection(textModel, getDirectionHandlerID(), false, true, "CHAT");
		}
	}
	
	@Override
	public void handleDirections(List<NsReceivedDirection> directionList, INsDirectionObserver directionObserver, Runnable doneBlock) {
		// The finally block runs doneBlock exactly once per batch, even when directions are
		// skipped or an exception escapes.
		try {
			for(NsReceivedDirection direction : directionList) {
				// data
				TextModel textModel = (TextModel)direction.direction();
				// A direction without a model is logged with its sequence number and skipped.
				if(textModel==null) {
					CmLog.error("[Chat] direction model is nill... sequenceNo:%d", direction.receiveInfo().sequenceNo);
					continue;
				}
				
				// metadata
				textModel.setProperty(MMJDF_MODELPROP_CHAT_TIMESTAMP, direction.receiveInfo().timestamp);
				
				// チャット履歴の登録
				NsCollaboManager collaboManager = NsCollaboManager.getInstance();
				// A negative index from the manager means the model was not stored, so it is not
				// shown.
				int index = collaboManager.appendChatModel(textModel);
				if(index<0) {
					continue;
				}
				
				// 画面表示
				appendChatMessage(textModel, index);
				
				//
				if(!m_openCollaboStatusView) {
					// When the panel is hidden, each received message turns the hover chat alert
					// on.
					chatAlert(true);
				}
			}
		}
		finally {
			doneBlock.run();
		}
	}
	
	/**
	 * 表示していないチャット履歴がある場合「前のメッセージ」ボタンを表示する
	 * @param hiddenChatHistoryNum 表示していないチャット履歴
	 */
	@Override
	public void showChatHistoryButton(int hiddenChatHistoryNum) {
		// チャット履歴が未だ無い場合
		if(hiddenChatHistoryNum==0) {
			// Zero means there is no older history, so no button row is inserted.
			return;
		}
		
		// dataを設定
		m_chatHistoryNum = hiddenChatHistoryNum;
		
		// リストアイテムをrootに挿入
		Map<String,Object> listItemData = 
			new HashMap<String,Object>() {
				{
					put("chatListType", ChatListType_CHAT_HISTORY_BTN);
				}
			};
		
		// The button row always goes to position 0, which is where showChatHistory looks for it
		// when removing it.
		m_chatListDataAdapter.insert(listItemData, 0);
	}
	
	private void handleChatHistoryButtonTap() {
		// チャット履歴の表示
		showChatHistory();
	}
	
	/**
	 * チャット履歴の表示
	 */
	void showChatHistory() {
		// data check
		if(m_chatHistoryNum==0) {
			// For example, 45 hidden models give messageNum 20 and first index 25; models 25 to 44
			// go to rows 1 to 20 below the button, and the count drops to 25. Later taps give 20
			// to 24, then first index 0 with 5 models, which removes the button and inserts at
			// rows 0 to 4.
			return;
		}
		
		// 表示するメッセージ件数
		int messageNum = m_chatHistoryNum;
		if(messageNum>CHAT_HISTORY_DISP_NUM) {
			messageNum = CHAT_HISTORY_DISP_NUM;
		}
		
		// 履歴の先頭indexを更新
		int preFirstIndex = m_chatHistoryNum - messageNum;
		if(preFirstIndex<0) {
			preFirstIndex = 0;
		}
		
		// data-array
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		List<Object> chatModelArray = collaboManager.chatModelArray();
		if(chatModelArray==null || preFirstIndex==0) {
			// リストからチャット履歴ボタンを削除する
			Map<String,Object> listItemData = m_chatListDataAdapter.getItem(0);
			
			if(listItemData!=null) {
				Integer chatListType = (Integer)listItemData.get("chatListType");
				
				if(ChatListType_CHAT_HISTORY_BTN.equals(chatListType)) {
					m_chatListDataAdapter.remove(listItemData);
				}
			}
			
			m_chatHistoryNum=0;
		}
		else {
			m_chatHistoryNum = preFirstIndex;
		}
		
		// リストへの反映
		int chatListIndex = 0;
		// The history button still sits at row 0 while older models remain, so inserts start at
		// row 1; when the first index reaches 0, the button is removed and inserts start at row 0.
		if(chatListIndex==0 && preFirstIndex>0) {
			// 「前のメッセージ」を表示する
			chatListIndex++;
		}
		
		for(int i=0; i<messageNum; i++) {
			int index = preFirstIndex + i;
			
			TextModel textModel = (TextModel)chatModelArray.get(index);
			// History rows are inserted without scrolling, so the list does not jump to its end.
			appendChatMessage(textModel, index, chatListIndex, false); // 履歴は必ず先頭に挿入する
			
			chatListIndex++;
		}
	}
	
	/**
	 * A position of -1 appends at the end and scrolls to the last row.
	 */
	void appendChatMessage(final TextModel textModel, final int textModelIndex) {
		appendChatMessage(textModel, textModelIndex, -1, true);
	}
		
	void appendChatMessage(final TextModel textModel, final int textModelIndex, int pos) {
		appendChatMessage(textModel, textModelIndex, pos, true);
	}
	
	void appendChatMessage(final TextModel textModel, final int textModelIndex, final int pos, final boolean isScroll) {
		// The nickname and timestamp are read back from the model properties set by
		// sendChatDirection and handleDirections.
		final String nickName = textModel.getPropertyAsString(MMJDF_MODELPROP_CHAT_NICKNAME);
		final Date date = NsCollaboUtils.parseTimestampString(textModel.getPropertyAsString(MMJDF_MODELPROP_CHAT_TIMESTAMP));
		
		// メッセージの追加
		appendChatMessage(textModel, textModelIndex, pos, nickName, date, isScroll);
	}
	
	void appendChatMessage(final TextModel textModel, final int textModelIndex, final int pos, final String nickName, final Date date, final boolean isScroll) {
		// The row is built and added on the UI thread. It stores both the model and its index so
		// onSaveInstanceState can drop the model and keep the index.
		CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				String timeStamp = NsCollaboUtils.timestampString(date);
					
				Map<String,Object> listItemData = 
					new HashMap<String,Object>() {
						{
							put("chatListType", ChatListType_CHAT);
							put("nickName", nickName);
							put("timeStamp", timeStamp);
							put("textModel", textModel);
							put("textModelIndex", textModelIndex);
						}
					};
				
				// A negative pos appends the row; otherwise the row is inserted at that list
				// position.
				if(pos<0) {
					m_chatListDataAdapter.add(listItemData);
				}
				else {
					m_chatListDataAdapter.insert(listItemData, pos);
				}
				
				// Scrolls to the last row, only when asked and only once the list view exists.
				if(isScroll && m_chatList!=null){
					m_chatList.setSelection(m_chatList.getCount()-1);	
				}
			}
		});
	}
	
	@Override
	public void appendRoomUpdateMessage(final String	message,	String timestamp) {
		// The superclass handling always runs; the info row is added only when the
		// "CollaboDispMemberInOut" setting is true, and it defaults to false.
		super.appendRoomUpdateMessage(message, timestamp);
		
		// コンフィグの取得
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		boolean displayUserEnterExit = userDefaults.getBoolValue("CollaboDispMemberInOut", false);
		if(!displayUserEnterExit) {
			return;
		}
		
		// メッセージの追加
		String timestampString = "";
		// A null timestamp leaves the row's time text empty instead of parsing.
		if(timestamp!=null) {
			timestampString = NsCollaboUtils.timestampString(NsCollaboUtils.parseTimestampString(timestamp));
		}
		
		final String finalTimestampString = timestampString; 
			Map<String,Object> listItemData = 
				new HashMap<String,Object>() {
					{
						put("chatListType", ChatListType_INFO);
						put("timeStamp", finalTimestampString);
						put("infoText", message);
					}
				};

		// Unlike chat rows, info rows are added right away on the calling thread, not posted.
		m_chatListDataAdapter.add(listItemData);
		if(m_chatList!=null) {
			m_chatList.setSelection(m_chatList.getCount()-1);
		}
	}

	void sendChatData(String text) {
		// Null or empty text sends nothing.
		if(text==null || text.length()==0) {
			return;
		}
		
		// A new chat text model is built from the plain text and goes through the same send path
		// as typed input.
		TextModel textModel = TextUnitView.createTextModelForChat(text);
		sendChatDirection(textModel);
	}
}
