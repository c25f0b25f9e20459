/*
 * Wraps a string-keyed map as a forschool_pagetypechangedirection that names target pages and a
 * school page type. Page ids can be stored either as a single id under "pid" or as a list under
 * "pidl", and pageIds folds both into list form. schoolPageType falls back to a user-defaults
 * setting when no type is stored. The factory seeds "!type" and "!version" (1), and the
 * constructor keeps the same map, so the setters write into the model directly.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtForSchoolPageTypeChangeDirectionData extends NsDirectionData {
	public static NtForSchoolPageTypeChangeDirectionData newDirectionDataWithModelManager(IModelManager mm){
		Map<String,Object> direction_model = new HashMap<String, Object>();
		direction_model.put("!type", MMJNT_MODELTYPE_FORSCHOOL_PAGETYPECHANGEDIRECTION);
		direction_model.put("!version", MMJNT_MODELPROPVALUE_FORSCHOOL_PAGETYPECHANGEDIRECTION_VERSION_LATEST);
		return new NtForSchoolPageTypeChangeDirectionData(direction_model);
	}

	public NtForSchoolPageTypeChangeDirectionData(Object model)
	{
		super(model);
		_direction = (Map<String, Object>)model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_FORSCHOOL_PAGETYPECHANGEDIRECTION)){
			return true;
		}
		return false;
	}
			
	public List<Object> pageIds(){
		// The single id takes precedence: after setPageId("a") and setPageIds([b, c]), pageIds
		// returns [a] and the list is ignored.
		String id = (String)_direction.get(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID);
		if(id != null){
			List<Object> list = new ArrayList<Object>(); 
			list.add(id);
			return list;
		}else{
			// Returns the stored list itself, or null when neither key has been set.
			return (List<Object>)_direction.get(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID_LIST);
		}
	}
	
	public void setPageId(String page_id){
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID, page_id);
	}
	
	public void setPageIds(List<Object> page_ids){
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID_LIST, page_ids);
	}
			
	public int schoolPageType(){
		Integer t = (Integer)_direction.get(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_TYPE);
		// Reads the setting on every call, even when a type is stored, passing 1 as the fallback
		// argument.
		int defaultSchoolPageType = NtUserDefaults.getInstance().getIntValue("forSchoolDefaultSchoolPageType", 1);
		return t!=null ? t : defaultSchoolPageType;
	}
	
	public void setSchoolPageType(int page_type){
		// Stored boxed as Integer, which matches the cast in schoolPageType.
		_direction.put(MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_TYPE, page_type);
	}

	private static final String MMJNT_MODELTYPE_FORSCHOOL_PAGETYPECHANGEDIRECTION="forschool_pagetypechangedirection";
	private static final String MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID="pid";
	private static final String MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_ID_LIST="pidl";
	private static final String MMJNT_MODELPROP_FORSCHOOL_PAGETYPECHANGEDIRECTION_PAGE_TYPE="ptype";
	private static final int MMJNT_MODELPROPVALUE_FORSCHOOL_PAGETYPECHANGEDIRECTION_VERSION_LATEST = 1;
	
	private Map<String, Object> _direction;
}
