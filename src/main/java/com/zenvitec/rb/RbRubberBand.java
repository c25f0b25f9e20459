/*
 * Keeps an editable, rotatable frame around a base rectangle, draws the frame and its handles into
 * a Sprite, and turns touches into move, resize/scale and rotate actions. The geometry lives in
 * _rect (the unrotated base rect), _outset (extra margin that forms the content bounds), _angle
 * with its axis vectors _e1/_e2, and _center. Most setters call updateSprite so the drawing
 * follows each change. hitTest decides what a touch point hits, placing the handles through
 * updateHandles first. touchStart snapshots the geometry and prepares per-action data, each
 * touchMove rebuilds the geometry from that snapshot and the total drag delta, and touchEnd or
 * touchCancel then ends the action.
 */
package com.zenvitec.rb;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;

public class RbRubberBand {

    // MARK: - Private Constants

    static final int _MultiplyDeBruijnBitPosition2[] = new int[] {
        0, 1, 28, 2, 29, 14, 24, 3, 30, 22, 20, 15, 25, 17, 4, 8,
        31, 27, 13, 23, 21, 19, 16, 7, 26, 12, 18, 6, 11, 5, 10, 9
    };

    // Returns the index of the single set bit of v, or -1 if v is not a power of 2.
    private static int bit_position (int v) {
        // The multiply and unsigned shift keep the top five bits of the 32-bit product as the
        // table index. The table is only right for powers of two, so the next line checks the
        // result by rebuilding the bit. For v = 0 the product is 0, r comes from entry 0, and 1 <<
        // r is non-zero, so the result is -1.
        int r = _MultiplyDeBruijnBitPosition2[v * 0x077CB531 >>> 27];
        // A non-power such as 6 still looks up some position r, but 1 << r can never equal 6, so
        // such values map to -1 instead of a wrong index.
        return (v != (1 << r)) ? -1 : r;
    }

    // MARK: - Private Data Type

    /**
     * _TouchStartInfo
     */
    private static class _TouchStartInfo {

        /**
         * Copy of _rect at touchStart. touchMove always offsets from it rather than from the
         * current rect, so each move applies the total drag since the start.
         */
        RectEx  rect;
        /**
         * Outset at touchStart; touchCancel restores it.
         */
        Insets  outset;
        /**
         * x and y hold the touch point at touchStart; touchMove subtracts them to get the drag
         * delta.
         */
        float   x;
        float   y;
        /**
         * True when a resize must keep width and height in proportion: for scale handles, or for
         * handles whose bit is set in keepAspectRatio().
         */
        boolean keepAspectRatio;
        /**
         * Angle at touchStart. Rotation steps are added to it, and touchCancel restores it.
         */
        float   angle;
        /**
         * Per-axis scale limits for the running resize, widened so that they always include 1, the
         * starting size.
         */
        PointF  minScale;
        PointF  maxScale;

        /**
         * Allocates the rect and outset once; touchStart overwrites them in place on each touch.
         */
        _TouchStartInfo () {
            rect = new RectEx();
            outset = new Insets();
        }
    }

    // MARK: - Private Data Type

    /**
     * _HandleTemplateRec
     */
    private static class _HandleTemplateRec {

        /**
         * Activity value whose single set bit identifies the handle.
         */
        RbConstants.Activity type;
        /**
         * Handle position in units of half the frame size along the rotated axes: (-1,0) is the
         * middle of the left side, and (+1,+1) is the lower-right corner.
         */
        PointF               relativePosition;
        /**
         * Extra offset along the rotated axes in density-independent units. The constructor
         * multiplies it by screen density, and placement multiplies it by _scale, so the scale and
         * rotation handles sit outside the frame.
         */
        PointF               offset;

        _HandleTemplateRec (RbConstants.Activity type, PointF relative, PointF offset) {
            this.type = type;
            this.relativePosition = relative;
            this.offset = offset;
        }
    }

    // MARK: - Private Data Type

