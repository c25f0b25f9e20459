/*
 * Wraps a plain string-keyed map as a direction of type check-if-join-class-note-direction that
 * carries one user id. The static factory seeds the map with "!type" and "!version" entries and
 * wraps it, while isTargetDirection lets callers test an untyped direction before building the
 * wrapper. userId and setUserId read and write the very map handed to the constructor, so changes
 * land in that model directly.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class NtCheckIfJoinClassNoteDirectionData extends NsDirectionData {
	public static NtCheckIfJoinClassNoteDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION_VERSION_LATEST);
		return new NtCheckIfJoinClassNoteDirectionData(direction_model);
	}

	public NtCheckIfJoinClassNoteDirectionData(Object model)
	{
		super(model);
		// The cast runs after the base constructor, so a model that is not a Map fails here with a
		// ClassCastException.
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION)){
			return true;
		}
		return false;
	}
			
	public String userId(){
		// Yields null when no user id has been stored.
		return (String)_direction.get(MMJNT_MODELPROP_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION_USER_ID);
	}
	
	public void setUserId(String user_id){
		_direction.put(MMJNT_MODELPROP_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION_USER_ID, user_id);
	}
			
	private static final String MMJNT_MODELTYPE_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION="check-if-join-class-note-direction";
	private static final String MMJNT_MODELPROP_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION_USER_ID="user-id";
	private static final int MMJNT_MODELPROPVALUE_CHECK_IF_JOIN_CLASS_NOTE_DIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
