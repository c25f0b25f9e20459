/*
 * Holds the constants shared by the collaboration service client: relative servlet paths, request
 * parameter names, JSON and query templates written for String.format (with %s and %d slots),
 * integer codes for report, operation, status and flag fields, and the keys read from JSON
 * responses. The class has no methods and no state. Several templates are built to nest, since
 * some fragments begin with a comma and fit the trailing %s slots of a larger template. Every
 * field is a compile-time constant, so its value is inlined into the classes that use it, and a
 * change reaches them only after they are recompiled.
 */
package com.zenvitec.ns.service;

public class NsCollaboServiceConstants {
	/**
	 * The paths down to CosmosToolLogin have no leading slash, while those from GetScoreList on
	 * and the ShareView ones start with '/', so the two groups join differently to a base URL.
	 */
	public static final String SERVLET_CREATEUNIQUEID = "cosmos/CreateUniqueID";
	public static final String SERVLET_GETROOMINFO = "cosmos/GetRoomInfo";
	public static final String SERVLET_CREATEROOM = "cosmos/CreateRoom";
	public static final String SERVLET_UPDATEROOMINFO = "cosmos/UpdateRoomInfo";
	public static final String SERVLET_LOGINROOM = "cosmos/LoginRoom";
	public static final String SERVLET_GETMEMBERLIST = "cosmos/GetMemberList";
	/**
	 * This is a template rather than a plain path: String.format(SERVLET_GETSERVLETINFO, id) fills
	 * the companyID query value. String.format does no URL encoding, so an id holding '&', '=' or
	 * spaces has to be encoded before it is passed.
	 */
	public static final String SERVLET_GETSERVLETINFO = "cosmos/GetServletInfo?companyID=%s";
	public static final String SERVLET_COSMOSTOOLLOGIN = "mmjeditor2/CosmosToolLogin";
	public static final String SERVLET_GETSCORELIST = "/cosmos/GetScoreList";
	public static final String SERVLET_GETTESTINGLOGLIST = "/cosmos/GetTestingLogList";
	public static final String SERVLET_MODIFY_ROLE = "/cosmos/ModifyRole";
	public static final String SERVLET_SETREPORT = "/cosmos/SetReport";
	public static final String SERVLET_SETSCORE = "/cosmos/SetScore";

// Constants for PostGallery
	public static final String SERVLET_POSTGALLERY = "gallery/PostForShareAnytime";

	public static final String POSTGALLERY_PARAM_CMD              = "cmd";
	public static final String POSTGALLERY_PARAM_TIMEZONE         = "timezone";
	public static final String POSTGALLERY_PARAM_ENCRYPTEDHASH    = "encryptedHash";
	public static final String POSTGALLERY_PARAM_PRODUCTNAME      = "productName";
	public static final String POSTGALLERY_PARAM_PRODUCTVERSION   = "productVersion";
	public static final String POSTGALLERY_PARAM_TITLE            = "title";
	public static final String POSTGALLERY_PARAM_ROOMID           = "roomId";
	public static final String POSTGALLERY_PARAM_IMAGE            = "image";
	public static final String POSTGALLERY_PARAM_DOCUMENT         = "document";
	public static final String POSTGALLERY_PARAM_TEXT             = "text";

	public static final String POSTGALLERY_VALUE_ENCRYPTEDHASH    = "";
	public static final String POSTGALLERY_VALUE_CMD              = "post";

// Constants for UpdateRoomInfo & shareViewSetRoomInfo
	// Parameters.
	public static final String PARAM_ROOMID_S                     = "roomId";
	public static final String PARAM_VALIDFLAG                    = "validFlag";
	public static final String PARAM_TITLE                        = "title";

// Constants for GetRoomSetting & PutRoomSetting
	// Parameters.
	public static final String PARAM_KEY1 = "key1";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_UPDATED = "updated";

// Constants for GetRoomSettingList & ShareViewGetRoomSetting
	// Parameters.
	public static final String PARAM_KEY2 = "key2";
	public static final String PARAM_LIMIT = "limit";
	public static final String PARAM_OFFSET = "offset";
	public static final String PARAM_SORTCONDITION = "sortCond";
	// SortCondition Parameters.
	public static final String PARAM_SORTCONDITION_KEY_PINNED = "Pinned";

