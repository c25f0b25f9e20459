/*
 * Holds the drive id, user id, home directory and maintenance text that SdCloudService reads when
 * it builds each request. Only the drive id is set by the constructor; the other fields stay null
 * until their setters are called.
 */
package com.zenvitec.sd.cs;

/**
 * コマンド実行に必要な共通情報を持っています。
 * 
 */
public class SdCloudServiceContext {
	// ========================= /* variable */ ====================
	/** Webシステムのホームディレクトリ */
	private String m_homeDir;

	/** ユーザID */
	private String m_userId;

	/** ドライブID */
	private String m_driveId;

	/** メンテナンスインフォメーション */
	private String m_maintenanceText;
	
	/** コンストラクタ */
	public SdCloudServiceContext(String driveId){
		m_driveId = driveId;
	}
	
	/** driveId */
	public String getDriveId() {return m_driveId;}
	public void setDriveId(String value) {m_driveId = value;}

	/** m_homeDir */
	public String getHomeDir() {return m_homeDir;}
	public void setHomeDir( String value ) { m_homeDir = value; }

	/** maintenance text */
	public String getMaintenanceText() {return m_maintenanceText;}
	public void setMaintenanceText( String value ) { m_maintenanceText = value; }

	/** m_userId */
	public String getUserId() {return m_userId;}
	/**
	 * A null user id makes the document data download add caching=1 to its query.
	 */
	public void setUserId( String value ) { m_userId = value; }

}
