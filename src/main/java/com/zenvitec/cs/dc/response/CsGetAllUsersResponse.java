/*
 * Holds the user list from a get-all-users call next to the inherited base response fields.
 */
package com.zenvitec.cs.dc.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * Users are raw maps inside an ArrayList, not typed records.
 */
public class CsGetAllUsersResponse extends CsResponseBaseAbstract{
	public ArrayList<Map<String, Object>> users;
}
