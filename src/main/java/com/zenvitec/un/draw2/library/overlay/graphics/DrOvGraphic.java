/*
 * Shared geometry helpers for overlay graphics: a unit square centred on the origin, and a matrix
 * that maps that square onto a rotated frame.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphic {
    final static RectF UnitSquare = new RectF(-0.5f, -0.5f, 0.5f, 0.5f);

    static Matrix FrameTransform(RectEx frame, float angle) {
        // Because the rotation and scale are pre-applied, a point is scaled first, then rotated,
        // then moved to the frame's centre. With angle 0 and a 100 by 40 frame centred at
        // (200,100), the corner (0.5,0.5) maps to (250,120). The angle is in radians.
        final Matrix transform = new Matrix();
        transform.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
        transform.preRotate((float)Math.toDegrees(angle));
        transform.preScale(frame.width, frame.height);
        return transform;
    }
}
