/*
 * Records page moves on a map-based movepagesdirection as one flat list of alternating reference
 * page id and page-id list under "ml". The constructor copies any existing list, and each move
 * method funnels into movePagesNoCopy, which appends a pair and writes the whole list back to the
 * map. moveCount, pageIDsAtIndex and refPageIDAtIndex read the pairs back from the working copy.
 */
package com.zenvitec.nt.direction.note;

import com.zenvitec.df.model.IModelManager;
import com.zenvitec.ns.direction.NsDirectionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtMovePagesDirectionData extends NsDirectionData {

	public static NtMovePagesDirectionData newDirectionDataWithModelManager(IModelManager modelManager){
		Map<String, Object> direction = new HashMap<String, Object>();
		direction.put("!type", MMJNT_MODELTYPE_MOVEPAGESDIRECTION);
		direction.put("!version", MMJNT_MODELPROPVALUE_MOVEPAGESDIRECTION_VERSION_LATEST);
		return new NtMovePagesDirectionData(direction);
	}

	@SuppressWarnings("unchecked")
	public NtMovePagesDirectionData(Map<String, Object> direction){
		super(direction);
		// get a copy so we don't modify the model's list needlessly
		Object list = direction.get(MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST);
		// A missing value or one that is not a List is ignored, and the move list starts empty.
		if(null!=list && list instanceof List<?>){
			m_pageMoveList = new ArrayList<Object>((List<Object>)list);
		} else {
			m_pageMoveList = new ArrayList<Object>();
		}
	}
	
	public void destroy(){
		m_pageMoveList = null;
		super.destroy();
	}
	
	/* movePages
	 * 
	 * Associate one or more pages with a reference page.
	 * The move list holds pairs of reference page ID and page ID list.
	 */
	
	public void movePage(String pageID, String refPageID){
		// A single move is wrapped in a fresh one-element list so it fits the same pair layout.
		List<String> pageIDs = new ArrayList<String>(1);
		pageIDs.add(pageID);
		movePagesNoCopy(pageIDs, refPageID);
	}
	
	public void movePages(List<String> pageIDs, String refPageID){
		// Copies the caller's list, since movePagesNoCopy keeps whatever list it is given by
		// reference.
		movePagesNoCopy(new ArrayList<String>(pageIDs), refPageID);
	}

	public void movePagesNoCopy(List<String> pageIDs, String refPageID){
		// The reference id goes at an even index and the id list at the following odd index: two
		// moves give [r0, ids0, r1, ids1] and moveCount 2.
		m_pageMoveList.add(refPageID);
		m_pageMoveList.add(pageIDs);
		// Writes the working list back under "ml" each time; getDirection returns null if the
		// direction is not a Map, and then this throws.
		this.getDirection().put(MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST, m_pageMoveList);
	}
	
	// base class overrides
	public Map<String, Object> getDirection(){
		Map<String, Object> model = null;
		// The instanceof test also rejects null, so a null direction yields null.
		if(m_direction instanceof Map<?, ?>){
			@SuppressWarnings("unchecked")
			Map<String, Object> temp = (Map<String, Object>)m_direction;
			model = temp;
		}
		return model;
	}
	
	public static boolean isTargetDirection(Object direction){
		if(NsDirectionData.isDictionaryDirection(direction, MMJNT_MODELTYPE_MOVEPAGESDIRECTION)){
			return true;
		}
		return false;
	}
	
	public int moveCount(){
		return m_pageMoveList.size() / 2;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> pageIDsAtIndex(int index){
		// An index at or beyond moveCount throws IndexOutOfBoundsException.
		return (List<String>)m_pageMoveList.get(2*index+1);
	}
	
	public String refPageIDAtIndex(int index){
		return (String)m_pageMoveList.get(2*index);
	}
	
	private static final String MMJNT_MODELTYPE_MOVEPAGESDIRECTION="movepagesdirection";
	private static final String MMJNT_MODELPROP_MOVEPAGESDIRECTION_MOVE_LIST="ml";
	private static final int MMJNT_MODELPROPVALUE_MOVEPAGESDIRECTION_VERSION_LATEST = 1;
	
	private static final String MMJNT_MODELPROP_MOVEPAGESDIRECTION_PAGE_ID="pid";
	
	private List<Object> m_pageMoveList;
	
}
