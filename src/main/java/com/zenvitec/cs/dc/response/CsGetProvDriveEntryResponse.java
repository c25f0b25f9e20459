/*
 * Lists invited but not yet joined drives as one map each, together with uid.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

/**
 * 招待されている (未参加の) 共有ドライブの一覧
 */
public class CsGetProvDriveEntryResponse extends CsResponseBaseAbstract{
	public String uid;
	public List<Map<String,Object>> list;
}
