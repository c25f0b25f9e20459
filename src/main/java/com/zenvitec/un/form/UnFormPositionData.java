/*
 * Holds layout positions collected while drawing form units. One map goes from a unit rectangle to
 * its horizontal line positions and x extent; the other goes from a string key to a schedule
 * rectangle. The horizontal line map is created on the first addInfoY call, and inRectHLines
 * re-expresses the entries that overlap a parent rectangle in that parent's local coordinates.
 */
package com.zenvitec.un.form;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class UnFormPositionData
{
	/**
	 * Bundles a list of horizontal line positions with the x range they span.
	 */
	public class NtUnitHLineInfo
	{
		private ArrayList<Float> m_hLines;
	    private float m_startX;
	    private float m_endX;
		
		public NtUnitHLineInfo(ArrayList<Float> hLines, float startX, float endX)
		{
			m_hLines = hLines;
	        m_startX = startX;
	        m_endX = endX;
		}
		
		public float startX() { return m_startX; }
		
	    public float endX() { return m_endX; }
	    
	    public ArrayList<Float> hLines() { return m_hLines; }
	};
	
	private HashMap<RectEx, NtUnitHLineInfo> m_hLines;
    private HashMap<String, RectEx> m_scheduleRectMap;

	/**
	 * Empties both maps but keeps them allocated, so a map that was set stays non-null afterwards.
	 */
	public void cleanUp()
	{
		// クリーンナップ
        if (m_hLines != null)
        {
        	m_hLines.clear();
        }

        if (m_scheduleRectMap != null)
        {
        	m_scheduleRectMap.clear();
        }
	}

	public void addInfoY(RectEx rect, ArrayList<Float> hLines, float startX, float endX)
	{
		NtUnitHLineInfo hLineInfo = new NtUnitHLineInfo(hLines, startX, endX);

		// 上線位置を記録する
        if (m_hLines == null)
        {
        	m_hLines = new HashMap<RectEx, NtUnitHLineInfo>();
        }
 
        // A rectangle key equal to one already stored replaces that entry.
        m_hLines.put(rect, hLineInfo);
	}

	/**
	 * Returns null both when nothing was ever added and when the map is empty. Otherwise it
	 * returns the stored map itself.
	 */
	public HashMap<RectEx, NtUnitHLineInfo> hLinesInfo()
	{
		if (m_hLines == null || m_hLines.isEmpty() == true)
        {
        	return null;
        }

		return m_hLines;
	}

	/**
	 * Returns null if nothing was ever added, and an empty map if no stored rectangle overlaps
	 * parentRect. Rectangles, startX and endX are shifted by the parent origin, but the hLines
	 * list is shared unchanged. Example: with the parent at (100, 50) and a stored rectangle at
	 * (120, 60) inside it with startX 120 and endX 300, the result key starts at (20, 10), with
	 * startX 20 and endX 200.
	 */
	public HashMap<RectEx, NtUnitHLineInfo> inRectHLines(RectEx parentRect)
	{
		if (m_hLines == null)
        {
			return null;
        }

		HashMap<RectEx, NtUnitHLineInfo> hLines = new HashMap<RectEx, UnFormPositionData.NtUnitHLineInfo>();

		Set<RectEx> rects = m_hLines.keySet();
		for (RectEx rect : rects)
		{
			RectEx intersectRect = RectEx.Intersection(parentRect, rect);
			if (intersectRect == null)
			{
				continue;
			}

			PointF parentOrigin = new PointF(parentRect.x, parentRect.y);

			intersectRect.offset(-parentOrigin.x, -parentOrigin.y);

			NtUnitHLineInfo hLineInfo = m_hLines.get(rect);
			NtUnitHLineInfo parentHLineInfo = new NtUnitHLineInfo(hLineInfo.hLines(), (hLineInfo.startX() - parentOrigin.x),
					                                              (hLineInfo.endX() - parentOrigin.x));

			hLines.put(intersectRect, parentHLineInfo);
		}

		return hLines;
	}

	public void setScheduleInfo(HashMap<String, RectEx> dic)
	{
		// Keeps the given map reference, so changes the caller makes later are visible through
		// scheduleInfo.
		m_scheduleRectMap = dic;
	}

	public HashMap<String, RectEx> scheduleInfo()
	{
		return m_scheduleRectMap;
	}
}