	// Values.
	public static final String VALUE_SORTCONDITION_FORMAT = "{ \"conditionList\":[ %s ] }";
	/**
	 * Each sort entry is formatted on its own and then placed in VALUE_SORTCONDITION_FORMAT. For
	 * example, format(VALUE_SORTCONDITION_PARAM_FORMAT, "Pinned", "DESC") gives {
	 * "orderBy":"Pinned", "direction":"DESC" }, and wrapping that gives { "conditionList":[ {
	 * "orderBy":"Pinned", "direction":"DESC" } ] }. Several entries have to be joined with commas
	 * first, because the outer template has only one %s.
	 */
	public static final String VALUE_SORTCONDITION_PARAM_FORMAT = "{ \"orderBy\":\"%s\", \"direction\":\"%s\" }";
	public static final String VALUE_SORTCONDITION_DIRECTION_ARC		= "ASC";
	public static final String VALUE_SORTCONDITION_DIRECTION_DESC		= "DESC";

// Constants for ShareView
	public static final String SERVLET_SHAREVIEWSETROOMINFO = "/mmjcloud/ShareViewSetRoomInfo";
	public static final String SERVLET_SHAREVIEWGETLIST = "/mmjcloud/ShareViewGetList";
	
	public static final String SERVLET_SHAREVIEWGETMYROLE = "/mmjcloud/ShareViewGetMyRole";
	
	public static final String SERVLET_SHAREVIEWSETROOMSETTING = "/mmjcloud/ShareViewSetRoomSetting";

	public static final String SERVLET_SHAREVIEWGETROOMSETTING = "/mmjcloud/ShareViewGetRoomSetting";

	public static final String SERVLET_SHAREVIEWGETROOMINFO = "/mmjcloud/ShareViewGetRoomInfo";

	/**
	 * roomId sits unquoted in both templates, so the text passed for it becomes a raw JSON token,
	 * such as a number. privateFlagMask, privateFlag and openDate use %d, which takes only
	 * integral arguments; a String there throws IllegalFormatConversionException.
	 */
	public static final String VALUE_SHAREVIEWSETROOMINFO_PRIVATEFLAG_FORMAT = "{ \"roomId\":%s, \"privateFlagMask\":%d, \"privateFlag\":%d }";
	public static final String VALUE_SHAREVIEWSETROOMINFO_TITLEDATE_FORMAT = "{ \"roomId\":%s, \"title\":\"%s\", \"openDate\":%d }";
	
	public static final String PARAM_ROOMINFO = "roomInfo";
	/**
	 * Both this and PARAM_ROOMINFO are "roomInfo", so they name the same request parameter.
	 */
	public static final String PARAM_SHAREVIEWSETROOMINFO = "roomInfo";

	/**
	 * The pass value goes straight into a query string, and String.format does not URL-encode it.
	 */
	public static final String URL_COSMOSOWNERTOOL_FORMAT = "mmjeditor2/CosmosOwnerTool?pass=%s";

	/**
	 * This is "roomID", while PARAM_ROOMID_S is "roomId". String.equals is case-sensitive, so the
	 * two name different keys and cannot be swapped.
	 */
	public static final String PARAM_ROOMID = "roomID";

	// 開講日の年の範囲
	public static final int    OPENDATE_MIN_YEAR = 1971;
	/**
	 * Both bounds are plain years. The openDate slots in the room templates are %d, so the date
	 * placed in the JSON has to be an integral value, not a formatted date string.
	 */
	public static final int    OPENDATE_MAX_YEAR = 2037;
	//
	public static final String VALUE_ROOMTYPE_FORMAL = "formal";
	public static final String VALUE_ROOMTYPE_CASUAL = "casual";
	public static final String VALUE_ROOMTYPE_LIMITED = "limited";

