/*
 * Orders strokes by ascending serial number, and equal serials compare as 0.
 */
package com.zenvitec.mazecclient.stroke;

import java.util.Comparator;

/**
 * Sorter for {@link HandwriteStroke} by its serial number.
 *
 */
/* package */ class StrokeCompareBySerialNumber implements Comparator<HandwriteStroke> {

    @Override
    public int compare( HandwriteStroke st0, HandwriteStroke st1 ) {
        long sn0 = st0.getSerialNumber();
        long sn1 = st1.getSerialNumber();
        // Compares the two longs directly, since their difference could overflow if it were
        // returned as an int.
        if ( sn0 < sn1 ) {
            return -1;
        } else if ( sn1 < sn0 ) {
            return 1;
        } else {
            return 0;
        }
    }
    
}
