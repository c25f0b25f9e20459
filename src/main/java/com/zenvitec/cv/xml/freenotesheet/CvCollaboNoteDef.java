/*
 * Holds the XML element and attribute names used only by collaboration notes. The free-note
 * subconverter reads canonical page lists, chats and group lists with them, but only when its
 * context is a CvAtCollaboConvertContext, and it looks them up under the free-note-sheet
 * namespace.
 */
package com.zenvitec.cv.xml.freenotesheet;

public class CvCollaboNoteDef {
	
	public static final String MODELTYPE = "$sharenote";
	public final static String OPTION_DROP_PRIVATE_LAYER = "dropPrivateLayer";
	
	// ファイル名
	public static final String FILE_PREFIX					= "freenotesheet";
	
	// free-note-sheet要素
	public static final String ELEMENT_CANONICAL_PAGE_LIST		= "canonical-page-list";
	/**
	 * Each canonical-page child adds its page-id to the note's canonicalPageList property, in
	 * document order.
	 */
	public static final String ELEMENT_CANONICAL_PAGE			= "canonical-page";
	public static final String ELEMENT_CHAT_LIST				= "chat-list";
	/**
	 * Each chat element's ref names data that is imported as a separate model.
	 */
	public static final String ELEMENT_CHAT						= "chat";
	public static final String ELEMENT_FORSCHOOL_GROUP_LIST		= "forschool-group-list";
	public static final String ELEMENT_GROUP					= "group";
	public static final String ELEMENT_USER_LIST				= "user-list";
	public static final String ELEMENT_USER						= "user";
	
	// 属性名
	public final static String ATTR_PAGE_ID			= "page-id";
	public final static String ATTR_GROUP_ID 		= "group-id";
	public final static String ATTR_REF 			= "ref";
	public final static String ATTR_USER_ID 		= "user-id";
	public final static String ATTR_USER_NAME 		= "user-name";
	public final static String ATTR_CLASS_NUMBER 	= "class-number";
	public final static String ATTR_TIMESTAMP 		= "timestamp";
	public final static String ATTR_NICKNAME 		= "nickname";
	public final static String ATTR_GROUP_NAME 		= "group-name";

}
