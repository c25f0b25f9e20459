/*
 * Drives a retained fragment that shows the collaboration bar beside the editor. One layout holds
 * four containers, a large and a small bar in a normal and a guidance variant, and changeBarSize
 * and the init methods switch which of them is visible. Chats arrive through handleDirections, are
 * stored in the collaboration manager's chat model array, and are shown as map rows by
 * ChatListAdapter, while m_chatHistoryNum counts older models still hidden behind a history
 * button. User changes are mirrored into a flat adapter and a sectioned school adapter, and counts
 * and icons are recomputed after each one. Width changes of the visible container are passed on to
 * registered listeners, with 0 reported while the bar is hidden.
 */
package com.zenvitec.ns.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.Size;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolConstants;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScUserListAdapter;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.forSchool.ui.ScUserListSectionData;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.NoteAnytimeApplication;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboManager.CollaboMode;
import com.zenvitec.ns.NsCollaboManager.ConnectStatus;
import com.zenvitec.ns.NsCollaboUserInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.CustomMenuView.MenuDirection;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.TextUnitEdit;
import com.zenvitec.ui.TextUnitView;
import com.zenvitec.ui.UiEventListeners;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.CabinetDef;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.model.TextModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

// 共有モードバークラス

public class NsCollaboModeBar extends NsCollaboModeViewBase {
    
    // MARK: - Private Static Constants
    
    private static final String MMJNT_CHAT_HANDLER_ID = "TheChat";
    
    // MARK: - Chat Properties
    public static final String MMJDF_MODELPROP_CHAT_NICKNAME  = "[chat]nickname";
    /**
     * Property key under which a chat's receive time is kept on its TextModel; handleDirections
     * writes it with the same literal string, and appendChatMessage parses it back into a Date for
     * display.
     */
    public static final String MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";

    // チャットリスト項目の種別
    static final Integer ChatListType_INFO = 1;
    /**
     * Row kinds are stored under each chat row's "chatListType" key and also as the row view's
     * tag. They are boxed Integers, so every comparison uses equals, and ChatListAdapter reuses a
     * recycled view only when its tag equals the kind of the row being drawn.
     */
    static final Integer ChatListType_CHAT = 2;
    /**
     * Row kind of the single button row that showChatHistoryButton inserts at index 0 and that
     * showChatHistory removes once no older chats remain hidden.
     */
    static final Integer ChatListType_CHAT_HISTORY_BTN = 3;

    // MARK: - Views
    LinearLayout m_collaboModeBtn;
    ImageView m_collaboModeBtnImage;
    LinearLayout m_privateModeBtn;
    ImageView m_modeIcon;
    TextView m_userCountLabel;
    /**
     * Indicator images whose backgrounds are cast to AnimationDrawable in updateStatusBtn and in
     * both indicator methods, so each one needs an animation drawable as its background or those
     * casts fail.
     */
    ImageView m_inputIndicator;
    ImageView m_outputIndicator;
    ListView m_chatList;
    TextUnitEdit m_chatInputField;
    UiButton m_chatSendBtn;
    ImageButton m_closeButton;
    ImageButton m_openButtonForGuidance;
    ImageButton m_closeButtonForGuidance;
    ImageView m_subModeIcon;
    ImageButton m_subCollaboModeBtn;
    ImageButton m_subPrivateModeBtn;
    ImageView m_subCollaboStartBtnImage;
    ImageView m_subInputIndicator;
    ImageView m_subOutputIndicator;
    ImageView m_subPresenterIcon;
    ImageView m_subClerkIcon;
    TextView m_subClerkLabel;
    ImageView m_subSpeakerIcon;
    TextView m_subSpeakerLabel;
    ImageView m_subVisitorIcon;
    TextView m_subVisitorLabel;
    ImageButton m_openButton;
    ImageButton m_chatAlert;
    LinearLayout m_guidanceServiceUsingLabel;
    Button m_guidanceServiceBtn;
    ScrollView m_guidanceScrollView;
    /**
     * Small bar containers for the normal and the guidance mode; changeBarSize, the init methods
     * and onActivityCreated choose between these and the large containers.
     */
    View m_subContainer;
    View m_subContainerForGuidance;
    TextView m_subCollaboStartBtnText;
    FrameLayout m_subCollaboStartBtn;
    FrameLayout m_subSchoolPageTypeBtn;
    ImageView m_subSchoolPageTypeBtnImage;
    TextView m_subSchoolPageTypeBtnText;
    FrameLayout m_subSchoolPageTypeBtnForGuidance;
    ImageView m_subSchoolPageTypeBtnImageForGuidance;
    TextView m_subSchoolPageTypeBtnTextForGuidance;
    TextView m_subSchoolEditLayerBtnText;
    ImageView m_subSchoolEditLayerBtnImage;
    FrameLayout m_subSchoolEditLayerBtn;
    FrameLayout m_subSchoolEditLayerBtnForGuidance;
    ImageView m_subSchoolEditLayerBtnImageForGuidance;
    TextView m_subSchoolEditLayerBtnTextForGuidance;
    TextView m_subSchoolHelpNumLabel;
    TextView m_subSchoolNotYetNumLabel;
    FrameLayout m_subSchoolPersonalModeTypeBtnForGuidance;
    ImageView m_subSchoolPersonalModeTypeBtnImageForGuidance;
    TextView m_subSchoolPersonalModeTypeBtnTextForGuidance;
    TextView m_subSchoolTeacherModePresenterBtnText;
    ImageView m_subSchoolTeacherModePresenterBtnImage;
    FrameLayout m_subSchoolTeacherModePresenterBtn;
    View m_subSchoolStatusCountBar;
    TextView m_subSchoolDoItNumLabel;
    FrameLayout m_subSchoolTeacherModeLockBtn;
    ImageView m_subSchoolTeacherModeLockBtnImage;
    TextView m_subSchoolTeacherModeLockBtnText;
    FrameLayout m_subSchoolTeacherMonitoringBtn;
    ImageView m_subSchoolTeacherMonitoringBtnImage;
    ImageView m_subSchoolStatusDoItBtn;
    ImageView m_subSchoolStatusHelpBtn;
    TextView m_userListLabel;
    RelativeLayout m_userLabelLayout;
    
    // MARK: - Private Properties
    
    GestureDetector m_gestureDetector;
    /**
     * Chat rows are maps keyed by "chatListType"; chat rows also carry nickName, timeStamp,
     * textModel and textModelIndex, info rows carry timeStamp and infoText, and the history row
     * carries only its kind.
     */
    ChatListAdapter m_chatListDataAdapter;
    /**
     * Flat list of online users in the manager's order. Its count drives the participant label and
     * its positions are used by the update and remove callbacks, while the visible m_userList is
     * bound to the school adapter instead.
     */
    UserListAdapter m_userListDataAdapter;
    /**
     * Captured from the chat field when state is saved and read back on recreation, so
     * initializeChatInputView can return focus and the soft keyboard to the field.
     */
    boolean m_isChatInputFieldFocused = false;
    /**
     * Whether the bar is meant to be shown. show and hide return early when it already matches,
     * changeBarSize does nothing while it is false, and onWidthChanged reports width 0 while it is
     * false.
     */
    boolean m_isShow = false;
    /**
     * Number of oldest chat models in the manager's array not yet placed in the list; those models
     * occupy indexes 0 to m_chatHistoryNum - 1, and showChatHistory lowers it step by step to 0.
     */
    int m_chatHistoryNum=0;
    /**
     * Timers that delay stopping an indicator animation after an end call; a start call cancels
     * any pending stop, so a burst of traffic keeps the animation running without restarting it.
     */
    UiTimer m_inputIndicatorStopTimer = new UiTimer();
    UiTimer m_outputIndicatorStopTimer = new UiTimer();

    /**
     * Participant count format, loaded from resources on the first updateUserCount call and reused
     * on later calls.
     */
    private String m_msgFormat = null;
    
    /**
     * Delay handed to both stop timers after an end call; a new start call within it cancels the
     * pending stop.
     */
    private static final int INDICATOR_ANIMATION_DURATION = 350;
    
    // MARK: - Listener
    
    private WidthChangedListener mWidthChangedHandlers;
    
    /**
     * Composite listener: it acts as a single ICollaboModeBarWidthChanged and forwards each width
     * to every registered listener. The list comes from beginInvoke, a null list means nothing to
     * call, and each listener's Throwable is logged and caught so the remaining listeners still
     * run.
     */
    private class WidthChangedListener extends UiEventListeners<ICollaboModeBarWidthChanged> implements ICollaboModeBarWidthChanged {
        @Override
        public void onWidthChanged(int width) {
            List<ICollaboModeBarWidthChanged> listeners = beginInvoke();
            if (listeners == null) {
                return;
            }
            int count = listeners.size();
            for (int i = 0; i < count; ++i) {
                ICollaboModeBarWidthChanged listener = listeners.get(i);
                try {
                    listener.onWidthChanged(width);
                } catch (Throwable e) {
                    CmLog.error(e, "WidthChangedListener error.");
                }
            }//for
        }
    }
    
