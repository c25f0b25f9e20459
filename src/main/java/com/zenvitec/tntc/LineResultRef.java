/*
 * Wraps a native handle to one line result and offers its bound points, baseline points and stroke
 * ids as count-plus-index accessors, each passing the stored handle to a native call.
 */
package com.zenvitec.tntc;

public class LineResultRef {

	private long _lineResult;

	public LineResultRef(long pLineResult) {
		_lineResult = pLineResult;
	}

	public int getBoundPtCount() {
		return _getBoundPtCount(_lineResult);
	}

	/**
	 * Nothing is returned; the point is written into the caller's array, so supply one and read it
	 * after the call.
	 */
	public void getBoundPtAt(int idx, float [] pt) {
		_getBoundPtAt(_lineResult, idx, pt);
	}

	public int getBaselinePtCount() {
		return _getBaselinePtCount(_lineResult);
	}

	public void getBaselinePtAt(int idx, float [] pt) {
		_getBaselinePtAt(_lineResult, idx, pt);
	}

	public int getStrokeIdCount() {
		return _getStrokeIdCount(_lineResult);
	}

	public String getStrokeIdAt(int idx) {
		return _getStrokeIdAt(_lineResult, idx);
	}

	private native int _getBoundPtCount(long lLineResult);
	private native void _getBoundPtAt(long lLineResult, int idx, float [] pt);
	private native int _getBaselinePtCount(long lLineResult);
	private native void _getBaselinePtAt(long lLineResult, int idx, float [] pt);
	private native int _getStrokeIdCount(long lLineResult);
	private native String _getStrokeIdAt(long lLineResult, int idx);

	
}
