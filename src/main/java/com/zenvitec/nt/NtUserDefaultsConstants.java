/*
 * Collects settings defaults and settings key strings as constants with no run-time state.
 * DefValues gives a setting's starting value, and Keys gives the string that names that setting.
 * Matching entries share a field name, as COMMAND_BUTTONS does in both, or add a DEFAULT_ prefix,
 * as DEFAULT_COLLABO_SLEEP_MODE does for KEY_COLLABO_SLEEP_MODE. Two arrays at the end pick keys
 * by their Keys field: one marks keys that are not restored, and the other marks keys that survive
 * a clear. Primitive and String constants here are inlined into calling classes at compile time,
 * so a changed value only reaches classes that are recompiled.
 */
package com.zenvitec.nt;

import android.graphics.Color;

/**
 * <PRE>
 * NtUserDefaults의 리소스들을 위한 상수들이 정의
 * </PRE>
 */

public class NtUserDefaultsConstants {

	/**
	 * Default values, typed as int, float or boolean. Each type matches the kind of setting its
	 * twin key in Keys names, so changing a field's type also changes the literal type that
	 * callers inline.
	 */
	public static class DefValues{
		
		/// AOSAGI 프로젝트 버전
		public static final int AOSAGI_VERSION = 4;
		
		/**
		 * OWL_VERSION (6) is one above PREOWL_VERSION (5), and it equals CURRENT_VERSION below.
		 */
		public static final int OWL_VERSION = 6;
		public static final int PREOWL_VERSION = 5;
		
		/// AOSAGI 설치 직후 처음 실행했을 때 뜨는 가이드 버전
		public static final int CURRENT_STARTGUIDE_VERSION = 6;
		// 노트캐비넷 후리소스 설치 버전
		public static final int CURRENT_DM_VERSION = 4;
		// 번들 라이브러리 배경 이미지 후리소스 설치 버전
		public static final int CURRENT_LIBRARY_BGIMAGE_VERSION = 6;
		/**
		 * Counterpart of Keys.LIBRARY_ITEM_VERSION. That key is listed in
		 * USER_DEFAULT_KEYS_MUST_NOT_CLEAR, so the version value it names survives a settings
		 * clear.
		 */
		public static final int CURRENT_LIBRARY_ITEM_VERSION = 4;
		/**
		 * Counterpart of Keys.LIBRARY_SHEET_TEMPLATE_VERSION, whose stored string is
		 * "LibraryTemplateVersion" rather than one built from the field name.
		 */
		public static final int CURRENT_LIBRARY_SHEET_TEMPLATE_VERSION = 4;
		/**
		 * Has the same value, 6, as OWL_VERSION, so code that compares against either one gets the
		 * same result until one of them is changed.
		 */
		public static final int CURRENT_VERSION = 6;

		/**
		 * An int rather than a boolean, although ONETAPSCROLLER below is a boolean. The matching
		 * key is Keys.COMMAND_BUTTONS.
		 */
		public final static int COMMAND_BUTTONS = 1;  // 떠다니는 커맨드 버튼 표시 숨김 설정
		public final static int PAINT_RESPONSE = 0; // QuickDrawing 형태 RawDrawing 옵션. 0 - Recognize, 1 - Quick, 2 - Normal 
		public final static boolean PAN_BY_FINGER = false;    //손가락으로 화면 스크롤 가능
		public final static boolean ONETAPSCROLLER = true;   //원터치 스크롤 표시 숨김 설정
		/**
		 * A float default, so 0.1f stays fractional. It pairs with
		 * Keys.ONETAPSCROLLER_DISPLAYDELAY, while the boolean ONETAPSCROLLER pairs with
		 * Keys.ONETAPSCROLLER.
		 */
		public final static float ONETAPSCROLLER_DISPLAYDELAY = 0.1f; //원탭 스크롤러 딜레이 값을 정한다.
		public final static int ONETAPSCROLLER_LOCATION = 0; 	//원터치 스크롤러 위치 설정
		/**
		 * Pairs with Keys.HISTORY_BAR_SHOW, whose stored string is "MMJNtHistoryBarShow".
		 */
		public final static boolean HISTORY_BAR_SHOW = false;

		/**
		 * Index default paired with Keys.RUBBERBANDKIND_INDEX. The next boolean pairs with
		 * Keys.BARHOVER_PALLET_OPEN.
		 */
		public final static int RUBBERBANDKIND_INDEX = 0;    //트리밍 범위
		public final static boolean BARHOVER_PALLET_OPEN = true;

		/**
		 * The int position and the boolean state below are separate settings with their own keys,
		 * Keys.DUNGEON_MAP_POS and Keys.DUNGEON_MAP_STATE.
		 */
		public final static int DUNGEON_MAP_POS = 0;	// 던전맵 위치와 표시 설정
		public final static boolean DUNGEON_MAP_STATE = true;

