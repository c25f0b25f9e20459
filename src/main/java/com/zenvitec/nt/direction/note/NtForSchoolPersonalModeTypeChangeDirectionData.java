/*
 * Wraps a string-keyed map as a forschool_personalmodetypechangedirection that carries one integer
 * mode type. The factory seeds "!type" and "!version" (1). The constructor keeps the same map, so
 * the getter and setter act on it in place, and isTargetDirection screens untyped directions.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class NtForSchoolPersonalModeTypeChangeDirectionData extends NsDirectionData {
	public static NtForSchoolPersonalModeTypeChangeDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION_VERSION_LATEST);
		return new NtForSchoolPersonalModeTypeChangeDirectionData(direction_model);
	}

	public NtForSchoolPersonalModeTypeChangeDirectionData(Object model)
	{
		super(model);
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION)){
			return true;
		}
		return false;
	}
			
	public int personalModeType(){
		Integer t = (Integer)_direction.get(MMJNT_MODELPROP_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION_PERSONAL_MODE_TYPE);
		// An unset mode type reads as 0, so callers cannot tell it apart from an explicit 0.
		return t!=null ? t : 0;
	}
	
	public void setPersonalModeType(int mode_type){
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION_PERSONAL_MODE_TYPE, mode_type);
	}
			
	private static final String MMJNT_MODELTYPE_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION="forschool_personalmodetypechangedirection";
	/**
	 * Uses the same key string "ptype" as the page-type direction; the two never collide because
	 * each direction owns its own map.
	 */
	private static final String MMJNT_MODELPROP_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION_PERSONAL_MODE_TYPE="ptype";
	private static final int MMJNT_MODELPROPVALUE_FORSCHOOL_PERSONALMODETYPECHANGEDIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
