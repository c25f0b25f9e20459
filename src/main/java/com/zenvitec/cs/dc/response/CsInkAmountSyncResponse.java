/*
 * Ink amount sync result made of version and result strings plus a license list of raw maps.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * インク量同期の結果
 */
public class CsInkAmountSyncResponse extends CsResponseBaseAbstract{
	public String version;
	public String result;
	public ArrayList<Map<String, Object>> licenseList;
}
