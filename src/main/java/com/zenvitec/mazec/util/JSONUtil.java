/*
 * Reads a JSON object from a UTF-8 file or stream and turns JSONObject trees into plain Java maps
 * and lists. load(File) opens the stream, closes it in a finally block, and leaves the parsing to
 * load(InputStream). createMapFromJson and jsonValueToObject call each other to walk nested
 * objects and arrays.
 */
package com.zenvitec.mazec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	public static JSONObject load(File path) throws IOException,JSONException {
		InputStream is = new FileInputStream(path);
		try {
			return load(is);
		}finally{
			is.close();
		}
	}
	public static JSONObject load(InputStream is) throws IOException,JSONException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		StringBuilder sb = new StringBuilder();
		// Joins the lines with no separator, so line breaks are dropped before parsing.
		while (true) {
			String line = br.readLine();
			if (line == null) break;
			sb.append(line);
		}
		return new JSONObject(sb.toString());
	}	
    public static Map<String,Object> createMapFromJson(JSONObject json) throws JSONException {
        HashMap<String, Object> res = new HashMap<String, Object>();
        createMapFromJson(json,res);

        return res;
    }  

    /**
     * Adds to the given map, so existing keys with the same name are overwritten. Keys whose JSON
     * value is null are stored with a Java null value.
     */
    public static void createMapFromJson(JSONObject json, Map<String,Object> dic) throws JSONException {
        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            String key = it.next();
            Object obj = json.isNull(key) ? null : json.opt(key);
            dic.put(key,jsonValueToObject(obj));
        }
    }
    /**
     * Nested objects become HashMaps and arrays become ArrayLists in the same order. Strings,
     * numbers and booleans are returned as they are.
     */
    static Object jsonValueToObject(Object jsonValue) throws JSONException {
        if (jsonValue == null) {
            return null;
        }
        if (jsonValue instanceof JSONObject) {
            return createMapFromJson((JSONObject) jsonValue);
        }
        if (jsonValue instanceof JSONArray) {
            JSONArray ary = (JSONArray) jsonValue;
            List<Object> l = new ArrayList<Object>(ary.length());
            for (int i = 0; i < ary.length(); i++) {
                l.add(jsonValueToObject(ary.get(i)));
            }
            return l;
        }
        return jsonValue;
    }    
 

}
