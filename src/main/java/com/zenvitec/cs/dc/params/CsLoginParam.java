/*
 * Builds the login request. userId, email, coLoginId, loginName and serverDeviceId are always put,
 * even when null. password and qwd are added only when set, and osName is fixed.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsLoginParam extends CsParamBaseAbstract{
	public String coLoginId; 
	public String loginName; 
	public String serverDeviceId;
	public String email;
	//サーバで必要な値を設定
	public String userId; 		// IdP側で管理しているユーザID
	public String password;	
	public String qwd; 
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("userId", userId);
		// Leaving out null password and qwd lets a request carry either, both or neither.
		if(password!=null){
			map.put("password", password);
		}
		if(qwd != null){
			map.put("qwd", qwd);
		}
		map.put("email", email);
		map.put("coLoginId", coLoginId);
		map.put("loginName", loginName);
		map.put("serverDeviceId", serverDeviceId);
		map.put("osName", "android");
		return map;
	}
}
