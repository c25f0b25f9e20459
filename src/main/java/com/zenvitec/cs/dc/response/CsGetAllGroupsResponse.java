/*
 * Carries the group list of a get-all-groups call alongside the inherited base response fields.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * Groups are raw maps inside an ArrayList, not typed records.
 */
public class CsGetAllGroupsResponse extends CsResponseBaseAbstract{
	public ArrayList<Map<String, Object>> groups;
}
