/*
 * Holds the fixed strings and numbers of a line-based text protocol with a collaboration server:
 * separators, packet framing, outgoing command templates for String.format, names of incoming
 * commands, wire keys, and the enumerated values for room type, room mode, roles, properties and
 * mode2 bit flags. Outgoing command templates are key:value pairs joined by single spaces, led by
 * the cmd key and ended by a newline. PACKET_FORMAT then wraps a payload into a tab-separated
 * frame. No state is kept, and every field is public static final.
 */
package com.zenvitec.ns.socket;

public class NsCollaboSocketConstants {
	
	/**
	 * Tab splits the three fields of a frame built by PACKET_FORMAT.
	 */
	public static final String SEPARATOR_PACKET                       = "\t";
	/**
	 * Space separates pairs and colon separates a key from its value, as in "cmd:LogoutRoom
	 * rid:r1".
	 */
	public static final String SEPARATOR_KEY                          = " ";
	public static final String SEPARATOR_VALUE                        = ":";
	/**
	 * SEPARATOR_EQUAL, SPLIT_SEPARATOR_EQUAL and PROP_VAL_SCHOOL_PSESONAL_STATUS_DELIMITA all hold
	 * "=", so any of them splits the same text the same way.
	 */
	public static final String SEPARATOR_EQUAL                        = "=";
	public static final String SPLIT_SEPARATOR_COMMA                  = ",";
	public static final String SPLIT_SEPARATOR_EQUAL                  = "=";

	public static final String BOOTHID_ROOM                           = "ROOM";
	
	public static final String BOOTHID_STATUS                         = "*";
	public static final String BOOTHID_RECORDING                      = "RECORDING";
	public static final String BOOTHID_CHAT                           = "CHAT";
	/**
	 * 100 * 1024 gives 102400.
	 */
	public static final int BUFFER_SIZE                               = 100 * 1024;
	/**
	 * 3 * 60 gives 180; if CONNECTING_CHECK_INTERVAL is in the same unit, the timeout spans 180 /
	 * 30 = 6 checks.
	 */
	public static final int CONNECTING_TIMEOUT                        = 3 * 60;
	public static final int CONNECTING_CHECK_INTERVAL                 = 30;
	
	/**
	 * A frame opens with a newline and then three tab-separated fields; format(PACKET_FORMAT, "a",
	 * "b", "c") gives "\na\tb\tc".
	 */
	public static final String PACKET_FORMAT                          = "\n%s\t%s\t%s";
	/**
	 * format(PACKETNO_FORMAT, 7) gives "C7"; the argument must be an integer type because of %d.
	 */
	public static final String PACKETNO_FORMAT                        = "C%d";
	
	// sent command
	public static final String CMD_OPENCONNECTION                     = "OpenConnection";
	/**
	 * Has no placeholders, so it can be sent as-is without String.format.
	 */
	public static final String CMD_PINGRESULT_FORMAT                  = "cmd:PingResult\n";
	/**
	 * format(CMD_POSTDATA_FORMAT, 1, 0, "12", "abc") gives "cmd:PostData loop:1 save:0 rsize:12 a:
	 * data:abc z:\n", with the data pair framed by the empty-valued keys a and z. loop and save
	 * use %d, so passing a String for them throws IllegalFormatConversionException.
	 */
	public static final String CMD_POSTDATA_FORMAT                    = "cmd:PostData loop:%d save:%d rsize:%s a: data:%s z:\n";
	/**
	 * Binary variant carries no data pair; binary takes an integer through %d, while rsize stays a
	 * %s string.
	 */
	public static final String CMD_POSTDATA_BINARY_FORMAT             = "cmd:PostData loop:%d save:%d rsize:%s binary:%d\n";
	/**
	 * Arguments fill rid, did, sid and name in that order, all through %s.
	 */
	public static final String CMD_LOGINROOM_FORMAT                   = "cmd:LoginRoom rid:%s did:%s sid:%s name:%s\n";
	public static final String CMD_LOGOUTROOM_FORMAT                  = "cmd:LogoutRoom rid:%s\n";
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_FORMAT       = "cmd:AddNotifyBoothUpdated bidseq:%s\n";
	/**
	 * last uses %d, so it needs an integer argument.
	 */
	public static final String CMD_ATTACHBOOTH_FORMAT                 = "cmd:AttachBooth bid:%s last:%d\n";
	public static final String CMD_DETACHBOOTH_FORMAT                 = "cmd:DetachBooth bid:%s\n";
	/**
	 * Bare command names without the "cmd:" prefix or trailing newline, unlike the *_FORMAT
	 * templates.
	 */
	public static final String CMD_POSTMESSAGE                        = "PostMessage";
	public static final String CMD_PING                               = "Ping";
	public static final String CMD_POSTDATA                           = "PostData";
	
