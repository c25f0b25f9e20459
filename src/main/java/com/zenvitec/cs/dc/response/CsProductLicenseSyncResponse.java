/*
 * Product license sync result made of version and result strings, with the licenses as a list of
 * raw maps.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * 製品ライセンス同期の結果
 */
public class CsProductLicenseSyncResponse extends CsResponseBaseAbstract{
	public String version;
	public String result;
	public ArrayList<Map<String, Object>> licenseList;
}
