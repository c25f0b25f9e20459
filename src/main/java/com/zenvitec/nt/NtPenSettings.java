/*
 * Maps a settings model whose child models are pen styles to NtPenStyle objects and back, and
 * tracks which pen is selected through the currentIndex property. penStyleFromModel reads one
 * child into a fresh NtPenStyle, and updatePen writes a style back into the child at an index,
 * deleting keys that do not apply to the pen's type. Colors are stored as flat lists of red, green
 * and blue integers, which getRGBFromList, NUMCOLOR and COLOR_RGB convert to and from packed
 * Android colors. checkInkQuantityForAllPen asks the system ink settings whether each pen's ink
 * has run out and resets such pens to the standard ink. buildInitModel fills a new model with five
 * starter pens.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.df.controller.Settings;
import com.zenvitec.df.controller.SettingsManager;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//==============================================================================
// NtPenSettings
//
public class NtPenSettings extends Settings {
    //==========================================================================
    // クラス変数
    public static final String MODELTYPE = "MMJNtPenSettings";
    public static final String SUBTYPE  = "MMJNtPenStyle";     // Note: 子要素のモデルタイプ

    //==========================================================================
    // プロパティ名
    public class ModelProp {
        /**
         * Keys under which each pen child stores its values. penStyleFromModel and updatePen both
         * use them, so changing a string here leaves values already saved under the old key
         * unread.
         */
        public static final String CURRENTINDEX = "currentIndex";
        public static final String LINECOLOR    = "lineColor";
        public static final String LINEALPHA    = "lineAlpha";
        public static final String LINEDASH     = "lineDash";
        public static final String LINEWIDTH    = "lineWidth";
        public static final String PENANGLE     = "penAngle";
        public static final String PENRATE      = "penRate";
        public static final String PENTYPE      = "penType";
        public static final String INKCOLORS    = "inkColors";
        public static final String PENID        = "penId";
        public static final String INKID        = "inkId";
        public static final String INKTYPE      = "inkType";
        /**
         * The fountain keys exist on a child only while its type is "fountainpen". updatePen
         * deletes them for any other type, and penStyleFromModel falls back to -1 when they are
         * missing.
         */
        public static final String FOUNTAIN_TRANS            = "trans";
        public static final String FOUNTAIN_BEGIN_STAY       = "beginStay";
        public static final String FOUNTAIN_BEGIN_STAY_RATE  = "beginStayRate";
        public static final String FOUNTAIN_BEGIN_STAY_DELTA = "beginStayDelta";
        public static final String FOUNTAIN_BEGIN_RUN        = "beginRun";
        public static final String FOUNTAIN_BEGIN_RUN_RATE   = "beginRunRate";
        public static final String FOUNTAIN_BEGIN_RUN_DELTA  = "beginRunDelta";
        public static final String FOUNTAIN_END_STAY         = "endStay";
        public static final String FOUNTAIN_END_STAY_RATE    = "endStayRate";
        public static final String FOUNTAIN_END_STAY_DELTA   = "endStayDelta";
        public static final String FOUNTAIN_END_RUN          = "endRun";
        public static final String FOUNTAIN_END_RUN_RATE     = "endRunRate";
        public static final String FOUNTAIN_END_RUN_DELTA    = "endRunDelta";
        public static final String FOUNTAIN_TAIL_STAY        = "tailStay";
        public static final String FOUNTAIN_TAIL_STAY_RATE   = "tailStayRate";
        public static final String FOUNTAIN_TAIL_STAY_DELTA  = "tailStayDelta";
        public static final String FOUNTAIN_TAIL_RUN         = "tailRun";
        public static final String FOUNTAIN_TAIL_RUN_RATE    = "tailRunRate";
        public static final String FOUNTAIN_TAIL_RUN_DELTA   = "tailRunDelta";
        /**
         * The fill and arrow keys are kept only for "shapepen" pens and are deleted from every
         * other type by updatePen.
         */
        public static final String HAS_FILL                  = "hasFill";
        public static final String FILL_TYPE                 = "fillType";
        public static final String FILL_COLORS               = "fillColors";
        public static final String FILL_ALPHA                = "fillAlpha";
        public static final String HAS_ARROW                 = "hasArrow";
        public static final String ARROW_TYPE                = "arrowType";
        public static final String ARROW_KINDS               = "arrowKinds";
    }

    //==============================================================================
    // コンストラクタ
    //
    public NtPenSettings(SettingsManager settingsManager, String frontModelType, IModel model) {
	    // The model passed here is the parent whose child models form the pen list that every
	    // index in this class refers to.
	    super(settingsManager, frontModelType, model);
    }

    //==============================================================================
    // アクセサ
    //
    public int getCount() {
        // The pen count is the number of child models, and it is the upper bound that every index
        // check in this class tests against.
        return getModel().getChildModels().size();
    }

    public int getCurrentIndex() {
	    // An unset index reads as 0. The value is returned as stored, with no range check, so it
	    // stays in range only because setCurrentIndex checks it on write.
	    return getModel().getPropertyAsInt(ModelProp.CURRENTINDEX, 0);
    }

    public void setCurrentIndex(int currentIndex) {
	    // An out-of-range index, including any index when there are no pens, is ignored without
	    // error and leaves the stored selection unchanged.
	    if ((0 <= currentIndex) && (currentIndex < getCount())) {
		    getModel().setProperty(ModelProp.CURRENTINDEX, currentIndex);
	    }
    }

    //==============================================================================
    // penStyleFromModel
    //
    static NtPenStyle penStyleFromModel(IModel style) {
        // Builds a new NtPenStyle from one child model. A missing alpha or width defaults to 1.0,
        // and a missing angle, rate, fountain value or fill alpha defaults to -1.
        NtPenStyle penStyle = new NtPenStyle();

        penStyle.setType(style.getPropertyAsString(ModelProp.PENTYPE));
        penStyle.setLineAlpha((float) style.getPropertyAsDouble(ModelProp.LINEALPHA, 1.0));
        // When no dash list is stored, TO_LINEDASH returns null, so the style gets a null dash.
        // updatePen turns a null dash back into a deleted key.
        penStyle.setLineDash(TO_LINEDASH(style.getPropertyAsList(ModelProp.LINEDASH)));
        penStyle.setLineWidth((float) style.getPropertyAsDouble(ModelProp.LINEWIDTH, 1.0));
        penStyle.setPenAngle((float) style.getPropertyAsDouble(ModelProp.PENANGLE, -1.0));
        penStyle.setPenRate((float) style.getPropertyAsDouble(ModelProp.PENRATE, -1.0));
        penStyle.setPenId(style.getPropertyAsString(ModelProp.PENID));
        penStyle.setInkId(style.getPropertyAsString(ModelProp.INKID));
        penStyle.setInkType(style.getPropertyAsString(ModelProp.INKTYPE));

        {
            // Ink colors are stored as a flat list of r, g, b integers, one triple per color. For
            // example, [251, 0, 0, 0, 0, 251] reads as two opaque colors, red 251 and then blue
            // 251.
            List<Object> rgb = style.getPropertyAsList(ModelProp.INKCOLORS);

            if (rgb != null) {
                List <Integer> colors = new ArrayList<Integer>();

                // i_max rounds the size down to a multiple of 3, so a partial trailing triple is
                // skipped. A list of 7 values gives i_max 6 and two colors, and the seventh value
                // is ignored.
                for (int i = 0, i_max = (rgb.size()/3)*3; i < i_max; i += 3) {
                    colors.add(COLOR_RGB(rgb.get(i), rgb.get(i+1), rgb.get(i+2)));
                }
                penStyle.setInkColors(colors);
            } else {
                // no ink colors: default to black
                penStyle.setInkColors(Arrays.asList(Color.argb(0xFF, 0, 0, 0)));
            }
        }
        // The fountain values are assigned straight to public fields and are read for every pen
        // type. Pens that are not fountain pens have no such keys, so they get -1 throughout.
        penStyle.trans = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TRANS, -1);
        penStyle.beginStay = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY, -1);
        penStyle.beginStayRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY_RATE, -1);
        penStyle.beginStayDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA, -1);
        penStyle.beginRun = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN, -1);
        penStyle.beginRunRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN_RATE, -1);
        penStyle.beginRunDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA, -1);
        penStyle.endStay = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY, -1);
        penStyle.endStayRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY_RATE, -1);
        penStyle.endStayDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_STAY_DELTA, -1);
        penStyle.endRun = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN, -1);
        penStyle.endRunRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN_RATE, -1);
        penStyle.endRunDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_END_RUN_DELTA, -1);
        penStyle.tailStay = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY, -1);
        penStyle.tailStayRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY_RATE, -1);
        penStyle.tailStayDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_STAY_DELTA, -1);
        penStyle.tailRun = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN, -1);
        penStyle.tailRunRate = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN_RATE, -1);
        penStyle.tailRunDelta = (float) style.getPropertyAsDouble(ModelProp.FOUNTAIN_TAIL_RUN_DELTA, -1);

        // A missing hasFill or hasArrow reads as false, which is what a non-shape pen ends up with
        // after updatePen deletes those keys.
        penStyle.setHasFill(style.getPropertyAsBool(ModelProp.HAS_FILL, false));
        penStyle.setFillType(style.getPropertyAsString(ModelProp.FILL_TYPE));
        {
            List<Object> rgb = style.getPropertyAsList(ModelProp.FILL_COLORS);

            // Unlike the ink colors, no default is applied here, so when the key is missing the
            // style keeps whatever fill colors NtPenStyle starts with.
            if (rgb != null) {
                ArrayList <Integer> colors = new ArrayList<Integer>();
                for (int i = 0, i_max = (rgb.size()/3)*3; i < i_max; i += 3) {
                    colors.add(COLOR_RGB(rgb.get(i), rgb.get(i+1), rgb.get(i+2)));
                }
                penStyle.setFillColors(colors);
            }
        }
        penStyle.setFillAlpha((float) style.getPropertyAsDouble(ModelProp.FILL_ALPHA, -1.0));

        penStyle.setHasArrow(style.getPropertyAsBool(ModelProp.HAS_ARROW, false));
        penStyle.setArrowType(style.getPropertyAsString(ModelProp.ARROW_TYPE));
        penStyle.setArrowKinds(style.getPropertyAsString(ModelProp.ARROW_KINDS));

        return penStyle;
    }

    /**
     * Returns a newly built style on each call, or null for an out-of-range index. Changing the
     * returned object does not touch the model until it is passed to updatePen.
     */
    public NtPenStyle getPenAt(int index) {
        NtPenStyle style = null;

        if ((0 <= index) && (index < getCount())) {
            style = penStyleFromModel((IModel) getModel().getChildModels().get(index));
        }

        return style;
    }

    //==============================================================================
    // updatePen
    //
    public void updatePen(NtPenStyle stroke, int index) {
        // Writes the style into the existing child at index. It neither adds nor removes children,
        // and an out-of-range index does nothing.
        if ((0 <= index) && (index < getCount())) {
	        IModel model = (IModel) getModel().getChildModels().get(index);

            model.setProperty(ModelProp.PENTYPE,   stroke.getType());
            model.setProperty(ModelProp.LINEALPHA, stroke.getLineAlpha());

            model.setProperty(ModelProp.LINECOLOR, stroke.getLineColor());
            // An absent dash removes the key, so a dash set earlier does not outlive a change to a
            // solid line.
            if (stroke.getLineDash() != null) {
                model.setProperty(ModelProp.LINEDASH, stroke.getLineDash());
            } else {
	            model.deleteProperty(ModelProp.LINEDASH);
            }
            model.setProperty(ModelProp.LINEWIDTH, stroke.getLineWidth());

            // Only "calligraphy" pens keep an angle and a rate. Any other type loses them, and on
            // reading they come back as -1.
            if ("calligraphy".equals(stroke.getType())) {
                model.setProperty(ModelProp.PENANGLE, stroke.getPenAngle());
                model.setProperty(ModelProp.PENRATE, stroke.getPenRate());
            } else {
                model.deleteProperty(ModelProp.PENANGLE);
                model.deleteProperty(ModelProp.PENRATE);
            }

            // A null pen or ink id deletes the key rather than storing a null.
            if (stroke.getPenId() != null) {
                model.setProperty(ModelProp.PENID, stroke.getPenId());
            } else {
                model.deleteProperty(ModelProp.PENID);
            }
            if (stroke.getInkId() != null) {
                model.setProperty(ModelProp.INKID, stroke.getInkId());
            } else {
                model.deleteProperty(ModelProp.INKID);
            }
            model.setProperty(ModelProp.INKTYPE, stroke.getInkType());

            // Each packed color is split back into r, g, b, and the alpha byte is dropped. For
            // example, 0xFFFB0000 is stored as [251, 0, 0].
            if (stroke.getInkColors() != null) {
	            model.setProperty(ModelProp.INKCOLORS, getRGBFromList(stroke.getInkColors()));
            } else {
                model.deleteProperty(ModelProp.INKCOLORS);
            }

            // This writes all eighteen fountain values together, or deletes all of them together,
            // so a child never holds only part of the fountain set.
            if ("fountainpen".equals(stroke.type)) {
                model.setProperty(ModelProp.FOUNTAIN_TRANS, stroke.trans);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY, stroke.beginStay);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY_RATE, stroke.beginStayRate);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA, stroke.beginStayDelta);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN, stroke.beginRun);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN_RATE, stroke.beginRunRate);
                model.setProperty(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA, stroke.beginRunDelta);
                model.setProperty(ModelProp.FOUNTAIN_END_STAY, stroke.endStay);
                model.setProperty(ModelProp.FOUNTAIN_END_STAY_RATE, stroke.endStayRate);
                model.setProperty(ModelProp.FOUNTAIN_END_STAY_DELTA, stroke.endStayDelta);
                model.setProperty(ModelProp.FOUNTAIN_END_RUN, stroke.endRun);
                model.setProperty(ModelProp.FOUNTAIN_END_RUN_RATE, stroke.endRunRate);
                model.setProperty(ModelProp.FOUNTAIN_END_RUN_DELTA, stroke.endRunDelta);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY, stroke.tailStay);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY_RATE, stroke.tailStayRate);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_STAY_DELTA, stroke.tailStayDelta);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN, stroke.tailRun);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN_RATE, stroke.tailRunRate);
                model.setProperty(ModelProp.FOUNTAIN_TAIL_RUN_DELTA, stroke.tailRunDelta);
            } else {
                model.deleteProperty(ModelProp.FOUNTAIN_TRANS);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_STAY_DELTA);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_BEGIN_RUN_DELTA);
                model.deleteProperty(ModelProp.FOUNTAIN_END_STAY);
                model.deleteProperty(ModelProp.FOUNTAIN_END_STAY_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_END_STAY_DELTA);
                model.deleteProperty(ModelProp.FOUNTAIN_END_RUN);
                model.deleteProperty(ModelProp.FOUNTAIN_END_RUN_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_END_RUN_DELTA);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_STAY_DELTA);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN_RATE);
                model.deleteProperty(ModelProp.FOUNTAIN_TAIL_RUN_DELTA);
            }

            if ("shapepen".equals(stroke.type)) {
                model.setProperty(ModelProp.HAS_FILL, stroke.hasFill);
                model.setProperty(ModelProp.FILL_TYPE, stroke.fillType);
                // A null fill color list deletes the key, while the other shape values are written
                // as they are.
                if (stroke.fillColors != null) {
                    model.setProperty(ModelProp.FILL_COLORS, getRGBFromList(stroke.fillColors));
                } else {
                    model.deleteProperty(ModelProp.FILL_COLORS);
                }
                model.setProperty(ModelProp.FILL_ALPHA, stroke.fillAlpha);
                model.setProperty(ModelProp.HAS_ARROW, stroke.hasArrow);
                model.setProperty(ModelProp.ARROW_TYPE, stroke.arrowType);
                model.setProperty(ModelProp.ARROW_KINDS, stroke.arrowKinds);
            } else {
                model.deleteProperty(ModelProp.HAS_FILL);
                model.deleteProperty(ModelProp.FILL_TYPE);
                model.deleteProperty(ModelProp.FILL_COLORS);
                model.deleteProperty(ModelProp.FILL_ALPHA);
                model.deleteProperty(ModelProp.HAS_ARROW);
                model.deleteProperty(ModelProp.ARROW_TYPE);
                model.deleteProperty(ModelProp.ARROW_KINDS);
            }
        }
    }

    // public

    public boolean checkInkQuantityForAllPen() {
        // The loop does not stop at the first change, so every pen is checked and reset in one
        // call. The result is true if at least one pen was changed.
        boolean brt = false;
        int count = getCount();

        for (int idx = 0; idx < count; idx++) {
            if (changeDefaultInkAt(idx)) {
                brt = true;
            }
        }

        return brt;
    }

    // private

    private boolean changeDefaultInkAt(int index) {
        // The do-while(false) loop works as a block that can be left with break. Each break skips
        // the reset and leaves brt false.
        boolean brt = false;

        if ((0 <= index) && (index < getCount())) {
            IModel model = (IModel) getModel().getChildModels().get(index);
            String inkId = model.getPropertyAsString(ModelProp.INKID);

            do {
                // 使用不可の inkId を既定のインクに変更する

                // inkId が無指定
                if (inkId == null) {
                    // no action
                    break;
                }

                // The ink settings are fetched from the NtSystemSettings singleton on each call.
                // The cast assumes the entry stored under that key is an NtSystemInkSettings.
                NtSystemInkSettings sysInkSetting = (NtSystemInkSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemInkSettings");

                if (!sysInkSetting.isNoQuantityById(inkId)) {
                    // 使用可能な inkId
                    break;
                }

                // 使用不可の inkId であるので、 inkId をリセットする
                model.setProperty(ModelProp.LINECOLOR,    NUMCOLOR(0, 0, 0));
                // Only the ink-related keys are reset. The pen id, type, width and alpha stay as
                // they were.
                model.setProperty(ModelProp.INKID,    "com.zenvitec.ink.builtin.standard1");
                model.setProperty(ModelProp.INKTYPE,  "standard");
                // This stores black in the same flat triple format that penStyleFromModel reads
                // back as a single opaque black ink color.
                model.setProperty(ModelProp.INKCOLORS, NUMCOLOR(0, 0, 0));

                brt = true;
            } while (false);
        }

        return brt;
    }


    /**
     * Splits a packed color into [r, g, b] and drops alpha. For example, 0xFF123456 becomes [18,
     * 52, 86], and null becomes [0, 0, 0].
     */
    static List <Object> getRGB(Integer rgba) {
        if (rgba != null) {
            return Arrays.asList((Object) (0xff & (rgba.intValue() >> 16)),
                                 (Object) (0xff & (rgba.intValue() >>  8)),
                                 (Object) (0xff & (rgba.intValue() >>  0)));
        } else {
            return Arrays.asList((Object) 0, (Object) 0, (Object) 0);
        }
    }

    /**
     * Gives three entries per input color, in input order, so a list of n colors becomes 3n
     * values. A null element throws NullPointerException on unboxing.
     */
    static List <Object> getRGBFromList(List <Integer> rgbaList) {
        List <Object> rgbs = new ArrayList<Object>();

        for (int rgba : rgbaList) {
	        // Shifting and then masking with 0xff keeps each channel between 0 and 255, even for
	        // negative packed values such as opaque colors.
	        rgbs.add((0xff & (rgba >> 16)));
	        rgbs.add((0xff & (rgba >>  8)));
	        rgbs.add((0xff & (rgba >>  0)));
        }

	    return rgbs;
    }

    static int COLOR_RGB(Object r, Object g, Object b) {
        // Each stored component must be a Number, otherwise the cast throws ClassCastException.
        // Alpha is always 0xFF, so stored colors always come back opaque.
        return Color.argb(0xFF, ((Number) r).intValue(), ((Number) g).intValue(), ((Number) b).intValue());
    }

    /**
     * Converts a stored dash list to floats. The raw cast is not checked until iteration, where a
     * non-Number element throws ClassCastException. A null input gives null.
     */
    static List <Float> TO_LINEDASH(List <Object> lst) {
        if (lst == null) {
            return null;
        }

        List <Float> dash = new ArrayList <Float>();
        for (Number t : (List <Number>) (List) lst) {
            dash.add(t.floatValue());
        }

        return dash;
    }

    public static void buildInitModel(IModel model) {
        // Uses the literal key that matches ModelProp.CURRENTINDEX. Index 0 selects the first pen
        // added below, defaultPen7.
        model.setProperty("currentIndex", 0);
        // The order of the adds sets the pen indices: defaultPen7 through defaultPen11 become
        // indices 0 through 4.
        model.add(defaultPen7(model.getModelManager()));
        model.add(defaultPen8(model.getModelManager()));
        model.add(defaultPen9(model.getModelManager()));
        model.add(defaultPen10(model.getModelManager()));
        model.add(defaultPen11(model.getModelManager()));
    }

    /**
     * Builds one color in the flat r, g, b storage format used for the ink color keys.
     */
    static List <Object> NUMCOLOR(int r, int g, int b) {
        return Arrays.asList((Object) (int) (r), (Object) (int) (g), (Object) (int) (b));
    }

    /**
     * Builds two colors as six entries, which penStyleFromModel reads as a two-color list.
     */
    static List <Object> NUMCOLOR(int r1, int g1, int b1, int r2, int g2, int b2) {
        return Arrays.asList((Object) (int) (r1), (Object) (int) (g1), (Object) (int) (b1),
                             (Object) (int) (r2), (Object) (int) (g2), (Object) (int) (b2));
    }

    /**
     * Builds a two-element float list in the form that TO_LINEDASH reads back.
     */
    static List <Object> NUMDASH(float d, float s) {
        return Arrays.asList((Object) (float) (d), (Object) (float) (s));
    }

    static IModel defaultPen1(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        // 0.6000000238418579 is the float 0.6f widened to double, so the (float) cast in
        // penStyleFromModel turns it back into exactly 0.6f. The same holds for 1.399999976158142
        // and 0.029999999329447746 below.
        m.setProperty(ModelProp.LINEWIDTH, 0.6000000238418579);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 0));
        return m;
    }

    static IModel defaultPen2(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        m.setProperty(ModelProp.LINEWIDTH, 1.0);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 0));
        return m;
    }

    static IModel defaultPen3(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        m.setProperty(ModelProp.LINEWIDTH, 2.0);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 0));
        return m;
    }

    static IModel defaultPen4(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        m.setProperty(ModelProp.LINEWIDTH, 1.399999976158142);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(251, 0, 0));
        return m;
    }

    static IModel defaultPen5(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "calligraphy");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        m.setProperty(ModelProp.LINEWIDTH, 4.0);
        // This is the only starter pen with an angle and a rate. Those keys survive updatePen only
        // while the type stays "calligraphy".
        m.setProperty(ModelProp.PENANGLE, 225.0);
        m.setProperty(ModelProp.PENRATE, 0.029999999329447746);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.calligraphy1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 0));
        return m;
    }

    static IModel defaultPen6(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 1.0);
        m.setProperty(ModelProp.LINEWIDTH, 4.0);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 251));
        return m;
    }

    /**
     * defaultPen7 to defaultPen11 are public and make up the starter list in buildInitModel. Each
     * one is a "standard" pen on the standard ink, with its own alpha, width and single color.
     */
    public static IModel defaultPen7(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 0.75);
        m.setProperty(ModelProp.LINEWIDTH, 0.8);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 0));
        return m;
    }

    public static IModel defaultPen8(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 0.65);
        m.setProperty(ModelProp.LINEWIDTH, 1.4);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        // This reads back as the opaque color Color.argb(255, 251, 0, 0) combined with a line
        // alpha of 0.65.
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(251, 0, 0));
        return m;
    }

    public static IModel defaultPen9(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 0.65);
        m.setProperty(ModelProp.LINEWIDTH, 1.4);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 0, 251));
        return m;
    }

    public static IModel defaultPen10(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 0.65);
        m.setProperty(ModelProp.LINEWIDTH, 1.4);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(0, 167, 0));
        return m;
    }

    public static IModel defaultPen11(IModelManager modelManager) {
        IModel m = modelManager.newModel(SUBTYPE);
        m.setProperty(ModelProp.PENTYPE,   "standard");
        m.setProperty(ModelProp.LINEALPHA, 0.50);
        m.setProperty(ModelProp.LINEWIDTH, 7.0);
        m.setProperty(ModelProp.PENID, "com.zenvitec.pen.builtin.standard1");
        m.setProperty(ModelProp.INKID, "com.zenvitec.ink.builtin.standard1");
        m.setProperty(ModelProp.INKTYPE, "standard");
        // This is the widest and most transparent of the starter pens: width 7.0 and alpha 0.5.
        m.setProperty(ModelProp.INKCOLORS,    NUMCOLOR(251, 101, 251));
        return m;
    }

}
