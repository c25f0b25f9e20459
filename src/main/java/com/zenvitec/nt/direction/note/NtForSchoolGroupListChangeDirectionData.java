/*
 * Wraps a string-keyed map as a forschool_grouplistchangedirection whose payload is a list of
 * group maps. The factory seeds "!type" and "!version" (1) and passes the map to the constructor,
 * which keeps the same map. groupList and setGroupList then read and write it in place, and
 * isTargetDirection checks an untyped direction for this type before wrapping.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtForSchoolGroupListChangeDirectionData extends NsDirectionData {
	public static NtForSchoolGroupListChangeDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_FORSCHOOL_GROUPLISTCHANGEDIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_FORSCHOOL_GROUPLISTCHANGEDIRECTION_VERSION_LATEST);
		return new NtForSchoolGroupListChangeDirectionData(direction_model);
	}

	public NtForSchoolGroupListChangeDirectionData(Object model)
	{
		super(model);
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_FORSCHOOL_GROUPLISTCHANGEDIRECTION)){
			return true;
		}
		return false;
	}
			
	public List<Map<String, Object>> groupList(){
		// Returns the stored list itself, not a copy, or null if none was set; the element types
		// are not checked at runtime because the generic cast is unchecked.
		return (List<Map<String, Object>>)_direction.get(MMJNT_MODELPROP_FORSCHOOL_GROUPLISTCHANGEDIRECTION_GROUP_LIST);
	}
	
	public void setGroupList(List<Map<String, Object>> group_list){
		// Stores the caller's list reference, so later edits to that list show up in the
		// direction.
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_GROUPLISTCHANGEDIRECTION_GROUP_LIST, group_list);
	}
			
	private static final String MMJNT_MODELTYPE_FORSCHOOL_GROUPLISTCHANGEDIRECTION="forschool_grouplistchangedirection";
	private static final String MMJNT_MODELPROP_FORSCHOOL_GROUPLISTCHANGEDIRECTION_GROUP_LIST="group-list";
	private static final int MMJNT_MODELPROPVALUE_FORSCHOOL_GROUPLISTCHANGEDIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
