/*
 * Adds the fetched direct message text to the base response fields.
 */
package com.zenvitec.cs.dc.response;

/**
 * ダイレクトメッセージ取得の結果
 */
public class CsGetDirectMessageResponse extends CsResponseBaseAbstract{
	public String message;
}