		/**
		 * The int literal 10 is widened to 10.0f. The matching key is Keys.LASERPOINTER_THICKNESS.
		 */
		public final static float LASERPOINTER_THICKNESS = 10;    //레이저 포인터 두께
		/**
		 * Color.argb packs alpha 255, red 251, green 0 and blue 0 into one int, 0xFFFB0000, which
		 * is negative because the alpha byte sets the sign bit. Because it is a method call and
		 * not a constant expression, the value is computed when DefValues is initialized and is
		 * not inlined into callers.
		 */
		public final static int LASERPOINTER_COLOR = Color.argb(255, 251, 0, 0);

		public final static boolean HIDE_WAIT_INDICATOR = false;	// Screen View에서 대기창 표시를 숨기는 설정의 기본값
		/**
		 * Default for Keys.KEY_SHAPE_PEN_MODE, whose stored string is "forSchoolShapePenMode". The
		 * field names differ even though both describe the same setting.
		 */
		public final static boolean DEFAULT_SHAPE_PEN_MODE = false;

		/**
		 * These two booleans pair with Keys.SAVE_CAMERAROLL and Keys.GENERATE_HD_IMAGE.
		 */
		public final static boolean SAVE_CAMERAROLL = true;
		public final static boolean GENERATE_HD_IMAGE = true;

		/**
		 * The cast turns the int literal into 11025.0f. It pairs with
		 * Keys.VC_RECORDING_SAMPLING_RATE.
		 */
		public final static float DEFAULT_VC_RECORDING_SAMPLING_RATE = (float)11025;
		/**
		 * Becomes 2.0f. Default for Keys.VC_RECORDING_INPUT_GAIN.
		 */
		public final static float DEFAULT_VC_RECORDING_INPUT_GAIN = (float)2;
		
		/**
		 * Pairs with Keys.DRAW_LONGPRESS_JUDGE. The time below, 0.5f, pairs with
		 * Keys.DRAW_LONGPRESS_TIME.
		 */
		public final static boolean DRAW_LONGPRESS_JUDGE = true;
		public final static float DRAW_LONGPRESS_TIME = (float)0.5;
		// Collabo 세부설정 관련.
		public final static boolean DEFAULT_COLLABO_DISP_LOGIN_MESSAGE = true;
		/**
		 * Each DEFAULT_COLLABO_ default from here down to DEFAULT_COLLABO_SLEEP_MODE pairs with
		 * the Keys field whose name has KEY_ in place of DEFAULT_.
		 */
		public final static boolean DEFAULT_COLLABO_DISP_MEMBER_INOUT = false;
		public final static boolean DEFAULT_COLLABO_DISP_PRIVATEMODE_TYPE = true;
		public final static boolean DEFAULT_COLLABO_GUIDANCE_BAR_CLOSE = false;
		public final static boolean DEFAULT_COLLABO_OPEN_IN_PRIVATEMODE = false;
		/**
		 * The only int among the Collabo defaults. It pairs with
		 * Keys.KEY_COLLABO_LOG_MODE_INTERVAL.
		 */
		public final static int DEFAULT_COLLABO_LOG_MODE_INTERVAL = 2;
		public final static boolean DEFAULT_COLLABO_SLEEP_MODE = true;		
		
		// Collabo 프록시 설정 기본값
		public static final boolean COLLABO_PROXY_SETTING_USE_PROXY = false;
		/**
		 * Port 0 pairs with Keys.COLLABO_PROXY_SETTING_PORT. The host, user name and password keys
		 * have no default here.
		 */
		public static final int COLLABO_PROXY_SETTING_PORT = 0;
		public static final boolean COLLABO_PROXY_SETTING_REQUIRE_AUTH = false;
		
		// school 관련 키
		public static final boolean DEFAULT_SCHOOL_SCORELIST_AUTORELOAD = true;		// 평가보기에서 실시간 성적 조회에 관한 자동 리로드 설정 UserDefaults
		
		// 선생님 페이지 선택시 초기 표시 화면(overview, monitoring) 설정 UserDefaults
		public final static int DEFAULT_SCHOOL_DEFAULT_SCHOOL_PAGE_TYPE = 1;
		
		// 모니터링 가로열람에서 오프라인 기본 옵션 설정 UserDefaults
		public final static int DEFAULT_SCHOOL_MONITORING_OFFLINEUSER_MODE = 1;	// Off Line User(오프라인 사용자)에 대한 기본 설정 값
		
		// 모니터링에서 학생 이름 표시 여부
		public final static boolean DEFAULT_SCHOOL_MONITORING_VISIBLE_STUDENT_NAME = true;
		
		// 점프 위치 설정 기본값
		public final static int DEFAULT_KEY_LOCATION_SETTING_ASPECT = 0;
		
		// 상세 정보 창 하단 버튼 설정시 기본값
		public final static boolean DEFAULT_DETAILWINDOW_BUTTON_VISIBLE = false;
		
		// 동영상 플레이어 썸네일 표시 기본값
		public final static boolean DEFAULT_VIDEO_PLAYER_SHOW_THUMBNAILS = true;
		
		public final static boolean DEFAULT_JUMP_ENABLED = false;		// KEY_JUMP_ENABLED 기본값
		
	}	// class DefValues
	
	/**
	 * Key strings. The string value, not the field name, is what names a setting, and several
	 * differ from their field name. For example, LIBRARY_SHEET_TEMPLATE_VERSION holds
	 * "LibraryTemplateVersion".
	 */
	public static class Keys {
		
