/*
 * Narrows the inherited free note sheet writer to team-note exports. It registers under the share
 * note model type, and its accept rejects any item outside a CvAtCollaboConvertContext before
 * deferring to the parent.
 */
package com.zenvitec.cv.xml.freenotesheet;

import com.zenvitec.cv.CvConvertItem;
import com.zenvitec.cv.xml.CvAtCollaboConvertContext;

/**
 * Writes the sheet of a team (collabo) note. The free note sheet converter writes the collabo-only
 * parts (canonical page list, chat list) for collabo contexts; this one serves the share note
 * model type and collabo contexts only.
 */
public class CvCollaboNoteOutgoingSubconverter extends CvFreeNoteOutgoingSubconverter {

    @Override
    public String getKey() {
        return CvCollaboNoteDef.MODELTYPE;
    }

    @Override
    public boolean accept(CvConvertItem item) {
        if (!(item.context instanceof CvAtCollaboConvertContext)) {
            return false;
        }
        return super.accept(item);
    }
}
