/*
 * Of the three fields, only isClassMember is sent, boxed as a Boolean. driveId and isGet are never
 * put into the map.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsGetDriveMemberListParam extends CsParamBaseAbstract{
	//クライアント処理に必須だがサーバにおいて不要な値を設定
	public String 	driveId;
	public boolean 	isClassMember;	
	public boolean  isGet;
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		map.put("isClassMember", isClassMember);
		return map;
	}
}
