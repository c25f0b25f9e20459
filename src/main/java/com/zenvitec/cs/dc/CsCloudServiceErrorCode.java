/*
 * Collects the int codes compared against a response's errorCode. 0 means success, negative values
 * are produced on the client side and positive ones by servers. All codes share one int space, so
 * a new code must not reuse an existing number; none of the shown values collide.
 * CsCloudServiceExecutor counts any nonzero code as a failure, so even SUCCESS_ENTRY_USER (-207)
 * stops its further calls. Constants without public are package-private and visible only inside
 * com.zenvitec.cs.dc.
 */
package com.zenvitec.cs.dc;

/**
 * クラウドサーバのエラーコードをまとめたクラスです
 */
public class CsCloudServiceErrorCode {
	//
	//	クラウドサーバから返されるエラーコードです
	//
	/** 正常終了 */
	public static final int NO_ERROR = 0;

	//
	// メタモジ固有の値
	//

    /** ログインシートのキャンセル */
    public static final int CANCEL_FROM_USER = -200;

	/** 成功したことを表現するエラー コード */
	public static final int SUCCESS_ENTRY_USER = -207;
	/** キャンセルしたことを表現するエラー コード */
	public static final int CANCEL_ENTRY_USER  = -206;
	
	/** ネットワークエラー */
	public static final int NETWORK_ERROR = -100;
	/** サーバーメンテナンス中 */
	public static final int SERVER_UNDER_MAINTENANCE = -102;
	
	// Anytime Executor用の内部だけで使用するコード
	/** 同期できなかった場合 */
	public static final int REQUEST_FAIL_FOR_SYNC = -101;
	/** 登録を促す時のコード */
	static final int TODO_REGISTER				= -201;
	/** ログイン失敗を表す内部処理用に使用する値 */
	public static final int FAILED_TO_LOGIN					= -202;
	/** パスワードリセットを促す時のコード */
	static final int TODO_RESET_PASSWORD				= -203;
	/** EULA同意を促す時のコード */
	static final int TODO_AGREE_EULA					= -204;
	/** 自動ログイン失敗を表す内部処理用の値 */
	public static final int FAILED_TO_LOGIN_AUTO				= -205;
	
	/** 登録スプラッシュ画面の表示を促す値 */
	static final int TODO_SHOW_REGISTERSPLASH		= -1101;
	/** ログインダイアログの表示を促す値 */
	static final int TODO_SHOW_LOGINDIALOG   		= -1102;
	/** 登録ダイアログの表示を促す値 */
	static final int TODO_SHOW_REGISTERDIALOG		= -1103;
	
	static final int TODO_LOCK_FORCE				= -1104;
	
	/** ログインの実行を促す値 */
	static final int TODO_DO_OLGIN					= -1105;


	//
	// Cloud Serviceから帰ってくる エラーコード
	//

