/*
 * Names the negative status codes a LoginRoom result can carry from the server, one constant per
 * failure cause listed beside it.
 */
package com.zenvitec.ns.socket;

public class NsCollaboSocketErrorConstants {
	//
	// サーバーからのエラー
	//
	// loginRoomの結果
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS1   = -1; // アプリバージョンが一致しない
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS2   = -2; // クライアントIDが一致しない
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS3   = -3; // ルームへの登録人数が上限に達している
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS4   = -4; // ルームがロックしている(校務、リアルタイム等にも存在する）
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS5   = -5; // プロパティ設定に失敗
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS6   = -6; // ユーザーが別のルームにいるが、ルーム登録情報から消せない
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS98  = -98; // DBアクセスエラー
	/**
	 * The codes are not contiguous: -7 to -9 have no constant here and -10 is listed after -98, so
	 * compare statuses by equality rather than by range.
	 */
	public static final int COLLABO_SV_LOGINROOM_STATUS_MINUS10  = -10; // 校務用のユーザで校務用以外のルームをオープンしようとした
}