	/**
	 * ChangeMode takes a separate key and value. ChangeMode2 takes one preformatted string:
	 * format(CMD_CHANGEMODE2_FORMAT, CMD_CHANGEMODE2_PARAM_START) gives "cmd:ChangeMode2
	 * manualStartTime:-2\n".
	 */
	public static final String CMD_CHANGEMODE_FORMAT                  = "cmd:ChangeMode key:%s value:%s\n";
	public static final String CMD_CHANGEMODE2_FORMAT                 = "cmd:ChangeMode2 %s\n";
	public static final String CMD_CHANGEPROPERTY_FORMAT              = "cmd:ChangeProperty key:%s value:%s\n";
	public static final String CMD_CHANGEMEMBERSMODE_FORMAT           = "cmd:ChangeMembersMode userID:%s key:%s value:%s\n";
	public static final String CMD_CHANGEMEMBERSPROPERTY_FORMAT       = "cmd:ChangeMembersProperty userID:%s key:%s value:%s\n";
	/**
	 * Same as CMD_CHANGEMEMBERSPROPERTY_FORMAT but without the userID pair.
	 */
	public static final String CMD_CHANGEMEMBERSPROPERTY_ALLUSER_FORMAT = "cmd:ChangeMembersProperty key:%s value:%s\n";

	// sent param
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_PARAM_FORMAT = "%s=%d";
	/**
	 * Each is already a key:value pair, so it drops unchanged into the %s of
	 * CMD_CHANGEMODE2_FORMAT.
	 */
	public static final String CMD_CHANGEMODE2_PARAM_END              = "manualEndTime:-2";
	public static final String CMD_CHANGEMODE2_PARAM_CANCEL_START     = "manualStartTime:-3";
	public static final String CMD_CHANGEMODE2_PARAM_START            = "manualStartTime:-2";
	
	// received command
	public static final String CMD_LOGINROOM_RESULT                   = "LoginRoomResult";
	public static final String CMD_LOGOUTROOM_RESULT                  = "LogoutRoomResult";
	/**
	 * Names without the Result suffix have no sent command of the same name in this class.
	 */
	public static final String CMD_BOOTHUPDATED                       = "BoothUpdated";
	public static final String CMD_ROOMUPDATED                        = "RoomUpdated";
	public static final String CMD_ADDNOTIFYBOOTHUPDATED_RESULT       = "AddNotifyBoothUpdatedResult";
	public static final String CMD_ATTACHBOOTH_RESULT                 = "AttachBoothResult";
	public static final String CMD_DETACHBOOTH_RESULT                 = "DetachBoothResult";
	public static final String CMD_POSTDATA_RESULT                    = "PostDataResult";
	
	public static final String CMD_MODE2CHANGED                       = "Mode2Changed";
	public static final String CMD_SCORECHANGED                       = "ScoreChanged";
	public static final String CMD_ROLECHANGED                        = "RoleChanged";
	public static final String CMD_MODECHANGED                        = "ModeChanged";
	public static final String CMD_CHANGEMODE_RESULT                  = "ChangeModeResult";
	public static final String CMD_CHANGEMODE2_RESULT                 = "ChangeMode2Result";
	public static final String CMD_CHANGEPROPERTY_RESULT              = "ChangePropertyResult";
	public static final String CMD_CHANGEMEMBERSMODE_RESULT           = "ChangeMembersModeResult";
	public static final String CMD_CHANGEMEMBERSPROPERTY_RESULT       = "ChangeMembersPropertyResult";
	public static final String CMD_PROPERTYCHANGED                    = "PropertyChanged";
	public static final String CMD_SETTINGCHANGED                     = "SettingChanged";
	
	//// received command
	public static final String ROOMUPDATED_KEY_VAL_USER               = "user";

	// room updated values
	public static final String ROOMULDATED_VALUE_VAL_LOGIN            = "login";
	public static final String ROOMULDATED_VALUE_VAL_LOGOUT           = "logout";
	public static final String ROOMULDATED_VALUE_VAL_ROLE             = "role";
	public static final String ROOMULDATED_VALUE_VAL_MODE             = "mode";
	public static final String ROOMULDATED_VALUE_VAL_PROP             = "prop";
	
