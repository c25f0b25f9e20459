/*
 * Converts recursively between Java maps and lists and org.json objects, in both directions.
 * createJsonFromMap and createJsonValue call each other for nested maps and lists, and
 * createMapFromJson and jsonValueToObject do the same for nested JSONObjects and JSONArrays.
 */
package com.zenvitec.cm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmJson
{
	public static JSONObject createJsonFromMap(Map<?, ?> dic) throws JSONException
	{
		JSONObject json = new JSONObject();
		for(Map.Entry<?, ?> elem : dic.entrySet())
		{
			// Keys must be Strings: any other key type throws ClassCastException, and a null key
			// throws NullPointerException.
			String key = (String)elem.getKey();
			json.put(Objects.requireNonNull(key), createJsonValue(elem.getValue()));
		}
		return json;
	}
	
	public static Object createJsonValue(Object v) throws JSONException
	{
		if((v instanceof String) || (v instanceof Number) || (v instanceof Boolean))
		{
			return v;
		}
		else if(v instanceof List<?>)
		{
			JSONArray array = new JSONArray();
			List<?> list = (List<?>)v;
			for(Object listElem : list)
			{
				array.put(createJsonValue(listElem));
			}
			return array;
		}
		else if(v instanceof Map<?, ?>)
		{
			return createJsonFromMap((Map<?, ?>)v);
		}
		else if(v instanceof File)
		{
			return v;
		}
		else if(v == null)
		{
			return JSONObject.NULL;
		}
		else
		{
			return JSONObject.NULL;
		}
	}

	public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		createMapFromJson(json, map);
		return map;
	}

	public static void createMapFromJson(JSONObject json, Map<String, Object> dic) throws JSONException
	{
		for(Iterator<String> it = json.keys(); it.hasNext();)
		{
			String k = it.next();
			Object v = null;
			// A JSON null keeps its key in the map with a Java null value.
			if(!json.isNull(k))
			{
				v = json.opt(k);
				v = jsonValueToObject(v);
			}
			dic.put(k, v);
		}
	}

	public static Object jsonValueToObject(Object v) throws JSONException
	{
		if(v == null)
			return null;

		if(v instanceof JSONObject)
			return createMapFromJson((JSONObject)v);

		if(v instanceof JSONArray)
		{
			JSONArray a = (JSONArray)v;
			List<Object> list = new ArrayList<Object>(a.length());
			for(int i = 0; i < a.length(); i++)
			{
				// Array elements are converted recursively, but a JSON null inside an array stays
				// as JSONObject.NULL rather than becoming Java null.
				list.add(jsonValueToObject(a.get(i)));
			}
			return list;
		}
		return v;
	}

}
