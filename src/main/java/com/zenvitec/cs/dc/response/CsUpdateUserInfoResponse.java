/*
 * Holds the updated email, name, locale and timezone, all as strings.
 */
package com.zenvitec.cs.dc.response;

/**
 * ユーザ情報更新の結果
 */
public class CsUpdateUserInfoResponse extends CsResponseBaseAbstract{
	public String email;
	public String name;
	public String locale;
	public String timezone;
}
