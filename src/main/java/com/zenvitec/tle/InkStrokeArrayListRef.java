/*
 * Wraps a native ink stroke list handle, passing it to native methods for the count and for
 * per-index stroke references.
 */
package com.zenvitec.tle;

public class InkStrokeArrayListRef
{
	private long _pInkStrokeArrayList;

	InkStrokeArrayListRef(long pInkStrokeArrayList)
	{
		_pInkStrokeArrayList = pInkStrokeArrayList;
	}

	public int getCount()
	{
		return _getCount(_pInkStrokeArrayList);
	}

	public InkStrokeRef getRefAt(int index)
	{
		return _getRefAt(_pInkStrokeArrayList, index);
	}

	private native int _getCount(long self);

	private native InkStrokeRef _getRefAt(long self, int index);
}
