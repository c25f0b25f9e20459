/*
 * Builds name-to-id lookup tables from the resource class com.zenvitec.noteanytime.R by
 * reflection, once, when the class loads. getMap stores each int field as "kind.name" in mResIdMap
 * and each int[] field in mResIdsMap; a field foo in R.drawable, for example, becomes
 * "drawable.foo". Only the nine listed nested classes are read, and a missing R class leaves both
 * maps empty.
 */
package com.zenvitec.mazec;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RHelper {

	private static HashMap<String, Integer> mResIdMap = new HashMap<String, Integer>();
	private static HashMap<String, int[]> mResIdsMap = new HashMap<String, int[]>();
	
	static {
		try {
			Class<?> rc = Class.forName("com.zenvitec.noteanytime.R");
			Class<?> [] rclasses = rc.getClasses();
			for(Class<?> c : rclasses){
				if(c.getSimpleName().equals("color")){
					getMap("color.", c);
				}
				else if(c.getSimpleName().equals("drawable")){
					getMap("drawable.", c);
				}
				else if(c.getSimpleName().equals("dimen")){
					getMap("dimen.", c);
				}
				else if(c.getSimpleName().equals("id")){
					getMap("id.", c);
				}
				else if(c.getSimpleName().equals("integer")){
					getMap("integer.", c);
				}
				else if(c.getSimpleName().equals("layout")){
					getMap("layout.", c);
				}
				else if(c.getSimpleName().equals("string")){
					getMap("string.", c);
				}
				else if(c.getSimpleName().equals("styleable")){
					getMap("styleable.", c);
				}
				else if(c.getSimpleName().equals("xml")){
					getMap("xml.", c);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private static void getMap(String key, Class<?> klass)
	{
		Field [] fields = klass.getFields();
		for(Field f : fields){
			try {
				String fieldName = f.getName();
				// For a static field, Field.get ignores its argument, so the name string passed
				// here has no effect on the value read.
				Object resIdObj = f.get(fieldName);
				if(resIdObj instanceof Integer){
					int resId = ((Integer)resIdObj).intValue();
					mResIdMap.put(key + fieldName, resId);
				}
				else if(resIdObj instanceof int[]){
					int [] resIds = (int[])resIdObj;
					mResIdsMap.put(key + fieldName, resIds);
				}
			} catch (Exception e) {
			}
		}
	}

	public static int getResource(String resPath)
	{
		Integer resId = mResIdMap.get(resPath);
		if(resId != null){
			return resId.intValue();
		}
		else{
			// An unknown path returns 0 rather than throwing an exception.
			return 0;	//見つからない場合
		}
	}
	
	public static int[] getResourceIds(String resPath) {
		// An unknown path returns null, from HashMap.get.
		return mResIdsMap.get(resPath);
	}
}