	// room updated keys
	public static final String ROOMUPDATED_KEY_VAL_RMODE              = "rmode";
	/**
	 * Holds the same string as SOCKET_KEY_ROOMTYPE, as ROOMUPDATED_KEY_VAL_RMODE does with
	 * SOCKET_KEY_ROOMMODE, so a comparison by value can't tell them apart.
	 */
	public static final String ROOMUPDATED_KEY_VAL_RTYPE              = "rtype";
	// role value
	public static final String ROLE_VAL_ENABLE                        = "enable";
	/**
	 * ROLE_VAL_ENABLE and ROLE_VAL_DISABLE hold the same strings as MODE_VAL_ENABLE and
	 * MODE_VAL_DISABLE.
	 */
	public static final String ROLE_VAL_DISABLE                       = "disable";
	
	// room type
	public static final String ROOMTYPE_FORMAL                        = "formal";
	public static final String ROOMTYPE_CASUAL                        = "casual";
	public static final String ROOMTYPE_LIMITED                       = "limited";
	
	// room mode
	public static final String ROOMMODE_FREE                          = "free";
	public static final String ROOMMODE_DELETED                       = "deleted";
	public static final String ROOMMODE_LOCKOUT                       = "lockout";
	public static final String ROOMMODE_READONLY                      = "readonly";

	/**
	 * MODE_KEY_SPEAKER and MODE_KEY_PRESENTER hold the same strings as ROLE_KEY_SPEAKER and
	 * ROLE_KEY_PRESENTER.
	 */
	public static final String MODE_KEY_SPEAKER                       = "speaker";
	public static final String MODE_KEY_PRESENTER                     = "presenter";
	public static final String MODE_KEY_LOG                           = "log";
	public static final String MODE_KEY_OWNER                         = "owner";
	public static final String MODE_KEY_CLERK                         = "clerk";
	public static final String MODE_KEY_SCHOOL_TEACHER                = "teacher";
	public static final String MODE_KEY_GUEST                         = "guest";
	public static final String MODE_VAL_ENABLE                        = "enable";
	public static final String MODE_VAL_DISABLE                       = "disable";
	/**
	 * "none" is a third state besides enable and disable, so a check for "not enable" also matches
	 * it.
	 */
	public static final String MODE_VAL_NONE                          = "none";

	public static final String ROLE_KEY_SPEAKER                       = "speaker";
	public static final String ROLE_KEY_PRESENTER                     = "presenter";
	
	/**
	 * "cmd" is the key that leads each outgoing command template.
	 */
	public static final String SOCKET_KEY_COMMAND                     = "cmd";
	/**
	 * binary, loop, save and data are the same keys the PostData templates write.
	 */
	public static final String SOCKET_KEY_BINARY                      = "binary";
	public static final String SOCKET_KEY_SEQ                         = "seq";
	public static final String SOCKET_KEY_MESSAGE                     = "message";
	public static final String SOCKET_KEY_MSG                         = "msg";
	public static final String SOCKET_KEY_LOOP                        = "loop";
	public static final String SOCKET_KEY_SAVE                        = "save";
	public static final String SOCKET_KEY_DATA                        = "data";
	
	/**
	 * rid matches the key in the LoginRoom and LogoutRoom templates.
	 */
	public static final String SOCKET_KEY_ROOMID                      = "rid";
	public static final String SOCKET_KEY_DCID                        = "dcid";
	public static final String SOCKET_KEY_USERID                      = "uid";
	public static final String SOCKET_KEY_NAME                        = "name";
	
	/**
	 * bid matches the key in the AttachBooth and DetachBooth templates.
	 */
	public static final String SOCKET_KEY_BOOTHID                     = "bid";
	public static final String SOCKET_KEY_ROLE                        = "role";
	public static final String SOCKET_KEY_ROOMMODE                    = "rmode";
	public static final String SOCKET_KEY_ROOMTYPE                    = "rtype";
	public static final String SOCKET_KEY_MODE                        = "mode";
	public static final String SOCKET_KEY_PROP                        = "prop";
	public static final String SOCKET_KEY_BINARYDATA                  = "binaryData";
	public static final String SOCKET_KEY_DATE                        = "date";
	
	
	public static final String SOCKET_KEY_BEFORE_MODE2                = "beforeMode2";
	public static final String SOCKET_KEY_AFTER_MODE2                 = "afterMode2";
	
	// beforeMode2
	public static final String SOCKET_KEY_KEY1                        = "key1";
	public static final String SOCKET_KEY_KEY2                        = "key2";
	
