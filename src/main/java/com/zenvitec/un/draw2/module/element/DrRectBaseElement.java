package com.zenvitec.un.draw2.module.element;

import android.graphics.PointF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public class DrRectBaseElement extends DrElement {

    /**
     * Id of the highlight frame object on the layer. -1 means none: it is set so by init and by a
     * REMOVE, and deactivate_ acts only when it is 0 or more.
     */
    private int m_highlightId;
    /**
     * Uid of the overlay the frame was last drawn on. 0 after a REMOVE; deactivate_ needs it
     * non-zero to ask the selection manager to remove the frame.
     */
    private int m_highlightOverlayId;
    /**
     * Angle captured at the last ADD or REPAINT highlight. EDIT frames add the edit's angle to it
     * without storing the sum, so repeated EDIT frames do not compound.
     */
    private float m_highlightAngleInRadians;

    /**
     * Model keys for the rectangle. A key that is absent reads back as 0, because saveRectToModel
     * removes zero fields instead of writing them.
     */
    private static final String MODEL_PROPERTY_RECT_X = "X";
    private static final String MODEL_PROPERTY_RECT_Y = "Y";
    private static final String MODEL_PROPERTY_RECT_WIDTH = "W";
    private static final String MODEL_PROPERTY_RECT_HEIGHT = "H";

    /**
     * Keys for the running translate and scale totals. They are only read and written when
     * context().editWithVariationAlways() is true.
     */
    private static final String MODEL_PROPERTY_TRANSLATE_X = "TX";
    private static final String MODEL_PROPERTY_TRANSLATE_Y = "TY";
    private static final String MODEL_PROPERTY_SCALE_WIDTH = "SW";
    private static final String MODEL_PROPERTY_SCALE_HEIGHT = "SH";

    /**
     * Keys written by preEditWithContext and read by initWithEditContext_, which resets them to
     * their defaults (so removes them) once they have been applied.
     */
    private static final String MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X = "PX";
    private static final String MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y = "PY";
    private static final String MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH = "PW";
    private static final String MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT = "PH";

    /**
     * Flip flag keys. Only true values are stored; false removes the key.
     */
    private static final String MODEL_PROPERTY_IS_REVERSING_X = "RX?";
    private static final String MODEL_PROPERTY_IS_REVERSING_Y = "RY?";
    private static final String MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X = "PRX?";
    private static final String MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y = "PRY?";

    /**
     * The rectangle before rotation and flips. updateRect keeps it in step with the model and
     * recomputes bounds from it.
     */
    private final RectEx m_rect = new RectEx();
    /**
     * Running totals: translation adds up and scale multiplies across edits, and they are only
     * changed when editWithVariationAlways is set.
     */
    private float m_translateX;
    private float m_translateY;
    private float m_scaleWidth;
    private float m_scaleHeight;
    /**
     * Flip flags toggled by applyReverse; updateBounds swaps corner points according to them.
     */
    private boolean m_isReversingX;
    private boolean m_isReversingY;

    /**
     * Minimum scale per screen axis. updateMinScale fills these from the width and height hooks,
     * exchanged when the angle falls in the axis switching zone.
     */
    private float m_minScaleX;
    private float m_minScaleY;

    /**
     * Corner points recomputed in place by updateBounds. The getters hand out these same
     * instances, so a caller's reference reflects later updates.
     */
    private final PointF m_leftTop = new PointF();
    private final PointF m_rightTop = new PointF();
    private final PointF m_leftBottom = new PointF();
    private final PointF m_rightBottom = new PointF();
    /**
     * Bounding box of the rotated corners, or a copy of m_rect when the angle is zero; returned by
     * bounds_().
     */
    private final RectEx m_bounds = new RectEx();

    /**
     * Rectangle last drawn for the highlight at ADD or REPAINT; EDIT frames start from it rather
     * than from m_rect.
     */
    private final RectEx m_highlightRect = new RectEx();

    /*************************************************
     * Public
     *************************************************/

    /**
     * The corresponding rectangle that represents the parameter of the element which is not
     * rotated and reversed.
     * 
     * @return The rectangle.
     */
    public RectEx rect() {
        // A destroyed element logs and returns null, so callers must check before use. Otherwise
        // the live field instance is returned, and editing it directly skips saving to the model
        // and updating the bounds.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return null;
        }

        return m_rect;
    }

    /**
     * Updates the element by associating a new rectangle.
     * 
     * @param rect
     *            The new rectangle.
     */
    public void setRect(RectEx rect) {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return;
        }

        // Three rejections in order: a null rectangle per IOSUtil.CGRectIsNull, then a zero width
        // or height (it would later be a zero divisor when scale ratios are formed), and then an
        // equal rectangle, which needs no work.
        if (IOSUtil.CGRectIsNull(rect)) {
            DrUtLogger.error(1, null);
            return;
        }

        if (rect.width == 0f || rect.height == 0f) {
            DrUtLogger.error(2, null);
            return;
        }

        if (IOSUtil.CGRectEqualToRect(rect, m_rect)) {
            return;
        }

        // Apply transform to raw parameters
        float translateX = rect.x - m_rect.x;
        float translateY = rect.y - m_rect.y;
        // The new rectangle becomes a relative change. For example, current (10,20,100,50) and new
        // (30,20,200,50) give translate (20,0) and scale (2,1); a zero current side falls back to
        // scale 1.
        float scaleWidth = (m_rect.width != 0f ? rect.width / m_rect.width : 1f);
        float scaleHeight = (m_rect.height != 0f ? rect.height / m_rect.height : 1f);
        // No flips, no angle change and content scale 1, so only translation and scaling act, and
        // the running totals also pick up this change.
        applyVariationWithTranslate(translateX, translateY, scaleWidth, scaleHeight,
                false/* isReversingX */, false/* isReversingY */, 0f/* degree */, 1f/* scale */);
    }

    /**
     * The corresponding X-axis coordinate of the element's rectangle.
     * 
     * @return The X value.
     */
    public float rectX() {
        // Float.MAX_VALUE is the destroyed-element result for both coordinates, unlike the sizes,
        // which return 0.
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        return m_rect.x;
    }

    /**
     * The corresponding Y-axis coordinate of the element's rectangle.
     * 
     * @return The Y value.
     */
    public float rectY() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return Float.MAX_VALUE;
        }

        return m_rect.y;
    }

    /**
     * The corresponding width of the element's rectangle.
     * 
     * @return The rectangle's width.
     */
    public float rectWidth() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0f;
        }

        return m_rect.width;
    }

    /**
     * The corresponding height of the element's rectangle.
     * 
     * @return The rectangle's height.
     */
    public float rectHeight() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0f;
        }

        return m_rect.height;
    }

    /**
     * The running translate total; 0 when destroyed, and it stays 0 if editWithVariationAlways was
     * never set.
     */
    public float translateX() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0f;
        }

        return m_translateX;
    }

    public float translateY() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 0f;
        }

        return m_translateY;
    }

    /**
     * The running scale total; 1 when destroyed or when totals are not kept.
     */
    public float scaleWidth() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 1f;
        }

        return m_scaleWidth;
    }

    public float scaleHeight() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return 1f;
        }

        return m_scaleHeight;
    }

    /**
     * Returns false for a destroyed element, the same as when no flip has been applied.
     */
    public boolean isReversingX() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }

        return m_isReversingX;
    }

    public boolean isReversingY() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return false;
        }

        return m_isReversingY;
    }

    /**
     * Destroyed elements get a fresh point at Float.MAX_VALUE; otherwise the shared corner that
     * updateBounds keeps current.
     */
    public PointF leftTop() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        return m_leftTop;
    }

    public PointF rightTop() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        return m_rightTop;
    }

    public PointF leftBottom() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        return m_leftBottom;
    }

    public PointF rightBottom() {
        if (isDestroyed()) {
            DrUtLogger.error(0, null);
            return new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
        }

        return m_rightBottom;
    }

    /**
     * Steps run in a fixed order: add the angle, multiply the content scale, toggle the flips,
     * then translate and scale. The flips must be set before applyTranslate, because updateRect
     * recomputes the corners from the flags.
     */
    public void applyVariationWithTranslate(float translateX, float translateY, float scaleWidth,
            float scaleHeight, boolean isReversingX, boolean isReversingY, float degree,
            float contentScale) {
        // contentScale multiplies the current value, so zero or a negative value is rejected
        // before any state changes.
        if (contentScale <= 0f) {
            DrUtLogger.error(0, null);
            return;
        }

        if (degree != 0f) {
            updateAngleInDegrees(angleInDegrees() + degree);
        }
        if (contentScale != 1f) {
            updateContentScale(contentScale() * contentScale);
        }

        applyReverse(isReversingX, isReversingY);

        // Example: translate (0,0) with scale (1,1) and degree 30 skips applyTranslate and only
        // recomputes the bounds, since the corners depend on the angle even when the rectangle is
        // unchanged.
        if (translateX != 0f || translateY != 0f || scaleWidth != 1f || scaleHeight != 1f) {
            applyTranslate(translateX, translateY, scaleWidth, scaleHeight);
        } else if (degree != 0f) {
            updateBounds();
        }

        // Subclass hook. In this class it returns false, so covers and repaint are left to
        // subclasses that return true.
        if (!applyVariationWithTranslate_(translateX, translateY, scaleWidth, scaleHeight,
                isReversingX, isReversingY, degree, contentScale)) {
            return;
        }

        // An inactive element keeps its new geometry but does not update its covers or repaint.
        if (!isActive()) {
            return;
        }

        updateCovers();
        repaint_();
    }

    /**
     * Resets only the running totals; the rectangle and flips stay as they are. Both update calls
     * return early when editWithVariationAlways is false, so nothing happens then.
     */
    public void clearVariation() {
        updateTranslate(0f, 0f);
        updateScale(1f, 1f);
    }

    /**
     * Hook run after the base class has applied a variation; returning true lets
     * applyVariationWithTranslate go on to covers and repaint.
     */
    protected boolean applyVariationWithTranslate_(float translateX, float translateY,
            float scaleWidth, float scaleHeight, boolean isReversingX, boolean isReversingY,
            float degree, float contentScale) {
        return false;
    }

    /**
     * Returns a new rectangle and leaves startRect unchanged. Only an EDIT process with one of the
     * four geometric edit types adjusts it; other cases return an unchanged copy, and a missing
     * edit context returns a fresh RectEx after logging.
     */
    protected RectEx highlightRectWithContext_(DrHighlightContext highlightContext, RectEx startRect,
            float startAngleInRadians) {
        RectEx rect = new RectEx(startRect);

        switch (highlightContext.process()) {
        case EDIT: {
            DrEditContext editContext = highlightContext.editContext();
            if (editContext == null) {
                DrUtLogger.error(0, null);
                return new RectEx();
            }

            switch (editContext.editType()) {
            case TRANSLATE:
            case RESIZE:
            case SCALE:
            case ROTATE: {
                // The variation has to be computed for this rectangle and angle before the rect
                // values below are read. Example: start (0,0,10,10) with translate (5,0) and scale
                // (2,1) gives (5,0,20,10).
                editContext.updateVariationForRectInRadians(startRect, startAngleInRadians);

                rect.x += editContext.rectTranslateX();
                rect.y += editContext.rectTranslateY();
                rect.width *= editContext.rectScaleWidth();
                rect.height *= editContext.rectScaleHeight();
            }
                break;

            case EDIT_EXTRA_HANDLE:
                break;

            default:
                break;
            }
        }
            break;

        default:
            break;
        }

        return rect;
    }

    /**
     * Writes to the model only on a real change. Bounds and minimum scale are recomputed in every
     * case, because the angle or flips may have changed even when the rectangle has not.
     */
    protected void updateRect(RectEx rect) {
        if (IOSUtil.CGRectIsNull(rect)) {
            DrUtLogger.error(0, null);
            return;
        }

        if (!IOSUtil.CGRectEqualToRect(m_rect, rect)) {
            m_rect.set(rect);

            if (model() != null) {
                saveRectToModel(model(), m_rect);
            }
        }

        updateBounds();
        updateMinScale();
    }

    /**
     * Sets absolute totals, unlike applyTranslate, which accumulates them. Does nothing unless
     * editWithVariationAlways is set.
     */
    protected void updateTranslate(float translateX, float translateY) {
        if (!context().editWithVariationAlways()) {
            return;
        }

        if (m_translateX != translateX || m_translateY != translateY) {
            m_translateX = translateX;
            m_translateY = translateY;

            if (model() != null) {
                saveTranslateToModel(model(), m_translateX, m_translateY);
            }
        }
    }

    protected void updateScale(float scaleWidth, float scaleHeight) {
        if (!context().editWithVariationAlways()) {
            return;
        }

        if (m_scaleWidth != scaleWidth || m_scaleHeight != scaleHeight) {
            m_scaleWidth = scaleWidth;
            m_scaleHeight = scaleHeight;

            if (model() != null) {
                saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
            }
        }
    }

    /**
     * Sets the flags outright, with no editWithVariationAlways gate. The model is written only
     * when a flag changes.
     */
    public void updateIsReversing(boolean isReversingX, boolean isReversingY) {
        if (m_isReversingX != isReversingX || m_isReversingY != isReversingY) {
            m_isReversingX = isReversingX;
            m_isReversingY = isReversingY;

            if (model() != null) {
                saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
            }
        }
    }

    /**
     * Hooks for the smallest allowed scale of width and height; 0 here means no lower limit.
     */
    protected float minScaleWidth_() {
        return 0f;
    }

    protected float minScaleHeight_() {
        return 0f;
    }

    protected void updateMinScale() {
        float minScaleWidth = minScaleWidth_();
        float minScaleHeight = minScaleHeight_();

        // In the axis switching zone the element's width lies along the screen's Y axis, so the
        // two limits are exchanged.
        if (DrUtMathUtility.checkAxisSwitchingZoneForAngleInDegrees(angleInDegrees())) {
            m_minScaleX = minScaleHeight;
            m_minScaleY = minScaleWidth;
        } else {
            m_minScaleX = minScaleWidth;
            m_minScaleY = minScaleHeight;
        }
    }

    /**
     * Computes bounds for any rectangle with the current angle and flags, using local points so
     * the shared corner fields stay as they are. At angle zero the same instance is returned, not
     * a copy.
     */
    protected RectEx boundsFromRect(RectEx rect) {
        if (angleInRadians() == 0f) {
            return rect;
        }

        PointF leftTop = new PointF();
        PointF rightTop = new PointF();
        PointF leftBottom = new PointF();
        PointF rightBottom = new PointF();
        DrUtMathUtility.checkCornerOfRectInRadians(rect, angleInRadians(), leftTop, rightTop,
                leftBottom, rightBottom);

        PointF pt;
        // Same corner swaps as updateBounds, applied to local references rather than by copying
        // point values.
        if (m_isReversingX) {
            pt = leftTop;
            leftTop = rightTop;
            rightTop = pt;
            pt = leftBottom;
            leftBottom = rightBottom;
            rightBottom = pt;
        }

        if (m_isReversingY) {
            pt = leftTop;
            leftTop = leftBottom;
            leftBottom = pt;
            pt = rightTop;
            rightTop = rightBottom;
            rightBottom = pt;
        }

        return DrUtMathUtility.boundsOfPoints(leftTop, rightTop, leftBottom, rightBottom);
    }

    /*************************************************
     * Element Override
     *************************************************/

    @Override
    protected boolean initWithEditContext_(DrEditContext editContext) {
        // Every field starts from its default, so values left from an earlier use cannot leak into
        // the loaded state.
        m_rect.set(0f, 0f, 0f, 0f);
        m_translateX = 0f;
        m_translateY = 0f;
        m_scaleWidth = 1f;
        m_scaleHeight = 1f;
        m_isReversingX = false;
        m_isReversingY = false;
        m_highlightId = -1;

        float preEditTranslateX = 0f;
        float preEditTranslateY = 0f;
        float preEditScaleWidth = 1f;
        float preEditScaleHeight = 1f;
        boolean preEditIsReversingX = false;
        boolean preEditIsReversingY = false;

        if (model() != null) {
            m_rect.set(getRectFromModel(model()));
            // Without editWithVariationAlways the totals stay at 0 and 1, whatever the model
            // holds.
            if (context().editWithVariationAlways()) {
                m_translateX = getTranslateXFromModel(model());
                m_translateY = getTranslateYFromModel(model());
                m_scaleWidth = getScaleWidthFromModel(model());
                m_scaleHeight = getScaleHeightFromModel(model());
            }
            m_isReversingX = getIsReversingXFromModel(model());
            m_isReversingY = getIsReversingYFromModel(model());

            // Pre-edit values are read only when the model is marked pre-edited; otherwise the
            // defaults above stand for "no pending change".
            if (wasPreEdited()) {
                preEditTranslateX = getPreEditTranslateXFromModel(model());
                preEditTranslateY = getPreEditTranslateYfromModel(model());
                preEditScaleWidth = getPreEditScaleWidthFromModel(model());
                preEditScaleHeight = getPreEditScaleHeightFromModel(model());
                preEditIsReversingX = getPreEditIsReversingXFromModel(model());
                preEditIsReversingY = getPreEditIsReversingYFromModel(model());

                // Reset the stored pre edit values once they have been taken over
                if (preEditTranslateX != 0f || preEditTranslateY != 0f) {
                    // The save helpers remove keys that hold defaults, so each reset clears the
                    // stored pending values. The local copies keep their values and are applied
                    // below.
                    savePreEditTranslateToModel(model(), 0d, 0d);
                }
                if (preEditScaleWidth != 1f || preEditScaleHeight != 1f) {
                    savePreEditScaleToModel(model(), 1d, 1d);
                }
                if (preEditIsReversingX || preEditIsReversingY) {
                    savePreEditIsReversingToModel(model(), false, false);
                }
            }
        }

        // A null rectangle cannot take a change, so the else branch discards all pending values.
        if (!IOSUtil.CGRectIsNull(m_rect)) {
            if (editContext != null) {
                // The pending model change is applied first, then the live edit on top of it, and
                // the sum is then expressed relative to m_rect. Example: m_rect (10,10,100,100),
                // pending translate (5,0) and scale (2,1), and an edit of translate (0,3) give
                // (15,13,200,100), so a net translate of (5,3) and scale of (2,1).
                RectEx rect = new RectEx(m_rect.x, m_rect.y, m_rect.width, m_rect.height);

                rect.x += preEditTranslateX;
                rect.y += preEditTranslateY;
                rect.width *= preEditScaleWidth;
                rect.height *= preEditScaleHeight;

                editContext.updateVariationForRectInDegrees(rect, angleInDegrees());

                rect.x += editContext.rectTranslateX();
                rect.y += editContext.rectTranslateY();
                rect.width *= editContext.rectScaleWidth();
                rect.height *= editContext.rectScaleHeight();

                preEditTranslateX = rect.x - m_rect.x;
                preEditTranslateY = rect.y - m_rect.y;

                preEditScaleWidth = m_rect.width != 0f ? rect.width / m_rect.width : 1f;
                preEditScaleHeight = (m_rect.height != 0f ? rect.height / m_rect.height : 1f);
                // Flips are toggles, so a pending flip and a flip in the edit on the same axis
                // cancel out.
                if (editContext.rectIsReversingX()) {
                    preEditIsReversingX = !preEditIsReversingX;
                }
                if (editContext.rectIsReversingY()) {
                    preEditIsReversingY = !preEditIsReversingY;
                }
            }

            // The model is written only when the net change is not the identity.
            if (preEditTranslateX != 0f || preEditTranslateY != 0f || preEditScaleWidth != 1f
                    || preEditScaleHeight != 1f) {
                m_rect.x += preEditTranslateX;
                m_rect.y += preEditTranslateY;
                m_rect.width *= preEditScaleWidth;
                m_rect.height *= preEditScaleHeight;

                if (model() != null) {
                    saveRectToModel(model(), m_rect);
                }
            }

            // The net flips are toggled into the current flags, not assigned to them.
            if (preEditIsReversingX) {
                m_isReversingX = !m_isReversingX;
            }
            if (preEditIsReversingY) {
                m_isReversingY = !m_isReversingY;
            }
            if ((preEditIsReversingX || preEditIsReversingY) && model() != null) {
                saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
            }
        } else {
            // Clearing these stops the totals and the hook below from seeing a change that was not
            // applied.
            preEditTranslateX = 0f;
            preEditTranslateY = 0f;
            preEditScaleWidth = 1f;
            preEditScaleHeight = 1f;
            preEditIsReversingX = false;
            preEditIsReversingY = false;
        }

        // The totals take in the net change the same way applyTranslate does: translation adds and
        // scale multiplies.
        if (context().editWithVariationAlways()) {
            if (preEditTranslateX != 0f || preEditTranslateY != 0f) {
                m_translateX += preEditTranslateX;
                m_translateY += preEditTranslateY;

                if (model() != null) {
                    saveTranslateToModel(model(), m_translateX, m_translateY);
                }
            }

            if (preEditScaleWidth != 1f || preEditScaleHeight != 1f) {
                m_scaleWidth *= preEditScaleWidth;
                m_scaleHeight *= preEditScaleHeight;

                if (model() != null) {
                    saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
                }
            }
        }

        // Bounds are computed once the rectangle and flips are final, before the hook runs.
        updateBounds();

        // The hook gets the pre-edit angle plus the edit context's angle, normalized by
        // adjustDegree, and the pre-edit content scale multiplied by the context's. If the hook
        // returns false, init fails.
        float angleInDegrees = preEditAngleInDegrees();
        if (!initWithTranslate_(preEditTranslateX, preEditTranslateY, preEditScaleWidth,
                preEditScaleHeight, preEditIsReversingX, preEditIsReversingY,
                editContext != null ? DrUtMathUtility.adjustDegree(angleInDegrees
                        + editContext.angleInDegrees()) : angleInDegrees, editContext != null
                        ? (preEditContentScale() * editContext.contentScale()) : preEditContentScale())) {
            DrUtLogger.error(0, null);
            return false;
        }

        // Done last so it reads the angle as it stands after the hook.
        updateMinScale();

        return true;
    }

    /**
     * Hook that receives the net change applied during init; returning false makes init fail. This
     * class accepts.
     */
    protected boolean initWithTranslate_(float preEditTranslateX, float preEditTranslateY,
            float preEditScaleWidth, float preEditScaleHeight, boolean preEditIsReversingX,
            boolean preEditIsReversingY, float preEditAngleInDegrees, float preEditContentScale) {
        return true;
    }

    @Override
    protected DrElementType type_() {
        return super.type_();
    }

    /**
     * Same constant that newEmptyRectBaseElementModelWithFamily stores in new models.
     */
    @Override
    protected DrElementBaseType baseType_() {
        return DrElementBaseType.RECT;
    }

    @Override
    protected RectEx bounds_() {
        // Returns the shared field, which updateBounds overwrites in place.
        return m_bounds;
    }

    @Override
    protected float minScale_() {
        // The larger of the two axis limits, e.g. 0.2 and 0.5 give 0.5.
        return Math.max(m_minScaleX, m_minScaleY);
    }

    @Override
    protected float minScaleX_() {
        return m_minScaleX;
    }

    @Override
    protected float minScaleY_() {
        return m_minScaleY;
    }

    @Override
    protected int coverCount_() {
        return super.coverCount_();
    }

    @Override
    protected int samplePointCount_() {
        // One sample point, which samplePointAtIndex_ returns as the left-top corner.
        return 1;
    }

    @Override
    protected RectEx coverAtIndex_(int index) {
        return super.coverAtIndex_(index);
    }

    @Override
    protected boolean repaintHighlightAlways_() {
        return super.repaintHighlightAlways_();
    }

    @Override
    protected boolean isSelectable_() {
        return super.isSelectable_();
    }

    @Override
    protected boolean isMovable_() {
        return super.isMovable_();
    }

    @Override
    protected boolean isResizable_() {
        return super.isResizable_();
    }

    @Override
    protected boolean isReversible_() {
        return super.isReversible_();
    }

    @Override
    protected boolean isRotatable_() {
        return super.isRotatable_();
    }

    @Override
    protected boolean isErasable_() {
        return super.isErasable_();
    }

    @Override
    protected boolean noResizing_() {
        return super.noResizing_();
    }

    @Override
    protected boolean noResizingX_() {
        return super.noResizingX_();
    }

    @Override
    protected boolean noResizingY_() {
        return super.noResizingY_();
    }

    @Override
    protected boolean noRotating_() {
        return super.noRotating_();
    }

    @Override
    protected boolean noFocusing_() {
        return super.noFocusing_();
    }

    /**
     * The variation is computed against the rectangle before the change. Flips are applied before
     * the translate so that updateRect's bounds use the new flags. Unknown edit types are logged,
     * and the method returns false in every case.
     */
    @Override
    protected boolean editWithContext_(DrEditContext editContext) {
        switch (editContext.editType()) {
        case TRANSLATE:
        case RESIZE:
        case SCALE:
        case ROTATE: {
            editContext.updateVariationForRectInDegrees(m_rect, angleInDegrees());

            applyReverse(editContext.rectIsReversingX(), editContext.rectIsReversingY());

            applyTranslate(editContext.rectTranslateX(), editContext.rectTranslateY(),
                    editContext.rectScaleWidth(), editContext.rectScaleHeight());
        }
            break;

        case EDIT_EXTRA_HANDLE:
            break;

        default:
            DrUtLogger.error(0, null);
            break;
        }
        return false;
    }

    /**
     * Empty in this class; applyVariationWithTranslate still calls it when a subclass hook allows
     * it.
     */
    @Override
    protected void repaint_() {

    }

    @Override
    protected void highlightWithContext_(DrHighlightContext highlightContext) {
        // Nothing is drawn without a frame style (null by default) or without a layer that has an
        // overlay.
        DrStSimplePenStyle style = highlightFrameStyle_();
        if (style == null) {
            return;
        }

        if (!(highlightContext.layer() != null && highlightContext.layer().overlay() != null)) {
            return;
        }

        RectEx highlightRect = new RectEx();
        // Angle used for drawing; during an edit the stored angle stays unchanged
        float highlightAngleInRadians;

        switch (highlightContext.process()) {
        case ADD:
        case REPAINT:
        {
            // ADD and REPAINT capture the current angle and frame rectangle; later EDIT frames are
            // built from these.
            m_highlightAngleInRadians = angleInRadians();

            m_highlightRect.set(highlightRectWithContext_(highlightContext, m_rect,
                    m_highlightAngleInRadians));
            highlightRect.set(m_highlightRect);
            highlightAngleInRadians = m_highlightAngleInRadians;
        }
            break;

        case REMOVE:
        {
            // Clears the stored state only if the layer still holds the object, then returns
            // without drawing.
            if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
                highlightContext.layer().removeObjectWithId(m_highlightId);
                m_highlightId = -1;
                m_highlightOverlayId = 0;

                m_highlightRect.set(IOSUtil.CGRectNull);
                m_highlightAngleInRadians = 0f;
            }

            return;
        }

        case EDIT:
        {
            DrEditContext editContext = highlightContext.editContext();
            if (editContext == null) {
                DrUtLogger.error(0, null);
                return;
            }

            switch (editContext.editType()) {
            case TRANSLATE:
            case RESIZE:
            case SCALE:
            case ROTATE:
            {
                // Starts from the stored frame and angle, not from m_rect, and stores nothing, so
                // each EDIT frame shows the total edit from the same base.
                highlightRect.set(highlightRectWithContext_(highlightContext, m_highlightRect,
                        m_highlightAngleInRadians));

                highlightAngleInRadians = DrUtMathUtility
                                .adjustRadian(m_highlightAngleInRadians + editContext.angleInRadians());
            }

            break;

            default:
                // Other edit types draw the frame with no rotation.
                highlightAngleInRadians = 0f;
                break;
            }
        }
            break;

        default:
            return;
        }

        // An empty frame is not drawn, and the stored id is left as it is.
        if (IOSUtil.CGRectIsEmpty(highlightRect)) {
            return;
        }

        // The existing layer object is repainted if it is still there; otherwise a new one is
        // drawn and its id kept for later repaint or removal.
        if (highlightContext.layer().checkObjectWithId(m_highlightId)) {
            highlightContext.layer().repaintRect(highlightRect, highlightAngleInRadians, style,
                    highlightFramePadding_(), m_highlightId);
        } else {
            m_highlightId = highlightContext.layer().drawRect(highlightRect,
                    highlightAngleInRadians, style, highlightFramePadding_());
        }
        // Recorded so that deactivate_ can have the frame removed from the right overlay.
        m_highlightOverlayId = highlightContext.layer().overlay().uid();
    }

    /**
     * A subclass returns a style to turn highlighting on; null turns it off.
     */
    protected DrStSimplePenStyle highlightFrameStyle_() {
        return null;
    }

    /**
     * Padding handed to the layer around the frame; 0 by default.
     */
    protected float highlightFramePadding_() {
        return 0;
    }

    @Override
    protected float distanceToPoint_(PointF point, int cover) {
        return super.distanceToPoint_(point, cover);
    }

    @Override
    protected float distanceToSegment_(PointF ptS, PointF ptE, int aCovers) {
        return super.distanceToSegment_(ptS, ptE, aCovers);
    }

    @Override
    protected PointF samplePointAtIndex_(int index) {
        // The index is ignored; there is one sample point, the left-top corner.
        return m_leftTop;
    }

    @Override
    protected void destroy_() {
        super.destroy_();
    }

    @Override
    protected void activate_() {
        super.activate_();
    }

    @Override
    protected void deactivate_() {
        // Removes the highlight through the selection manager only when both ids are set, before
        // the base deactivation runs.
        if (m_highlightId >= 0 && m_highlightOverlayId != 0) {
            if (context().selectionManager() != null) {
                context().selectionManager().removeHighlightObjectWithId(m_highlightId,
                        m_highlightOverlayId);
            }
        }

        super.deactivate_();
    }

    @Override
    protected void updateBounds() {
        // Fills the shared corner fields in place, which keeps references handed out by the
        // getters current.
        DrUtMathUtility.checkCornerOfRectInRadians(m_rect, angleInRadians(), m_leftTop, m_rightTop,
                m_leftBottom, m_rightBottom);

        // After the X swap, leftTop holds the point that rotation placed at the right, so the
        // names follow the flipped drawing; the Y swap then exchanges top and bottom.
        if (m_isReversingX) {
            swap(m_leftTop, m_rightTop);
            swap(m_leftBottom, m_rightBottom);
        }
        if (m_isReversingY) {
            swap(m_leftTop, m_leftBottom);
            swap(m_rightTop, m_rightBottom);
        }

        // At angle zero the corners form m_rect itself, so m_rect is used directly.
        RectEx bounds = (angleInRadians() != 0f ? DrUtMathUtility.boundsOfPoints(m_leftTop,
                m_rightTop, m_leftBottom, m_rightBottom) : m_rect);
        m_bounds.set(bounds);

        super.updateBounds();
    }

    /*************************************************
     * Static
     *************************************************/

    public static boolean checkRectBaseElementModel(IModel model) {
        // Requires a valid element model whose base type is RECT.
        if (!checkElementModel(model) || getBaseTypeFromModel(model) != DrElementBaseType.RECT) {
            return false;
        }

        return true;
    }

    /**
     * Missing keys read as 0, which matches saveRectToModel removing zero fields; a null model
     * gives null, not an empty rectangle.
     */
    public static RectEx getRectFromModel(IModel model) {
        if (model == null) {
            return null;
        }

        float x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_X, 0f, model);
        float y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_Y, 0f, model);
        float width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_WIDTH, 0f, model);
        float height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, 0f, model);

        return new RectEx(x, y, width, height);
    }

    /**
     * Defaults to 0 for a null model or a missing key.
     */
    public static float getTranslateXFromModel(IModel model) {
        if (model == null) {
            return 0f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_X, 0f, model);
    }

    public static float getTranslateYFromModel(IModel model) {
        if (model == null) {
            return 0f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, 0f, model);
    }

    /**
     * Defaults to 1, the identity scale, for a null model or a missing key.
     */
    public static float getScaleWidthFromModel(IModel model) {
        if (model == null) {
            return 1f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_SCALE_WIDTH, 1f, model);
    }

    public static float getScaleHeightFromModel(IModel model) {
        if (model == null) {
            return 1f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, 1f, model);
    }

    public static boolean getIsReversingXFromModel(IModel model) {
        if (model == null) {
            return false;
        }

        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSING_X, false, model);
    }

    public static boolean getIsReversingYFromModel(IModel model) {
        if (model == null) {
            return false;
        }

        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, false, model);
    }

    /**
     * Pending change written by preEditWithContext; defaults mean nothing is pending.
     */
    public static float getPreEditTranslateXFromModel(IModel model) {
        if (model == null) {
            return 0f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, 0f, model);
    }

    public static float getPreEditTranslateYfromModel(IModel model) {
        if (model == null) {
            return 0f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, 0f, model);
    }

    public static float getPreEditScaleWidthFromModel(IModel model) {
        if (model == null) {
            return 1f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, 1f, model);
    }

    public static float getPreEditScaleHeightFromModel(IModel model) {
        if (model == null) {
            return 1f;
        }

        return DrAcModel.floatPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, 1f, model);
    }

    public static boolean getPreEditIsReversingXFromModel(IModel model) {
        if (model == null) {
            return false;
        }

        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, false, model);
    }

    public static boolean getPreEditIsReversingYFromModel(IModel model) {
        if (model == null) {
            return false;
        }

        return DrAcModel.boolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, false, model);
    }

    /**
     * Writes to the model only, not to a live element. Rejects a null rectangle and a non-finite
     * one as judged by checkFiniteRect.
     */
    public static void setRectToModel(IModel model, RectEx rect) {
        if (model == null) {
            return;
        }

        if (IOSUtil.CGRectIsNull(rect)) {
            DrUtLogger.error(0, null);
            return;
        }

        if (!DrUtMathUtility.checkFiniteRect(rect)) {
            DrUtLogger.error(1, null);
            return;
        }

        saveRectToModel(model, rect);
    }

    /**
     * Creates a base element model and stores RECT under key "B"; if creation fails, logs and
     * returns null.
     */
    public static IModel newEmptyRectBaseElementModelWithFamily(IModel family) {
        IModel result = newEmptyElementModelWithFamily(family);
        if (result != null) {
            DrAcModel.setIntPropertyForName("B", DrElementBaseType.RECT,
                    result);
        } else {
            DrUtLogger.error(0, null);
        }

        return result;
    }

    public static void preEditWithContext(DrEditContext editContext, IModel model) {
        if (!checkRectBaseElementModel(model)) {
            DrUtLogger.error(0, null);
            return;
        }

        if (editContext == null) {
            DrUtLogger.error(1, null);
            return;
        }

        // An identity transform changes nothing, so the model is left untouched and not marked
        // pre-edited.
        if (IOSUtil.CGAffineTransformIsIdentity(editContext.transform())) {
            return;
        }

        // Each edit type requires its permission flag in the model; a reversing resize or scale
        // also requires the reversible flag. Other types are logged and ignored.
        switch (editContext.editType()) {
        case TRANSLATE: {
            if (!getIsMovableFromModel(model)) {
                return;
            }
        }
            break;

        case RESIZE:
        case SCALE: {
            if (!getIsResizableFromModel(model)) {
                return;
            }

            if (!getIsReversibleFromModel(model)) {
                if (editContext.isReverse()) {
                    return;
                }
            }
        }
            break;

        case ROTATE: {
            if (!getIsRotatableFromModel(model)) {
                return;
            }
        }
            break;

        default:
            DrUtLogger.error(2, null);
            return;
        }

        // Get the initial original values
        RectEx rect = getRectFromModel(model);
        float x = rect.x;
        float y = rect.y;
        float width = rect.width;
        float height = rect.height;

        // Calculate the transforms by combining the existing ones with the newly proposed ones
        float preEditTranslateX = getPreEditTranslateXFromModel(model);
        float preEditTranslateY = getPreEditTranslateYfromModel(model);
        float preEditScaleWidth = getPreEditScaleWidthFromModel(model);
        float preEditScaleHeight = getPreEditScaleHeightFromModel(model);
        boolean preEditIsReversingX = getPreEditIsReversingXFromModel(model);
        boolean preEditIsReversingY = getPreEditIsReversingYFromModel(model);

        // Working copy; x, y, width and height keep the stored rectangle so the result can be made
        // relative to it.
        rect = new RectEx(x, y, width, height);

        // Apply the existing transforms first
        rect.x += preEditTranslateX;
        rect.y += preEditTranslateY;
        rect.width *= preEditScaleWidth;
        rect.height *= preEditScaleHeight;

        // Apply the incoming transforms next
        float angleInDegrees = checkAngleInDegreesFromModel(model, 0f);
        // The model angle, defaulting to 0, is passed so the variation fits the already changed
        // rectangle.
        editContext.updateVariationForRectInDegrees(rect, angleInDegrees);

        rect.x += editContext.rectTranslateX();
        rect.y += editContext.rectTranslateY();
        rect.width *= editContext.rectScaleWidth();
        rect.height *= editContext.rectScaleHeight();

        // Calculate the relative new translate + scale
        // These will be the pre edit values
        preEditTranslateX = rect.x - x;
        preEditTranslateY = rect.y - y;
        // Pending values accumulate across calls, always relative to the stored rectangle.
        // Example: width 100 with a pending scale of 2 becomes 200, and an edit scale of 1.5 makes
        // 300, so the new pending scale is 3.
        preEditScaleWidth = (width != 0f ? rect.width / width : 1f);
        preEditScaleHeight = (height != 0f ? rect.height / height : 1f);

        // Now save the pre edit values
        savePreEditTranslateToModel(model, preEditTranslateX, preEditTranslateY);
        // Saving the identity removes the keys rather than storing 0 and 1.
        savePreEditScaleToModel(model, preEditScaleWidth, preEditScaleHeight);

        // Handle reversals
        if (editContext.rectIsReversingX()) {
            preEditIsReversingX = !preEditIsReversingX;
        }
        if (editContext.rectIsReversingY()) {
            preEditIsReversingY = !preEditIsReversingY;
        }
        // Pending flips are written only when this edit flips an axis; toggling twice cancels.
        if (editContext.rectIsReversingX() || editContext.rectIsReversingY()) {
            savePreEditIsReversingToModel(model, preEditIsReversingX, preEditIsReversingY);
        }

        // Handle angle
        if (editContext.angleInDegrees() != 0f) {
            // Angle and content scale pending changes are stored only when they differ from
            // identity.
            applyPreEditAngleInDegreesToModel(model, editContext.angleInDegrees());
        }

        // Handle scale
        if (editContext.contentScale() != 1f) {
            applyPreEditContentScaleToModel(model, editContext.contentScale());
        }

        // Mark as having a pre edit request
        applyWasPreEditedToModel(model, true);
    }

    /**
     * Builds the new rectangle from the current one, e.g. (10,10,100,50) with translate (5,-5) and
     * scale (2,1) gives (15,5,200,50). It then updates the totals, adding translation and
     * multiplying scale, so scales of 2 and then 1.5 give a total of 3.
     */
    private void applyTranslate(float translateX, float translateY, float scaleWidth,
            float scaleHeight) {
        RectEx rect = new RectEx(m_rect.x + translateX, m_rect.y + translateY, m_rect.width
                * scaleWidth, m_rect.height * scaleHeight);
        updateRect(rect);

        if (context().editWithVariationAlways()) {
            m_translateX += translateX;
            m_translateY += translateY;
            m_scaleWidth *= scaleWidth;
            m_scaleHeight *= scaleHeight;

            if (model() != null) {
                saveTranslateToModel(model(), m_translateX, m_translateY);
                saveScaleToModel(model(), m_scaleWidth, m_scaleHeight);
            }
        }
    }

    /**
     * The arguments ask for a toggle, not a value; true on an already flipped axis flips it back.
     * The model is written only when a toggle took place.
     */
    private void applyReverse(boolean isReversingX, boolean isReversingY) {
        if (isReversingX) {
            m_isReversingX = !m_isReversingX;
        }
        if (isReversingY) {
            m_isReversingY = !m_isReversingY;
        }
        if ((isReversingX || isReversingY) && model() != null) {
            saveIsReversingToModel(model(), m_isReversingX, m_isReversingY);
        }
    }

    /**
     * Reads into out, using its current fields as defaults, so fields missing from the model keep
     * their prior values instead of becoming 0.
     */
    private static void checkRectFromModel(IModel model, RectEx out) {
        if (model == null) {
            return;
        }

        out.x = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_X, out.x, model);
        out.y = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_Y, out.y, model);
        out.width = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_WIDTH, out.width,
                model);
        out.height = DrAcModel.floatPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, out.height,
                model);
    }

    /**
     * A null rectangle removes all four keys. A zero field is removed rather than written, and
     * getRectFromModel's default of 0 restores it.
     */
    private static void saveRectToModel(IModel model, RectEx rect) {
        if (model == null) {
            return;
        }

        if (null == rect) {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_X, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_Y, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_WIDTH, model);
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_HEIGHT, model);
            return;
        }

        if (rect.x != 0f) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_X, rect.x, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_X, model);
        }

        if (rect.y != 0f) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_Y, rect.y, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_Y, model);
        }

        if (rect.width != 0f) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_WIDTH, rect.width, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_WIDTH, model);
        }

        if (rect.height != 0f) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_RECT_HEIGHT, rect.height, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_RECT_HEIGHT, model);
        }
    }

    /**
     * Totals are written as doubles; 0 removes the key, matching the reader's default.
     */
    private static void saveTranslateToModel(IModel model, double translateX, double translateY) {
        if (model == null) {
            return;
        }

        if (translateX != 0d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_TRANSLATE_X, translateX, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSLATE_X, model);
        }

        if (translateY != 0d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_TRANSLATE_Y, translateY, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANSLATE_Y, model);
        }
    }

    /**
     * 1 removes the key, matching the reader's default of 1.
     */
    private static void saveScaleToModel(IModel model, double scaleWidth, double scaleHeight) {
        if (model == null) {
            return;
        }

        if (scaleWidth != 1d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_SCALE_WIDTH, scaleWidth, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_SCALE_WIDTH, model);
        }

        if (scaleHeight != 1d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, scaleHeight, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_SCALE_HEIGHT, model);
        }
    }

    /**
     * Only true is stored; false removes the key.
     */
    private static void saveIsReversingToModel(IModel model, boolean isReversingX, boolean isReversingY) {
        if (model == null) {
            return;
        }

        if (isReversingX) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSING_X, true, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSING_X, model);
        }

        if (isReversingY) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, true, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_IS_REVERSING_Y, model);
        }
    }

    /**
     * Zero removes the key, so a reset with 0 clears the pending translate.
     */
    private static void savePreEditTranslateToModel(IModel model, double translateX, double translateY) {
        if (model == null) {
            return;
        }

        if (translateX != 0d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, translateX,
                    model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_X, model);
        }

        if (translateY != 0d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, translateY,
                    model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_TRANSLATE_Y, model);
        }
    }

    /**
     * 1 removes the key, so a reset with 1 clears the pending scale.
     */
    private static void savePreEditScaleToModel(IModel model, double scaleWidth, double scaleHeight) {
        if (model == null) {
            return;
        }

        if (scaleWidth != 1d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, scaleWidth,
                    model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_WIDTH, model);
        }

        if (scaleHeight != 1d) {
            DrAcModel.setNumberPropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, scaleHeight,
                    model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_SCALE_HEIGHT, model);
        }
    }

    /**
     * false removes the key, so a reset with false clears the pending flips.
     */
    private static void savePreEditIsReversingToModel(IModel model, boolean isReversingX,
            boolean isReversingY) {
        if (model == null) {
            return;
        }

        if (isReversingX) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, true, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_X, model);
        }

        if (isReversingY) {
            DrAcModel.setBoolPropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, true, model);
        } else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_PRE_EDIT_IS_REVERSING_Y, model);
        }
    }

    /**
     * Exchanges the coordinates in place rather than the references, so the shared corner fields
     * keep their identity.
     */
    private static void swap(PointF ptA, PointF ptB) {
        float x = ptA.x;
        float y = ptA.y;
        ptA.set(ptB);
        ptB.set(x, y);
    }
}
