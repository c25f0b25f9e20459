/*
 * Wraps a map-based direction that asks for a set of pages to be removed. The factory tags the map
 * with its type and version, setRemovePageIDs stores the page ID list under a short key, and
 * removePageIDs reads it back. isTargetDirection tests a raw direction object for this type.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtRemovePagesDirectionData extends NsDirectionData
{
	// Constants
	private static final String MMJNT_MODELTYPE_REMOVEPAGESDIRECTION = "removepagesdirection";

	private static final String MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST = "pil";

	private static final int MMJNT_MODELPROPVALUE_REMOVEPAGESDIRECTION_VERSION_LATEST			= 1;

	// Constructors & destructors
	public NtRemovePagesDirectionData(Map<String,Object> direction)
	{
		super(direction);
	}

	public static NtRemovePagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager)
	{
		Map<String,Object> dictionary = new HashMap<String,Object>();

		dictionary.put("!type", MMJNT_MODELTYPE_REMOVEPAGESDIRECTION);
		dictionary.put("!version", MMJNT_MODELPROPVALUE_REMOVEPAGESDIRECTION_VERSION_LATEST);
		return new NtRemovePagesDirectionData(dictionary);
	}



	// Accessors
	public void setRemovePageIDs(List<String> removePageIDs)
	{
		Map<String,Object> direction = getDirection();
		// A null list is stored as a null value under the key, and removePageIDs then returns null
		// for it.
		direction.put(MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST, removePageIDs);
	}



	@Override
	public Map<String,Object> getDirection()
	{
		if (m_direction instanceof Map)
		{
			return (Map<String,Object>) m_direction;
		}

		return null;
	}

	public static boolean isTargetDirection(Object direction) {
		if (isDictionaryDirection(direction, MMJNT_MODELTYPE_REMOVEPAGESDIRECTION)) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> removePageIDs()
	{
		Map<String,Object> direction = getDirection();
		Object objPageIdList = direction.get(MMJNT_MODELPROP_REMOVEPAGESDIRECTION_PAGE_ID_LIST);
		// Returns null when the key is absent or holds something other than a List. The cast does
		// not check element types, so a list of other objects still comes back typed as
		// List<String>.
		if ((objPageIdList != null) && (objPageIdList instanceof List))
		{
			return (List<String>) objPageIdList;
		}

		return null;
	}
}
