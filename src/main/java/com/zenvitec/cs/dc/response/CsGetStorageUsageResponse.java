/*
 * Adds one preformatted storage-usage string to the base response fields.
 */
package com.zenvitec.cs.dc.response;

/**
 * ストレージ使用量 (サーバが整形した表示用文字列)
 */
public class CsGetStorageUsageResponse extends CsResponseBaseAbstract{
	public String amountUsage;
}