		/**
		 * This pair and the "2" pair below hold different strings. Only the "2" pair,
		 * KEY_MEDIA_UPLOAD_FILES_DATA2 and KEY_MEDIA_UPLOAD_TITLES_DATA2, is listed in
		 * USER_DEFAULT_KEYS_MUST_NOT_RESTORE.
		 */
		public static final String KEY_MEDIA_UPLOAD_TITLES_DATA = "MMJSoundUnitUploadSoundTitlesData";
		public static final String KEY_MEDIA_UPLOAD_FILES_DATA = "MMJSoundUnitUploadSoundFilesData";
		public static final String KEY_MEDIA_UPLOAD_TITLES_DATA2 = "MMJMediaUploadTitlesData";
		public static final String KEY_MEDIA_UPLOAD_FILES_DATA2 = "MMJMediaUploadFilesData";
		/**
		 * Listed in USER_DEFAULT_KEYS_MUST_NOT_RESTORE. KEY_PROXY_AUTHENTICATION_INFO on the next
		 * line is instead listed in USER_DEFAULT_KEYS_MUST_NOT_CLEAR.
		 */
		public static final String KEY_DRIVE_GROUPS_INFO = "MMJDriveGroupsInfomation";
		public static final String KEY_PROXY_AUTHENTICATION_INFO = "MMJProxyAuthenticationInfomation";
		
		/**
		 * The mmjlc_-prefixed keys from here through PREFKEY_LICENSE_SPAN appear in neither array
		 * at the end of the file.
		 */
		public static final String PREFKEY_LICENSEKEY = "mmjlc_licenseKey";
		public static final String PREFKEY_INSTALLDATE = "mmjlc_LicenseInstalledDate";
		public static final String PREFKEY_DEVICEID = "mmjlc_deviceid";

		public static final String PREFKEY_LAST_CHECKED_DATE_OF_VALID_ONLINE_LICENSE = "mmjlc_lastCheckedDateOfValidOnlineLicense";

		public static final String PREFKEY_EXPIRETION_DATE = "mmjlc_LicenseExpirationDate";
		public static final String PREFKEY_LICENSE_ACTOIN = "mmjlc_licenseAction";
		public static final String PREFKEY_LICENSE_SPAN = "mmjlc_licenseSpan";
		
		public static final String DOCUMENT_EDITOR_RESTOREING_COUNT = "DocumentEditorRestoringCount";
		public static final String FATAL_ERROR_ON_EDITING = "FatalErrorOnEditing";
		
		/**
		 * Listed in USER_DEFAULT_KEYS_MUST_NOT_RESTORE, along with the six DEV_ keys from
		 * DEV_DC_SERVER through DEV_EDITIT_SERVER.
		 */
		public static final String DETAIL_WINDOW_SETTINGS = "DetailWindowSettings";
		public static final String DEV_DC_SERVER = "DevDigitalCabinetServer";
		/// 노트 캐비넷 루트 서버
		public static final String DEV_DC_ROOT_SERVER = "DevDigitalCabinetRootServer";
		public static final String DEV_DC_ISCHECK_MAINTINFO = "DevDigitalCabinetServerCheckMaintInfo";
		public static final String DEV_STORE_SERVER = "DevStoreServer";
		public static final String DEV_LOBBY_SERVER = "DevLobbyServer";
		public static final String DEV_EDITIT_SERVER = "DevEditItServer";
		public static final String DEV_AUTO_RESTORE_PRODUCTS = "DevAutoRestore";
		/**
		 * Ends with a colon, so any text appended to it stays separate from the fixed part of the
		 * key.
		 */
		public static final String DEV_RESTORE_PRODUCTS_PREFIX = "DevRestoreProducts:";
		
		/**
		 * Listed in USER_DEFAULT_KEYS_MUST_NOT_RESTORE.
		 */
		public static final String TRIAL_MODE = "TrialMode";
		
		
		/**
		 * These three Collabo identity keys, together with KEY_COLLABO_CONFIRM_EULAVERSION, are
		 * listed in USER_DEFAULT_KEYS_MUST_NOT_RESTORE.
		 */
		public static final String KEY_COLLABO_DEVICE_ID = "CollaboDeviceId";
		public static final String KEY_COLLABO_DEVICE_CODE = "CollaboDeviceCode";
		public static final String KEY_COLLABO_NICKNAME = "CollaboNickName";
		// 협동 툴 동의창 띄었는지 버전 저장
		public static final String KEY_COLLABO_CONFIRM_EULAVERSION = "CollaboConfirmEULAVersion";
		public static final String KEY_COPIEDSHARE = "MMJCopiedShare";
		// 로그인시 메세지 표시 옵션
		public static final String KEY_COLLABO_DISP_LOGIN_MESSAGE = "CollaboDispLoginMessage";
		// 멤버 입장/퇴장을 로그로 표시하는 옵션
		public static final String KEY_COLLABO_DISP_MEMBER_INOUT = "CollaboDispMemberInOut";
		// 프라이빗 모드시의 표시 종류 옵션
		public static final String KEY_COLLABO_DISP_PRIVATEMODE_TYPE = "CollaboDispPrivateModeType";
		// 유도바의 최소화 설정
		public static final String KEY_COLLABO_GUIDANCE_BAR_CLOSE = "MMJCollaboGuidanceBarClose";
		// 기본 프라이빗 모드 사용
		public static final String KEY_COLLABO_OPEN_IN_PRIVATEMODE = "MMJCollaboOpenInPrivateMode";
		// 로그 전송 주기
		public static final String KEY_COLLABO_LOG_MODE_INTERVAL = "CollaboLogModeInterval";
		// 슬립 모드
		public static final String KEY_COLLABO_SLEEP_MODE = "MMJCollaboSleepMode";
		
