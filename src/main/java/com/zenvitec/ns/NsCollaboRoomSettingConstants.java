/*
 * Holds the keys and default values for room settings. The three key strings equal the property
 * names that NsCollaboSettings reads, and the defaults are what its getters return when a property
 * is missing from the model.
 */
package com.zenvitec.ns;

/**
 * ルーム設定関連で使う定数クラス
 *
 */
public class NsCollaboRoomSettingConstants {
	
	/** アプリ内で使う値 */
	public static final String  ROOMSETTING_KEY1 = "#ClassRoom";
	
	/** [DCコラボ]学校内で作るコラボ共通の名称 */
	public static final String ROOMSETTING_ALLOW_TO_JOIN_NOTE_KEY = "allowToJoinNote";

	/** [DCコラボ]学校内で作るコラボの設定値 */
	public static final boolean ROOMSETTING_ALLOW_TO_JOIN_NOTE_DEFAULT = true;

	/** [DCコラボ]学校内で作るコラボ共通の名称 */
	public static final String ROOMSETTING_ALLOW_TO_OPERATION_PAGE_KEY = "allowToOpePage";
	
	/** [DCコラボ]学校内で作るコラボの設定値 */
	public static final boolean ROOMSETTING_ALLOW_TO_OPERATION_PAGE_KEY_DEFAULT = false;
	/**
	 * A variant for students that allows page operation, unlike the general default of false.
	 */
	public static final boolean ROOMSETTING_ALLOW_TO_OPERATION_PAGE_KEY_DEFAULT_FOR_STUDENT = true;

	/** [DCコラボ]学校内で作る他の人のコラボ編集の可否 */
	public static final String ROOMSETTING_ALLOW_TO_EDIT_OTHERS_WRITINGS_KEY = "allowToEditOths";
	
	/** [DCコラボ]学校内で作るコラボの設定値 */
	public static final boolean ROOMSETTING_ALLOW_TO_EDIT_OTHERS_WRITINGS_KEY_DEFAULT = true;
	
}
