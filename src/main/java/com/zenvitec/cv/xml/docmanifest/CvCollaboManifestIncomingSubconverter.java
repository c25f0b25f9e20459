/*
 * Restricts the inherited document manifest reader to team-note imports: accept turns away any
 * item whose context is not a CvAtCollaboConvertContext before the parent's own test runs.
 */
package com.zenvitec.cv.xml.docmanifest;

import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;

/**
 * Reads the share manifest of a team (collabo) note into a share note model. Parsing is the
 * document manifest converter's, which reads the share manifest namespace for collabo contexts;
 * this one accepts collabo contexts only.
 */
public class CvCollaboManifestIncomingSubconverter extends CvDocManifestIncomingSubconverter {

	@Override
	public boolean accept(CvConvertItem item) {
		if (!(item.context instanceof CvAtCollaboConvertContext)) {
			return false;
		}
		return super.accept(item);
	}
}
