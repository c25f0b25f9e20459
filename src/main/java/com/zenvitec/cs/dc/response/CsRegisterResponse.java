/*
 * Holds the registered account's email, name and locale as plain strings.
 */
package com.zenvitec.cs.dc.response;

/**
 * ユーザ登録の結果
 */
public class CsRegisterResponse extends CsResponseBaseAbstract{
	public String email;
	public String name;
	public String locale;
}