    /**
     * _HandleTemplate
     */
    private static final _HandleTemplateRec handleTemplate[] = {
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_LEFT,         new PointF(-1, 0), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_RIGHT,        new PointF(+1, 0), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_TOP,          new PointF(0, -1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_BOTTOM,       new PointF(0, +1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_UPPER_LEFT,   new PointF(-1, -1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_UPPER_RIGHT,  new PointF(+1, -1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_LOWER_LEFT,   new PointF(-1, +1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_LOWER_RIGHT,  new PointF(+1, +1), new PointF(0, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_SCALE_UPPER_LEFT,  new PointF(-1, -1), new PointF(-26, -26)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_SCALE_LOWER_RIGHT, new PointF(+1, +1), new PointF(+26, +26)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_ROTATION_LEFT,  new PointF(-1, 0), new PointF(-36, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_ROTATION_RIGHT, new PointF(+1, 0), new PointF(+36, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_STEP_ROTATION_LEFT,  new PointF(-1, 0), new PointF(-76, 0)),
        new _HandleTemplateRec(RbConstants.Activity.HANDLE_STEP_ROTATION_RIGHT, new PointF(+1, 0), new PointF(+76, 0))
    };
    /**
     * getCenterOf, getSizeOf and touchStart index _handle by bit position minus one, so the
     * template order has to match the activity bits.
     */
    private static final int HANDLE_COUNT = handleTemplate.length;

    // MARK: - Private Member Variables

    private RectEx          _rect = new RectEx();
    /**
     * Rotation in radians, fed to Math.cos/sin. Only setAngle assigns it, which keeps _e1/_e2 in
     * sync.
     */
    private float           _angle;
    /**
     * Center of the base rect _rect, not of the content bounds. Rotation and the body hit test
     * turn around it, and it is recomputed after every change to _rect.
     */
    private PointF          _center = new PointF();
    /**
     * Extra distances added on each side of _rect to form contentBounds(); positive values grow
     * outward.
     */
    private Insets          _outset = new Insets();
    /**
     * Multiplier for padding, line widths, handle radii and offsets. It equals 1/zoom, so zoom 2
     * gives 0.5.
     */
    private float           _scale;
    private RbPathStyle     _frameStyle;
    private RbHandleStyle   _handleStyle;
    private float           _framePadding;
    /**
     * Bit mask of handle activities chosen by the caller.
     */
    private int             _handleVisibility;
    /**
     * The mask actually used for drawing, hit testing and bounds. During a touch it can shrink to
     * the active handle's bit when inactive handles are hidden. It stays 0 until
     * setHandleVisibility is first called.
     */
    private int             _currentHandleVisibility;
    private boolean         _hideInactiveHandles;
    private boolean         _hideFrame;
    private int             _rotationStep;
    /**
     * Bit mask tested against the touched handle's activity value in touchStart; a matching bit
     * forces proportional resizing.
     */
    private int             _keepAspectRatio;
    private RectEx          _displayBounds;
    private String          _label;
    private SizeF           _minSize;
    private SizeF           _maxSize;
    private PointF          _minScale;
    private PointF          _maxScale;
    private boolean         _invertible;
    private RbRubberBandAction _action;

    // unit vectors of the rotated x and y axes
    private PointF          _e1;
    private PointF          _e2;

    private static class handle_t {
        /* handle information that must be set */
        RbConstants.Activity type;
        /**
         * References the template's PointF, so all instances share it; it must be read, never
         * modified.
         */
        PointF      relative;
        /**
         * Template offset times screen density, in pixels before _scale is applied.
         */
        PointF      offset;
        Bitmap      image;
        /**
         * Point inside the image that is placed on the handle position; null when the style gives
         * none.
         */
        PointF      pivot;
        float       radius;
        float       margin;
        /* handle information that are computed runtime */
        PointF      center;
        /**
         * Squared hit radius, ((radius + margin) * _scale) squared. It is compared with squared
         * distances so no square root is needed.
         */
        float       hitRadius2;
    }
    /**
     * One entry per template record, in the same order.
     */
    private handle_t _handle[];

    // Members valid between touchStart and touchEnd/touchCancel:
    private _TouchStartInfo _start;         // state at touchStart
    /**
     * Chosen in touchStart from the hit activity; touchMove switches on it.
     */
    private RbConstants.ActionType _actionType; // moved/resized/rotated
    private PointF          _fixedPoint;    // resized:    relative position of the fixed side
    private PointF          _activePoint;   // resized:    relative position of the dragged handle,
                                            //             body center is (0,0), left (-1,0), right (+1,0),
                                            //             top (0,-1), bottom (0,+1)
    private PointF          _direction;     // resized:    difference between _fixedPoint and _activePoint
    private PointF          _normalize;     // resized:    (1/_direction.x, 1/_direction.y), used in touchMove
    /**
     * Linear map from the per-axis scale change to the shift of the rect origin. touchStart builds
     * it so that the fixed side stays in place.
     */
    private _Jacobian       _jacobian;      // resized:    maps the scale delta to a position delta
    private float           _initialAngle;  // rotated:    angle of the touch point at touchStart
    /**
     * Size of one rotation step in radians: rotationStep() degrees for step handles, one degree
     * otherwise.
     */
    private float           _rotationStepRadian;
    /**
     * Steps applied so far in the running rotation; touchMove reports only changes to it.
     */
    private int             _rotationStepNumber;
    /**
     * _resizingX/_resizingY record which axes the running resize affects; touchStart sets them.
     */
    private boolean         _resizingX;
    private boolean         _resizingY;

    // Sprite:
    private Sprite          _sprite;

    // MARK: - Life Cycle

    /**
     * RbRubberBand
     */
    public RbRubberBand () {
        // Frame and handles are drawn into this sprite, which updateSprite positions and rotates.
        _sprite = new Sprite();
        _scale  = 1;
        _handleVisibility = RbConstants.Activity.HANDLES_ALL.toValule();
        _hideInactiveHandles = false;
        _e1 = new PointF(1, 0);
        _e2 = new PointF(0, 1);

        _start      = new _TouchStartInfo();
        _fixedPoint = new PointF();
        _activePoint = new PointF();
        _direction  = new PointF();
        _normalize  = new PointF();
        _jacobian   = new _Jacobian();

        _minSize = new SizeF();
        _maxSize = new SizeF();
        _minScale = new PointF();
        _maxScale = new PointF();

        // Screen density converts the frame padding and template offsets from density-independent
        // units to pixels.
        float density = CmUtils.getApplicationContext().getResources().getDisplayMetrics().density;
        // Frame padding of 2 density-independent units, stored in pixels.
        _framePadding = 2 * density;

        // build handles from the template
        int i;
        _handle = new handle_t[HANDLE_COUNT];
        for (i = 0; i < HANDLE_COUNT; i++) {
            _HandleTemplateRec t = handleTemplate[i];
            _handle[i] = new handle_t();
            _handle[i].type     = t.type;
            _handle[i].relative = t.relativePosition;
            // Each handle gets its own scaled offset object, while relative stays shared with the
            // template.
            _handle[i].offset   = new PointF(t.offset.x * density, t.offset.y * density);
            // Default radius and margin until setHandleStyle or setHandleMargin change them;
            // unlike the offsets, they are not multiplied by density.
            _handle[i].radius   = 7.5f;
            _handle[i].margin   = 5;
        }
        // Default size limit of 10000 by 10000. Going through setMaxSize also zeroes the max
        // scale, so maxScale() derives it from this size.
        setMaxSize(new SizeF(10000, 10000));
        // Step in degrees for step-rotation handles, converted to radians at touchStart.
        _rotationStep = 45;
    }

    // MARK: - Low-Level Methods

    private static RectEx rect_inset (RectEx rc, float dx, float dy) {
        // inset = positive(inward), negative(outward)
        return new RectEx(rc.x + dx, rc.y + dy, rc.width - dx * 2, rc.height - dy * 2);
    }

    // Returns a rectangle with non-negative width and height.
    private static RectEx CGRectStandardize (float x, float y, float width, float height) {
        // Example: x 10 with width -30 becomes x -20 with width 30, so an inverted size still
        // describes the same area.
        return new RectEx(((width < 0) ? x + width  : x),
                          ((height < 0) ? y + height : y),
                           Math.abs(width),
                           Math.abs(height));
    }

    /**
     * Arguments follow the affine order a, b, c, d, tx, ty, so x' = m11*x + m21*y + dx and y' =
     * m12*x + m22*y + dy. setValues expects rows, hence the reordering.
     */
    private static Matrix newMatrix (float m11, float m12, float m21, float m22,
                                     float dx, float dy) {
        Matrix m = new Matrix();
        m.setValues(new float[] { m11, m21, dx, m12, m22, dy, 0, 0, 1 });
        return m;
    }

    private static RectEx transformBounds (RectEx bounds, Matrix transform) {
        RectF rc = bounds.getRectF();
        // mapRect replaces rc with the axis-aligned box around the transformed corners, so a
        // rotated rect comes back larger.
        transform.mapRect(rc);
        return new RectEx(rc);
    }

    /**
     * Clamps s into [min, max]. With negatable, the sign is kept and only the magnitude is
     * clamped, which lets a rect flip while staying within limits. For min 0.5 and max 2, s = -3
     * gives -2 when negatable and 0.5 otherwise; s = 0 when negatable gives -min.
     */
    private static float limit_scale (float s, float min, float max, boolean negatable) {
        if (negatable) {
            if (s > 0) {
                return limit_scale(s, min, max, false);
            } else {
                return (- limit_scale (- s, min, max, false));
            }
        }
        if (s < min) {
            return min;
        } else if (s > max) {
            return max;
        } else {
            return s;
        }
    }

    // MARK: - Property Methods

    public Sprite sprite () {
        return _sprite;
    }

    /**
     * Sets the extra touch tolerance of every handle; hitRadius2 picks it up at the next
     * updateHandles.
     */
    public void setHandleMargin (float value) {
        int i;
        for (i = 0; i < HANDLE_COUNT; i++) {
            _handle[i].margin = value;
        }
    }

    /**
     * Returns the live _rect, not a copy. Changes made through it skip the center and sprite
     * updates that setBaseBounds performs.
     */
    public RectEx baseBounds () {
        return _rect;
    }

    public void setBaseBounds (RectEx value) {
        _rect.set(value);
        _outset.reset();
        // The center is derived from the new rect. The outset was just cleared, so the content
        // bounds equal the base rect.
        _center.x = _rect.x + _rect.width / 2;
        _center.y = _rect.y + _rect.height / 2;
        updateSprite();
    }

    public float angle () {
        return _angle;
    }

    /**
     * value is in radians. _e1 and _e2 are the rotated unit axes used by every placement and
     * resize computation; for value pi/2, _e1 = (0,1) and _e2 = (-1,0).
     */
    public void setAngle (float value) {
        _angle = value;
        _e1.x = (float)Math.cos(value);
        _e1.y = (float)Math.sin(value);
        _e2.x = - _e1.y; // _e1 rotated by 90 degrees
        _e2.y = _e1.x;
        updateSprite();
    }

    public float zoom () {
        return 1/_scale;
    }

    public void setZoom (float value) {
        // Storing the reciprocal lets all drawing code multiply by _scale, while zoom() returns
        // the value that was set.
        _scale = 1 / value;
        updateSprite();
    }

    public RectEx contentBounds () {
        // Base rect grown by the outset on each side, then standardized. For rect (10,10,100,50)
        // with outset left 5, right 15 and top/bottom 0, it gives (5,10,120,50).
        return CGRectStandardize(_rect.x - _outset.left,
                                 _rect.y - _outset.top,
                                 _rect.width + _outset.left + _outset.right,
                                 _rect.height + _outset.top + _outset.bottom);
    }

    /**
     * setContentBounds:
     *
     * The base rect is kept; the outset becomes the difference to the given bounds.
     * @param value
     */
    public void setContentBounds (RectEx value) {
        // Example: base x 10 with width 100 and value x 5 with width 120 give left 5 and right 120
        // - 100 - 5 = 15. The vertical sides work the same way.
        _outset.left   = _rect.x - value.x;
        _outset.top    = _rect.y - value.y;
        _outset.right  = value.width - _rect.width - _outset.left;
        _outset.bottom = value.height - _rect.height - _outset.top;
        updateSprite();
    }

    public boolean visible () {
        return _sprite.isVisible();
    }

    public void setVisible (boolean value) {
        // Visibility is set before updateSprite, which returns early while the sprite is hidden.
        _sprite.setVisible(value);
        updateSprite();
    }

    public RbPathStyle frameStyle () {
        return _frameStyle;
    }

    public void setFrameStyle (RbPathStyle value) {
        _frameStyle = value;
        updateSprite();
    }

    public RbHandleStyle handleStyle () {
            return _handleStyle;
    }

    /**
     * The style arrays are indexed by the handle's bit position itself, whereas _handle is indexed
     * by bit position minus one.
     */
    public void setHandleStyle (RbHandleStyle value) {
        _handleStyle = value;
        Bitmap[] images = _handleStyle.images();
        PointF[] pivots = _handleStyle.center();
        int i, index;
        for (i = 0; i < HANDLE_COUNT; i++) {
            index = bit_position(_handle[i].type.toValule());
            Bitmap image = images[index];
            PointF pivot = pivots[index];
            _handle[i].image = image;
            _handle[i].pivot = (pivot != null) ? new PointF(pivot.x, pivot.y) : null;
            _handle[i].radius = _handleStyle.radius()[index];
            // Hit radius for the current _scale; updateHandles recomputes it whenever it places
            // the handles.
            float r = (_handle[i].radius + _handle[i].margin) * _scale;
            _handle[i].hitRadius2 = r * r;
        }
        updateSprite();
    }

    public int handleVisibility () {
        return _handleVisibility;
    }

    public void setHandleVisibility (int value) {
        // Also replaces the current mask, so calling this during a touch shows the new handle set
        // even when inactive handles were hidden.
        _handleVisibility = _currentHandleVisibility = value;
        updateSprite();
    }

    public boolean hideInteractiveHandles () {
        return _hideInactiveHandles;
    }

    /**
     * Outside a touch only the flag changes, taking effect at the next touchStart. During a touch
     * the current mask switches at once, but this method triggers no redraw.
     */
    public void setHideInteractiveHandles (boolean value) {
        if (_hideInactiveHandles == value) {
            return;
        }
        _hideInactiveHandles = value;
        if (_action == null) {
            return;
        }
        _currentHandleVisibility = value ? _action.activity().toValule() : _handleVisibility;
    }

    public boolean hideFrame () {
        return _hideFrame;
    }

    public void setHideFrame (boolean value) {
        _hideFrame = value;
    }

    public int rotationStep () {
        return _rotationStep;
    }

    public void setRotationStep (int value) {
            _rotationStep = value;
    }

    public int keepAspectRatio () {
        return _keepAspectRatio;
    }

    /**
     * value is a bit mask of handle activities, tested in touchStart.
     */
    public void setKeepAspectRatio (int value) {
        _keepAspectRatio = value;
    }

    public RectEx displayBounds () {
        return _displayBounds;
    }

    public void setDisplayBounds (RectEx value) {
        _displayBounds = value;
    }

    public String label () {
        return _label;
    }

    public void setLabel (String value) {
        _label = value;
    }

    public SizeF minSize () {
        // With no explicit minimum size, the minimum comes from the minimum scale and the current
        // base rect, so it changes as the rect is resized.
        if (_minSize.isEmpty()) {
            return new SizeF(_minScale.x * _rect.width, _minScale.y * _rect.height);
        } else {
            return _minSize;
        }
    }

    public void setMinSize (SizeF value) {
        _minSize.set(value);
        // Size and scale limits exclude each other: setting a size zeroes the matching scale
        // limit, and the getters derive whichever one is cleared.
        _minScale.x = _minScale.y = 0;
    }

    public SizeF maxSize () {
        if (_maxSize.isEmpty()) {
            return new SizeF(_maxScale.x * _rect.width, _maxScale.y * _rect.height);
        } else {
            return _maxSize;
        }
    }

    /**
     * setMaxSize:
     *
     * @param value
     *
     * Size and scale limits are exclusive: setting one clears the other.
     */
    public void setMaxSize (SizeF value) {
            _maxSize.set(value);
            _maxScale.x = _maxScale.y = 0;
    }

    public PointF minScale () {
        if (_minScale.x == 0 && _minScale.y == 0) {
            // Both components zero means the size limit is in effect. The scale is then the size
            // divided by the current base size, e.g. min width 20 on a width of 100 gives 0.2.
            return new PointF(_minSize.width / _rect.width, _minSize.height / _rect.height);
        } else {
            return _minScale;
        }
    }

    public void setMinScale (PointF value) {
        _minScale.set(value);
        // Clears the size limit so that minSize() derives it from this scale.
        _minSize.width = _minSize.height = 0;
    }

    public PointF maxScale () {
        if (_maxScale.x == 0 && _maxScale.y == 0) {
            return new PointF(_maxSize.width / _rect.width, _maxSize.height / _rect.height);
        } else {
            return _maxScale;
        }
    }

    /**
     * Clears the size limit. touchStart reads the derived scale limits once per touch.
     */
    public void setMaxScale (PointF value) {
        _maxScale.set(value);
        _maxSize.width = _maxSize.height = 0;
    }

    public boolean invertible () {
        return _invertible;
    }

    public void setInvertible (boolean value) {
        _invertible = value;
    }

    public boolean touching () {
        return _action != null;
    }

    public RectEx bounds () {
        // A hidden band reports an empty rect at the origin.
        if (! visible()) {
            return new RectEx(0, 0, 0, 0);
        }
        // Padding uses the full line width here, but updateHandles and updateSprite use half of
        // it, so these bounds are slightly larger than the drawn frame.
        float padding = _scale * (_framePadding + _frameStyle.lineWidth());
        RectEx result = rect_inset(contentBounds(), -padding, -padding);
        // Rotation by _angle about _center; the translation terms make _center map onto itself.
        Matrix transform =
            newMatrix(_e1.x, _e1.y,
                      _e2.x, _e2.y,
                      (1 - _e1.x) * _center.x + (-_e2.x) * _center.y,
                      (- _e1.y) * _center.x + (1 - _e2.y) * _center.y);
        result = transformBounds(result, transform);

        // With no visible handle, the rotated frame box is the result. Otherwise the box grows to
        // cover each visible handle's circle.
        if ((_currentHandleVisibility & RbConstants.Activity.HANDLES_ALL.toValule()) == 0) {
            return result;
        }

        // Handles are placed again so their centers match the current geometry before they are
        // measured.
        updateHandles();
        float x0 = result.x;
        float x1 = result.x + result.width;
        float y0 = result.y;
        float y1 = result.y + result.height;

        for (int i = 0; i < HANDLE_COUNT; i++) {
            handle_t handle = _handle[i];
            if ((_currentHandleVisibility & handle.type.toValule()) == 0) {
                continue;
            }

            // Uses the drawn radius only; the touch margin is not part of the bounds.
            float r = _scale * handle.radius;
            x0 = Math.min(x0, handle.center.x - r);
            x1 = Math.max(x1, handle.center.x + r);
            y0 = Math.min(y0, handle.center.y - r);
            y1 = Math.max(y1, handle.center.y + r);
        }
        result = new RectEx(x0, y0, x1 - x0, y1 - y0);
        return result;
    }

    /**
     * action:
     *
     * @return
     *
     * The touch methods must be called in the following order:
     *      touchStart, touchMove, touchEnd or touchCancel
     */
    public RbRubberBandAction action () {
        return _action;
    }

    /**
     * Tests visible handles first, then the body. Returns the handle's activity, BODY for a point
     * inside the padded content rect, or NONE.
     */
    public RbConstants.Activity hitTest (PointF point) {

        float r;
        RectEx inflated;
        PointF delta;
        double length;

        // handles first, topmost last in the list
        if ((_currentHandleVisibility & RbConstants.Activity.HANDLES_ALL.toValule()) != 0) {
            updateHandles();
            int i;
            // The reverse order gives later template entries priority where hit circles overlap;
            // updateSprite also draws those entries later.
            for (i = HANDLE_COUNT - 1; i >= 0; i--) {
                if ((_currentHandleVisibility & _handle[i].type.toValule()) != 0) {
                    delta = new PointF(point.x - _handle[i].center.x, point.y - _handle[i].center.y);
                    // The comparison is strict, so a point exactly on the hit circle misses.
                    if (delta.x * delta.x + delta.y * delta.y < _handle[i].hitRadius2) {
                        return _handle[i].type;
                    }
                }
            }
        }

        // The body hit area is the content rect grown by the padding plus the full line width, in
        // unrotated coordinates.
        r = _scale * (_framePadding + _frameStyle.lineWidth());
        inflated = rect_inset(contentBounds(), -r, -r);

        // rotate the point back around the center
        PointF pt = new PointF(point.x, point.y);
        // Instead of rotating the rect, the point is rotated by -angle about _center into the
        // unrotated frame.
        if (0 != angle()) {
            length = Math.sqrt(Math.pow(point.x - _center.x, 2) + Math.pow(point.y - _center.y, 2));
            delta =  new PointF(point.x - _center.x, point.y - _center.y);
            double angle;
            // A point straight above or below the center gets -pi/2 or pi/2 directly. A point at
            // the center gets pi/2, but its length of 0 keeps it at the center.
            if (0 != delta.x) {
                angle = Math.atan2(delta.y, delta.x);
            } else {
                angle = (delta.y < 0) ? -Math.PI / 2 : Math.PI / 2;
           }
            angle -= angle();
            // Example: with angle() pi/2, a point 10 to the right of the center has atan2 0,
            // becomes -pi/2, and lands at (0,-10) from the center, where it is tested against the
            // unrotated rect.
            pt = new PointF((float)(Math.cos(angle) * length), (float)(Math.sin(angle) * length));
            pt.x += _center.x;
            pt.y += _center.y;
        }

        return inflated.getRectF().contains(pt.x, pt.y) ? RbConstants.Activity.BODY : RbConstants.Activity.NONE;
    }

    /**
     * For BODY, the live _center is returned. For a handle, it returns the point object
     * updateHandles last created; later placements replace that object rather than update it, and
     * it is null if the handle has never been placed.
     */
    public PointF getCenterOf (RbConstants.Activity activity) {
        if (activity == RbConstants.Activity.NONE) {
            return null;
        }
        if (activity == RbConstants.Activity.BODY) {
            return _center;
        }
        int bitPosition = bit_position(activity.toValule());
        // Bit positions map to _handle by minus one. Position 0, positions past the handle count,
        // and -1 for a value without a single bit all give null.
        if (bitPosition > 0 && bitPosition <= HANDLE_COUNT) {
            return _handle[bitPosition - 1].center;
        } else {
            return null;
        }
    }

    public SizeF getSizeOf (RbConstants.Activity activity) {
        if (activity == RbConstants.Activity.NONE) {
            return new SizeF();
        }
        if (activity == RbConstants.Activity.BODY) {
            // Same padding as the body hit area, counted on both sides.
            float r = _scale * 2 * (_framePadding + _frameStyle.lineWidth());
            return new SizeF(contentBounds().width + r,
                             contentBounds().height + r);
        }
        int bitPosition = bit_position(activity.toValule());
        if (bitPosition > 0 && bitPosition <= HANDLE_COUNT) {
            // Diameter of the drawn circle; the touch margin is not included.
            float diameter = _scale * (2 * _handle[bitPosition - 1].radius);
            return new SizeF(diameter, diameter);
        } else {
            return new SizeF();
        }
    }

    /**
     * touchStart:
     *
     * @param point
     * @return the started action, or null if nothing was hit
     */
    public RbRubberBandAction touchStart (PointF point) {
        CmLog.debug("[RB]touchStart");

        // The hit decides the action. On a miss, nothing starts and the previous state is left
        // untouched.
        RbConstants.Activity type = hitTest(point);
        if (type == RbConstants.Activity.NONE) {
            return null;
        }

        // A fresh action object per touch. Its type stays REACTED until the first touchMove copies
        // _actionType into it, and scale (1,1) means unchanged.
        _action = new RbRubberBandAction();
        _action.setType(RbConstants.ActionType.REACTED);
        _action.setActivity(type);
        _action.setScale(new PointF(1, 1));

        // remember the state at touchStart
        _start.rect.set(_rect);
        // Snapshot taken before any change; every touchMove and touchCancel rely on it.
        _start.outset.set(_outset);
        _start.x = point.x;
        _start.y = point.y;

        // With inactive handles hidden, only the touched activity's bit stays in the current mask.
        _currentHandleVisibility = _hideInactiveHandles ? type.toValule() : _handleVisibility;
        if (type == RbConstants.Activity.BODY) {
            // move action.
            _actionType = RbConstants.ActionType.MOVED;
            _action.setCenter(_center);

        } else if ((type.toValule() & RbConstants.Activity.HANDLES_TO_RESIZE_OR_SCALE.toValule()) != 0) {
            // resize or scale action.
            _actionType = RbConstants.ActionType.RESIZED;

            // Relative position of the dragged handle, e.g. (+1,+1) for the lower-right corner.
            _activePoint.set(_handle[bit_position(type.toValule()) - 1].relative);

            // the opposite side stays fixed
            _fixedPoint.x = -_activePoint.x;
            // The fixed point mirrors the dragged one: (-1,-1) for the lower-right corner, (-1,0)
            // for the right side.
            _fixedPoint.y = -_activePoint.y;
            float half_w = _rect.width / 2;
            float half_h = _rect.height / 2;
            PointF e1_half_w = new PointF(_e1.x * half_w, _e1.y * half_w);
            PointF e2_half_h = new PointF(_e2.x * half_h, _e2.y * half_h);
            // World position of the fixed side or corner, found by stepping from _center along the
            // rotated half-axes; it is reported as the action's center.
            _action.setCenter(new PointF(_center.x + _fixedPoint.x * e1_half_w.x + _fixedPoint.y * e2_half_h.x,
                                         _center.y + _fixedPoint.x * e1_half_w.y + _fixedPoint.y * e2_half_h.y));

            // _resizingX, _resizingY support
            if ((type.toValule() & RbConstants.Activity.HANDLES_LEFT_RIGHT.toValule()) != 0) {
                // Side handles limit the resize to one axis; all other resize handles change both.
                _resizingX = true;
                _resizingY = false;
            } else if ((type.toValule() & RbConstants.Activity.HANDLES_TOP_BOTTOM.toValule()) != 0) {
                _resizingX = false;
                _resizingY = true;
            } else {
                _resizingX = _resizingY = true;
            }

            // _start.keepAspectRatio support
            _start.keepAspectRatio = ((type.toValule() & RbConstants.Activity.HANDLES_TO_SCALE.toValule()) != 0
                    || (type.toValule() & keepAspectRatio()) != 0);

            // _Jacobian support
            PointF diff_from_fixedpoint = new PointF(-_fixedPoint.x * half_w, -_fixedPoint.y * half_h);
            // Unrotated example with width 100: for the left handle the fixed point is (+1,0), so
            // xx = -50 - 50 = -100, and a drag of 20 to the left gives scale.x 0.2, dx -20 and dw
            // +20, so the right edge stays put. For the right handle xx = 50 - 50 = 0, so x stays
            // and only the width grows.
            _jacobian.xx = _e1.x * diff_from_fixedpoint.x - half_w;
            _jacobian.xy = _e2.x * diff_from_fixedpoint.y;
            _jacobian.yx = _e1.y * diff_from_fixedpoint.x;
            _jacobian.yy = _e2.y * diff_from_fixedpoint.y - half_h;

            // _direction, _normalize support
            _direction.x = (_activePoint.x - _fixedPoint.x) * half_w;
            // Full span from the fixed to the dragged point in the unrotated rect. For the
            // lower-right corner of a 100 by 60 rect it is (100, 60); for the right side it is
            // (100, 0).
            _direction.y = (_activePoint.y - _fixedPoint.y) * half_h;
            // 0 means no resizing along that axis
            _normalize.x = (_direction.x != 0.0f) ? (1 / _direction.x) : 0.0f;
            // Normalizing turns a drag along a rotated axis into a relative size change: with a
            // span of 100, a drag of 25 gives 0.25.
            _normalize.y = (_direction.y != 0.0f) ? (1 / _direction.y) : 0.0f;

            // scale limits
            PointF minScale = minScale();
            // Limits come from the size or the scale settings, whichever is set.
            PointF maxScale = maxScale();
            if (_start.keepAspectRatio) {
                // Proportional resizing uses one range for both axes: the larger minimum and the
                // smaller maximum. Both are then widened to include 1 so that the starting size is
                // always allowed.
                float min_temp = Math.max(minScale.x, minScale.y);
                float max_temp = Math.min(maxScale.x, maxScale.y);
                min_temp = Math.min(min_temp, 1.0f);
                max_temp = Math.max(max_temp, 1.0f);
                _start.minScale = new PointF(min_temp, min_temp);
                _start.maxScale = new PointF(max_temp, max_temp);
            } else {
                // Independent axes keep their own limits, each widened to include 1.
                _start.minScale = new PointF(Math.min(minScale.x, 1),
                                             Math.min(minScale.y, 1));
                _start.maxScale = new PointF(Math.max(maxScale.x, 1),
                                             Math.max(maxScale.y, 1));
            }
        } else if ((type.toValule() & RbConstants.Activity.HANDLES_TO_ROTATE.toValule()) != 0) {
            // rotation action.
            _actionType = RbConstants.ActionType.ROTATED;
            _action.setCenter(_center);
            // Rotation has no fixed side, so the point is reset to zero.
            _fixedPoint = new PointF();
            _start.angle = _angle;
            // Angle of the touch around the center. Later moves measure against it, so the angle
            // only changes by how far the touch turns, wherever the handle was grabbed.
            _initialAngle = (float)Math.atan2(point.y - _center.y,
                                              point.x - _center.x);
            if ((type.toValule() & RbConstants.Activity.HANDLES_STEP_ROTATION.toValule()) != 0) {
                // Degrees to radians at pi/180 per degree; a step of 45 becomes about 0.785.
                _rotationStepRadian = rotationStep() * 0.017453292f; // to radian
            } else {
                // Free rotation still snaps to whole degrees.
                _rotationStepRadian = 0.017453292f;
            }
            // No steps have been taken yet, so the first move that changes the step count reports
            // an action.
            _rotationStepNumber = 0;
        } else {
            // Any other hit activity throws.
            throw new CmException("RB001", "invalid activity");
        }
        return _action;
    }

    /**
     * touchMove
     *
     * @param point
     * @return the updated action, or null if a step rotation did not change
     */
    public RbRubberBandAction touchMove (PointF point) {
        PointF delta;
        int new_rotation_step_number;
        PointF scale;

        // Throws when no touch is active, including after touchEnd or touchCancel.
        if (_action == null) {
            throw new CmException("RB002", "-[touchStart:] must be called first");
        }
        // From the first move on, the action's type shows the running action.
        _action.setType(_actionType);
        // Total drag since touchStart, not since the last move. Every case rebuilds the geometry
        // from the snapshot, so skipped or repeated moves give the same result.
        delta = new PointF(point.x - _start.x, point.y - _start.y);
        switch (_actionType) {
            case MOVED:
                // A move shifts the origin by the drag; the size stays the same and the center
                // follows.
                _action.setDx(delta.x);
                _action.setDy(delta.y);
                _rect.x = _start.rect.x + delta.x;
                _rect.y = _start.rect.y + delta.y;
                _center.x = _rect.x + _rect.width / 2;
                _center.y = _rect.y + _rect.height / 2;
                break;
            case RESIZED:

                float dw; float dh; float dx; float dy;
                // delta in the rotated coordinate system
                scale = new PointF(_e1.x * delta.x + _e1.y * delta.y,
                                   _e2.x * delta.x + _e2.y * delta.y);

                // Limits were fixed at touchStart, so they do not drift as the rect changes.
                PointF minScale = _start.minScale;
                PointF maxScale = _start.maxScale;

                // Proportional resize uses one factor. When a span is zero (side handle), only the
                // other axis counts. For corners, the larger normalized change wins, so the corner
                // follows whichever axis is dragged further.
                if (_start.keepAspectRatio) {
                    float ratio;
                    float mag;
                    float magPlus1;
                    if (_direction.x == 0) {
                        mag = scale.y * _normalize.y;
                    } else if (_direction.y == 0) {
                        mag = scale.x * _normalize.x;
                    } else {
                        mag = Math.max(scale.x * _normalize.x, scale.y * _normalize.y);
                    }
                    // The change is clamped as a total scale (change + 1) and then turned back
                    // into a change; e.g. with max 2, a change of 1.5 becomes 1.
                    magPlus1 = mag + 1;
                    ratio = limit_scale(magPlus1, minScale.x,
                                        maxScale.x, invertible()) - 1;
                    scale.x = scale.y = ratio;
                } else {
                    // Projected drag divided by the span. A zero _normalize makes the untouched
                    // axis change 0, and since the limits include 1, it stays 0 after clamping.
                    scale.x = scale.x * _normalize.x;
                    scale.y = scale.y * _normalize.y;
                    scale.x = limit_scale(scale.x + 1, minScale.x,
                                          maxScale.x, invertible()) - 1;
                    scale.y = limit_scale(scale.y + 1, minScale.y,
                                          maxScale.y, invertible()) - 1;
                }
                // The origin shift comes from the Jacobian built in touchStart; the size changes
                // are the start size times the per-axis change.
                dx = _jacobian.xx * scale.x + _jacobian.xy * scale.y;
                dy = _jacobian.yx * scale.x + _jacobian.yy * scale.y;
                dw = _start.rect.width * scale.x;
                dh = _start.rect.height * scale.y;
                _action.setDx(dx);
                _action.setDy(dy);
                _action.setDw(dw);
                _action.setDh(dh);
                // The reported scale is the total factor relative to the start size, e.g. 1.2 for
                // 20 percent growth; negative values mean a flip when invertible.
                _action.setScale(new PointF(scale.x + 1, scale.y + 1));

                // The base rect takes the reported changes. With a negative scale, the width or
                // height turns negative, and contentBounds() standardizes it.
                _rect.x = _start.rect.x + _action.dx();
                _rect.y = _start.rect.y + _action.dy();
                _rect.width = _start.rect.width + _action.dw();
                _rect.height = _start.rect.height + _action.dh();
                _center.x = _rect.x + _rect.width / 2;
                _center.y = _rect.y + _rect.height / 2;
                break;

            case ROTATED:
                // number of rotation steps since touchStart
                new_rotation_step_number = Math.round(((float)Math.atan2(point.y - _center.y,
                                                                         point.x - _center.x) - _initialAngle) / _rotationStepRadian);
                // Both free and stepped rotation report only when the rounded step count changes.
                // A null result means nothing was updated or redrawn.
                if (new_rotation_step_number == _rotationStepNumber) {
                    return null;
                }
                // Example: with 45-degree steps (about 0.785 rad), a touch turned 0.5 rad since
                // the start gives round(0.64) = 1 step, so the angle becomes the start angle plus
                // 0.785.
                _action.setDa(new_rotation_step_number * _rotationStepRadian);
                _rotationStepNumber = new_rotation_step_number;
                // setAngle updates the axis vectors and redraws; the updateSprite below draws
                // again.
                setAngle(_start.angle + _action.da());
                break;

            default:
                throw new CmException("RB003", "invalid activity");
        }
        updateSprite();
        return _action;
    }

    public RbRubberBandAction touchEnd (PointF point) {
        CmLog.debug("[RB]touchEnd");
        RbRubberBandAction action;

        // Throws when no touch is active.
        if (_action == null) {
            throw new CmException("RB004", "- [touchStart:] must be called first");
        }
        // Applies the end point as a last move. Its return value is ignored because _action itself
        // carries the final values.
        touchMove(point);
        action = _action;
        // Clearing _action ends the touch: touching() turns false, and further moves throw.
        _action = null;
        // Handles hidden during the touch come back.
        _currentHandleVisibility = _handleVisibility;
        updateSprite();
        return action;
    }

    public void touchCancel () {
        // Cancelling without an active touch does nothing.
        if (_action == null) {
            return;
        }
        // restore the state at touchStart
        _action = null;
        // Only the rect, outset and angle are restored. _center is recomputed from the
        // restored rect.
        _rect.set(_start.rect);
        // The geometry goes back to the snapshot, undoing every move.
        _outset.set(_start.outset);
        _center.x = _rect.x + _rect.width / 2;
        _center.y = _rect.y + _rect.height / 2;
        // Reset before setAngle, whose updateSprite then redraws with the full handle set.
        _currentHandleVisibility = _handleVisibility;
        // Restores the angle and its axis vectors, then redraws.
        setAngle(_start.angle);
        return;
    }

    // Recomputes the center and hit radius of each visible handle.
    private void updateHandles () {
        // Handles sit on the frame line: the content rect grown by the padding plus half the line
        // width, the same rect updateSprite draws.
        float r = _scale * (_framePadding + _frameStyle.lineWidth() / 2);
        RectEx inflated = rect_inset(contentBounds(), -r, -r);

        // Copied so that the shift below does not change _center.
        PointF contentCenter = new PointF(_center.x, _center.y);
        // The handles are placed around contentCenter, which accounts for the outset
        // shift.
        contentCenter.x += (_outset.right - _outset.left) / 2;
        // Shift from the base-rect center to the content-rect center: an outset of left 5 and
        // right 15 moves it 5 to the right.
        contentCenter.y += (_outset.bottom - _outset.top) / 2;

        // Half sizes of the inflated rect along the rotated axes; relative (+1,0) lands on the
        // middle of the right side.
        PointF e1_half_w = new PointF(_e1.x * inflated.width / 2, _e1.y * inflated.width / 2);
        PointF e2_half_h = new PointF(_e2.x * inflated.height / 2, _e2.y * inflated.height / 2);
        for (int i = 0; i < HANDLE_COUNT; i++) {
            // Invisible handles keep their old center and hit radius.
            if ((_currentHandleVisibility & _handle[i].type.toValule()) == 0) {
                continue;
            }
            // Each center is contentCenter, plus relative times the half-axes, plus the offset
            // rotated into the frame axes and scaled by _scale. Unrotated, the right rotation
            // handle therefore sits 36 * density * _scale outside the right edge.
            _handle[i].center = new PointF(contentCenter.x + _handle[i].relative.x * e1_half_w.x +
                                                       _handle[i].relative.y * e2_half_h.x +
                                                           (_handle[i].offset.x * _e1.x + _handle[i].offset.y * _e2.x) * _scale,
                                          contentCenter.y + _handle[i].relative.x * e1_half_w.y +
                                                       _handle[i].relative.y * e2_half_h.y +
                                                           (_handle[i].offset.x * _e1.y + _handle[i].offset.y * _e2.y) * _scale);
            // The touch radius includes the margin and follows the zoom.
            r = (_handle[i].radius + _handle[i].margin) * _scale;
            _handle[i].hitRadius2 = r * r;
        }
        return;
    }

    // Redraws the frame and handles into the sprite.
    private void updateSprite () {
        int i;
        Rect src;
        RectF dest;
        float dw, dh;

        // Nothing is drawn while the sprite is hidden or before a frame style is set; setVisible
        // redraws once the sprite becomes visible.
        if (! visible()) {
            return;
        }
        if (_frameStyle == null) {
            return;
        }

        // The sprite's drawing is cleared and fully rebuilt on each call.
        Graphics g = _sprite.getGraphics();
        g.clear();
        // Same inflated rect that updateHandles places the handles on, so the handles sit on the
        // drawn frame line.
        float padding = _scale * (_framePadding + _frameStyle.lineWidth() / 2);
        RectEx inflated = rect_inset(contentBounds(), -padding, -padding);

        // The sprite's origin is the content center and its rotation is the band's angle, so the
        // drawing below uses unrotated local coordinates around the origin.
        _sprite.setX(_center.x + (_outset.right - _outset.left) / 2);
        _sprite.setY(_center.y + (_outset.bottom - _outset.top) / 2);
        _sprite.setRotation(angle());

        /* draw border rect around the sprite origin */
        float half_w = inflated.width / 2;
        float half_h = inflated.height / 2;
        // hideFrame skips only the rectangle; the handles are still drawn.
        if (! hideFrame()) {
            _frameStyle.applyToGraphics(g, _scale);
            g.drawRect(-half_w, -half_h, inflated.width, inflated.height);
        }
        /* draw handles */
        for (i = 0; i < HANDLE_COUNT; i++) {
            if ((_currentHandleVisibility & _handle[i].type.toValule()) == 0) {
                continue;
            }
            // Local offsets need no rotation because the sprite itself is rotated; only _scale
            // applies.
            dw = _handle[i].relative.x * half_w + _handle[i].offset.x * _scale;
            dh = _handle[i].relative.y * half_h + _handle[i].offset.y * _scale;
            // Without an image, the handle is a circle of radius * _scale, the same radius
            // bounds() uses.
            if (_handle[i].image == null) {
                // no image: draw the handle as a circle
                g.drawCircle(dw, dh, _handle[i].radius * _scale);
            } else {
                /* place the image so that its pivot is on the handle position */
                dw -= _handle[i].pivot.x * _scale;
                // Shifts the image so that its pivot, scaled with the image, lands on the handle
                // position.
                dh -= _handle[i].pivot.y * _scale;
                // The whole image is the source, drawn scaled by _scale.
                src = RectEx.newRect(0, 0, _handle[i].image.getWidth(), _handle[i].image.getHeight());
                dest = RectEx.newRectF(dw, dh, src.width() * _scale, src.height() * _scale);
                g.drawImage(_handle[i].image, src, dest);
            }
        }
    }

    /**
     * containsPoint:
     *
     * @param point The touched point coordinates.
     * @return true If the point hits this rubberband.
     */
    private boolean containsPoint(PointF point) {
        // True for a handle or body hit; the handle visibility at that moment decides which
        // handles count.
        return (hitTest(point) != RbConstants.Activity.NONE);
    }

}
