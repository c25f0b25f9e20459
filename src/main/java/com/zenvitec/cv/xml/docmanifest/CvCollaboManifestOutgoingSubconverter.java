/*
 * Narrows the inherited document manifest writer to team-note exports. accept rejects items
 * outside a CvAtCollaboConvertContext before the parent's check, and getKey registers the writer
 * under the share note model type instead.
 */
package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;
import com.zenvitec.cv.xml.freenotesheet.CvCollaboNoteDef;

/**
 * Writes the share manifest of a team (collabo) note. The manifest itself is written by the
 * document manifest converter, which switches to the share manifest namespace for collabo
 * contexts; this one serves the share note model type and collabo contexts only.
 */
public class CvCollaboManifestOutgoingSubconverter extends CvDocManifestOutgoingSubconverter {

	@Override
	public boolean accept(CvConvertItem ci) {
		if (!(ci.context instanceof CvAtCollaboConvertContext)) {
			return false;
		}
		return super.accept(ci);
	}

	@Override
	public String getKey() {
		return CvCollaboNoteDef.MODELTYPE;
	}
}
