package com.zenvitec.ns;

/*],[
	"property" : {
		"title" : "コラボ利用状態の基本設定プロパティ",
		"desc" : "MMJNsShareSettings の 基本設定プロパティ群"
	}
,*/
public class NsCollaboBasicSettings {
	
	/*],[
		"property" : {
			"type" : "string",
			"title" : "ルーム ID",
			"desc" : "コラボルーム ID"
		}
	,*/
	public String roomId;
		
	/*],[
		"property" : {
			"type" : "string",
			"title" : "ルームパスワード",
			"desc" : "コラボを実行するためのパスワード"
		}
	,*/
	public String roomPassword;
		
	/*],[
		"property" : {
			"type" : "string",
			"title" : "会社ID"
		}
	,*/	
	public String companyId;
	
	
	/*],[
		"property" : {
			"type" : "string",
			"title" : "共有のタイプ"
		}
	,*/
	public String shareType;
		
	/*],[
		"property" : {
			"type" : "string",
			"title" : "ルーム所有者のdcuserid"
		}
	,*/
	public String ownerDcUserId;
		
	/*],[
		"property" : {
			"type" : "boolean",
			"title" : "セキュアなルームかどうか"
		}
	,*/
	public boolean secureRoom;
		
	/*],[
		"property" : {
			"type" : "boolean",
			"title" : "ノートへの参加を許可するか"
		}
	,*/
	public boolean allowToJoinNote;
	
	/*],[
		"property" : {
			"type" : "boolean",
			"title" : "他のユーザも書き込めるか",
			"desc" : "もしくはただの閲覧のみか"
		}
	,*/
	public boolean allowToOperationPage;
	
	/*],[
		"property" : {
			"type" : "boolean",
			"title" : "他のユーザの書き込みを編集してもいいか"
		}
	,*/
	public boolean allowToEditOthersWritings;
	
	/**
	 * Leaves companyId null, so a settings object built here and copied by
	 * overwriteBasicSettingsFrom stores a null company ID, which the compatibility check later
	 * treats as unreadable once a room ID is present.
	 */
	public NsCollaboBasicSettings( String roomId, String roomPassword, String ownerDcUserId, boolean secureRoom, boolean allowToJoinNote, boolean allowToOperationPage, boolean allowToEditOthersWritings ) {
		this( roomId, roomPassword, ownerDcUserId, secureRoom, allowToJoinNote, allowToOperationPage, allowToEditOthersWritings, null );
	}
	
	/**
	 * Copies fields by reference with no validation; shareType is not a parameter and stays null
	 * unless assigned on the field afterwards.
	 */
	public NsCollaboBasicSettings( String roomId, String roomPassword, String ownerDcUserId, boolean secureRoom, boolean allowToJoinNote, boolean allowToOperationPage, boolean allowToEditOthersWritings, String _companyId ) {
		this.roomId = roomId;
		this.roomPassword = roomPassword;
		this.companyId = _companyId;
		this.ownerDcUserId = ownerDcUserId;
		this.secureRoom = secureRoom;
		this.allowToJoinNote = allowToJoinNote;
		this.allowToOperationPage = allowToOperationPage;
		this.allowToEditOthersWritings = allowToEditOthersWritings;
	}
}
