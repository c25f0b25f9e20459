/*
 * License and system result holding license, user-action and service-setting maps, the plan name,
 * the ClassRoom license flag, transfer and disk usage strings, the current group ID, and server
 * time as a Number.
 */
package com.zenvitec.cs.dc.response;

import java.util.Map;

public class CsGetUserAndSystemInfoResopnse extends CsResponseBaseAbstract {
	public Map<String, Object> licenseInfo;
	public Map<String, Object> userActionInfo;
	public Map<String, Object> serviceSettings;
	public String  dcplan;
	public boolean hasCRLicense;
	public String  userTransfer;
	public String  userUsageDiskSpace;
	public String  currentGroupId;
	public Number  serverTime;

}
