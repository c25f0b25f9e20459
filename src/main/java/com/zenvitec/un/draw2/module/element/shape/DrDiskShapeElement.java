/*
 * Represents an editable elliptical ring sector: an outer arc, an inner arc and two radial lines
 * fitted to the element's bounds, held as exactly six segments that are rebuilt from a start
 * angle, an end angle and horizontal and vertical disk widths. The angles and widths are read back
 * from segments 0, 1 and 3, so most edits go through createSegmentsWithBaseBounds and copy the
 * result into the existing segments. Up to three extra handles drag the start angle, the end angle
 * and the disk width. While a handle is dragged, evaluateExtraHandlePoint_ snaps and restrains it
 * and updates m_angleDifference, which checkPropertiesForHandlePoint then uses to tell a zero
 * sweep from a full ring. Flags and preserved or base widths are persisted as single-letter model
 * properties, written only when they differ from the defaults that initWithTranslate_ falls back
 * to. Handle states are exchanged as small variation maps whose default entries are omitted.
 */
package com.zenvitec.un.draw2.module.element.shape;

import android.graphics.Path;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.segment.DrSgSegment;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;
import com.zenvitec.un.draw2.library.utility.path.DrUtPathUtility;
import com.zenvitec.un.draw2.module.DrModuleContext;
import com.zenvitec.un.draw2.module.element.DrEditContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DrDiskShapeElement extends DrSegmentalShapeElement {
    /**
     * Model property keys. The boolean ones are written only when false, and the numeric ones only
     * when they hold a non-default value; see the save...ToModel helpers at the end of the class.
     */
    private static final String MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT = "a";
    private static final String MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT = "w";
    private static final String MODEL_PROPERTY_PRESERVE_DISK_ANGLE = "n";
    private static final String MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH = "h";
    private static final String MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH = "v";
    private static final String MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO = "z";
    private static final String MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO= "c";
    private static final String MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT = "r";
    /**
     * Snap distance in screen units. evaluateExtraHandlePoint_ divides it by the display zoom, so
     * at zoom 2 the margin in model units is 6.
     */
    private static final float ANGLE_SNAP_BASE_MARGIN = 12.0f;
    /**
     * Keys of the handle variation maps. An entry is left out when its value equals the default
     * that the matching ...FromVariation reader returns for a missing key.
     */
    private static final String VARIATION_KEY_HANDLE_TYPE = "t";
    private static final String VARIATION_KEY_BASE_WIDTH = "d";
    private static final String VARIATION_KEY_BASE_HEIGHT = "g";
    private static final String VARIATION_KEY_START_DISK_ANGLE = "s";
    private static final String VARIATION_KEY_END_DISK_ANGLE = "e";
    private static final String VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO = "h";
    private static final String VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO = "v";
    private static final String VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH = "z";
    private static final String VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH = "c";
    private static final String VARIATION_KEY_CONTENT_SCALE = "o";
    /**
     * Absolute disk widths kept across bounds changes while m_preserveDiskWidth is set; -1 means
     * not preserved. initWithTranslate_ derives m_preserveDiskWidth from whether either of these
     * is non-negative.
     */
    private float m_preservedHorizontalDiskWidth;
    private float m_preservedVerticalDiskWidth;
    /**
     * Reference disk widths that split the radial line into drag bands in
     * checkPropertiesForHandlePoint. The model keeps them as ratios of the half bounds size, so a
     * width of 25 on a 100-wide bounds is saved as 0.5.
     */
    private float m_baseHorizontalDiskWidth;
    private float m_baseVerticalDiskWidth;
    private boolean m_diskAngleHandleEnablement;
    private boolean m_diskWidthHandleEnablement;
    private boolean m_restrainAngleHandleMovement;
    private boolean m_preserveDiskAngle;
    private boolean m_preserveDiskWidth;
    /**
     * Holds 360 minus the current sweep, within [0, 360]. 360 marks a zero sweep and 0 a full
     * ring, which is how coinciding start and end handles are told apart.
     */
    private float m_angleDifference;
    /**
     * Outer-edge points at the right, bottom, left and top middles of the segment bounds, rebuilt
     * by updateSnapPoints whenever the bounds change; dragged angle handles snap to them.
     */
    private PointF m_snapPoint_0;
    private PointF m_snapPoint_90;
    private PointF m_snapPoint_180;
    private PointF m_snapPoint_270;

    /**
     * The flag getters report true after destruction, after logging an error, instead of reading
     * the field.
     */
    public boolean diskAngleHandleEnablement() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return true;
        }
        return m_diskAngleHandleEnablement;
    }

    public boolean diskWidthHandleEnablement() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return true;
        }
        return m_diskWidthHandleEnablement;
    }

    public boolean restrainAngleHandleMovement() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return true;
        }
        return m_restrainAngleHandleMovement;
    }

    public boolean preserveDiskAngle() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return true;
        }
        return m_preserveDiskAngle;
    }

    public boolean preserveDiskWidth() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return true;
        }
        return m_preserveDiskWidth;
    }

    /**
     * Normalises the pair with adjustDiskAngles so the end is not below the start, rebuilds all
     * segments for the current bounds and widths, then recomputes m_angleDifference. An element
     * with no segments is left unchanged.
     */
    public void setStartDiskAngleInDegrees(float startDiskAngleInDegrees, float endDiskAngleInDegrees) {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (segmentCount() == 0) {
            DrUtLogger.error(1, null);
            return;
        }
        Range diskAngle = new Range(startDiskAngleInDegrees, endDiskAngleInDegrees);
        adjustDiskAngles(diskAngle);
        startDiskAngleInDegrees = diskAngle.start;
        endDiskAngleInDegrees = diskAngle.end;
        // The widths are read back from the current segments before the rebuild, so only the
        // angles change.
        applyStartDiskAngle(startDiskAngleInDegrees, endDiskAngleInDegrees, horizontalDiskWidth(), verticalDiskWidth(), segmentBounds(), true, true);
        // Must follow the rebuild so m_angleDifference matches the normalised angles rather than
        // the raw arguments.
        applyAngleDifferenceWithStartDiskAngle(startDiskAngleInDegrees, endDiskAngleInDegrees);
    }

    /**
     * Radian wrapper; the conversion is the only extra step before the degree version runs.
     */
    public void setStartDiskAngleInRadians(float startDiskAngleInRadians, float endDiskAngleInRadians) {
        setStartDiskAngleInDegrees(
            DrUtMathUtility.degreeFromRadian(startDiskAngleInRadians),
            DrUtMathUtility.degreeFromRadian(endDiskAngleInRadians));
    }

    /**
     * Sets both disk widths from ratios of the half bounds size. Each ratio is clamped into [0,
     * 1], with an error logged if adjustFloatValue reports a problem, so on a 200 by 100 bounds
     * ratios 0.5 and 1.0 give widths 50 and 50.
     */
    public void setHorizontalDiskWidthRatio(float horizontalDiskWidthRatio, float verticalDiskWidthRatio) {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }
        if (segmentCount() == 0) {
            DrUtLogger.error(1, null);
            return;
        }
        float[] floatArray = DrUtMathUtility.tempFloatArray();
        floatArray[0] = horizontalDiskWidthRatio;
        if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
            DrUtLogger.error(2, null);
        }
        horizontalDiskWidthRatio = floatArray[0];
        floatArray[0] = verticalDiskWidthRatio;
        if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
            DrUtLogger.error(3, null);
        }
        verticalDiskWidthRatio = floatArray[0];
        RectEx segmentBounds = segmentBounds();
        float horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalDiskWidthRatio, segmentBounds.width);
        float verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalDiskWidthRatio, segmentBounds.height);
        // The current angles are re-read from the segments and kept unchanged by this call.
        Range diskAngle = new Range();
        checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
        applyStartDiskAngle(diskAngle.start, diskAngle.end, horizontalDiskWidth, verticalDiskWidth, segmentBounds, true, true);
        // The preserved widths change only when preserving is on, since the apply helpers force -1
        // otherwise. The base widths follow the new widths and are saved as ratios of the current
        // bounds, which the -1 argument selects.
        applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
        applyPreservedVerticalDiskWidth(verticalDiskWidth);
        applyBaseHorizontalDiskWidth(horizontalDiskWidth, -1.0f);
        applyBaseVerticalDiskWidth(verticalDiskWidth, -1.0f);
    }

    /**
     * Resets every field to its default before reading the model, so a missing property means the
     * default. The base widths need the segments' outer radii, hence the early return when there
     * are no segments. Both exits return false.
     */
    @Override
    protected boolean initWithTranslate_(
        float translateX,
        float translateY,
        float scaleWidth,
        float scaleHeight,
        boolean reverseX,
        boolean reverseY,
        float contentScale)
    {
        m_preservedHorizontalDiskWidth = -1.0f;
        m_preservedVerticalDiskWidth = -1.0f;
        m_baseHorizontalDiskWidth = 0.0f;
        m_baseVerticalDiskWidth = 0.0f;
        m_diskAngleHandleEnablement = true;
        m_diskWidthHandleEnablement = true;
        m_restrainAngleHandleMovement = true;
        m_preserveDiskAngle = true;
        m_preserveDiskWidth = false;
        m_angleDifference = 0.0f;
        if (segmentCount() == 0) {
            return false;
        }
        float baseHorizontalDiskWidthRatio = 0.0f;
        float baseVerticalDiskWidthRatio = 0.0f;
        // Properties absent from the model fall back to the defaults just set; the base ratios
        // default to 0, meaning no base width.
        if (model() != null) {
            m_diskAngleHandleEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, m_diskAngleHandleEnablement, model());
            m_diskWidthHandleEnablement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, m_diskWidthHandleEnablement, model());
            m_preserveDiskAngle = DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE, m_preserveDiskAngle, model());
            m_preservedHorizontalDiskWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, m_preservedHorizontalDiskWidth, model());
            m_preservedVerticalDiskWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, m_preservedVerticalDiskWidth, model());
            baseHorizontalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, 0.0f, model());
            baseVerticalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, 0.0f, model());
            m_restrainAngleHandleMovement = DrAcModel.boolPropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, m_restrainAngleHandleMovement, model());
        }
        // The ratios are relative to the outer radius, e.g. ratio 0.4 on a 100-wide bounds gives a
        // base width of 20.
        m_baseHorizontalDiskWidth = baseHorizontalDiskWidthRatio * outsideRadiusX();
        m_baseVerticalDiskWidth = baseVerticalDiskWidthRatio * outsideRadiusY();
        // Width preservation has no property of its own. It is on whenever a preserved width was
        // saved, since the save helpers remove negative values.
        m_preserveDiskWidth = (m_preservedHorizontalDiskWidth >= 0.0f || m_preservedVerticalDiskWidth >= 0.0f);
        // Order matters: the preserved widths are reconciled with the loaded segments first, then
        // m_angleDifference and the snap points are derived from those segments.
        updatePreservedDiskWidthsWithBaseBounds(segmentBounds());
        updateAngleDifference();
        updateSnapPoints();
        return false;
    }

    @Override
    protected DrShapeType shapeType_() {
        return DrShapeType.DISK_SHAPE;
    }

    @Override
    protected boolean containsPoint_(PointF point) {
        return false;
    }

    /**
     * True when either preservation flag is set, the same condition under which
     * applySegmentBounds_ and highlightPathWithSegmentBounds_ rebuild the ring themselves instead
     * of deferring to the superclass.
     */
    @Override
    protected boolean editOriginally_() {
        return (m_preserveDiskAngle || m_preserveDiskWidth);
    }

    @Override
    protected boolean isAbleToFill_() {
        return true;
    }

    @Override
    protected Path replacementPath_() {
        return null;
    }

    /**
     * Resizes the ring to new bounds. The base widths are updated first because
     * updateBaseDiskWidthsWithBaseBounds compares the new bounds with segmentBounds(), which at
     * that point still holds the old ones.
     */
    @Override
    protected void applySegmentBounds_(RectEx segmentBounds, float contentScale) {
        if (segmentCount() == 0) {
            return;
        }
        updateBaseDiskWidthsWithBaseBounds(segmentBounds, contentScale);
        // Without any preservation, the superclass transforms the segments and only
        // m_angleDifference needs refreshing afterwards.
        if (!m_preserveDiskAngle && !m_preserveDiskWidth) {
            super.applySegmentBounds_(segmentBounds, contentScale);
            updateAngleDifference();
            return;
        }
        Range diskAngle = new Range();
        // A preserved angle keeps its degrees. Otherwise the old angle vectors are stretched by
        // the new-to-old size ratio, so the radial lines stay on the same bounds-relative points;
        // e.g. 45 degrees on a square stretched to twice the width becomes about 26.6 degrees.
        if (m_preserveDiskAngle) {
            checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
        } else {
            checkDiskAngles(diskAngle, segmentBounds);
        }
        float startDiskAngle = diskAngle.start;
        float endDiskAngle = diskAngle.end;
        float horizontalDiskWidth;
        float verticalDiskWidth;
        // Preserved widths are scaled by contentScale and re-saved when it is not 1, then capped
        // at half the new bounds size. E.g. a preserved 30 in bounds 40 wide draws 20, while the
        // stored 30 stays for later growth.
        if (m_preserveDiskWidth) {
            horizontalDiskWidth = m_preservedHorizontalDiskWidth;
            verticalDiskWidth = m_preservedVerticalDiskWidth;
            if (contentScale != 1.0f) {
                horizontalDiskWidth = horizontalDiskWidth * contentScale;
                verticalDiskWidth = verticalDiskWidth * contentScale;
                applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
                applyPreservedVerticalDiskWidth(verticalDiskWidth);
            }
            horizontalDiskWidth = Math.min(horizontalDiskWidth, segmentBounds.width / 2.0f);
            verticalDiskWidth = Math.min(verticalDiskWidth, segmentBounds.height / 2.0f);
        } else {
            RectEx baseBounds = segmentBounds();
            horizontalDiskWidth = (baseBounds.width != 0.0f) ? (horizontalDiskWidth() * segmentBounds.width / baseBounds.width) : 0.0f;
            verticalDiskWidth = (baseBounds.height != 0.0f) ? (verticalDiskWidth() * segmentBounds.height / baseBounds.height) : 0.0f;
        }
        // Segment and handle updates are skipped here (both false), unlike the handle-driven edits
        // that pass true.
        applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds, false, false);
        applyAngleDifferenceWithStartDiskAngle(startDiskAngle, endDiskAngle);
    }

    /**
     * Reloads the base widths from the model after the segments were replaced, then re-derives the
     * preserved widths and m_angleDifference from the new segments.
     */
    @Override
    protected void applySegments_() {
        if (segmentCount() == 0) {
            return;
        }
        float baseHorizontalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, 0.0f, model());
        float baseVerticalDiskWidthRatio = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, 0.0f, model());
        m_baseHorizontalDiskWidth = baseHorizontalDiskWidthRatio * outsideRadiusX();
        m_baseVerticalDiskWidth = baseVerticalDiskWidthRatio * outsideRadiusY();
        updatePreservedDiskWidthsWithBaseBounds(segmentBounds());
        updateAngleDifference();
    }

    /**
     * Gives two handles when angle handles are enabled plus one for the disk width, so 0 to 3 in
     * all. The index order is defined by handleTypeFromHandleIndex.
     */
    @Override
    protected int extraHandleCount_() {
        int extraHandleCount_sub0;
        extraHandleCount_sub0 = 0;
        if (segmentCount() == 0) {
            return extraHandleCount_sub0;
        }
        extraHandleCount_sub0 = m_diskAngleHandleEnablement ? 2 : 0;
        return m_diskWidthHandleEnablement ? (extraHandleCount_sub0 + 1) : extraHandleCount_sub0;
    }

    /**
     * Returns the current position of the handle at index, read from the live segments. The point
     * (Float.MAX_VALUE, Float.MAX_VALUE) is returned when there is no segment or no handle type.
     */
    @Override
    protected PointF extraHandlePointAtIndex_(int index) {
        PointF point;
        if (segmentCount() == 0) {
            point = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            return point;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
            point = startDiskAngleHandlePoint();
            break;
        case END_DISK_ANGLE:
            point = endDiskAngleHandlePoint();
            break;
        case DISK_WIDTH:
            point = diskWidthHandlePoint();
            break;
        default:
            DrUtLogger.error(0, null);
            point = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            break;
        }
        return point;
    }

    /**
     * Returns where the handle would sit for a variation. When checkPropertiesForVariation reports
     * a change, the position is computed from the variation's angles and widths on the current
     * bounds; otherwise the live handle point is returned.
     */
    @Override
    protected PointF extraHandlePointAtIndex_(int index, Map<String, Number> variation) {
        PointF point;
        if (segmentCount() == 0) {
            point = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
            return point;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        Range diskAngle = new Range();
        Extent diskWidth = new Extent();
        // Passing false keeps the preserved widths untouched, since only a position is being
        // computed.
        if (checkPropertiesForVariation(variation, index, diskAngle, diskWidth, false)) {
            float startDiskAngle = diskAngle.start;
            float endDiskAngle = diskAngle.end;
            float horizontalDiskWidth = diskWidth.horizontal;
            float verticalDiskWidth = diskWidth.vertical;
            RectEx segmentBounds = segmentBounds();
            PointF center = DrUtMathUtility.centerOfRect(segmentBounds);
            switch (handleType) {
            case START_DISK_ANGLE:
                point = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, segmentBounds.width / 2.0f, segmentBounds.height / 2.0f, startDiskAngle);
                break;
            case END_DISK_ANGLE:
                point = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, segmentBounds.width / 2.0f, segmentBounds.height / 2.0f, endDiskAngle);
                break;
            case DISK_WIDTH:
                // The width handle lies on the inner ellipse at the start angle; e.g. 200 by 100
                // bounds with widths 20 and 10 give inner radii 80 and 40.
                point = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, segmentBounds.width / 2.0f - horizontalDiskWidth, segmentBounds.height / 2.0f - verticalDiskWidth, startDiskAngle);
                break;
            default:
                DrUtLogger.error(0, null);
                point = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
                break;
            }
        } else {
            PointF extraHandlePointAtIndex_sub0;
            switch (handleType) {
            case START_DISK_ANGLE:
                extraHandlePointAtIndex_sub0 = startDiskAngleHandlePoint();
                break;
            case END_DISK_ANGLE:
                extraHandlePointAtIndex_sub0 = endDiskAngleHandlePoint();
                break;
            case DISK_WIDTH:
                extraHandlePointAtIndex_sub0 = diskWidthHandlePoint();
                break;
            default:
                DrUtLogger.error(1, null);
                extraHandlePointAtIndex_sub0 = IOSUtil.CGPointMake(Float.MAX_VALUE, Float.MAX_VALUE);
                break;
            }
            return extraHandlePointAtIndex_sub0;
        }
        return point;
    }

    /**
     * Reports whether the handle at index is enabled. Indices that map to NONE log an error and
     * give false.
     */
    @Override
    protected boolean extraHandleEnablementAtIndex_(int index) {
        if (segmentCount() == 0) {
            return false;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE:
            return m_diskAngleHandleEnablement;
        case DISK_WIDTH:
            return m_diskWidthHandleEnablement;
        default:
            DrUtLogger.error(0, null);
            return false;
        }
    }

    /**
     * Captures the current state of one handle as a variation map. Angle handles record both
     * angles, plus the bounds size when angles are not preserved, so checkPropertiesForVariation
     * can rescale them to other bounds. The width handle records preserved absolute widths with
     * the content scale, or else width ratios. Unused entries get marker values that
     * variationFromStartDiskAngle leaves out.
     */
    @Override
    protected Map<String, Number> extraHandleVariationAtIndex_(int index) {
        if (segmentCount() == 0) {
            return null;
        }
        float startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, preservedHorizontalDiskWidth, preservedVerticalDiskWidth, contentScale;
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                Range diskAngle = new Range();
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                startDiskAngle = diskAngle.start;
                endDiskAngle = diskAngle.end;
                if (m_preserveDiskAngle) {
                    baseWidth = -1.0f;
                    baseHeight = -1.0f;
                } else {
                    baseWidth = segmentBounds().width;
                    baseHeight = segmentBounds().height;
                }
                horizontalDiskWidthRatio = -1.0f;
                verticalDiskWidthRatio = -1.0f;
                preservedHorizontalDiskWidth = -1.0f;
                preservedVerticalDiskWidth = -1.0f;
                contentScale = 1.0f;
            }
            break;
        // Angles are zeroed for the width handle, so those entries are omitted from the map and
        // read back as 0.
        case DISK_WIDTH: {
                startDiskAngle = 0.0f;
                endDiskAngle = 0.0f;
                baseWidth = -1.0f;
                baseHeight = -1.0f;
                if (m_preserveDiskWidth) {
                    preservedHorizontalDiskWidth = m_preservedHorizontalDiskWidth;
                    preservedVerticalDiskWidth = m_preservedVerticalDiskWidth;
                    contentScale = contentScale();
                    horizontalDiskWidthRatio = -1.0f;
                    verticalDiskWidthRatio = -1.0f;
                } else {
                    preservedHorizontalDiskWidth = -1.0f;
                    preservedVerticalDiskWidth = -1.0f;
                    contentScale = 1.0f;
                    // Ratios are taken relative to the half bounds size and clamped to [0, 1].
                    horizontalDiskWidthRatio = diskWidthRatioFromDiskWidth(horizontalDiskWidth(), segmentBounds().width);
                    verticalDiskWidthRatio = diskWidthRatioFromDiskWidth(verticalDiskWidth(), segmentBounds().height);
                }
            }
            break;
        default:
            DrUtLogger.error(0, null);
            return null;
        }
        return variationFromStartDiskAngle(startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, preservedHorizontalDiskWidth, preservedVerticalDiskWidth, contentScale);
    }

    /**
     * Builds the variation that the handle point would produce without changing the element.
     * checkPropertiesForHandlePoint yields angles and absolute widths, and the widths are held in
     * the ratio variables until they are converted below.
     */
    @Override
    protected Map<String, Number> extraHandleVariationAtIndex_(int index, PointF handlePoint) {
        if (segmentCount() == 0) {
            return null;
        }
        float startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, preservedHorizontalDiskWidth, preservedVerticalDiskWidth, contentScale;
        Range diskAngle = new Range();
        Extent diskWidth = new Extent();
        checkPropertiesForHandlePoint(handlePoint, index, diskAngle, diskWidth);
        startDiskAngle = diskAngle.start;
        endDiskAngle = diskAngle.end;
        // These variables hold absolute widths at this point, not ratios.
        horizontalDiskWidthRatio = diskWidth.horizontal;
        verticalDiskWidthRatio = diskWidth.vertical;
        contentScale = 1.0f;
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                if (m_preserveDiskAngle) {
                    baseWidth = -1.0f;
                    baseHeight = -1.0f;
                } else {
                    baseWidth = segmentBounds().width;
                    baseHeight = segmentBounds().height;
                }
                horizontalDiskWidthRatio = -1.0f;
                verticalDiskWidthRatio = -1.0f;
                preservedHorizontalDiskWidth = -1.0f;
                preservedVerticalDiskWidth = -1.0f;
            }
            break;
        case DISK_WIDTH: {
                startDiskAngle = 0.0f;
                endDiskAngle = 0.0f;
                baseWidth = -1.0f;
                baseHeight = -1.0f;
                if (m_preserveDiskWidth) {
                    // When preserving, the absolute widths go into the variation unchanged, tagged
                    // with the current content scale.
                    preservedHorizontalDiskWidth = horizontalDiskWidthRatio;
                    preservedVerticalDiskWidth = verticalDiskWidthRatio;
                    contentScale = contentScale();
                    horizontalDiskWidthRatio = -1.0f;
                    verticalDiskWidthRatio = -1.0f;
                } else {
                    preservedHorizontalDiskWidth = -1.0f;
                    preservedVerticalDiskWidth = -1.0f;
                    horizontalDiskWidthRatio = diskWidthRatioFromDiskWidth(horizontalDiskWidthRatio, segmentBounds().width);
                    verticalDiskWidthRatio = diskWidthRatioFromDiskWidth(verticalDiskWidthRatio, segmentBounds().height);
                }
            }
            break;
        default:
            DrUtLogger.error(0, null);
            return null;
        }
        return variationFromStartDiskAngle(startDiskAngle, endDiskAngle, baseWidth, baseHeight, horizontalDiskWidthRatio, verticalDiskWidthRatio, preservedHorizontalDiskWidth, preservedVerticalDiskWidth, contentScale);
    }

    /**
     * Applies a variation to the element. The segments are rebuilt only when
     * checkPropertiesForVariation reports a difference from the current state; passing true stores
     * the variation's preserved widths as well.
     */
    @Override
    protected void setExtraHandleVariation_(Map<String, Number> variation, int index) {
        if (segmentCount() == 0) {
            return;
        }
        Range diskAngle = new Range();
        Extent diskWidth = new Extent();
        if (!checkPropertiesForVariation(variation, index, diskAngle, diskWidth, true)) {
            return;
        }
        float startDiskAngle = diskAngle.start;
        float endDiskAngle = diskAngle.end;
        float horizontalDiskWidth = diskWidth.horizontal;
        float verticalDiskWidth = diskWidth.vertical;
        applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds(), true, true);
        applyAngleDifferenceWithStartDiskAngle(startDiskAngle, endDiskAngle);
    }

    /**
     * Compares two variations on the entries the handle type records, each with checkEquality at
     * precision 5. A ratio variation and a preserved-width variation never match, because their
     * unset entries read back as -1. An unknown handle type logs an error and gives false.
     */
    @Override
    protected boolean checkEqualityOfExtraHandleVariation_(Map<String, Number> variation1, Map<String, Number> variation2, int index) {
        boolean isEquivalent;
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                float startDiskAngle1, startDiskAngle2, endDiskAngle1, endDiskAngle2, baseWidth1, baseWidth2, baseHeight1, baseHeight2;
                startDiskAngle1 = startDiskAngleFromVariation(variation1);
                startDiskAngle2 = startDiskAngleFromVariation(variation2);
                isEquivalent = DrUtMathUtility.checkEquality(startDiskAngle1, startDiskAngle2, 5);
                endDiskAngle1 = endDiskAngleFromVariation(variation1);
                endDiskAngle2 = endDiskAngleFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(endDiskAngle1, endDiskAngle2, 5);
                baseWidth1 = baseWidthFromVariation(variation1);
                baseWidth2 = baseWidthFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(baseWidth1, baseWidth2, 5);
                baseHeight1 = baseHeightFromVariation(variation1);
                baseHeight2 = baseHeightFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(baseHeight1, baseHeight2, 5);
            }
            break;
        case DISK_WIDTH: {
                float horizontalDiskWidthRatio1, horizontalDiskWidthRatio2, verticalDiskWidthRatio1, verticalDiskWidthRatio2;
                float preservedHorizontalDiskWidth1, preservedHorizontalDiskWidth2, preservedVerticalDiskWidth1, preservedVerticalDiskWidth2;
                float contentScale1, contentScale2;
                horizontalDiskWidthRatio1 = horizontalDiskWidthRatioFromVariation(variation1);
                horizontalDiskWidthRatio1 = (horizontalDiskWidthRatio1 < 0.0f) ? -1.0f : horizontalDiskWidthRatio1;
                horizontalDiskWidthRatio2 = horizontalDiskWidthRatioFromVariation(variation2);
                horizontalDiskWidthRatio2 = (horizontalDiskWidthRatio2 < 0.0f) ? -1.0f : horizontalDiskWidthRatio2;
                isEquivalent = DrUtMathUtility.checkEquality(horizontalDiskWidthRatio1, horizontalDiskWidthRatio2, 5);
                verticalDiskWidthRatio1 = verticalDiskWidthRatioFromVariation(variation1);
                verticalDiskWidthRatio1 = (verticalDiskWidthRatio1 < 0.0f) ? -1.0f : verticalDiskWidthRatio1;
                verticalDiskWidthRatio2 = verticalDiskWidthRatioFromVariation(variation2);
                verticalDiskWidthRatio2 = (verticalDiskWidthRatio2 < 0.0f) ? -1.0f : verticalDiskWidthRatio2;
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(verticalDiskWidthRatio1, verticalDiskWidthRatio2, 5);
                preservedHorizontalDiskWidth1 = preservedHorizontalDiskWidthFromVariation(variation1);
                preservedHorizontalDiskWidth2 = preservedHorizontalDiskWidthFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(preservedHorizontalDiskWidth1, preservedHorizontalDiskWidth2, 5);
                preservedVerticalDiskWidth1 = preservedVerticalDiskWidthFromVariation(variation1);
                preservedVerticalDiskWidth2 = preservedVerticalDiskWidthFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(preservedVerticalDiskWidth1, preservedVerticalDiskWidth2, 5);
                contentScale1 = contentScaleFromVariation(variation1);
                contentScale2 = contentScaleFromVariation(variation2);
                isEquivalent = isEquivalent && DrUtMathUtility.checkEquality(contentScale1, contentScale2, 5);
            }
            break;
        default:
            DrUtLogger.error(0, null);
            return false;
        }
        return isEquivalent;
    }

    /**
     * Decides whether a drag counts as a movement. For angle handles, a handle point that did not
     * move still counts when restraint is on and m_angleDifference no longer matches the segments.
     * That happens when evaluateExtraHandlePoint_ collapsed the sweep to 0 or 360 while the handle
     * sat on the other one.
     */
    @Override
    protected boolean checkMovementOfExtraHandleAtIndex_(int index, PointF newHandlePoint, PointF oldHandlePoint) {
        if (segmentCount() == 0) {
            return false;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE:
            if (DrUtMathUtility.checkEquality(newHandlePoint, oldHandlePoint, 5)) {
                if (m_restrainAngleHandleMovement) {
                    Range diskAngle = new Range();
                    checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                    // start - end + 360 is the difference held by the segments, e.g. 0 for a full
                    // ring where end = start + 360; it is compared with the value set during the
                    // drag.
                    return !DrUtMathUtility.checkEquality(diskAngle.start - diskAngle.end + 360.0f, m_angleDifference, 5);
                }
                return false;
            }
            return true;
        case DISK_WIDTH:
            return !DrUtMathUtility.checkEquality(newHandlePoint, oldHandlePoint, 5);
        default:
            DrUtLogger.error(0, null);
            return false;
        }
    }

    /**
     * Adjusts a dragged handle point before it is applied. Angle handles are projected onto the
     * outer ellipse along the direction from the center, snapped to a quarter point and, when
     * restrained, kept from passing the other angle handle. The width handle is projected onto the
     * radial line at the start angle.
     */
    @Override
    protected PointF evaluateExtraHandlePoint_(PointF handlePoint, int index) {
        if (segmentCount() == 0) {
            return handlePoint;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                PointF center = DrUtMathUtility.centerOfRect(segmentBounds());
                PointF onCircle = IOSUtil.CGPointMake(1.0f, 0.0f);
                PointF toHandle = IOSUtil.CGPointMake(handlePoint.x - center.x, handlePoint.y - center.y);
                // The direction from the center gives the angle, and the point is placed on the
                // outer ellipse at that angle, so a drag outside or inside the ring still lands on
                // its rim.
                handlePoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, outsideRadiusX(), outsideRadiusY(), DrUtMathUtility.angleInDegreesMadeByVector(onCircle, toHandle));
                // Snap margin in model units; the first of the four points within it wins. E.g.
                // margin 12 at zoom 1.5 is 8.
                double snapMargin = ANGLE_SNAP_BASE_MARGIN / context().displayZoom();
                if (DrUtPathUtility.getDistanceBetweenPoints(handlePoint, m_snapPoint_0) < snapMargin) {
                    handlePoint = m_snapPoint_0;
                } else if (DrUtPathUtility.getDistanceBetweenPoints(handlePoint, m_snapPoint_90) < snapMargin) {
                    handlePoint = m_snapPoint_90;
                } else if (DrUtPathUtility.getDistanceBetweenPoints(handlePoint, m_snapPoint_180) < snapMargin) {
                    handlePoint = m_snapPoint_180;
                } else if (DrUtPathUtility.getDistanceBetweenPoints(handlePoint, m_snapPoint_270) < snapMargin) {
                    handlePoint = m_snapPoint_270;
                }
                // Restraint: the signed angle from the end vector to the start vector is compared
                // with the previous m_angleDifference. If its sign flipped by less than 180
                // degrees, the dragged handle has crossed the other one, so it is parked on the
                // other handle. The sweep then becomes a full ring (difference 0) or a zero sweep
                // (difference 360).
                if (m_restrainAngleHandleMovement) {
                    boolean isStartHandle = (handleType == DrDiskShapeHandleType.START_DISK_ANGLE);
                    PointF startPoint = isStartHandle ? handlePoint : startDiskAngleHandlePoint();
                    PointF endPoint = isStartHandle ? endDiskAngleHandlePoint() : handlePoint;
                    float difference = angleDifferenceBetweenStartDiskAnglePoint(startPoint, endPoint, segmentBounds());
                    if (m_angleDifference <= 180.0f) {
                        // E.g. previous difference 10 (a 350-degree sweep) and new difference -5:
                        // 10 + 5 = 15 < 180, so the result is a full ring.
                        if (difference <= 0.0f && (m_angleDifference + (-difference)) < 180.0f) {
                            difference = 0.0f;
                            handlePoint = isStartHandle ? endPoint : startPoint;
                        }
                    } else {
                        // E.g. previous difference 350 (a 10-degree sweep) and new difference 5: 5
                        // + 360 - 350 = 15 < 180, so the sweep collapses to zero.
                        if (difference >= 0.0f && (difference + 360.0f - m_angleDifference) < 180.0f) {
                            difference = 360.0f;
                            handlePoint = isStartHandle ? endPoint : startPoint;
                        }
                    }
                    // Negative differences wrap into [0, 360). Values within precision 5 of 0 or
                    // 360 are pinned exactly, so the exact comparisons with 0 and 360 in
                    // checkPropertiesForHandlePoint hold.
                    difference = (difference >= 0.0f) ? difference : (difference + 360.0f);
                    m_angleDifference = difference;
                    if (DrUtMathUtility.checkEquality(m_angleDifference, 0.0f, 5)) {
                        m_angleDifference = 0.0f;
                    } else if (DrUtMathUtility.checkEquality(m_angleDifference, 360.0f, 5)) {
                        m_angleDifference = 360.0f;
                    }
                }
            }
            break;
        case DISK_WIDTH: {
                RectEx segmentBounds = segmentBounds();
                PointF center = DrUtMathUtility.centerOfRect(segmentBounds);
                // getNearestPointToSegment keeps the handle on the radial line from the center to
                // the outer start point.
                PointF startPoint = startDiskAngleHandlePoint();
                handlePoint = DrUtPathUtility.getNearestPointToSegment(center, startPoint, handlePoint);
            }
            break;
        default:
            DrUtLogger.error(0, null);
            break;
        }
        return handlePoint;
    }

    /**
     * A drag can change m_angleDifference before anything is applied, so cancelling re-derives it
     * from the unchanged segments.
     */
    @Override
    protected void cancelEvaluationOfExtraHandleAtIndex_(int index) {
        updateAngleDifference();
    }

    /**
     * Shows the sweep for angle handles as 360 minus the difference; e.g. start 30 and end 120
     * give difference 270 and a display of 90. Other handles get -1.
     */
    @Override
    protected float displayAngleForExtraHandlePoint_(PointF handlePoint, int index) {
        float displayAngle;
        if (segmentCount() == 0) {
            displayAngle = -1.0f;
            return displayAngle;
        }
        DrDiskShapeHandleType handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE:
            displayAngle = 360.0f - m_angleDifference;
            break;
        default:
            displayAngle = -1.0f;
            break;
        }
        return displayAngle;
    }

    /**
     * Handle edits go through variations whenever absolute widths are preserved.
     */
    @Override
    protected boolean editExtraHandleWithVariationAlways_() {
        return m_preserveDiskWidth;
    }

    /**
     * Applies a dragged handle point. It derives angles and widths with
     * checkPropertiesForHandlePoint, rebuilds the segments, and updates the preserved widths
     * (ignored unless preserving) and m_angleDifference. It returns false and changes nothing when
     * the point maps to the current state.
     */
    @Override
    protected boolean applyExtraHandlePoint_(PointF handlePoint, int index) {
        boolean extraHandlePoint_sub0;
        if (segmentCount() == 0) {
            extraHandlePoint_sub0 = false;
            return extraHandlePoint_sub0;
        }
        Range diskAngle = new Range();
        Extent diskWidth = new Extent();
        if (checkPropertiesForHandlePoint(handlePoint, index, diskAngle, diskWidth)) {
            float startDiskAngle = diskAngle.start;
            float endDiskAngle = diskAngle.end;
            float horizontalDiskWidth = diskWidth.horizontal;
            float verticalDiskWidth = diskWidth.vertical;
            applyStartDiskAngle(startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, segmentBounds(), true, true);
            applyPreservedHorizontalDiskWidth(horizontalDiskWidth);
            applyPreservedVerticalDiskWidth(verticalDiskWidth);
            applyAngleDifferenceWithStartDiskAngle(startDiskAngle, endDiskAngle);
            extraHandlePoint_sub0 = true;
        } else {
            extraHandlePoint_sub0 = false;
        }
        return extraHandlePoint_sub0;
    }

    /**
     * Builds the outline for proposed bounds, computed like applySegmentBounds_ but without
     * changing any field or writing to the model.
     */
    @Override
    protected Path highlightPathWithSegmentBounds_(RectEx segmentBounds, float contentScale) {
        Path path;
        if (segmentCount() == 0) {
            path = null;
            return path;
        }
        if (!m_preserveDiskAngle && !m_preserveDiskWidth) {
            path = super.highlightPathWithSegmentBounds_(segmentBounds, contentScale);
        } else {
            Range diskAngle = new Range();
            if (m_preserveDiskAngle) {
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
            } else {
                checkDiskAngles(diskAngle, segmentBounds);
            }
            float startDiskAngle = diskAngle.start;
            float endDiskAngle = diskAngle.end;
            float horizontalDiskWidth;
            float verticalDiskWidth;
            if (m_preserveDiskWidth) {
                horizontalDiskWidth = m_preservedHorizontalDiskWidth;
                verticalDiskWidth = m_preservedVerticalDiskWidth;
                if (contentScale != 1.0f) {
                    horizontalDiskWidth = horizontalDiskWidth * contentScale;
                    verticalDiskWidth = verticalDiskWidth * contentScale;
                }
                horizontalDiskWidth = Math.min(horizontalDiskWidth, segmentBounds.width / 2.0f);
                verticalDiskWidth = Math.min(verticalDiskWidth, segmentBounds.height / 2.0f);
            } else {
                RectEx baseBounds = segmentBounds();
                horizontalDiskWidth = (baseBounds.width != 0.0f) ? (horizontalDiskWidth() * segmentBounds.width / baseBounds.width) : 0.0f;
                verticalDiskWidth = (baseBounds.height != 0.0f) ? (verticalDiskWidth() * segmentBounds.height / baseBounds.height) : 0.0f;
            }
            path = createPathWithBaseBounds(segmentBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth);
        }
        return path;
    }

    /**
     * Handle edits rebuild the ring within the current bounds, so the highlight rectangle is those
     * bounds.
     */
    @Override
    protected RectEx highlightRectWithExtraHandlePoint_(PointF handlePoint, int index) {
        return segmentBounds();
    }

    /**
     * Previews the ring that a handle point would produce, built from temporary segments without
     * touching the element.
     */
    @Override
    protected Path highlightPathWithExtraHandlePoint_(PointF handlePoint, int index) {
        if (segmentCount() == 0) {
            return null;
        }
        Range diskAngle = new Range();
        Extent diskWidth = new Extent();
        checkPropertiesForHandlePoint(handlePoint, index, diskAngle, diskWidth);
        return createPathWithBaseBounds(segmentBounds(), diskAngle.start, diskAngle.end, diskWidth.horizontal, diskWidth.vertical);
    }

    @Override
    protected void destroy_() {
        super.destroy_();
    }

    /**
     * The snap points depend on the bounds, so they are refreshed after every bounds update.
     */
    @Override
    protected void updateSegmentBounds() {
        super.updateSegmentBounds();
        updateSnapPoints();
    }

    // ******** Model Operation ********
    public static IModel newEmptyDiskShapeElementModelWithFamily(IModel family) {
        // Creates a segmental-shape model from family and tags it with the disk shape type under
        // key t. A null model is logged and returned as null.
        IModel model;
        model = DrSegmentalShapeElement.newEmptySegmentalShapeElementModelWithFamily(family);
        if (model != null) {
            DrAcModel.setIntPropertyForName("t", DrShapeType.DISK_SHAPE, model);
        } else {
            DrUtLogger.error(0, null);
        }
        return model;
    }

    // ******** Element Operation ********
    public static DrDiskShapeElement newDiskShapeElementWithBaseBounds(
        RectEx baseBounds,
        float startDiskAngleInDegrees,
        float endDiskAngleInDegrees,
        float horizontalDiskWidthRatio,
        float verticalDiskWidthRatio,
        boolean diskAngleHandleEnablement,
        boolean diskWidthHandleEnablement,
        boolean restrainAngleHandleMovement,
        boolean preserveDiskAngle,
        boolean preserveDiskWidth,
        DrStSimplePenStyle simplePenStyle,
        IModel family,
        DrModuleContext context,
        DrEditContext editContext)
    {
        // Factory: rejects non-finite or negatively sized bounds with null and clamps both width
        // ratios into [0, 1], logging if adjustFloatValue fails. A model is created only when
        // family is non-null, so an element without family writes no properties. The pen style is
        // set before construction, and editing starts only when an edit context is given.
        DrDiskShapeElement element;
        if (!DrUtMathUtility.checkFiniteRect(baseBounds)) {
            DrUtLogger.error(0, null);
            element = null;
            return element;
        }
        if (baseBounds.width < 0.0f || baseBounds.height < 0.0f) {
            DrUtLogger.error(1, null);
            element = null;
            return element;
        }
        float[] floatArray = DrUtMathUtility.tempFloatArray();
        floatArray[0] = horizontalDiskWidthRatio;
        if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
            DrUtLogger.error(2, null);
        }
        float horizontalDiskWidthRatio_adjusted = floatArray[0];
        floatArray[0] = verticalDiskWidthRatio;
        if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
            DrUtLogger.error(3, null);
        }
        float verticalDiskWidthRatio_adjusted = floatArray[0];
        IModel model = family != null ? newEmptyDiskShapeElementModelWithFamily(family) : null;
        element = (DrDiskShapeElement)
            ((new DrDiskShapeElement()).initWithModel(model, context, null));
        element.setPenStyle(simplePenStyle);
        element.constructWithBaseBounds(baseBounds,
                                        startDiskAngleInDegrees,
                                        endDiskAngleInDegrees,
                                        horizontalDiskWidthRatio_adjusted,
                                        verticalDiskWidthRatio_adjusted,
                                        diskAngleHandleEnablement,
                                        diskWidthHandleEnablement,
                                        restrainAngleHandleMovement,
                                        preserveDiskAngle,
                                        preserveDiskWidth);
        if (editContext != null) {
            element.editWithContext(editContext);
        }
        return element;
    }

    // ******** Segmental Shape Element ********
    private void constructWithBaseBounds(
        RectEx baseBounds,
        float startDiskAngle,
        float endDiskAngle,
        float horizontalDiskWidthRatio,
        float verticalDiskWidthRatio,
        boolean diskAngleHandleEnablement,
        boolean diskWidthHandleEnablement,
        boolean restrainAngleHandleMovement,
        boolean preserveDiskAngle,
        boolean preserveDiskWidth)
    {
        // Builds the six segments for a new element and stores every setting. Angle restraint is
        // dropped when no handle is enabled, since then there is nothing to drag.
        Range diskAngle;
        float horizontalDiskWidth, verticalDiskWidth;
        ArrayList segments;
        DrSgSegment segment;
        restrainAngleHandleMovement = (!diskAngleHandleEnablement && !diskWidthHandleEnablement) ? false : restrainAngleHandleMovement;
        diskAngle = new Range(startDiskAngle, endDiskAngle);
        adjustDiskAngles(diskAngle);
        startDiskAngle = diskAngle.start;
        endDiskAngle = diskAngle.end;
        // Set from the normalised angles before any segment exists, because the segment-based
        // updateAngleDifference cannot run yet.
        applyAngleDifferenceWithStartDiskAngle(startDiskAngle, endDiskAngle);
        // E.g. ratio 0.25 on a 200-wide bounds gives a width of 25, used both as the initial width
        // and as the base width.
        horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalDiskWidthRatio, baseBounds.width);
        verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalDiskWidthRatio, baseBounds.height);
        if (preserveDiskWidth) {
            m_preservedHorizontalDiskWidth = horizontalDiskWidth;
            m_preservedVerticalDiskWidth = verticalDiskWidth;
        } else {
            m_preservedHorizontalDiskWidth = -1.0f;
            m_preservedVerticalDiskWidth = -1.0f;
        }
        m_diskAngleHandleEnablement = diskAngleHandleEnablement;
        m_diskWidthHandleEnablement = diskWidthHandleEnablement;
        m_restrainAngleHandleMovement = restrainAngleHandleMovement;
        m_preserveDiskAngle = preserveDiskAngle;
        m_preserveDiskWidth = preserveDiskWidth;
        m_baseHorizontalDiskWidth = horizontalDiskWidth;
        m_baseVerticalDiskWidth = verticalDiskWidth;
        // Only non-default values end up in the model. The base ratios are saved as given,
        // relative to the half bounds size.
        if (model() != null) {
            saveDiskAngleHandleEnablementToModel(model(), m_diskAngleHandleEnablement);
            saveDiskWidthHandleEnablementToModel(model(), m_diskWidthHandleEnablement);
            savePreserveDiskAngleToModel(model(), m_preserveDiskAngle);
            savePreservedHorizontalDiskWidthToModel(model(), m_preservedHorizontalDiskWidth);
            savePreservedVerticalDiskWidthToModel(model(), m_preservedVerticalDiskWidth);
            saveBaseHorizontalDiskWidthRatioToModel(model(), horizontalDiskWidthRatio);
            saveBaseVerticalDiskWidthRatioToModel(model(), verticalDiskWidthRatio);
            saveRestrainAngleHandleMovementToModel(model(), m_restrainAngleHandleMovement);
        }
        // Segments are created with the model as family, unlike the null-family temporaries built
        // in applyStartDiskAngle and createPathWithBaseBounds.
        segments = createSegmentsWithBaseBounds(baseBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, model());
        for (Iterator it = segments.iterator(); it.hasNext();) {
            segment = (DrSgSegment) it.next();
            addSegment(segment);
        }
        updateSegments();
        updateExtraHandles();
    }

    /**
     * Handle positions come from fixed segment indices. In both layouts, segment 3 runs from the
     * outer start-angle point to the outer end-angle point, and segment 2 starts at the inner
     * start-angle point.
     */
    private PointF startDiskAngleHandlePoint() {
        return segmentAtIndex(3).startPoint();
    }

    private PointF endDiskAngleHandlePoint() {
        return segmentAtIndex(3).endPoint();
    }

    private PointF diskWidthHandlePoint() {
        return segmentAtIndex(2).startPoint();
    }

    /**
     * Segment 1 is an invisible line from (cx + inner rx, cy) to (cx, cy + inner ry), so the
     * center and both inner radii can be read back from its two ends.
     */
    private PointF centerPoint() {
        DrSgSegment segment = segmentAtIndex(1);
        return IOSUtil.CGPointMake(segment.endPoint().x, segment.startPoint().y);
    }

    private float insideRadiusX() {
        DrSgSegment segment = segmentAtIndex(1);
        return segment.startPoint().x - segment.endPoint().x;
    }

    private float insideRadiusY() {
        DrSgSegment segment = segmentAtIndex(1);
        return segment.endPoint().y - segment.startPoint().y;
    }

    /**
     * Segment 0 spans the bounds diagonal, so half its extent on each axis is the outer radius.
     */
    private float outsideRadiusX() {
        DrSgSegment segment = segmentAtIndex(0);
        return (segment.endPoint().x - segment.startPoint().x) / 2.0f;
    }

    private float outsideRadiusY() {
        DrSgSegment segment = segmentAtIndex(0);
        return (segment.endPoint().y - segment.startPoint().y) / 2.0f;
    }

    /**
     * E.g. outer radius 100 and inner radius 70 give a width of 30.
     */
    private float horizontalDiskWidth() {
        return outsideRadiusX() - insideRadiusX();
    }

    private float verticalDiskWidth() {
        return outsideRadiusY() - insideRadiusY();
    }

    /**
     * Reads the current angles from segment 3's endpoints relative to the center. With non-null
     * baseBounds, the vectors are first scaled by the ratio of baseBounds to the current bounds,
     * giving the angles those endpoints would have after the resize.
     */
    private void checkDiskAngles(Range diskAngle, RectEx baseBounds) {
        PointF center = centerPoint();
        DrSgSegment segment = segmentAtIndex(3);
        PointF startDiskAnglePoint = IOSUtil.CGPointMake(segment.startPoint().x - center.x, segment.startPoint().y - center.y);
        PointF endDiskAnglePoint = IOSUtil.CGPointMake(segment.endPoint().x - center.x, segment.endPoint().y - center.y);
        if (!IOSUtil.CGRectIsNull(baseBounds)) {
            RectEx bounds = segmentBounds();
            float scaleWidth = (bounds.width != 0.0f) ? (baseBounds.width / bounds.width) : 0.0f;
            float scaleHeight = (bounds.height != 0.0f) ? (baseBounds.height / bounds.height) : 0.0f;
            startDiskAnglePoint.x = startDiskAnglePoint.x * scaleWidth;
            startDiskAnglePoint.y = startDiskAnglePoint.y * scaleHeight;
            endDiskAnglePoint.x = endDiskAnglePoint.x * scaleWidth;
            endDiskAnglePoint.y = endDiskAnglePoint.y * scaleHeight;
        }

        checkAnglesOfStartDiskAnglePoint(startDiskAnglePoint, endDiskAnglePoint, IOSUtil.CGPointZero, diskAngle);
        // Equal angles are ambiguous. A visible segment 3 is the outer arc of a full ring, so the
        // end moves up by 360, while the invisible placeholder of a zero sweep keeps the angles
        // equal.
        if (diskAngle.start == diskAngle.end && segment.isVisible()) {
            diskAngle.end += 360.0f;
        }
    }

    private void applyStartDiskAngle(
        float startDiskAngle,
        float endDiskAngle,
        float horizontalDiskWidth,
        float verticalDiskWidth,
        RectEx baseBounds,
        boolean updateSegments,
        boolean updateExtraHandles)
    {
        // Rebuilds the ring from temporary segments, copies each one into the element's segment at
        // the same index and destroys the temporary. A count mismatch is logged and the
        // temporaries are destroyed without changing anything.
        ArrayList /*DrSgSegment*/ segments;
        segments = createSegmentsWithBaseBounds(baseBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, null);
        if (segments.size() != segmentCount()) {
            DrUtLogger.error(0, null);
            for (Iterator it = segments.iterator(); it.hasNext();) {
                DrSgSegment segment = (DrSgSegment) it.next();
                segment.destroy();
            }
            return;
        }
        {
            int index;
            index = 0;
            while(index < segments.size()) {
                DrSgSegment segment = (DrSgSegment) segments.get(index);
                segment.copyToSegment(segmentAtIndex(index));
                segment.destroy();
                index++;
            }
        }
        // Callers inside bounds handling pass false for both updates.
        if (updateSegments) {
            updateSegments();
        }
        if (updateExtraHandles) {
            updateExtraHandles();
        }
    }

    /**
     * Forces -1 when widths are not preserved, skips unchanged values and saves the rest; saving
     * -1 removes the property.
     */
    private void applyPreservedHorizontalDiskWidth(float preservedHorizontalDiskWidth) {
        preservedHorizontalDiskWidth = m_preserveDiskWidth ? preservedHorizontalDiskWidth : -1.0f;
        if (m_preservedHorizontalDiskWidth == preservedHorizontalDiskWidth) {
            return;
        }
        m_preservedHorizontalDiskWidth = preservedHorizontalDiskWidth;
        if (model() != null) {
            savePreservedHorizontalDiskWidthToModel(model(), m_preservedHorizontalDiskWidth);
        }
    }

    private void applyPreservedVerticalDiskWidth(float preservedVerticalDiskWidth) {
        preservedVerticalDiskWidth = m_preserveDiskWidth ? preservedVerticalDiskWidth : -1.0f;
        if (m_preservedVerticalDiskWidth == preservedVerticalDiskWidth) {
            return;
        }
        m_preservedVerticalDiskWidth = preservedVerticalDiskWidth;
        if (model() != null) {
            savePreservedVerticalDiskWidthToModel(model(), m_preservedVerticalDiskWidth);
        }
    }

    /**
     * Sets the base width and saves it as a ratio of half of baseWidth, or of the current bounds
     * width when baseWidth is negative. The ratio's upper limit is Float.MAX_VALUE, so a base
     * width larger than the half bounds size is kept.
     */
    private void applyBaseHorizontalDiskWidth(float baseHorizontalDiskWidth, float baseWidth) {
        m_baseHorizontalDiskWidth = baseHorizontalDiskWidth;
        if (model() != null) {
            baseWidth = (baseWidth < 0.0f) ? segmentBounds().width : baseWidth;
            saveBaseHorizontalDiskWidthRatioToModel(model(), diskWidthRatioFromDiskWidth(m_baseHorizontalDiskWidth, baseWidth, Float.MAX_VALUE));
        }
    }

    /**
     * Vertical counterpart of the method above; baseWidth here carries a height.
     */
    private void applyBaseVerticalDiskWidth(float baseVerticalDiskWidth, float baseWidth) {
        m_baseVerticalDiskWidth = baseVerticalDiskWidth;
        if (model() != null) {
            baseWidth = (baseWidth < 0.0f) ? segmentBounds().height : baseWidth;
            saveBaseVerticalDiskWidthRatioToModel(model(), diskWidthRatioFromDiskWidth(m_baseVerticalDiskWidth, baseWidth, Float.MAX_VALUE));
        }
    }

    /**
     * Stores 360 minus the sweep. Equal angles give 360 and a full turn gives 0; otherwise the
     * value is start - end + 360 kept within [0, 360], e.g. 30 and 120 give 270.
     */
    private void applyAngleDifferenceWithStartDiskAngle(float startDiskAngle, float endDiskAngle) {
        if (DrUtMathUtility.checkEquality(startDiskAngle, endDiskAngle, 5)) {
            m_angleDifference = 360.0f;
        } else if (DrUtMathUtility.checkEquality(startDiskAngle + 360.0f, endDiskAngle, 5)) {
            m_angleDifference = 0.0f;
        } else {
            m_angleDifference = startDiskAngle - endDiskAngle + 360.0f;
            float[] floatArray = DrUtMathUtility.tempFloatArray();
            floatArray[0] = m_angleDifference;
            if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 360.0f, 5)) {
                DrUtLogger.error(0, null);
            }
            m_angleDifference = floatArray[0];
        }
    }

    /**
     * Keeps the preserved widths in line with the segments while remembering widths that were only
     * capped by the bounds. A current width replaces the preserved one when it is larger, or when
     * it is smaller and also below half the bounds size. A width equal to the half size counts as
     * capped, e.g. preserved 30 in bounds 40 wide with a current width of 20 keeps 30.
     */
    private void updatePreservedDiskWidthsWithBaseBounds(RectEx baseBounds) {
        if (!m_preserveDiskWidth) {
            return;
        }
        {
            float horizontalDiskWidth, verticalDiskWidth, halfBaseWidth, halfBaseHeight, _preservedHorizontalDiskWidth, _preservedVerticalDiskWidth;
            horizontalDiskWidth = horizontalDiskWidth();
            verticalDiskWidth = verticalDiskWidth();
            halfBaseWidth = baseBounds.width / 2.0f;
            halfBaseHeight = baseBounds.height / 2.0f;
            _preservedHorizontalDiskWidth = m_preservedHorizontalDiskWidth;
            _preservedVerticalDiskWidth = m_preservedVerticalDiskWidth;
            _preservedVerticalDiskWidth = ((verticalDiskWidth > _preservedVerticalDiskWidth) || (verticalDiskWidth < _preservedVerticalDiskWidth && verticalDiskWidth < halfBaseHeight)) ? verticalDiskWidth : _preservedVerticalDiskWidth;
            applyPreservedHorizontalDiskWidth(((horizontalDiskWidth > _preservedHorizontalDiskWidth) || (horizontalDiskWidth < _preservedHorizontalDiskWidth && horizontalDiskWidth < halfBaseWidth)) ? horizontalDiskWidth : _preservedHorizontalDiskWidth);
            applyPreservedVerticalDiskWidth(_preservedVerticalDiskWidth);
        }
    }

    /**
     * With a content scale, the base widths are scaled in memory only and nothing is saved.
     * Otherwise each axis whose size changes is updated: preserved widths keep their absolute base
     * width but re-save its ratio for the new size. Non-preserved ones scale with the size, e.g.
     * base 20 with the width going from 100 to 150 becomes 30, and the saved ratio stays 0.4. A
     * zero old size gives scale 0.
     */
    private void updateBaseDiskWidthsWithBaseBounds(RectEx baseBounds, float contentScale) {
        if (contentScale != 1.0f) {
            m_baseHorizontalDiskWidth = m_baseHorizontalDiskWidth * contentScale;
            m_baseVerticalDiskWidth = m_baseVerticalDiskWidth * contentScale;
            return;
        }
        {
            float scaleWidth, scaleHeight;
            RectEx bounds = segmentBounds();
            scaleWidth = (bounds.width != 0.0f) ? (baseBounds.width / bounds.width) : 0.0f;
            if (scaleWidth != 1.0f) {
                if (m_preserveDiskWidth) {
                    applyBaseHorizontalDiskWidth(m_baseHorizontalDiskWidth, baseBounds.width);
                } else {
                    applyBaseHorizontalDiskWidth(m_baseHorizontalDiskWidth * scaleWidth, baseBounds.width);
                }
            }
            scaleHeight = (bounds.height != 0.0f) ? (baseBounds.height / bounds.height) : 0.0f;
            if (scaleHeight != 1.0f) {
                if (m_preserveDiskWidth) {
                    applyBaseVerticalDiskWidth(m_baseVerticalDiskWidth, baseBounds.height);
                } else {
                    applyBaseVerticalDiskWidth(m_baseVerticalDiskWidth * scaleHeight, baseBounds.height);
                }
            }
        }
    }

    /**
     * Derives m_angleDifference from the angles the segments currently hold.
     */
    private void updateAngleDifference() {
        Range diskAngle = new Range();
        checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
        applyAngleDifferenceWithStartDiskAngle(diskAngle.start, diskAngle.end);
    }

    /**
     * Quarter points of the bounds: 0 at the right middle, 90 at the bottom middle, 180 at the
     * left middle and 270 at the top middle.
     */
    private void updateSnapPoints() {
        RectEx segmentBounds = segmentBounds();
        float midX = IOSUtil.CGRectGetMidX(segmentBounds);
        float midY = IOSUtil.CGRectGetMidY(segmentBounds);
        m_snapPoint_0 = IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(segmentBounds), midY);
        m_snapPoint_90 = IOSUtil.CGPointMake(midX, IOSUtil.CGRectGetMaxY(segmentBounds));
        m_snapPoint_180 = IOSUtil.CGPointMake(IOSUtil.CGRectGetMinX(segmentBounds), midY);
        m_snapPoint_270 = IOSUtil.CGPointMake(midX, IOSUtil.CGRectGetMinY(segmentBounds));
    }

    private boolean checkPropertiesForVariation(
        Map<String, Number> variation,
        int index,
        Range diskAngle,
        Extent diskWidth,
        boolean applyPreservedDiskWidths)
    {
        // Works out the angles and widths a variation describes for the current element, writes
        // them into diskAngle and diskWidth, and returns whether they differ from the segments at
        // precision 5. Values within precision are replaced by the exact current ones, so an
        // unchanged axis is rebuilt identically. Only the width branch with
        // applyPreservedDiskWidths true changes state.
        DrDiskShapeHandleType handleType;
        float horizontalDiskWidth, verticalDiskWidth;
        float startDiskAngle, endDiskAngle;
        boolean isModified = true;
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                startDiskAngle = startDiskAngleFromVariation(variation);
                endDiskAngle = endDiskAngleFromVariation(variation);
                // Used only when either scale differs from 1 at precision 5. Unit vectors at the
                // stored angles are stretched by the current-to-recorded size and measured again;
                // e.g. 45 degrees recorded on 100 by 100 and read on 200 by 100 becomes about 26.6
                // degrees.
                if (!m_preserveDiskAngle) {
                    float baseWidth, baseHeight, horizontalScale, verticalScale;
                    baseWidth = baseWidthFromVariation(variation);
                    baseHeight = baseHeightFromVariation(variation);
                    horizontalScale = (baseWidth != 0.0f) ? (segmentBounds().width / baseWidth) : 0.0f;
                    verticalScale = (baseHeight != 0.0f) ? (segmentBounds().height / baseHeight) : 0.0f;
                    if (!DrUtMathUtility.checkEquality(horizontalScale, 1.0f, 5) || !DrUtMathUtility.checkEquality(verticalScale, 1.0f, 5)) {
                        // Re-evaluate the stored angles for the current bounds' aspect ratio
                        PointF startDiskAnglePoint, endDiskAnglePoint;
                        boolean isStartEndSeparate = (startDiskAngle != endDiskAngle);
                        startDiskAnglePoint = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, 1.0f, startDiskAngle);
                        endDiskAnglePoint = DrUtMathUtility.pointOnCircleWithCenterInDegrees(IOSUtil.CGPointZero, 1.0f, endDiskAngle);
                        startDiskAnglePoint.x = startDiskAnglePoint.x * horizontalScale;
                        startDiskAnglePoint.y = startDiskAnglePoint.y * verticalScale;
                        endDiskAnglePoint.x = endDiskAnglePoint.x * horizontalScale;
                        endDiskAnglePoint.y = endDiskAnglePoint.y * verticalScale;
                        checkAnglesOfStartDiskAnglePoint(startDiskAnglePoint, endDiskAnglePoint, IOSUtil.CGPointZero, diskAngle);
                        startDiskAngle = diskAngle.start;
                        endDiskAngle = diskAngle.end;
                        // A nonzero recorded sweep that measures as zero afterwards was a full
                        // ring, so the end is moved up by 360.
                        if (startDiskAngle == endDiskAngle && isStartEndSeparate) {
                            endDiskAngle += 360.0f;
                        }
                    }
                }
                // The current angles are the reference for deciding whether anything was modified.
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                boolean isStartModified = !DrUtMathUtility.checkEquality(startDiskAngle, diskAngle.start, 5);
                if (!isStartModified) {
                    startDiskAngle = diskAngle.start;
                }
                boolean isEndModified = !DrUtMathUtility.checkEquality(endDiskAngle, diskAngle.end, 5);
                if (!isEndModified) {
                    endDiskAngle = diskAngle.end;
                }
                isModified = isStartModified || isEndModified;
                horizontalDiskWidth = horizontalDiskWidth();
                verticalDiskWidth = verticalDiskWidth();
            }
            break;
        case DISK_WIDTH: {
                float preservedHorizontalDiskWidth, preservedVerticalDiskWidth;
                // Preserved widths are converted from the variation's content scale to the current
                // one and then capped at half the bounds size. E.g. 10 recorded at scale 2 and
                // read at scale 1 gives 5.
                if (m_preserveDiskWidth) {
                    preservedHorizontalDiskWidth = preservedHorizontalDiskWidthFromVariation(variation);
                    preservedVerticalDiskWidth = preservedVerticalDiskWidthFromVariation(variation);
                    float _contentScale = contentScaleFromVariation(variation);
                    if (_contentScale != 0.0f) {
                        float contentScale;
                        contentScale = contentScale();
                        contentScale = contentScale / _contentScale;
                        preservedHorizontalDiskWidth = preservedHorizontalDiskWidth * contentScale;
                        preservedVerticalDiskWidth = preservedVerticalDiskWidth * contentScale;
                    }
                    if (applyPreservedDiskWidths) {
                        applyPreservedHorizontalDiskWidth(preservedHorizontalDiskWidth);
                        applyPreservedVerticalDiskWidth(preservedVerticalDiskWidth);
                    }
                    horizontalDiskWidth = Math.min(preservedHorizontalDiskWidth, segmentBounds().width / 2.0f);
                    verticalDiskWidth = Math.min(preservedVerticalDiskWidth, segmentBounds().height / 2.0f);
                } else {
                    // Ratio variations must carry both ratios. A missing one reads as -1 and
                    // rejects the variation.
                    float horizontalDiskWidthRatio, verticalDiskWidthRatio;
                    horizontalDiskWidthRatio = horizontalDiskWidthRatioFromVariation(variation);
                    if (horizontalDiskWidthRatio < 0.0f) {
                        DrUtLogger.error(0, null);
                        isModified = false;
                        return isModified;
                    }
                    verticalDiskWidthRatio = verticalDiskWidthRatioFromVariation(variation);
                    if (verticalDiskWidthRatio < 0.0f) {
                        DrUtLogger.error(1, null);
                        isModified = false;
                        return isModified;
                    }
                    horizontalDiskWidth = diskWidthFromDiskWidthRatio(horizontalDiskWidthRatio, segmentBounds().width);
                    verticalDiskWidth = diskWidthFromDiskWidthRatio(verticalDiskWidthRatio, segmentBounds().height);
                }
                {
                    float _horizontalDiskWidth, _verticalDiskWidth;
                    // Widths equal at precision 5 keep the exact current values.
                    _horizontalDiskWidth = horizontalDiskWidth();
                    _verticalDiskWidth = verticalDiskWidth();
                    boolean isHorizontalModified = !DrUtMathUtility.checkEquality(horizontalDiskWidth, _horizontalDiskWidth, 5);
                    if (!isHorizontalModified) {
                        horizontalDiskWidth = _horizontalDiskWidth;
                    }
                    boolean isVerticalModified = !DrUtMathUtility.checkEquality(verticalDiskWidth, _verticalDiskWidth, 5);
                    if (!isVerticalModified) {
                        verticalDiskWidth = _verticalDiskWidth;
                    }
                    isModified = isHorizontalModified || isVerticalModified;
                }
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                startDiskAngle = diskAngle.start;
                endDiskAngle = diskAngle.end;
            }
            break;
        default:
            DrUtLogger.error(2, null);
            isModified = false;
            return isModified;
        }
        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;
        diskWidth.horizontal = horizontalDiskWidth;
        diskWidth.vertical = verticalDiskWidth;
        return isModified;
    }

    private boolean checkPropertiesForHandlePoint(
        PointF handlePoint,
        int index,
        Range diskAngle,
        Extent diskWidth)
    {
        // Works out the angles and widths that a dragged handle point gives, writes them into
        // diskAngle and diskWidth, and returns whether they differ from the current state. Nothing
        // on the element is changed.
        DrDiskShapeHandleType handleType;
        boolean isModified = false;
        float startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth;
        handleType = handleTypeFromHandleIndex(index, m_diskAngleHandleEnablement, m_diskWidthHandleEnablement);
        switch (handleType) {
        case START_DISK_ANGLE:
        case END_DISK_ANGLE: {
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                startDiskAngle = diskAngle.start;
                endDiskAngle = diskAngle.end;
                boolean isStartAngle = (handleType == DrDiskShapeHandleType.START_DISK_ANGLE);
                PointF startDiskAnglePoint = isStartAngle ? handlePoint : startDiskAngleHandlePoint();
                PointF endDiskAnglePoint = isStartAngle ? endDiskAngleHandlePoint() : handlePoint;
                float _startDiskAngle, _endDiskAngle;
                // An unmoved angle handle can still change the state. evaluateExtraHandlePoint_
                // may have set m_angleDifference to 0 or 360 when the handles met, and this branch
                // turns coinciding angles into a full ring, or a full ring back into a zero sweep,
                // to match it.
                if (DrUtMathUtility.checkEquality(handlePoint, isStartAngle ? startDiskAngleHandlePoint() : endDiskAngleHandlePoint(), 5)) {
                    if (startDiskAngle == endDiskAngle && m_angleDifference == 0.0f) {
                        _startDiskAngle = startDiskAngle;
                        _endDiskAngle = endDiskAngle + 360.0f;
                        isModified = true;
                    } else if (startDiskAngle + 360.0f == endDiskAngle && m_angleDifference == 360.0f) {
                        _startDiskAngle = startDiskAngle;
                        _endDiskAngle = startDiskAngle;
                        isModified = true;
                    } else {
                        _startDiskAngle = startDiskAngle;
                        _endDiskAngle = endDiskAngle;
                        isModified = false;
                    }
                } else {
                    PointF center = DrUtMathUtility.centerOfRect(segmentBounds());
                    // Angles are measured from the bounds center, and the end comes back within
                    // 360 degrees past the start. Coinciding points therefore give a zero sweep
                    // unless the difference says full ring.
                    checkAnglesOfStartDiskAnglePoint(startDiskAnglePoint, endDiskAnglePoint, center, diskAngle);
                    _startDiskAngle = diskAngle.start;
                    _endDiskAngle = diskAngle.end;
                    if (_startDiskAngle == _endDiskAngle && m_angleDifference == 0.0f) {
                        _endDiskAngle += 360.0f;
                    }
                    isModified = true;
                }
                startDiskAngle = _startDiskAngle;
                endDiskAngle = _endDiskAngle;
                horizontalDiskWidth = horizontalDiskWidth();
                verticalDiskWidth = verticalDiskWidth();
            }
            break;
        case DISK_WIDTH: {
                checkDiskAngles(diskAngle, IOSUtil.CGRectNull);
                startDiskAngle = diskAngle.start;
                endDiskAngle = diskAngle.end;
                // Disk width drag: the point is capped at the outer start point's distance from
                // the center. It is then placed in one of three radial bands, bounded by the
                // center, the current inner ring, the base inner ring and the outer ring.
                // checkMorphedEllipseRadiuses is given that band's two ellipses, and its result is
                // taken as the new inner radii.
                PointF _handlePoint = diskWidthHandlePoint();
                if (!DrUtMathUtility.checkEquality(handlePoint, _handlePoint, 5)) {
                    PointF center = DrUtMathUtility.centerOfRect(segmentBounds());
                    float distanceFromHandle = DrUtPathUtility.getDistanceBetweenPoints(handlePoint, center);
                    PointF startDiskAnglePoint = startDiskAngleHandlePoint();
                    float distanceFromStartDiskAnglePoint = DrUtPathUtility.getDistanceBetweenPoints(startDiskAnglePoint, center);
                    PointF closestPoint;
                    float distance;
                    if (distanceFromHandle > distanceFromStartDiskAnglePoint) {
                        closestPoint = startDiskAnglePoint;
                        distance = distanceFromStartDiskAnglePoint;
                    } else {
                        closestPoint = handlePoint;
                        distance = distanceFromHandle;
                    }
                    PointF morphedRadiuses;
                    float innerRadiusX, innerRadiusY, baseInnerRadiusX, baseInnerRadiusY, baseInnerRadiusDistance;
                    float diskWidthDistance = DrUtPathUtility.getDistanceBetweenPoints(_handlePoint, center);
                    float outerRadiusX, outerRadiusY;
                    outerRadiusX = outsideRadiusX();
                    outerRadiusY = outsideRadiusY();
                    innerRadiusX = insideRadiusX();
                    innerRadiusY = insideRadiusY();
                    baseInnerRadiusX = outerRadiusX - m_baseHorizontalDiskWidth;
                    baseInnerRadiusY = outerRadiusY - m_baseVerticalDiskWidth;
                    // With no positive base inner radius, the base ring sits at the center at
                    // distance 0.
                    baseInnerRadiusDistance = (baseInnerRadiusX > 0.0f && baseInnerRadiusY > 0.0f) ? DrUtPathUtility.getDistanceBetweenPoints(DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, baseInnerRadiusX, baseInnerRadiusY, startDiskAngle), center) : 0.0f;
                    // Morph within the ring band the dragged point falls into
                    if (baseInnerRadiusDistance >= diskWidthDistance) {
                        // Base inner ring outside the current one: the bands are outer to base,
                        // base to current, and current to center.
                        if (distance >= baseInnerRadiusDistance) {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, baseInnerRadiusX, baseInnerRadiusY, outerRadiusX, outerRadiusY);
                        } else if (distance >= diskWidthDistance) {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, innerRadiusX, innerRadiusY, baseInnerRadiusX, baseInnerRadiusY);
                        } else {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, 0.0f, 0.0f, innerRadiusX, innerRadiusY);
                        }
                    } else {
                        // Base inner ring inside the current one: the bands are current to outer,
                        // base to current, and center to base.
                        if (distance >= diskWidthDistance) {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, innerRadiusX, innerRadiusY, outerRadiusX, outerRadiusY);
                        } else if (distance >= baseInnerRadiusDistance) {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, baseInnerRadiusX, baseInnerRadiusY, outerRadiusX, outerRadiusY);
                        } else {
                            morphedRadiuses = DrUtMathUtility.checkMorphedEllipseRadiuses(center, closestPoint, 0.0f, 0.0f, baseInnerRadiusX, baseInnerRadiusY);
                        }
                    }
                    // The width is the outer radius minus the morphed radius, kept within [0,
                    // outer radius]; e.g. outer 100 and morphed 70 give 30.
                    float[] floatArray = DrUtMathUtility.tempFloatArray();
                    floatArray[0] = outerRadiusX - morphedRadiuses.x;
                    if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, outerRadiusX, 5)) {
                        DrUtLogger.error(0, null);
                    }
                    horizontalDiskWidth = floatArray[0];
                    floatArray[0] = outerRadiusY - morphedRadiuses.y;
                    if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, outerRadiusY, 5)) {
                        DrUtLogger.error(1, null);
                    }
                    verticalDiskWidth = floatArray[0];
                    isModified = true;
                } else {
                    horizontalDiskWidth = horizontalDiskWidth();
                    verticalDiskWidth = verticalDiskWidth();
                    isModified = false;
                }
            }
            break;
        default:
            DrUtLogger.error(2, null);
            isModified = false;
            return isModified;
        }
        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;
        diskWidth.horizontal = horizontalDiskWidth;
        diskWidth.vertical = verticalDiskWidth;
        return isModified;
    }

    // Segment order: bounds diagonal, inside radii, radial line, outside arc, radial line, inside arc.
    private static ArrayList<DrSgSegment> createSegmentsWithBaseBounds(RectEx baseBounds,
        float startDiskAngle,
        float endDiskAngle,
        float horizontalDiskWidth,
        float verticalDiskWidth,
        IModel family)
    {
        // Builds the six segments for the given angles and widths. The count and indices stay the
        // same for a zero sweep, so segmentAtIndex lookups and the copying in applyStartDiskAngle
        // keep working. Angles within precision 5 of equal, or of a full turn, are snapped to
        // exactly that, because the later branches compare them exactly.
        ArrayList<DrSgSegment> segments;
        float midX, midY;
        PointF center;
        float outsideRadiusX, outsideRadiusY, insideRadiusX, insideRadiusY;
        PointF startPoint, endPoint, insideRadiusXPoint, insideRadiusYPoint;
        if (DrUtMathUtility.checkEquality(startDiskAngle, endDiskAngle, 5)) {
            endDiskAngle = startDiskAngle;
        } else if (DrUtMathUtility.checkEquality(startDiskAngle + 360.0f, endDiskAngle, 5)) {
            endDiskAngle = startDiskAngle + 360.0f;
            startDiskAngle = endDiskAngle - 360.0f;
        }
        midX = IOSUtil.CGRectGetMidX(baseBounds);
        midY = IOSUtil.CGRectGetMidY(baseBounds);
        center = IOSUtil.CGPointMake(midX, midY);
        outsideRadiusX = baseBounds.width / 2.0f;
        outsideRadiusY = baseBounds.height / 2.0f;
        insideRadiusX = outsideRadiusX - horizontalDiskWidth;
        insideRadiusY = outsideRadiusY - verticalDiskWidth;
        segments = new ArrayList<DrSgSegment>();
        {
            DrSgSegment segment;
            segment = DrSgSegment.newSegmentWithFamily(family);
            // Only this diagonal is left boundable. Its half extent is what outsideRadiusX and
            // outsideRadiusY read back.
            segment.setIsVisible(false);
            startPoint = IOSUtil.CGPointMake(baseBounds.x, baseBounds.y);
            endPoint = IOSUtil.CGPointMake(IOSUtil.CGRectGetMaxX(baseBounds), IOSUtil.CGRectGetMaxY(baseBounds));
            segment.setLine(startPoint, endPoint);
            segments.add(segment);
        }
        {
            DrSgSegment segment;
            segment = DrSgSegment.newSegmentWithFamily(family);
            segment.setIsVisible(false);
            // Hidden helper segment holding the inner radii for insideRadiusX, insideRadiusY and
            // centerPoint.
            segment.setIsBoundable(false);
            insideRadiusXPoint = IOSUtil.CGPointMake(midX + insideRadiusX, midY);
            insideRadiusYPoint = IOSUtil.CGPointMake(midX, midY + insideRadiusY);
            segment.setLine(insideRadiusXPoint, insideRadiusYPoint);
            segments.add(segment);
        }
        if (startDiskAngle != endDiskAngle) {
            DrSgSegment outsideArc;
            outsideArc = DrSgSegment.newSegmentWithFamily(family);
            outsideArc.setIsBoundable(false);
            outsideArc.setEllipseArcInDegrees(center, outsideRadiusX, outsideRadiusY, startDiskAngle, endDiskAngle, true);
            DrSgSegment insideArc;
            insideArc = DrSgSegment.newSegmentWithFamily(family);
            insideArc.setIsBoundable(false);
            // The inner arc runs from end to start so the outline closes. A zero inner radius on
            // either axis, meaning the width equals the outer radius, becomes an invisible point
            // at the center, which gives a pie slice.
            if (insideRadiusX != 0.0f && insideRadiusY != 0.0f) {
                insideArc.setEllipseArcInDegrees(center, insideRadiusX, insideRadiusY, endDiskAngle, startDiskAngle, false);
            } else {
                insideArc.setLine(center, center);
                insideArc.setIsVisible(false);
            }
            {
                boolean isVisibleLine;
                // A full turn hides both radial lines, leaving only the two arcs visible.
                isVisibleLine = (endDiskAngle != startDiskAngle + 360.0f);
                {
                    PointF segmentEndPoint, arcStartPoint;
                    segmentEndPoint = insideArc.endPoint();
                    arcStartPoint = outsideArc.startPoint();
                    DrSgSegment segment;
                    segment = DrSgSegment.newSegmentWithFamily(family);
                    segment.setIsVisible(isVisibleLine);
                    segment.setIsBoundable(false);
                    segment.setLine(segmentEndPoint, arcStartPoint);
                    segments.add(segment);
                }
                segments.add(outsideArc);
                {
                    PointF segmentEndPoint, arcStartPoint;
                    segmentEndPoint = outsideArc.endPoint();
                    arcStartPoint = insideArc.startPoint();
                    DrSgSegment segment;
                    segment = DrSgSegment.newSegmentWithFamily(family);
                    segment.setIsVisible(isVisibleLine);
                    segment.setIsBoundable(false);
                    segment.setLine(segmentEndPoint, arcStartPoint);
                    segments.add(segment);
                }
                segments.add(insideArc);
            }
        } else {
            // Zero sweep: two visible radial lines overlap at the start angle. Zero-length
            // invisible placeholders sit at indices 3 and 5, so segment 3 still starts at the
            // outer start point.
            PointF insideArcStartPoint;
            PointF outsideArcStartPoint;
            PointF outsideArcEndPoint;
            PointF insideArcEndPoint;
            {
                insideArcStartPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, insideRadiusX, insideRadiusY, startDiskAngle);
                outsideArcStartPoint = DrUtMathUtility.pointOnEllipseWithCenterInDegrees(center, outsideRadiusX, outsideRadiusY, startDiskAngle);
                DrSgSegment segment;
                segment = DrSgSegment.newSegmentWithFamily(family);
                segment.setIsBoundable(false);
                segment.setLine(insideArcStartPoint, outsideArcStartPoint);
                segments.add(segment);
            }
            {
                outsideArcEndPoint = outsideArcStartPoint;
                DrSgSegment segment;
                segment = DrSgSegment.newSegmentWithFamily(family);
                segment.setIsVisible(false);
                segment.setIsBoundable(false);
                segment.setLine(outsideArcEndPoint, outsideArcEndPoint);
                segments.add(segment);
            }
            {
                insideArcEndPoint = insideArcStartPoint;
                DrSgSegment segment;
                segment = DrSgSegment.newSegmentWithFamily(family);
                segment.setIsBoundable(false);
                segment.setLine(outsideArcEndPoint, insideArcEndPoint);
                segments.add(segment);
            }
            {
                DrSgSegment segment;
                segment = DrSgSegment.newSegmentWithFamily(family);
                segment.setIsVisible(false);
                segment.setIsBoundable(false);
                segment.setLine(insideArcEndPoint, insideArcEndPoint);
                segments.add(segment);
            }
        }
        return segments;
    }

    private static Path createPathWithBaseBounds(RectEx baseBounds,
        float startDiskAngle, float endDiskAngle, float horizontalDiskWidth, float verticalDiskWidth)
    {
        // Turns freshly built temporary segments into one Path. previousPoint starts as NaN and is
        // passed to every addToPath call, and each segment is destroyed after use.
        ArrayList segments;
        segments = createSegmentsWithBaseBounds(baseBounds, startDiskAngle, endDiskAngle, horizontalDiskWidth, verticalDiskWidth, null);
        {
            Path path;
            PointF previousPoint;
            path = new Path();
            previousPoint = new PointF(Float.NaN, Float.NaN);
            for (Iterator it = segments.iterator(); it.hasNext();) {
                DrSgSegment segment = (DrSgSegment) it.next();
                segment.addToPath(path, previousPoint);
                segment.destroy();
            }
            return path;
        }
    }

    /**
     * Normalises both angles with adjustDegree and orders them so the end is not below the start.
     * Distinct inputs that normalise to the same value become a full turn, and an end below the
     * start gains 360; e.g. 300 and 60 give 300 and 420 if adjustDegree leaves them unchanged.
     * Identical inputs stay equal, a zero sweep.
     */
    private static void adjustDiskAngles(Range diskAngle) {
        float startDiskAngle, endDiskAngle;
        startDiskAngle = DrUtMathUtility.adjustDegree(diskAngle.start);
        endDiskAngle = DrUtMathUtility.adjustDegree(diskAngle.end);
        if (diskAngle.start != diskAngle.end) {
            if (startDiskAngle == endDiskAngle) {
                endDiskAngle = startDiskAngle + 360.0f;
            } else if (startDiskAngle > endDiskAngle) {
                endDiskAngle = endDiskAngle + 360.0f;
            }
        }
        diskAngle.start = startDiskAngle;
        diskAngle.end = endDiskAngle;
    }

    /**
     * The start angle is the start vector's angle from the x axis, normalised to [0, 360) with
     * near-zero snapped to 0. The end is the start plus the angle from the start vector to the end
     * vector in [0, 360); e.g. a start at 90 and an end vector at 30 give 90 and 390. Both vectors
     * are copied and taken relative to centerPoint first.
     */
    private static void checkAnglesOfStartDiskAnglePoint(PointF startDiskAnglePoint, PointF endDiskAnglePoint, PointF centerPoint, Range diskAngle) {
        PointF onCircle, startPoint, endPoint;
        float startDiskAngle, endDiskAngle;
        startPoint = IOSUtil.copy(startDiskAnglePoint);
        endPoint = IOSUtil.copy(endDiskAnglePoint);
        startPoint.x -= centerPoint.x;
        startPoint.y -= centerPoint.y;
        endPoint.x -= centerPoint.x;
        endPoint.y -= centerPoint.y;
        onCircle = IOSUtil.CGPointMake(1.0f, 0.0f);
        startDiskAngle = DrUtMathUtility.angleInDegreesMadeByVector(onCircle, startPoint);
        if (DrUtMathUtility.checkEquality(startDiskAngle, 0.0f, 6)) {
            startDiskAngle = 0.0f;
        } else if (startDiskAngle < 0.0f) {
            startDiskAngle += 360.0f;
        }
        diskAngle.start = startDiskAngle;
        endDiskAngle = DrUtMathUtility.angleInDegreesMadeByVector(startPoint, endPoint);
        if (DrUtMathUtility.checkEquality(endDiskAngle, 0.0f, 6)) {
            endDiskAngle = 0.0f;
        } else if (endDiskAngle < 0.0f) {
            endDiskAngle += 360.0f;
        }
        diskAngle.end = startDiskAngle + endDiskAngle;
    }

    /**
     * Returns the signed angle from the end vector to the start vector about the bounds center;
     * evaluateExtraHandlePoint_ compares it with m_angleDifference.
     */
    private static float angleDifferenceBetweenStartDiskAnglePoint(PointF startDiskAnglePoint, PointF endDiskAnglePoint, RectEx baseBounds) {
        float centerX, centerY;
        PointF start, end;
        centerX = IOSUtil.CGRectGetMidX(baseBounds);
        centerY = IOSUtil.CGRectGetMidY(baseBounds);
        start = IOSUtil.CGPointMake(endDiskAnglePoint.x - centerX, endDiskAnglePoint.y - centerY);
        end = IOSUtil.CGPointMake(startDiskAnglePoint.x - centerX, startDiskAnglePoint.y - centerY);
        return DrUtMathUtility.angleInDegreesMadeByVector(start, end);
    }

    /**
     * Maps an index to a handle type. With angle handles enabled, 0 is the end, 1 the start and 2
     * the width, if the width handle is also enabled. With only the width handle, 0 is the width.
     * Everything else is NONE.
     */
    private static DrDiskShapeHandleType handleTypeFromHandleIndex(int index, boolean diskAngleHandleEnablement, boolean diskWidthHandleEnablement) {
        DrDiskShapeHandleType handleType;
        switch (index) {
        case 0: {
                if (diskAngleHandleEnablement) {
                    handleType = DrDiskShapeHandleType.END_DISK_ANGLE;
                } else if (diskWidthHandleEnablement) {
                    handleType = DrDiskShapeHandleType.DISK_WIDTH;
                } else {
                    handleType = DrDiskShapeHandleType.NONE;
                }
            }
            break;
        case 1: {
                if (diskAngleHandleEnablement) {
                    handleType = DrDiskShapeHandleType.START_DISK_ANGLE;
                } else {
                    handleType = DrDiskShapeHandleType.NONE;
                }
            }
            break;
        case 2: {
                if (diskAngleHandleEnablement && diskWidthHandleEnablement) {
                    handleType = DrDiskShapeHandleType.DISK_WIDTH;
                } else {
                    handleType = DrDiskShapeHandleType.NONE;
                }
            }
            break;
        default:
            handleType = DrDiskShapeHandleType.NONE;
            break;
        }
        return handleType;
    }

    /**
     * Ratio of a width to half the base size, clamped to [0, max] by adjustFloatValue; e.g. width
     * 50 on base 200 gives 0.5. A zero base size gives 0.
     */
    private static float diskWidthRatioFromDiskWidth(float diskWidth, float baseWidth) {
        return diskWidthRatioFromDiskWidth(diskWidth, baseWidth, 1.0f);
    }

    private static float diskWidthRatioFromDiskWidth(float diskWidth, float baseWidth, float max) {
        float diskWidthRatio;
        float[] floatArray;
        diskWidthRatio = (baseWidth != 0.0f) ? (diskWidth / (baseWidth / 2.0f)) : 0.0f;
        floatArray = DrUtMathUtility.tempFloatArray();
        floatArray[0] = diskWidthRatio;
        if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, max, 5)) {
            DrUtLogger.error(0, null);
        }
        return floatArray[0];
    }

    private static HashMap<String, Number> variationFromStartDiskAngle(float startDiskAngle,
        float endDiskAngle,
        float baseWidth,
        float baseHeight,
        float horizontalDiskWidthRatio,
        float verticalDiskWidthRatio,
        float preservedHorizontalDiskWidth,
        float preservedVerticalDiskWidth,
        float contentScale)
    {
        // Packs handle state into a map. Entries that equal the defaults the readers return
        // (angles 0, content scale 1) are left out, as are those marked unset (negative sizes and
        // widths, ratios outside [0, 1]).
        HashMap<String, Number> map;
        map = new HashMap<String, Number>();
        if (startDiskAngle != 0.0f) {
            map.put(VARIATION_KEY_START_DISK_ANGLE, startDiskAngle);
        }
        if (endDiskAngle != 0.0f) {
            map.put(VARIATION_KEY_END_DISK_ANGLE, endDiskAngle);
        }
        if (baseWidth >= 0.0f) {
            map.put(VARIATION_KEY_BASE_WIDTH, baseWidth);
        }
        if (baseHeight >= 0.0f) {
            map.put(VARIATION_KEY_BASE_HEIGHT, baseHeight);
        }
        if (horizontalDiskWidthRatio >= 0.0f && horizontalDiskWidthRatio <= 1.0f) {
            map.put(VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO, horizontalDiskWidthRatio);
        }
        if (verticalDiskWidthRatio >= 0.0f && verticalDiskWidthRatio <= 1.0f) {
            map.put(VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO, verticalDiskWidthRatio);
        }
        if (preservedHorizontalDiskWidth >= 0.0f) {
            map.put(VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH, preservedHorizontalDiskWidth);
        }
        if (preservedVerticalDiskWidth >= 0.0f) {
            map.put(VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH, preservedVerticalDiskWidth);
        }
        if (contentScale != 1.0f) {
            map.put(VARIATION_KEY_CONTENT_SCALE, contentScale);
        }
        return map;
    }

    /**
     * For a missing key the readers return their default: 0 for angles and -1 for the base sizes.
     */
    private static float startDiskAngleFromVariation(Map<String, Number> variation) {
        Number number;
        number = variation.get(VARIATION_KEY_START_DISK_ANGLE);
        return number != null ? number.floatValue() : 0.0f;
    }

    private static float endDiskAngleFromVariation(Map<String, Number> variation) {
        Number number;
        number = variation.get(VARIATION_KEY_END_DISK_ANGLE);
        return number != null ? number.floatValue() : 0.0f;
    }

    private static float baseWidthFromVariation(Map<String, Number> variation) {
        Number number;
        number = variation.get(VARIATION_KEY_BASE_WIDTH);
        return number != null ? number.floatValue() : -1.0f;
    }

    private static float baseHeightFromVariation(Map<String, Number> variation) {
        Number number;
        number = variation.get(VARIATION_KEY_BASE_HEIGHT);
        return number != null ? number.floatValue() : -1.0f;
    }

    /**
     * A missing ratio reads as -1. A present one is clamped into [0, 1], and an error is logged if
     * adjustFloatValue reports failure.
     */
    private static float horizontalDiskWidthRatioFromVariation(Map<String, Number> variation) {
        Number number;
        float horizontalDiskWidthRatio;
        horizontalDiskWidthRatio = -1.0f;
        number = variation.get(VARIATION_KEY_HORIZONTAL_DISK_WIDTH_RATIO);
        if (number != null) {
            horizontalDiskWidthRatio = number.floatValue();
            float[] floatArray = DrUtMathUtility.tempFloatArray();
            floatArray[0] = horizontalDiskWidthRatio;
            if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
                DrUtLogger.error(0, null);
            }
            horizontalDiskWidthRatio = floatArray[0];
        }
        return horizontalDiskWidthRatio;
    }

    private static float verticalDiskWidthRatioFromVariation(Map<String, Number> variation) {
        Number number;
        float verticalDiskWidthRatio;
        verticalDiskWidthRatio = -1.0f;
        number = variation.get(VARIATION_KEY_VERTICAL_DISK_WIDTH_RATIO);
        if (number != null) {
            verticalDiskWidthRatio = number.floatValue();
            float[] floatArray = DrUtMathUtility.tempFloatArray();
            floatArray[0] = verticalDiskWidthRatio;
            if (!DrUtMathUtility.adjustFloatValue(floatArray, 0.0f, 1.0f, -1)) {
                DrUtLogger.error(0, null);
            }
            verticalDiskWidthRatio = floatArray[0];
        }
        return verticalDiskWidthRatio;
    }

    /**
     * Missing or negative preserved widths read as -1; the negative case is logged.
     */
    private static float preservedHorizontalDiskWidthFromVariation(Map<String, Number> variation) {
        Number number;
        float preservedHorizontalDiskWidth;
        preservedHorizontalDiskWidth = -1.0f;
        number = variation.get(VARIATION_KEY_PRESERVED_HORIZONTAL_DISK_WIDTH);
        if (number != null) {
            preservedHorizontalDiskWidth = number.floatValue();
            if (preservedHorizontalDiskWidth < 0.0f) {
                DrUtLogger.error(0, null);
                preservedHorizontalDiskWidth = -1.0f;
            }
        }
        return preservedHorizontalDiskWidth;
    }

    private static float preservedVerticalDiskWidthFromVariation(Map<String, Number> variation) {
        Number number;
        float preservedVerticalDiskWidth;
        preservedVerticalDiskWidth = -1.0f;
        number = variation.get(VARIATION_KEY_PRESERVED_VERTICAL_DISK_WIDTH);
        if (number != null) {
            preservedVerticalDiskWidth = number.floatValue();
            if (preservedVerticalDiskWidth < 0.0f) {
                DrUtLogger.error(0, null);
                preservedVerticalDiskWidth = -1.0f;
            }
        }
        return preservedVerticalDiskWidth;
    }

    /**
     * A missing content scale reads as 1. A stored 0 is logged and replaced by 1, because
     * checkPropertiesForVariation divides by this value.
     */
    private static float contentScaleFromVariation(Map<String, Number> variation) {
        Number number;
        float contentScale;
        contentScale = 1.0f;
        number = variation.get(VARIATION_KEY_CONTENT_SCALE);
        if (number != null) {
            contentScale = number.floatValue();
            if (contentScale == 0.0f) {
                DrUtLogger.error(0, null);
                contentScale = 1.0f;
            }
        }
        return contentScale;
    }

    /**
     * Boolean flags default to true, so only false is written and true removes the property.
     */
    private static void saveDiskAngleHandleEnablementToModel(IModel model, boolean diskAngleHandleEnablement) {
        if (model == null) {
            return;
        }
        if (!diskAngleHandleEnablement) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, false, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_DISK_ANGLE_HANDLE_ENABLEMENT, model);
        }
    }

    private static void saveDiskWidthHandleEnablementToModel(IModel model, boolean diskWidthHandleEnablement) {
        if (model == null) {
            return;
        }
        if (!diskWidthHandleEnablement) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, false, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_DISK_WIDTH_HANDLE_ENABLEMENT, model);
        }
    }

    private static void savePreserveDiskAngleToModel(IModel model, boolean preserveDiskAngle) {
        if (model == null) {
            return;
        }
        if (!preserveDiskAngle) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE, false, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVE_DISK_ANGLE, model);
        }
    }

    /**
     * A negative preserved width means not preserved and removes the property.
     */
    private static void savePreservedHorizontalDiskWidthToModel(IModel model, float preservedHorizontalDiskWidth) {
        if (model == null) {
            return;
        }
        if (preservedHorizontalDiskWidth >= 0.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, preservedHorizontalDiskWidth, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_HORIZONTAL_DISK_WIDTH, model);
        }
    }

    private static void savePreservedVerticalDiskWidthToModel(IModel model, float preservedVerticalDiskWidth) {
        if (model == null) {
            return;
        }
        if (preservedVerticalDiskWidth >= 0.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, preservedVerticalDiskWidth, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRESERVED_VERTICAL_DISK_WIDTH, model);
        }
    }

    /**
     * A zero base ratio is the default and removes the property.
     */
    private static void saveBaseHorizontalDiskWidthRatioToModel(IModel model, float baseHorizontalDiskWidthRatio) {
        if (model == null) {
            return;
        }
        if (baseHorizontalDiskWidthRatio != 0.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, baseHorizontalDiskWidthRatio, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_HORIZONTAL_DISK_WIDTH_RATIO, model);
        }
    }

    private static void saveBaseVerticalDiskWidthRatioToModel(IModel model, float baseVerticalDiskWidthRatio) {
        if (model == null) {
            return;
        }
        if (baseVerticalDiskWidthRatio != 0.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, baseVerticalDiskWidthRatio, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_BASE_VERTICAL_DISK_WIDTH_RATIO, model);
        }
    }

    private static void saveRestrainAngleHandleMovementToModel(IModel model, boolean restrainAngleHandleMovement) {
        if (model == null) {
            return;
        }
        if (!restrainAngleHandleMovement) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, false, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RESTRAIN_ANGLE_HANDLE_MOVEMENT, model);
        }
    }

    /**
     * Inverse of diskWidthRatioFromDiskWidth without clamping; e.g. ratio 0.5 on 200 gives 50.
     */
    private static float diskWidthFromDiskWidthRatio(float diskWidthRatio, float baseWidth) {
        return diskWidthRatio * baseWidth / 2.0f;
    }

    // ******** Structure ********
    private static enum DrDiskShapeHandleType
    {
        /**
         * NONE marks indices that no enabled handle occupies.
         */
        NONE,
        START_DISK_ANGLE,
        END_DISK_ANGLE,
        DISK_WIDTH
    }

    // ******** Structure ********
    private static class Range
    {
        /**
         * Mutable out-parameter holding a start and an end angle in degrees.
         */
        float start;
        float end;
        Range() {}
        Range(float start1, float end1) {
            start = start1;
            end = end1;
        }
    }

    // ******** Structure ********
    private static class Extent
    {
        /**
         * Mutable out-parameter holding horizontal and vertical values; both check methods fill it
         * with absolute widths.
         */
        float horizontal;
        float vertical;
    }
}
