/*
 * Reuses the drawelements reader unchanged and overrides only getKey, so files keyed
 * "drawelements2" go to the same parsing code.
 */
package com.zenvitec.cv.xml.drawelementsold;

import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;

/**
 * Reads draw element files of the second format ("drawelements2.N.xml", version 2), which the
 * outgoing converter still writes for model version 4.
 */
public class CvDrawElementOld2IncomingSubconverter extends CvDrawElementIncomingSubconverter
{
    @Override
    public String getKey() {
        return "drawelements2";
    }
}
