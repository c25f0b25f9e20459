/*
 * Client settings result that returns the settings as an untyped key-value map.
 */
package com.zenvitec.cs.dc.response;

import java.util.Map;

public class CsGetClientSettingsResponse extends CsResponseBaseAbstract{

	public Map<String, Object> keyValue;

}