		// 이전에 사용했던 커맨드
		public static final String KEY_COLLABO_PREV_DISTRIBUTE_COMMAND = "MMJCollaboPrevDistributeCommand";
		
		// Collabo 프록시 설정
		public static final String COLLABO_PROXY_SETTING_USE_PROXY = "CollaboProxySettingUseProxy";
		/**
		 * All six COLLABO_PROXY_SETTING_ keys are listed in USER_DEFAULT_KEYS_MUST_NOT_CLEAR,
		 * including the user name and password.
		 */
		public static final String COLLABO_PROXY_SETTING_HOST = "CollaboProxySettingHost";
		public static final String COLLABO_PROXY_SETTING_PORT = "CollaboProxySettingPort";
		public static final String COLLABO_PROXY_SETTING_REQUIRE_AUTH = "CollaboProxySettingRequireAuth";
		public static final String COLLABO_PROXY_SETTING_USERNAME = "CollaboProxySettingUserName";
		public static final String COLLABO_PROXY_SETTING_PASSWORD = "CollaboProxySettingPassword";
		
		public static final String KEY_DEBUG_G_COURSE	= "isGCourseDebug";//디버그용, G코스 정액제용.
		
		public final static String USER_MANAGEMENT_HISTORY = "UserManagementHistory";
		
		/**
		 * The version keys LIBRARY_BGIMAGE_VERSION, LIBRARY_DOCUMENT_TEMPLATE_VERSION,
		 * LIBRARY_ITEM_VERSION, LIBRARY_SHEET_TEMPLATE_VERSION and SAMPLE_DOCUMENTS_VERSION are
		 * all kept on clear. The CURRENT_PAGE, LASTACCESS_ID and UNCOMPATIBLE keys are not.
		 */
		public final static String LIBRARY_BGIMAGE_VERSION				= "LibraryBgImageVersion";
		public static final String LIBRARY_BGIMAGE_CURRENT_PAGE = "LibraryBgImageCurrentPage";
		public static final String LIBRARY_BGIMAGE_LASTACCESS_ID = "LibraryBgImageLastaccessId";
		public static final String LIBRARY_BGIMAGE_UNCOMPATIBLE = "LibraryBgImageUnCompatible";
		public static final String LIBRARY_NOTE_CURRENT_PAGE = "LibraryNoteCurrentPage";
		public static final String LIBRARY_NOTE_LASTACCESS_ID = "LibraryNoteLastaccessId";
		public static final String LIBRARY_NOTE_UNCOMPATIBLE = "LibraryNoteUnCompatible";
		public final static String LIBRARY_DOCUMENT_TEMPLATE_VERSION	= "LibraryDocumentTemplateVersion";
		public final static String LIBRARY_ITEM_VERSION					= "LibraryItemVersion";
		public static final String LIBRARY_ITEM_CURRENT_PAGE = "LibraryItemCurrentPage";
		public static final String LIBRARY_ITEM_LASTACCESS_ID = "LibraryItemLastaccessId";
		public final static String LIBRARY_SHEET_TEMPLATE_VERSION		= "LibraryTemplateVersion";
		public final static String LIBRARY_SHEET_CURRENT_PAGE			= "LibrarySheetCurrentPage";
		public static final String LIBRARY_SHEET_LASTACCESS_ID = "LibrarySheetLastaccessId";
		public static final String LIBRARY_SHEET_UNCOMPATIBLE = "LibtatySheetUnCompatible";
		public final static String SAMPLE_DOCUMENTS_VERSION				= "SampleDocumentsVersion";
		
		/**
		 * The plain prefix and SYNC_PURCHASE_PRODUCT_PREFIX are distinct. For example,
		 * "SyncPurchaseProduct:x".startsWith("PurchaseProduct:") is false, so a prefix check for
		 * one does not match keys built from the other.
		 */
		public final static String PURCHASE_PRODUCT_PREFIX		= "PurchaseProduct:";
		public final static String SYNC_PURCHASE_PRODUCT_PREFIX = "SyncPurchaseProduct:";//sync되어 등록된 제품임을 대변하는 prefix
		/**
		 * Ends with a colon, like the two purchase prefixes above.
		 */
		public static final String SUBSCRIPTION_PURCHASE_DATE = "SubsPurchaseDate:";
	
