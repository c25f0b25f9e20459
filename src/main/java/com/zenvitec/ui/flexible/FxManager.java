/*
 * Builds and shows the app's pop-up menus and the editor's right-hand navigation bar buttons,
 * keyed by FxId values, and runs the commands behind them. Static FxId arrays describe each menu's
 * items. getMenuList picks the array for a menu id, and setEnableMenu and isEnable filter it by
 * current state. makeMenu turns the result into nested UiMenuItem lists, which showActionMenu
 * hands to the activity's CustomMenuView; a selection there runs an NtCommand through the command
 * manager of the current activity. Lookups from FxId to command, title and image scan
 * FxManagerDef.fxuiitemlist. The instance also records views for hint help in m_uiPartList, counts
 * help triggers in user defaults, and covers external presentation displays with a Presentation
 * while mirroring is switched off.
 */
package com.zenvitec.ui.flexible;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolCommand;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.forSchool.ui.ScUserListItemData;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.audio.VcRecorder.VC_RECORDING_STATUS;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ShowBarButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiMenuItem.MMJUIMenuCheckState;
import com.zenvitec.ui.UiMenuItem.MenuKind;
import com.zenvitec.ui.cabinet.ShareViewActivity;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxManagerDef.MMJFXIdListStruct;
import com.zenvitec.ui.help.HelpController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FxManager
implements
	OnClickListener
{

	/**
	 * Pairs a menu id with the item array that getMenuList returns for it when none of its
	 * hard-wired overrides applies.
	 */
	private static class FxUiMenuData {
		public FxManagerDef.FxId fxid;
		public FxId[] menus;
		
		public FxUiMenuData(FxManagerDef.FxId fxid,FxId[] menus){
			this.fxid = fxid;
			this.menus = menus;
		}
	};
	
	/**
	 * Obtained in the constructor only on API 17 and later. It stays null otherwise, which keeps
	 * both mirrored-screen items disabled and makes both mirroring handlers do nothing.
	 */
	DisplayManager _displayManager = null;
	/**
	 * Holds the presentations opened by handleMirroredScreenOff, one per non-default presentation
	 * display at the time of each call. handleMirroredScreenOn hides and clears them, and isEnable
	 * reads the size to decide which mirroring item to offer.
	 */
	List<Presentation> _presentations = new ArrayList<>();
	boolean _setScreenDisconnectNotification = false;
	
	
	/**
	 * Help groups passed to launchHelp. helpKey maps most of them to a counter key in user
	 * defaults, and countAndCheck uses that counter to decide whether the group is shown.
	 */
	public enum FxHelpId {
		MMJFX_HELP_GROUP_NON,
		MMJFX_HELP_GROUP_ALL,
		MMJFX_HELP_GROUP_BASE,
		MMJFX_HELP_GROUP_PEN,
		MMJFX_HELP_GROUP_VIEW,
		MMJFX_HELP_GROUP_SHARE,
		MMJFX_HELP_GROUP_SHARE_NEW,
		
		MMJFX_HELP_GROUP_CABINET_BASE,
		MMJFX_HELP_GROUP_CABINET_BACK,
		MMJFX_HELP_GROUP_SHAREVIEW_GUIDE,
		
		;
		
		/**
		 * Cached once, so valueOf(int) does not allocate a fresh values() array on every call.
		 */
		private static final FxHelpId[] MAP = values();
		public int intValue()
		{
			return ordinal();
		}
		/**
		 * Maps an ordinal back to a constant and falls back to MMJFX_HELP_GROUP_NON when out of
		 * range. With ten constants, valueOf(9) gives MMJFX_HELP_GROUP_SHAREVIEW_GUIDE, while
		 * valueOf(10) and valueOf(-1) both give MMJFX_HELP_GROUP_NON.
		 */
		public static FxHelpId valueOf(int value)
		{
			if (0<=value && value<MAP.length)
				return MAP[value];
			else
				return MMJFX_HELP_GROUP_NON;
		}
	}
	
	
	/**
	 * In every menu item array, entries that isMenu accepts are built as submenus. An FXUIID_NON
	 * entry ends the list for setEnableMenu, isEnable and makeContextMenu, so anything placed
	 * after it is never read. Arrays without the sentinel are read to their end.
	 */
	static FxManagerDef.FxId[] sTextContextMenu = {
		FxId.FXUIID_TEXT_CTX_SELECT,
		FxId.FXUIID_TEXT_CTX_SELECTALL,
		FxId.FXUIID_TEXT_CTX_CUT,
		FxId.FXUIID_TEXT_CTX_COPY,
		FxId.FXUIID_TEXT_CTX_PASTE,
		FxId.FXUIID_TEXT_CTX_REMOVE,
		FxId.FXUIID_TEXT_CTX_DECO_MENU,
		FxId.FXUIID_TEXT_CTX_TEXTALIGN,
		FxId.FXUIID_TEXT_CTX_BULLETEDLIST_MENU,
		FxId.FXUIID_TEXT_CTX_VOICE_MENU,
		FxId.FXUIID_TEXT_CTX_OTHER_MENU,
		FxId.FXUIID_NON,
	};

	
	static FxId[] sTextContextEdit = {
			FxId.FXUIID_TEXT_CTX_CUT,
			FxId.FXUIID_TEXT_CTX_COPY,
			FxId.FXUIID_TEXT_CTX_PASTE,
			FxId.FXUIID_TEXT_CTX_REMOVE,
			FxId.FXUIID_NON,
	};
	
	static FxId[] sTextContextDeco = {
		FxId.FXUIID_TEXT_CTX_TEXTSTROKE_PEN,
		FxId.FXUIID_TEXT_CTX_TEXTFONT,
		FxId.FXUIID_TEXT_CTX_TEXTSIZE,
		FxId.FXUIID_TEXT_CTX_TEXTCOLOR,
		FxId.FXUIID_TEXT_CTX_BACKGROUNDCOLOR,
		FxId.FXUIID_TEXT_CTX_TEXTBOLD,
		FxId.FXUIID_TEXT_CTX_TEXTITALIC,
		FxId.FXUIID_TEXT_CTX_TEXTUNDERLINE,
		FxId.FXUIID_TEXT_CTX_TEXTSTRIKETROUGH,
		FxId.FXUIID_NON,
	};
	private static FxId[] sTextContextAlign = {
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_LEFT,
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_CENTER,
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_RIGHT,
			FxId.FXUIID_NON,
	};
	static FxId[] sTextContextBulletedlist = {
		FxId.FXUIID_TEXT_CTX_TEXT_BULLETEDLIST,
		FxId.FXUIID_TEXT_CTX_TEXT_NUMBEREDLIST,
		FxId.FXUIID_TEXT_CTX_TEXT_DEMOTE_LISTLEVEL,
		FxId.FXUIID_TEXT_CTX_TEXT_PROMOTE_LISTLEVEL,
		FxId.FXUIID_TEXT_CTX_TEXT_REMOVE_LISTFORMAT,
		FxId.FXUIID_NON,
	};
	static FxId[] sTextContextVoice = {
		FxId.FXUIID_TEXT_CTX_VOICE_PLAY_FROM_CREATE_TIME,
		FxId.FXUIID_TEXT_CTX_VOICE_PLAY_TAG,
		FxId.FXUIID_TEXT_CTX_VOICE_ASSOCIATE_TAG,
		FxId.FXUIID_TEXT_CTX_VOICE_DETACH_TAG_SELECTED_OBJECTS,
		FxId.FXUIID_NON,
	};
	static FxId[] sTextContextOther = {

		FxId.FXUIID_TEXT_CTX_REEDIT,
		FxId.FXUIID_TEXT_CTX_RECONVERT,
		FxId.FXUIID_TEXT_CTX_INSERTDATE,
		FxId.FXUIID_TEXT_CTX_INSERTLINESEPARATOR,
		FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE,
		FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE_TO_SYSTEM,
		FxId.FXUIID_TEXT_CTX_SEPARATE_TEXTUNIT,
		FxId.FXUIID_TEXT_CTX_SHARE_OBJECT_INFO_VIEW,
		FxId.FXUIID_TEXT_CTX_WORDREGISTRATION,
		FxId.FXUIID_TEXT_CTX_DISPLAY_QR_CODE,
		FxId.FXUIID_NON,
	};
	
	/**
	 * Drawing-object context menu. makeContextMenu fills it by looking each entry up by command in
	 * an already built menu, so entries missing from that menu are dropped.
	 */
	static FxId[] drawcontextmenu = {
		FxId.FXUIID_CUT,
		FxId.FXUIID_COPY,
		FxId.FXUIID_PASTE,
		FxId.FXUIID_REMOVE,
		FxId.FXUIID_ORDER_MENU,
		FxId.FXUIID_OPERATION_MENU,
		FxId.FXUIID_ADD_TEXT_UNIT,
		FxId.FXUIID_ADD_TEXTUNIT_FOR_LABEL,
		FxId.FXUIID_PUTIN_PARTS,
		FxId.FXUIID_PUTIN_SHAPE,
		FxId.FXUIID_EDIT_IMAGE,
		FxId.FXUIID_EDIT_WEBIMAGE,
		FxId.FXUIID_VOICE_MENU,
		FxId.FXUIID_VIDEO_MENU,
		FxId.FXUIID_COLLABO_MOVE_TO_SHARELAYER,
		FxId.FXUIID_SOUND_UNIT_MENU,
		FxId.FXUIID_FLIP_UNIT_MENU,
	};
	static FxId[] ordermenu = {
		FxId.FXUIID_ORDER_LEFT,
		FxId.FXUIID_ORDER_RIGHT,
		FxId.FXUIID_ORDER_HORIZONTAL,
		FxId.FXUIID_ORDER_TOP,
		FxId.FXUIID_ORDER_BOTOTM,
		FxId.FXUIID_ORDER_VERTICAL,
		FxId.FXUIID_ORDER_HORIZONTAL_ADJUST,
		FxId.FXUIID_ORDER_VERTICAL_ADJUST,
		
	};
	static FxId[] voicemenu = {
	    FxId.FXUIID_VC_PLAY_FROM_AUTHOR_INFO,
	    FxId.FXUIID_VC_PLAY_FROM_VOICE_TAG,
	    FxId.FXUIID_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS,
	};
	static FxId[] voicePhoneMenu = {
		FxId.FXUIID_VC_SHOW_PLAYLIST,
		FxId.FXUIID_VC_SHOW_WAVE_VIEW,
		FxId.FXUIID_VC_ADD_INDEX,
	};
	
	static FxId[] soundunitmenu = {
		FxId.FXUIID_SOUND_UNIT_BAR,
		FxId.FXUIID_SOUND_UNIT_SEND_TO_APPLICATION,
		FxId.FXUIID_SOUND_UNIT_SAVE_TO_FILE,
	};
	
	static FxId[] flipunitmenu ={
		FxId.FXUIID_FLIP_UNIT_FLIP_OVER,	// 表
		FxId.FXUIID_FLIP_UNIT_FLIP_BACK,	// 裏
		FxId.FXUIID_FLIP_UNIT_SET_BACKGROUND_COLOR,
	};
	
	static FxId[] operationmenu = {
		FxId.FXUIID_GROUPING,
		FxId.FXUIID_UNGROUP,
		FxId.FXUIID_CHANGE_STYLE,
		FxId.FXUIID_CHANGE_SHAPE_STYLE,
		FxId.FXUIID_REVERSE_LEFT_AND_RIGHT,
		FxId.FXUIID_REVERSE_UPSIDE_AND_DOWNSIDE,
		FxId.FXUIID_BRING_TO_FRONT,
		FxId.FXUIID_BRING_TO_BACK,
		FxId.FXUIID_SELECT_BELOW,
		FxId.FXUIID_REGISTERMYITEM,
		FxId.FXUIID_TEXTUNIT_STYLE,
		FxId.FXUIID_TEXTUNIT_STYLE_TO_SYSTEM,
		FxId.FXUIID_TEXTUNIT_COMBINE,
		FxId.FXUIID_EDIT_CONVERTTEXT_TOFONT,
		FxId.FXUIID_EDIT_CONVERTTEXT_TOSTROKE,
		FxId.FXUIID_CHANGE_WEBPAGE,
		FxId.FXUIID_SHOW_OBJECT_INFO_VIEW,
		FxId.FXUIID_DISPLAY_QR_CODE,
	};
	
	static FxId[] noteDriveMenu = {
		FxId.FXUIID_BACK_CABINET,
	};
	
	/**
	 * Listed in _FxUiDefMenuData, but getMenuList answers FXUIID_MAIN_MENU with mainmenu_school
	 * before it reads that table. aboutmenu and collabomenu are likewise replaced there by their
	 * _school variants.
	 */
	static FxId[] mainmenu = {
		FxId.FXUIID_NAVI_GROUP,
		FxId.FXUIID_LOOK_NOTIFY,
		FxId.FXUIID_NOTE_SETTING,		// 設定メニュー
		FxId.FXUIID_TEMPLATE_SETTING,		// テンプレート設定
		FxId.FXUIID_PAPER_MENU,			// 個別用紙設定
		FxId.FXUIID_PDF_LOCATION,			//PDF縦横設定

		FxId.FXUIID_SYSTEM_OPTION,
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
		FxId.FXUIID_ABOUT_MENU,
		
		FxId.FXUIID_DEBUG_MENU,
		
	};
	static FxId[] mainmenu_share = {
		FxId.FXUIID_NAVI_GROUP,
		FxId.FXUIID_LOOK_NOTIFY,
		FxId.FXUIID_NOTE_SETTING,		// 設定メニュー
		FxId.FXUIID_TEMPLATE_SETTING,		// テンプレート設定
		FxId.FXUIID_PAPER_MENU,			// 個別用紙設定
		FxId.FXUIID_PDF_LOCATION,			//PDF縦横設定

		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_SYSTEM_OPTION,
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
		FxId.FXUIID_ABOUT_MENU,
		
		FxId.FXUIID_DEBUG_MENU,
		
	};
	
	/**
	 * Returned for FXUIID_MAIN_MENU. isEnable makes the two mirrored-screen entries exclusive: OFF
	 * is offered only while no presentation is open, and ON only while one is.
	 */
	static FxId[] mainmenu_school = {
		FxId.FXUIID_NAVI_GROUP,
		FxId.FXUIID_COLLABO_NEW_DOCUMENT_FOR_STUDENT,
		FxId.FXUIID_MIRRORED_SCREEN_ON,
		FxId.FXUIID_MIRRORED_SCREEN_OFF,
		FxId.FXUIID_LOOK_NOTIFY,
		FxId.FXUIID_NOTE_SETTING,		// 設定メニュー
		FxId.FXUIID_TEMPLATE_SETTING,		// テンプレート設定
		FxId.FXUIID_PAPER_MENU,			// 個別用紙設定
		FxId.FXUIID_PDF_LOCATION,			//PDF縦横設定
		FxId.FXUIID_SEND_MENU,

		FxId.FXUIID_SYSTEM_OPTION,
		FxId.FXUIID_HELP_MODE,
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
		FxId.FXUIID_LOGOUT,
		FxId.FXUIID_ABOUT_MENU,
		
		FxId.FXUIID_DEBUG_MENU,
		
	};
	
	static FxId[] papermenu = {
		FxId.FXUIID_PAPER_KIND_CHANGE,	// 用紙の種別変更
		FxId.FXUIID_PAPER_SIZE_CHANGE,	// 用紙のサイズ変更
		FxId.FXUIID_PAPER_BACKGROUND_SETTING,	// 下敷き設定
		FxId.FXUIID_PAPER_ENABLE_COVER,		// カバー設定
	};
	static FxId[] sendmenu = {
		FxId.FXUIID_SEND_APLI,	// 他のアプリに送る
		FxId.FXUIID_SEND_FILE,	// ファイルで送る
		FxId.FXUIID_EXPORT_TO_WEBDAV,
		FxId.FXUIID_SAVE_ALBUM,
		FxId.FXUIID_PRINT,	// 印刷
	};
	static FxId[] zoommenu = {
		FxId.FXUIID_ZOOM_ENTRE_PAPER,	// 用紙全体表示
		FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH,// 用紙幅を合わせる
	};
	static FxId[] aboutmenu = {
	    FxId.FXUIID_LOGOUT,
	    FxId.FXUIID_ACCOUNT,
		FxId.FXUIID_LOOK_SUPPORT,
		FxId.FXUIID_MMJID_SIGNIN,
		FxId.FXUIID_MMJID_SIGNOUT,
		FxId.FXUIID_MMJID_ACCOUNT,
		FxId.FXUIID_LOOK_LEGAL_NOTICES,
	    FxId.FXUIID_VERSION_NO,
        
    };
	
	static FxId[] aboutmenu_school = {
	    FxId.FXUIID_LOGOUT,
	    FxId.FXUIID_ACCOUNT,
		FxId.FXUIID_OPEN_FORBIZ_MANAGEMENT_TOOL,
		FxId.FXUIID_OPEN_SHARE_CORDINATOR,
		FxId.FXUIID_LOOK_LEGAL_NOTICES,
	    FxId.FXUIID_VERSION_NO,
        
    };

	static FxId[] collabomenu = {
		FxId.FXUIID_COLLABO_NEW_DOCUMENT,	// 共有ページを開く
		FxId.FXUIID_SCHOOL_SCOREMENU_SCORELIST,
		FxId.FXUIID_SCHOOL_RESET_PERSONAL_STATUS,
		FxId.FXUIID_SCHOOL_HIDE_STUDENT_NAME,
		FxId.FXUIID_SCHOOL_SHOW_STUDENT_NAME,
		FxId.FXUIID_COLLABO_BECOME_PRESENTER,
		FxId.FXUIID_COLLABO_RESIGN_PRESENTER,
		FxId.FXUIID_COLLABO_BECOME_CLERK,
		FxId.FXUIID_COLLABO_RESIGN_CLERK,
		FxId.FXUIID_COLLABO_MANAGE_MEMBER,
		FxId.FXUIID_COLLABO_COMMAND_USE_SETTING,
		FxId.FXUIID_COLLABO_ROOM_EDIT,
		FxId.FXUIID_COLLABO_DISABLE_WRITE_ACCESS,
		FxId.FXUIID_COLLABO_ENABLE_WRITE_ACCESS,
		FxId.FXUIID_COLLABO_RECEIVE_ALL_DATA,
		FxId.FXUIID_COLLABO_DISTRIBUTE_MENU,//配布
		FxId.FXUIID_COLLABO_SERVICEINFO,	// 参加サービス表示
		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,
	};
	
	static FxId[] collabomenu_school = {
		FxId.FXUIID_COLLABO_NEW_DOCUMENT,	// 共有ページを開く
		FxId.FXUIID_SCHOOL_SCOREMENU_SCORELIST,
		FxId.FXUIID_SCHOOL_RESET_PERSONAL_STATUS,
		FxId.FXUIID_SCHOOL_HIDE_STUDENT_NAME,
		FxId.FXUIID_SCHOOL_SHOW_STUDENT_NAME,
		FxId.FXUIID_COLLABO_BECOME_PRESENTER,
		FxId.FXUIID_COLLABO_RESIGN_PRESENTER,
		FxId.FXUIID_COLLABO_BECOME_CLERK,
		FxId.FXUIID_COLLABO_RESIGN_CLERK,
		FxId.FXUIID_COLLABO_MANAGE_MEMBER,
		FxId.FXUIID_COLLABO_COMMAND_USE_SETTING,
		FxId.FXUIID_COLLABO_ROOM_EDIT,
		FxId.FXUIID_COLLABO_DISABLE_WRITE_ACCESS,
		FxId.FXUIID_COLLABO_ENABLE_WRITE_ACCESS,
		FxId.FXUIID_COLLABO_RECEIVE_ALL_DATA,
		FxId.FXUIID_COLLABO_SERVICEINFO,	// 参加サービス表示
		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,
	};
	
	static FxId[] collabodistributemenu = {
		FxId.FXUIID_COLLABO_DISTRIBUTE_BY_APPLICATION,
		FxId.FXUIID_COLLABO_DISTRIBUTE_BY_URL,
		FxId.FXUIID_COLLABO_DISTRIBUTE_BY_FILE,
	};

	/**
	 * User-list context menu. The two personal-mode-by-user and by-group entries take their
	 * caption from SCHOOL_DISPLAY_ANSWER in makeMenu when no title is registered.
	 * FXUIID_SCHOOL_GROUPING_STUDENT expands into one checkable item per student group through
	 * makeGroupingStudentMenu.
	 */
	static FxId[] collaboContextMenuUserList = {
		FxId.FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER,		//個別モード設定(ユーザ単位)
		FxId.FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP,		//個別モード設定(グループ単位)
		FxId.FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_USER,
		FxId.FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_FEATURED_PERSONAL_MODE_BY_GROUP,

		FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST_BECOME_PRESENTER,		//講師の代理をする
		FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST_RESIGN_PRESENTER,		//講師の代理を辞める
		
		FxId.FXUIID_SCHOOL_GROUPING_STUDENT,
	};
	
	static FxId[] addmenu = {
		FxId.FXUIID_PHOTO_MENU,
		FxId.FXUIID_PUTIN_SHAPE,
		FxId.FXUIID_PUTIN_PARTS,
		FxId.FXUIID_READ_WEBPAGE,	// Webページを読み込む
		FxId.FXUIID_IMPORT_FILE_MENU,
		FxId.FXUIID_NEWPAGE_ADD_MENU,
		FxId.FXUIID_NOTE_MENU,	// テンプレートから作る
		FxId.FXUIID_HISTORY_MENU,
		
	};
	/**
	 * Returned for FXUIID_ADD_MENU when isSimpleUiMode is true; addmenu_forschool is returned
	 * otherwise.
	 */
	static FxId[] addmenu_forschool_simple = {
		FxId.FXUIID_TAKE_A_PICTURE,
		FxId.FXUIID_SELECT_PHOTOLIBRARY,
	};
	
	static FxId[] addmenu_forschool = {
		FxId.FXUIID_TAKE_A_PICTURE,	// カメラを起動
		FxId.FXUIID_SELECT_PHOTOLIBRARY,
		FxId.FXUIID_VIDEO_ADD_VIDEO_MENU,
		FxId.FXUIID_ADD_TEXTUNIT_FOR_LABEL,
		FxId.FXUIID_FLIP_UNIT_ADD,
		FxId.FXUIID_PUTIN_SHAPE,
		FxId.FXUIID_PUTIN_PARTS,
		FxId.FXUIID_QR_CODE_READER,	// カメラを起動
		FxId.FXUIID_READ_WEBPAGE,	// Webページを読み込む
		FxId.FXUIID_SOUND_UNIT_ADD,	//サウンドユニット作成
		FxId.FXUIID_IMPORT_FILE_MENU,
		FxId.FXUIID_NEWPAGE_ADD_MENU,
		FxId.FXUIID_NOTE_MENU,	// テンプレートから作る
		FxId.FXUIID_HISTORY_MENU,
		
	};
	
	static FxId[] addpagemenu = {
		FxId.FXUIID_SCHOOL_NEW_PAGE_FROM_PERSONAL_LAYER,
		FxId.FXUIID_NEW_PAGE,	// 新しい用紙
		FxId.FXUIID_SELECTFORM_NEW_PAGE,	// パレットを選択する
		FxId.FXUIID_SELECTDOC_NEW_PAGE,		// 文章ファイルを選択する
		FxId.FXUIID_PASTETEXT_NEW_PAGE,		// クリップボードの文章をペーストする
		
	};
	
	static FxId[] photomenu = {
		FxId.FXUIID_SELECT_PHOTOLIBRARY,	// ライブラリから選択
		FxId.FXUIID_TAKE_A_PICTURE,	// カメラを起動
	};

	static FxId[] notemenu = {
		FxId.FXUIID_NEW_DOCUMENT,	// 新しいノートを作る
		FxId.FXUIID_NEW_DOCUMENT_SELECT_PAPER,	// 用紙を選択して作る
		FxId.FXUIID_EDIT_AND_DUPLICATE_DOCUMENT_BY_CURRENT,	// 編集して複製する
		FxId.FXUIID_COLLABO_NEW_NORMAL_DOCUMENT,	// 普通のノートを作る
		FxId.FXUIID_COLLABO_NEW_COLLABO_DOCUMENT,	// 共有ノートを作る
		FxId.FXUIID_NEW_DOCTEMPLATE_FROM_CURRENT,
	};
	
	static FxId[] cabinetcommandmenu = {
		FxId.FXUIID_LOOK_NOTIFY,		// 通知フラグ
		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,		// クラスを管理
		FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,		// サイトを閲覧
		FxId.FXUIID_MEDIA_FILES,		// メディアファイル
		FxId.FXUIID_ACCOUNT,

		FxId.FXUIID_LOGOUT,
		FxId.FXUIID_SYSTEM_OPTION,

		FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS,		// 共有ドライブ表示設定

		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
		FxId.FXUIID_ABOUT_MENU,
	};
	
	static FxId[] cabinetCommandPhoneMenu = {

        FxId.FXUIID_LOOK_NOTIFY,    		// 通知フラグ
        FxId.FXUIID_CABINET_SEARCH_MENU,    // 検索メニュー
        FxId.FXUIID_CABINET_SORT_CHG,    	// 表示順変更
        FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,    // サイトを閲覧
        FxId.FXUIID_MEDIA_FILES,    		// メディアファイル
        FxId.FXUIID_SYSTEM_OPTION,

		FxId.FXUIID_LOOK_MANUAL,
        FxId.FXUIID_LOOK_STORE,
        FxId.FXUIID_ABOUT_MENU,
    };
	
	static FxId[] cabinetCommandMenuForSchool = {

		FxId.FXUIID_LOOK_NOTIFY,        // 通知フラグ

		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,        // クラスを管理
		FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,        // サイトを閲覧
		FxId.FXUIID_MEDIA_FILES,        // メディアファイル

		FxId.FXUIID_SYSTEM_OPTION,
		
		FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS,        // 共有ドライブ表示設定
		FxId.FXUIID_SCHOOL_CLASSBOX_DISPLAY_SETTINGS,	//クラス欄表示設定

		FxId.FXUIID_HELP_MODE,
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
	};

	static FxId[] cabinetCommandPhoneMenuForSchool = {

		FxId.FXUIID_LOOK_NOTIFY,    		// 通知フラグ
		FxId.FXUIID_CABINET_SEARCH_MENU,    // 検索メニュー
		FxId.FXUIID_CABINET_SORT_CHG,    	// 表示順変更
		FxId.FXUIID_SCHOOL_MANAGE_CLASS_LIST,    // クラスを管理
		FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,    // サイトを閲覧
		FxId.FXUIID_MEDIA_FILES,    		// メディアファイル
		FxId.FXUIID_SYSTEM_OPTION,
		
		FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS,        // 共有ドライブ表示設定
		FxId.FXUIID_SCHOOL_CLASSBOX_DISPLAY_SETTINGS,	//クラス欄表示設定
		
		FxId.FXUIID_HELP_MODE,
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
	};

	// BIZコマンドメニュー
	static FxId[] cabinetCommandMenuForBiz = {
		FxId.FXUIID_LOOK_NOTIFY,        // 通知フラグ
		FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,        // サイトを閲覧
		FxId.FXUIID_MEDIA_FILES,        // メディアファイル
		FxId.FXUIID_SYSTEM_OPTION,
		
		FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS,        // 共有ドライブ表示設定
		
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
	};

	static FxId[] cabinetCommandPhoneMenuForBiz = {
		FxId.FXUIID_LOOK_NOTIFY,    		// 通知フラグ
		FxId.FXUIID_CABINET_SEARCH_MENU,    // 検索メニュー
		FxId.FXUIID_CABINET_SORT_CHG,    	// 表示順変更
		FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE,    // サイトを閲覧
		FxId.FXUIID_MEDIA_FILES,    		// メディアファイル
		FxId.FXUIID_SYSTEM_OPTION,
		
		FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS,        // 共有ドライブ表示設定
		
		FxId.FXUIID_LOOK_MANUAL,
		FxId.FXUIID_LOOK_STORE,
	};
	
	static FxId[] cabinetsearchmenu = {
		FxId.FXUIID_CABINET_SEARCHING_SELECT_TAG,		// タグを選択して検索
		FxId.FXUIID_CABINET_SEARCHING_NOTHING_TAG,		// タグを選択しない
		FxId.FXUIID_CABINET_SEARCHING_STRING,			// 文字列を入力して検索
		FxId.FXUIID_CABINET_SEARCHING_RELEASE,			// 検索を解除
	};
	
	static FxId[] importfilemenu = {
		FxId.FXUIID_IMPORT_DOC,		// Docファイルを取込む
		FxId.FXUIID_IMPORT_PDF,		// PDFファイルを取込む
		FxId.FXUIID_IMPORT_AUDIO,		//オーディオファイルを取込む
	};
	
	static FxId[] cabinetaddmenu = {
		FxId.FXUIID_NEW_DOCUMENT,	// 新しいノートを作る
		FxId.FXUIID_IMPORT_FILE_MENU,
		FxId.FXUIID_IMPORT_FROM_WEBDAV,
		FxId.FXUIID_CABINET_MAKE_FOLDER,		// フォルダを作る
		FxId.FXUIID_CABINET_TAG_EDIT,		// タグを編集
		FxId.FXUIID_CABINET_SD_MAKE_DRIVE,		// ドライブを作る
		FxId.FXUIID_CABINET_SD_ADD_MEMBER,		// メンバーを追加
	};
	static FxId[] cabinetaddmenuForSchool = {
		FxId.FXUIID_DELIVER_BLANK_PAPER,
		FxId.FXUIID_NEW_DOCUMENT,	// 新しいノートを作る
		FxId.FXUIID_IMPORT_FROM_CAMERA,
		FxId.FXUIID_IMPORT_FROM_ALBUM,
		FxId.FXUIID_IMPORT_FILE_MENU,
		FxId.FXUIID_IMPORT_FROM_WEBDAV,
		FxId.FXUIID_CABINET_MAKE_FOLDER,		// フォルダを作る
		FxId.FXUIID_CABINET_TAG_EDIT,		// タグを編集
		FxId.FXUIID_CABINET_SD_MAKE_DRIVE,		// ドライブを作る
		FxId.FXUIID_CABINET_SD_MAKE_CLASS_BOX,
		FxId.FXUIID_CABINET_SD_INPUT_BOX_PARTICIPATION_CODE,
	};

	/**
	 * isCheckType accepts every page-type entry unconditionally, so setEnableMenu keeps them even
	 * when isEnable rejects them.
	 */
	static FxId[] schoolBtnMenuPageType = {
		FxId.FXUIID_SCHOOL_PAGETYPE_NORMAL,
		FxId.FXUIID_SCHOOL_PAGETYPE_PERSONAL_USER,
		FxId.FXUIID_SCHOOL_PAGETYPE_PERSONAL_GROUP,
		FxId.FXUIID_SCHOOL_PAGETYPE_PERSONAL_CLASS,
	};

	/**
	 * isCheckType decides for each edit-layer entry whether it appears, based on collaboration
	 * state, the kind of the current page and the personal-layer info.
	 */
	static FxId[] schoolBtnMenuEditlayer = {
		FxId.FXUIID_SCHOOL_EDITLAYER_PERSONAL,
		FxId.FXUIID_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE,
		FxId.FXUIID_SCHOOL_EDITLAYER_TEACHER_PERSONAL,
		FxId.FXUIID_SCHOOL_EDITLAYER_COMMON,
		FxId.FXUIID_SCHOOL_EDITLAYER_EDIT,
	};

	/**
	 * Teacher-mode entries appear only for a teacher whose collaboration role has its lowest bit
	 * set (see isCheckType).
	 */
	static FxId[] schoolBtnMenuTeacherMode = {
		FxId.FXUIID_SCHOOL_TEACHERMODE_FREE,
		FxId.FXUIID_SCHOOL_TEACHERMODE_PRESENTER,
		FxId.FXUIID_SCHOOL_TEACHERMODE_LOCK,
	};

	static FxId[] schoolPersonalModeMenu = {
		FxId.FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_ONLY,
		FxId.FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT,
		FxId.FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT,
	};
	
	static FxId[] arrangectxmenu = {
		FxId.FXUIID_DUPLICATE,	// 複製
		FxId.FXUIID_REMOVE,		// 削除
		FxId.FXUIID_BRING_TO_BACK,
		FxId.FXUIID_BRING_TO_FRONT,
	};
	
	static FxId[] addvideomenu = {
		FxId.FXUIID_VIDEO_SELECT_PHOTOLIBRARY,
		FxId.FXUIID_VIDEO_TAKE_A_VIDEO,
		FxId.FXUIID_VIDEO_ADD_FROM_MEDIASERVER,
	};
	
	static FxId[] videomenu = {
		FxId.FXUIID_VIDEO_PLAY,
		FxId.FXUIID_VIDEO_CHANGE_THUMBNAIL,	//サムネイル変更
		FxId.FXUIID_VIDEO_USE_VIDEO_AUDIO,
		FxId.FXUIID_VIDEO_UPLOAD_TO_MEDIASERVER,  // ファイルをアップロード
	};
	
	static FxId[] pageListMenu = {
		FxId.FXUIID_PAGE_LIST_MODE_PAGE,
		FxId.FXUIID_PAGE_LIST_MODE_JUMP,
		FxId.FXUIID_PAGE_JUMP_MENU,
	};
	static FxId[] pageJumpMenu = {
		FxId.FXUIID_PAGE_JUMP_HEAD,
		FxId.FXUIID_PAGE_JUMP_TAIL,
		FxId.FXUIID_PAGE_JUMP_SPECIFIED,
	};
	

	/**
	 * Fallback table that getMenuList scans after its hard-wired overrides. The first entry whose
	 * fxid matches wins, and an id with no entry yields null.
	 */
	static FxUiMenuData[] _FxUiDefMenuData = {
		new FxUiMenuData(FxId.FXUIID_DRAW_MENU,drawcontextmenu),
		new FxUiMenuData(FxId.FXUIID_OPERATION_MENU,operationmenu),
		new FxUiMenuData(FxId.FXUIID_VOICE_MENU,voicemenu),
		new FxUiMenuData(FxId.FXUIID_VOICE_PHONE_MENU,voicePhoneMenu),
		new FxUiMenuData(FxId.FXUIID_SOUND_UNIT_MENU,soundunitmenu),
		new FxUiMenuData(FxId.FXUIID_FLIP_UNIT_MENU,flipunitmenu),
		new FxUiMenuData(FxId.FXUIID_ORDER_MENU,ordermenu),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_MENU, sTextContextMenu),

		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_EDIT_MENU, sTextContextEdit),

		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_DECO_MENU, sTextContextDeco),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_TEXTALIGN, sTextContextAlign),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_BULLETEDLIST_MENU, sTextContextBulletedlist),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_VOICE_MENU, sTextContextVoice),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_OTHER_MENU, sTextContextOther),
		
		new FxUiMenuData(FxId.FXUIID_MAIN_MENU,mainmenu),
		new FxUiMenuData(FxId.FXUIID_ABOUT_MENU,aboutmenu),
		new FxUiMenuData(FxId.FXUIID_PAPER_MENU,papermenu),
		new FxUiMenuData(FxId.FXUIID_SEND_MENU,sendmenu),
		new FxUiMenuData(FxId.FXUIID_ZOOM_MENU,zoommenu),
		new FxUiMenuData(FxId.FXUIID_COLLABO_MENU,collabomenu),
		new FxUiMenuData(FxId.FXUIID_COLLABO_DISTRIBUTE_MENU,collabodistributemenu),
		new FxUiMenuData(FxId.FXUIID_COLLABO_CONTEXTMENU_USERLIST,collaboContextMenuUserList),
		new FxUiMenuData(FxId.FXUIID_ADD_MENU,addmenu),
		new FxUiMenuData(FxId.FXUIID_NEWPAGE_ADD_MENU,addpagemenu),
		new FxUiMenuData(FxId.FXUIID_PHOTO_MENU,photomenu),
		new FxUiMenuData(FxId.FXUIID_VIDEO_ADD_VIDEO_MENU,addvideomenu),
		new FxUiMenuData(FxId.FXUIID_VIDEO_MENU,videomenu),
		new FxUiMenuData(FxId.FXUIID_NOTE_MENU,notemenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_COMMAND_MENU,cabinetcommandmenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_ADD_MENU,cabinetaddmenu),
		new FxUiMenuData(FxId.FXUIID_IMPORT_FILE_MENU,importfilemenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_SEARCH_MENU,cabinetsearchmenu),
		new FxUiMenuData(FxId.FXUIID_SCHOOL_BTNMENU_PAGETYPE,schoolBtnMenuPageType),
		new FxUiMenuData(FxId.FXUIID_SCHOOL_BTNMENU_EDITLAYER,schoolBtnMenuEditlayer),
		new FxUiMenuData(FxId.FXUIID_SCHOOL_BTNMENU_TEACHERMODE,schoolBtnMenuTeacherMode),
		new FxUiMenuData(FxId.FXUIID_SCHOOL_PERSONAL_MODE,schoolPersonalModeMenu),
		new FxUiMenuData(FxId.FXUIID_ARRANGE_MODE_CTX_MENU,arrangectxmenu),
		new FxUiMenuData(FxId.FXUIID_PAGE_LIST_MENU,pageListMenu),
		new FxUiMenuData(FxId.FXUIID_PAGE_JUMP_MENU,pageJumpMenu),
	};

	//ボタンバーの右ボタン設定
	static FxId[] naviBarRightBtns_share = {
			FxId.FXUIID_VC_NAVIGATION,
			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HELP_MODE,
	};
	
	static FxId[] naviBarRightBtns = {
			FxId.FXUIID_VC_NAVIGATION,
			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_SEND_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HELP_MODE,
	};

	static FxId[] naviBarRightBtns_kigyo = {

			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_SEND_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HELP_MODE,
	};
	
	//ボタンバーの右ボタン設定
	static FxId[] naviBarRightBtns_phone_share = {
			FxId.FXUIID_VC_NAVIGATION,
			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};
	
	static FxId[] naviBarRightBtns_phone = {
			
			FxId.FXUIID_VC_NAVIGATION,
			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_SEND_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};

	static FxId[] naviBarRightBtns_phone_kigyo = {

			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_SEND_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};

	// タブレット
	static FxId[] navibar_btn_right_teacher = {
			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};
	/**
	 * On tablets, makeNaviBarRightBtns picks navibar_btn_right_teacher for teachers,
	 * navibar_btn_right_simple in simple UI mode and this array otherwise. The *_phone arrays
	 * below make the same choice for smaller screens, where undo and redo share one
	 * FXUIID_UNDO_REDO_COMB button.
	 */
	static FxId[] navibar_btn_right_student = {
			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};

	/**
	 * Simple mode gets no main-menu or hide-bar button, only undo, redo and the collaboration
	 * menu.
	 */
	static FxId[] navibar_btn_right_simple = {
			FxId.FXUIID_UNDO,
			FxId.FXUIID_REDO,
			FxId.FXUIID_COLLABO_MENU,
	};

	// Phone
	static FxId[] navibar_btn_right_teacher_phone = {
			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};

	static FxId[] navibar_btn_right_student_phone = {
			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_MAIN_MENU,
			FxId.FXUIID_HIDE_BAR,
	};

	static FxId[] navibar_btn_right_simple_phone = {
			FxId.FXUIID_UNDO_REDO_COMB,
			FxId.FXUIID_COLLABO_MENU,
	};

	
	/**
	 * Looks up the help overlay in the activity's layout and returns null once the weakly held
	 * activity is gone.
	 */
	public CustomHelpView getHelpView() {
		FragmentActivity activity = _activity.get();
		if(activity != null){
			return (CustomHelpView)activity.findViewById(R.id.CustomHelpView);
		}
		return null;
	}
	
	public FragmentActivity GetActivity(){
		return _activity.get();
	}
	
	/**
	 * Held weakly so this manager does not keep a finished activity alive. Every reader has to
	 * cope with get() returning null.
	 */
	WeakReference<FragmentActivity> _activity;
	/**
	 * Buttons created by makeNaviBarRightBtns, each tagged with its FxId. updateNaviBarRightBtns,
	 * updateNotify, notifyEnableCommand, getVoiceAnchor and getView all read them back through
	 * that tag.
	 */
	ArrayList<View> _barRightBtns = new ArrayList<>();
	
	float _density = CmUtils.getDisplayMetrics().density;

	public ArrayList<FxItem> getUiPartList(){
		return m_uiPartList;
	}
	/**
	 * Views registered for hint help and enable updates, each stored with its anchor edge.
	 * setHelpItem appends, while putHelpItem replaces earlier entries with the same id.
	 */
	ArrayList<FxItem> m_uiPartList;
	HelpController m_helpController;
	
	/**
	 * In the editor it registers the done, new-document, page-tab and detail-window views, and
	 * tags only the new-document button so that updateEnable can toggle it. That branch does not
	 * null-check the views, so all four must be in the layout. Elsewhere it registers only those
	 * cabinet buttons that exist in the layout.
	 */
	public FxManager(FragmentActivity activity)
	{
		_activity = new WeakReference<FragmentActivity>(activity);
		m_uiPartList = new ArrayList<>();
		if((FragmentActivity)_activity.get() instanceof EditorActivity){
			// コマンドバー
			View v = (View)activity.findViewById(R.id.editor_commandbar_btn_done);
			setHelpItem(FxId.FXUIID_BACK_CABINET, v, new Rect(), FxAnchorState.TOP);
			v = (View)activity.findViewById(R.id.editor_commandbar_btn_newdoc);
			v.setTag(FxId.FXUIID_ADD_MENU);
			setHelpItem(FxId.FXUIID_ADD_MENU, v, new Rect(), FxAnchorState.TOP);
			
			// ページリストタブ
			v = (View)activity.findViewById(R.id.editor_bottombar_pagelist_tab);
			setHelpItem(FxId.FXUIID_PAGE_TAB, v, new Rect(), FxAnchorState.BOTTOM);
			v = (View) activity.findViewById(R.id.editor_bottombar_dwindow);
			setHelpItem(FxId.FXUIID_DETAILWINDOW, v, new Rect(), FxAnchorState.BOTTOM);
		} else {
			View v = activity.findViewById(R.id.cabinet_commandbar_btn_addmenu);
			if (v != null)
				setHelpItem(FxId.FXUIID_CABINET_ADD_MENU, v, new Rect(), FxAnchorState.TOP);
			v = activity.findViewById(R.id.cabinet_anytime_button);
			if (v != null)
				setHelpItem(FxId.FXUIID_CABINET_COMMAND_MENU, v, new Rect(), FxAnchorState.TOP);
			
			v = activity.findViewById(R.id.cabinet_refresh_button);
			if (v != null)
				setHelpItem(FxId.FXUIID_CABINET_SYNC_BTN, v, new Rect(), FxAnchorState.TOP);
		}
		
		
	    // DisplayManager exists from API 17 on; below that _displayManager stays null and the
	    // mirroring features stay inert.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        if (_displayManager == null) {
	        	_displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
	        }
	    }

		
	}
	
	/**
	 * Scans FxManagerDef.fxuiitemlist linearly; the first entry with this command wins, and
	 * FXUIID_NON means there is no mapping.
	 */
	public static FxId getFxId(NtCommand command)
	{
		for (MMJFXIdListStruct uiid : FxManagerDef.fxuiitemlist) {
			if (uiid.command == command) {
				return uiid.fxid;
			}
		}
		return FxId.FXUIID_NON;
	}
	
	/**
	 * Reverse lookup that returns CMD_INVALID when the id has no entry.
	 */
	public static NtCommand getNtCommand(FxId id)
	{
		for (MMJFXIdListStruct uiid : FxManagerDef.fxuiitemlist) {
			if (uiid.fxid == id) {
				return uiid.command;
			}
		}
		return NtCommand.CMD_INVALID;
	}
	
	/**
	 * The hard-wired school and simple-mode overrides are checked before the table, so changing
	 * _FxUiDefMenuData for these ids has no effect here. For example, FXUIID_ADD_MENU for a
	 * non-teacher with AppSimpleViewMode available yields the two-item addmenu_forschool_simple.
	 * Ids with neither an override nor a table entry give null.
	 */
	static FxId[] getMenuList(FxId menuid)
	{
		if (menuid==FxId.FXUIID_NOTE_DRIVE_MENU) {
			return noteDriveMenu;
		}
		if (menuid==FxId.FXUIID_MAIN_MENU) {
			return mainmenu_school;
		}
		if (menuid==FxId.FXUIID_ADD_MENU) {
			// 簡単モード
			if (isSimpleUiMode())
				return addmenu_forschool_simple; 
			else
				return addmenu_forschool; 
		}
		
		if (menuid==FxId.FXUIID_ABOUT_MENU) {
			return aboutmenu_school;
		}
		if (menuid==FxId.FXUIID_COLLABO_MENU) {
			return collabomenu_school;
		}
		
		if (menuid == FxId.FXUIID_CABINET_COMMAND_MENU){
			// Tablets and phones get different cabinet command arrays, judged from the size of the
			// current activity.
			if(CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity()))
				return cabinetCommandMenuForSchool;
			else
				return cabinetCommandPhoneMenuForSchool;
		}
		
		if (menuid == FxId.FXUIID_CABINET_ADD_MENU){
			return cabinetaddmenuForSchool;
		}
		
		FxId[] menus = null;
		for (int i = 0; i < _FxUiDefMenuData.length; i++) {
			if (_FxUiDefMenuData[i].fxid == menuid) {
				menus = _FxUiDefMenuData[i].menus;
				break;
			}
		}
		return menus;
	}

	/**
	 * True for ids that expand into submenus; execFxUi, makeMenu, makeContextMenu and isEnable all
	 * branch on it. If an id listed here has no array in getMenuList, isEnable falls through to
	 * its final true.
	 */
	static boolean isMenu(FxId itemid)
	{
		boolean bRet = false;
		switch (itemid) {
		case FXUIID_PAPER_MENU:
		case FXUIID_SEND_MENU:
		case FXUIID_CLOUD_MENU:
		case FXUIID_MAIN_MENU:
		case FXUIID_COLLABO_MENU:
        case FXUIID_COLLABO_DISTRIBUTE_MENU:
		case FXUIID_COLLABO_CONTEXTMENU_USERLIST:
		case FXUIID_NEWPAGE_ADD_MENU:
		case FXUIID_PHOTO_MENU:
		case FXUIID_NOTE_MENU:
		case FXUIID_ADD_MENU:
			
		case FXUIID_CABINET_COMMAND_MENU:
		case FXUIID_CABINET_SEARCH_MENU:
		case FXUIID_ABOUT_MENU:
		case FXUIID_CABINET_ADD_MENU:
		case FXUIID_CABINET_SYNC_MENU:
			
		case FXUIID_DRAW_MENU:
		case FXUIID_ORDER_MENU:
		case FXUIID_VOICE_MENU:
		case FXUIID_VOICE_PHONE_MENU:
		case FXUIID_SOUND_UNIT_MENU:
		case FXUIID_FLIP_UNIT_MENU:
		case FXUIID_OPERATION_MENU:
		case FXUIID_TRANS_TEXT_MENU:
		case FXUIID_EDIT_MENU:
		case FXUIID_DRAW_PHONE_MENU:	
		case FXUIID_TEXT_CTX_MENU:
		case FXUIID_TEXT_CTX_EDIT_MENU:
		case FXUIID_TEXT_CTX_DECO_MENU:
		case FXUIID_TEXT_CTX_TEXTALIGN:
		case FXUIID_TEXT_CTX_BULLETEDLIST_MENU:
		case FXUIID_TEXT_CTX_VOICE_MENU:
		case FXUIID_TEXT_CTX_OTHER_MENU:
		case FXUIID_IMPORT_FILE_MENU:
		case FXUIID_NOTE_DRIVE_MENU:
		// 教師向け
		case FXUIID_SCHOOL_BTNMENU_PAGETYPE:
		case FXUIID_SCHOOL_BTNMENU_EDITLAYER:
		case FXUIID_SCHOOL_BTNMENU_TEACHERMODE:
		case FXUIID_ARRANGE_MODE_CTX_MENU:
		case FXUIID_SCHOOL_PERSONAL_MODE:
		case FXUIID_SCHOOL_GROUPING_STUDENT:
		case FXUIID_VIDEO_ADD_VIDEO_MENU:
		case FXUIID_VIDEO_MENU:
		case FXUIID_PAGE_LIST_MENU:
		case FXUIID_PAGE_JUMP_MENU:

			bRet = true;
			break;
		default:
			bRet = false;
			break;
		}
		return bRet;
	}
	
	/**
	 * Same lookup as getNtCommand; returns CMD_INVALID when the id has no entry.
	 */
	public static NtCommand getCommand(FxId id)
	{
		for (MMJFXIdListStruct uiid : FxManagerDef.fxuiitemlist) {
			if (uiid.fxid == id) {
				return uiid.command;
			}
		}
		return NtCommand.CMD_INVALID;
	}
	
	/**
	 * Returns a string resource id, or 0. The search-string item is special-cased first, then the
	 * registered titlekey is used. Only the personal edit-layer ids fall back to ScSchoolUtils.
	 * makeMenu reads 0 as "no registered title" and then tries its own caption switch.
	 */
	static int getTitle(FxId id)
	{
		if(id ==  FxId.FXUIID_CABINET_SEARCHING_STRING)
			return R.string.Cabinet_Search_Title_String; 
		
		for (MMJFXIdListStruct uiid : FxManagerDef.fxuiitemlist) {
			if (uiid.fxid == id) {
				if (uiid.titlekey != 0) {
					return uiid.titlekey;
				}
				break;
			}
		}
		int captionId = 0;
		
		switch(id){
		case FXUIID_SCHOOL_EDITLAYER_PERSONAL:
		case FXUIID_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE:
		case FXUIID_SCHOOL_EDITLAYER_TEACHER_PERSONAL:
			FxId targetId = id;

			captionId = ScSchoolUtils.getEditLayerPersonalMenuTitle(targetId);
			break;
		default:
			break;
		}

		return captionId;
	}
	
	/**
	 * Returns a drawable id, or 0. The notify icon tracks whether a notification flag exists, the
	 * voice button tracks recording state, and the reset-status icon depends on the Japanese
	 * locale. Every other id takes its image from the table.
	 */
	public static int getImage(FxId id)
	{
		if (id == FxId.FXUIID_LOOK_NOTIFY) {
			return NtSysInfoManager.existNotifyFlag() 
					? R.drawable.menu_anytime_notify_n
					: R.drawable.menu_anytime_no_notify_n; 
		}



		if (id ==FxId.FXUIID_VC_NAVIGATION){
			return getVcNavigationImage();
		}
		
		if (id ==FxId.FXUIID_SCHOOL_RESET_PERSONAL_STATUS){

			if(NtLocaleUtils.getCurrentLocale() == NtLocale.ja)
				return R.drawable.mnu_icon_school_reset_personal_status_jp;
			else
				return R.drawable.mnu_icon_school_reset_personal_status;
		}
		for (MMJFXIdListStruct uiid : FxManagerDef.fxuiitemlist) {
			if (uiid.fxid == id) {
				if (uiid.imageId != 0) {
					return uiid.imageId;
				}
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Recording takes priority over everything else. Otherwise the playable icon needs an open
	 * document whose recordings manager holds a ticket; any missing link falls back to the plain
	 * icon.
	 */
	public static int getVcNavigationImage(){

		if( VcRecorder.getSharedInstance().getRecordingStatus() == VC_RECORDING_STATUS.RECORDING)
			return R.drawable.bar_btn_voice_recording;

		NtDocument document = NtEditorWindowController.getInstance().getDocument();
		if (document == null) {
			return R.drawable.bar_btn_voice;
		}

		VcRecordingsManager recordingsManager = document.getRecordingsManager();
		if (recordingsManager == null) {
			return R.drawable.bar_btn_voice;
		}

		if ( recordingsManager.hasTicket() == false) {
			return R.drawable.bar_btn_voice;
		}

		return R.drawable.bar_btn_voice_playable;
	}

	/**
	 * Edge of the anchor that a menu or help item attaches to. execMenu maps TOP to a downward
	 * menu, BOTTOM to upward and LEFT to rightward; RIGHT and CENTER keep the default downward
	 * direction.
	 */
	public enum FxAnchorState{
		TOP,
		RIGHT,
		BOTTOM,
		LEFT,
		CENTER,
	}


	/**
	 * Builds a new list on each call from the filtered item array, so callers may change the
	 * result freely.
	 */
	public ArrayList<FxId> getMenus(FxId menuid){
		
		ArrayList<FxId> items = new ArrayList<FxId>();
		
		FxId[] itemids = getMenuList(menuid);
		setEnableMenu(items, itemids);
		
		return items;
	}
	
	/**
	 * Appends, in array order, each entry that isEnable accepts or that isCheckType marks as a
	 * visible checkable item, and stops at the first FXUIID_NON. Anything already in items is
	 * kept.
	 */
	public void setEnableMenu(List<FxId> items, FxId[] itemids){
		for (FxId itemid : itemids) {
			if (itemid == FxId.FXUIID_NON) {
				break;
			}
			if (isEnable(itemid)||isCheckType(itemid)) {
				items.add(itemid);
				continue;
			}
		}
		
	}
	
	/**
	 * Also serves as a visibility test for radio-style school items. A true result means the item
	 * is shown with a check mark even when isEnable rejects it, and makeMenu then takes its check
	 * state from isEnable.
	 */
	static boolean isCheckType(FxId itemid)
	{
		boolean bRet = false;
		switch (itemid) {
			case FXUIID_SCHOOL_TEACHERMODE_FREE:
				case FXUIID_SCHOOL_TEACHERMODE_PRESENTER:
				case FXUIID_SCHOOL_TEACHERMODE_LOCK:
					{
						// Teacher modes need both the school teacher flag and the lowest bit of
						// the collaboration role: role 3 passes, role 2 does not.
						ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
						NsCollaboManager collabo = NsCollaboManager.getInstance();
						// 下位ビットが教師ロール
						if( schoolManager.isTeacher() && (collabo.collaboUserRole() & 1) != 0 )
							bRet = true;
						else
							bRet = false;
					}
					break;

				//どんな時でも表示されるもの
				case FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_ONLY:
				case FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_AND_STUDENT:
				case FXUIID_SCHOOL_PERSONAL_MODE_TEACHER_AND_READ_ONLY_STUDENT:
				case FXUIID_SCHOOL_PAGETYPE_NORMAL:
				case FXUIID_SCHOOL_PAGETYPE_PERSONAL_USER:
				case FXUIID_SCHOOL_PAGETYPE_PERSONAL_GROUP:
				case FXUIID_SCHOOL_PAGETYPE_PERSONAL_CLASS:
				bRet = true;
				break;

				//コラボ中のみ表示される
				case FXUIID_SCHOOL_EDITLAYER_COMMON:
					// The shared edit layer is offered only during collaboration; otherwise bRet
					// stays false.
					if (NsCollaboManager.getInstance().isCollabo())
						bRet = true;
					break;
			case FXUIID_SCHOOL_EDITLAYER_EDIT:
				bRet = true;
				break;
			case FXUIID_SCHOOL_EDITLAYER_PERSONAL:
				{

					// On a class page the personal layer follows collaboration state. On other
					// pages it is offered once any of the presenter, featured-personal-mode or
					// personal-mode layer infos exists.
					if(ScSchoolUtils.isCurrentPageForClass()){
						NsCollaboManager collabo = NsCollaboManager.getInstance();
						bRet = collabo.isCollabo(); 
					}else{
						ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
						// 講師個人レイヤー＆個別個人レイヤーどれかがnullでない場合
						if(null != schoolManager.presenterPersonalLayerInfo()
								|| null != schoolManager.featuredPersonalModePersonalLayerInfo()
								|| null != schoolManager.personalModePersonalLayerInfo()){
							bRet = true;
						}
					}
				}
				break;
			case FXUIID_SCHOOL_EDITLAYER_TEACHER_PERSONAL:
				{

					NsCollaboManager collabo = NsCollaboManager.getInstance();
					// The teacher's personal layer is offered only during collaboration, off class
					// pages and outside personal mode.
					if( collabo.isCollabo() ) {
						ScSchoolManager schoolManager = ScSchoolManager.sharedInstance();
						if(!ScSchoolUtils.isCurrentPageForClass()){
							if(!schoolManager.isPersonalMode())
								bRet = true;
						}
					}
				}
				break;

			case FXUIID_SCHOOL_EDITLAYER_PERSONAL_TEMPLATE:
				{
					NsCollaboManager collabo = NsCollaboManager.getInstance();
					// The personal template layer is offered only outside collaboration and on a
					// page meant for a user, a group or a class.
					if (!collabo.isCollabo()) {
						if(ScSchoolUtils.isCurrentPageForUserOrGroupOrClass())
							bRet = true;
					}
				}
				break;
				
			case FXUIID_PAGE_LIST_MODE_PAGE:
				bRet =true;
				break;
			case FXUIID_PAGE_LIST_MODE_JUMP:
			{
				// Jump mode stays hidden unless the MMJJumpEnabled user default is set.
				if(!NtUserDefaults.getInstance().getBoolValue("MMJJumpEnabled", false)){
					bRet = false;
					break;
				}
				bRet =true;
				break;
			}
			default :
				break;
		}
		return bRet;
	}
	
	
	/**
	 * Convenience overload that passes no menu-close listener.
	 */
	public void execFxUi(FxId fxId,View v, Rect r, FxAnchorState s)
	{
		execFxUi(fxId,v,r,s,null);
	}
	/**
	 * Entry point for every bar-button click and menu id. It first leaves jump-setting mode if the
	 * main sheet is in it. The two composite buttons, full-screen and combined undo/redo, get
	 * menus built directly here. Menu ids open a submenu, and any other id runs its mapped command
	 * with the anchor view stored in the context under "AnchorView".
	 */
	public void execFxUi(FxId fxId,View v, Rect r, FxAnchorState s,MenuCloseEventListener listener)
	{
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (instance != null) {
			NtNoteController sheetdelegate = instance.getMainSheet();
			if (sheetdelegate != null) {
				if (sheetdelegate.getCurrentNoteMode() == NoteMode.JUMP_SETTING) {
					NtCommandManager commandManager = instance.getCommandManager();
					commandManager.execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE, null);
				}
			}
		}
		
		if (fxId == FxId.FXUIID_FULLSCREEN_MENU) {
			ArrayList<UiMenuItem> menu = new ArrayList<>();
			menu.add(new UiMenuItem(MenuKind.F_TOOLS));
			// The modes entry is added only when the note-mode command is surely enabled.
			if (instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SET_NOTEMODE))
				menu.add(new UiMenuItem(MenuKind.F_MODES));
			showActionMenu(menu, v, CustomMenuView.MenuDirection.MENU_DOWN, false);
			return;
		}
		if (fxId == FxId.FXUIID_UNDO_REDO_COMB) {
			// Both items share the UNDO_REDO_COMB kind. They are shown with the short overload,
			// which opens downward and hides the soft keyboard.
			ArrayList<UiMenuItem> menu = new ArrayList<>();

			{
				UiMenuItem menuItem = new UiMenuItem();
				menuItem.set_command(NtCommand.CMD_UNDO);
				menuItem.set_captionid(getTitle(FxId.FXUIID_UNDO));
				menuItem.set_kind(MenuKind.UNDO_REDO_COMB);
				menu.add(menuItem);
			}
			{
				UiMenuItem menuItem = new UiMenuItem();
				menuItem.set_command(NtCommand.CMD_REDO);
				menuItem.set_captionid(getTitle(FxId.FXUIID_REDO));
				menuItem.set_kind(MenuKind.UNDO_REDO_COMB);
				menu.add(menuItem);
			}
			showActionMenu(menu, v);
			return;
		}
		
		if (isMenu(fxId)) {
			execMenu(fxId,v,r,s,listener);
		} else {
			// If the current activity has no command manager, the click does nothing.
			NtCommandManager cmdmanager = getCommandManager();
			if (cmdmanager != null) {
				NtCommand command = getCommand(fxId);
				CmContext context = new CmContext();
				context.setExtData("AnchorView",v);
				cmdmanager.execCommand(command, context);
			}
		}
		
	}

	/**
	 * Drops the request while CmTaskManager reports busy, so no menu opens over a running task.
	 * The anchor state picks the direction the menu opens in.
	 */
	void execMenu(FxId fxId, View v, Rect r, FxAnchorState state,MenuCloseEventListener listener)
	{
		if (CmTaskManager.getInstance().isBusy()) {
			return;
		}
		
		ArrayList<UiMenuItem> menu = new ArrayList<>();
		makeMenu(fxId,menu);
		
		CustomMenuView.MenuDirection direction = CustomMenuView.MenuDirection.MENU_DOWN;
		switch (state) {
		case TOP:
			direction = CustomMenuView.MenuDirection.MENU_DOWN;
			break;
		case BOTTOM:
			direction = CustomMenuView.MenuDirection.MENU_UP;
			break;
		case LEFT:
			direction = CustomMenuView.MenuDirection.MENU_RIGHT;
			break;
		}
		showActionMenu(menu, v, direction, true,listener);
		
	}
	
	/**
	 * Recursively turns the filtered ids of fxId into UiMenuItems. FXUIID_NAVI_GROUP and
	 * FXUIID_VERSION_NO become special kinds, the debug entry gets a fixed caption, and history
	 * pulls in the editor's recent-items menu. Any other leaf needs a registered title or a
	 * caption from the switch below, or it is skipped.
	 */
	void makeMenu(FxId fxId,ArrayList<UiMenuItem> menu) 
	{
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		ArrayList<FxId> menuids = getMenus(fxId);
		for (FxId id : menuids) {
			if (isHiddenVoiceMenu(id))
				continue;
			if (isMenu(id)) {
				ArrayList<UiMenuItem> submenu = new ArrayList<>();
				
				if(id == FxId.FXUIID_SCHOOL_GROUPING_STUDENT){
					makeGroupingStudentMenu(submenu);
				} else {
					makeMenu(id,submenu);
				}
				// A submenu left empty would open to nothing, so it is omitted.
				if (submenu.size() > 0) {
					menu.add(new UiMenuItem(submenu, getTitle(id), getImage(id), getImage(id)));
				}
			} else if (id == FxId.FXUIID_NAVI_GROUP) {
				menu.add(new UiMenuItem(MenuKind.TOOLS));
			}
			else if (id == FxId.FXUIID_VERSION_NO) {
				menu.add(new UiMenuItem(MenuKind.VERSION_INFO));
			}
			else{
				
				if(id == FxId.FXUIID_SCHOOL_GROUPING_STUDENT && !instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_GROUPING_STUDENT))
					continue;
				
				if (id == FxId.FXUIID_DEBUG_MENU) {
					UiMenuItem menuItem = new UiMenuItem();
					menuItem.set_command(getCommand(id));
					menuItem.set_caption("デバッグメニュー");
					menuItem.set_NormalIcon_resid(getImage(id));
					menu.add(menuItem);
					continue;
				}
				else if (id == FxId.FXUIID_HISTORY_MENU) {
					// History is added only when an editor exists and it supplies a recent-items
					// list.
					INtEditor editor = NtEditorWindowController.editorDelegate();
					if (editor != null) {
						ArrayList<UiMenuItem> submenu = editor.getMruItemMenu();
						if (submenu != null) {
							menu.add(new UiMenuItem(submenu,getTitle(id),getImage(id),getImage(id)));
						}
					}
				}
				else if (getTitle(id) != 0) {
					UiMenuItem menuItem = new UiMenuItem();
					

						// Checkable items get the HASCHECK kind and a check state derived from
						// isEnable.
						if (isCheckType(id)) {
							menuItem.set_checkState(isEnable(id) ? MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF : MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
							menuItem.set_kind(MenuKind.HASCHECK);
						}
					
					menuItem.set_command(getCommand(id));
					menuItem.set_captionid(getTitle(id));
					menuItem.set_NormalIcon_resid(getImage(id));
					menu.add(menuItem);
				}
				else {
					// Fallback captions for ids without a registered title; ids not listed here
					// produce no item.
					String caption = null;
					switch (id) {
					case FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_USER:
						caption = CmUtils.loadString(R.string.SCHOOL_DISPLAY_ANSWER);
						break;
					case FXUIID_SCHOOL_CONTEXTMENU_USERLIST_START_PERSONAL_MODE_BY_GROUP:
						caption = CmUtils.loadString(R.string.SCHOOL_DISPLAY_ANSWER);
						break;
					}
					if (caption != null) {
						UiMenuItem menuItem = new UiMenuItem();
						if (isCheckType(id)) {
							menuItem.set_checkState(isEnable(id) ? MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF : MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
							menuItem.set_kind(MenuKind.HASCHECK);
						}
						menuItem.set_command(getCommand(id));
						menuItem.set_caption(caption);
						menuItem.set_NormalIcon_resid(getImage(id));
						menu.add(menuItem);
					}
				}
			}
			
		}
	}
	

	/**
	 * For a menu id, returns true when any entry before FXUIID_NON is enabled, checked
	 * recursively; a menu id without an item array falls through to the final true. Leaf ids first
	 * pass through special cases: mirroring, version, debug, history, zoom, share-drive settings,
	 * page list and jump. The general rule then asks the command manager, and the item counts as
	 * enabled when no command manager exists.
	 */
	public boolean isEnable(FxId itemid)
	{
		if (isMenu(itemid)) {
			FxId[] menuIds = getMenuList(itemid);
			if (null != menuIds) {
				for (FxId subitem : menuIds) {
					if (subitem == FxId.FXUIID_NON) {
						break;
					}
					if (isEnable(subitem)) {
						return true;
					}
				}
			return false;
			}
		} else {
			// OFF is offered while a presentation display exists and no presentation is open.
			if (itemid == FxId.FXUIID_MIRRORED_SCREEN_OFF) {
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            	if (_displayManager != null) {
		            	Display[] displays = _displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		            	if (displays.length > 0)
		            		return _presentations.size() == 0;
	            	}
	    		}
	    		return false;
			}
			else if (itemid == FxId.FXUIID_MIRRORED_SCREEN_ON) {
	    		// ON is offered only while presentations opened by handleMirroredScreenOff are
	    		// still open.
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            	if (_displayManager != null) {
		            	Display[] displays = _displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
		            	if (displays.length > 0) {
		                	if (_presentations.size() != 0) {
		                		return true;
		                	}
	            		}
	            	}
	    		}
	    		return false;
			}
			else if (itemid == FxId.FXUIID_VERSION_NO) {
	            return true;
	        }
	        else if(itemid == FxId.FXUIID_DEBUG_MENU){
	        	return false;
	        }
	        else if (itemid == FxId.FXUIID_HISTORY_MENU) {
	        	// History is hidden on tablet-size screens; on phones control reaches the final
	        	// true.
	        	if(CmUtils.isTabletSize(UiCurrentActivityManager.getInstance().getCurrentActivity()))
	        		return false;
	        }
	        else if (itemid == FxId.FXUIID_ZOOM_MENU) {
	                return false;
	        }else if (itemid == FxId.FXUIID_SHAREDRIVE_DISPLAY_SETTINGS) {
	        	return false;
	        }
			else if (itemid == FxId.FXUIID_PAGE_LIST_MODE_JUMP) {
				// Jump mode needs the user default and, in the editor, page mode. Outside the
				// editor it is enabled as soon as the default is set.
				if (!NtUserDefaults.getInstance().getBoolValue("MMJJumpEnabled", false)) {
					return false;
				}

				{
					FragmentActivity activity = _activity.get();
					if( activity instanceof EditorActivity){
						return ((EditorActivity)activity).isPageMode();
					}
				}
			}
			else if (itemid == FxId.FXUIID_PAGE_LIST_MODE_PAGE) {
				{
					FragmentActivity activity = _activity.get();
					if( activity instanceof EditorActivity){
						return !((EditorActivity)activity).isPageMode();
					}
				}
			}
			else if (itemid == FxId.FXUIID_PAGE_JUMP_HEAD
					|| itemid == FxId.FXUIID_PAGE_JUMP_TAIL
					|| itemid == FxId.FXUIID_PAGE_JUMP_SPECIFIED
					) {
				{
					// Jump targets are disabled outside page mode in the editor. After that, when
					// a command manager exists, their command must also be surely enabled.
					FragmentActivity activity = _activity.get();
					if( activity instanceof EditorActivity){
						if( ((EditorActivity)activity).isPageMode() == false)
							return false;
					}
				}

				NtCommand command = getCommand(itemid);
				if (command == null) {
					return false;
				}
				
				{
					NtCommandManager commandManager = getCommandManager();
					if (commandManager != null && ! commandManager.isCommandSurelyEnabled(command)) {
						return false;
					}
				}
			}
			else {
				NtCommand command = getCommand(itemid);
				if (command != null) {
					NtCommandManager commandManager = getCommandManager();
					if (commandManager == null || commandManager.isCommandSurelyEnabled(command)) {
						return true;
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Simple mode applies only to non-teachers who have the AppSimpleViewMode feature; a teacher
	 * never gets it.
	 */
	public static boolean isSimpleUiMode() {
		return !ScSchoolManager.sharedInstance().isTeacher()
                &&
                NtFeatureManager.getInstance().isAvailable(NtFeature.AppSimpleViewMode);
	}


	/**
	 * Builds one checkable item per group for the user selected in the collaboration bar. Each
	 * item carries a GroupingData map with the target groupId, the user and the user's current
	 * oldGroupId, so the grouping command sees both ends of the move. Nothing is added when the
	 * grouping command is not surely enabled, no complete user is selected or the sheet has no
	 * group list.
	 */
	void makeGroupingStudentMenu(ArrayList<UiMenuItem> contextmenu)
	{
		NtEditorWindowController instance = NtEditorWindowController.getInstance();
		if (!instance.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_SCHOOL_GROUPING_STUDENT))
			return;
		
		ScUserListItemData userDic = instance.getCollaboModeBar().getSelectedUserDic();
		String userName = userDic != null ? userDic.userName : null;
		String dcUserId = userDic != null ? userDic.dcUserId : null;
        if ((userDic != null) && (userName != null) && (dcUserId != null)) {
    		List<Map<String, Object>> groupList = null;
            NtNoteController noteDelegate = (NtNoteController) instance.getMainSheet();
            if (noteDelegate.getGroupList() != null) {
                // Works on a copy of the sheet's group list, not on the list itself.
                groupList = new ArrayList<Map<String, Object>>();
                groupList.addAll(noteDelegate.getGroupList());
            }
            // The current group is looked up before the null check, so getBelongGroupId receives
            // null when the sheet has no groups.
            String oldGroupId = ScSchoolCommand.getBelongGroupId(dcUserId, groupList);
            if (groupList == null) {
                return;
            }
            for (Map<String,Object> group : groupList) {
                String groupId = (String)NsCollaboUtils.GetValue(group, "group-id");
                String groupName;
                // A missing or empty group-id is the "no group" bucket and gets a localized label.
                // The TEACHER group is never offered.
                if (groupId == null || groupId.equals("")) {
                    groupName = CmUtils.loadString(R.string.School_ManageParticipantsDlg_Label_NoGroup);
                } else {
                    if(groupId.equals("TEACHER")) {
                        continue;
                    }
    	            groupName = (String)NsCollaboUtils.GetValue(group, "group-name");
                }

                // Null ids compare as equal, so a user in no group (oldGroupId null) matches a
                // group entry whose id is null. An empty-string group-id matches only an empty
                // oldGroupId.
                boolean isOldGroup = (groupId == null) ? (oldGroupId == null) : groupId.equals(oldGroupId);
                UiMenuItem menuItem = new UiMenuItem();
                menuItem.set_checkState(isOldGroup ? MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_OFF : MMJUIMenuCheckState.MMJUI_MENU_CHECKSTATE_ON);
                menuItem.set_kind(MenuKind.HASCHECK);
                menuItem.set_command(getCommand(FxId.FXUIID_SCHOOL_GROUPING_STUDENT));
                menuItem.set_caption(groupName);
                CmContext options = new CmContext();
                Map<String,Object> data = new HashMap<String, Object>();
                data.put("groupId",groupId);
                data.put("userDic",userDic);
                data.put("oldGroupId",oldGroupId);
                options.setExtData ("GroupingData",data);
                menuItem.set_options(options);
                contextmenu.add(menuItem);
            }
        }
	}
	
	/**
	 * Always returns false, so the voice-menu checks in makeMenu and makeContextMenu skip nothing.
	 */
	public static boolean isHiddenVoiceMenu(FxId itemid)
	{
		return false;
	}
	
	/**
	 * Opens downward, hides the soft keyboard and passes no close listener.
	 */
	private void showActionMenu(ArrayList<UiMenuItem>menu, View anchorView){
		showActionMenu(menu,anchorView,null);
	}
	
	private void showActionMenu(ArrayList<UiMenuItem>menu, View anchorView,MenuCloseEventListener listener){
		showActionMenu(menu, anchorView, CustomMenuView.MenuDirection.MENU_DOWN, true,listener);
	}
	
	
	public void showActionMenu(ArrayList<UiMenuItem>menu, View anchorView,CustomMenuView.MenuDirection direction,boolean isHideSoftInput){
		showActionMenu(menu, anchorView, direction,isHideSoftInput,null);
	}
	
	/**
	 * Does nothing once the activity is gone, and in the editor may hide the soft keyboard first.
	 * The anchor's bounds are converted by CmUtils.transformRect and widened by its layout margins
	 * so that the menu clears the margin area. For example, a 40×40 button with 4 px margins on
	 * every side gives a 48×48 rectangle. A selected item runs its target NtCommand with its
	 * options as a CmContext; any other target is ignored.
	 */
	public void showActionMenu(ArrayList<UiMenuItem>menu, View anchorView,CustomMenuView.MenuDirection direction,boolean isHideSoftInput,final MenuCloseEventListener listener){
		FragmentActivity activity = _activity.get();
		if(activity == null){
			return;
		}
		
		if (activity instanceof EditorActivity && isHideSoftInput) {
			((EditorActivity) activity).hideSoftImput();
		}

		// Needs a CustomMenuView in the activity's layout.
		View customMenuViewView = (View)activity.findViewById(R.id.CustomMenuView);
		
		CustomMenuView menuView = (CustomMenuView)customMenuViewView; 
		
		Rect anchorRect = CmUtils.transformRect(new Rect(0,0,anchorView.getWidth(),anchorView.getHeight()),anchorView,null);
		
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(0,0);
		ViewGroup.LayoutParams params = anchorView.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams)
			margin = (ViewGroup.MarginLayoutParams)params;
		
		anchorRect.left -= margin.leftMargin;
		anchorRect.top -= margin.topMargin;
		anchorRect.right += margin.rightMargin;
		anchorRect.bottom += margin.bottomMargin;
		
		menuView.ShowActionMenu(menu, new MenuEventListener(){

			@Override
			public void onSelect(View view, Object target, Object options) {
				if (target instanceof NtCommand) {
					NtCommandManager cmdmanager = getCommandManager();
					if (cmdmanager != null) {
						cmdmanager.execCommand((NtCommand)target, (CmContext)options);
					}
				}
			}
			
		}, listener, anchorView, anchorRect,direction);
	}
	
	/**
	 * The editor uses the shared window controller's command manager, while the cabinet and
	 * share-view activities supply their own. Any other activity, or one already collected, yields
	 * null.
	 */
	private NtCommandManager getCommandManager()
	{
		FragmentActivity activity = _activity.get();
		if (activity instanceof EditorActivity) {
			NtEditorWindowController instance = NtEditorWindowController.getInstance();
			if (instance!=null) {
				return instance.getCommandManager();
			}
		} else if (activity instanceof MainActivity) {
			return ((MainActivity)activity).getCommandManager();
		} else if (activity instanceof ShareViewActivity){
			return ((ShareViewActivity)activity).getCommandManager();
		}
		return null;
	}
	
	/**
	 * Depth-first search for the first item whose command equals the command of itemid. An item
	 * that has a submenu list is searched inside and is not matched itself. An item flagged as
	 * having a submenu but holding a null list is matched on its own command instead.
	 */
	static UiMenuItem findMenu(ArrayList<UiMenuItem> menu, FxId itemid)
	{
		NtCommand command = getCommand(itemid);

		for (UiMenuItem menuitem : menu) {
			if (menuitem.is_haveSubMenu()) {
				ArrayList<UiMenuItem> submenu = menuitem.get_menus();
				if (submenu != null) {
					UiMenuItem menu2 = findMenu(submenu,itemid);
					if (menu2 != null) {
						return menu2;
					}
					
				} else {
					if (menuitem.get_command() == command) {
						return menuitem;
					}
				}
			} else {
				if (menuitem.get_command() == command) {
					return menuitem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a context menu from items already present in menu, not from new ones. Leaf ids are
	 * found by command with findMenu and reused, and ids that are not found are dropped; submenus
	 * left empty are omitted. A submenu ending up with exactly one item is inserted at the front.
	 * The voice, sound-unit and flip-unit menus are the exception and are appended at the end.
	 */
	public static void makeContextMenu(ArrayList<UiMenuItem> contextmenu,FxId ctxFxid,ArrayList<UiMenuItem> menu) 
	{
		FxId[] menuids = getMenuList(ctxFxid);
		for (FxId itemid : menuids) {
			if (itemid == FxId.FXUIID_NON) {
				break;
			}
			if (isHiddenVoiceMenu(itemid))
				continue;
			if (isMenu(itemid)) {
				ArrayList<UiMenuItem> submenu = new ArrayList<>();
				makeContextMenu(submenu,itemid,menu);
				if (submenu.size() > 0) {
					int id = getImage(itemid);
					UiMenuItem contextmenuitem = new UiMenuItem(submenu, getTitle(itemid), id, id);
					// voiceコマンド、モード設定はコマンドが１個であってもサブメニューにする
					if(submenu.size() == 1
							&& itemid != FxId.FXUIID_TEXT_CTX_VOICE_MENU
							&& itemid != FxId.FXUIID_SOUND_UNIT_MENU
							&& itemid != FxId.FXUIID_FLIP_UNIT_MENU
							&& itemid != FxId.FXUIID_VOICE_MENU
							)
						contextmenu.add(0,contextmenuitem);
					else
						contextmenu.add(contextmenuitem);
				}
			} else {
				UiMenuItem contextmenuitem = findMenu(menu, itemid);
				if (contextmenuitem != null) {
					contextmenu.add(contextmenuitem);
				}
			}
		}
	}
	
	/**
	 * Only teachers see hint help, and the controller is created lazily with a weak reference back
	 * to this manager. countAndCheck both counts the trigger and decides whether to show help.
	 * Help for all groups shows at once unless it is already visible; any single group shows after
	 * a delay posted on the task manager's handler.
	 */
	public void launchHelp(FxHelpId id) {
		ScSchoolManager manager = ScSchoolManager.sharedInstance();
		if (!manager.isTeacher()) {
			return;
		}
		if (m_helpController == null) {
			WeakReference<FxManager> ref = new WeakReference<>(this);
			m_helpController = new HelpController(ref);
		}
		final FxHelpId tmp = countAndCheck(id);
		if (tmp == FxHelpId.MMJFX_HELP_GROUP_NON) {
			return;
		}
		if (tmp == FxHelpId.MMJFX_HELP_GROUP_ALL) {
			if (!m_helpController.isShown()) {
				updateHelp(tmp);
			}
		}
		else {
			// Delay in milliseconds before a single group's help appears.
			int delay = 3000;
			CmTaskManager.getInstance().getHandler().postDelayed(
					new Runnable() {
						public void run() {
							updateHelp(tmp);
						}
					},
					delay);
		}
	}
	
	void updateHelp(FxHelpId id) {
		m_helpController.showHelp(id);
	}

	/**
	 * Reads the group's stored counter, stores it plus one, and decides on the value read before
	 * the increment. For MMJFX_HELP_GROUP_CABINET_BACK, the first call reads 0 and returns NON,
	 * the second reads 1 and shows the help, and the third reads 2 and returns NON again.
	 * SHARE_NEW and SHAREVIEW_GUIDE show on the first two calls (counts 0 and 1), the other keyed
	 * groups only on the first. Every call increments the counter, whether help is shown or not.
	 */
	FxHelpId countAndCheck(FxHelpId fxId) {
		// MMJFX_HELP_GROUP_ALL is never counted and is always returned as is.
		if (fxId == FxHelpId.MMJFX_HELP_GROUP_ALL) {
			return fxId;
		}
		int count = 0;
		String key = helpKey(fxId);
		if (key != null) {
			NtUserDefaults userDefaults = NtUserDefaults.getInstance();
			final String HELP_CAUSE_COUNT_KEY = "MMJNtHelpCauseCount";
			// All counters live in one map under a single user-defaults key; a missing map starts
			// out empty.
			Map<String,Integer> helpCauseCount = (Map<String,Integer>)userDefaults.getMapValue(HELP_CAUSE_COUNT_KEY);
			if (helpCauseCount == null) {
				helpCauseCount = new HashMap<String, Integer>();
			}
			Integer num = (Integer)helpCauseCount.get(key);
			count = (num != null) ? num.intValue() : 0;
			helpCauseCount.put(key, count + 1);
			userDefaults.setValue(HELP_CAUSE_COUNT_KEY, helpCauseCount);
		}
		FxHelpId ret = FxHelpId.MMJFX_HELP_GROUP_NON;
		switch (fxId) {
		case MMJFX_HELP_GROUP_BASE:
		case MMJFX_HELP_GROUP_VIEW:
		case MMJFX_HELP_GROUP_PEN:
		case MMJFX_HELP_GROUP_CABINET_BASE:
		case MMJFX_HELP_GROUP_ALL:
		case MMJFX_HELP_GROUP_SHARE:
			// 0回目ならヘルプ実行
			if (count == 0) {
				ret = fxId;
			}
			break;
		case MMJFX_HELP_GROUP_SHARE_NEW:
			// 1回か2回ならヘルプ実行
			if (count <= 1) {	// 1回か2回
				ret = fxId;
			}
			break;
		case MMJFX_HELP_GROUP_CABINET_BACK:
			// 1回目ならヘルプ実行
			if (count == 1) { // 1回
				ret = fxId;
			}
			break;
		case MMJFX_HELP_GROUP_SHAREVIEW_GUIDE:
			// 1回か2回ならヘルプ実行
			if (count <= 1) {	// 1回か2回
				ret = fxId;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Returns the counter key for each group. NON, ALL and any unlisted value get null, which
	 * leaves their count at 0.
	 */
	static String helpKey(FxHelpId fxId) {
		String key = null;
		switch (fxId) {
		case MMJFX_HELP_GROUP_BASE:
			key = "base";
			break;
		case MMJFX_HELP_GROUP_VIEW:
			key = "view";
			break;
		case MMJFX_HELP_GROUP_PEN:
			key = "pen";
			break;
		case MMJFX_HELP_GROUP_CABINET_BASE:
			key = "cabinet";
			break;
		case MMJFX_HELP_GROUP_SHARE:
			key = "shareBar";
			break;
		case MMJFX_HELP_GROUP_SHARE_NEW:
			key = "share";
			break;
		case MMJFX_HELP_GROUP_CABINET_BACK:
			key = "cabinetBack";
			break;
		case MMJFX_HELP_GROUP_SHAREVIEW_GUIDE:
			key = "shareViewGuide";
			break;
		default:
			break;
		}
		return key;
	}
	
	/**
	 * Removes any earlier items with the same id before adding, so each id appears once after this
	 * call.
	 */
	public void putHelpItem (FxId itemId, View uiPartView, Rect anchorRect, FxAnchorState anchorState)
	{
		FxItem item = new FxItem();
		item.fxid = itemId;
		item.uiPartView = uiPartView;
		item.anchorState = anchorState;
		item.anchorRect = anchorRect;
		
		for(Iterator<FxItem> it = m_uiPartList.iterator() ; it.hasNext() ;){
			FxItem itr = it.next();
			if(itr.fxid == itemId)
				it.remove();
		}
		
		m_uiPartList.add(item);
	}
	
	/**
	 * Appends without removing earlier items for the same id. Repeated calls leave duplicates, and
	 * updateEnable and the notify methods visit each of them.
	 */
	public void setHelpItem (FxId itemId, View uiPartView, Rect anchorRect, FxAnchorState anchorState)
	{
		FxItem item = new FxItem();
		item.fxid = itemId;
		item.uiPartView = uiPartView;
		item.anchorState = anchorState;
		item.anchorRect = anchorRect;
		m_uiPartList.add(item);
	}
	
	/**
	 * Opens the manual page in a viewer activity: with a non-empty manual_hinthelp base D and page
	 * "pen", the URI is D?page=pen. A null page, an empty base or a gone activity does nothing. In
	 * the offline state it shows the manual's offline message instead.
	 */
	public void showSupportWeb(String page)
	{
		if (page == null) {
			return;
		}
		int state = NtSysInfoManager.GetState();
		// 3: オフライン
		if (state != 3) {
			String domain = NtSysInfoManager.GetStringData("manual_hinthelp");
			if (domain != null && (domain.length() > 0)) {
				String s = String.format("%s?page=%s", domain, page);
				Uri uri = Uri.parse(s);
	            Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            FragmentActivity activity = _activity.get();
	            if (activity != null) {
	            	activity.startActivity(it);
	            }
			}
		} else {
			NtAnytimeNotifyButton.showOfflineMsg(CmUtils.getApplicationContext(),R.string.Menu_Manual);
		}
	}
	
	/**
	 * Moves r in place and keeps its size: (10,20,50,60) moved to (0,0) becomes (0,0,40,40).
	 */
	public static void MoveRect(Rect r, int x, int y)
	{
		int w = r.width();
		int h = r.height();
		r.left = x;
		r.top = y;
		r.right = r.left + w;
		r.bottom = r.top + h;
	}
	
	/**
	 * Appends the right-hand bar buttons to layButtons and records them in _barRightBtns, choosing
	 * the layout by screen size, teacher role and simple UI mode. The main menu becomes a
	 * notify-aware button 44 dp wide, and the undo/redo pair becomes a FxUndoRedoButton. The rest
	 * are plain buttons styled through EditorActivityModeBarController. Every button except the
	 * undo/redo one is registered for help and sends its clicks to onClick.
	 */
	public void makeNaviBarRightBtns (LinearLayout layButtons)
	{
		FragmentActivity activity = _activity.get();
		// 40 dp converted to pixels. It is used as the height of every button and as the width of
		// every button except the main menu.
		int imageSizeId = (int)CmUtils.dipToPx(40);
		
		FxId[] idArray;
		// タブレット
		if ( CmUtils.isTabletSize(activity))
		{
			if(ScSchoolManager.sharedInstance().isTeacher())	// 教師
				idArray = navibar_btn_right_teacher;
			else if(FxManager.isSimpleUiMode())
				idArray = navibar_btn_right_simple;
			else {	// 生徒
				idArray = navibar_btn_right_student;
			}
		}
		else {
			if(ScSchoolManager.sharedInstance().isTeacher())	// 教師
				idArray = navibar_btn_right_teacher_phone;
			else if(FxManager.isSimpleUiMode())
				idArray = navibar_btn_right_simple_phone;
			else		// 生徒
				idArray = navibar_btn_right_student_phone;
		}
		
		// The share state picks the share styling and controls whether the collaboration button is
		// visible.
		boolean bShare = NsCollaboManager.isShare();
		
		for (FxId id : idArray) {
			// The voice button is skipped when the AppUnavailableVoice feature is on.
			if ( id == FxId.FXUIID_VC_NAVIGATION &&
				 NtFeatureManager.getInstance().isAvailable(NtFeature.AppUnavailableVoice)) {

				continue;
			}
			int imageId = getImage(id);
			if (id == FxId.FXUIID_MAIN_MENU) {
				NtAnytimeNotifyButton btn = new NtAnytimeNotifyButton(activity);
				btn.setBackgroundResource(imageId);
				btn.setTag(id);
				btn.setOnClickListener(this);
				
    			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)CmUtils.dipToPx(44), imageSizeId);

    			layButtons.addView((View)btn, param);

				_barRightBtns.add(btn);
				btn.updateBtnImage();

				setHelpItem(FxId.FXUIID_MAIN_MENU, btn, new Rect(), FxAnchorState.TOP);

			} else if (id == FxId.FXUIID_UNDO_REDO_COMB) {
				FxUndoRedoButton btn = new FxUndoRedoButton(activity, this);
				btn.setTag(id);
				btn.setSize(imageSizeId,imageSizeId);
				btn.setButtonImage(imageId, imageSizeId, imageSizeId, bShare);
				layButtons.addView((View)btn, new LinearLayout.LayoutParams(imageSizeId, imageSizeId));
				_barRightBtns.add(btn);
			} else {
				Button btn = new Button(activity);
				btn.setWidth(imageSizeId);
				btn.setHeight(imageSizeId);
				btn.setBackgroundResource(imageId);
				btn.setTag(id);
				btn.setOnClickListener(this);
    			EditorActivityModeBarController.setEtc(btn, imageId, imageSizeId, imageSizeId, bShare, true);
    			layButtons.addView((View)btn, new LinearLayout.LayoutParams(imageSizeId, imageSizeId));
				_barRightBtns.add(btn);

				setHelpItem(id, btn, new Rect(), FxAnchorState.TOP);
			
				// The collaboration button is hidden for non-teachers outside a shared note.
				if(id == FxId.FXUIID_COLLABO_MENU && id == FxId.FXUIID_COLLABO_MENU){
					boolean bVisible = true;
					// 教師でなく共有でもなければCollaboメニューを隠す
					if(!ScSchoolManager.sharedInstance().isTeacher() && !bShare)
						bVisible = false;
					btn.setVisibility(bVisible?View.VISIBLE:View.GONE);
				}
			}
		}
	}
	
	
	/**
	 * Refreshes the enabled state on the UI thread for each registered view whose tag is an FxId,
	 * dimming disabled ones to half alpha. Views registered without a tag are left unchanged.
	 */
	public void updateEnable(){
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){

			@Override
			public void run() {
				
				for( FxItem item : m_uiPartList ){
					
					View v = item.uiPartView;
					FxId fxid = (FxId)v.getTag();
					if(fxid != null){
						boolean enable = isEnable(fxid);
						v.setEnabled( enable );
						v.setAlpha(enable ? (float)1.0:(float)0.5);
					}
					
				}
				
			}
			
		});
		
	}
	
	/**
	 * Restyles each bar button for the new share state.
	 */
	public void updateNaviBarRightBtns (boolean isShare)
	{

			for (View view : _barRightBtns) {
				updateViewImage(view, isShare);
			}
	}

	/**
	 * The undo/redo button is redrawn at 40 dp, and the main menu refreshes its own notify image.
	 * Other buttons are restyled at their laid-out size, and are skipped while their width or
	 * height is still 0.
	 */
	void updateViewImage (View view, boolean isShare)
	{
		FxId id = (FxId)view.getTag();
		int imageId = getImage(id);
		if (view instanceof FxUndoRedoButton) {
			int imageSizeId = (int)CmUtils.dipToPx(40);
			((FxUndoRedoButton)view).setButtonImage(imageId,imageSizeId,imageSizeId,isShare);
		} else if (id == FxId.FXUIID_MAIN_MENU) {
			((NtAnytimeNotifyButton) view).updateBtnImage();
		} else {
			
			int width = view.getWidth();
			int height = view.getHeight();
			if(width != 0 && height != 0)
				EditorActivityModeBarController.setEtc(view, imageId, width, height, isShare, true);
			if(id == FxId.FXUIID_COLLABO_MENU && id == FxId.FXUIID_COLLABO_MENU){
				boolean bVisible = true;
				// 教師でなく共有でもなければCollaboメニューを隠す
				if(!ScSchoolManager.sharedInstance().isTeacher() && !isShare)
					bVisible = false;
				view.setVisibility(bVisible?View.VISIBLE:View.GONE);
			}
			

		}
		
	}

	/**
	 * Starts an asynchronous notify-state update for the main-menu button.
	 */
	public void updateNotify()
	{
		for (View barBtn : _barRightBtns) {
			FxId id = (FxId)barBtn.getTag();
			if (id == FxId.FXUIID_MAIN_MENU) {
				if (barBtn instanceof NtAnytimeNotifyButton) {
					NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)barBtn);
				}
			}
		}
	}
	
	/**
	 * True when at least one cabinet add item passes the filter.
	 */
	public boolean isEnabledCabinetAddMenu(){
		return !getMenus(FxId.FXUIID_CABINET_ADD_MENU).isEmpty();
	}

	
	/**
	 * Passes a command's enabled state on to the bar. The undo/redo button decides for itself, and
	 * other bar buttons change only when their FxId maps to the command, dimming to half alpha
	 * when disabled. Registered full-screen items react only to CMD_SET_NOTEMODE.
	 */
	public void notifyEnableCommand(NtCommand command, boolean enabled)
	{
		for (View view : _barRightBtns) {
			if (view instanceof FxUndoRedoButton) {
				((FxUndoRedoButton)view).notifyEnableCommand(command, enabled);
			} else {
				FxId btnFxId = (FxId)view.getTag();
				if (getCommand(btnFxId) == command) {
					view.setEnabled(enabled);
					view.setAlpha(enabled?(float)1.0:(float)0.5);
				}
			}
		}
		for (FxItem _uiPartList : m_uiPartList) {
			// Views registered under FXUIID_FULLSCREEN_MENU must be ShowBarButton instances for
			// this cast to succeed.
			if(_uiPartList.fxid == FxId.FXUIID_FULLSCREEN_MENU){
				if(command == NtCommand.CMD_SET_NOTEMODE)
					((ShowBarButton) _uiPartList.uiPartView).notifyEnableCommand(command, enabled);
			}
		}
	}
	
	/**
	 * Forwards note-mode and pen selections to full-screen items and refreshes registered
	 * voice-navigation views.
	 */
	public void notifySelectCommand(NtCommand command,int style){
		for (FxItem _uiPartList : m_uiPartList) {
			if(_uiPartList.fxid == FxId.FXUIID_FULLSCREEN_MENU){
				if(command == NtCommand.CMD_SET_NOTEMODE || command == NtCommand.CMD_SELECTPEN || command == NtCommand.CMD_PEN_SETTINGS_CHANGED)
					((ShowBarButton)_uiPartList.uiPartView).notifySelectCommand(command, style);
			}
			// ナビゲーションのアイコン切り替え
			else if (_uiPartList.fxid == FxId.FXUIID_VC_NAVIGATION){
				updateVcNavigationImage(_uiPartList.uiPartView, command);
			}
		}
	}
	
	/**
	 * Only the navigation and recording-start commands change the voice icon.
	 */
	void updateVcNavigationImage(View v, NtCommand command){
		switch(command){
		case CMD_VC_NAVIGATION:
		case CMD_VC_START_RECORDING:
			updateViewImage(v, NsCollaboManager.isShare());
			break;
		default:
			break;
		}
	}

	/**
	 * In the editor, clicks are ignored until the note is prepared. The FxId in the view's tag
	 * drives execFxUi with a top anchor and no rectangle.
	 */
	public void onClick(View v) {
		if ((FragmentActivity)_activity.get() instanceof EditorActivity) {
			NtEditorWindowController instance = NtEditorWindowController.getInstance();
			if (!instance.isNotePrepared()) {
				return;
			}
		}
		FxId id = (FxId)v.getTag();
		execFxUi(id, v, null, FxAnchorState.TOP);
	}

	/**
	 * Uses the voice button as the anchor when there is one, then the main-menu button, and
	 * otherwise returns null.
	 */
	public View getVoiceAnchor() {
		for (View view : _barRightBtns) {
			FxId id = (FxId)view.getTag();
			if (id == FxId.FXUIID_VC_NAVIGATION) {
				return view;
			}
		}
		for (View view : _barRightBtns) {
			FxId id = (FxId)view.getTag();
			if (id == FxId.FXUIID_MAIN_MENU) {
				return view;
			}
		}

		return null;
	}

	/**
	 * Returns the first bar button tagged with itemId, or null.
	 */
	public View getView(FxManagerDef.FxId itemId) {
		for (View view : _barRightBtns) {
			FxId id = (FxId)view.getTag();
			if (id == itemId) {
				return view;
			}
		}
		return null;
	}


	/**
	 * Returns null until a help controller exists.
	 */
	public int[]  getHintHelpVisibleList(){
		if(m_helpController == null) {
			return null;
		}
		return m_helpController.getVisibleList();
	}

	/**
	 * Creates the controller if needed, so a saved list can be restored before any help has been
	 * launched.
	 */
	public void restoreHintHelpVisibleList(int[] list) {
		if (m_helpController == null) {
			WeakReference<FxManager> ref = new WeakReference<>(this);
			m_helpController = new HelpController(ref);
		}
		m_helpController.restoreVisibleList(list);
	}

	public void updateHintHelp() {
		if(m_helpController != null)
			m_helpController.update();
	}


	/**
	 * Hides and forgets every presentation opened by handleMirroredScreenOff, after which isEnable
	 * offers OFF again while presentation displays exist.
	 */
	public void handleMirroredScreenOn() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (_displayManager != null) {
				for (Presentation presentation : _presentations) {
					presentation.hide();
				}
				_presentations.clear();
			}
		}
		
	}
	
	/**
	 * Covers each presentation display other than the default one with a BlackPresentation and
	 * keeps it in _presentations. It does not check presentations already open, so each call adds
	 * one more per display. The OFF menu item is offered only while none is open.
	 */
	public void handleMirroredScreenOff() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (_displayManager == null)
				return;
			Display[] displays = _displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
	        if (displays.length > 0) {
		        FragmentActivity activity = (FragmentActivity)_activity.get();
				// The default display is excluded, so the activity's own screen is never covered.
				Display defaultDisplay = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        List<Display> targetDisplays = new ArrayList<>();
		        for (Display noMirroredDisplay : displays) {
		        	if (noMirroredDisplay.getDisplayId() != defaultDisplay.getDisplayId()) {
		        		targetDisplays.add(noMirroredDisplay);
		                Presentation presentation = new BlackPresentation(activity, noMirroredDisplay);
		                presentation.show();
		                _presentations.add(presentation);
		        	}
		        }
			}
		}
	}
	
	/**
	 * Presentation that shows the external_display layout on its display. As an inner class, it
	 * holds a reference to this FxManager.
	 */
	class BlackPresentation extends Presentation {
        public BlackPresentation(Context context, Display display) {
            super(context, display);
        }
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.external_display);
        }
	}
}
