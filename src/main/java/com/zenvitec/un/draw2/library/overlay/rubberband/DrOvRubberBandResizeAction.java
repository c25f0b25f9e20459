/*
 * Resizes the rubber band by turning the touch point into width and height scale factors relative
 * to the frame at drag start. start builds m_normalize, which maps a parent point into the
 * unrotated frame so the handle's start position gives scale 1. It also builds m_displace, which
 * maps a scale pair to the new frame center so the point opposite the handle stays fixed. update
 * applies the minimum-scale, aspect and reversibility rules and sets the scaled bounds. cancel
 * restores the original bounds.
 */
package com.zenvitec.un.draw2.library.overlay.rubberband;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;

class DrOvRubberBandResizeAction extends DrOvRubberBandAction {
    
    private boolean m_keepAspectRatio;
    private boolean m_invertible;
    private PointF m_minScale;
    private final RectEx m_bounds0 = new RectEx();
    private final RectEx m_bounds = new RectEx();
    private final PointF m_offset = new PointF();
    
    private final Matrix m_normalize = new Matrix();
    private final Matrix m_displace = new Matrix();
    
    private final float[] m_xy = new float[] { 0, 0 };
    
    @Override
    void prepare() {
        m_type = Type.FRAME_RESIZED;
        super.prepare();
        m_bounds0.set(m_rubberband.contentBounds());
    }
    
    @Override
    void start() {
        
        m_keepAspectRatio = m_rubberband.keepAspectRatio();
        m_invertible = m_rubberband.isReversible();
        m_minScale = m_rubberband.minScale();
        // With the aspect ratio kept, both axes share the x scale, so the larger of the two
        // minimums is used.
        if (m_keepAspectRatio && m_minScale.x < m_minScale.y)
            m_minScale.x = m_minScale.y;
        
        Matrix matrix;
        
        float w_2 = m_bounds0.width * m_handle.origin.x;
        float h_2 = m_bounds0.height * m_handle.origin.y;
        float x = -w_2;
        float y = -h_2;
        w_2 *= 2;
        h_2 *= 2;
        // A zero extent gives an inverse of 0, so that axis always maps to 1 and keeps scale 1
        // unless the minimum is higher.
        float invx = (w_2 == 0) ? 0 : 1 / w_2;
        float invy = (h_2 == 0) ? 0 : 1 / h_2;
        
        // (x, y) mirrors the handle position through the local origin. It is reported in parent
        // coordinates as the point that must not move.
        m_fixedPoint = m_rubberband.sprite().localToParent(new PointF(x, y));
        
        // "m_offset" is in normalized coordinates.

        float deltaAngle = m_rubberband.angleInRadians();
        
        if (m_invertible) {
            RectF frame = m_handle.frame();
            // The offset is the distance of the handle's frame center from its nominal position,
            // as a fraction of the doubled extent. update subtracts it from the magnitude, which
            // brings the start back to 1 and leaves a band of that width around 0 where the scale
            // is 0 while the frame flips.
            m_offset.x = (frame.centerX() - w_2/2) * invx; // normalized offset of the handle center
            m_offset.y = (frame.centerY() - h_2/2) * invy; // ditto
        } else {
            m_offset.set(0, 0); // no offset by default
        }

        // calculate location on sprite0's coordinates normalized by its position and its size with its aspect ratio
        matrix = m_normalize;
        // The steps below apply in reverse: subtract the start point, undo the band's rotation,
        // divide by the doubled extent, then add 1 plus the offset, so the start point maps to
        // (1+offset).
        matrix.setTranslate(1 + m_offset.x, 1 + m_offset.y);
        matrix.preScale(invx, invy); // (-1,-1)-(+1,+1)
        matrix.preRotate((float) Math.toDegrees(-deltaAngle));
        matrix.preTranslate(-m_start.x,-m_start.y ); // normalize with sprite0
        
        matrix = m_displace;
        matrix.set(m_rubberband.sprite().getMatrix());
        matrix.preScale(-x, -y);
        // Example: width 100 and origin.x 0.5 give x = -50. A width scale of 1 maps to local 0,
        // the old center. A scale of 2 maps to local 50, so a width of 200 centered there keeps
        // its edge at -50, the fixed point.
        matrix.preTranslate( -1, -1);
    }
    
    @Override
    boolean update() {
        if (!super.update())
            return false;

        m_xy[0] = m_point.x; m_xy[1] = m_point.y;
        m_normalize.mapPoints(m_xy);
        float x = m_xy[0], y = m_xy[1];
        
        if (m_invertible) {
            if (m_offset.x != 0)
                x = Math.copySign(Math.max(0, Math.abs(x) - m_offset.x), x);
            if (m_offset.y != 0)
                y = Math.copySign(Math.max(0, Math.abs(y) - m_offset.y), y);
        }
        
        if (m_keepAspectRatio) {
            // Whichever axis is farther from 0 drives both. Example: x 1.5 and y -2 give -2 for
            // both when reversible; when not reversible, both become the minimum.
            x = (Math.abs(x) > Math.abs(y)) ? x : y;
            x = limit_scale(x, m_minScale.x, Float.POSITIVE_INFINITY, m_invertible);
            y = x;
        } else {
            x = limit_scale(x, m_minScale.x, Float.POSITIVE_INFINITY, m_invertible);
            y = limit_scale(y, m_minScale.y, Float.POSITIVE_INFINITY, m_invertible);
        }
        // If neither scale changed there is nothing to redraw, so update returns false.
        if (m_scaleWidth == x && m_scaleHeight == y)
            return false;
        
        m_scaleWidth = x;
        m_scaleHeight = y;
        
        // Sizes use the magnitude. A negative scale only moves the center through m_displace,
        // which mirrors the frame about the fixed point.
        x = m_bounds0.width * Math.abs(m_scaleWidth);
        y = m_bounds0.height * Math.abs(m_scaleHeight);
        
        m_xy[0] = m_scaleWidth;
        m_xy[1] = m_scaleHeight;
        m_displace.mapPoints(m_xy);
        m_bounds.set(m_xy[0] - x/2, m_xy[1] - y/2, x, y);
        
        m_rubberband.setContentBounds(m_bounds);
        return true;
    }
    
    @Override
    void cancel() {
        super.cancel();
        m_rubberband.setContentBounds(m_bounds0);
    }
    
    private static float limit_scale(float v, float min, float max, boolean negatable)
    {
        // When negatable, the magnitude is clamped and the sign restored, so -0.2 with min 0.5
        // gives -0.5. Otherwise any value below min, negatives included, becomes min.
        if (negatable)
            return Math.copySign(limit_scale(Math.abs(v), min, max, false), v);
        if (v < min)
            return min;
        if (v > max)
            return max;
        return v;
    }
    
}
