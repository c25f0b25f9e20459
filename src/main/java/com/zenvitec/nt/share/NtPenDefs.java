/*
 * Holds the shared string keys and defaults for pen styles: identifiers of built-in pen and ink
 * templates, the type names for pens, inks, fills and arrows, the property keys of pen-style
 * attributes, and default line values. The nested classes only group constants and hold no state
 * or methods. NtPenPreview compares NtPenStyle.getType() with PENSTYLE type strings and
 * getInkType() with INKSTYLE.TYPE_GRADATION to choose how a preview is drawn, so editing one of
 * these strings changes which drawing branch a stored style reaches.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;

import java.util.List;

public class NtPenDefs {
    /**
     * Identifiers of the built-in pen templates, grouped in order: two standard, three
     * calligraphy, four fountain pen, then one marker and one shape pen.
     */
    public class PENTEMPLATE {
        public static final String BUILTIN1_ID = "com.zenvitec.pen.builtin.standard1";
        public static final String BUILTIN2_ID = "com.zenvitec.pen.builtin.standard2";
        
        public static final String BUILTIN3_ID = "com.zenvitec.pen.builtin.calligraphy1";
        public static final String BUILTIN4_ID = "com.zenvitec.pen.builtin.calligraphy2";
        public static final String BUILTIN5_ID = "com.zenvitec.pen.calligraphy.plus";
        
        public static final String BUILTIN6_ID = "com.zenvitec.pen.builtin.fountainpen1";
        public static final String BUILTIN7_ID = "com.zenvitec.pen.builtin.fountainpen2";
        public static final String BUILTIN8_ID = "com.zenvitec.pen.builtin.fountainpen3";
        public static final String BUILTIN9_ID = "com.zenvitec.pen.builtin.fountainpen4";
        
        public static final String BUILTIN10_ID = "com.zenvitec.pen.buildin.markerpen";
        public static final String BUILTIN11_ID = "com.zenvitec.pen.builtin.shapepen";
    }
    
    /**
     * Identifiers of the built-in ink templates: four standard inks and one gradation ink.
     */
    public class INKTEMPLATE {
        public static final String BUILTIN1_ID = "com.zenvitec.ink.builtin.standard1";
        public static final String BUILTIN2_ID = "com.zenvitec.ink.builtin.standard2";
        public static final String BUILTIN3_ID = "com.zenvitec.ink.builtin.standard3";
        public static final String BUILTIN4_ID = "com.zenvitec.ink.builtin.standard4";
        public static final String BUILTIN5_ID = "com.zenvitec.ink.gradation";
    }

    /**
     * Pen type values and attribute keys; type values are compared with equals, so they must match
     * exactly, including case.
     */
    public static class PENSTYLE {
        public static final String TYPE_STANDARD = "standard";
        public static final String TYPE_CALLIGRAPHY = "calligraphy";
        public static final String TYPE_FOUNTAINPEN = "fountainpen";
        public static final String TYPE_MARKERPEN = "markerpen";
        public static final String TYPE_SHAPEPEN = "shapepen";
        /**
         * TYPE_MARKERPEN, and not this shape variant, is the marker type that NtPenPreview
         * redirects to the standard drawing path when its mMazecUse flag is set.
         */
        public static final String TYPE_SHAPEMARKERPEN = "shapemarkerpen";
        
        public static final String PROPERTY_LINECOLOR = "lineColor";
        public static final String PROPERTY_LINEALPHA = "lineAlpha";
        public static final String PROPERTY_LINEWIDTH = "lineWidth";
        public static final String PROPERTY_LINEDASH  = "lineDash";
        public static final String PROPERTY_PENANGLE  = "penAngle";
        public static final String PROPERTY_PENRATE  = "penRate";
        public static final String PROPERTY_HAS_ARROW = "hasArrow";
        public static final String PROPERTY_ARROW_TYPE = "ArrowType";
        public static final String PROPERTY_ARROW_KINDS = "ArrowKinds";
        public static final String PROPERTY_HAS_FILL = "hasFill";
        public static final String PROPERTY_FILL_TYPE = "fillType";
        public static final String PROPERTY_FILL_ALPHA = "fillAlpha";
        public static final String PROPERTY_FILL_COLORS = "fillColors";
        /**
         * Fountain-pen keys; the preview passes the matching NtPenStyle values to FountainFactory,
         * with trans turned into its reciprocal and the begin, tail and end stay/run pairs mapped
         * to mu/mu0, nu/nu0 and omega/omega0.
         */
        public static final String PROPERTY_FOUNTAIN_TRANS = "trans";
        public static final String PROPERTY_FOUNTAIN_BEGIN_STAY = "beginStay";
        public static final String PROPERTY_FOUNTAIN_BEGIN_RUN = "beginRun";
        public static final String PROPERTY_FOUNTAIN_TAIL_STAY = "tailStay";
        public static final String PROPERTY_FOUNTAIN_TAIL_RUN = "tailRun";
        public static final String PROPERTY_FOUNTAIN_END_STAY = "endStay";
        public static final String PROPERTY_FOUNTAIN_END_RUN = "endRun";
        /**
         * One rate key and one delta key for each of the six stay/run values above, twelve keys in
         * all.
         */
        public static final String PROPERTY_FOUNTAIN_BEGIN_STAY_RATE = "beginStayRate";
        public static final String PROPERTY_FOUNTAIN_BEGIN_STAY_DELTA = "beginStayDelta";
        public static final String PROPERTY_FOUNTAIN_BEGIN_RUN_RATE = "beginRunRate";
        public static final String PROPERTY_FOUNTAIN_BEGIN_RUN_DELTA = "beginRunDelta";
        public static final String PROPERTY_FOUNTAIN_TAIL_STAY_RATE = "tailStayRate";
        public static final String PROPERTY_FOUNTAIN_TAIL_STAY_DELTA = "tailStayDelta";
        public static final String PROPERTY_FOUNTAIN_TAIL_RUN_RATE = "tailRunRate";
        public static final String PROPERTY_FOUNTAIN_TAIL_RUN_DELTA = "tailRunDelta";
        public static final String PROPERTY_FOUNTAIN_END_STAY_RATE = "endStayRate";
        public static final String PROPERTY_FOUNTAIN_END_STAY_DELTA = "endStayDelta";
        public static final String PROPERTY_FOUNTAIN_END_RUN_RATE = "endRunRate";
        public static final String PROPERTY_FOUNTAIN_END_RUN_DELTA = "endRunDelta";
        
        public static final String DEFAULT_TYPE = TYPE_STANDARD;
        /**
         * Opaque black: alpha 0xff with red, green and blue at zero.
         */
        public static final int DEFAULT_LINECOLOR = Color.argb(0xff,0x00,0x00,0x00);
        /**
         * Alpha is a fraction from 0 to 1; the preview multiplies it by 255, so this default gives
         * 255.
         */
        public static final float DEFAULT_LINEALPHA = 1.0f;
        public static final float DEFAULT_LINEWIDTH = 1.0f;
        /**
         * The default dash list is null, not an empty list.
         */
        public static final List<Float> DEFAULT_LINEDASH = null;
    }
    
    /**
     * Ink types; in the preview only TYPE_GRADATION produces a gradient shader, and every other
     * ink type draws in the flat line color.
     */
    public static class INKSTYLE {
        public static final String TYPE_STANDARD = "standard";
        public static final String TYPE_GRADATION = "gradation";
        public static final String TYPE_2COLORS = "2colors";
    }
    
    /**
     * Fill type names; the strings "standard" and "gradation" are the same as the ink type
     * strings.
     */
    public static class FILLSTYLE {
        public static final String TYPE_NONE = "none";
        public static final String TYPE_STANDARD = "standard";
        public static final String TYPE_GRADATION = "gradation";
    }
    
    /**
     * Arrow placement values, plus the one arrow kind defined here.
     */
    public static class ARROWSTYLE {
        public static final String TYPE_NONE = "none";
        public static final String TYPE_START_SIDE = "start";
        public static final String TYPE_END_SIDE = "end";
        public static final String TYPE_BOTH_SIDES = "both";
        public static final String KIND_DEFAULT = "default";
    }
}
