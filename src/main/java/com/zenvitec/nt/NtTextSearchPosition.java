/*
 * Holds a model type string and arbitrary position values keyed by name; setting a key again
 * replaces its value, and getPosInfo returns null for a key never set.
 */
package com.zenvitec.nt;

import java.util.HashMap;

public class NtTextSearchPosition {

	HashMap<String, Object> _positionInfo = new HashMap<String, Object>();
	
	String _modelType = null;
	
	public String getModelType() { 
		return _modelType;
	}
	
	public void setModelType(String modelType) { 
		_modelType = modelType;
	}
	
	/**
	 * The value comes first and the key second, the reverse of the map's put order.
	 */
	public void setPosInfo( Object obj, String pos) { 
		_positionInfo.put(pos, obj);
	}
	
	public Object getPosInfo(String pos) {
		if (_positionInfo.containsKey(pos)) {
			return _positionInfo.get(pos);
		}
		return null;
	}

}
