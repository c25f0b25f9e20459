/*
 * Login info result holding a list of CsLoginInfo records.
 */
package com.zenvitec.cs.dc.response;

import com.zenvitec.cs.dc.user.CsLoginInfo;

import java.util.List;

public class CsGetLoginInfoResponse extends CsResponseBaseAbstract{

	public List<CsLoginInfo> list;
	
}