	/** <b>DMS 内部エラー</b><br>予期せぬエラーです */
	public static final int DMS_EXCEPTION = 100;
	/** <b>バージョン違い</b><br>ファイルのバージョンが同期ソフトと合っていません */
	public static final int UNSUPPORTED_VERSION_EXCEPTION = 101;
	/** @deprecated */
	@Deprecated
	/** <b>ファイル形式エラー</b><br>ファイルの形式が正しくありません */
	public static final int ILLEGAL_DOCUMENT_EXCEPTION = 102;
	/** <b>不正なメールアドレス</b><br>不正な形式のメールアドレスが指定されました */
	public static final int INVALID_EMAIL_EXCEPTION = 103;
	/** <b>不正なパスワード</b><br>不正な形式のパスワードが指定されました */
	public static final int INVALID_PASSWORD_EXCEPTION = 104;
	/** @deprecated */
	@Deprecated
	/** <b>ファイルを見つけられない</b><br>クラウドサーバ上に目的の同期ファイルが見つからない */
	public static final int NOT_FOUND_DOCUMENT_EXCEPTION = 105;
	/** <b>未ログイン</b><br>ログインしていません */
	public static final int NOT_LOGIN_EXCEPTION = 106;
	/** <b>二重ログイン</b><br>すでにログイン済みです */
	public static final int ALREADY_IN_USE_EXCEPTION = 107;
	/** <b>名前が不正</b><br>不正な名前が指定されました */
	public static final int INVALID_NAME_EXCEPTION = 108;
	/** <b>バージョン違い</b><br>サービスが対応していないバージョンです */
	public static final int UNSUPPORTED_PRODUCT_VERSION_EXCEPTION = 109;
	/** <b>サービス未対応</b><br>サービスで未対応のコードです */
	public static final int UNSUPPORTED_PRODUCT_EXCEPTION = 110;
	/** <b>データが見つかりません</b><br>目的のファイルが見つかりません */
	public static final int NOT_FOUND_DATA_EXCEPTION = 111;
	/** @deprecated */
	@Deprecated
	/** <b>アカウント登録数超過</b><br>このサービスで登録できるアカウント数を超えています */
	public static final int LIMIT_EXCEPTION = 112;
	/** <b>利用時間外</b><br>このサービスは現在の時間帯を許可していません */
	public static final int ACCESS_LIMIT_EXCEPTION = 113;
	/** <b>ログイン不可</b><br>同時に同じアカウントでログインできる数を超えています */
	public static final int LOGIN_LIMIT_EXCEPTION = 114;
	/** @deprecated */
	@Deprecated
	/** <b>アップロード制限</b> */
	public static final int UPLOAD_LIMIT_EXCEPTION = 115;
	/** @deprecated */
	@Deprecated
	/** <b>ディスク容量を超えています</b><br>空き容量不足です */
	public static final int SPACE_LIMIT_EXCEPTION = 116;
	/** <b>既に削除されています</b><br>すでに削除済みです */
	public static final int ALREADY_DELETED_EXCEPTION = 117;
	/** @deprecated */
	@Deprecated
	/** <b>ユニットが見つかりません</b><br>該当するバージョン違いのファイルが存在しません */
	public static final int NOT_FOUND_UNIT_EXCEPTION = 118;
	/** @deprecated */
	@Deprecated
	/** <b>ファイルが大きすぎます</b><br>アップロードするファイル容量が大きすぎます */
	public static final int TOO_LARGE_DATA_EXCEPTION = 119;
	/** @deprecated */
	@Deprecated
	/** <b>明らかに古いデータ</b><br>アップロードしたファイルよりもクラウドサーバの方が先にアップロードされたファイルが存在します */
	public static final int NEW_DATA_EXISTS_EXCEPTION = 120;
	/** <b>不正なパスワード変更</b><br>空白またはログイン名と近すぎて類推されやすいパスワードは設定できません */
	public static final int INVALID_NEW_PASSWORD_EXCEPTION = 121;
	/** <b>バージョン違い</b><br>サービスが対応していないバージョンです */
	public static final int TOO_NEW_PRODUCT_VERSION_EXCEPTION = 122;
	/** <b>ログイン不可</b><br>ログイン不可です */
	public static final int CAN_NOT_LOGIN_EXCEPTION = 123;
	/** <b>法人ユーザーでは処理できないエラー</b> */
	public static final int CAN_NOT_PROC_HOUJIN_USER = 127;
	/** <b>サーバーのリクエストキューが一杯</b><br>サーバのリクエストキューが一杯なのでリクエストが処理できません */
	public static final int SERVER_IS_BUSY = 128;
	/** <b>EULA同意が必要な場合のエラー</b><br>EULAへの同意が必要です */
	public static final int REQUIRED_EULA = 131;
	/** <b>ロックキーが間違っている場合のエラー</b><br>ロックキーが間違っているので開けません */
	public static final int INVALID_LOCK_TOKEN_EXCEPTION = 141;
	/** <b>すでにロックされている場合のエラー</b><br>すでにロックされているので開けません */
	public static final int ALREADY_LOCKED_EXCEPTION = 142;
	/** <b>ゲスト数が上限を超えている場合のエラー</b> */
	public static final int GUESTS_LIMIT_OVER_EXCEPTION = 150;
	/** <b>アクセス権限がないエラー</b>><br>権限がないので操作できません */
	public static final int PERMISSION_DENIED_EXCEPTION = 151;
	/** <b>Anytimeライセンス無効によるエラー</b> */
	public static final int ANYTIME_LICENSE_INVALID_EXCEPTION = 152;
	/** <b>Anytime有効期限切れによるエラー</b> */
	public static final int ANYTIME_LICENSE_EXPIRED_EXCEPTION = 153;
	/** <b>Drive数が上限を超えている場合のエラー</b> */
	public static final int DRIVE_COUNT_LIMIT_OVER_EXCEPTION = 154;
	/** <b>すでに削除されています</b><br>ファイルは削除済みです */
	public static final int DRIVE_ALREADY_DELETED_EXCEPTION = 155;
	/** <b>すでに返答を行っています</b><br>すでに返信を行っています */
	public static final int ALREADY_REPLIED_EXCEPTION = 156;
	/** <b>Driveへのアクセスが拒否されている場合のエラー</b> */
	public static final int DRIVE_ACCESS_DINED_EXCEPTION = 157;
	/** <b>Drive名に不正な文字が使われている場合のエラー</b><br>Drive名に使用できない文字があります */
	public static final int INVALID_DRIVE_NAME_EXCEPTION = 158;
	/** <b>ログインユーザー数が上限を超えている場合のエラー</b> */
	public static final int LOGINED_USER_LIMIT_OVER_EXCEPTION = 159;
	
	/** <b>MyPageServerError</b><br>MyPageServerError */
	public static final int MPS_JOINCODE_DISABLED                   = 302;
	/**
	 * The value 211 lies outside the 100–159 range of cloud codes, so a range test on the cloud
	 * codes will not match the MPS codes.
	 */
	public static final int MPS_INVALID_PARAMETER                   = 211;
	/**
	 * 257 sits among MPS codes that are not in numeric order, so compare them by name and not by
	 * position or range.
	 */
	public static final int MPS_MULTIPLE_MAILADDRESS                = 257;
	/**
	 * 303 differs by one from MPS_JOINCODE_DISABLED (302), so each must be tested by exact
	 * equality.
	 */
	public static final int MPS_CRBOX_ALREADY_JOIN                  = 303;
	/**
	 * 207 differs only in sign from SUCCESS_ENTRY_USER (-207); a dropped minus sign would turn a
	 * client success into this server error.
	 */
	public static final int MPS_SERVICE_ERROR                       = 207;
	/**
	 * 229; like the other MPS codes it is public, so code outside this package may compare against
	 * it.
	 */
	public static final int MPS_INVALID_LICENSE                     = 229;
	/**
	 * CsAutoLoginExecutor treats 233 like INVALID_EMAIL_EXCEPTION and INVALID_PASSWORD_EXCEPTION:
	 * it clears the logged-in markers and turns the code into FAILED_TO_LOGIN_AUTO.
	 */
	public static final int MPS_INVALID_IPADDRESS                   = 233;
	
	/** <b>クラスルームのグループIDの重複</b><br>グループIDが重複しています */
	public static final int CLASSROOM_DUPLICATE_GROUPID             = 222;
}
