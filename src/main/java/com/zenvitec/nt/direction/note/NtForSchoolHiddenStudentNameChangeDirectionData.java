/*
 * Wraps a string-keyed map as a forschool_hiddenstudentnamechangedirection that carries one
 * boolean flag under "hiddenstudentname". The factory seeds "!type" and "!version" (1). The
 * constructor keeps the same map, so the getter and setter act on the model directly, and
 * isTargetDirection lets callers test an untyped direction first.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class NtForSchoolHiddenStudentNameChangeDirectionData extends NsDirectionData {
	public static NtForSchoolHiddenStudentNameChangeDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION_VERSION_LATEST);
		return new NtForSchoolHiddenStudentNameChangeDirectionData(direction_model);
	}

	public NtForSchoolHiddenStudentNameChangeDirectionData(Object model)
	{
		super(model);
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION)){
			return true;
		}
		return false;
	}
			
	public boolean hiddenStudentName(){
		// A missing key reads as null and is turned into false below, so an unset flag and an
		// explicit false look the same to callers.
		Boolean b = (Boolean)_direction.get(MMJNT_MODELPROP_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION_HIDDEN_STUDENT_NAME);
		return b != null ? b : false;
	}
	
	public void setHiddenStudentName(boolean hidden_student_name){
		// The primitive is autoboxed to Boolean, which matches the cast used when reading it back.
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION_HIDDEN_STUDENT_NAME, hidden_student_name);
	}
			
	private static final String MMJNT_MODELTYPE_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION="forschool_hiddenstudentnamechangedirection";
	private static final String MMJNT_MODELPROP_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION_HIDDEN_STUDENT_NAME="hiddenstudentname";
	private static final int MMJNT_MODELPROPVALUE_FORSCHOOL_HIDDENSTUDENTNAMECHANGEDIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