	/**
	 * Takes ten arguments in order: roomType, the presenter, speaker and visitor array contents,
	 * roomPassword2, title, openDate (%d, integral), companyID, then three trailing %s slots. A
	 * slot may get an empty string, or a fragment starting with ", " such as
	 * VALUE_ROOMINFO_FORMAT_FOR_OWNERID. String.format does no JSON escaping, so a title or
	 * password holding a quote or backslash produces malformed JSON unless it is escaped
	 * beforehand.
	 */
	public static final String VALUE_ROOMINFO_FORMAT_FOR_CREATE = 
			"{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, " +
			"\"roomPassword2\":\"%s\", \"title\":\"%s\", \"openDate\":%d, " +
			"\"companyID\":\"%s\"%s%s%s }";
	/**
	 * Takes seven arguments: roomType, the three role array contents, companyID and two trailing
	 * fragment slots. It has no password, title or openDate fields.
	 */
	public static final String VALUE_ROOMINFO_FORMAT_FOR_UPDATE = 
			"{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, " +
			"\"companyID\":\"%s\"%s%s }";
	/**
	 * Takes two arguments, companyID and one trailing fragment, which must begin with a comma to
	 * keep the object valid JSON.
	 */
	public static final String VALUE_ROOMINFO_FORMAT_FOR_DEADLINEUPDATE = "{ \"companyID\":\"%s\"%s }";
	
	/**
	 * The leading ", " lets this fragment follow companyID in the room info templates directly;
	 * with an empty slot the object simply ends after companyID.
	 */
	public static final String VALUE_ROOMINFO_FORMAT_FOR_OWNERID = ", \"ownerID\":\"%s\"";

	/**
	 * The three %s fill type, address and userId in that order. A role array holding several users
	 * needs these objects joined with commas before they go into one presenter, speaker or visitor
	 * slot.
	 */
	public static final String VALUE_ROOMINFO_USER_FORMAT = "{ \"type\":\"%s\", \"address\":\"%s\", \"userId\":\"%s\" }";
	
	public static final String VALUE_USER_TYPE_MAILUSER = "mailUser";
	public static final String VALUE_USER_TYPE_DCUSER = "dcUser";

	public static final String PARAM_SECUREROOMPASSWORD = "secureRoomPassword";
	
	public static final String VALUE_SECUREROOM_ON = "1";
	public static final String VALUE_SECUREROOM_OFF = "0";
	
	/**
	 * Both fragments are concatenated at compile time from VALUE_SECUREROOM_OFF and
	 * VALUE_SECUREROOM_ON, so secureRoom is sent as the quoted string "0" or "1", not as a number.
	 */
	public static final String VALUE_ROOMINFO_SECUREROOM_OFF_FORMAT = ", \"secureRoom\":\"" + VALUE_SECUREROOM_OFF + "\"";
	/**
	 * Unlike the OFF fragment, this one still has a %s for the password, so it must be formatted
	 * before it is put into a room info template. Left as is, the outer format would use the %s
	 * for the next argument.
	 */
	public static final String VALUE_ROOMINFO_SECUREROOM_ON_FORMAT = ", \"secureRoom\":\"" + VALUE_SECUREROOM_ON + "\", \"secureRoomPassword\":\"%s\"";

	public static final String VALUE_ROOMSETTING_PUT_FORMAT = "{ \"key1\":\"%s\", \"key2\":\"%s\", \"value\":\"%s\" }";
	/**
	 * updated is unquoted, so its text becomes a raw JSON token, while key1, key2 and value are
	 * quoted strings. Several settings are comma-joined into the "[ %s ]" list template.
	 */
	public static final String VALUE_ROOMSETTING_UPDATE_FORMAT = "{ \"updated\":%s, \"key1\":\"%s\", \"key2\":\"%s\", \"value\":\"%s\" }";
	public static final String VALUE_ROOMSETTINGLIST_FORMAT = "[ %s ]";

	// Room mode values.
	public static final String VALUE_ROOMMODE_FREE = "{ \"mode\":\"free\" }";
	/**
	 * These mode strings are complete JSON with no placeholders, so they can be sent as they are
	 * without String.format.
	 */
	public static final String VALUE_ROOMMODE_READONLY = "{ \"mode\":\"readonly\" }";
	public static final String VALUE_ROOMMODE_DELETED = "{ \"mode\":\"deleted\" }";

