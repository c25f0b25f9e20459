/*
 * Login result holding company, user and server details, with the server version as a double,
 * flags for on-premise and ClassRoom servers, the maintenance check URL and the REST host.
 */
package com.zenvitec.cs.dc.response;

public class CsLoginResponse extends CsResponseBaseAbstract{
	public String coLoginId;
	public String companyId;
	public String companyName;
	public String userId;
	public String maintCheckURL;
	public String loginName;
	public String email;
	public String name;
	public int companyVersion;
	public String serverDeviceId;
	public double serverVersion; // サーバのバージョン
	public boolean isOnPremise; // サーバがオンプレミス版かどうか
	public boolean isClassRoom; // サーバがClassRoom版かどうか
	public String qwd;
	public String restHost; // サーバのホスト
}
