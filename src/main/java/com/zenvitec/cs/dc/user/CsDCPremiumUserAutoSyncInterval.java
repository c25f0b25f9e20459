package com.zenvitec.cs.dc.user;

/**
 * 課金ユーザの自動同期間隔
 *
 */
public class CsDCPremiumUserAutoSyncInterval {
	/// 一日の秒数
	public static double INTERVAL01DAY = (60 * 60 * 24);	// 一日間隔で自動同期する
	/// 一時間の秒数
	public static double INTERVAL60MIN = (60 * 60);		// 一時間間隔で自動同期する
	/// 30分の秒数
	public static double INTERVAL30MIN = (60 * 30);		// 30分間隔で自動同期する
	/// 15分の秒数
	public static double INTERVAL15MIN = (60 * 15);		// 15分間隔で自動同期する
	/// NEVER
	public static double NEVER = -1;		// 自動同期しない
}
