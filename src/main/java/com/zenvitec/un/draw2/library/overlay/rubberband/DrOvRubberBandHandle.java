/*
 * Represents a handle image attached to a rubber band, with a frame in the band sprite's local
 * coordinates. For ordinary handles, updateGeometry places the frame from a normalized origin on
 * the band plus an offset scaled by zoom. For extra handles, it places the frame around a center
 * point given in parent coordinates. Changing the center or the visibility notifies the band.
 * hitTest checks a point against the widened frame, and drawInContext draws the whole bitmap into
 * the frame.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

import java.security.InvalidParameterException;

public class DrOvRubberBandHandle {
    
    public enum FunctionType {
        NONE,
        MOVE,
        RESIZE,
        RESIZE_X,
        RESIZE_Y,
        SCALE,
        ROTATE,
        STEP_ROTATE,
        EXTRA_HANDLE
    }
    
    /**
     * Center in parent coordinates, used to place extra handles.
     */
    private final PointF m_centerPoint = new PointF();
    private final SizeF m_size = new SizeF();
    
    private final PointF m_center = new PointF();
    /**
     * Normalized position on the band's width and height. The resize action mirrors it to find the
     * fixed opposite point.
     */
    final PointF origin = new PointF();
    /**
     * Distance from the origin position; updateGeometry multiplies it by scale.
     */
    final PointF offset = new PointF();
    
    private final Rect m_source = new Rect();
                
    private Bitmap m_image;
    public Bitmap image() { return m_image; }

    private boolean m_isVisible;
    public boolean isVisible() { return m_isVisible; }

    private boolean m_isEnabled;
    public boolean isEnabled() { return m_isEnabled; }
    
    private int m_uid;
    public int uid() { return m_uid; }
    public void setUid(int value) { m_uid = value; }

    private DrOvRubberBandHandleOwner m_owner;
    public DrOvRubberBandHandleOwner owner() { return m_owner; }
    public void setOwner(DrOvRubberBandHandleOwner value) { m_owner = value; }

    DrOvRubberBand rubberband = null;
    public DrOvRubberBand rubberband() { return rubberband; }
    public void setRubberband(DrOvRubberBand value) { rubberband = value; }

    /**
     * EXTRA_HANDLE_MOVED makes updateGeometry place the handle from its center point; any other
     * value, null included, uses origin and offset.
     */
    DrOvRubberBandAction.Type action = null;
    
    public static enum Position {
        NONE,
        
        FRAME_LEFT,
        FRAME_RIGHT,
        FRAME_TOP,
        FRAME_BOTTOM,
        FRAME_LEFT_TOP,
        FRAME_LEFT_BOTTOM,
        FRAME_RIGHT_TOP,
        FRAME_RIGHT_BOTTOM,
        
        OUTSIDE_LEFT,
        OUTSIDE_RIGHT,
        OUTSIDE_TOP,
        OUTSIDE_BOTTOM,
        OUTSIDE_LEFT_TOP,
        OUTSIDE_LEFT_BOTTOM,
        OUTSIDE_RIGHT_TOP,
        OUTSIDE_RIGHT_BOTTOM,
        
        OUTSIDE_2_LEFT,
        OUTSIDE_2_RIGHT,
        OUTSIDE_2_TOP,
        OUTSIDE_2_BOTTOM,
        OUTSIDE_2_LEFT_TOP,
        OUTSIDE_2_LEFT_BOTTOM,
        OUTSIDE_2_RIGHT_TOP,
        OUTSIDE_2_RIGHT_BOTTOM
    }
    private Position m_position = null;
    public Position position() { return m_position; }
    public void setPosition(Position value) { m_position = value; }

    private final RectF m_frame = new RectF();
    RectF frame() { return m_frame; }
    
    /**
     * A null image is rejected. Size, source rectangle and anchor all come from the bitmap.
     */
    public DrOvRubberBandHandle(Bitmap image) {
        
        if (image == null)
            throw new InvalidParameterException();
        
        m_image = image;
        
        m_size.set(image.getWidth(), image.getHeight());
        m_source.set(0, 0, image.getWidth(), image.getHeight());

        // Anchor inside the image, in image pixels; updateGeometry aligns it with the handle's
        // computed position.
        m_center.set(m_size.width / 2, m_size.height / 2);
        
        m_isVisible = true;
        m_isEnabled = true;
        m_position = Position.NONE;
    }
    
    public PointF centerPoint() { return m_centerPoint; }
    public void setCenterPoint(PointF centerPoint) {
        m_centerPoint.set(centerPoint);
        // The point is always stored, but the band is notified only when the handle is attached to
        // one.
        if (rubberband != null)
            rubberband.updateHandle(this, m_frame);
    }
    
    /**
     * Maps the local frame through the sprite matrix into parent coordinates, so rubberband must
     * be set.
     */
    public RectF bounds() {
        RectF bounds = new RectF();
        rubberband.sprite().getMatrix().mapRect(bounds, m_frame);
        return bounds;
    }

    public void setIsVisible(boolean isVisible) {
        setIsVisible(isVisible, true);
    }

    void setIsVisible(boolean isVisible, boolean repaint) {
        // A disabled handle cannot be shown. The request is dropped, so enabling the handle again
        // does not make it visible.
        if (isVisible && !isEnabled())
            return;
        // The band is told only when the visibility actually changes.
        if (isVisible != m_isVisible) {
            m_isVisible = isVisible;
            if (rubberband != null)
                rubberband.updateHandle(this, repaint);
        }
    }
    
    public void setIsEnabled(boolean isEnabled) {
        m_isEnabled = isEnabled;
        if (!isEnabled && m_isVisible)
            setIsVisible(false);
    }
    
    void updateGeometry(float width, float height, float scale, float density) {
        // Extra handles are placed from their center point instead of from origin and offset.
        if (action == DrOvRubberBandAction.Type.EXTRA_HANDLE_MOVED) {
            updateExtraHandleFrameForScale(scale / density);
        } else {
            float imageScale = scale / density;
            // Example: width 200, origin.x 1, offset.x 10, scale 2, density 2, and an image 20
            // wide (m_center.x 10) give imageScale 1 and left = 200 + 20 - 10 = 210, right = 230.
            // signum makes the offset follow the sign of a negative width.
            m_frame.left = origin.x * width + Math.signum(width) * offset.x * scale - m_center.x * imageScale;
            m_frame.top = origin.y * height + Math.signum(height) * offset.y * scale - m_center.y * imageScale;
            m_frame.right = m_frame.left + m_size.width * imageScale;
            m_frame.bottom = m_frame.top + m_size.height * imageScale;
        }
    }
    
    // point is in parent coordinates
    // narrow widens the hit area on each side
    // if point hits, the variable vicinity is set with a length of the center of handle and the point.
    boolean hitTest(PointF point, float narrow, float[] vicinity) {
        // A negative inset grows the rectangle, so narrow 5 extends the frame 5 units past each
        // edge. vicinity may be null when the distance is not needed.
        if (IOSUtil.CGRectContainsPoint(IOSUtil.CGRectInset(m_frame, -narrow, -narrow), point)) {
            if( vicinity != null ){
                vicinity[0] = (float)Math.hypot( m_frame.centerX() - point.x, m_frame.centerY() - point.y );
            }
            return true;
        }
        return false;
    }
    
    void drawInContext(Graphics context) {
        context.drawImage(m_image, m_source, m_frame);
    }
    
    void updateExtraHandleFrameForScale(float scale) {
        // Converts the parent-coordinate center into sprite-local coordinates and stores it in
        // offset. The anchor is then placed there, using a scale that updateGeometry has already
        // divided by density.
        offset.set(rubberband.sprite().parentToLocal(m_centerPoint));
        m_frame.left = offset.x - m_center.x * scale;
        m_frame.top = offset.y - m_center.y * scale;
        m_frame.right = m_frame.left + m_size.width * scale;
        m_frame.bottom = m_frame.top + m_size.height * scale;
    }
}
