/*
 * Holds a native text-line handle given by the package and passes it to native getters that return
 * stroke and bound reference wrappers.
 */
package com.zenvitec.tle;

public class TextLineRef {
	
	private long _pTextLine=0 ;
	
	
	TextLineRef(long pTextLine) {
		_pTextLine = pTextLine;
	}

	public InkStrokeArrayListRef getStrokesRef() {
		return _getStrokesRef(_pTextLine);
	}

	public CPolygonRef getBoundRef() {
		return _getBoundRef(_pTextLine);
	}
	
	private native InkStrokeArrayListRef _getStrokesRef(long pTextLine);
	private native CPolygonRef _getBoundRef(long pTextLine);
}
