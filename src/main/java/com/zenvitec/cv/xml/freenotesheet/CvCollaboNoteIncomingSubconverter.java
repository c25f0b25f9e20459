/*
 * Narrows the inherited free note sheet reader to team-note imports and keys it by the collabo
 * note file prefix; accept turns away items whose context is not a CvAtCollaboConvertContext
 * before the parent's own test runs.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;

/**
 * Reads the sheet of a team (collabo) note into the share note model made by the share manifest.
 * The free note sheet converter reads the collabo-only parts for collabo contexts; this one
 * accepts collabo contexts only.
 */
public class CvCollaboNoteIncomingSubconverter extends CvFreeNoteIncomingSubconverter
{
	@Override public String getKey()
	{
		return CvCollaboNoteDef.FILE_PREFIX;
	}

	@Override public boolean accept(CvConvertItem item)
	{
		if (!(item.context instanceof CvAtCollaboConvertContext)) return false;
		return super.accept(item);
	}
}
