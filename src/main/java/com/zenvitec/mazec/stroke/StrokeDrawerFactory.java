/*
 * Picks a StrokeDrawer implementation for a pen-type constant and attaches the given resolver
 * before returning it, so every drawer it hands out already has its resolver. PENTYPE_STANDARD and
 * any pen type not listed both get StrokeDrawerCIStandard(false).
 */
package com.zenvitec.mazec.stroke;

/**
 * Makes the StrokeDrawer for a pen type (1: line width type, 2: standard, 3: calligraphy,
 * 4: fountain pen).
 */
public class StrokeDrawerFactory {

    public static StrokeDrawer getDrawer(int penType, StrokeStyleResolver styleResolver) {
        StrokeDrawer drawer;
        switch (penType) {
        case StrokeConstants.PENTYPE_7NOTES1AGE:
            drawer = new StrokeDrawer3Mid();
            break;
        case StrokeConstants.PENTYPE_CALLIGRAPHY:
            drawer = new StrokeDrawerCICalligraphy();
            break;
        case StrokeConstants.PENTYPE_FOUNTAIN:
            drawer = new StrokeDrawerFountain();
            break;
        case StrokeConstants.PENTYPE_STANDARD:
        default:
            drawer = new StrokeDrawerCIStandard(false);
            break;
        }
        drawer.setStrokeStyleResolver(styleResolver);
        return drawer;
    }
}
