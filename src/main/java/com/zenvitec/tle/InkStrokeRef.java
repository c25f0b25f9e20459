/*
 * Holds a native ink stroke handle and reads its id and figure flag through native calls.
 */
package com.zenvitec.tle;

public class InkStrokeRef
{
	private long _pInkStroke;

	public InkStrokeRef(long pInkStroke)
	{
		_pInkStroke = pInkStroke;
	}

	public String getId()
	{
		return _getId(_pInkStroke);
	}

	public boolean isFigure()
	{
		return _isFigure(_pInkStroke);
	}

	private native String _getId(long self);

	private native boolean _isFigure(long self);
}
