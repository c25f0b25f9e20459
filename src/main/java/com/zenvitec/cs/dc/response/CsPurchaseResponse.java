/*
 * Purchase outcome as two strings, version and result, over the base response.
 */
package com.zenvitec.cs.dc.response;

/**
 * 購入処理の結果
 */
public class CsPurchaseResponse extends CsResponseBaseAbstract{
	public String version;
	public String result;
}
