/*
 * Builds the login request map. userId is always put, even when null, while password and qwd are
 * put only when they are non-null.
 */
package com.zenvitec.sd.cs.params;

import java.util.HashMap;

public class SdLoginParams extends SdRequestParams {
	public String userId;
	public String password;
	public String qwd;

	@Override
	protected HashMap<String, Object> toMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", userId);
		if (password != null) map.put("password", password);
		if (qwd != null) map.put("qwd", qwd);
		return map;
	}
}
