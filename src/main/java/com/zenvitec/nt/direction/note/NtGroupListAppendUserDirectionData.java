/*
 * Wraps a string-keyed map as a group-list-append-user-direction carrying one user dictionary
 * under "user-dic". The factory seeds "!type" and "!version" (1), and the constructor keeps the
 * same map, so userDic and setUserDic read and write it in place. isTargetDirection checks an
 * untyped direction for this type.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class NtGroupListAppendUserDirectionData extends NsDirectionData {
	public static NtGroupListAppendUserDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_GROUP_LIST_APPEND_USER_DIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_GROUP_LIST_APPEND_USER_DIRECTION_VERSION_LATEST);
		return new NtGroupListAppendUserDirectionData(direction_model);
	}

	public NtGroupListAppendUserDirectionData(Object model)
	{
		super(model);
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_GROUP_LIST_APPEND_USER_DIRECTION)){
			return true;
		}
		return false;
	}
			
	public Map<String, Object> userDic(){
		// Returns the stored map itself, not a copy, or null when none was set.
		return (Map<String, Object>)_direction.get(MMJNT_MODELPROP_GROUP_LIST_APPEND_USER_DIRECTION_USER_DIC);
	}
	
	public void setUserDic(Map<String, Object> user_dic){
		// Keeps the caller's map reference, so later edits to it change the direction's payload.
		_direction.put(MMJNT_MODELPROP_GROUP_LIST_APPEND_USER_DIRECTION_USER_DIC, user_dic);
	}
			
	private static final String MMJNT_MODELTYPE_GROUP_LIST_APPEND_USER_DIRECTION="group-list-append-user-direction";
	private static final String MMJNT_MODELPROP_GROUP_LIST_APPEND_USER_DIRECTION_USER_DIC="user-dic";
	private static final int MMJNT_MODELPROPVALUE_GROUP_LIST_APPEND_USER_DIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