	// Other request parameters.
	public static final String PARAM_AUTHINFO = "authInfo";
	public static final String PARAM_CONVERTPARAM = "convertParam";
	public static final String PARAM_DRIVEINFOLIST = "driveInfoList";
	public static final String PARAM_STARTTIME = "startTime";
	public static final String PARAM_ENDTIME = "endTime";
	public static final String PARAM_FILEENTITY = "fileEntity";
	public static final String PARAM_FILESETLIST = "fileSetList";
	public static final String PARAM_MEMBERLIST = "memberList";
	public static final String PARAM_PARAM = "param";
	public static final String PARAM_ROOMIDLIST = "roomIdList";
	public static final String PARAM_ROOMPASSWORD = "roomPassword2";
	public static final String PARAM_ROOMSETTINGLIST = "roomSettingList";
	public static final String PARAM_SETTINGLIST = "settingList";
	public static final String PARAM_SHAREDOCLIST = "shareDocList";

	/**
	 * The memberList slot takes VALUE_MEMBERLIST_MEMBER_FORMAT objects joined with commas. Each of
	 * them needs roomID and then userID.
	 */
	public static final String VALUE_MEMBERLIST_FORMAT = "{ \"memberList\":[%s], \"companyID\":\"%s\" }";
	public static final String VALUE_MEMBERLIST_MEMBER_FORMAT = "{ \"roomID\":\"%s\", \"userID\":\"%s\" }";
	public static final String VALUE_ROOMIDLIST_FORMAT = "[ %s ]";
	public static final String VALUE_SHAREDOCLIST_PARAM_FORMAT = "%s";

// Constants for CosmosToolLogin
	public static final String PARAM_COSMOSTOOLLOGIN_COMPANYID = "companyID";
	public static final String PARAM_COSMOSTOOLLOGIN_EMAIL = "email";
	public static final String PARAM_COSMOSTOOLLOGIN_LOCALE = "locale";
	public static final String PARAM_COSMOSTOOLLOGIN_PASSWORD = "password";
	public static final String PARAM_COSMOSTOOLLOGIN_QWD = "qwd";
	public static final String PARAM_COSMOSTOOLLOGIN_TIMEZONE = "timezone";

// Constants for ModifyRole
	public static final String MODIFY_ROLE_PARAM_ROOMID = "roomID";
	public static final String MODIFY_ROLE_PARAM_ADD_ROLE = "addRole";
	public static final String MODIFY_ROLE_PARAM_DEL_ROLE = "delRole";
	public static final String MODIFY_ROLE_PARAM_VALUE_PRESENTER = "presenter";
	public static final String MODIFY_ROLE_PARAM_VALUE_SPEAKER = "speaker";
	public static final String MODIFY_ROLE_PARAM_VALUE_VISITOR = "visitor";

// Constants for narrowing conditions
	public static final String PARAM_NARROWCONDITION = "narrowCond";
	public static final String PARAM_NARROWCONDITION_STARTOPENDATE = "startOpenDate";
	public static final String PARAM_NARROWCONDITION_ENDOPENDATE = "endOpenDate";
	public static final String PARAM_NARROWCONDITION_NOTUSEOPENDATE = "includeNotUseOpenDate";

/**
 * All five narrowing templates fix includeHidden to false. ALL has no slots. FROM and TO take the
 * includeNotUseOpenDate text plus one %d. FROM_TO takes that text, then start and end as %d in
 * that order. NOTUSEOPENDATE sets includeUseOpenDate to false. The includeNotUseOpenDate slot is
 * unquoted, so it must be the text true or false.
 */
public static final String VALUE_NARROWCONDITION_FORMAT_ALL = "{ \"includeNotUseOpenDate\":true, \"includeUseOpenDate\":true, \"includeHidden\":false }";
public static final String VALUE_NARROWCONDITION_FORMAT_FROM = "{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"startOpenDate\":%d, \"includeHidden\":false }";
public static final String VALUE_NARROWCONDITION_FORMAT_TO = "{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"endOpenDate\":%d, \"includeHidden\":false }";
public static final String VALUE_NARROWCONDITION_FORMAT_FROM_TO = "{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"startOpenDate\":%d, \"endOpenDate\":%d, \"includeHidden\":false }";
public static final String VALUE_NARROWCONDITION_FORMAT_NOTUSEOPENDATE = "{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":false, \"includeHidden\":false }";

/**
 * Constants for OpCode
 */
public static final int OPCODE_NONE = -1;
/**
 * OPCODE_NONE is -1, outside the 1 to 3 range used by the reported and cancelled codes.
 */
public static final int OPCODE_REPORTED = 1;					// 答案提出済
public static final int OPCODE_CANCELED_REPORT_BY_STUDENT = 2;	// 受講生取消済
public static final int OPCODE_CANCELED_REPORT_BY_TEACHER = 3;	// 教員取消済

/**
 * Constants for SetReport
 */
public static final int REPORT_VAL_REPORT = 1;
/**
 * These report values equal OPCODE_REPORTED, OPCODE_CANCELED_REPORT_BY_STUDENT and
 * OPCODE_CANCELED_REPORT_BY_TEACHER (1, 2 and 3), so a code read from the opCode response key
 * compares directly with them.
 */
public static final int REPORT_VAL_CANCEL_REPORT_BY_STUDENT = 2;
public static final int REPORT_VAL_CANCEL_REPORT_BY_TEACHER = 3;

/**
 * Operation values
 */
public static final int OPERATION_VAL_MANUAL_START = 1;
/**
 * Operation codes run from 1 to 6 with no gap.
 */
public static final int OPERATION_VAL_MANUAL_END = 2;
public static final int OPERATION_VAL_AUTO_START = 3;
public static final int OPERATION_VAL_AUTO_END = 4;
public static final int OPERATION_VAL_MANUAL_CANCEL_START = 5;
public static final int OPERATION_VAL_MANUAL_RE_START = 6;

/**
 * Room status values
 */
public static final int STATUS_VALID = 0;
/**
 * Status codes run from 0 to 2, with 0 for a valid room.
 */
public static final int STATUS_INVALID_ROOM = 1;
public static final int STATUS_DELETED_ROOM = 2;

/**
 * Constants for SetReport & UpdateRoomInfo
 */
public static final int VALIDFLAG_VALUE_DEFAULT = 0;
/**
 * 32768 is 0x8000. The two derived flags add to it, so DEADLINE_ENABLED is 32769 (0x8001) and
 * SCORE_ENABLED is 32780 (0x800C). All three share bit 15, and the two derived ones differ in the
 * low bits.
 */
public static final int VALIDFLAG_VALUE_VALID_MODE2 = 32768;
public static final int VALIDFLAG_VALUE_DEADLINE_ENABLED = VALIDFLAG_VALUE_VALID_MODE2 + 0x0001;    // 期限設定
public static final int VALIDFLAG_VALUE_SCORE_ENABLED = VALIDFLAG_VALUE_VALID_MODE2 + 0x000c;

/**
 * Constants for SetReport
 */
public static final String PARAM_LOCK_MODE2 = "lockMode2";
public static final int LOCK_MODE2_VALUE_DEFAULT = 1;
public static final String PARAM_NEEDLOG = "needLog";

/**
 * Constants for SetReport
 */
public static final String PARAM_REPORT_MODE2 = "reportMode2";
public static final int REPORT_MODE2_VALUE_DEFAULT = 65;
public static final String PARAM_BEFORE_MODE2 = "beforeMode2";
public static final int BEFORE_MODE2_VALUE_HIDDEN = 0;		// 非表示
public static final int BEFORE_MODE2_VALUE_READONLY = 1;		// 見せるのみ
public static final int BEFORE_MODE2_VALUE_DEFAULT = 3;

public static final String PARAM_AFTER_MODE2 = "afterMode2";
public static final int AFTER_MODE2_VALUE_HIDDEN = 0;			// 非表示
public static final int AFTER_MODE2_VALUE_READONLY = 17;		// 見せるのみ
public static final int AFTER_MODE2_VALUE_DEFAULT = 19;

public static final String PARAM_REMAND_MODE2 = "remandMode2";
public static final int REMAND_MODE2_VALUE_DEFAULT = 19;

public static final String PARAM_TESTING_MODE2 = "testingMode2";
public static final int TESTING_MODE2_VALUE_DEFAULT = 19;

public static final String PARAM_ENDREPORT_MODE2 = "endReportMode2";
public static final int ENDREPORT_MODE2_VALUE_HIDDEN = 0;
public static final int ENDREPORT_MODE2_VALUE_READONLY = 1;

public static final String SCORESTRING_CLEARSCORE = "ClearScore";

