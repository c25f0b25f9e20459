/*
 * User profile result: ID, name, email, auth key, locale, timezone, a numeric key, home directory
 * and an admin flag.
 */
package com.zenvitec.cs.dc.response;

public class CsGetUserInfoResponse extends CsResponseBaseAbstract {
	
	public String userId;
	public String name;
	public String email;
	public String appAuthKey;
	public String locale;
	public String timezone;
	public Number key;
	public String homeDir;
	public boolean isAdmin;

}
