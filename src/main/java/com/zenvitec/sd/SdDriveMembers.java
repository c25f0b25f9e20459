/*
 * Plain data holder; callers fill and read the public fields directly and nothing here keeps them
 * consistent.
 */
package com.zenvitec.sd;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A cached member list of a drive: the members by user id, in server order, and when they were
 * fetched (null when the cache is empty).
 */
public class SdDriveMembers {
	public Date updated;
	public Map<String, Object> memberMap;
	public List<Map<String, Object>> memberList;
}