	// afterMode2
	public static final String SOCKET_KEY_STARTTIME                   = "startTime";
	public static final String SOCKET_KEY_ENDTIME                     = "endTime";
	
	
	public static final String SOCKET_KEY_KEY                         = "key";
	public static final String SOCKET_KEY_VALUE                       = "value";
	
	public static final String SOCKET_KEY_MODE2                       = "mode2";
		
	/*	mode2変更理由 String key※継続報告も想定	*/
	public static final String SOCKET_KEY_STARTEND                    = "startEnd"; // "0" ビフォア、 "1" テスト、 "2" 報告
	public static final int STARTEND_BEFORE                           = 0; 		// ビフォア
	public static final int STARTEND_TESTING                          = 1; 		// 自主学習・・・ テスト報告（建前はテスト、実体は最終報告）
	public static final int STARTEND_AFTER                            = 2; 		// 報告
	
	public static final String SOCKET_KEY_REMAND_MODE2                = "remandMode2";			// 差し戻して修正 on/off
	public static final String SOCKET_KEY_REPORT_MODE2                = "reportMode2";			// 次レベルに報告 on/off
	public static final String SOCKET_KEY_ENDREPORT_MODE2             = "endReportMode2";		// 最終(報告)に提出 on/off
	public static final String SOCKET_KEY_LOCK_MODE2                  = "lockMode2";			// 教師or教育委員会にロック on/off
	public static final String SOCKET_KEY_TESTING_MODE2               = "testingMode2";			// 教師or教育委員会に提出 on/off

	public static final String SOCKET_KEY_TITLE                       = "title";
	public static final String SOCKET_KEY_STATUS                      = "status";
	public static final String SOCKET_KEY_SELF                        = "self";
	public static final String SOCKET_KEY_ROOMSETTING                 = "setting";
	public static final String SOCKET_KEY_NOW                         = "now";

	
	/**
	 * The four status values below are distinct lowercase strings, and each differs from the "="
	 * delimiter that follows them.
	 */
	public static final String PROP_KEY_SCHOOL_PERSONAL_STATUS        = "schoolPersonalStatus";
	public static final String PROP_VAL_SCHOOL_PSESONAL_STATUS_NOTYET = "notyet";
	public static final String PROP_VAL_SCHOOL_PSESONAL_STATUS_DOIT   = "doit";
	public static final String PROP_VAL_SCHOOL_PSESONAL_STATUS_HELP   = "help";
	public static final String PROP_VAL_SCHOOL_PSESONAL_STATUS_OFFLINE = "offline";
	public static final String PROP_VAL_SCHOOL_PSESONAL_STATUS_DELIMITA = "=";

	
	/**
	 * The flags combine with bitwise OR, for example MODE2_READ | MODE2_WRITE is 3 and adding
	 * MODE2_CANREPORT gives 0x13, which is 19. Test one flag with (mode2 & MODE2_CANREPORT) != 0.
	 * MODE2_NONE is 0, so it is matched by equality, because mode2 & 0 is always 0.
	 */
	public static final int MODE2_NONE                                = 0;
	public static final int MODE2_READ                                = (1 << 0); // 0x0001:読み取り
	public static final int MODE2_WRITE                               = (1 << 1); // 0x0002:書き込み
	public static final int MODE2_CANREPORT                           = (1 << 4); // 0x0010: 報告可能
	public static final int MODE2_CANCANCELREPORT                     = (1 << 6); // 0x0040:提出済みなら報告取消し可能
	
	public static final String PROP_KEY_VIEWINGPOSITION               = "viewingPosition";
	public static final String PROP_KEY_EDITTEXTUNIT                  = "editTextUnit";
	public static final String PROP_KEY_VIEWINGLAYER                  = "viewingLayer";
	public static final String PROP_KEY_PRIVATELAYER                  = "privateLayer";
	public static final String PROP_KEY_RECORDING_SOUND_UNIT		  = "recordingSoundUnit";	//録音座標
	public static final String PROP_KEY_SCHOOL_LOCK_SCREEN		      = "schoolLockScreen";		//学校ロック画面
	
	/**
	 * These match Boolean.toString output, so Boolean.parseBoolean reads them back; any other text
	 * parses as false.
	 */
	public static final String PROP_VAL_TRUE                          = "true";
	public static final String PROP_VAL_FALSE                         = "false";
	
	public static final int PROP_VALUE_RECORDING_SOUND_UINT_IS_START  = 0; //録音開始か否か(1：開始、0：停止)
	public static final int PROP_VALUE_RECORDING_SOUND_UINT_UNIT_ID   = 1; //送ってきたユーザーのunitID
	
}
