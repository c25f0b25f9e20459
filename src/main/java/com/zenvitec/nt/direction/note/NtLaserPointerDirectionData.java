/*
 * Wraps a HashMap as a laserpointerdirection whose payload is another HashMap stored under "d".
 * newDirectionData seeds "!type" and "!version" (1), and createLaserPointerData supplies an empty
 * payload map for callers to fill. The constructor keeps the same map, so the getter and setter
 * act on it directly, and isTargetDirection screens untyped directions.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;

public class NtLaserPointerDirectionData extends NsDirectionData{
	
	public static HashMap<String, Object> createLaserPointerData(){
		return new HashMap<String, Object>();
	}
	
	public static NtLaserPointerDirectionData newDirectionData(){
		HashMap<String, Object> model = new HashMap<String, Object>();
		model.put("!type", MMJNT_MODELTYPE_LASERPOINTERDIRECTION);
		model.put("!version", MMJNT_MODELPROPVALUE_LASERPOINTERDIRECTION_VERSION_LATEST);
		return new NtLaserPointerDirectionData(model);
	}
	
	public NtLaserPointerDirectionData(Object model)
	{
		super(model);
		// The cast is to HashMap, not Map, so a map of any other class fails here with a
		// ClassCastException.
		_direction = (HashMap<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_LASERPOINTERDIRECTION))
			return true;
		return false;
	}
	
	public void setLaserPointerData(HashMap<String, Object> data){
		_direction.put(MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA, data);
	}
	
	public HashMap<String, Object> laserPointerData(){
		// Returns the stored payload map itself, or null when none was set.
		return (HashMap<String, Object>)_direction.get(MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA);
	}

	private HashMap<String, Object> _direction;
	
	/**
	 * Package-private, so other classes in this package can match the type and key.
	 */
	static final String MMJNT_MODELTYPE_LASERPOINTERDIRECTION="laserpointerdirection";
	static final String MMJNT_MODELPROP_LASERPOINTERDIRECTION_DATA="d";
	static final int MMJNT_MODELPROPVALUE_LASERPOINTERDIRECTION_VERSION_LATEST = 1;
}
