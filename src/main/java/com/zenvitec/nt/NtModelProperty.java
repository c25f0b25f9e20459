/*
 * String keys under which note, user, group and chat properties are stored in the model tree, plus
 * a few fixed values for some of those keys: the Android platform value and the group-id values
 * for a teacher and for no group. EDITSTATUS begins with a question mark and the chat keys with a
 * bracketed prefix, so callers should use these constants exactly rather than rebuilding the
 * strings.
 */
package com.zenvitec.nt;

/**
 * ModelTree のプロパティに関する定数
 */

public class NtModelProperty {
	public final static String EDITSTATUS      = "?editstatus";

	public static final String MMJDF_MODELPROP_CLASS_NUMBER = "class-number";
	public static final String MMJDF_MODELPROP_CHAT_NICKNAME = "[chat]nickname";
	public static final String MMJDF_MODELPROP_CHAT_TIMESTAMP = "[chat]timestamp";

	public static final String MMJDF_MODELPROP_USER_ID = "user-id";

	public static final String DOCID           = "docID";
	public static final String NOTE_PASSWORD   = "password";
	public static final String SAVE_ON_END     = "isSaveOnEnd";
	public static final String NOTE_FORSCHOOL_GROUPLIST = "forSchoolGroupList";

	public static final String NOTE_LOCAL_INFO = "localInfo";

	public static final String NOTE_CANONICAL_PAGE_LIST = "canonicalPageList";

	public static final String MMJDF_MODELPROP_GROUP_ID = "group-id";
	public static final String MMJDF_MODELPROP_USER_NAME = "user-name";
	public static final String MMJDF_MODELPROP_GROUP_NAME = "group-name";

	public static final String MMJDF_MODELPROP_USER_LIST = "user-list"; // ユーザーリスト

	public static final String NOTE_CHATDATA       = "chatdata";

	public static final String NOTE_SCREEN_SHORT   = "screenShort"; 
	public static final String NOTE_SCREEN_LONG    = "screenLong"; 
	public static final String NOTE_PLATFORM       = "platform"; 
	public static final String NOTE_PLATFORM_ANDRLID = "android"; 

	/**
	 * Values stored under MMJDF_MODELPROP_GROUP_ID, compared as exact strings.
	 */
	public static final String MMJNT_MODELPROPVALUE_GROUP_ID_TEACHER = "TEACHER";
	public static final String MMJNT_MODELPROPVALUE_GROUP_ID_NONGROUP = "";
}
