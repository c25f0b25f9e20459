/*
 * Has the same field set as the share-info response: three strings and a nullable base-license
 * flag.
 */
package com.zenvitec.cs.dc.response;

/**
 * シミュレーション購入の結果。数値も文字列のまま持つ。
 */
public class CsSimulationPurchaseResponse extends CsResponseBaseAbstract{
	public String version;
	public String result;
	public String message;
	public Boolean hasBaseLicense;
}