		/**
		 * Uses a dotted lower-case form, unlike the camel-case strings around it.
		 */
		public final static String KINDLE_OFFSET_KEY			= "kindle.offset";
		/**
		 * "RestoreProduct:" is singular and has no Dev prefix, so it differs from
		 * DEV_RESTORE_PRODUCTS_PREFIX ("DevRestoreProducts:").
		 */
		public final static String KINDLE_RESTORE_PRODUCTS_PREFIX = "RestoreProduct:";
		public static final String CABINET_VIEW_MODE = "MMJNtCabinetViewMode";
		/**
		 * A separate key with a different string from CABINET_VIEW_MODE, so the two hold values
		 * independently.
		 */
		public static final String CABINET_VIEW_MODE2 = "CabinetViewMode2";
		public static final String CABINET_SORT_KEY = "CabinetSortKey";
		public static final String CABINET_ASCENDING = "CabinetAscending";
		public static final String CABINET_SHAREVIEW_MODE = "MMJNtCabinetShareViewMode";
		public static final String CABINET_SHAREVIEW_TYPE = "MMJNtCabinetShareViewType";
		public static final String CABINET_DISP_NOTE_TYPE = "MMJNtCabinetDispNoteType";
		public static final String MRU_LIST			= "MMjNtMRUDocList";
		public static final String LAST_PROMOTION_COUNT			= "LastPromotionCount";
		public static final String NO_MORE_NOTE_ANYTIME_FREE_PROMOTION			= "NoMoreNoteAnytimeFreePromotion";
		public static final String NO_MORE_GOLDSERVICE_PROMOTION			= "NoMoreGoldservicePromotion";
		public static final String NO_MORE_SHARE_ANYTIME_FREE_PROMOTION			= "NoMoreShareAnytimeFreePromotion";
		/**
		 * Kept on clear by USER_DEFAULT_KEYS_MUST_NOT_CLEAR, together with
		 * IS_SHOWED_INTRODUCTION_MESSAGE.
		 */
		public static final String LAST_VERSION			= "LastVersion";
		public static final String IS_SHOWED_INTRODUCTION_MESSAGE		= "IsShowedIntroductionMessage";
		public static final String SYSINFO_EXIST_NOTIFY            		= "SysInfoExistNotify";                         // サーバメンテナンスのお知らせ(掲示時)
		public static final String SYSINFO_LASTCHECK_DATE          		= "SysInfoLastCheckDate";                       // サーバメンテナンス情報の取得日付
		public static final String SYSINFO_LASTCHECK_INFOS         		= "SysInfoLastCheckInfos";                      // サーバメンテナンス情報
		/**
		 * Despite the PREFIX name, this is a String.format pattern. For example,
		 * String.format(SYSINFO_SERIAL_PREFIX, "abc") yields "SysInfoSerial_abc".
		 */
		public static final String SYSINFO_SERIAL_PREFIX                = "SysInfoSerial_%s";                           // サーバメンテナンス情報のserialキーのprefix

		public static final String SYSINFO_LASTCHECK_VERSION_AND_LOCALE 	= "SysInfoLastCheckVersionAndLocale";

		public static final String SYSINFO_LASTCHECK_KEYVERSION_FOR_CLASSROOM 	= "SysInfoLastCheckKeyVersionForClassRoom";

		public static final String IS_USE_MAZEC             		= "IsUseMazec";				                //Mazec使用

		/**
		 * LAST_PDF_DIR, LAST_ATDOC_DIR, LAST_JPEG_DIR and LAST_TEXT_DIR are listed in
		 * USER_DEFAULT_KEYS_MUST_NOT_RESTORE. LAST_AUDIO_DIR and LAST_ZIP_DIR are not.
		 */
		public static final String LAST_AUDIO_DIR  = "LastAudioDir";
		public static final String LAST_ATDOC_DIR  = "LastAtdocDir";
		public static final String LAST_JPEG_DIR  	= "LastJpegDir";
		public static final String LAST_PDF_DIR  = "LastPdfDir";
		public static final String LAST_TEXT_DIR  = "LastTextDir";
		public static final String LAST_ZIP_DIR  = "LastZipDir";
		public static final String MOST_RECENT_USED_SHEETID  = "MostRecentUsedSheetId";
		public static final String MOST_RECENT_USED_NOTE_TEMPLATE_ID  = "MostRecentUsedNoteTemplateId";
    
		public static final String ZENVITEC_ID_SETUP_FINISHED = "isMMJIDSetupFinished"; //ZenviTec IDセットアップ画面を表示済みか
		public static final String ZENVITEC_ID_GUIDE_HIDE     = "ZenviTec_ID_Guide_Hide"; //ZenviTec IDガイドの非表示