 /**
  * Constants for guest authentication
  */
 public static final String VALUE_AUTHINFO_FORMAT_FOR_GUEST = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }";
 
 /**
  * Constants for CreateUniqueID
  */
 public static final String VALUE_AUTHINFO_FORMAT_FOR_CREATEUNIQUEID = "{ \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }";
 
 /**
  * Constants for CabinetLogin
  */
 public static final String VALUE_AUTHINFO_FORMAT_FOR_CABINET = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
 /**
  * Both cabinet templates take eight arguments: deviceID, deviceCode, userID, the fifth value,
  * productName, productVersion, locale and companyID. They differ only in that fifth field,
  * userPassword in one and qwd in the other. The guest template takes five arguments and the
  * CreateUniqueID template four, since it has no deviceID.
  */
 public static final String VALUE_AUTHINFO_FORMAT_FOR_CABINET_WITH_QWD = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";

 /**
  * Keys in response JSON dictionaries
  */
 public static final String RESPONSE_JSONDIC_KEY_ACTIVELOGIN = "activeLogin";
 public static final String RESPONSE_JSONDIC_KEY_ADMINPASSWORD = "adminPassword";
 public static final String RESPONSE_JSONDIC_KEY_CHANGRELOGLIST = "changeLogList";
 public static final String RESPONSE_JSONDIC_KEY_CONTENTSATTRIBUTE = "contentsAttribute";
 public static final String RESPONSE_JSONDIC_KEY_CREATEDATE = "createDate";
 public static final String RESPONSE_JSONDIC_KEY_DEVICEID = "deviceID";
 public static final String RESPONSE_JSONDIC_KEY_DIRECTION_VERSION = "clientDirectionVersion";
 public static final String RESPONSE_JSONDIC_KEY_DOCUMENTID = "documentId";
 public static final String RESPONSE_JSONDIC_KEY_DOCUMENTLIST = "documentList";
 public static final String RESPONSE_JSONDIC_KEY_DRIVEID = "driveId";
 public static final String RESPONSE_JSONDIC_KEY_ERRORCODE = "errorCode";
 public static final String RESPONSE_JSONDIC_KEY_ERRORMESSAGE = "errorMessage";
 public static final String RESPONSE_JSONDIC_KEY_EXECUTEDTIME = "executedTime";
 public static final String RESPONSE_JSONDIC_KEY_EXECUTIONHISTORY = "executionHistory";
 public static final String RESPONSE_JSONDIC_KEY_FIRSTREPORTTIME = "firstReportTime";
 public static final String RESPONSE_JSONDIC_KEY_ISOWNER = "isOwner";
 public static final String RESPONSE_JSONDIC_KEY_LASTMODIFYTIME = "lastModifyTime";
 public static final String RESPONSE_JSONDIC_KEY_LASTSEQUENCE = "lastSequence";
 public static final String RESPONSE_JSONDIC_KEY_LATESTREPORTTIME = "latestReportTime";
 public static final String RESPONSE_JSONDIC_KEY_LOGINPASSWORD = "loginPassword";
 public static final String RESPONSE_JSONDIC_KEY_MEMBERLIST = "memberList";
 public static final String RESPONSE_JSONDIC_KEY_MEMO = "memo";
 public static final String RESPONSE_JSONDIC_KEY_MESSAGE = "message";
 public static final String RESPONSE_JSONDIC_KEY_NICKNAME = "nickname";
 public static final String RESPONSE_JSONDIC_KEY_OPCODE = "opCode";
 public static final String RESPONSE_JSONDIC_KEY_OPENDATE = "openDate";
 public static final String RESPONSE_JSONDIC_KEY_OPERATION = "operation";
 public static final String RESPONSE_JSONDIC_KEY_OWNERNAME = "ownerName";
 public static final String RESPONSE_JSONDIC_KEY_PRIVATEFLAG = "privateFlag";
 public static final String RESPONSE_JSONDIC_KEY_PROTOCOL_VERSION = "serverProtocolVersion";
 public static final String RESPONSE_JSONDIC_KEY_REPORT = "report";
 public static final String RESPONSE_JSONDIC_KEY_RESPONSECODE = "responseCode";
 public static final String RESPONSE_JSONDIC_KEY_RESULT = "result";
 public static final String RESPONSE_JSONDIC_KEY_ROLE = "role";
 public static final String RESPONSE_JSONDIC_KEY_ROLELIST = "roleList";
 /**
  * The four role keys use the same strings as the MODIFY_ROLE_PARAM_VALUE_ constants and the role
  * fields in the room info templates, apart from owner, which appears only here.
  */
 public static final String RESPONSE_JSONDIC_KEY_ROLE_OWNER = "owner";
 public static final String RESPONSE_JSONDIC_KEY_ROLE_PRESENTER = "presenter";
 public static final String RESPONSE_JSONDIC_KEY_ROLE_SPEAKER = "speaker";
 public static final String RESPONSE_JSONDIC_KEY_ROLE_VISITOR = "visitor";
 public static final String RESPONSE_JSONDIC_KEY_ROOMID = "roomID";
 /**
  * "roomId" here and "roomID" in RESPONSE_JSONDIC_KEY_ROOMID are different keys to a
  * case-sensitive map lookup.
  */
 public static final String RESPONSE_JSONDIC_KEY_ROOMID_S = "roomId";
 public static final String RESPONSE_JSONDIC_KEY_ROOMLIST = "roomList";
 public static final String RESPONSE_JSONDIC_KEY_ROOMMODE = "roomMode";
 public static final String RESPONSE_JSONDIC_KEY_ROOMSETTINGLIST = "roomSettingList";
 public static final String RESPONSE_JSONDIC_KEY_ROOMTYPE = "roomType";
 public static final String RESPONSE_JSONDIC_KEY_SAVESIZE = "saveSize";
 public static final String RESPONSE_JSONDIC_KEY_SCORE = "score";
 public static final String RESPONSE_JSONDIC_KEY_SCORELIST = "scoreList";
 public static final String RESPONSE_JSONDIC_KEY_SCORESTRING = "scoreString";
 public static final String RESPONSE_JSONDIC_KEY_SECUREROOM = "secureRoom";
 public static final String RESPONSE_JSONDIC_KEY_SERVERADDRESS = "serverAddress";
 public static final String RESPONSE_JSONDIC_KEY_SERVERPORT = "serverPort";
 public static final String RESPONSE_JSONDIC_KEY_SESSIONID = "sessionID";
 public static final String RESPONSE_JSONDIC_KEY_SSL_SERVERADDRESS = "sslServerAddress";
 public static final String RESPONSE_JSONDIC_KEY_SSL_SERVERPORT = "sslServerPort";
 public static final String RESPONSE_JSONDIC_KEY_STATUS = "status";
 public static final String RESPONSE_JSONDIC_KEY_STATUSCODE = "statusCode";
 public static final String RESPONSE_JSONDIC_KEY_STATUSLIST = "statusList";
 public static final String RESPONSE_JSONDIC_KEY_TESTINGLOGLIST = "testingLogList";
 public static final String RESPONSE_JSONDIC_KEY_TITLE = "title";
 public static final String RESPONSE_JSONDIC_KEY_TRAFFIC = "traffic";
 public static final String RESPONSE_JSONDIC_KEY_UPDATETIME = "updateTime";
 public static final String RESPONSE_JSONDIC_KEY_UPDATOR = "updator";
 public static final String RESPONSE_JSONDIC_KEY_UPDATORNAME = "updatorName";
 public static final String RESPONSE_JSONDIC_KEY_USERID = "userID";
 public static final String RESPONSE_JSONDIC_KEY_USERLIST = "userList";
 public static final String RESPONSE_JSONDIC_KEY_USERNAME = "userName";
 /**
  * The type, address and userId keys match the fields written by VALUE_ROOMINFO_USER_FORMAT.
  * RESPONSE_JSONDIC_KEY_USER_NICKNAME has the same value as RESPONSE_JSONDIC_KEY_NICKNAME.
  */
 public static final String RESPONSE_JSONDIC_KEY_USER_ADDRESS = "address";
 public static final String RESPONSE_JSONDIC_KEY_USER_CLASSNUMBER = "classNumber";
 public static final String RESPONSE_JSONDIC_KEY_USER_NICKNAME = "nickname";
 public static final String RESPONSE_JSONDIC_KEY_USER_TYPE = "type";
 public static final String RESPONSE_JSONDIC_KEY_USER_USERID = "userId";
}
