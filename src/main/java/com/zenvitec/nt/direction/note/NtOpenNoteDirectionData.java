/*
 * Wraps a map-based direction that asks for a note to be opened. A factory seeds the map with its
 * type tag and version, setID writes the room, company, drive, document and page IDs plus two
 * jump-history flags, and the accessors read them back. Every read and write goes through
 * getDirection, which yields null unless the wrapped object is a Map; in that case the getters
 * return null or false and setID changes nothing. isTargetDirection lets callers test a raw
 * direction object for this type before wrapping it.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.HashMap;
import java.util.Map;

public class NtOpenNoteDirectionData extends NsDirectionData
{
	// Constants
	private static final String MMJNT_MODELTYPE_OPENNOTEDIRECTION = "opennotedirection";

	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_ROOM_ID                     = "roomID";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_COMPANY_ID                  = "companyID";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_DRIVE_ID                    = "driveID";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_DOC_ID                      = "docID";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_PAGE_ID                     = "pageID";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_REGISTER_JUMP_HISTORY       = "registerJumpHistory";
	private static final String MMJNT_MODELPROP_OPENNOTEDIRECTION_REMOVE_JUMP_HISTORY         = "removeJumpHistory";

	/**
	 * Written under "!version" by the factory; nothing in this class reads it back.
	 */
	private static final int MMJNT_MODELPROPVALUE_OPENNOTEDIRECTION_VERSION_LATEST			= 1;

	// Constructors & destructors
	public NtOpenNoteDirectionData(Map<String,Object> direction)
	{
		super(direction);
	}

	/**
	 * Builds a fresh HashMap holding only the type tag and version 1. The ID and flag keys stay
	 * absent until setID is called, so until then the accessors return null or false.
	 */
	public static NtOpenNoteDirectionData newDirectionDataWithModelManager(IModelManager modelManager)
	{
		Map<String,Object> dictionary = new HashMap<String,Object>();

		dictionary.put("!type", MMJNT_MODELTYPE_OPENNOTEDIRECTION);
		dictionary.put("!version", MMJNT_MODELPROPVALUE_OPENNOTEDIRECTION_VERSION_LATEST);
		return new NtOpenNoteDirectionData(dictionary);
	}

	@Override
	public void destroy()
	{
		super.destroy();
	}

	// Accessors
	public String roomID()
	{
		return getID(MMJNT_MODELPROP_OPENNOTEDIRECTION_ROOM_ID);
	}

	public String companyID()
	{
		return getID(MMJNT_MODELPROP_OPENNOTEDIRECTION_COMPANY_ID);
	}

	public String driveID()
	{
		return getID(MMJNT_MODELPROP_OPENNOTEDIRECTION_DRIVE_ID);
	}

	public String docID()
	{
		return getID(MMJNT_MODELPROP_OPENNOTEDIRECTION_DOC_ID);
	}

	public String pageID()
	{
		return getID(MMJNT_MODELPROP_OPENNOTEDIRECTION_PAGE_ID);
	}

	public boolean registerJumpHistory()
	{
		return getBoolValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_REGISTER_JUMP_HISTORY);
	}

	public boolean removeJumpHistory()
	{
		return getBoolValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_REMOVE_JUMP_HISTORY);
	}

	/**
	 * Shared reader for the five ID accessors. It returns null when the map is missing or lacks
	 * the key. A present value is cast to String, so a value of any other type throws
	 * ClassCastException.
	 */
	private String getID(String key)
	{
		String valueStr = null;
		Map<String,Object> direction = getDirection();
		if ((direction != null) && direction.containsKey(key))
		{
			valueStr = (String)direction.get(key);
		}

		return valueStr;
	}

	/**
	 * Same pattern for flags: a missing map or an absent key yields false; otherwise the stored
	 * Boolean is unboxed.
	 */
	private boolean getBoolValue(String key)
	{
		boolean flag = false;
		Map<String,Object> direction = getDirection();
		if ((direction != null) && direction.containsKey(key))
		{
			flag = (Boolean)direction.get(key);
		}

		return flag;
	}

	/**
	 * Writes all seven keys in one call. A null ID removes that key rather than storing null,
	 * while the two flags are always stored because they are boxed and never null.
	 */
	public void setID(String roomID, String companyID, String driveID, String docID, String pageID, boolean registerJumpHistory, boolean removeJumpHistory)
	{
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_ROOM_ID, roomID);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_COMPANY_ID, companyID);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_DRIVE_ID, driveID);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_DOC_ID, docID);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_PAGE_ID, pageID);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_REGISTER_JUMP_HISTORY, registerJumpHistory);
		this.setValue(MMJNT_MODELPROP_OPENNOTEDIRECTION_REMOVE_JUMP_HISTORY, removeJumpHistory);
	}

	private void setValue(String key, Object val)
	{
		Map<String,Object> directionDictionary = this.getDirection();

		if (directionDictionary != null)
		{
			if (directionDictionary.containsKey(key))
			{
				directionDictionary.remove(key);
			}

			if (val != null)
			{
				directionDictionary.put(key, val);
			}
		}
	}

	@Override
	public Map<String,Object> getDirection()
	{
		if (m_direction instanceof Map)
		{
			return (Map<String,Object>)m_direction;
		}
		return null;
	}

	public static boolean isTargetDirection(Object direction) {
		if (isDictionaryDirection(direction, MMJNT_MODELTYPE_OPENNOTEDIRECTION)) {
			return true;
		} else {
			return false;
		}
	}
}
