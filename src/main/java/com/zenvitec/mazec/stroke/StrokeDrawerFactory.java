package com.zenvitec.mazec.stroke;

/**
 * Makes the StrokeDrawer for a pen type (1: line width type, 2: standard, 3: calligraphy,
 * 4: fountain pen).
 */
public class StrokeDrawerFactory {

    public static StrokeDrawer getDrawer(int penType, StrokeStyleResolver styleResolver) {
        StrokeDrawer drawer;
        switch (penType) {
        case 1:
            drawer = new StrokeDrawer3Mid();
            break;
        case 3:
            drawer = new StrokeDrawerCICalligraphy();
            break;
        case 4:
            drawer = new StrokeDrawerFountain();
            break;
        case 2:
        default:
            drawer = new StrokeDrawerCIStandard(false);
            break;
        }
        drawer.setStrokeStyleResolver(styleResolver);
        return drawer;
    }
}
