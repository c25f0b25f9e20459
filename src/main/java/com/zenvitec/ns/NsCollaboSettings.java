/*
 * Gives typed access to a collaboration settings model through getModel() and _model, and every
 * setter writes straight into that model. Besides the basic room settings, the model holds a
 * nickname map keyed by "userID@contentID" and a "map" submodel of the last received sequence
 * number per booth. It also holds a "node" queue of pending send data, walked with handles by
 * nextSendingData, and a list of updated booth IDs. Submodels and lists are created lazily on the
 * first write, and reads fall back to -1, empty collections or constant defaults when nothing is
 * stored.
 */
package com.zenvitec.ns;

import com.zenvitec.cm.Blob;
import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.NtPageController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NsCollaboSettings extends Settings {
	// ルームIDのプロパティ
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID = "roomIdForBiz";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ = "roomIdForBiz";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_CONSUMER = "roomId";

	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD = "roomPassword";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID = "companyId";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_SYARETYPE = "shareType";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID = "ownerDcUserId";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_SECURE_ROOM = "secureRoom";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME = "ownerNickName";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION = "seedRevision";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_JOIN_NOTE = "allowToJoinNote";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_OPERATION_PAGE = "allowToOpePage";
	public static final String MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_EDIT_OTHERS_WRITINGS = "allowToEditOths";

	/** 設定モデルのバージョン.
	 ******************************************************************/
	public static final int MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_1 = 1;

	public static final int MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_2 = 2;

	/**
	 * LATEST is the upper end of the version range that NsCollaboSettingsCompatibilityHandler
	 * accepts, currently 2.
	 */
	public static final int MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST = MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_2;

	public static final String MMJNS_MODELPROPVALUE_COLLABOSETTINGS_SHARETYPE_FORSCHOOL = "forSchool";
	public static final String MMJNS_MODELPROPVALUE_COLLABOSETTINGS_SHARETYPE_FORSCHOOL_WITHDEADLINE = "forSchoolWithDeadline";

	public String getRoomId() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ); }
	public void setRoomId( String value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ, value); }

	public String getRoomPassword() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD); }
	public void setRoomPassword( String value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_PASSWORD, value); }

	public String getCompanyId() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID); }
	public void setCompanyId( String value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID, value); }
	
	public String getShareType() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_SYARETYPE); }
	/**
	 * Only "forSchoolWithDeadline" raises the model version to 2. Other values leave the version
	 * as it is, so a model raised to 2 stays at 2 even if the share type is changed back.
	 */
	public void setShareType( String value ) {
		getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SYARETYPE, value);
		if (MMJNS_MODELPROPVALUE_COLLABOSETTINGS_SHARETYPE_FORSCHOOL_WITHDEADLINE.equals(value)) {
			// "期限付きの校務コラボ"の場合、バージョンを 2 に
			getModel().setVersion(MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_2);
		}
	}

	public String getOwnerDcUserId() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID); }
	public void setOwnerDcUserId( String value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_DCUSERID, value); }

	/**
	 * A missing property reads as false.
	 */
	public boolean getSecureRoom() { return getModel().getPropertyAsBool(MMJNS_MODELPROP_COLLABOSETTINGS_SECURE_ROOM, false); }
	public void setSecureRoom( boolean value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SECURE_ROOM, value); }

	public String getOwnerNickName() { return getModel().getPropertyAsString(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME); }
	public void setOwnerNickName( String value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_OWNER_NICKNAME, value); }

	/**
	 * A missing seed revision reads as 0.
	 */
	public int getSeedRevision() { return getModel().getPropertyAsInt(MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION, 0); }
	public void setSeedRevision( int value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SEED_REVISION, value); }

	/**
	 * When the property is absent, the defaults come from NsCollaboRoomSettingConstants: joining a
	 * note is allowed, page operation is not, and editing others' writings is allowed.
	 */
	public boolean allowToJoinNote() { return getModel().getPropertyAsBool(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_JOIN_NOTE, NsCollaboRoomSettingConstants.ROOMSETTING_ALLOW_TO_JOIN_NOTE_DEFAULT); }
	public void setAllowToJoinNote( boolean value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_JOIN_NOTE, value); }

	public boolean allowToOperationPage() { return getModel().getPropertyAsBool(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_OPERATION_PAGE, NsCollaboRoomSettingConstants.ROOMSETTING_ALLOW_TO_OPERATION_PAGE_KEY_DEFAULT); }
	public void setAllowToOperationPage( boolean value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_OPERATION_PAGE, value); }

	public boolean allowToEditOthersWritings() { 
		return getModel().getPropertyAsBool(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_EDIT_OTHERS_WRITINGS, NsCollaboRoomSettingConstants.ROOMSETTING_ALLOW_TO_EDIT_OTHERS_WRITINGS_KEY_DEFAULT); 
	}
	public void setAllowToEditOthersWritings( boolean value ) { getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_ALLOW_TO_EDIT_OTHERS_WRITINGS, value); }

	public static final String MMJNS_COLLABO_SETTINGS_TYPE = "MMJNsShareSettings"; // コラボ受信状態を記録

	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES = "nicknames"; // コラボ受信状態のニックネームを持つプロパティ（マップタイプ）
	public static final String  MMJNS_COLLABO_SETTINGS_NICKNAME_KEY_SEPARATOR = "@"; // コラボ受信状態のニックネームマップタイプのキーを構成する情報（ユーザID）とのセパレーター

	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED = "received"; // マップタイプ (ブースID -> 最新のシーケンスナンバー)
	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_SENDING = "sending"; // ノードタイプ shareSendingData を子に持つ

	public static final String  MMJNS_MODELTYPE_COLLABOSETTINGS_SENDING_DATA = "shareSendingData";
	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA = "data"; // Blob : ストロークランやイメージデータそのもの
	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK = "sendBack"; // Boolean : 同一ユーザに送信する場合は 1
	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID = "boothID"; // String : データが帰属するブース ID
	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE = "ripOffSize"; // String : データが帰属する指定サイズ

	public static final String  MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS = "updatedBoothIds"; // 更新されたboothidリスト
	
	// コラボ接続時の受信状態を保持するクラス
	public NsCollaboSettings(SettingsManager settingsManager, String settingsName, IModel model) {
		super(settingsManager, settingsName, model);
	}
	
	/**
	 * A new settings model starts at version 1, and setShareType may raise it to 2 later.
	 */
	public static void buildInitModel(IModel model) {
		model.setVersion(MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_1);
	}
	
	/**
	 * Copies all nine basic fields, null values included. The share type goes through
	 * setShareType, so a deadline share type also sets the model version to 2.
	 */
	public void overwriteBasicSettingsFrom(NsCollaboBasicSettings otherSettings) {
		this.setRoomId(otherSettings.roomId);
		this.setRoomPassword(otherSettings.roomPassword);
		this.setCompanyId(otherSettings.companyId);
		this.setShareType(otherSettings.shareType);
		this.setOwnerDcUserId(otherSettings.ownerDcUserId);
		this.setSecureRoom(otherSettings.secureRoom);
		this.setAllowToJoinNote(otherSettings.allowToJoinNote);
		this.setAllowToOperationPage(otherSettings.allowToOperationPage);
		this.setAllowToEditOthersWritings(otherSettings.allowToEditOthersWritings);
	}
	
	public static String makeNickNamesMapKeyForUserID(String userID, String contentID)
	{
		// For example, userID "u1" and contentID "c9" give "u1@c9". A null part becomes the text
		// "null" through String.format.
		return String.format("%s%s%s", userID, MMJNS_COLLABO_SETTINGS_NICKNAME_KEY_SEPARATOR, contentID);
	}
	
	/**
	 * When the property is missing, a new empty HashMap is returned. Changes to that map are kept
	 * only if they are written back with setProperty, as addNickName does.
	 */
	public Map getNickNamesMap() {
		Map map = _model.getPropertyAsDictionary(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES);
		if (map == null) {
			map = new HashMap();
		}
		return map;
	}
	
	/**
	 * A second call with the same user and content overwrites the earlier nickname. The whole map
	 * is always written back to the model.
	 */
	public void addNickName(String nickName, String userID, String contentID) {
		String key = makeNickNamesMapKeyForUserID(userID, contentID);
		Map map = this.getNickNamesMap();
		map.put(key, nickName);
		_model.setProperty( MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES, map);
	}
	
	public void removeNickNameForUserID(String userID, String contentID) {
		String key = makeNickNamesMapKeyForUserID(userID, contentID);
		// The map is read directly here, so when no nickname map exists nothing is created or
		// written.
		Map map = _model.getPropertyAsDictionary(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES);
		if (map != null) {
			map.remove(key);
			_model.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_NICKNAMES, map);
		}
	}
	
	public void setLastReceivedSequenceNo(long sequenceNo, String boothID) {
		IModelManager modelManager = this.getModel().getModelManager();
		// The "received" submodel is created on the first write. It holds one property per booth
		// ID, and each call overwrites that booth's value.
		IModel map = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED);
		if (map == null) {
			map = modelManager.newModel("map");
			this.getModel().setProperty( MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED, map );
		}

		map.setProperty(boothID, sequenceNo);
	}
	
	public long lastReceivedSequenceNoForBooth(String boothID) {
		IModel map = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED);
		// Returns -1 both when no booth has been recorded and when this booth has no entry.
		if (null == map) {
			return -1;
		}
		int ret =  map.getPropertyAsInt(boothID, -1);
		return ret;
	}
	/**
	 * Returns the highest sequence number over all booths. For example, booths A=3 and B=7 give 7,
	 * and no recorded booths give -1.
	 */
	public long lastReceivedSequenceNo() {
		IModel map = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_RECEIVED);
		long maxSequenceNo = -1;
		if (map != null) {
			for (String name: map.getAllPropertyNames()) {
				maxSequenceNo = Math.max(maxSequenceNo, map.getPropertyAsInt(name, -1));
			}
		}
		return maxSequenceNo;
	}
	public NsCollaboSettingsSendingDataHandle addSendingData(byte[]data, String boothID, boolean sendBack, String ripOffSize) {
		IModelManager modelManager = this.getModel().getModelManager();
		// The queue is created on first use, and each call appends one new child to it, so send
		// data stays in the order it was added.
		IModel sendingQueue = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);
		if (sendingQueue == null) {
			// sending プロパティは shareSendingData を子に持つノードタイプ
			sendingQueue = modelManager.newModel("node");
			this.getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING, sendingQueue);
		}

		IModel dataModel = modelManager.newModel(MMJNS_MODELTYPE_COLLABOSETTINGS_SENDING_DATA);
		// The raw bytes are stored as a Blob typed application/octet-stream. ripOffSize is left
		// out entirely when it is null.
		dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_DATA, new Blob(data, "application/octet-stream"));
		dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_BOOTHID, boothID);
		dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_SENDBACK, sendBack);
		if (ripOffSize != null) {
			dataModel.setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING_DATA_RIP_OFF_SIZE, ripOffSize);
		}

		sendingQueue.add(dataModel);
		
		// The returned handle wraps the queued child and is the token later passed to
		// nextSendingData and removeSendingData.
		return new NsCollaboSettingsSendingDataHandle(dataModel);
	}

	public void removeSendingData(NsCollaboSettingsSendingDataHandle dataHandle) {
		IModel dataModel = dataHandle.dataModel;
		IModel sendingQueue = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);
		// Does nothing when the queue has never been created. Otherwise the handle's model is
		// taken out of the queue and destroyed, so that handle must not be used after this call.
		if (sendingQueue == null) {
			return;
		}
		sendingQueue.remove(dataModel);
		dataModel.destroy();
	}

	/**
	 * 次に送信すべきデータを返す。
	 */
	public NsCollaboSettingsSendingDataHandle nextSendingData(NsCollaboSettingsSendingDataHandle sendingDataHandle) {
		// Walking the queue starts with a null handle, which gives the first child. Each returned
		// handle is passed back to get its next sibling, and the walk stops when null comes back.
		IModel prevDataModel = (sendingDataHandle != null) ? sendingDataHandle.dataModel : null;
		IModel nextDataModel;
		if (prevDataModel != null) {
			nextDataModel = prevDataModel.getNextSibling();
		} else {
			IModel sendingQueue = this.getModel().getPropertyAsModel(MMJNS_MODELPROP_COLLABOSETTINGS_SENDING);
			if (sendingQueue != null) {
				nextDataModel = sendingQueue.getFirstChild();
			} else {
				nextDataModel = null;
			}
		}
		if (nextDataModel == null) {
			return null;
		}
		return new NsCollaboSettingsSendingDataHandle(nextDataModel);
	}
	
	/**
	 * ブースの更新をストア
	 * @param boothID ブースのID
	 */
	public void addUpdatedBoothId(String boothID) {
		List<Object> boothIDs = this.getUpdatedBoothIdArray();
		// Booth IDs are kept without duplicates, and the list is written back only when a new ID
		// is added.
		if (boothIDs.contains(boothID) == false) {
			boothIDs.add(boothID);
			this.getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS, boothIDs);
		}
	}
	public boolean removeUpdatedBoothId(String boothID) {
		List<Object> boothIDs = this.getUpdatedBoothIdArray();
		// Returns true only when the ID was present and has been removed.
		if (boothIDs.contains(boothID)) {
			boothIDs.remove(boothID);
			this.getModel().setProperty(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS, boothIDs);
			return true;
		} else {
			return false;
		}
	}
	public boolean containsUpdatedBoothIdArray(String boothID) {
		List<Object> boothIDs = this.getUpdatedBoothIdArray();
		return boothIDs.contains(boothID);
	}
	public boolean existUpdatedBooth() {
		List<Object> boothIDs = this.getUpdatedBoothIdArray();
		// True when at least one updated booth ID is stored.
		return (boothIDs.size() > 0);
	}
	
	List<Object> getUpdatedBoothIdArray() {
		// Falls back to a new empty list when nothing is stored. Adding to that list persists only
		// through the setProperty calls in addUpdatedBoothId and removeUpdatedBoothId.
		List<Object> boothIDs = this.getModel().getPropertyAsList(MMJNS_MODELPROP_COLLABOSETTINGS_UPDATED_BOOTHIDS);
		if (boothIDs == null) {
			boothIDs = new ArrayList<Object>();
		}
		return boothIDs;
	}

	/**
	 * 本来のシェア先と更新されたブースのリストを比べて、ストアしている更新ブースIDを変更する。
	 *  （コラボの場合、pageIdをsetBoothIdして使うので、boothIdのみのチェックだとおかしくなる）
	 * @param pageIdArray ノートタイムなら、そのコラボページID
	 * @return 更新があった場合yes
	 */
	public boolean validateUpdatedBoothIdArray(List<Object> pageIdArray) {
		boolean changed = false;

		// Iterates over a copy, because removeUpdatedBoothId rewrites the stored list during the
		// loop.
		List<Object> boothIDs = new ArrayList<Object>(this.getUpdatedBoothIdArray());
		for (Object boothIDObj : boothIDs) {
			String boothID = (String)boothIDObj;
			// A booth ID may be a common-layer ID that maps to a page ID. When there is no
			// mapping, the booth ID itself is treated as the page ID.
			String correctPageId = NtPageController.getPageIdFromCommonLayerId(boothID);
			if (correctPageId == null) {
				correctPageId = boothID;
			}
			
			// IDs whose page is not in pageIdArray are dropped. For example, stored "p1" and "p2"
			// against pageIdArray ["p1"] remove "p2" and return true.
			if (pageIdArray.contains(correctPageId) == false) {
				if (this.removeUpdatedBoothId(boothID)) {
					changed = true;
				}
			}
		}
		return changed;
	}
}
