/*
 * Wraps a native handle to a list of line results, read by count and index through native calls.
 */
package com.zenvitec.tntc;

public class LineResultList {
	
	private long _lineResultList;
	
	public LineResultList(long pLineResultList) {
		_lineResultList = pLineResultList;
	}

	public void dispose() {
		_dispose(_lineResultList);
		// Zeroing after release means any later call passes 0, not the freed handle.
		_lineResultList = 0;
	}
	
	public int getLineResultCount() {
		return _getLineResultCount(_lineResultList);
	}
	
	public LineResultRef getLineResultRefAt(int idx) {
		return _getLineResultRefAt(_lineResultList, idx);
	}

	private native LineResultRef _getLineResultRefAt(long pLineResultList, int idx);
	private native int _getLineResultCount(long pLineResultList);
	private native void _dispose(long pLineResultList);
}
