/*
 * Base for request parameter objects. Each subclass builds a HashMap in toMap, and stringify turns
 * that map into JSON text through CmJson. An optional SdRequestCanceller is carried along so the
 * request can be stopped.
 */
package com.zenvitec.sd.cs.params;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.sd.cs.SdRequestCanceller;

import java.util.HashMap;

import org.json.JSONException;

public abstract class SdRequestParams {
	private SdRequestCanceller m_canceller;

	public SdRequestCanceller getRequestCanceller() {
		return m_canceller;
	}

	public void setRequestCanceller(SdRequestCanceller value) {
		this.m_canceller = value;
	}

	public String stringify() {
		HashMap<String, Object> map = this.toMap();
		try {
			return CmJson.createJsonFromMap(map).toString();
		} catch (JSONException err) {
			CmLog.error(err);
			// A JSONException is logged and turned into a null string rather than rethrown, so
			// callers must check for null before sending.
			return null;
		}
	}

	abstract protected HashMap<String, Object> toMap();
}
