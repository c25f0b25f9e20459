/*
 * Holds a drive's member list as plain maps whose only typing is their String keys.
 */
package com.zenvitec.cs.dc.response;

import java.util.List;
import java.util.Map;

/**
 * Members are raw maps, one per user or group of the drive.
 */
public class CsGetDriveMemberListResponse extends CsResponseBaseAbstract{
	public List<Map<String,Object>> list;
}
