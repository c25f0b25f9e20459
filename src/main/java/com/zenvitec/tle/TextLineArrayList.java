/*
 * Owns a native text line list handle; dispose releases the native side, and count and per-index
 * references are read through native calls.
 */
package com.zenvitec.tle;

public class TextLineArrayList
{
	private long _pTextLineArrayList = 0;

	TextLineArrayList(long pTextLineArrayList)
	{
		_pTextLineArrayList = pTextLineArrayList;
	}

	public void dispose()
	{
		_dispose(_pTextLineArrayList);
	}

	public int getCount()
	{
		return _getCount(_pTextLineArrayList);
	}

	public TextLineRef getRefAt(int index)
	{
		return _getRefAt(_pTextLineArrayList, index);
	}

	private native void _dispose(long self);

	private native int _getCount(long self);

	private native TextLineRef _getRefAt(long self, int index);
}
