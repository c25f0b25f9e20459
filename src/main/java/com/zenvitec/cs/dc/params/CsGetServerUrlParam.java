/*
 * Builds the server URL lookup request. Each of coLoginId, encMailaddress and auth is added only
 * when it is non-null, so unset values are left out rather than sent as null.
 */
package com.zenvitec.cs.dc.params;

import java.util.HashMap;

public class CsGetServerUrlParam extends CsParamBaseAbstract{

	/** DC API仕様で指定される値を設定 */
	public static final String PARAM_AUTH_OIDC      = "OIDC";	// OpenID Connect 認証
	public static final String PARAM_AUTH_AAD       = "AAD";	// Azure AD 認証
	public String auth;					// 認証オプション
	public String coLoginId;			// ログインID
	public String encMailaddress;		// ユーザのEメールアドレス（暗号化済）
	
	@Override
	protected HashMap<String, Object> getBeanToMap() {
		final HashMap<String, Object> map = new HashMap<>();
		if(coLoginId!=null){
			map.put("coLoginId", coLoginId);
		}
		if(encMailaddress != null){
			map.put("encMailaddress", encMailaddress);
			// "os" is added only together with the encrypted mail address, so it appears only when
			// encMailaddress is set.
			map.put("os", "and");
		}
		if(auth != null){
			map.put("auth", auth);
		}
		return map;
	}

}
