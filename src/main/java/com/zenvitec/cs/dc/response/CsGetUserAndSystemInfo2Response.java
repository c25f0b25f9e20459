/*
 * Joins a user-info response and a system-info response into one object.
 */
package com.zenvitec.cs.dc.response;

public class CsGetUserAndSystemInfo2Response extends CsResponseBaseAbstract {

	public CsGetUserInfoResponse        userInfo;
	public CsGetUserAndSystemInfoResopnse systemInfo;
	
}
