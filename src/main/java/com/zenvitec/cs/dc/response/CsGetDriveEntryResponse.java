/*
 * Returns the joined shared drives as one map each, together with uid and whether an invitation is
 * pending.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

/**
 * 参加している共有ドライブの一覧と、招待中のドライブがあるかどうか
 */
public class CsGetDriveEntryResponse extends CsResponseBaseAbstract{
	public String uid;
	public List<Map<String,Object>> list;
	public boolean isInvited;
}
