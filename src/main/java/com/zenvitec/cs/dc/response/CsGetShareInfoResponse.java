/*
 * Collabo license info with version, result and message as strings and a nullable base-license
 * flag.
 */
package com.zenvitec.cs.dc.response;

/**
 * 共有 (コラボ) ライセンス情報。数値も文字列のまま持つ。
 */
public class CsGetShareInfoResponse extends CsResponseBaseAbstract{
	public String version;
	public String result;
	public String message;
	public Boolean hasBaseLicense;
}
