/*
 * A path graphic whose drawn path is a base path fitted to a rotated frame and enlarged by a
 * margin. The base path is kept untouched. generatePath writes the transformed result into m_path,
 * which the inherited drawing code uses. The result is rebuilt on resetPath and on every setScale,
 * because the margin grows with the scale.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Matrix;
import android.graphics.Path;

import com.zenvitec.cm.RectEx;
import com.zenvitec.cm.SizeF;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphicMarginedPath extends DrOvGraphicPath {
    // * member vars
    private Path            m_basePath;
    private final Matrix 	m_transform;
    private final SizeF    	m_size;
    private float           m_margin;

    // * initializer & finalizer

    DrOvGraphicMarginedPath (
        Path path, DrStSimplePenStyle style, RectEx frame, float angle, float margin) {

    	// The superclass stores the given path in m_path. It is moved to m_basePath, and m_path
    	// gets a fresh Path to receive the transformed output. That output stays empty until
    	// setScale or resetPath generates it.
    	super(path, style);
        m_basePath = m_path;
        m_path = new Path();
        m_transform = new Matrix();
        m_size = new SizeF();
        m_transform.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
        m_transform.preRotate((float)Math.toDegrees(angle));
        m_size.set(frame.width,frame.height);
        m_margin = margin;
    }

    void resetPath(Path path, DrStSimplePenStyle style, RectEx frame, float angle, float margin) {
    	// The superclass overwrites m_path with the new input, so the existing output Path is
    	// saved and put back, and the new input becomes the base.
    	Path tmp = m_path;
    	super.resetPath(path, style);
    	m_basePath = m_path;
    	m_path = tmp;
        m_transform.setTranslate(IOSUtil.CGRectGetMidX(frame), IOSUtil.CGRectGetMidY(frame));
        m_transform.preRotate((float)Math.toDegrees(angle));
        m_size.set(frame.width,frame.height);
        m_margin = margin;
        generatePath();
    }
    
    // * methods
    @Override
    void setScale (float value) {
    	super.setScale(value);
    	generatePath();
    }

    private void generatePath () {
        // The margin is added once on each side and scaled with the graphic. For a base path in
        // unit-square coordinates, margin 4 and scale 0.5 give m = 4, so a 100 by 40 frame becomes
        // 104 by 44, or 2 extra on each side.
        final float m = 2.0f * m_margin * m_scale;
        final Matrix tex = new Matrix(m_transform);
        tex.preScale(m_size.width + m, m_size.height + m);
        // The result is written into m_path, leaving m_basePath unchanged for the next
        // regeneration.
        m_basePath.transform(tex, m_path);
    }
}