		//ノーマルパレット状態記憶用
		public static final String STROKE_SETTING 						= "StrokeSetting";
		/**
		 * From here through LASERPOINTER_COLOR, each key has a same-named default in DefValues.
		 * The SHAPE_ keys that follow have none.
		 */
		public static final String COMMAND_BUTTONS 						= "CommandButtons";
		public static final String ONETAPSCROLLER 						= "OneTapScroller";
		public static final String ONETAPSCROLLER_LOCATION 				= "OneTapScrollerLocation";
		public static final String ONETAPSCROLLER_DISPLAYDELAY 			= "OneTapScrollerDisplayDelay";
		public static final String RUBBERBANDKIND_INDEX 				= "RubberBandKindIndex";
		public static final String LASERPOINTER_THICKNESS 				= "LaserPointerThickness";
		public static final String LASERPOINTER_COLOR 					= "LaserPointerColor";
		public static final String SHAPE_LINECOLORS 					= "ShapeLineColors";
		public static final String SHAPE_LINEALPHA 						= "ShapeLineAlpha";
		public static final String SHAPE_FILLCOLORS 					= "ShapeFillColors";
		public static final String SHAPE_FILLALPHA 						= "ShapeFillAlpha";
		public static final String SHAPE_FILLTYPE 						= "ShapeFillType";
		public static final String SHAPE_ARROWTYPE 						= "ShapeArrowType";
		public static final String SHAPE_ARROWKINDS 					= "ShapeArrowKinds";
		public static final String SHAPE_LINEDASH 						= "ShapeLineDash";
		public static final String SHAPE_LINEWIDTH 						= "ShapeLineWidth";
		public static final String SHAPE_FILL_COLORHISTORY				= "ShapeFillColorHistory";
		public static final String TEXTBACKGROUND_COLORHISTORY			= "TextBackgroundColorHistory";

		// セットペン
		public static final String SETPEN_COLORHISTORY_STANDARD			= "SetPenColorHistoryStandard";
		/**
		 * The two color-history keys and the current-tab key share the "SetPen" prefix in their
		 * string values.
		 */
		public static final String SETPEN_COLORHISTORY_GRADATION		= "SetPenColorHistoryGradation";
		public static final String SETPEN_CURRENT_TAB                   = "SetPenCurrentTab";

		// メール用
		public static final String EMAIL_CC 							= "EmailCc";
		public static final String EMAIL_BCC 							= "EmailBcc";
		public static final String EMAIL_SUBJECT 						= "EmailSubject";
		public static final String EMAIL_BODY 							= "EmailBody";
		/**
		 * EMAIL_TO is declared after the other mail keys. Its string, "EmailTo", follows the same
		 * pattern.
		 */
		public static final String EMAIL_TO 				            = "EmailTo";

		public static final String IMAGE_QUALITY_CHOICE			= "ImageQualityChoice";

		public static final String PDF_BACKGROUND 						= "PDFBackground";
		public static final String PDF_LINE 							= "PDFLine";

		public static final String UNITBAR_LOCK_MODE 					= "UnitBarLockMode";


		/**
		 * Keys for the DefValues.DUNGEON_MAP_POS and DUNGEON_MAP_STATE defaults.
		 */
		public static final String DUNGEON_MAP_POS = "DungeonMapPos";
		public static final String DUNGEON_MAP_STATE = "DungeonMapState";

		/**
		 * Both have same-named defaults in DefValues.
		 */
		public static final String BARHOVER_PALLET_OPEN = "BarHoverPalletOpen";
		public static final String PAN_BY_FINGER = "PanByFinger";

		/**
		 * Keys for DefValues.DRAW_LONGPRESS_JUDGE and DRAW_LONGPRESS_TIME.
		 */
		public static final String DRAW_LONGPRESS_JUDGE = "DrawLongPressJudge";
		public static final String DRAW_LONGPRESS_TIME = "DrawLongPressTime";


		public static final String MAZEC_PENPALETTE_CURRENT_INDEX		= "MazecPenPaletteCurrentTab";

		public static final String WRIST_GUARD_ATTENTION 	= "WristGuardAttention";

		/**
		 * Document style, header and footer each have their own key and no default in DefValues.
		 */
		public static final String DEFAULT_DOCUMENTSTYLE 	= "DefaultDocumentStyle";
		public static final String DEFAULT_HEADER 			= "DefaultHeader";
		public static final String DEFAULT_FOOTER 			= "DefaultFooter";

		/**
		 * A type key and a data key for the default thumbnail, kept under separate strings.
		 */
		public static final String DEFAULT_THUMBNAILTYPE 	= "DefaultThumbnailType";
		public static final String DEFAULT_THUMBNAILDATA 	= "DefaultThumbnailData";

		public static final String MONTHLY_SUBS_ITEM_ID = "MonthlySubsItemId";

		/**
		 * TEXTLINEEXT_ENGINEVERSION and TEXTLINEEXT_DICVERSION are listed in
		 * USER_DEFAULT_KEYS_MUST_NOT_RESTORE. The other TEXTLINEEXT_ keys are not.
		 */
		public static final String TEXTUNIT_OPTION 						= "MMJTextUnitOption";
		public static final String TEXTLINEEXT_USEENGINE          		= "MMJTextLineExtUseEngine";
		public static final String TEXTLINEEXT_ENGINEVERSION      		= "MMJTextLineExtEngineVersion";
		public static final String TEXTLINEEXT_DICVERSION         		= "MMJTextLineExtDicVersion";
		public static final String TEXTLINEEXT_IGNORESMALLBLOCK   		= "MMJTextLineExtIgnoreSmall";
		public static final String TEXTLINEEXT_MULTIBOUNDCOBINERATIO	= "MMJTextLineExtMultiCombineRatio";
		public static final String TEXTLINEEXT_BOUNDSORTTYPE      		= "MMJTextLineExtBoundSortType";
		public static final String TEXTLINEEXT_DIVIDERATIO        		= "MMJTextLineExtDivideRatio";
		public static final String TEXTLINEEXT_ROTATIONREFLECTTYPE		= "MMJTextLineExtRotationReflect";
		public static final String TEXTLINEEXT_REFLECTSTYLE       		= "MMJTextLineExtReflectStyle";
		public static final String TEXTLINEEXT_EXTRACTSTROKECOUNT		= "MMJTextLineExtExtractStrokeCount";
		
