/*
 * Holds shared constants for the CT SQL database: a model version and a document-model property
 * key.
 */
package com.zenvitec.ctold.database;

/**
 * <code>CtObjectDatabase</code>のSQLデータベースの定義クラスです。
 */
public final class CtSqlDef {
	private CtSqlDef() {
	}

	/** モデルバージョン情報 */
	public static final int CT_MODEL_VERSION = 1;

	/** 文書モデルプロパティ-CT用データベース */
	public static final String CT_MODELPROP_SQLDB = "CT_SQLDB";
}