    // コンストラクタ
    public NsCollaboModeBar() {
        // Created in the constructor, so addStateChangedListener and removeStateChangedListener
        // work from construction on, before any view exists.
        mWidthChangedHandlers = new WidthChangedListener();

        // Keeps this fragment instance across activity recreation, so fields such as the adapters
        // survive; onActivityCreated therefore creates each adapter only when it is still null and
        // otherwise just refills it.
        setRetainInstance(true);
        
        // ジェスチャー基本初期化
        m_gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            // Reads a horizontal fling. Vertical drift above SEPARATOR_SWIPE_MAX_OFF_PATH rejects
            // it; otherwise travel longer than the minimum distance with horizontal speed above
            // the threshold calls the matching handler. Example: start x 300, end x 100, little
            // drift and a fast fling give a leftward travel of 200, so handleLeftSwipeGesture runs
            // if 200 exceeds the minimum distance.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // 横方向のフリックを検出する
                double dX;
                // Any exception while reading the two events is swallowed, so a malformed gesture
                // is simply ignored.
                try {
                    // 縦方向の移動が大きければ横方向のフリックではない
                    dX = Math.abs(e1.getY() - e2.getY());
                    if (dX > CabinetDef.SEPARATOR_SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    
                    // 右から左へのフリック
                    dX = e1.getX() - e2.getX();
                    if ((dX > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY)) {
                        handleLeftSwipeGesture();
                    } else {
                        // 左から右にフリック
                        dX = e2.getX() - e1.getX();
                        if ((dX > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY)) {
                            handleRightSwipeGesture();
                        }
                    }
                }
                catch (Exception e) {
                    // nop
                }
                
                // The fling never reports the event as consumed, whether or not a swipe handler
                // ran.
                return false;
            }
        });
    }
    
    // MARK: - Public Methods - Lifecycle
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the one layout holding all four bar containers; attachToRoot is false because
        // the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.collabo_mode_bar, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores state, binds every view, wires handlers and help anchors, then shows the
        // container saved before. The order matters: adapters exist before the restore fills them,
        // views are bound before the initialized branch touches them, and chat models not yet
        // listed are appended only after the list has its adapter.
        super.onActivityCreated(savedInstanceState);
        
        // Index that ends at the first chat model not yet present in the restored list; it stays 0
        // unless state is restored.
        int chatHistoryNum = 0;
        
        NsCollaboManager collaboManager;
        List<Object> chatModelArray;
        ArrayList<HashMap> chatListDataList;
        
        View view = getView();
        // The adapters are built with the application context, which stays valid when the activity
        // of this retained fragment is recreated.
        Context context = NoteAnytimeApplication.getInstance().getApplicationContext();
        
        // Adapters are created once; on recreation the retained instance keeps them and the
        // restore path below only clears and refills them.
        if (m_userListDataAdapterForSchool == null) {
            m_userListDataAdapterForSchool = new ScUserListAdapter(context, this);
        }
        if (m_userListDataAdapter == null) m_userListDataAdapter = new UserListAdapter(context);
        if (m_chatListDataAdapter == null) m_chatListDataAdapter = new ChatListAdapter(context);
        
        if (savedInstanceState != null) {
            // Restore path: the flags come back first, then the user lists are rebuilt from the
            // manager, which holds the live users, while saved chat rows return in their saved
            // order.
            m_isInitialized = savedInstanceState.getBoolean("m_isInitialized");
            m_isSmall = savedInstanceState.getBoolean("m_isSmall");
            m_isGuidanceMode = savedInstanceState.getBoolean("m_isGuidanceMode");
            m_isShow = savedInstanceState.getBoolean("m_isShow");
            m_isChatInputFieldFocused = savedInstanceState.getBoolean("m_isChatInputFieldFocused");
            
            collaboManager = NsCollaboManager.getInstance();
            if (collaboManager != null) {
                // チャット履歴数を初期化
                m_chatHistoryNum = savedInstanceState.getInt("m_chatHistoryNum");
                
                // ユーザリストを初期化
                m_userListDataAdapterForSchool.clear();
                updateSchoolUserList();
                
                // オンラインユーザ情報を設定
                m_userListDataAdapter.clear();
                // Online users are refilled from the manager in its order, since the saved state
                // holds no user rows.
                List<NsCollaboUserInfo> userInfoList = collaboManager.userInfoArray();
                if (userInfoList != null) {
                    for (NsCollaboUserInfo info : userInfoList) {
                        m_userListDataAdapter.add(info);
                    }
                }
                
                // 表示済みだったチャットリストデータを設定し、チャットモデル参照をクリア
                m_chatListDataAdapter.clear();
                // Saved chat rows have lost their TextModel; ChatListAdapter reloads each one
                // through textModelIndex when drawn. Every saved chat row is counted, so
                // chatHistoryNum ends just past the last model already listed. Example:
                // m_chatHistoryNum 5 with three saved chat rows and one info row gives 8, so
                // models from index 8 on are appended later.
                chatListDataList = (ArrayList<HashMap>)savedInstanceState.getSerializable("chatListDataList");
                chatHistoryNum = m_chatHistoryNum;
                for (HashMap chatListData : chatListDataList) {
                    if (chatListData.get("chatListType").equals(NsCollaboModeBar.ChatListType_CHAT)) {
                        chatHistoryNum++;
                    }
                    m_chatListDataAdapter.add(chatListData);
                }
                
                // オンライン状態なら状態変化ハンドラを登録
                if(collaboManager.connectStatus() == ConnectStatus.ONLINE){
                    // Registers this bar again as the chat direction handler, so chats received
                    // after recreation reach handleDirections.
                    registerDirectionHandler();
                }
            }
        }//if !
        
        // Root touches feed the shared gesture detector, so a horizontal fling anywhere on the bar
        // resizes it; the lists and the scroll view below forward their touches to the same
        // detector.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return m_gestureDetector.onTouchEvent(event);
            }
        });
        // The current activity is cast to EditorActivity and used below to register buttons as
        // help anchors, each pairing an FxId with a view, an anchor rectangle and a side.
        EditorActivity tablet = (EditorActivity) NtEditorWindowController.getCurrentActivity();
        // ガイダンスあり -> メインコンテナ
        m_mainContainerForGuidance = view.findViewById(R.id.mainContainerForGuidanceForSchool);
        // ガイダンスあり -> 制作ボタン
        m_collaboStartBtn = (LinearLayout)view.findViewById(R.id.collaboStartBtnForSchool);
        // ガイダンスあり -> サイズ変更ボタン
        m_closeButtonForGuidance = (ImageButton)view.findViewById(R.id.closeButtonForGuidanceForSchool);
        // ガイダンスあり -> バーメインのページ種別ボタン
        m_schoolPageTypeBtnForGuidance = (LinearLayout)view.findViewById(R.id.schoolPageTypeBtnForGuidance);
        m_schoolPageTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolPageTypeBtnImageForGuidance);
        m_schoolPageTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolPageTypeBtnTextForGuidance);
        // ガイダンスあり -> バーメインのPersonalMode設定ボタン
        m_schoolPersonalModeTypeBtnForGuidance = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeBtnForGuidance);
        m_schoolPersonalModeTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeBtnImageForGuidance);
        m_schoolPersonalModeTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolPersonalModeTypeBtnTextForGuidance);
        // ガイダンスあり -> バーメインの表示レイヤーボタン
        m_schoolEditLayerBtnForGuidance = (LinearLayout)view.findViewById(R.id.schoolEditLayerBtnForGuidance);
        m_schoolEditLayerBtnImageForGuidance = (ImageView)view.findViewById(R.id.schoolEditLayerBtnImageForGuidance);
        m_schoolEditLayerBtnTextForGuidance = (TextView)view.findViewById(R.id.schoolEditLayerBtnTextForGuidance);

        // The page-type, edit-layer and personal-mode buttons of the large guidance bar pass the
        // tapped view to ScSchoolCommand; ButtonHighlighter supplies the touch feedback.
        m_schoolPageTypeBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
            }
        });
        m_schoolPageTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        m_schoolEditLayerBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
            }
        });
        m_schoolEditLayerBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        m_schoolPersonalModeTypeBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPersonalModeTypeButtonTap(v);
            }
        });
        m_schoolPersonalModeTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        // The large guidance start button is registered under the school new-document help ID here
        // and again under the collaboration new-document ID a few steps later.
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_NEW_DOCUMENT, m_collaboStartBtn, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, m_schoolPageTypeBtnForGuidance, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER, m_schoolEditLayerBtnForGuidance, new Rect(), FxAnchorState.RIGHT);
        // Both guidance start buttons, large and small, call handleStartCollaboButtonTap.
        m_collaboStartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStartCollaboButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_NEW_DOCUMENT, m_collaboStartBtn, new Rect(), FxAnchorState.RIGHT);
        // The close button of the large guidance bar shrinks it; the open button of the small
        // guidance bar, wired further down, enlarges it again.
        m_closeButtonForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeSmallBarButtonTap();
            }
        });
        // イベントハンドラ設定
        m_closeButtonForGuidance.setOnTouchListener(new ButtonHighlighter());
        // The guidance scroll view forwards touches to the gesture detector as well, so swipes
        // over the scrolling guidance still resize the bar.
        m_guidanceScrollView = (ScrollView)view.findViewById(R.id.guidanceScrollView);
        m_guidanceScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return m_gestureDetector.onTouchEvent(event);
            }
        });
        m_guidanceServiceUsingLabel = (LinearLayout)view.findViewById(R.id.guidanceLabel);
        // Shown only to users without the trial license, as decided in onFeatureConditionChanged;
        // a tap is routed by user type in handleGuidanceButtonTap.
        m_guidanceServiceBtn = (Button)view.findViewById(R.id.guidanceBtn);
       // イベントハンドラ設定
        m_guidanceServiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGuidanceButtonTap();
            }
        });
        // ガイダンスあり -> サブコンテナ
        m_subContainerForGuidance = view.findViewById(R.id.subContainerForGuidanceForSchool);
        // ガイダンスあり -> サブ制作ボタン
        m_subCollaboStartBtn = (FrameLayout)view.findViewById(R.id.subCollaboStartBtnForSchool);
        m_subCollaboStartBtnImage = (ImageView)view.findViewById(R.id.subCollaboStartBtnForSchoolImage);
        m_subCollaboStartBtnText = (TextView)view.findViewById(R.id.subCollaboStartBtnForSchoolText);
        // ガイダンスあり -> サイズ変更ボタン
        m_openButtonForGuidance = (ImageButton)view.findViewById(R.id.openButtonForGuidanceForSchool);
        // ガイダンスあり -> バーサブのページ種別ボタン
        m_subSchoolPageTypeBtnForGuidance = (FrameLayout)view.findViewById(R.id.subSchoolPageTypeBtnForGuidance);
        m_subSchoolPageTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.subSchoolPageTypeBtnImageForGuidance);
        m_subSchoolPageTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.subSchoolPageTypeBtnTextForGuidance);
        // ガイダンスあり -> バーサブのPersonalMode設定ボタン
        m_subSchoolPersonalModeTypeBtnForGuidance = (FrameLayout)view.findViewById(R.id.subSchoolPersonalModeTypeBtnForGuidance);
        m_subSchoolPersonalModeTypeBtnImageForGuidance = (ImageView)view.findViewById(R.id.subSchoolPersonalModeTypeBtnImageForGuidance);
        m_subSchoolPersonalModeTypeBtnTextForGuidance = (TextView)view.findViewById(R.id.subSchoolPersonalModeTypeBtnTextForGuidance);
        // ガイダンスあり -> バーサブの表示レイヤーボタン
        m_subSchoolEditLayerBtnForGuidance = (FrameLayout)view.findViewById(R.id.subSchoolEditLayerBtnForGuidance);
        m_subSchoolEditLayerBtnImageForGuidance = (ImageView)view.findViewById(R.id.subSchoolEditLayerBtnImageForGuidance);
        m_subSchoolEditLayerBtnTextForGuidance = (TextView)view.findViewById(R.id.subSchoolEditLayerBtnTextForGuidance);

        // The small guidance bar repeats the same three school buttons with the same commands, so
        // either size offers them.
        m_subSchoolPageTypeBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
            }
        });
        m_subSchoolPageTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        m_subSchoolEditLayerBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
            }
        });
        m_subSchoolEditLayerBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        m_subSchoolPersonalModeTypeBtnForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPersonalModeTypeButtonTap(v);
            }
        });
        m_subSchoolPersonalModeTypeBtnForGuidance.setOnTouchListener(new ButtonHighlighter());

        tablet.setHelpItem(FxId.FXUIID_SCHOOL_NEW_DOCUMENT, m_subCollaboStartBtn, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, m_subSchoolPageTypeBtnForGuidance, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER, m_subSchoolEditLayerBtnForGuidance, new Rect(), FxAnchorState.RIGHT);
        m_subCollaboStartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStartCollaboButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_NEW_DOCUMENT, m_subCollaboStartBtn, new Rect(), FxAnchorState.RIGHT);
        m_openButtonForGuidance.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeLargeBarButtonTap();
            }
        });
        // The open button's help anchor uses an explicit rectangle of 21 by 41 dip converted to
        // pixels, unlike the empty rectangles passed for most other buttons.
        tablet.setHelpItem(FxId.FXUIID_COLLABO_BAR_OPEN_BTN, m_openButtonForGuidance, new Rect(0,0,(int)CmUtils.dipToPx(21),(int)CmUtils.dipToPx(41)), FxAnchorState.RIGHT);

        // Computed once here for the Do It text colors and the small-bar Do It image;
        // updateSchoolStatusBtn computes it again on each call.
        boolean isJPLacale = false;
        if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
            isJPLacale = true;
        }

        // メインコンテナ
        m_mainContainer = view.findViewById(R.id.mainContainerForSchool);
        // メインラベルレイアウト
        m_userLabelLayout = (RelativeLayout)view.findViewById(R.id.userLabelLayoutForSchool);
        // ユーザリストラベル[Participants]
        m_userListLabel = (TextView)view.findViewById(R.id.userListLabelForSchool);
        // 参加ユーザ数表示ラベル
        m_userCountLabel = (TextView)view.findViewById(R.id.userCountLabelForSchool);
        // ユーザリスト
        m_userList = (ListView)view.findViewById(R.id.schoolUserListView);
        // クローズボタン
        m_closeButton = (ImageButton)view.findViewById(R.id.closeButtonForSchool);
        // 入力インジケータ
        m_inputIndicator = (ImageView)view.findViewById(R.id.inputIndicatorForSchool);
        // 出力インジケータ
        m_outputIndicator = (ImageView)view.findViewById(R.id.outputIndicatorForSchool);
        // メインのページ種別ボタン
        m_schoolPageTypeBtn = (LinearLayout)view.findViewById(R.id.schoolPageTypeBtn);
        m_schoolPageTypeBtnImage = (ImageView)view.findViewById(R.id.schoolPageTypeBtnImage);
        m_schoolPageTypeBtnText = (TextView)view.findViewById(R.id.schoolPageTypeBtnText);
        // メインのDoIt
        m_schoolStatusDoItBtn = (TextView)view.findViewById(R.id.schoolStatusDoItBtn);
        // メインのHelp
        m_schoolStatusHelpBtn = (TextView)view.findViewById(R.id.schoolStatusHelpBtn);
        // メインのテーチャー-> Presenter
        m_schoolTeacherModePresenterBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherModePresenterBtn);
        m_schoolTeacherModePresenterBtnImage = (ImageView)view.findViewById(R.id.schoolTeacherModePresenterBtnImage);
        m_schoolTeacherModePresenterBtnText = (TextView)view.findViewById(R.id.schoolTeacherModePresenterBtnText);
        // メインのテーチャー-> Lock
        m_schoolTeacherModeLockBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherModeLockBtn);
        m_schoolTeacherModeLockBtnImage = (ImageView)view.findViewById(R.id.schoolTeacherModeLockBtnImage);
        m_schoolTeacherModeLockBtnText = (TextView)view.findViewById(R.id.schoolTeacherModeLockBtnText);
        // PersonalMode設定
        m_schoolPersonalModeTypeBtn = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeBtn);
        m_schoolPersonalModeTypeBtnImage = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeBtnImage);
        m_schoolPersonalModeTypeBtnText = (TextView)view.findViewById(R.id.schoolPersonalModeTypeBtnText);

        m_schoolPersonalModeTypeIcon = (FrameLayout)view.findViewById(R.id.schoolPersonalModeTypeIcon);
        m_schoolPersonalModeTypeIconImage = (ImageView)view.findViewById(R.id.schoolPersonalModeTypeIconImage);
        m_schoolPersonalModeTypeIconText = (TextView)view.findViewById(R.id.schoolPersonalModeTypeIconText);

        // メインのテーチャー-> Monitoring
        m_schoolTeacherMonitoringBtn = (LinearLayout)view.findViewById(R.id.schoolTeacherMonitoringBtn);
        // メインの表示レイヤーボタン
        m_schoolEditLayerBtn = (LinearLayout)view.findViewById(R.id.schoolEditLayerBtn);
        m_schoolEditLayerBtnImage = (ImageView)view.findViewById(R.id.schoolEditLayerBtnImage);
        m_schoolEditLayerBtnText = (TextView)view.findViewById(R.id.schoolEditLayerBtnText);
        // ステータス数ラベル
        m_schoolStatusCountBar = view.findViewById(R.id.schoolStatusCountBar);
        m_schoolTeacherNumLabel = (TextView)view.findViewById(R.id.schoolTeacherNumText);
        m_schoolDoItNumLabel = (TextView)view.findViewById(R.id.schoolDoItNumText);
        // Each of the three count labels opens the reset-personal-status menu with the tapped
        // label passed in.
        m_schoolDoItNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        m_schoolNotYetNumLabel = (TextView)view.findViewById(R.id.schoolNotYetNumText);
        m_schoolNotYetNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        m_schoolHelpNumLabel = (TextView)view.findViewById(R.id.schoolHelpNumText);
        m_schoolHelpNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        // The edit-layer button starts from the layer image and text for a null page;
        // updateSchoolEditLayerBtn later fills them from the current page, for teachers only.
        m_schoolEditLayerBtnImage.setImageResource(ScSchoolUtils.getCurrentLayerImage(null));
        m_schoolEditLayerBtnText.setText(CmUtils.loadString(ScSchoolUtils.getCurrentLayerText(null)));
        int dat = ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
        m_schoolDoItNumLabel.setBackgroundColor(view.getResources().getColor(dat));
        m_schoolHelpNumLabel.setBackgroundColor(view.getResources().getColor(R.color.school_status_color_help));

        // The Japanese locale uses a separate color state list for the Do It text, matching the
        // locale flag passed when its small-bar image is chosen.
        if (isJPLacale) {
            m_schoolStatusDoItBtn.setTextColor(view.getResources().getColorStateList(R.color.school_doit_color_jp));
        } else {
            m_schoolStatusDoItBtn.setTextColor(view.getResources().getColorStateList(R.color.school_doit_color));
        }
        m_schoolStatusHelpBtn.setTextColor(view.getResources().getColorStateList(R.color.school_help_color));


        // イベントハンドラ設定
        m_schoolPageTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
            }
        });
        m_schoolPageTypeBtn.setOnTouchListener(new ButtonHighlighter());

        // The presenter and lock buttons share one handler and differ only by the command constant
        // passed to it, on both bar sizes.
        m_schoolTeacherModePresenterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER, v);
            }
        });
        m_schoolTeacherModePresenterBtn.setOnTouchListener(new ButtonHighlighter());

        m_schoolTeacherModeLockBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK, v);
            }
        });
        m_schoolTeacherModeLockBtn.setOnTouchListener(new ButtonHighlighter());


        m_schoolPersonalModeTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPersonalModeTypeButtonTap(v);
            }
        });
        m_schoolPersonalModeTypeBtn.setOnTouchListener(new ButtonHighlighter());

        // The personal-mode icon only reports the mode: it opens a one-item action menu whose
        // caption follows personalModeType, with 0, 1 and 2 mapped to three captions and any other
        // value falling back to the caption used for 0. Example: type 2 shows the
        // MMJNT_LSTR_ALLOW_BROWSING_AMONG_STUDENTS caption.
        m_schoolPersonalModeTypeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();

                ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
                UiMenuItem	menuItem 	= new UiMenuItem();
                menuItem.set_kind(UiMenuItem.MenuKind.NORMAL);
                switch (controller.personalModeType()) {
                    case 0:
                        menuItem.set_captionid(R.string.MMJNT_LSTR_FORBID_BROWSING_AMONG_STUDENTS);
                        break;
                    case 1:
                        menuItem.set_captionid(R.string.MMJNT_LSTR_ALLOW_EDITING_AMONG_STUDENTS);
                        break;
                    case 2:
                        menuItem.set_captionid(R.string.MMJNT_LSTR_ALLOW_BROWSING_AMONG_STUDENTS);
                        break;
                    default:
                        menuItem.set_captionid(R.string.MMJNT_LSTR_FORBID_BROWSING_AMONG_STUDENTS);
                        break;
                }
                menuItems.add(menuItem);
                NtEditorWindowController.getInstance().getEditorDelegate().getFxmanager().showActionMenu(menuItems, v, MenuDirection.MENU_DOWN ,true);
            }
        });

        m_schoolTeacherMonitoringBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherMonitoringButtonTap(v);
            }
        });
        m_schoolTeacherMonitoringBtn.setOnTouchListener(new ButtonHighlighter());

        m_schoolEditLayerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
            }
        });
        m_schoolEditLayerBtn.setOnTouchListener(new ButtonHighlighter());

        m_schoolStatusDoItBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolStatusDoItBtnTap(v);
            }
        });
        m_schoolStatusDoItBtn.setOnTouchListener(new ButtonHighlighter());
        m_schoolStatusHelpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolStatusHelpBtnTap(v);
            }
        });
        m_schoolStatusHelpBtn.setOnTouchListener(new ButtonHighlighter());

        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, m_schoolPageTypeBtn, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_TEACHERMODE, m_schoolTeacherMonitoringBtn, new Rect(), FxAnchorState.RIGHT);
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER, m_schoolEditLayerBtn, new Rect(), FxAnchorState.RIGHT);

        // 共有モードボタン
        m_collaboModeBtn = (LinearLayout)view.findViewById(R.id.collaboModeBtn);
        // イベントハンドラ設定
        m_collaboModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCollaboModeButtonTap();
            }
        });
        // In collaboration mode only the collaboration button is shown and a tap asks for private
        // mode; in private mode only the private button is shown and a tap asks for collaboration,
        // as set in updateStatusBtn.
        tablet.setHelpItem(FxId.FXUIID_COLLABO_SHARE_MODE_BTN, m_collaboModeBtn, new Rect(), FxAnchorState.RIGHT);
        m_collaboModeBtnImage = (ImageView)view.findViewById(R.id.collaboModeBtnImage);
        // 非公開ボタン
        m_privateModeBtn = (LinearLayout)view.findViewById(R.id.privateModeBtn);
        // イベントハンドラ設定
        m_privateModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePrivateModeButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN, m_privateModeBtn, new Rect(), FxAnchorState.RIGHT);
        // モードアイコン
        m_modeIcon = (ImageView)view.findViewById(R.id.modeIcon);

        // ユーザリストの設定 １．リストアダプタの設定
        m_userList.setAdapter(m_userListDataAdapterForSchool);
        // ユーザテーブルの設定 2. 項目のクリックイベントハンドラ
        m_userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Section header rows open the group context menu and other rows the user context
            // menu; both read the school adapter, which is the adapter bound to this list.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (m_userListDataAdapterForSchool.isHeader(pos)) {
                    showUserListContextMenuOnSection(view, pos);
                } else {
                    showUserListContextMenu(view, pos);
                }
            }
        });
        // ユーザテーブルの設定 3. タッチ制御
        m_userList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 横スワイプに関わるのでグローバル
                return m_gestureDetector.onTouchEvent(event);
            }
        });
        // ユーザテーブルの設定：Help設定
        tablet.setHelpItem(FxId.FXUIID_COLLABO_USER_VIEW, m_userList, new Rect(), FxAnchorState.RIGHT);

        // チャットリストの設定
        m_chatList = (ListView)view.findViewById(R.id.chatList);
        // アダプタを設定
        m_chatList.setAdapter(m_chatListDataAdapter);
        // チャットリストのタッチ制御を有効にする。スワイプのジェスチャーを取るために必須
        m_chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return m_gestureDetector.onTouchEvent(event);
            }
        });
        // チャットリスト項目選択でコンテキストメニューを表示する
        tablet.setHelpItem(FxId.FXUIID_COLLABO_CHAT_VIEW, m_chatList, new Rect(), FxAnchorState.RIGHT);
        m_chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Only chat rows open a menu: ChatListAdapter tags each row view with its row
                // kind, and the menu comes from the row's TextUnitView.
                if (view.getTag().equals(NsCollaboModeBar.ChatListType_CHAT)) {
                    TextUnitView textUnitView = (TextUnitView)view.findViewById(R.id.textUnit);
                    textUnitView.appearContextMenu();
                }
            }
        });

        // チャット入力フィールド
        m_chatInputField = (TextUnitEdit)view.findViewById(R.id.chatInputField);
        // フォーカスを失ったらソフトキーボードを閉じる
        m_chatInputField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // getView is read when focus is lost, so the keyboard is hidden with the
                    // fragment root's window token.
                    InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                }
            }
        });

        // チャット送信ボタン
        m_chatSendBtn = (UiButton)view.findViewById(R.id.chatSendBtn);
        // イベントハンドラ設定
        m_chatSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatData();
            }
        });
        // クローズボタン
        m_closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeSmallBarButtonTap();
            }
        });
        // クローズボタンのイベントハンドラ設定
        m_closeButton.setOnTouchListener(new ButtonHighlighter());
        tablet.setHelpItem(FxId.FXUIID_COLLABO_BAR_CLOSE_BTN, m_closeButton, new Rect(0,0,(int)CmUtils.dipToPx(21),(int)CmUtils.dipToPx(41)), FxAnchorState.RIGHT);

        // サブコンテナ
        m_subContainer = view.findViewById(R.id.subContainerForSchool);
        // サブのページ種別ボタン
        m_subSchoolPageTypeBtn = (FrameLayout) view.findViewById(R.id.subSchoolPageTypeBtn);
        m_subSchoolPageTypeBtnImage = (ImageView)view.findViewById(R.id.subSchoolPageTypeBtnImage);
        m_subSchoolPageTypeBtnText = (TextView)view.findViewById(R.id.subSchoolPageTypeBtnText);
        // プレゼンター冠アイコン
        m_subPresenterIcon = (ImageView)view.findViewById(R.id.subPresenterIconForSchool);
        // 管理者アイコン
        m_subClerkIcon = (ImageView)view.findViewById(R.id.subClerkIconForSchool);
        m_subClerkLabel = (TextView)view.findViewById(R.id.subClerkLabelForSchool);
        // スピーカーアイコン
        m_subSpeakerIcon = (ImageView)view.findViewById(R.id.subSpeakerIconForSchool);
        m_subSpeakerLabel = (TextView)view.findViewById(R.id.subSpeakerLabelForSchool);
        // 閲覧者アイコン
        m_subVisitorIcon = (ImageView)view.findViewById(R.id.subVisitorIconForSchool);
        m_subVisitorLabel = (TextView)view.findViewById(R.id.subVisitorLabelForSchool);
        // 入力インジケータ
        m_subInputIndicator = (ImageView)view.findViewById(R.id.subInputIndicatorForSchool);
        // 出力インジケータ
        m_subOutputIndicator = (ImageView)view.findViewById(R.id.subOutputIndicatorForSchool);
        // サイズ変更ボタン
        m_openButton = (ImageButton)view.findViewById(R.id.openButtonForSchool);

        // サブのTeacher Mode ボタン
        m_subSchoolTeacherModePresenterBtn = (FrameLayout) view.findViewById(R.id.subSchoolTeacherModePresenterBtn);
        m_subSchoolTeacherModePresenterBtnImage = (ImageView)view.findViewById(R.id.subSchoolTeacherModePresenterBtnImage);
        m_subSchoolTeacherModePresenterBtnText = (TextView)view.findViewById(R.id.subSchoolTeacherModePresenterBtnText);

        // サブのTeacher Mode ボタン
        m_subSchoolTeacherModeLockBtn = (FrameLayout) view.findViewById(R.id.subSchoolTeacherModeLockBtn);
        m_subSchoolTeacherModeLockBtnImage = (ImageView)view.findViewById(R.id.subSchoolTeacherModeLockBtnImage);
        m_subSchoolTeacherModeLockBtnText = (TextView)view.findViewById(R.id.subSchoolTeacherModeLockBtnText);

        // サブのModeレイヤーボタン
        m_subSchoolTeacherMonitoringBtn = (FrameLayout)view.findViewById(R.id.subSchoolTeacherMonitoringBtn);
        m_subSchoolTeacherMonitoringBtnImage = (ImageView)view.findViewById(R.id.subSchoolTeacherMonitoringBtnImage);
        // サブの編集レイヤーボタン
        m_subSchoolEditLayerBtn = (FrameLayout)view.findViewById(R.id.subSchoolEditLayerBtn);
        m_subSchoolEditLayerBtnImage = (ImageView)view.findViewById(R.id.subSchoolEditLayerBtnImage);
        m_subSchoolEditLayerBtnText = (TextView)view.findViewById(R.id.subSchoolEditLayerBtnText);
        // サブのDoIt
        m_subSchoolStatusDoItBtn = (ImageView)view.findViewById(R.id.subSchoolStatusDoItBtn);
        // サブのHelp
        m_subSchoolStatusHelpBtn = (ImageView)view.findViewById(R.id.subSchoolStatusHelpBtn);

        // ステータス数ラベル
        m_subSchoolStatusCountBar = view.findViewById(R.id.subSchoolStatusCountBar);
        m_subSchoolDoItNumLabel = (TextView)view.findViewById(R.id.subSchoolDoItNumText);
        m_subSchoolDoItNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        m_subSchoolNotYetNumLabel = (TextView)view.findViewById(R.id.subSchoolNotYetNumText);
        m_subSchoolNotYetNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        m_subSchoolHelpNumLabel = (TextView)view.findViewById(R.id.subSchoolHelpNumText);
        m_subSchoolHelpNumLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.showSchoolResetPersonalStatusMenu(v);
            }
        });
        // The monitoring image is fixed; the small edit-layer and status buttons start from
        // null-page and unselected defaults until the update methods run.
        m_subSchoolTeacherMonitoringBtnImage.setImageResource(R.drawable.mnu_icon_school_teachermode_monitoring);

        m_subSchoolEditLayerBtnImage.setImageResource(ScSchoolUtils.getCurrentLayerImage(null));
        m_subSchoolEditLayerBtnText.setText(ScSchoolUtils.getCurrentLayerSubText(null));

        m_subSchoolStatusDoItBtn.setImageResource(ScSchoolUtils.getStatusDoItImage(false, isJPLacale));
        m_subSchoolStatusHelpBtn.setImageResource(ScSchoolUtils.getStatusHelpImage(false));

        // Small-bar count labels start empty; updateUserCountForSchool later copies the large-bar
        // counts into them.
        m_subSchoolDoItNumLabel.setText("");
        dat = ScSchoolConstants.SCHOOL_STATUS_COLOR_DOIT;
        m_subSchoolDoItNumLabel.setBackgroundColor(view.getResources().getColor(dat));
        m_subSchoolNotYetNumLabel.setText("");
        m_subSchoolHelpNumLabel.setText("");
        m_subSchoolHelpNumLabel.setBackgroundColor(view.getResources().getColor(R.color.school_status_color_help));

        // イベントハンドラ設定
        m_subSchoolPageTypeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolPageTypeButtonTap(v);
            }
        });
        m_subSchoolPageTypeBtn.setOnTouchListener(new ButtonHighlighter());
        m_subSchoolTeacherModePresenterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_PRESENTER, v);
            }
        });
        m_subSchoolTeacherModePresenterBtn.setOnTouchListener(new ButtonHighlighter());
        m_subSchoolTeacherModeLockBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherModeButtonTap(NtCommand.CMD_SCHOOL_TEACHERMODE_LOCK, v);
            }
        });
        m_subSchoolTeacherModeLockBtn.setOnTouchListener(new ButtonHighlighter());
        m_subSchoolTeacherMonitoringBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolTeacherMonitoringButtonTap(v);
            }
        });
        m_subSchoolTeacherMonitoringBtn.setOnTouchListener(new ButtonHighlighter());

        m_subSchoolEditLayerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolEditLayerButtonTap(v);
            }
        });
        m_subSchoolStatusDoItBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolStatusDoItBtnTap(v);
            }
        });
        m_subSchoolStatusDoItBtn.setOnTouchListener(new ButtonHighlighter());
        m_subSchoolStatusHelpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScSchoolCommand.handleSchoolStatusHelpBtnTap(v);
            }
        });
        m_subSchoolStatusHelpBtn.setOnTouchListener(new ButtonHighlighter());

        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE, m_subSchoolPageTypeBtn, new Rect(), FxAnchorState.RIGHT);
        // The small presenter button is the teacher-mode help anchor for the small bar, as the
        // monitoring button is for the large bar.
        tablet.setHelpItem(FxId.FXUIID_SCHOOL_BTNMENU_TEACHERMODE, m_subSchoolTeacherModePresenterBtn, new Rect(), FxAnchorState.RIGHT);

        // サブの共有モードボタン
        m_subCollaboModeBtn = (ImageButton)view.findViewById(R.id.subCollaboModeBtn);
        // イベントハンドラ設定
        m_subCollaboModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCollaboModeButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_SHARE_MODE_BTN, m_subCollaboModeBtn, new Rect(), FxAnchorState.RIGHT);
        // サプの非公開ボタン
        m_subPrivateModeBtn = (ImageButton)view.findViewById(R.id.subPrivateModeBtn);
        // イベントハンドラ設定
        m_subPrivateModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePrivateModeButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN, m_subPrivateModeBtn, new Rect(), FxAnchorState.RIGHT);
        // サブのモードアイコン
        m_subModeIcon = (ImageView)view.findViewById(R.id.subModeIcon);

        // プレゼンター冠アイコンタップ
        m_subPresenterIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crown icon opens the user context menu for the current presenter, see
                // handlePresenterIconTap.
                handlePresenterIconTap();
            }
        });
        // サブのクローズボタン
        m_openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeLargeBarButtonTap();
            }
        });
        tablet.setHelpItem(FxId.FXUIID_COLLABO_BAR_OPEN_BTN, m_openButton, new Rect(0,0,(int)CmUtils.dipToPx(21),(int)CmUtils.dipToPx(41)), FxAnchorState.RIGHT);
        // チャット新着アラートボタン
        m_chatAlert = (ImageButton)view.findViewById(R.id.chatAlert);
        // イベントハンドラ設定
        m_chatAlert.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-chat alert enlarges the bar, and changeBarSize(false) then hides the
                // alert again in normal mode.
                handleChangeLargeBarButtonTap();
            }
        });

        // Initialize UI
        if (m_isInitialized) {
            // Runs only when the retained or restored state says the bar was set up before: it
            // shows the container that matches the guidance and size flags, then refreshes either
            // the guidance command state or the collaboration widgets. Example: guidance false and
            // small true makes m_subContainer visible.
            View container;
            if (m_isGuidanceMode) {
                if (m_isSmall) {
                    container = m_subContainerForGuidance;
                } else {
                    container = m_mainContainerForGuidance;
                }
            } else {
                if (m_isSmall) {
                    container = m_subContainer;
                } else {
                    container = m_mainContainer;
                }
            }
            container.setVisibility(View.VISIBLE);
            if (m_isGuidanceMode) {
                updateGuidanceCommandState();
            } else {
                collaboManager = NsCollaboManager.getInstance();
                if (collaboManager != null) {
                    updateStatusBtn();
                    updateModeArea();
                    updateUserCount();
                    updateSubMemberIcon();
                    
                    final NsCollaboModeBar _this = this;
                    // Chat input setup is posted to the view's queue, so it runs after
                    // onActivityCreated returns; it gives the field a fresh model and restores
                    // focus and keyboard.
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            _this.initializeChatInputView();
                        }
                    });
                    
                }
            }
            // A bar that was hidden before recreation is hidden again, and onWidthChanged then
            // reports width 0 to the listeners.
            if (m_isShow == false) {
                view = getView();
                if (view != null) view.setVisibility(View.GONE);
            }
            onWidthChanged();
            dismissUserContextMenu();
            
            updateSchoolBtn();
        }
        
        // 監視イベントを登録
        m_mainContainerForGuidance.addOnLayoutChangeListener(this);
        // All four containers report layout changes to onLayoutChange, so size shifts reach the
        // width listeners; onDestroyView removes the same four listeners.
        m_subContainerForGuidance.addOnLayoutChangeListener(this);
        m_mainContainer.addOnLayoutChangeListener(this);
        m_subContainer.addOnLayoutChangeListener(this);
        
        if (savedInstanceState != null) {
            collaboManager = NsCollaboManager.getInstance();
            if (collaboManager != null) {
                // チャットモデルから未表示のチャットデータをチャットリストデータへ復元
                chatModelArray = collaboManager.chatModelArray();
                if (chatModelArray != null) {
                    // Chat models that arrived after the state was saved, from chatHistoryNum up
                    // to the array size, are appended at the list's end in order, so the list
                    // again matches the manager's array.
                    if (chatHistoryNum < chatModelArray.size()) {
                        for (; chatHistoryNum < chatModelArray.size();++chatHistoryNum) {
                            TextModel textModel = (TextModel)chatModelArray.get(chatHistoryNum);
                            appendChatMessage(textModel, chatHistoryNum);
                        }
                    }
                }
            }
        }
        // Finally sets the guidance visibility from the feature flag and the license state.
        onFeatureConditionChanged(tablet);
    }
    
    // override
    public void onDestroyView() {
        // Removes the four layout listeners added in onActivityCreated, since the retained
        // fragment outlives these views.
        super.onDestroyView();

        // 監視イベントを解除
        m_mainContainerForGuidance.removeOnLayoutChangeListener(this);
        m_subContainerForGuidance.removeOnLayoutChangeListener(this);
        m_mainContainer.removeOnLayoutChangeListener(this);
        m_subContainer.removeOnLayoutChangeListener(this);
    }
    
    // override
    public void onSaveInstanceState(Bundle outState) {
        // The small flag is read from the visible small container of the current mode rather than
        // taken from the field alone, then stored in the field and the bundle.
        boolean isSmall;
        if (m_isGuidanceMode) {
            isSmall = (m_subContainerForGuidance.getVisibility() == View.VISIBLE);
        } else {
            isSmall = (m_subContainer.getVisibility() == View.VISIBLE);
        }
        
        m_isSmall = isSmall;

        outState.putBoolean("m_isInitialized",          m_isInitialized);
        outState.putBoolean("m_isSmall",                m_isSmall);
        outState.putBoolean("m_isGuidanceMode",         m_isGuidanceMode);
        outState.putBoolean("m_isShow",                 m_isShow);
        outState.putInt("m_chatHistoryNum", m_chatHistoryNum);
        
        // チャットリストをシリアライズできる形式に変換
        ArrayList<HashMap> filteredChatListDataList = new ArrayList<HashMap>();
        // Chat rows are cloned before their textModel entry is removed, so the live rows keep
        // their model while the saved copies hold only textModelIndex for reloading; info and
        // history-button rows are saved as they are.
        for (int index = 0; index < m_chatListDataAdapter.getCount(); index++) {
            HashMap chatListData = (HashMap)m_chatListDataAdapter.getItem(index);
            if (chatListData.get("chatListType").equals(NsCollaboModeBar.ChatListType_CHAT)) {
                chatListData = (HashMap) chatListData.clone();
                chatListData.remove("textModel");
            }
            filteredChatListDataList.add(chatListData);
        }
        outState.putSerializable("chatListDataList",      filteredChatListDataList);
        // Focus is captured here so the restore path can return it to the chat field.
        m_isChatInputFieldFocused = m_chatInputField.isFocused();
        outState.putBoolean("m_isChatInputFieldFocused",  m_isChatInputFieldFocused);

        super.onSaveInstanceState(outState);
    }
    
    /**
     * Applies only on tablet-sized screens and once the guidance scroll view is bound. The feature
     * flag decides whether the guidance is visible (INVISIBLE, not GONE, otherwise), and the trial
     * license picks one of two views: trial users see the using label, everyone else the service
     * button.
     */
    public void onFeatureConditionChanged(FragmentActivity fragment) {
        // タブレットサイズ以外は除外
        if (CmUtils.isTabletSize(fragment) == false) return;
        if (m_guidanceScrollView == null) return;
        boolean visible =
            NtFeatureManager.getInstance().isAvailable(NtFeature.ShareBarGuidance);
        m_guidanceScrollView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
            CsDCUserInfo userInfo = settings.getUserInfo();
            boolean isTrial = userInfo.isLicenseValid(".anytimeservice.trial");
            m_guidanceServiceUsingLabel.setVisibility(isTrial ? View.VISIBLE : View.GONE);
            m_guidanceServiceBtn.setVisibility(isTrial ? View.GONE : View.VISIBLE);
        }
    }
    
    // MARK: - Public Methods - Show/Hide/Change Size
    
    public boolean isShow() {
        return m_isShow;
    }
    
    // override
    public void show() {
        // In guidance mode only a teacher may show the bar; anyone else returns before m_isShow
        // changes. Showing sets the flag, makes the root visible and reports the new width.
        if (m_isGuidanceMode) {
            if (ScSchoolManager.sharedInstance().isTeacher()) {
            } else {
                return;
            }
        }

        if (m_isShow) return;
        
        m_isShow = true;
        View view = getView();
        if (view != null) view.setVisibility(View.VISIBLE);
        onWidthChanged();
    }
    
    // override
    public void hide() {
        // Hides the root with GONE and reports width 0 through onWidthChanged; does nothing when
        // the bar is already hidden.
        if (!m_isShow) return;
        
        m_isShow = false;
        View view = getView();
        if (view != null) view.setVisibility(View.GONE);
        onWidthChanged();
    }
    
    // MARK: - Public Methods - Initialize/Reset Panel
    
    // 共有ノートモードのバーを初期化する.
    // override
    public void initForShareNoteMode() {
        // Runs only on first setup or when coming from guidance mode. The size is taken from the
        // guidance bar: if its large container was not visible, the small normal bar is shown.
        // Example: leaving guidance in the small state opens the share-note bar small too. The
        // panel is then reset and the bar shown.
        if (m_isInitialized && m_isGuidanceMode == false) return;
        
        m_isInitialized = true;
        boolean isSmall = m_mainContainerForGuidance.getVisibility() != View.VISIBLE;
        m_isGuidanceMode = false;
        m_mainContainer.setVisibility(isSmall ? View.GONE : View.VISIBLE);
        m_subContainer.setVisibility(isSmall ? View.VISIBLE : View.GONE);
        m_mainContainerForGuidance.setVisibility(View.GONE);
        m_subContainerForGuidance.setVisibility(View.GONE);

        initializePanel();
        show();
    }
    
    // ガイダンスモードのバーを初期化する.
    // override
    public void initForGuidanceMode() {
        // Leaving share-note mode first drops the chat rows through terminatePanel. The size is
        // read from the large container of whichever mode was active, then only the matching
        // guidance container is shown; non-teachers get the bar hidden, and the school user list
        // is reset.
        if (m_isInitialized && m_isGuidanceMode == false) {
            terminatePanel();
        }
        
        m_isInitialized = true;
        boolean isSmall = (m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer).getVisibility() != View.VISIBLE;
        m_isGuidanceMode = true;
        m_mainContainer.setVisibility(View.GONE);
        m_subContainer.setVisibility(View.GONE);
        m_mainContainerForGuidance.setVisibility(isSmall ? View.GONE : View.VISIBLE);
        m_subContainerForGuidance.setVisibility(isSmall ? View.VISIBLE : View.GONE);
        
        if (ScSchoolManager.sharedInstance().isTeacher() == false) {
            hide();
        }
        resetSchoolUserList();
    }
    
    // MARK: - Public Methods - Gesture
    
    void handleLeftSwipeGesture() {
        // A left swipe asks for the large bar; the call is skipped only when both large containers
        // are visible, and changeBarSize itself returns while the bar is hidden.
        if ((m_mainContainer.getVisibility() != View.VISIBLE) || (m_mainContainerForGuidance.getVisibility() !=View.VISIBLE)) {
            changeBarSize(false);
        }
    }
    
    void handleRightSwipeGesture() {
        // A right swipe asks for the small bar; the call is skipped only when both small
        // containers are visible.
        if ((m_subContainer.getVisibility() != View.VISIBLE) || (m_subContainerForGuidance.getVisibility() !=View.VISIBLE)) {
            changeBarSize(true);
        }
    }

    void handleChangeSmallBarButtonTap() {
        changeBarSize(true);
    }
    
    void handleChangeLargeBarButtonTap() {
        changeBarSize(false);
    }
    
    /**
     * Switches between the large and the small container of the current mode. Guidance mode stores
     * the choice under a user default key; normal mode either closes the chat keyboard when
     * shrinking or clears the new-chat alert when growing. Nothing happens while the bar is
     * hidden.
     */
    public void changeBarSize(boolean isSmall) {
        if (!m_isShow) return;
        
        if (m_isGuidanceMode) {
            // ガイダンス状態を更新
            NtUserDefaults.getInstance().setValue("MMJCollaboGuidanceBarClose", isSmall);
        } else {
            if (isSmall) {
                // バーが隠れるので入力フィールドのキーボードを閉じる
                if ((m_chatInputField != null) && (m_chatInputField.hasFocus())) {
                    // Only when the chat field had focus: the keyboard is hidden, then the focused
                    // text unit, if there is one, takes focus again and shows its own keyboard.
                    InputMethodManager imm = (InputMethodManager)NtEditorWindowController.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(m_chatInputField.getWindowToken(), 0);
                    }
                    // 入力があれば、入力ビューにフォーカスを当てなおす
                    UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
                    if (textUnit != null) {
                        textUnit.focusToViewForSoftInputAndShowSoftInput();
                    }
                }
            } else {
                m_chatAlert.setVisibility(View.INVISIBLE);
            }
        }

        // サイズを変更
        View hideContainer;
        View showContainer;
        if (isSmall) {
            showContainer = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
            hideContainer = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
        } else {
            showContainer = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
            hideContainer = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
        }
        // The old container is hidden before the new one is shown; m_isSmall is updated after the
        // swap and the width listeners are told last.
        hideContainer.setVisibility(View.GONE);
        showContainer.setVisibility(View.VISIBLE);
        
        m_isSmall = isSmall;
        onWidthChanged();
    }
    
    /**
     * First hides the user label block and user list while the editor's soft keyboard is up and
     * shows them when it is down. Then it reports to the listeners: 0 while the bar is hidden,
     * otherwise the visible container's width, where a width of 0 is never reported from a shown
     * bar.
     */
    private void onWidthChanged() {
        if (this.m_userLabelLayout != null){
            INtEditor tmpEditor = NtEditorWindowController.editorDelegate();
            if (tmpEditor != null) {
                int visibility = tmpEditor.isSoftInputVisible() ? View.GONE : View.VISIBLE;
                if (this.m_userLabelLayout.getVisibility() != visibility) {
                    this.m_userLabelLayout.setVisibility(visibility);
                    this.m_userList.setVisibility(visibility);
                }
            }
        }
        ICollaboModeBarWidthChanged handler = this.mWidthChangedHandlers;
        if (handler == null) return;
        
        if (!m_isShow) {
            handler.onWidthChanged(0);
            return;
        }
        
        View container;
        if (m_isSmall) {
            container = m_isGuidanceMode ? m_subContainerForGuidance : m_subContainer;
        } else {
            container = m_isGuidanceMode ? m_mainContainerForGuidance : m_mainContainer;
        }
        if (container == null) return;
        
        int width = container.getWidth();
        if (width == 0) return;
        
        handler.onWidthChanged(width);
    }

    // パディングを設定する
    // override
    public void setTopPadding(int padding) {
        // タブレットサイズ以外は除外
        if (CmUtils.isTabletSize(getActivity()) == false) return;
        
        // Tablet only; changes just the top padding and skips the call when it already equals the
        // requested value, which avoids a needless layout request.
        View view = getView();
        if (view == null) return;
        
        if (view.getPaddingTop() == padding) return;
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
    }
    
    // MARK: - Public Methods - UI & Indicator
    
    public void initializePanel() {
        // Resets the bar for a share-note session: refreshes status and mode, blanks the count
        // labels, shows the plain participant label and hides the school count bar, then empties
        // the flat user list before recomputing the member icons.
        updateStatusBtn();
        updateModeArea();

        m_userCountLabel.setText("");

        m_userListLabel.setVisibility(View.VISIBLE);
        m_userCountLabel.setVisibility(View.VISIBLE);
        m_schoolStatusCountBar.setVisibility(View.GONE);
        m_schoolTeacherNumLabel.setText("");
        m_schoolDoItNumLabel.setText("");
        m_schoolNotYetNumLabel.setText("");
        m_schoolHelpNumLabel.setText("");
        
        // ユーザリストを初期化
        m_userListDataAdapter.clear();
        updateSubMemberIcon();
    }
    
    /**
     * Drops every chat row and the hidden-history count, so the next session's chats are counted
     * from index 0.
     */
    public void terminatePanel() {
        // チャットモデル参照をクリア
        m_chatListDataAdapter.clear();
        m_chatHistoryNum = 0;
    }
    
    // override
    public void updateStatusBtn() {
        // Shows one of the collaboration and private button pairs by mode, and in collaboration
        // mode picks the online or offline share icon. Indicators are hidden while offline, mode
        // buttons are disabled while connecting, and chat send is enabled only when online.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        boolean isCollabo = collaboManager.collaboMode() == CollaboMode.COLLABO;
        ConnectStatus connectStatus = collaboManager.connectStatus();
        boolean isOffline = connectStatus == ConnectStatus.OFFLINE;

        int modeImage;
        int visibility = View.GONE;
        if (isCollabo) {
            m_collaboModeBtn.setVisibility(View.VISIBLE);
            m_subCollaboModeBtn.setVisibility(View.VISIBLE);
            m_privateModeBtn.setVisibility(View.GONE);
            m_subPrivateModeBtn.setVisibility(View.GONE);
            modeImage = isOffline ? R.drawable.collabo_icon_share_offline : R.drawable.collabo_icon_share;
            m_collaboModeBtnImage.setImageResource(modeImage);
            m_subCollaboModeBtn.setImageResource(modeImage);
        } else {
            m_collaboModeBtn.setVisibility(View.GONE);
            m_subCollaboModeBtn.setVisibility(View.GONE);
            m_privateModeBtn.setVisibility(View.VISIBLE);
            m_subPrivateModeBtn.setVisibility(View.VISIBLE);
        }

        visibility = isOffline ? View.GONE : View.VISIBLE;
        m_inputIndicator.setVisibility(visibility);
        m_subInputIndicator.setVisibility(visibility);
        m_outputIndicator.setVisibility(visibility);
        m_subOutputIndicator.setVisibility(visibility);
        
        // Offline: each indicator's animation is stopped and rewound to frame 0, so it shows its
        // first frame when it appears again.
        if (isOffline) {
            ImageView[] indicatorList = new ImageView[]{
                    m_inputIndicator,
                    m_subInputIndicator,
                    m_outputIndicator,
                    m_subOutputIndicator
            };

            for (ImageView indicator:indicatorList) {
                AnimationDrawable aniDrawable = (AnimationDrawable)indicator.getBackground();
                aniDrawable.stop();
                aniDrawable.selectDrawable(0);
            }
        }
        // Example: CONNECTING disables all four mode buttons and the send button; ONLINE enables
        // both.
        statusBtnEnableChange(connectStatus != ConnectStatus.CONNECTING);
        m_chatSendBtn.setEnabled(connectStatus == ConnectStatus.ONLINE);

        updateSchoolBtn();
    }
    
    /**
     * Applies one enabled state to the large and small mode buttons alike, whichever of them is
     * visible.
     */
    void statusBtnEnableChange(boolean enable) {
        m_collaboModeBtn.setEnabled(enable);
        m_privateModeBtn.setEnabled(enable);
        m_subCollaboModeBtn.setEnabled(enable);
        m_subPrivateModeBtn.setEnabled(enable);
    }
    
    // override
    public void updateModeArea() {
        // Picks the mode icon from the user-mode bits when online, testing 4, then 0x10, then 8,
        // so the first bit found wins. Example: 0x14 has bits 4 and 0x10 set and shows the
        // presenter image, 0x18 shows the clerk image, and none of the three gives the visitor
        // image. Any other connect status shows the offline image.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();

        int modeImage;
        if (collaboManager.connectStatus() == ConnectStatus.ONLINE) {
            int userMode = collaboManager.collaboUserMode();
            if ((userMode & 4) != 0) {
                // プレゼンター
                modeImage = R.drawable.collabo_status_presenter;
            } else if ((userMode & 0x10) != 0) {
                // 管理者
                modeImage = R.drawable.collabo_status_clerk;
            } else if ((userMode & 8) != 0) {
                // スピーカー
                modeImage = R.drawable.collabo_status_speaker;
            } else {
                modeImage = R.drawable.collabo_status_visitor;
            }
        } else {
            modeImage = R.drawable.collabo_status_offline;
        }
        m_modeIcon.setImageResource(modeImage);
        m_subModeIcon.setImageResource(modeImage);

        // Teacher-mode buttons are refreshed before the base class updates its own part of the
        // mode area.
        updateSchoolTeacherModeBtn();
        
        // 親クラスcall
        super.updateModeArea();
    }
    
    // override
    public void updateGuidanceCommandState() {
        // Guidance mode only: both start buttons follow the new-document command check, then all
        // four page-type buttons are enabled at alpha 1.0, or disabled at 0.5, by the school
        // page-type command check.
        if (m_isGuidanceMode == false) return;
        boolean commandSurelyEnabled;
        NtEditorWindowController editorController = NtEditorWindowController.getInstance();
        if ((editorController != null) &&
            (editorController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_NEW_DOCUMENT) == true)) {
            commandSurelyEnabled = true;
        } else {
            commandSurelyEnabled = false;
        }
        m_collaboStartBtn.setEnabled(commandSurelyEnabled);
        m_subCollaboStartBtn.setEnabled(commandSurelyEnabled);

        NtCommandManager cmdMnr = editorController.getCommandManager();
        commandSurelyEnabled = ScSchoolUtils.isSchoolPageTypeCommandSurelyEnabled(cmdMnr);
        float alpha;
        if (commandSurelyEnabled) {
            alpha = 1.0f;
        } else {
            alpha = 0.5f;
        }
        m_schoolPageTypeBtn.setEnabled(commandSurelyEnabled);
        m_schoolPageTypeBtn.setAlpha(alpha);
        m_subSchoolPageTypeBtn.setEnabled(commandSurelyEnabled);
        m_subSchoolPageTypeBtn.setAlpha(alpha);
        m_schoolPageTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
        m_schoolPageTypeBtnForGuidance.setAlpha(alpha);
        m_subSchoolPageTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
        m_subSchoolPageTypeBtnForGuidance.setAlpha(alpha);
    }
    
    // MARK: - Event handle
    
    void handleCollaboModeButtonTap() {
        // The collaboration button is visible only in collaboration mode, so a tap asks for
        // private mode; the private button does the reverse.
        NsCollaboCommand.handleCollaboModeChange(CollaboMode.PRIVATE);
    }
    
    void handlePrivateModeButtonTap() {
        NsCollaboCommand.handleCollaboModeChange(CollaboMode.COLLABO);
    }
    
    void handleGuidanceButtonTap() {
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Null user info falls into the registration-message branch, as does any user type other
        // than 4.
        if ((userInfo != null) && (userInfo.userType == 4)) {
            // IDユーザの場合、アドオンストアへ移動する
            NsCollaboUtils.jumpAddOnStoreToAnytimeService();
        } else {
            // Cabinetユーザの場合、登録促しポップアップ
            NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_ANYTIMESERVICE);
        }
    }
    
    /**
     * Targets the presenter for the shared user context menu: it stores the presenter's user ID
     * and presenter flag, clears the row entry, and opens the menu above the crown icon only when
     * the context-menu command is surely enabled. Closing the menu calls popupDismissPopup(true).
     */
    void handlePresenterIconTap() {
        // コンテキストメニューを解除
        dismissUserContextMenu();
        
        NtEditorWindowController editorController = NtEditorWindowController.getInstance();
        if(editorController == null) return;
        
        NsCollaboUserInfo userInfo = NsCollaboManager.getInstance().presenterUserInfo();
        if(userInfo == null) return;
        
        m_userContextMenuTargetUserId = userInfo.userId;
        m_userContextMenuTargetUserDic = null;
        m_userContextMenuTargetIsPresenter = (userInfo.userMode & 4) != 0;
        if (editorController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST) == false) {
            dismissUserContextMenu();
            return;
        }
        
        final NsCollaboModeBar _this = this;
        editorController.getEditorDelegate().getFxmanager().execFxUi(FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST, m_subPresenterIcon, null, FxAnchorState.TOP, new MenuCloseEventListener() {
            @Override
            public void onClose() {
                _this.popupDismissPopup(true);
            }
        });
    }
    
    // MARK: - Indicator
    
    @Override
    public void inputIndicator(boolean isStart) {
        // A start call cancels any pending stop and starts both input animations. An end call
        // schedules a stop after INDICATOR_ANIMATION_DURATION unless the timer is already enabled,
        // so further end calls do not push the stop out. The stop task cancels the timer, then
        // stops each animation and rewinds it to frame 0.
        if (isStart) {
            // インジケータ動作を開始
            m_inputIndicatorStopTimer.cancel();
            ImageView[] views = new ImageView[]{
                    m_inputIndicator,
                    m_subInputIndicator
            };
            for (ImageView view : views) {
                AnimationDrawable aniDrawable = (AnimationDrawable)view.getBackground();
                aniDrawable.start();
            }
        } else {
            // 受信中止タイマー
            if (!m_inputIndicatorStopTimer.isEnabled()) {
                m_inputIndicatorStopTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // データ受信のインジケータ動作を停止
                                m_inputIndicatorStopTimer.cancel();
                                ImageView[] views = new ImageView[]{
                                        m_inputIndicator,
                                        m_subInputIndicator
                                };
                                for (ImageView view : views) {
                                    AnimationDrawable aniDrawable = (AnimationDrawable)view.getBackground();
                                    aniDrawable.stop();
                                    aniDrawable.selectDrawable(0);
                                }
                            }
                        },
                        INDICATOR_ANIMATION_DURATION);
            }
        }
    }

    @Override
    public void outputIndicator(boolean isStart) {
        // Same start and delayed-stop scheme as inputIndicator, with its own timer, for the two
        // output indicators.
        if (isStart) {
            // データ送信のインジケータ動作を開始
            m_outputIndicatorStopTimer.cancel();
            ImageView[] views = new ImageView[]{
                    m_outputIndicator,
                    m_subOutputIndicator
            };
            for (ImageView view : views) {
                AnimationDrawable aniDrawable = (AnimationDrawable)view.getBackground();
                aniDrawable.start();
            }
        } else {
            // 送信中止タイマー
            if (!m_outputIndicatorStopTimer.isEnabled()) {
                m_outputIndicatorStopTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // データ送信のインジケータ動作を停止
                                m_outputIndicatorStopTimer.cancel();
                                ImageView[] views = new ImageView[]{
                                        m_outputIndicator,
                                        m_subOutputIndicator
                                };
                                for (ImageView view : views) {
                                    AnimationDrawable aniDrawable = (AnimationDrawable)view.getBackground();
                                    aniDrawable.stop();
                                    aniDrawable.selectDrawable(0);
                                }
                            }
                        },
                        INDICATOR_ANIMATION_DURATION);
            }
        }
    }
    
    // MARK: - UI helper
    
    void updateUserCount() {
        // Formats the flat list's size into the participant label, then lets teachers swap that
        // label for the school counts. Example: three users and a format holding %d show 3 in its
        // place.
        if (m_msgFormat == null) {
            m_msgFormat = CmUtils.loadString(R.string.ShareBar_Participants_Count);
        }
        this.m_userCountLabel.setText(
                String.format(
                        this.m_msgFormat,
                        this.m_userListDataAdapter.getCount()
                )
        );

        updateUserCountForSchool();
    }
    
    // Update sub member icon
    void updateSubMemberIcon() {
        // ユーザ情報を取得
        List<NsCollaboUserInfo> userInfoList = NsCollaboManager.getInstance().userInfoArray();

        // ユーザリストを分析する
        NsCollaboUserInfo presenterUserInfo = null;
        int speakerNum = 0;
        int visitorNum = 0;

        if (userInfoList != null) {
            for (NsCollaboUserInfo userInfo: userInfoList) {
                // プレゼンターがいるかチェック
                if ((userInfo.userMode & 4) != 0) {
                    presenterUserInfo = userInfo;
                }

                // スピーカーと閲覧者の数をカウントする
                if ((userInfo.userMode & 0x40) != 0) {
                    speakerNum++;
                } else {
                    visitorNum++;
                }
            }//for
        }//if

        // プレゼンターアイコン
        if (presenterUserInfo != null) {
            m_subPresenterIcon.setVisibility(View.VISIBLE);
        } else {
            m_subPresenterIcon.setVisibility(View.GONE);
        }

        // 管理者アイコン
        m_subClerkIcon.setVisibility(View.GONE);
        m_subClerkLabel.setVisibility(View.GONE);
        m_subClerkLabel.setText("");

        // スピーカー数
        if (speakerNum > 0) {
            m_subSpeakerIcon.setVisibility(View.VISIBLE);
            m_subSpeakerLabel.setVisibility(View.VISIBLE);
            m_subSpeakerLabel.setText(String.format("%d", speakerNum));
        } else {
            m_subSpeakerIcon.setVisibility(View.GONE);
            m_subSpeakerLabel.setVisibility(View.GONE);
            m_subSpeakerLabel.setText("");
        }
        
        // 閲覧者数
        if (visitorNum > 0) {
            m_subVisitorIcon.setVisibility(View.VISIBLE);
            m_subVisitorLabel.setVisibility(View.VISIBLE);
            m_subVisitorLabel.setText(String.format("%d", visitorNum));
            // Teachers see the school count bar in place of the visitor number, while the visitor
            // icon stays visible.
            if (ScSchoolManager.sharedInstance().isTeacher()) {
                m_subVisitorLabel.setVisibility(View.GONE);
                m_subSchoolStatusCountBar.setVisibility(View.VISIBLE);
            } else {
                m_subSchoolStatusCountBar.setVisibility(View.GONE);
            }
        } else {
            // With no visitors the school count bar is hidden and its three labels emptied.
            m_subVisitorIcon.setVisibility(View.GONE);
            m_subVisitorLabel.setVisibility(View.GONE);
            m_subVisitorLabel.setText("");
            // Schoolカウントバー
            m_subSchoolStatusCountBar.setVisibility(View.GONE);
            m_subSchoolDoItNumLabel.setText("");
            m_subSchoolNotYetNumLabel.setText("");
            m_subSchoolHelpNumLabel.setText("");
        }
    }
    
    // MARK: - User context menu delegate methods
    
    // override
    // ユーザーリストを再読み込み
    public void reloadUserList() {
        // Rebuilds the school adapter's index list before the base reload, so row positions match
        // the changed data.
        m_userListDataAdapterForSchool.updateIndexPathList();
        super.reloadUserList();
    }

    // override
    public void appendUserInfo(NsCollaboUserInfo userInfo, int pos) {
        // リストに追加
        m_userListDataAdapter.insert(userInfo, pos);
        updateUserCount();
        updateSubMemberIcon();
        // model for school copy
        appendUserInfoForSchool(m_userListDataAdapterForSchool, userInfo.clone(), m_schoolUserListGroupSectionMode);
        reloadUserList();
    }

    // override
    public void updateUserInfo(NsCollaboUserInfo userInfo, int pos, int oldPos) {
        // 旧ユーザ情報を削除
        NsCollaboUserInfo oldUserInfo = m_userListDataAdapter.getItem(oldPos);
        if (oldUserInfo != null) {
            m_userListDataAdapter.remove(oldUserInfo);
        }
        m_userListDataAdapter.insert(userInfo, pos);
        updateSubMemberIcon();
        updateUserInfoForSchool(m_userListDataAdapterForSchool, userInfo);
        updateUserCountForSchool();
    }

    // override
    public void removeUserInfo(NsCollaboUserInfo userInfo, int pos) {
        // 旧ユーザ情報を削除
        NsCollaboUserInfo oldUserInfo = m_userListDataAdapter.getItem(pos);
        if (oldUserInfo != null) {
            m_userListDataAdapter.remove(oldUserInfo);
        }
        updateUserCount();
        updateSubMemberIcon();
        removeUserInfoForSchool(userInfo);
        
        // コンテキストメニューターゲットユーザが取り除かれた場合は、それを削除する
        if ((m_userContextMenuTargetUserId != null)
            && ((userInfo.userId != null) && (userInfo.userId.equals(m_userContextMenuTargetUserId)))) {
            dismissUserContextMenu();
        }

        // リストを更新
        reloadUserList();
    }
    
    // override
    void reloadUserListItem(int pos) {
        // Rebinds one visible row in place: the adapter position becomes a child index by
        // subtracting the first visible position, and rows scrolled off screen give null and are
        // skipped. Example: pos 12 with first visible 10 rebinds child 2.
        if (m_userList == null || pos < 0) return;
        int firstIndex = m_userList.getFirstVisiblePosition();
        View cell = m_userList.getChildAt(pos - firstIndex);
        if (cell == null) return;
        m_userListDataAdapterForSchool.getView(pos, cell, m_userList);
    }

    // override
    int userTableContextMenuTargetIndex() {
        // Linear search of the flat list for the stored target user ID; returns -1 when no target
        // is set or that user is gone. The index is in the flat list, not in the sectioned school
        // list.
        if (m_userContextMenuTargetUserId == null) return -1;
        for (int index = 0; index < m_userListDataAdapter.getCount(); ++index) {
            NsCollaboUserInfo userInfo = m_userListDataAdapter.getItem(index);
            if ((userInfo.userId != null) && (m_userContextMenuTargetUserId.equals(userInfo.userId))) {
                return index;
            }
        }
        return -1;
    }
    
    // MARK: - User context menu
    
    // セクションのコンテキストメニュー表示
    void showUserListContextMenuOnSection(View view, int pos) {
        // Dismisses any open menu, then targets a section: section data needs a group ID, and an
        // item of another type leaves the stored group null. The group is stored before the
        // command check; when the command is not surely enabled the target user ID is cleared and
        // no menu opens.
        NtEditorWindowController editorController;
        
        // コンテキストメニューを解除
        dismissUserContextMenu();
        
        Object item = m_userListDataAdapterForSchool.getItem(pos);
        if (item == null) return;
        ScUserListSectionData groupDic = null;
        if (item instanceof ScUserListSectionData){
            groupDic = (ScUserListSectionData)item;
            if ((groupDic == null) || (groupDic.groupId == null)) return;
        }
        editorController = NtEditorWindowController.getInstance();
        if (editorController == null) return;
        if (editorController.getEditorDelegate() == null) return;
        m_userContextMenuTargetGroupDic = groupDic;

        if (editorController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST) == false) {
            // コンテキストメニューターゲットユーザを削除
            clearUserContextMenuTargetUserId();
            return; // 事前にコマンドの有効可否をチェック
        }

        final NsCollaboModeBar _this = this;
        editorController.getEditorDelegate().getFxmanager().execFxUi(FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST, view, null, FxAnchorState.TOP, new MenuCloseEventListener() {
            @Override
            public void onClose() {
                _this.popupDismissPopup(true);
            }
        });
    }
    
    // 通常セルのコンテキストメニュー表示
    void showUserListContextMenu(View view, int pos) {
        // User rows store the target's ID, row data and presenter flag; other rows leave them null
        // or false. When the menu command is not surely enabled, a student in personal mode type 0
        // gets a one-item caption menu instead. Otherwise the row is rebound through
        // reloadUserListItem and the menu opens anchored to the left of the row.
        NtEditorWindowController editorController;
        
        // コンテキストメニューを解除
        dismissUserContextMenu();
        
        Object item = m_userListDataAdapterForSchool.getItem(pos);
        if (item == null) return;
        boolean isUserItem = item instanceof ScUserListItemData;
        ScUserListItemData userDic = isUserItem ? (ScUserListItemData)item : null;
        NsCollaboUserInfo userInfo = isUserItem ? userDic.userInfo : null;
        
        editorController = NtEditorWindowController.getInstance();
        if (editorController == null) return;
        
        m_userContextMenuTargetUserId = userInfo == null ? null : userInfo.userId;
        m_userContextMenuTargetUserDic = userDic;
        m_userContextMenuTargetIsPresenter = userInfo != null ? (userInfo.userMode & 4) != 0 : false;
        
        if (editorController.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COLLABO_CONTEXTMENU_USERLIST) == false) {
            dismissUserContextMenu();

            NtNoteController controller = editorController.getMainSheet();
            if (!ScSchoolManager.sharedInstance().isTeacher()
                    && controller.personalModeType() == 0) {
                ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
                UiMenuItem	menuItem 	= new UiMenuItem();
                menuItem.set_kind(UiMenuItem.MenuKind.NORMAL);
                menuItem.set_captionid(R.string.MMJNT_LSTR_FORBID_BROWSING_AMONG_STUDENTS);
                menuItems.add(menuItem);
                editorController.getEditorDelegate().getFxmanager().showActionMenu(menuItems, view, MenuDirection.MENU_RIGHT ,true);
            }
            return; // 事前にコマンドの有効可否をチェック
        }

        reloadUserListItem(pos);

        final NsCollaboModeBar _this = this;
        editorController.getEditorDelegate().getFxmanager().execFxUi(FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST, view, null, FxAnchorState.LEFT, new MenuCloseEventListener() {
            @Override
            public void onClose() {
                _this.popupDismissPopup(true);
            }
        });
    }
    
    // MARK: - Chat
    
    @Override
    public void registerDirectionHandler() {
        // Registers with the main sheet's direction manager and returns quietly when there is no
        // sheet or manager; received chats then arrive through handleDirections under the ID from
        // getDirectionHandlerID.
        NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();
        if (controller == null) return;

        NsDirectionManager dirManager = controller.getDirectionManager();
        if (dirManager != null){
            dirManager.registerHandler(this);
        }
    }
    
    // override
    public void unregisterDirectionHandler() {
        // Mirror of registerDirectionHandler, with the same quiet return when there is no sheet or
        // manager.
        NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();
        if (controller == null) return;
        
        NsDirectionManager dirManager = controller.getDirectionManager();
        if (dirManager != null){
            dirManager.unregisterHandler(this);
        }
    }
    
    // コンテンツを送信
    void sendChatDirection(TextModel contentModel) {
        // ニックネームを設定
        contentModel.setProperty(MMJDF_MODELPROP_CHAT_NICKNAME, NsCollaboManager.getInstance().getNickName());

        // コンテンツを送信
        NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();
        // Sends the model under this bar's handler ID with the "CHAT" tag, after the local
        // nickname has been set on it.
        NsDirectionManager dirManager = controller.getDirectionManager();
        if(dirManager != null) {
            dirManager.sendDirection(contentModel, getDirectionHandlerID(), false, true, "CHAT");
        }
    }
    
    // コンテンツを受信
    @Override
    public void handleDirections(List<NsReceivedDirection> receivedDirections, INsDirectionObserver observer, Runnable onComplete) {
        // Each received direction that is a TextModel gets its receive timestamp, is appended to
        // the manager's chat array and is shown at the list's end with its array index; anything
        // else is logged and skipped. A negative index from appendChatModel skips the row.
        // onComplete runs in finally, so it is called even when a step throws.
        TextModel contentModel;
        int chatModelIndex;
        
        try {
            for (NsReceivedDirection direction : receivedDirections) {
                // 受信したコンテンツとメタデータを取得
                Object contents = direction.direction();
                if (contents instanceof TextModel) {
                    contentModel = (TextModel) contents;
                } else {
                    contentModel = null;
                }
                if(contentModel == null){
                    CmLog.error("[Chat] direction model is nill... sequenceNo:%d", direction.receiveInfo().sequenceNo);
                    continue;
                }

                // 受信日時を設定
                contentModel.setProperty("[chat]timestamp", direction.receiveInfo().timestamp);

                // チャットモデル配列に追加する
                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                chatModelIndex = collaboManager.appendChatModel(contentModel);
                if (chatModelIndex < 0) {
                    continue;
                }

                // チャットリストを更新
                appendChatMessage(contentModel, chatModelIndex);
            }
        } finally {
            onComplete.run();
        }
    }
    
    // チャット履歴ボタンを表示
    @Override
    public void showChatHistoryButton(int hiddenChatHistoryNum) {
        // Zero hidden chats add no button. Otherwise the count is stored and a button row is
        // inserted at the top; showChatHistory later removes only a button row it finds at index
        // 0.
        if (hiddenChatHistoryNum == 0) return;
        
        // 残りの履歴数を保持
        m_chatHistoryNum = hiddenChatHistoryNum;
        
        // チャットリスト先頭にボタンを追加
        HashMap<String, Object> listData = new HashMap<String, Object>() {
            {
                put("chatListType", NsCollaboModeBar.ChatListType_CHAT_HISTORY_BTN);
            }
        };
        m_chatListDataAdapter.insert(listData, 0);
    }
    
    // チャット履歴ボタンが押された
    private void handleChatHistoryButtonTap() {
        showChatHistory();
    }
    
    // チャット履歴を表示
    void showChatHistory() {
        // Reveals up to CHAT_HISTORY_DISP_NUM older chats just above those already listed. If the
        // block start is above 0, the count drops to it and rows go after the button at index 1;
        // otherwise the button is removed, the count becomes 0 and rows go at index 0. Example: 45
        // hidden shows models 25 to 44 and leaves 25; next 5 to 24 leave 5; then 0 to 4 remove the
        // button.
        if (m_chatHistoryNum == 0) return;
        
        // 追加するチャットの数を決定する
        int chatNum = Math.min(m_chatHistoryNum, CHAT_HISTORY_DISP_NUM);
        
        // 追加するチャットモデルの先頭インデックスを設定する
        int startChatModelIndex = Math.max(0, m_chatHistoryNum - chatNum);
       
        // チャットモデルを取得
        int chatListInsertIndex;
        List<Object> chatModelArray = NsCollaboManager.getInstance().chatModelArray();
        if ((chatModelArray != null) && (startChatModelIndex != 0)) {
            // 履歴残りを更新
            m_chatHistoryNum = startChatModelIndex;
            
            // 履歴ボタンの後ろに追加
            chatListInsertIndex = 1;
            
        } else {
            // 全部取得したので履歴ボタンを削除
            Map<String, Object> item = m_chatListDataAdapter.getItem(0);
            if (item != null) {
                Integer type = (Integer)item.get("chatListType");
                if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
                    m_chatListDataAdapter.remove(item);
                }
            }
            m_chatHistoryNum = 0;
            
            // リストの先頭に追加
            chatListInsertIndex = 0;
        }//if
        
        // モデルからチャット情報を取り出してテーブルに追加
        for (int index = 0; index < chatNum; index++) {
            // Rows go in one by one at consecutive positions with scrolling off, so they keep
            // model order above the rows already shown.
            appendChatMessage(
                (TextModel)chatModelArray.get(startChatModelIndex + index),
                startChatModelIndex + index,
                chatListInsertIndex + index,
                false
            );
        }
    }

    // 発言を画面に追加する
    void appendChatMessage(TextModel textModel, int chatModelIndex) {
        // Appends at the list end and scrolls to it.
        this.appendChatMessage(textModel, chatModelIndex, -1);
    }

    // 発言を画面に追加する
    void appendChatMessage(TextModel textModel, int chatModelIndex, int indexPath) {
        // An indexPath of -1 appends; scrolling stays on.
        this.appendChatMessage(textModel, chatModelIndex, indexPath, true);
    }

    // 発言を画面に追加する
    void appendChatMessage(TextModel textModel, int chatModelIndex, int indexPath, boolean beScroll) {
        // ニックネームを取得
        String nickName = textModel.getPropertyAsString(MMJDF_MODELPROP_CHAT_NICKNAME);

        // タイムスタンプを取得
        Date timestamp = NsCollaboUtils.parseTimestampString(textModel.getPropertyAsString(MMJDF_MODELPROP_CHAT_TIMESTAMP));

        this.appendChatMessage(textModel, chatModelIndex, indexPath, nickName, timestamp, beScroll);
    }

    // 発言を画面に追加する
    void appendChatMessage(final TextModel textModel, final int chatModelIndex, final int indexPath, final String nickName, final Date timestamp, final boolean beScroll) {
        // Row building is posted to the UI thread asynchronously, so the list changes only on the
        // UI thread and after this method returns.
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                String timestampStr = NsCollaboUtils.timestampString(timestamp);
                
                HashMap<String, Object> listData = new HashMap<String, Object>() {
                    {
                        put("chatListType", NsCollaboModeBar.ChatListType_CHAT);
                        put("nickName",     nickName);
                        put("timeStamp",    timestampStr);
                        put("textModel",    textModel);
                        put("textModelIndex", chatModelIndex);
                    }
                };

                // リストに追加
                if (indexPath < 0) {
                    m_chatListDataAdapter.add(listData);
                } else {
                    m_chatListDataAdapter.insert(listData, indexPath);
                }
                
                // 最下部にスクロールする
                if (beScroll) {
                    m_chatList.setSelection(m_chatList.getCount()-1);
                    if (m_mainContainer.getVisibility() != View.VISIBLE) {
                        m_chatAlert.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    
    // 入退室通知メッセージを画面に追加する
    // override
    public void appendRoomUpdateMessage(final String infoText, String timestamp) {
        // The base class is called first; the info row is added only when the
        // CollaboDispMemberInOut default is true, false when unset. A null timestamp gives an
        // empty string, otherwise it is parsed and formatted like chat times. Unlike chat rows,
        // this row is added synchronously.
        super.appendRoomUpdateMessage(infoText, timestamp);

        // 入退室通知の表示をオプションで制御する
        boolean isForHotline = NtUserDefaults.getInstance().getBoolValue("CollaboDispMemberInOut", false);
        if (!isForHotline) {
            return;
        }

        final String timestampStr;
        if (timestamp != null) {
            timestampStr = NsCollaboUtils.timestampString(NsCollaboUtils.parseTimestampString(timestamp));
        } else {
            timestampStr = "";
        }
        
        HashMap<String, Object> listData = new HashMap<String, Object>() {
            {
                put("chatListType", NsCollaboModeBar.ChatListType_INFO);
                put("timeStamp",    timestampStr);
                put("infoText",     infoText);
            }
        };

        // リストに追加し、画面更新
        m_chatListDataAdapter.add(listData);
        m_chatList.setSelection(m_chatList.getCount()-1);
    }

    // public override
    public void initializeChatInputView() {
        // Gives the field a new text model, then returns focus and the keyboard when the field had
        // focus before the state was saved.
        if (m_chatInputField != null) {
            // チャット入力フィールドを初期化
            m_chatInputField.initTextModel();
            
            // 入力フィールドにフォーカスがあったなら再度設定する
            if (m_isChatInputFieldFocused) {
                m_chatInputField.requestFocus();
                m_chatInputField.showSoftInput();
            }
        }//if
    }

    // チャットデータを送信する
    void sendChatData() {
        // Sends only when the field exists, has content and send is enabled, which updateStatusBtn
        // allows only online. Detaching hands the typed model to this method and empties the
        // field, and the model is destroyed as soon as sendChatDirection returns.
        if (m_chatInputField == null) {
            return;
        }
        if (m_chatInputField.isContentEmpty()) {
            return;
        }
        if (!m_chatSendBtn.isEnabled()) {
            return;
        }
        
        // チャット入力フィールドのテキストモデルを切り離し、入力フィールドの内容を初期化する(detatchTextModel させる)
        TextModel contentModel = m_chatInputField.detatchTextModel();
        
        // チャットデータを送信
        sendChatDirection(contentModel);
        
        // モデルは不要
        contentModel.destroy();
    }

    // MARK: - OnLayoutChangeListener
    
    public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 処理順序を遅らせる
        final NsCollaboModeBar _this = this;
        // The width report is posted, so it runs after this layout callback has finished rather
        // than inside it.
        v.post(new Runnable() {
            @Override
            public void run() {
                _this.onWidthChanged();
            }
        });
    }
    
    // MARK: - State listener
    
    public void addStateChangedListener(ICollaboModeBarWidthChanged listener) {
        // Listeners are not called when they register, only on the next width report.
        this.mWidthChangedHandlers.add(listener);
    }
    
    public void removeStateChangedListener(ICollaboModeBarWidthChanged listener) {
        this.mWidthChangedHandlers.remove(listener);
    }
    
    // MARK: - School
    
    // override
    public void	updateSchoolPageTypeBtn(NtPageController pageTmp){

        // Returns until the views are bound. Online: image and titles follow the page's school
        // page type, enabling follows the page-type command check, and the school button bars may
        // show. Collaboration mode while not online: the offline image with blank titles, enabled
        // only when OFFLINE, so CONNECTING disables it. Otherwise the page-type values again, with
        // the bars kept hidden.
        if (this.m_schoolPageTypeBtnImage == null){
            return;
        }

        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        ConnectStatus collaboStatus = collaboManager.connectStatus();
        NtCommandManager cmdMnr = NtEditorWindowController.getInstance().getCommandManager();
        int pageType = pageTmp.getSchoolPageType();
        int btnImage,btnTitle,subBtnTitle;
        boolean bIsOffline = false;
        boolean btnVisible = false;

        boolean commandSurelyEnabled;
        if (collaboStatus == ConnectStatus.ONLINE) {
            btnImage = ScSchoolUtils.getSchoolPageTypeBtnImage(pageType);
            btnTitle = ScSchoolUtils.getSchoolPageTypeBtnTitle(pageType);
            subBtnTitle = ScSchoolUtils.getSchoolPageTypeSubBtnTitle(pageType);
            commandSurelyEnabled = ScSchoolUtils.isSchoolPageTypeCommandSurelyEnabled(cmdMnr);
            btnVisible = true;
        }else if(collaboManager.isCollabo()) {
            if (collaboStatus == ConnectStatus.OFFLINE) {
                btnImage = R.drawable.collabo_status_offline;
                bIsOffline = true;
            } else {
                btnImage = R.drawable.collabo_status_offline;
            }
            btnTitle = 0;
            subBtnTitle = 0;
            commandSurelyEnabled = bIsOffline;
        } else {
            btnImage = ScSchoolUtils.getSchoolPageTypeBtnImage(pageType);
            btnTitle = ScSchoolUtils.getSchoolPageTypeBtnTitle(pageType);
            subBtnTitle = ScSchoolUtils.getSchoolPageTypeSubBtnTitle(pageType);
            commandSurelyEnabled = ScSchoolUtils.isSchoolPageTypeCommandSurelyEnabled(cmdMnr);
        }
        this.m_schoolPageTypeBtnImage.setImageResource(btnImage);
        this.m_subSchoolPageTypeBtnImage.setImageResource(btnImage);
        this.m_schoolPageTypeBtnImageForGuidance.setImageResource(btnImage);
        this.m_subSchoolPageTypeBtnImageForGuidance.setImageResource(btnImage);
        // A title of 0 means no resource, so the text views are blanked instead of loading a
        // string.
        if(btnTitle == 0) {
            this.m_schoolPageTypeBtnText.setText("");
            this.m_schoolPageTypeBtnTextForGuidance.setText("");
        } else {
            this.m_schoolPageTypeBtnText.setText(CmUtils.loadString(btnTitle));
            this.m_schoolPageTypeBtnTextForGuidance.setText(CmUtils.loadString(btnTitle));
        }
        if(subBtnTitle == 0) {
            this.m_subSchoolPageTypeBtnText.setText("");
            this.m_subSchoolPageTypeBtnTextForGuidance.setText("");
        } else {
            this.m_subSchoolPageTypeBtnText.setText(CmUtils.loadString(subBtnTitle));
            this.m_subSchoolPageTypeBtnTextForGuidance.setText(CmUtils.loadString(subBtnTitle));
        }

        float alpha;
        if (commandSurelyEnabled) {
            alpha = 1.0f;
        } else {
            alpha = 0.5f;
        }
        this.m_schoolPageTypeBtn.setEnabled(commandSurelyEnabled);
        this.m_schoolPageTypeBtn.setAlpha(alpha);
        this.m_subSchoolPageTypeBtn.setEnabled(commandSurelyEnabled);
        this.m_subSchoolPageTypeBtn.setAlpha(alpha);
        this.m_schoolPageTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
        this.m_schoolPageTypeBtnForGuidance.setAlpha(alpha);
        this.m_subSchoolPageTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
        this.m_subSchoolPageTypeBtnForGuidance.setAlpha(alpha);
        // A btnVisible of false also dismisses any open user context menu inside
        // schoolBtnVisibleChange.
        this.schoolBtnVisibleChange(cmdMnr, btnVisible);
    }

    /**
     * Teacher status decides which bars can appear: teachers get the teacher and teacher-mode
     * bars, others the status bars, each only when btnVisible is true. Non-teachers offline in
     * collaboration mode keep the small page-type button and lose the personal-mode icon. Bars are
     * looked up inside the large and small containers and skipped when absent.
     */
    private void schoolBtnVisibleChange(NtCommandManager cmdMnr, boolean btnVisible) {
        if (!btnVisible) {
            dismissUserContextMenu();
        }
        boolean visible = ScSchoolManager.sharedInstance().isTeacher();
        View teacherBtnBarForSchool;
        View statusBtnBarForSchool;
        View teacherModeBtnBarForSchool;
        View teacherBtnBarForSchool2;
        View statusBtnBarForSchool2;
        boolean commandSurelyEnabled;
        teacherBtnBarForSchool = this.m_subContainer.findViewById(R.id.subSchoolTeacherBtnBar);
        statusBtnBarForSchool = this.m_subContainer.findViewById(R.id.subSchoolStatusBtnBar);
        teacherModeBtnBarForSchool = this.m_mainContainer.findViewById(R.id.schoolTeacherModeBtnBar);
        teacherBtnBarForSchool2 = this.m_mainContainer.findViewById(R.id.schoolTeacherBtnBar);
        statusBtnBarForSchool2 = this.m_mainContainer.findViewById(R.id.schoolStatusBtnBar);

        boolean bIsOffline = false;
        if (!visible) {
            NsCollaboManager collaboManager = NsCollaboManager.getInstance();
            ConnectStatus collaboStatus = collaboManager.connectStatus();
            bIsOffline = (collaboStatus == ConnectStatus.OFFLINE && collaboManager.isCollabo());
        }
        if (visible || bIsOffline) {
            this.m_subSchoolPageTypeBtn.setVisibility(View.VISIBLE);
        } else {
            this.m_subSchoolPageTypeBtn.setVisibility(View.GONE);
        }
        if (!visible) {
            if (bIsOffline) {
                this.m_schoolPersonalModeTypeIcon.setVisibility(View.GONE);
            } else {
                this.m_schoolPersonalModeTypeIcon.setVisibility(View.VISIBLE);
            }
        }
        if (visible && btnVisible) {
            if (teacherBtnBarForSchool != null) teacherBtnBarForSchool.setVisibility(View.VISIBLE);
            if (teacherModeBtnBarForSchool != null) teacherModeBtnBarForSchool.setVisibility(View.VISIBLE);
            if (teacherBtnBarForSchool2 != null) teacherBtnBarForSchool2.setVisibility(View.VISIBLE);
            // Teacher-mode buttons on both bar sizes share one enabled state from the teacher-mode
            // command check.
            commandSurelyEnabled = ScSchoolUtils.isSchoolTeacherModeCommandSurelyEnabled(cmdMnr);
            this.m_schoolTeacherMonitoringBtn.setEnabled(commandSurelyEnabled);
            this.m_schoolTeacherModePresenterBtn.setEnabled(commandSurelyEnabled);
            this.m_schoolTeacherModeLockBtn.setEnabled(commandSurelyEnabled);

            this.m_subSchoolTeacherMonitoringBtn.setEnabled(commandSurelyEnabled);
            this.m_subSchoolTeacherModePresenterBtn.setEnabled(commandSurelyEnabled);
            this.m_subSchoolTeacherModeLockBtn.setEnabled(commandSurelyEnabled);
        } else {
            if (teacherBtnBarForSchool != null) teacherBtnBarForSchool.setVisibility(View.GONE);
            if (teacherModeBtnBarForSchool != null) teacherModeBtnBarForSchool.setVisibility(View.GONE);
            if (teacherBtnBarForSchool2 != null) teacherBtnBarForSchool2.setVisibility(View.GONE);
        }

        if (visible == false && btnVisible) {
            if (statusBtnBarForSchool != null) statusBtnBarForSchool.setVisibility(View.VISIBLE);
            if (statusBtnBarForSchool2 != null) statusBtnBarForSchool2.setVisibility(View.VISIBLE);
        } else {
            if (statusBtnBarForSchool != null) statusBtnBarForSchool.setVisibility(View.GONE);
            if (statusBtnBarForSchool2 != null) statusBtnBarForSchool2.setVisibility(View.GONE);
        }
    }

    // @Override
    public void updateSchoolEditLayerBtn(){
        // Teachers with a current page only. Image and long text go to the large buttons, the
        // short sub text to the small ones. Both normal buttons are disabled at alpha 0.5 while
        // this user presents or personal mode is featured; the guidance buttons only get new image
        // and text.
        if (!ScSchoolManager.sharedInstance().isTeacher()) {
            return;
        }
        NtNoteController controller = NtEditorWindowController.getInstance().getMainSheet();
        if (controller == null) return;
        NtPageController currentPage = controller.getCurrentPage();
        if (currentPage == null) return;

        int img = 0;
        String btnTitle = "";
        String subBtnTitle = "";

        img = ScSchoolUtils.getCurrentLayerImage(currentPage);
        btnTitle = CmUtils.loadString(ScSchoolUtils.getCurrentLayerText(currentPage));
        subBtnTitle = CmUtils.loadString(ScSchoolUtils.getCurrentLayerSubText(currentPage));
        this.m_schoolEditLayerBtnImage.setImageResource(img);
        this.m_schoolEditLayerBtnText.setText(btnTitle);
        this.m_subSchoolEditLayerBtnImage.setImageResource(img);
        this.m_subSchoolEditLayerBtnText.setText(subBtnTitle);
        this.m_schoolEditLayerBtnImageForGuidance.setImageResource(img);
        this.m_schoolEditLayerBtnTextForGuidance.setText(btnTitle);
        this.m_subSchoolEditLayerBtnImageForGuidance.setImageResource(img);
        this.m_subSchoolEditLayerBtnTextForGuidance.setText(subBtnTitle);
        final NsCollaboManager sharedInstance = NsCollaboManager.getInstance();
        if (sharedInstance.isPresenter() || ScSchoolManager.sharedInstance().isFeaturedPersonalMode()) {
            this.m_schoolEditLayerBtn.setEnabled(false);
            this.m_schoolEditLayerBtn.setAlpha(0.5f);
            this.m_subSchoolEditLayerBtn.setEnabled(false);
            this.m_subSchoolEditLayerBtn.setAlpha(0.5f);
        } else {
            this.m_schoolEditLayerBtn.setEnabled(true);
            this.m_schoolEditLayerBtn.setAlpha(1.0f);
            this.m_subSchoolEditLayerBtn.setEnabled(true);
            this.m_subSchoolEditLayerBtn.setAlpha(1.0f);
        }
    }

    // @Override
    public void updateSchoolTeacherModeBtn() {
        // Teachers online only. A screen lock takes priority: it selects the lock buttons, turns
        // their tint white and switches to the release caption; otherwise an existing presenter
        // selects the presenter buttons the same way. Images are tinted bitmaps 40 dip square, and
        // the small buttons reuse them and the colors but get no caption.
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (collaboManager.connectStatus() != ConnectStatus.ONLINE || !ScSchoolManager.sharedInstance().isTeacher()) {
            return;
        }
        this.m_schoolTeacherModeLockBtn.setSelected(false);
        this.m_schoolTeacherModePresenterBtn.setSelected(false);
        this.m_subSchoolTeacherModePresenterBtn.setSelected(false);
        this.m_subSchoolTeacherModeLockBtn.setSelected(false);

        /** テキストカラー */
        int color = Color.argb(0xff, 0x45, 0x4b, 0x54);
        int text_lock = Color.argb(0xff, 0x45, 0x4b, 0x54);
        /** presenterボタンテキスト */
        int titleForPresenterBtn = R.string.TeacherMode_Presenter;
        /** lockボタンテキスト */
        int titleForLockBtn   = R.string.TeacherMode_Lock;

        if (ScSchoolManager.sharedInstance().isScreenLock()) {
            text_lock = Color.WHITE;
            titleForLockBtn   = R.string.SCHOOL_RELEASE_FOCUS;
            this.m_schoolTeacherModeLockBtn.setSelected(true);
            this.m_subSchoolTeacherModeLockBtn.setSelected(true);
        } else if (NsCollaboManager.getInstance().existPresenter()) {
            color = Color.WHITE;
            titleForPresenterBtn = R.string.LEAVE_PRESENTER_TEACHER;
            this.m_schoolTeacherModePresenterBtn.setSelected(true);
            this.m_subSchoolTeacherModePresenterBtn.setSelected(true);
        }

        int imageSize = (int)CmUtils.dipToPx(40);

        // メソッドを利用して、解像度に合わせてサイズ変更した画像を利用する
        Bitmap imageBitmap = HoverCm.createHighlightImageWithImage(R.drawable.school_mode_presenter, color, new Size(imageSize,imageSize));
        this.m_schoolTeacherModePresenterBtnImage.setImageBitmap(imageBitmap);
        this.m_schoolTeacherModePresenterBtnText.setText(CmUtils.loadString(titleForPresenterBtn));
        this.m_schoolTeacherModePresenterBtnText.setTextColor(color);
        this.m_subSchoolTeacherModePresenterBtnImage.setImageBitmap(imageBitmap);
        this.m_subSchoolTeacherModePresenterBtnText.setTextColor(color);

        //=========================================================
        // lockボタン
        imageBitmap = HoverCm.createHighlightImageWithImage(R.drawable.school_mode_lock, text_lock, new Size(imageSize,imageSize));
        this.m_schoolTeacherModeLockBtnImage.setImageBitmap(imageBitmap);
        this.m_schoolTeacherModeLockBtnText.setText(CmUtils.loadString(titleForLockBtn));
        this.m_schoolTeacherModeLockBtnText.setTextColor(text_lock);
        this.m_subSchoolTeacherModeLockBtnImage.setImageBitmap(imageBitmap);
        this.m_subSchoolTeacherModeLockBtnText.setTextColor(text_lock);
    }

    // @override
    public void	updateSchoolStatusBtn(String personalStatus){
        // Maps "doit" or "help" to a selected button, and any other status selects neither;
        // personalStatus must not be null because equals is called on it. Images are chosen now,
        // while the selection and images are applied on the UI thread from the captured final
        // locals.
        boolean doitSelected = false;
        boolean helpSelected = false;
        if (personalStatus.equals("doit")) {
            doitSelected = true;
        } else if (personalStatus.equals("help")) {
            helpSelected = true;
        }
        boolean isJPLacale = false;
        if (NtLocaleUtils.getCurrentLocale() == NtLocale.ja) {
            isJPLacale = true;
        }
        int doit = ScSchoolUtils.getStatusDoItImage(doitSelected, isJPLacale);
        int help = ScSchoolUtils.getStatusHelpImage(helpSelected);
        final boolean doitSelectedTmp = doitSelected;
        final boolean helpSelectedTmp = helpSelected;
        final int doitForBar = doit;
        final int helpForBar = help;
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                NsCollaboModeBar.this.m_schoolStatusDoItBtn.setSelected(doitSelectedTmp);
                NsCollaboModeBar.this.m_schoolStatusHelpBtn.setSelected(helpSelectedTmp);
                NsCollaboModeBar.this.m_subSchoolStatusDoItBtn.setSelected(doitSelectedTmp);
                NsCollaboModeBar.this.m_subSchoolStatusHelpBtn.setSelected(helpSelectedTmp);
                NsCollaboModeBar.this.m_subSchoolStatusDoItBtn.setImageResource(doitForBar);
                NsCollaboModeBar.this.m_subSchoolStatusHelpBtn.setImageResource(helpForBar);
            }
        });
    }

    // @Override
    public void updateSchoolPersonalModeTypeBtn(){
        // Returns until the views are bound. One image and caption from personalModeTypeImage and
        // personalModeTypeText go to every personal-mode view, the caption-only icon included; for
        // teachers the three buttons are enabled at alpha 1.0, or disabled at 0.5, by the
        // personal-mode command check.
        if(m_schoolPersonalModeTypeBtnImage == null ||
                m_subSchoolPersonalModeTypeBtnForGuidance == null ||
                m_schoolPersonalModeTypeBtnImageForGuidance == null ||
                m_schoolPersonalModeTypeIcon == null){
            return;
        }
        String btnTitle;
        Bitmap img = personalModeTypeImage();
        btnTitle = CmUtils.loadString(this.personalModeTypeText());

        this.m_schoolPersonalModeTypeBtnImage.setImageBitmap(img);
        this.m_schoolPersonalModeTypeBtnText.setText(btnTitle);
        this.m_subSchoolPersonalModeTypeBtnImageForGuidance.setImageBitmap(img);
        this.m_subSchoolPersonalModeTypeBtnTextForGuidance.setText(btnTitle);
        this.m_schoolPersonalModeTypeBtnImageForGuidance.setImageBitmap(img);
        this.m_schoolPersonalModeTypeBtnTextForGuidance.setText(btnTitle);

        this.m_schoolPersonalModeTypeIconImage.setImageBitmap(img);
        this.m_schoolPersonalModeTypeIconText.setText(btnTitle);

        if (ScSchoolManager.sharedInstance().isTeacher()) {
            NtEditorWindowController editor = NtEditorWindowController.getInstance();
            NtCommandManager cmdMnr = editor.getCommandManager();

            boolean commandSurelyEnabled = cmdMnr.isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_PERSONAL_MODE);
            float alpha;
            if (commandSurelyEnabled) {
                alpha = 1.0f;
            } else {
                alpha = 0.5f;
            }
            this.m_schoolPersonalModeTypeBtn.setEnabled(commandSurelyEnabled);
            this.m_schoolPersonalModeTypeBtn.setAlpha(alpha);
            this.m_schoolPersonalModeTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
            this.m_schoolPersonalModeTypeBtnForGuidance.setAlpha(alpha);
            this.m_subSchoolPersonalModeTypeBtnForGuidance.setEnabled(commandSurelyEnabled);
            this.m_subSchoolPersonalModeTypeBtnForGuidance.setAlpha(alpha);
        }
    }

    /**
     * Teachers only: swaps the participant label for the count bar and puts each user into one
     * bucket, checking bit 0x40 first, then "doit", then "help", with anything else counted as not
     * yet. Example: users with bit 0x40, "doit", null and "help" give 1, 1, 1, 1. The small-bar
     * labels copy the large-bar text.
     */
    private void updateUserCountForSchool() {
        NsCollaboManager collaboManager = NsCollaboManager.getInstance();
        if (ScSchoolManager.sharedInstance().isTeacher() == false) {
            return;
        }

        this.m_userListLabel.setVisibility(View.GONE);
        this.m_userCountLabel.setVisibility(View.GONE);
        this.m_schoolStatusCountBar.setVisibility(View.VISIBLE);

        List<NsCollaboUserInfo> userInfoArray = collaboManager.userInfoArray();
        int teacherNum		= 0;
        int doItNum			= 0;
        int notYetNum		= 0;
        int helpNum			= 0;
        if (userInfoArray != null) {
            for(NsCollaboUserInfo userInfo : userInfoArray) {
                if ((userInfo.userMode & 0x40) != 0) {
                    teacherNum++;
                }else if ("doit".equals(userInfo.schoolPersonalStatus)) {
                    doItNum++;
                }else if ("help".equals(userInfo.schoolPersonalStatus)) {
                    helpNum++;
                }else {
                    notYetNum++;
                }
            }
        }
        this.m_schoolTeacherNumLabel.setText(String.format("%d",teacherNum));
        this.m_schoolDoItNumLabel.setText(String.format("%d",doItNum));
        this.m_schoolNotYetNumLabel.setText(String.format("%d",notYetNum));
        this.m_schoolHelpNumLabel.setText(String.format("%d",helpNum));
        this.m_subSchoolDoItNumLabel.setText(this.m_schoolDoItNumLabel.getText());
        this.m_subSchoolNotYetNumLabel.setText(this.m_schoolNotYetNumLabel.getText());
        this.m_subSchoolHelpNumLabel.setText(this.m_schoolHelpNumLabel.getText());
    }

    @Override
    public String getDirectionHandlerID() {
        // Fixed ID under which chat directions are sent and registered.
        return MMJNT_CHAT_HANDLER_ID;
    }

    // MARK: - Private Inner Classes
    // 共有モードでのチャットリストデータアダプタ
    class ChatListAdapter extends ArrayAdapter<Map<String, Object>> {
        private LayoutInflater m_layoutInflater;
        
        public ChatListAdapter(Context context) {
            // Resource 0 is passed because getView inflates every row itself.
            super(context, 0);
            this.m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Each row kind has its own layout and the view tag records the kind, so a recycled view
         * of another kind is dropped and a new one inflated. Chat rows without a model, such as
         * restored ones, fetch it by textModelIndex from the manager's array and cache it back in
         * the row. The history row's button gets its click listener again on every draw.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> item = this.getItem(position);
            Integer type = (Integer)item.get("chatListType");
            
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (!tag.equals(type)) {
                    convertView = null;
                }
            }
            
            if (null == convertView) {
                if (ChatListType_INFO.equals(type)) {
                    convertView = this.m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_info, null);
                    convertView.setTag(NsCollaboModeBar.ChatListType_INFO);
                } else if (ChatListType_CHAT.equals(type)) {
                    convertView = this.m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_chat, null);
                    convertView.setTag(NsCollaboModeBar.ChatListType_CHAT);
                } else if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
                    convertView = this.m_layoutInflater.inflate(R.layout.collabo_mode_bar_chatlist_chat_history_btn, null);
                    convertView.setTag(NsCollaboModeBar.ChatListType_CHAT_HISTORY_BTN);
                }
            }
            
            if (ChatListType_INFO.equals(type)) {
                String timeStamp = (String)item.get("timeStamp");
                ((TextView)convertView.findViewById(R.id.timeStamp)).setText(timeStamp);
                String infoText = (String)item.get("infoText");
                ((TextView)convertView.findViewById(R.id.infoText)).setText(infoText);

            } else if (ChatListType_CHAT.equals(type)) {
                String nickName = (String)item.get("nickName");
                ((TextView)convertView.findViewById(R.id.nickName)).setText(nickName);
                String timeStamp = (String)item.get("timeStamp");
                ((TextView)convertView.findViewById(R.id.timeStamp)).setText(timeStamp);
                TextModel textModel = (TextModel)item.get("textModel");
                // The stored index has to stay valid in the manager's chat array for restored rows
                // to draw.
                if (textModel == null) {
                    int index = (Integer)item.get("textModelIndex");
                    textModel = (TextModel)NsCollaboManager.getInstance().chatModelArray().get(index);
                    item.put("textModel" , textModel);
                }
                ((TextUnitView)convertView.findViewById(R.id.textUnit)).setTextModel(textModel);
                
            } else if (ChatListType_CHAT_HISTORY_BTN.equals(type)) {
                ((UiButton)convertView.findViewById(R.id.chatHistoryBtn)).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NsCollaboModeBar.this.handleChatHistoryButtonTap();
                        }
                    });
            }
            return convertView;
        }
    }
    
    // 共有モードでのユーザデータアダプタ
    class UserListAdapter extends ArrayAdapter<NsCollaboUserInfo> {
        private LayoutInflater m_layoutInflater;
        
        public UserListAdapter(Context context) {
            super(context, 0);
            this.m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * All rows share one layout, so any recycled view is reused, and binding is left to
         * createUserInfoCtrl.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NsCollaboUserInfo item = this.getItem(position);
            
            if (convertView == null) {
                convertView = this.m_layoutInflater.inflate(R.layout.collabo_mode_bar_userlist_item, null);
            }
            return createUserInfoCtrl(convertView, item);
        }
    }

    /**
     * Maximum number of older chats showChatHistory reveals per tap of the history button.
     */
    static final int CHAT_HISTORY_DISP_NUM = 20;
}