		public static final String TEXTUNIT_SHOWSTYLEBAR   			= "MMJTextUnitShowSytleBar";   		// スタイルバー表示/非表示設定
		public static final String AUTO_SPELLCHECK     					= "MMJTextUnitAutoSpellCheck"; 		// 自動スペルチェック
		
		public static final String SD_CURRENT_DRIVE = "SdCurrentDrive";
		public static final String SD_CURRENT_GROUP = "SdCurrentGroup";
		public static final String SD_CURRENT_FOLDER = "SdCurrentFolder";
		/**
		 * Left and top position are stored as two keys, separate from the enable flag.
		 */
		public static final String HOVERSELECTOR_POSITION_LEFT = "HoverSelectorPositionLeft";
		public static final String HOVERSELECTOR_POSITION_TOP =  "HoverSelectorPositionTop";
		public static final String HOVERSELECTOR_ENABLE = "HoverSelectorEnable";
		/**
		 * Pairs with DefValues.PAINT_RESPONSE, whose default is 0.
		 */
		public final static String PAINT_RESPONSE = "PaintResponse";                //!< QuickDrawing 형태 RawDrawing 옵션.
		
		public static final String LANGUAGE_LIST = "LanguageList";							// 언어 리스트 설정

		public static final String INPUTVIEW_WORKSETTINGS = "InputViewWorkSettings";

		
		public static final String GENERATE_HD_IMAGE = "GenerateHDImage";

		public final static String NEW_DOCUMENT_COUNT = "NewDocumentCount";

		public static final String SAVE_CAMERAROLL = "SaveCameraRoll";
		
		/**
		 * Keys for DefValues.DEFAULT_VC_RECORDING_SAMPLING_RATE and
		 * DEFAULT_VC_RECORDING_INPUT_GAIN.
		 */
		public static final String VC_RECORDING_SAMPLING_RATE = "VcRecordingSamplingRate";
		public static final String VC_RECORDING_INPUT_GAIN = "VcRecordingInputGain";
		
		// ダウンロード環境のデバッグモード
		public static final String KEY_DBG_DOWNLOAD_SP_TEST_MODE = "MMJNtDLEnvSpDebugMode";
		
		public static final String SEND_TYPE = "MMJNtSendType";
		public static final String SEND_VOICE = "MMJNtSendVoice";
		public static final String SEND_VC_RECORDINGS = "MMJNtSendRecordings";
		
		// Help用
		public static final String HELP_CAUSE_COUNT = "MMJNtHelpCauseCount";
		
		public static final String WEBDAV_SETTINGS = "MMJNtWebDAVSettings";
		/**
		 * Pairs with DefValues.HISTORY_BAR_SHOW, whose default is false.
		 */
		public static final String HISTORY_BAR_SHOW = "MMJNtHistoryBarShow";
	
		
		//プロキシ認証(クレデンシャル)に関する設定
		public static final String KEY_PROXY_CREDENTIAL = "ProxyCredential";
		
		public static final String KEY_CONTENTS_DOWNLOAD_ALLOWED_BY_NA1_PURCHASED_INFO = "ContentsDownloadAllowedByNA1PurcasedInfo";

		
		
		/**	Screen View 에서 대기창 표시를 숨기는 UserDefaults 값. */
		public static final String HIDE_WAIT_INDICATOR = "HideWaitIndicator";
		
		public static final String KEY_SHAPE_PEN_MODE = "forSchoolShapePenMode";
		
		// school 관련 키
		public static final String KEY_SCHOOL_CLASS_DIC_LIST = "forSchoolClassDicList";
		/**
		 * Pairs with DefValues.DEFAULT_SCHOOL_DEFAULT_SCHOOL_PAGE_TYPE, whose default is 1.
		 */
		public static final String KEY_SCHOOL_DEFAULT_SCHOOL_PAGE_TYPE = "forSchoolDefaultSchoolPageType";
		/**
		 * Kept on clear, together with KEY_SCHOOL_SIMPLE_LOGIN_MODE.
		 */
		public static final String KEY_SCHOOL_IS_GOOGLE_LOGIN = "forSchoolIsGoogleLogin";
		/**
		 * This key and the two below pair with the DEFAULT_SCHOOL_ defaults of matching name.
		 */
		public static final String KEY_SCHOOL_MONITORING_OFFLINEUSER_MODE = "forSchoolMonitoringOfflineUserMode";
		public static final String KEY_SCHOOL_MONITORING_VISIBLE_STUDENT_NAME = "forSchoolMonitoringVisibleStudentName";
		public static final String KEY_SCHOOL_SCORELIST_AUTORELOAD = "forSchoolScoreListAutoReload";
		public static final String KEY_SCHOOL_SIMPLE_LOGIN_MODE = "forSchoolSimpleLoginMode";
		
