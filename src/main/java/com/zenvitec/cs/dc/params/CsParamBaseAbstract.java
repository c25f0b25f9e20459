/*
 * Serves as the base for the request parameter objects. The constructor copies the device,
 * product, locale and time zone values from the shared context. stringify then merges them into
 * the subclass map and turns the result into a JSON string.
 */
package com.zenvitec.cs.dc.params;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.CsCloudServiceContext;

import java.util.HashMap;

import org.json.JSONException;

public abstract class CsParamBaseAbstract {
	private String m_deviceName;
	private String m_productName;
	private String m_productVersion;
	private String m_locale;
	/**
	 * Protected, so a subclass may replace the time zone before stringify runs.
	 */
	protected String m_timezone;
	
	/**
	 * Returns null when JSON conversion fails; the exception is logged.
	 */
	public String stringify() {
		final HashMap<String, Object> map = getBeanToMap();
		
		// 共通パラメータを付加
		map.put("deviceName", m_deviceName);
		map.put("productName", m_productName);
		map.put("productVersion", m_productVersion);
		map.put("locale", m_locale);
		map.put("timezone", m_timezone);
		
		try {
			return CmJson.createJsonFromMap(map).toString();
		}catch(JSONException e){
			CmLog.error(e);
			return null;
		}
	}

	/**
	 * The values are read once here, so later changes to the context don't reach an existing
	 * object.
	 */
	public CsParamBaseAbstract(){
		CsCloudServiceContext context = CsCloudServiceContext.getInstance();
		
		m_deviceName = context.getDeviceName();
		m_productName = context.getProductName();
		m_productVersion = context.getProductVersion();
		m_locale = context.getLocale();
		m_timezone = context.getTimeZone();
		
	}
	
	protected abstract HashMap<String, Object> getBeanToMap();
}
