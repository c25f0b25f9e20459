/*
 * Inherits all of its parsing from the current drawelements reader and supplies only the key
 * "drawelements", the prefix of those files.
 */
package com.zenvitec.cv.xml.drawelementsold;

import com.zenvitec.cv.xml.drawelements.CvDrawElementIncomingSubconverter;

/**
 * Reads draw element files of the first format ("drawelements.N.xml", no version attribute).
 * The drawelements reader picks the legacy parser from the file's version.
 */
public class CvDrawElementOldIncomingSubconverter extends CvDrawElementIncomingSubconverter
{
    @Override
    public String getKey() {
        return "drawelements";
    }
}