		/**
		 * Both organization keys are listed in USER_DEFAULT_KEYS_MUST_NOT_CLEAR.
		 */
		public static final String ORGANIZATION_ID_LIST = "OrganizationIdList";
		public static final String ORGANIZATION_ID_INFO = "OrganizationIdInfo";
		
		/**
		 * Key for DefValues.DEFAULT_JUMP_ENABLED. KEY_LOCATION_SETTING_ASPECT pairs with
		 * DefValues.DEFAULT_KEY_LOCATION_SETTING_ASPECT.
		 */
		public static final String KEY_JUMP_ENABLED = "MMJJumpEnabled";
		public static final String KEY_LOCATION_SETTING_ASPECT = "jumpLocationSettingAspect";
		
		/**
		 * Pairs with DefValues.DEFAULT_DETAILWINDOW_BUTTON_VISIBLE, whose default is false.
		 */
		public static final String KEY_DETAILWINDOW_BUTTON_VISIBLE = "MMJDetailWindowButtonVisible";
		
		/**
		 * Pairs with DefValues.DEFAULT_VIDEO_PLAYER_SHOW_THUMBNAILS, whose default is true.
		 */
		public static final String KEY_VIDEO_PLAYER_SHOW_THUMBNAILS = "MMJUnVideoUnit_ShowThumbnails";
		
	} /// class Keys
	
	/**
	 *	백업/복구 대상 아닌 userdefaultskeys.
	 */
	public static final String[] USER_DEFAULT_KEYS_MUST_NOT_RESTORE = {
		Keys.DETAIL_WINDOW_SETTINGS,
		
		/// 개발용 설정 키들
		Keys.DEV_STORE_SERVER,
		Keys.DEV_LOBBY_SERVER,
		Keys.DEV_EDITIT_SERVER,
		Keys.DEV_DC_SERVER,			/// 노트캐비넷 서버
		Keys.DEV_DC_ROOT_SERVER,	/// 노트캐비넷 루트서버
		Keys.DEV_DC_ISCHECK_MAINTINFO,
		Keys.TRIAL_MODE,
		
		Keys.TEXTLINEEXT_ENGINEVERSION,
		Keys.TEXTLINEEXT_DICVERSION,
		
		Keys.KEY_COLLABO_DEVICE_ID,
		Keys.KEY_COLLABO_DEVICE_CODE,
		Keys.KEY_COLLABO_NICKNAME,
		
		Keys.KEY_COLLABO_CONFIRM_EULAVERSION,

		Keys.LAST_PDF_DIR,
		Keys.LAST_ATDOC_DIR,
		Keys.LAST_JPEG_DIR,
		Keys.LAST_TEXT_DIR,

		Keys.KEY_DRIVE_GROUPS_INFO,
		Keys.KEY_MEDIA_UPLOAD_FILES_DATA2,
		Keys.KEY_MEDIA_UPLOAD_TITLES_DATA2
	};
	
	/**
	 *	초기화시에도 초기화 되지않을 userdefaultskeys.
	 */
	public static final String[] USER_DEFAULT_KEYS_MUST_NOT_CLEAR = {
		Keys.LAST_VERSION,										// 현재 유저디포의 버전을 나타낸다.
		Keys.IS_SHOWED_INTRODUCTION_MESSAGE,					// 튜토리얼 설정.
		Keys.LIBRARY_BGIMAGE_VERSION,							// 로컬 백그라운드 이미지의 후리소스 버전.
		Keys.LIBRARY_DOCUMENT_TEMPLATE_VERSION,					// 로컬 문서 템플릿의 후리소스 버전.
		Keys.LIBRARY_ITEM_VERSION,								// 로컬 아이템의 후리소스 버전.
		Keys.LIBRARY_SHEET_TEMPLATE_VERSION,					// 로컬 라이브러리 시트 후리소스 버전.
		Keys.SAMPLE_DOCUMENTS_VERSION,							// 로컬 샘플 문서의 후리소스 버전.
		
		Keys.KEY_SCHOOL_SIMPLE_LOGIN_MODE,
		Keys.KEY_SCHOOL_IS_GOOGLE_LOGIN,
		Keys.ORGANIZATION_ID_LIST,
		Keys.ORGANIZATION_ID_INFO,
		
		Keys.KEY_PROXY_AUTHENTICATION_INFO,
		
		Keys.COLLABO_PROXY_SETTING_USE_PROXY,
		Keys.COLLABO_PROXY_SETTING_HOST,
		Keys.COLLABO_PROXY_SETTING_PORT,
		Keys.COLLABO_PROXY_SETTING_REQUIRE_AUTH,
		Keys.COLLABO_PROXY_SETTING_USERNAME,
		Keys.COLLABO_PROXY_SETTING_PASSWORD,
		
		Keys.KEY_DBG_DOWNLOAD_SP_TEST_MODE
	};
}
