/*
 * Collects build-time constants: base URLs for the development, beta and production servers, CDN
 * and download hosts, and the Pre-Owl flag. The digital cabinet bases reuse the development and
 * production server URLs, so changing those changes them too.
 */
package com.zenvitec.noteanytime;

/**
 * ビルド毎に変更が必要な定数項目の集合
 */
public class CustomBuild {

	/**
	 * ビルドのサーバー環境毎に変更すべきURL変数群。一度に確認すべき用に集約する
	 */
	public static final String	MMJ_SERVER_URL_BASE_DEV = "https://test.service.example/";
	public static final String	MMJ_SERVER_URL_BASE_BETA = "https://staging.service.example/";
	public static final String	MMJ_SERVER_URL_BASE_HON = "https://app.service.example/";
	
	public static final String	CDN_SERVER_URL_BASE = "http://static.service.example/";
	
	public static final String	DIGITAL_CABINET_URL_BASE_DEV = MMJ_SERVER_URL_BASE_DEV;
	public static final String	DIGITAL_CABINET_URL_BASE = MMJ_SERVER_URL_BASE_HON;
	public static final String	DOWNLOAD_SERVER_URL_BASE = "http://files.service.example/";
	
	/**
	 * Pre-Owl版かどうかの設定。
	 */
	public static final boolean isPreOwl = false;

}
