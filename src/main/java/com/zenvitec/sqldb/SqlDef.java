/*
 * Constants: the category that SqlModelCreator matches, a model property key, and the folder name
 * that SqlFactory puts database files in.
 */
package com.zenvitec.sqldb;

//-----------------------------------------------//
//	SqlDef														
//-----------------------------------------------//
public class SqlDef {
	private SqlDef() {}

	//==== category ==================================//
	public static final String SQL_MODELTYPE_SQLDB			= "$sqldb";

	//====	Model props ==============================//
	public static final String SQL_MODELPROP_DATA_KIND		= "datakind";

	//==== constants ==================================//
	public static final String SQL_DATA_PATH_COMPONENT		= "sqldb";
}
