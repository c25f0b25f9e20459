/*
 * Wraps a native polygon handle and forwards vertex queries to native methods, with the handle as
 * the first argument.
 */
package com.zenvitec.tle;

public class CPolygonRef
{
	private long _pCPolygon;

	CPolygonRef(long pCPolygon)
	{
		_pCPolygon = pCPolygon;
	}

	public int getVertexNum()
	{
		return _getVertexNum(_pCPolygon);
	}

	public void getVertex(int n, float[] XY)
	{
		_getVertex(_pCPolygon, n, XY);
	}

	private native void _getVertex(long self, int n, float[] XY);

	private native int _getVertexNum(long self);
}
