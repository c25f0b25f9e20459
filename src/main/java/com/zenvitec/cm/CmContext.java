/*
 * Stores optional keyed extra data and creates its HashMap only on the first set, so until then
 * reads return null or the given default.
 */
package com.zenvitec.cm;

import java.util.HashMap;
import java.util.Map;

public class CmContext
{
	private HashMap<String, Object> extdata;

	public CmContext()
	{
		extdata = null;
	}

	public void setExtData(String key, Object val)
	{
		if(extdata == null)
			extdata = new HashMap<String, Object>();
		extdata.put(key, val);
	}
	public Object getExtData(String key)
	{
		if(extdata == null)
			return null;
		return extdata.get(key);
	}
	/**
	 * Unchecked cast: a stored value of another type fails with ClassCastException where the
	 * caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getExtData(String key, T defVal)
	{
		Object val = getExtData(key);
		if(val == null)
			return defVal;
		return (T)val;
	}
	
	public void clearExtData()
	{
		if(extdata != null)
			extdata.clear();
	}

	/**
	 * Returns the live map, or null if nothing was ever set.
	 */
	public Map<String, Object> extraData() {
		return extdata;
	}
}
