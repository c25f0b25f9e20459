/*
 * Holds a mutable bundle of stroke-drawing attributes (type, alpha, color, dash pattern, width,
 * pen and ink data, fountain-stroke values, fill and arrow settings) and carries it between
 * Android components as a Parcelable. Float attributes use -1 and object attributes use null to
 * mean unset, and the isXxx methods test for those markers. Values arrive through setters or
 * through setPropertiesFrom, which reads a loosely typed map. writeToParcel and the private Parcel
 * constructor must handle fields in the same order, and type decides which optional blocks take
 * part. equals is split into three group comparisons, and hashCode sums a subset of the fields
 * that equals checks.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NtPenStyle implements Parcelable {

    /**
     * Besides describing the style, this value selects the parcel layout: "fountainpen" adds the
     * fountain block and "shapepen" adds the fill and arrow block, while null or any other value
     * carries only the common fields.
     */
    public String type;

    /**
     * Unset when negative; isLineAlpha treats any value below 0 as absent, and the default is -1.
     */
    public float lineAlpha;

    /**
     * Boxed so that null can mean unset; getLineColor substitutes opaque black for null, and
     * setInkColors and setPropertiesFrom set it to the first ink color.
     */
    private Integer lineColor;

    public List<Float> lineDash;

    public float lineWidth;

    public float penAngle;

    public float penRate;

    public String penId;

    public String inkId;

    public String inkType;

    /**
     * When this is set through setInkColors or setPropertiesFrom, element 0 also becomes
     * lineColor.
     */
    private List<Integer> inkColors;

    public float trans;

    /**
     * Fountain-stroke attributes come in groups of three (value, Rate, Delta) for begin, end and
     * tail, each split into Stay and Run; all default to -1 and go through a parcel only when type
     * is "fountainpen".
     */
    public float beginStay;
    public float beginStayRate;
    public float beginStayDelta;

    public float beginRun;
    public float beginRunRate;
    public float beginRunDelta;

    public float endStay;
    public float endStayRate;
    public float endStayDelta;

    public float endRun;
    public float endRunRate;
    public float endRunDelta;

    public float tailStay;
    public float tailStayRate;
    public float tailStayDelta;

    public float tailRun;
    public float tailRunRate;
    public float tailRunDelta;

    public boolean hasFill;

    public String fillType;

    /**
     * Holds packed color ints; setPropertiesFrom builds them with Color.rgb from r, g, b triples,
     * so colors made that way are opaque.
     */
    public List<Integer> fillColors;

    public float fillAlpha;

    public boolean hasArrow;

    public String arrowType;

    public String arrowKinds;

    /**
     * Starts every float attribute at the -1 unset marker and every object attribute at null,
     * except lineDash, which starts as an empty list. An empty dash list makes isLineDash return
     * false while null makes it return true, so a fresh instance and one whose dash was cleared by
     * setPropertiesFrom report differently.
     */
    public NtPenStyle() {
        this.type        = null;
        this.lineAlpha   = -1;
        this.lineColor   = null;
        this.lineDash    = new ArrayList<Float>();
        this.lineWidth   = -1;
        this.penAngle    = -1;
        this.penRate     = -1;
        this.penId       = null;
        this.inkId       = null;
        this.inkType     = null;
        this.inkColors   = null;

        this.trans       = -1;

        this.beginStay     = -1;
        this.beginStayRate = -1;
        this.beginStayDelta = -1;

        this.beginRun     = -1;
        this.beginRunRate = -1;
        this.beginRunDelta = -1;

        this.endStay     = -1;
        this.endStayRate = -1;
        this.endStayDelta = -1;

        this.endRun     = -1;
        this.endRunRate = -1;
        this.endRunDelta = -1;

        this.tailStay     = -1;
        this.tailStayRate = -1;
        this.tailStayDelta = -1;

        this.tailRun     = -1;
        this.tailRunRate = -1;
        this.tailRunDelta = -1;

        this.hasFill     = false;
        this.fillType    = null;
        this.fillColors  = null;
        this.fillAlpha   = -1;

        this.hasArrow    = false;
        this.arrowType   = null;
        this.arrowKinds  = null;
    }

    /**
     * Copies field by field; the three lists are copied into new ArrayLists, so later changes to
     * either object's lists do not reach the other, while the boxed elements and strings are
     * shared. A fillColors list built by Arrays.asList becomes a resizable ArrayList in the copy.
     * Passing null throws a NullPointerException on the first field read.
     */
    public NtPenStyle(NtPenStyle other) {
        this.type        = other.type;
        this.lineAlpha   = other.lineAlpha;
        this.lineColor   = other.lineColor;
        this.lineDash    = other.lineDash == null ? null : new ArrayList<Float>(other.lineDash);
        this.lineWidth   = other.lineWidth;
        this.penAngle    = other.penAngle;
        this.penRate     = other.penRate;
        this.penId       = other.penId;
        this.inkId       = other.inkId;
        this.inkType     = other.inkType;
        this.inkColors   = other.inkColors == null ? null : new ArrayList<Integer>(other.inkColors);

        this.trans       = other.trans;

        this.beginStay      = other.beginStay;
        this.beginStayRate  = other.beginStayRate;
        this.beginStayDelta = other.beginStayDelta;

        this.beginRun       = other.beginRun;
        this.beginRunRate   = other.beginRunRate;
        this.beginRunDelta  = other.beginRunDelta;

        this.endStay        = other.endStay;
        this.endStayRate    = other.endStayRate;
        this.endStayDelta   = other.endStayDelta;

        this.endRun         = other.endRun;
        this.endRunRate     = other.endRunRate;
        this.endRunDelta    = other.endRunDelta;
        this.tailStay       = other.tailStay;
        this.tailStayRate   = other.tailStayRate;
        this.tailStayDelta  = other.tailStayDelta;

        this.tailRun        = other.tailRun;
        this.tailRunRate    = other.tailRunRate;
        this.tailRunDelta   = other.tailRunDelta;

        this.hasFill        = other.hasFill;
        this.fillType       = other.fillType;
        this.fillColors     = other.fillColors != null ? new ArrayList<Integer>(other.fillColors) : null;
        this.fillAlpha      = other.fillAlpha;
        this.hasArrow       = other.hasArrow;
        this.arrowType      = other.arrowType;
        this.arrowKinds     = other.arrowKinds;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getLineAlpha() {
        return this.lineAlpha;
    }

    public void setLineAlpha(float lineAlpha) {
        this.lineAlpha = lineAlpha;
    }

    /**
     * Falls back to opaque black, Color.argb(255, 0, 0, 0), which is 0xFF000000, when no color was
     * set, so callers always get a usable int; use isLineColor to tell a black that was set from
     * the fallback.
     */
    public int getLineColor() {
        return this.lineColor == null ? Color.argb(255, 0, 0, 0) : lineColor.intValue();
    }

    /**
     * Only lineColor changes here; inkColors keeps its old list, so after this call getLineColor
     * and the first inkColors entry can differ.
     */
    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this style and its
     * equals result.
     */
    public List<Float> getLineDash() {
        return this.lineDash;
    }

    /**
     * Stores the caller's list by reference; passing an empty list makes isLineDash false, passing
     * null makes it true.
     */
    public void setLineDash(List<Float> lineDash) {
        this.lineDash = lineDash;
    }

    public float getLineWidth() {
        return this.lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getPenAngle() {
        return this.penAngle;
    }

    public void setPenAngle(float penAngle) {
        this.penAngle = penAngle;
    }

    public float getPenRate() {
        return this.penRate;
    }

    public void setPenRate(float penRate) {
        this.penRate = penRate;
    }

    public String getPenId() {
        return this.penId;
    }

    public void setPenId(String penId) {
        this.penId = penId;
    }

    public String getInkId() {
        return this.inkId;
    }

    public void setInkId(String inkId) {
        this.inkId = inkId;
    }

    public String getInkType() {
        return this.inkType;
    }

    public void setInkType(String inkType) {
        this.inkType = inkType;
    }

    public List<Integer> getInkColors() {
        return this.inkColors;
    }

    /**
     * Keeps lineColor tied to the first ink color: a list [0xFFFF0000, 0xFF00FF00] makes
     * getLineColor return 0xFFFF0000, and null clears lineColor so getLineColor falls back to
     * black. A non-null list must have at least one element, since get(0) on an empty list throws
     * IndexOutOfBoundsException. The list is stored by reference.
     */
    public void setInkColors(List<Integer> inkColors) {
        this.inkColors = inkColors;
        this.lineColor = inkColors != null ? this.inkColors.get(0) : null;
    }

    public float getTrans() {
        return this.trans;
    }

    public void setTrans(float trans) {
        this.trans = trans;
    }

    public float getBeginStay() {
        return this.beginStay;
    }

    public void setBeginStay(float beginStay) {
        this.beginStay = beginStay;
    }

    public float getBeginStayRate() {
        return this.beginStayRate;
    }

    public void setBeginStayRate(float beginStayRate) {
        this.beginStayRate = beginStayRate;
    }

    public float getBeginStayDelta() {
        return this.beginStayDelta;
    }

    public void setBeginStayDelta(float beginStayDelta) {
        this.beginStayDelta = beginStayDelta;
    }

    public float getBeginRun() {
        return this.beginRun;
    }

    public void setBeginRun(float beginRun) {
        this.beginRun = beginRun;
    }

    public float getBeginRunRate() {
        return this.beginRunRate;
    }

    public void setBeginRunRate(float beginRunRate) {
        this.beginRunRate = beginRunRate;
    }

    public float getBeginRunDelta() {
        return this.beginRunDelta;
    }

    public void setBeginRunDelta(float beginRunDelta) {
        this.beginRunDelta = beginRunDelta;
    }

    public float getEndStay() {
        return this.endStay;
    }

    public void setEndStay(float endStay) {
        this.endStay = endStay;
    }

    public float getEndStayRate() {
        return this.endStayRate;
    }

    public void setEndStayRate(float endStayRate) {
        this.endStayRate = endStayRate;
    }

    public float getEndStayDelta() {
        return this.endStayDelta;
    }

    public void setEndStayDelta(float endStayDelta) {
        this.endStayDelta = endStayDelta;
    }

    public float getEndRun() {
        return this.endRun;
    }

    public void setEndRun(float endRun) {
        this.endRun = endRun;
    }

    public float getEndRunRate() {
        return this.endRunRate;
    }

    public void setEndRunRate(float endRunRate) {
        this.endRunRate = endRunRate;
    }

    public float getEndRunDelta() {
        return this.endRunDelta;
    }

    public void setEndRunDelta(float endRunDelta) {
        this.endRunDelta = endRunDelta;
    }

    public float getTailStay() {
        return this.tailStay;
    }

    public void setTailStay(float tailStay) {
        this.tailStay = tailStay;
    }

    public float getTailStayRate() {
        return this.tailStayRate;
    }

    public void setTailStayRate(float tailStayRate) {
        this.tailStayRate = tailStayRate;
    }

    public float getTailStayDelta() {
        return this.tailStayDelta;
    }

    public void setTailStayDelta(float tailStayDelta) {
        this.tailStayDelta = tailStayDelta;
    }

    public float getTailRun() {
        return this.tailRun;
    }

    public void setTailRun(float tailRun) {
        this.tailRun = tailRun;
    }

    public float getTailRunRate() {
        return this.tailRunRate;
    }

    public void setTailRunRate(float tailRunRate) {
        this.tailRunRate = tailRunRate;
    }

    public float getTailRunDelta() {
        return this.tailRunDelta;
    }

    public void setTailRunDelta(float tailRunDelta) {
        this.tailRunDelta = tailRunDelta;
    }

    public boolean getHasFill() {
        return this.hasFill;
    }

    public void setHasFill(boolean hasFill) {
        this.hasFill = hasFill;
    }

    public String getFillType() {
        return this.fillType;
    }

    public void setFillType(String fillType) {
        this.fillType = fillType;
    }

    public List<Integer> getFillColors() {
        return this.fillColors;
    }

    public void setFillColors(List<Integer> fillColors) {
        this.fillColors = fillColors;
    }

    public float getFillAlpha() {
        return this.fillAlpha;
    }

    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public boolean getHasArrow() {
        return this.hasArrow;
    }

    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
    }

    public String getArrowType() {
        return this.arrowType;
    }

    public void setArrowType(String arrowType) {
        this.arrowType = arrowType;
    }

    public String getArrowKinds() {
        return this.arrowKinds;
    }

    public void setArrowKinds(String arrowKinds) {
        this.arrowKinds = arrowKinds;
    }

    public boolean isType() {
        return this.type != null;
    }

    /**
     * This check and the width, angle and rate checks below treat any negative value as unset, so
     * -0.5 counts as unset here, whereas the fountain and fillAlpha checks treat only exactly -1
     * as unset.
     */
    public boolean isLineAlpha() {
        return this.lineAlpha >= 0;
    }

    public boolean isLineColor() {
        return this.lineColor != null;
    }

    /**
     * Returns true for null and for a non-empty list, and false only for an empty list such as the
     * one the default constructor creates.
     */
    public boolean isLineDash() {
        return this.lineDash == null || this.lineDash.size() > 0;
    }

    public boolean isLineWidth() {
        return this.lineWidth >= 0;
    }

    public boolean isPenAngle() {
        return this.penAngle >= 0;
    }

    public boolean isPenRate() {
        return this.penRate >= 0;
    }

    public boolean isPenId() {
        return this.penId != null;
    }

    public boolean isInkId() {
        return this.inkId != null;
    }

    public boolean isInkType() {
        return this.inkType != null;
    }

    public boolean isInkColors() {
        return this.inkColors != null;
    }

    /**
     * Only the exact -1 marker means unset here and in the fountain and fillAlpha checks below:
     * -0.5 or -2 count as set values.
     */
    public boolean isTrans() {
        return this.trans != -1;
    }

    public boolean isBeginStay() {
        return this.beginStay != -1;
    }

    public boolean isBeginStayRate() {
        return this.beginStayRate != -1;
    }

    public boolean isBeginStayDelta() {
        return this.beginStayDelta != -1;
    }

    public boolean isBeginRun() {
        return this.beginRun != -1;
    }

    public boolean isBeginRunRate() {
        return this.beginRunRate != -1;
    }

    public boolean isBeginRunDelta() {
        return this.beginRunDelta != -1;
    }

    public boolean isEndStay() {
        return this.endStay != -1;
    }

    public boolean isEndStayRate() {
        return this.endStayRate != -1;
    }

    public boolean isEndStayDelta() {
        return this.endStayDelta != -1;
    }

    public boolean isEndRun() {
        return this.endRun != -1;
    }

    public boolean isEndRunRate() {
        return this.endRunRate != -1;
    }

    public boolean isEndRunDelta() {
        return this.endRunDelta != -1;
    }

    public boolean isTailStay() {
        return this.tailStay != -1;
    }

    public boolean isTailStayRate() {
        return this.tailStayRate != -1;
    }

    public boolean isTailStayDelta() {
        return this.tailStayDelta != -1;
    }

    public boolean isTailRun() {
        return this.tailRun != -1;
    }

    public boolean isTailRunRate() {
        return this.tailRunRate != -1;
    }

    public boolean isTailRunDelta() {
        return this.tailRunDelta != -1;
    }

    public boolean isFillType() {
        return this.fillType != null;
    }

    public boolean isFillColors() {
        return this.fillColors != null;
    }

    public boolean isFillAlpha() {
        return this.fillAlpha != -1;
    }

    public boolean isArrowType() {
        return this.arrowType != null;
    }

    public boolean isArrowKinds() {
        return this.arrowKinds != null;
    }

    /**
     * Overlays values from a loosely typed map onto this style: a key that is absent or maps to
     * null leaves its field unchanged, except lineDash, which is cleared to null in that case.
     * Numeric keys accept any Number and are narrowed to float, so an Integer 3 or a Double 2.5
     * both work, but a non-Number value throws ClassCastException. The keys type, penId, inkId and
     * inkType are never read, so those fields keep their current values.
     */
    public void setPropertiesFrom(Map<String, Object> propertyMap) {
        Object temp = propertyMap.get("lineAlpha");
        if (temp != null) this.lineAlpha = ((Number) temp).floatValue();

        // lineColor is accepted only as an Integer; a Long or String value is skipped without
        // error. When it is accepted, inkColors is replaced by a one-element list holding the same
        // color so the two fields agree.
        final Object lineColorTemp = propertyMap.get("lineColor");
        if (lineColorTemp != null && (lineColorTemp instanceof Integer)) {
            this.lineColor = ((Integer) lineColorTemp);
            this.inkColors = new ArrayList<Integer>() {{add((Integer)lineColorTemp);}};
        }

        // Because Map.get returns null both for a missing key and for a null value, leaving
        // lineDash out of the map clears any existing dash pattern.
        Object lineDashTemp = propertyMap.get("lineDash");
        if (lineDashTemp == null) {
            this.lineDash = null;
        } else if (lineDashTemp instanceof List) {
            List<Float> dashs = new ArrayList<Float>();
            // Each element is converted to float by its boxed type; any other type, such as the
            // String "4", is parsed from its toString text, so non-numeric text throws
            // NumberFormatException and a null element throws NullPointerException.
            for (Object dash : (List<Object>) lineDashTemp) {
                if (dash instanceof Integer) {
                    dashs.add(((Integer) dash).floatValue());
                } else if (dash instanceof Double) {
                    dashs.add(((Double) dash).floatValue());
                } else if (dash instanceof Float) {
                    dashs.add(((Float) dash).floatValue());
                } else {
                    dashs.add(Float.valueOf(dash.toString()));
                }
            }
            // An empty list is stored as null, so [] and a missing key end in the same state.
            this.lineDash = dashs.size() > 0 ? dashs : null;
        }

        temp = propertyMap.get("lineWidth");
        if (temp != null) this.lineWidth = ((Number) temp).floatValue();

        temp = propertyMap.get("penAngle");
        if (temp != null) this.penAngle = ((Number) temp).floatValue();

        temp = propertyMap.get("penRate");
        if (temp != null) this.penRate = ((Number) temp).floatValue();

        temp = propertyMap.get("trans");
        if (temp != null) this.trans = ((Number) temp).floatValue();

        temp = propertyMap.get("beginStay");
        if (temp != null) this.beginStay = ((Number) temp).floatValue();

        temp = propertyMap.get("beginStayRate");
        if (temp != null) this.beginStayRate = ((Number) temp).floatValue();

        temp = propertyMap.get("beginStayDelta");
        if (temp != null) this.beginStayDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("beginRun");
        if (temp != null) this.beginRun = ((Number) temp).floatValue();

        temp = propertyMap.get("beginRunRate");
        if (temp != null) this.beginRunRate = ((Number) temp).floatValue();

        temp = propertyMap.get("beginRunDelta");
        if (temp != null) this.beginRunDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("endStay");
        if (temp != null) this.endStay = ((Number) temp).floatValue();

        temp = propertyMap.get("endStayRate");
        if (temp != null) this.endStayRate = ((Number) temp).floatValue();

        temp = propertyMap.get("endStayDelta");
        if (temp != null) this.endStayDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("endRun");
        if (temp != null) this.endRun = ((Number) temp).floatValue();

        temp = propertyMap.get("endRunRate");
        if (temp != null) this.endRunRate = ((Number) temp).floatValue();

        temp = propertyMap.get("endRunDelta");
        if (temp != null) this.endRunDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("tailStay");
        if (temp != null) this.tailStay = ((Number) temp).floatValue();

        temp = propertyMap.get("tailStayRate");
        if (temp != null) this.tailStayRate = ((Number) temp).floatValue();

        temp = propertyMap.get("tailStayDelta");
        if (temp != null) this.tailStayDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("tailRun");
        if (temp != null) this.tailRun = ((Number) temp).floatValue();

        temp = propertyMap.get("tailRunRate");
        if (temp != null) this.tailRunRate = ((Number) temp).floatValue();

        temp = propertyMap.get("tailRunDelta");
        if (temp != null) this.tailRunDelta = ((Number) temp).floatValue();

        temp = propertyMap.get("hasFill");
        // hasFill and hasArrow must be Boolean values; another type throws ClassCastException.
        if (temp != null) this.hasFill = (Boolean)temp;

        temp = propertyMap.get("fillType");
        if (temp != null) this.fillType = (String)temp;

        // fillColors accepts two shapes: a single Integer becomes a one-element fixed-size list
        // from Arrays.asList, and a List is read as r, g, b component triples; any other type is
        // skipped.
        Object fillColorsTemp = propertyMap.get("fillColors");
        if (fillColorsTemp != null && (fillColorsTemp instanceof Integer)) {
            this.fillColors = Arrays.asList((Integer)fillColorsTemp);
        } else if (fillColorsTemp != null && (fillColorsTemp instanceof List)) {
            // flat list of r, g, b triples; a trailing incomplete triple is ignored
            List<Object> colorsList = (List<Object>)fillColorsTemp;
            // Rounds the size down to a multiple of three; for [255, 0, 0, 0, 0, 255, 7] the size
            // 7 gives listSize 6, and the loop builds two colors, Color.rgb(255, 0, 0) and
            // Color.rgb(0, 0, 255).
            int listSize = (colorsList.size() / 3) * 3;
            List<Integer> fillColors = new ArrayList<Integer>(listSize / 3);

            for (int i = 0; i < listSize; i += 3) {
                // Each component must be an Integer or the cast throws ClassCastException;
                // Color.rgb sets alpha to 255, so every color built here is opaque and fillAlpha
                // stays a separate value.
                int r = (Integer)colorsList.get(i);
                int g = (Integer)colorsList.get(i + 1);
                int b = (Integer)colorsList.get(i + 2);
                fillColors.add(Color.rgb(r, g, b));
            }

            this.fillColors = fillColors;
        }

        temp = propertyMap.get("fillAlpha");
        if (temp != null) this.fillAlpha = ((Number) temp).floatValue();

        temp = propertyMap.get("hasArrow");
        if (temp != null) this.hasArrow = (Boolean)temp;

        // The arrow keys are read with a capital A, "ArrowType" and "ArrowKinds", unlike the other
        // keys; a map holding "arrowType" leaves these fields unchanged.
        temp = propertyMap.get("ArrowType");
        if (temp != null) this.arrowType = (String)temp;

        temp = propertyMap.get("ArrowKinds");
        if (temp != null) this.arrowKinds = (String)temp;
    }

    /**
     * Compares the common fields here and defers the fountain and fill/arrow groups to the two
     * helper methods, stopping at the first difference. Object fields match when both are null or
     * both are non-null and equal; a null and a non-null value never match. Float fields are
     * compared with ==, so two unset -1 values match. Fountain and fill fields are compared for
     * every type, not only for the type whose parcel block carries them.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof NtPenStyle)) return false;

        NtPenStyle that = (NtPenStyle)obj;

        // comparison of simple (common) data
        if (!(this.type == that.type ||
              (this.type != null && that.type != null && this.type.equals(that.type))) ||
            this.lineAlpha != that.lineAlpha ||
            !(this.lineColor == that.lineColor ||
              (this.lineColor != null && that.lineColor != null && this.lineColor.equals(that.lineColor))) ||
            !(this.lineDash == that.lineDash ||
              (this.lineDash != null && that.lineDash != null && this.lineDash.equals(that.lineDash))) ||
            this.lineWidth != that.lineWidth ||
            this.penAngle  != that.penAngle  ||
            this.penRate   != that.penRate   ||
            !(this.penId == that.penId ||
              (this.penId != null && that.penId != null && this.penId.equals(that.penId))) ||
            !(this.inkId == that.inkId ||
              (this.inkId != null && that.inkId != null && this.inkId.equals(that.inkId))) ||
            !(this.inkType == that.inkType ||
              (this.inkType != null && that.inkType != null && this.inkType.equals(that.inkType))) ||
            !(this.inkColors == that.inkColors ||
              (this.inkColors != null && that.inkColors != null && this.inkColors.equals(that.inkColors)))) return false;

        return fountainEquals(obj) && fillAndArrowEquals(obj);
    }

    /**
     * Compares only the nineteen fountain floats, trans plus the six stay/run groups of three, and
     * ignores every other field, so two styles with different colors can still return true.
     */
    public boolean fountainEquals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof NtPenStyle)) return false;

        NtPenStyle that = (NtPenStyle)obj;

        // comparison of fountain data
        if (this.trans != that.trans ||
            this.beginStay != that.beginStay ||
            this.beginStayRate != that.beginStayRate ||
            this.beginStayDelta != that.beginStayDelta ||
            this.beginRun != that.beginRun ||
            this.beginRunRate != that.beginRunRate ||
            this.beginRunDelta != that.beginRunDelta ||
            this.endStay != that.endStay ||
            this.endStayRate != that.endStayRate ||
            this.endStayDelta != that.endStayDelta ||
            this.endRun != that.endRun ||
            this.endRunRate != that.endRunRate ||
            this.endRunDelta != that.endRunDelta ||
            this.tailStay != that.tailStay ||
            this.tailStayRate != that.tailStayRate ||
            this.tailStayDelta != that.tailStayDelta ||
            this.tailRun != that.tailRun ||
            this.tailRunRate != that.tailRunRate ||
            this.tailRunDelta != that.tailRunDelta) return false;

        return true;
    }

    /**
     * Compares only the fill group and then the arrow group; fillColors uses List equality, so
     * order matters and a fixed-size list from Arrays.asList equals an ArrayList holding the same
     * elements.
     */
    public boolean fillAndArrowEquals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof NtPenStyle)) return false;

        NtPenStyle that = (NtPenStyle)obj;

        // comparison of fill data
        if (this.hasFill != that.hasFill ||
            !(this.fillType == that.fillType ||
              (this.fillType != null && that.fillType != null && this.fillType.equals(that.fillType))) ||
            !(this.fillColors == that.fillColors ||
              (this.fillColors != null && that.fillColors != null && this.fillColors.equals(that.fillColors))) ||
            this.fillAlpha != that.fillAlpha) return false;

        // comparison of arrow data
        if (this.hasArrow != that.hasArrow ||
            !(this.arrowType == that.arrowType ||
              (this.arrowType != null && that.arrowType != null && this.arrowType.equals(that.arrowType))) ||
            !(this.arrowKinds == that.arrowKinds ||
              (this.arrowKinds != null && that.arrowKinds != null && this.arrowKinds.equals(that.arrowKinds)))) return false;

        return true;
    }

    /**
     * Adds the hash codes of type, lineColor, penId and inkId, skipping any that are null, so
     * unset fields contribute 0 and a fully unset style hashes to 0. Each of these four fields is
     * also compared in equals, so equal styles always get equal hashes; styles that differ only in
     * other fields, such as two "shapepen" styles with different widths, share a hash.
     */
    @Override
    public int hashCode() {
        int result = 0;

        if (isType()) result += this.type.hashCode();
        if (isLineColor()) result += this.lineColor.hashCode();
        if (isPenId()) result += this.penId.hashCode();
        if (isInkId()) result += this.inkId.hashCode();

        return result;
    }

    /**
     * Builds a one-line summary for logging. Floats use %f with six decimals under the default
     * locale, so an unset width prints as width=-1.000000 in an English locale. Fountain groups
     * print only when their first field is set, and are appended with no separator before or
     * between them, as in
     * inkColors=[ffff0000]trans=0.500000beginStay=(1.000000,0.200000,-1.000000).
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("type=%s,", type == null ? "(null)" : type));
        builder.append(String.format("alpha=%f,", lineAlpha));
        builder.append(String.format("color=%08x,", lineColor));
        builder.append(String.format("width=%f,", lineWidth));

        {
            // Dash values print through String.valueOf, so 4.0 appears as 4.0 rather than with six
            // decimals.
            builder.append("dash=");
            if (lineDash != null) {
                int i = 0;
                builder.append('[');
                for (float dash : lineDash) {
                    if (i++ > 0) builder.append(',');
                    builder.append(String.valueOf(dash));
                }
                builder.append(']');
            } else {
                builder.append("(null)");
            }
        }

        builder.append(String.format(",angle=%f,", penAngle));
        builder.append(String.format("rate=%f,",penRate));
        builder.append(String.format("penId=%s,", penId == null ? "(null)" : penId));
        builder.append(String.format("inkId=%s,", inkId == null ? "(null)" : inkId));
        builder.append(String.format("inkType=%s,", inkType == null ? "(null)" : inkType));

        {
            builder.append("inkColors=");
            if (inkColors != null) {
                int i = 0;
                builder.append('[');
                // Colors print as unpadded hex without a 0x prefix, so opaque red 0xFFFF0000
                // appears as ffff0000 and 0x000000FF appears as ff.
                for (int ca : inkColors) {
                    if (i++ > 0) builder.append(',');
                    builder.append(Integer.toHexString(ca));
                }
                builder.append(']');
            } else {
                builder.append("(null)");
            }
        }

        // fountain

        if (isTrans()) {
            builder.append(String.format("trans=%f", trans));
        }

        if (isBeginStay()) {
            builder.append(String.format("beginStay=(%f,%f,%f)", beginStay, beginStayRate, beginStayDelta));
        }

        if (isBeginRun()) {
            builder.append(String.format("beginRun=(%f,%f,%f)", beginRun, beginRunRate, beginRunDelta));
        }

        if (isEndStay()) {
            builder.append(String.format("endStay=(%f,%f,%f)", endStay, endStayRate, endStayDelta));
        }

        if (isEndRun()) {
            builder.append(String.format("endRun=(%f,%f,%f)", endRun, endRunRate, endRunDelta));
        }

        if (isTailStay()) {
            builder.append(String.format("tailStay=(%f,%f,%f)", tailStay, tailStayRate, tailStayDelta));
        }

        if (isTailRun()) {
            builder.append(String.format("tailRun=(%f,%f,%f)", tailRun, tailRunRate, tailRunDelta));
        }

        // fill
        if (hasFill) {
            // The fill and arrow sections appear only when their flag is true, whatever the type,
            // and each closes with "),".
            builder.append("fill(");

            if (isFillType()) {
                builder.append(String.format("fillType=%s", fillType));
            }

            if (isFillColors()) {
                builder.append("fillColors=");
                if (fillColors != null) {
                    int i = 0;
                    builder.append('[');
                    for (int ca : fillColors) {
                        if (i++ > 0) builder.append(',');
                        builder.append(Integer.toHexString(ca));
                    }
                    builder.append(']');
                } else {
                    builder.append("(null)");
                }
            }

            builder.append("),");
        }

        // arrow
        if (hasArrow) {
            builder.append("arrow(");

            if (isArrowType()) {
                builder.append(String.format("arrowType=%s,", arrowType));
            }

            if (isArrowKinds()) {
                builder.append(String.format("arrowKinds=%s", arrowKinds));
            }

            builder.append("),");
        }

        return builder.toString();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the common fields first, then the fountain block only for type "fountainpen" and the
     * fill/arrow block only for "shapepen"; other types write neither. The private Parcel
     * constructor reads in exactly this order, so adding, removing or reordering a write without
     * the matching read shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // simple data
        dest.writeString(this.type);
        dest.writeFloat(this.lineAlpha);
        // writeValue keeps a null lineColor distinct from every color, which a plain writeInt
        // could not do.
        dest.writeValue(this.lineColor);
        // writeList accepts a null list, so lineDash and inkColors may be null here; each Float or
        // Integer element is written as a tagged value.
        dest.writeList(this.lineDash);
        dest.writeFloat(this.lineWidth);
        dest.writeFloat(this.penAngle);
        dest.writeFloat(this.penRate);
        dest.writeString(this.penId);
        dest.writeString(this.inkId);
        dest.writeString(this.inkType);
        dest.writeList(this.inkColors);

        // fountain data
        if ("fountainpen".equals(this.type)) {
            dest.writeFloat(this.trans);
            dest.writeFloat(this.beginStay);
            dest.writeFloat(this.beginStayRate);
            dest.writeFloat(this.beginStayDelta);
            dest.writeFloat(this.beginRun);
            dest.writeFloat(this.beginRunRate);
            dest.writeFloat(this.beginRunDelta);
            dest.writeFloat(this.endStay);
            dest.writeFloat(this.endStayRate);
            dest.writeFloat(this.endStayDelta);
            dest.writeFloat(this.endRun);
            dest.writeFloat(this.endRunRate);
            dest.writeFloat(this.endRunDelta);
            dest.writeFloat(this.tailStay);
            dest.writeFloat(this.tailStayRate);
            dest.writeFloat(this.tailStayDelta);
            dest.writeFloat(this.tailRun);
            dest.writeFloat(this.tailRunRate);
            dest.writeFloat(this.tailRunDelta);
        }

        // shape pen data
        if ("shapepen".equals(this.type)) {
            // Booleans go out as int 1 or 0 and are decoded on read by comparing against 0.
            dest.writeInt(this.hasFill ? 1 : 0);
            dest.writeString(this.fillType);
            dest.writeList(this.fillColors);
            dest.writeFloat(this.fillAlpha);
            dest.writeInt(this.hasArrow ? 1 : 0);
            dest.writeString(this.arrowType);
            dest.writeString(this.arrowKinds);
        }
    }

    /**
     * Rebuilds a style from the stream written by writeToParcel, reading type first because it
     * decides which optional blocks follow. Fields of a block that was not written are reset to
     * the same unset markers the default constructor uses, so a style whose type is null or any
     * other string reads back with fountain values of -1 and no fill or arrow.
     */
    private NtPenStyle(Parcel in) {
        // simple data
        this.type        = in.readString();
        this.lineAlpha   = in.readFloat();
        // readValue returns null when null was written, so an unset lineColor stays unset after
        // the round trip; the cast relies on the value having been written as an Integer.
        this.lineColor   = (Integer)in.readValue(null);
        // A null class loader is enough because the elements are boxed Float and Integer values; a
        // null list written by writeList reads back as null.
        this.lineDash    = in.readArrayList(null);
        this.lineWidth   = in.readFloat();
        this.penAngle    = in.readFloat();
        this.penRate     = in.readFloat();
        this.penId       = in.readString();
        this.inkId       = in.readString();
        this.inkType     = in.readString();
        this.inkColors   = in.readArrayList(null);

        // fountain data
        if ("fountainpen".equals(this.type)) {
            this.trans          = in.readFloat();

            this.beginStay      = in.readFloat();
            this.beginStayRate  = in.readFloat();
            this.beginStayDelta = in.readFloat();

            this.beginRun      = in.readFloat();
            this.beginRunRate  = in.readFloat();
            this.beginRunDelta = in.readFloat();

            this.endStay      = in.readFloat();
            this.endStayRate  = in.readFloat();
            this.endStayDelta = in.readFloat();

            this.endRun      = in.readFloat();
            this.endRunRate  = in.readFloat();
            this.endRunDelta = in.readFloat();

            this.tailStay      = in.readFloat();
            this.tailStayRate  = in.readFloat();
            this.tailStayDelta = in.readFloat();

            this.tailRun      = in.readFloat();
            this.tailRunRate  = in.readFloat();
            this.tailRunDelta = in.readFloat();
        } else {
            // Same markers as the default constructor, so isTrans and the other fountain checks
            // report unset for styles of any type other than "fountainpen".
            this.trans       = -1;

            this.beginStay     = -1;
            this.beginStayRate = -1;
            this.beginStayDelta = -1;

            this.beginRun     = -1;
            this.beginRunRate = -1;
            this.beginRunDelta = -1;

            this.endStay     = -1;
            this.endStayRate = -1;
            this.endStayDelta = -1;

            this.endRun     = -1;
            this.endRunRate = -1;
            this.endRunDelta = -1;

            this.tailStay     = -1;
            this.tailStayRate = -1;
            this.tailStayDelta = -1;

            this.tailRun     = -1;
            this.tailRunRate = -1;
            this.tailRunDelta = -1;
        }

        // shapepen data
        if ("shapepen".equals(this.type)) {
            this.hasFill     = in.readInt() != 0;
            this.fillType    = in.readString();
            // fillColors is read into a fresh ArrayList, so after the round trip it is resizable
            // even if the written list came from Arrays.asList.
            this.fillColors  = new ArrayList<Integer>();
            in.readList(this.fillColors, null);
            this.fillAlpha   = in.readFloat();
            this.hasArrow    = in.readInt() != 0;
            this.arrowType   = in.readString();
            this.arrowKinds  = in.readString();
        } else {
            // Here fillColors becomes null, unlike the "shapepen" branch, which always assigns a
            // list.
            this.hasFill     = false;
            this.fillType    = null;
            this.fillColors  = null;
            this.fillAlpha   = -1;

            this.hasArrow    = false;
            this.arrowType   = null;
            this.arrowKinds  = null;
        }
    }

    /**
     * Android's Parcelable mechanism finds this field by the name CREATOR to rebuild instances;
     * createFromParcel delegates to the private Parcel constructor and newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<NtPenStyle> CREATOR = new Parcelable.Creator<NtPenStyle>() {
        @Override
        public NtPenStyle createFromParcel(Parcel source) {
            return new NtPenStyle(source);
        }

        @Override
        public NtPenStyle[] newArray(int size) {
            return new NtPenStyle[size];
        }
    };

}
