/*
 * Holds the parameters of one edit (translate, resize, scale, rotate, or moving a rubber-band
 * extra handle) and the Android Matrix that performs it about a fixed point. Each public
 * set...Context call first resets every field, then a private init method records the edit type
 * and values and builds the transform, leaving it identity when the edit changes nothing.
 * Afterwards, updateVariationForRect... takes a rect and its angle and works out how that rect's
 * position, size and mirroring change under the current edit. The results stay in the rect...
 * fields until clearVariation or the next set call. A context must be set before variations are
 * computed, because that step branches on m_editType and m_transform.
 */
package com.zenvitec.un.draw2.module.element;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.overlay.rubberband.DrOvRubberBandHandle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public class DrEditContext
{
    private DrEditType m_editType;

    private float m_translateX;
    private float m_translateY;

    private float m_resizeX;
    private float m_resizeY;

    private float m_scale;

    private float m_angleInDegrees;
    private float m_angleInRadians;

    // [NB] Pivot point: fixed point.
    private float m_fixedPointX;
    private float m_fixedPointY;
    /**
     * PointF copy of m_fixedPointX/Y; the two forms are always written together, and after reset
     * both hold Float.MAX_VALUE to mean "no pivot".
     */
    private final PointF m_fixedPoint = new PointF();

    /**
     * Only a scale edit changes this, to the absolute scale factor: a mirrored scale of -2 gives
     * 2. Otherwise it stays 1.
     */
    private float m_contentScale;
    /**
     * Identity after reset and whenever the edit is a no-op; updateVariationForRectInDegrees
     * relies on isIdentity to skip all variation work.
     */
    private final Matrix m_transform = new Matrix();

    // [NB] For the extra handle of rubber band.
    private DrOvRubberBandHandle m_extraHandle;
    /**
     * Float.MAX_VALUE in both coordinates unless the current edit is EDIT_EXTRA_HANDLE.
     */
    private final PointF m_extraHandleCenterPoint = new PointF();

    /**
     * Copy of the rect last passed to updateVariationForRect...; set to CGRectNull by
     * clearVariation.
     */
    private final RectEx m_rect = new RectEx();
    private float m_rectTranslateX;
    private float m_rectTranslateY;
    /**
     * Read only by the resize variation, to decide whether the rect's axes are swapped relative to
     * the screen.
     */
    private float m_rectAngleInDegrees;
    private float m_rectAngleInRadians;
    private float m_rectScaleWidth;
    private float m_rectScaleHeight;
    /**
     * Whether the edit mirrors the rect along its X or Y axis; set only by the resize and scale
     * variations.
     */
    private boolean m_rectIsReversingX;
    private boolean m_rectIsReversingY;

    public DrEditContext()
    {
    }

    /**
     * Every setter resets first, so values from an earlier edit never carry over: for example, a
     * resize set after a rotate has angle 0 and a fresh fixed point.
     */
    public void setTranslateContext(final float translateX, final float translateY)
    {
        this.reset();
        this.initTranslateContext(translateX, translateY);
    }

    public void setResizeContext(final float resizeX, final float resizeY, final PointF fixedPoint)
    {
        this.reset();
        this.initResizeContext(resizeX, resizeY, fixedPoint);
    }

    public void setScaleContext(final float scale, final PointF fixedPoint)
    {
        this.reset();
        this.initScaleContext(scale, fixedPoint);
    }

    public void setRotateContextWithAngleInDegrees(final float angleInDegrees, final PointF fixedPoint)
    {
        this.reset();
        this.initRotateContextWithAngleInDegrees(angleInDegrees, fixedPoint);
    }

    public void setRotateContextWithAngleInRadians(final float angleInRadians, final PointF fixedPoint)
    {
        this.reset();
        this.initRotateContextWithAngleInRadians(angleInRadians, fixedPoint);
    }

    public void setEditExtraHandleContext(final PointF centerPoint, final DrOvRubberBandHandle extraHandle)
    {
        this.reset();
        this.initEditExtraHandleContext(centerPoint, extraHandle);
    }

    public DrEditType editType() { return m_editType; }

    public float translateX() { return m_translateX; }
    public float translateY() { return m_translateY; }

    public float resizeX() { return m_resizeX; }
    public float resizeY() { return m_resizeY; }

    public float scale() { return m_scale; }

    public float angleInDegrees() { return m_angleInDegrees; }
    public float angleInRadians() { return m_angleInRadians; }

    /**
     * Returns the internal PointF itself, so changes made by the caller alter this context;
     * transform() and rect() below behave the same way.
     */
    public PointF fixedPoint() { return m_fixedPoint; }
    public float   fixedPointX() { return m_fixedPointX; }
    public float   fixedPointY() { return m_fixedPointY; }

    public float contentScale() { return m_contentScale; }

    public Matrix transform() { return m_transform; }

    public DrOvRubberBandHandle extraHandle() { return m_extraHandle; }
    public PointF extraHandleCenterPoint() { return m_extraHandleCenterPoint; }

    public RectEx rect() { return m_rect; }
    public float rectTranslateX() { return m_rectTranslateX; }
    public float rectTranslateY() { return m_rectTranslateY; }
    public float rectScaleWidth() { return m_rectScaleWidth; }
    public float rectScaleHeight() { return m_rectScaleHeight; }
    public boolean rectIsReversingX() { return m_rectIsReversingX; }
    public boolean rectIsReversingY() { return m_rectIsReversingY; }

    /**
     * A null rect is logged and ignored, leaving the previous variation untouched. Otherwise the
     * variation fields are first reset to neutral values (no offset, scale 1, not reversed), so
     * any case that returns early reports "no change".
     */
    public void updateVariationForRectInDegrees(final RectEx rect, final float angleInDegrees)
    {
        if (IOSUtil.CGRectIsNull(rect)) {
            DrUtLogger.error(0, null);
            return;
        }

        m_rect.set(rect);

        m_rectTranslateX = 0;
        m_rectTranslateY = 0;

        m_rectScaleWidth = 1.0f;
        m_rectScaleHeight = 1.0f;

        m_rectAngleInDegrees = angleInDegrees;
        m_rectAngleInRadians = DrUtMathUtility.radianFromDegree(angleInDegrees);

        m_rectIsReversingX = false;
        m_rectIsReversingY = false;

        // Extra-handle edits, no-op edits and NONE all keep the neutral variation set above.
        if ((m_editType == DrEditType.EDIT_EXTRA_HANDLE) || m_transform.isIdentity()) return; // Early return.

        switch (m_editType) {
        case TRANSLATE:
            this.updateVariationByTranslate();
            break;
        case RESIZE:
            this.updateVariationByResize();
            break;
        case SCALE:
            this.updateVariationByScale();
            break;
        case ROTATE:
            this.updateVariationByRotate();
            break;
        default:
            break;
        }
    }

    /**
     * Converts to degrees and delegates, so both entry points share one code path.
     */
    public void updateVariationForRectInRadians(final RectEx rect, final float angleInRadians)
    {
        this.updateVariationForRectInDegrees(rect, DrUtMathUtility.degreeFromRadian(angleInRadians));
    }

    public void clearVariation()
    {
        m_rect.set(IOSUtil.CGRectNull);

        m_rectTranslateX = 0;
        m_rectTranslateY = 0;

        m_rectScaleWidth = 1.0f;
        m_rectScaleHeight = 1.0f;

        m_rectAngleInDegrees = 0;
        m_rectAngleInRadians = 0;

        m_rectIsReversingX = false;
        m_rectIsReversingY = false;
    }

    /**
     * Only resize and scale can mirror, and only with a negative factor. A rejected zero factor
     * leaves the stored factors at 1, so it reports false.
     */
    public boolean isReverse()
    {
        boolean ret = false;

        switch (m_editType) {
        case RESIZE:
            if ((m_resizeX < 0.0f) || (m_resizeY < 0.0f)) {
                ret = true;
            }
            break;
        case SCALE:
            if (m_scale < 0.0f) {
                ret = true;
            }
            break;
        default:
            break;
        }

        return ret;
    }

    private void reset()
    {
        m_editType    = DrEditType.NONE;

        m_translateX  = 0;
        m_translateY  = 0;

        m_resizeX     = 1.0f;
        m_resizeY     = 1.0f;

        m_scale       = 1.0f;

        m_angleInDegrees = 0;
        m_angleInRadians = 0;

        // Float.MAX_VALUE is the "unset" marker for the pivot and extra-handle center.
        m_fixedPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);
        m_fixedPointX = Float.MAX_VALUE;
        m_fixedPointY = Float.MAX_VALUE;

        m_contentScale = 1.0f;

        m_transform.reset();

        m_extraHandle = null;
        m_extraHandleCenterPoint.set(Float.MAX_VALUE, Float.MAX_VALUE);

        this.clearVariation();
    }

    private void initTranslateContext(final float translateX, final float translateY)
    {
        m_editType    = DrEditType.TRANSLATE;

        m_translateX  = translateX;
        m_translateY  = translateY;

        // A zero offset leaves the transform at identity, so later variation updates are skipped.
        if ((translateX != 0) || (translateY != 0)) {
            m_transform.setTranslate(translateX, translateY);
        }
    }

    private void initResizeContext(final float resizeX, final float resizeY, final PointF fixedPoint)
    {
        m_editType    = DrEditType.RESIZE;

        // A zero factor would collapse the shape. The call is logged, and the type stays RESIZE
        // with the pivot unset and the transform identity.
        if ((resizeX == 0) || (resizeY == 0)) {
            DrUtLogger.error(0, null);
            return;
        }

        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // Resizing by (1,1) records the pivot but keeps the factors at 1 and the transform
        // identity.
        if ((resizeX == 1.0f) && (resizeY == 1.0f)) return; // Early return.

        m_resizeX = resizeX;
        m_resizeY = resizeY;

        // Scaling about the pivot keeps that point in place while everything else stretches away
        // from it.
        m_transform.setScale(resizeX, resizeY, m_fixedPointX, m_fixedPointY);
    }

    private void initScaleContext(final float scale, final PointF fixedPoint)
    {
        m_editType    = DrEditType.SCALE;

        if (scale == 0) {
            DrUtLogger.error(0, null);
            return;
        }

        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // Scale 1 leaves m_scale, m_contentScale and the transform at their reset values.
        if (scale == 1.0f) return; // Early return.

        m_scale = scale;

        m_contentScale = Math.abs(scale);

        m_transform.setScale(m_scale, m_scale, m_fixedPointX, m_fixedPointY);
    }

    private void initRotateContextWithAngleInDegrees(final float angleInDegrees, final PointF fixedPoint)
    {
        m_editType = DrEditType.ROTATE;

        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        m_angleInDegrees = DrUtMathUtility.adjustDegree(angleInDegrees);

        // When the adjusted angle is 0, radians stay 0 and the transform stays identity.
        if (m_angleInDegrees == 0) return; // Early return.

        m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);

        m_transform.setRotate(m_angleInDegrees, m_fixedPointX, m_fixedPointY);
    }

    private void initRotateContextWithAngleInRadians(final float angleInRadians, final PointF fixedPoint)
    {
        m_editType = DrEditType.ROTATE;

        m_fixedPoint.set(fixedPoint);
        m_fixedPointX = fixedPoint.x;
        m_fixedPointY = fixedPoint.y;

        // Unlike the degree variant, this one does not call adjustDegree. Radians are then
        // recomputed from the stored degrees so the two fields agree.
        m_angleInDegrees = DrUtMathUtility.degreeFromRadian(angleInRadians);

        if (m_angleInDegrees == 0) return; // Early return.

        m_angleInRadians = DrUtMathUtility.radianFromDegree(m_angleInDegrees);

        m_transform.setRotate(m_angleInDegrees, m_fixedPointX, m_fixedPointY);
    }

    private void initEditExtraHandleContext(final PointF centerPoint, final DrOvRubberBandHandle extraHandle)
    {
        m_editType = DrEditType.EDIT_EXTRA_HANDLE;

        m_extraHandle = extraHandle;

        // No transform is built for extra-handle edits, so m_transform stays identity.
        m_extraHandleCenterPoint.set(centerPoint);
    }

    private void updateVariationByTranslate()
    {
        // A translation moves the rect by exactly the edit offset, with no change in size.
        m_rectTranslateX = m_translateX;
        m_rectTranslateY = m_translateY;
    }

    private void updateVariationByResize()
    {
        if ((m_resizeX == 1.0f) && (m_resizeY == 1.0f)) return; // Early return.

        final float midX = IOSUtil.CGRectGetMidX(m_rect);
        final float midY = IOSUtil.CGRectGetMidY(m_rect);

        // Scaling about the fixed point moves the rect's center to fixed + (mid - fixed) * s, so
        // it shifts by (mid - fixed) * (s - 1). The rect is scaled about its own center, then
        // offset by this amount.
        final float tx = (midX - m_fixedPointX) * (m_resizeX - 1.0f);
        final float ty = (midY - m_fixedPointY) * (m_resizeY - 1.0f);

        final Matrix m31;
        final Matrix m32;
        final Matrix m33;

        m31 = new Matrix();
        m31.setTranslate(midX, midY);

        // When the rect's angle falls in the axis-switching zone, the X and Y factors are applied
        // crosswise, and the reversal flags follow the swapped factors.
        if (DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(m_rectAngleInDegrees)) {
            m32 = new Matrix();
            m32.setScale(m_resizeY, m_resizeX);
            m_rectIsReversingX = (m_resizeY < 0.0f)? true: false;
            m_rectIsReversingY = (m_resizeX < 0.0f)? true: false;
        } else {
            m32 = new Matrix();
            m32.setScale(m_resizeX, m_resizeY);
            m_rectIsReversingX = (m_resizeX < 0.0f)? true: false;
            m_rectIsReversingY = (m_resizeY < 0.0f)? true: false;
        }

        m33 = new Matrix();
        m33.setTranslate(-midX, -midY);

        // Scale about the rect's center: translate(mid) * scale * translate(-mid).
        m31.preConcat(m32);
        m31.preConcat(m33);

        // Example: rect (0,0,10,10), pivot (0,0), resize (2,1). The center is (5,5), tx = 5 and ty
        // = 0. Scaling about the center spans x from -5 to 15; the offset shifts it to 0..20. That
        // gives translateX 0 and scaleWidth 2, matching a scale about the pivot.
        final RectEx r = IOSUtil.CGRectApplyAffineTransform(m_rect, m31);

        r.offset(tx, ty);

        // Translation is the change of origin and scale is the ratio of sizes. A zero-width or
        // zero-height rect makes the float division give Infinity or NaN instead of throwing.
        m_rectTranslateX = r.x - m_rect.x;
        m_rectTranslateY = r.y - m_rect.y;

        m_rectScaleWidth  = r.width  / m_rect.width;
        m_rectScaleHeight = r.height / m_rect.height;
    }

    private void updateVariationByScale()
    {
        // Same method as resize, with one factor on both axes. Example: rect (0,0,10,10), pivot
        // (0,0), scale 2 gives center (5,5), tx = ty = 5, and a result of (0,0,20,20), so
        // translation is 0 and scale is 2.
        if (m_scale == 1.0f) return; // Early return.

        final float midX = IOSUtil.CGRectGetMidX(m_rect);
        final float midY = IOSUtil.CGRectGetMidY(m_rect);

        final float tx = (midX - m_fixedPointX) * (m_scale - 1.0f);
        final float ty = (midY - m_fixedPointY) * (m_scale - 1.0f);

        final Matrix m = new Matrix();
        m.setScale(m_scale, m_scale, midX, midY);

        final RectEx r = IOSUtil.CGRectApplyAffineTransform(m_rect, m);

        r.offset(tx, ty);

        m_rectTranslateX = r.x - m_rect.x;
        m_rectTranslateY = r.y - m_rect.y;

        m_rectScaleWidth  = r.width  / m_rect.width;
        m_rectScaleHeight = r.height / m_rect.height;

        // A negative uniform scale mirrors both axes together.
        m_rectIsReversingX = (m_scale < 0.0f)? true: false;
        m_rectIsReversingY = (m_scale < 0.0f)? true: false;
    }

    private void updateVariationByRotate()
    {
        // Rotation changes only position: the rect's center is mapped through the full rotation
        // and its shift is the translation, while size stays at scale 1. Example: center (10,0),
        // pivot (0,0), 90 degrees maps to (0,10), giving (-10, 10).
        if (m_angleInDegrees == 0) return; // Early return.

        final PointF c  = DrUtMathUtility.centerOfRect(m_rect);
        final PointF c1 = IOSUtil.CGPointApplyAffineTransform(c, m_transform);

        m_rectTranslateX = c1.x - c.x;
        m_rectTranslateY = c1.y - c.y;
    }
}
