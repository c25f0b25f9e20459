/*
 * Draws a bitmap into a sprite so that it fills a frame. The sprite sits at the frame's centre
 * with the given rotation and alpha. resetImage can be called again to redraw with new values,
 * because it clears the graphics first.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

class DrOvGraphicImage extends DrOvGraphicObject {

    public DrOvGraphicImage (
        Bitmap image, float alpha, RectEx frame, float angle) {

        resetImage(image, alpha, frame, angle);
    }

    public void resetImage (Bitmap image, float alpha, RectEx frame, float angle)
    {
        m_sprite.setAlpha(alpha);
        Graphics gfx = m_sprite.getGraphics();
        gfx.clear();
        
        // Negative extents are drawn mirrored via the sprite scale
        float halfWidth = frame.width/2;
        // Example: width -80 gives halfWidth -40, so scaleX becomes -1 and halfWidth 40. A width
        // of exactly zero also takes the mirrored branch, with halfWidth 0.
        if (halfWidth>0) {
            m_sprite.setScaleX(1);
        } else {
            m_sprite.setScaleX(-1);
            halfWidth = -halfWidth;
        }
        float halfHeight = frame.height/2;
        if(halfHeight>0) {
            m_sprite.setScaleY(1);
        } else {
            m_sprite.setScaleY(-1);
            halfHeight = -halfHeight;
        }
        
        // The sprite's position is the frame's centre, so the image below is drawn centred on the
        // sprite's origin.
        m_sprite.setX(IOSUtil.CGRectGetMidX(frame));
        m_sprite.setY(IOSUtil.CGRectGetMidY(frame));
        
        m_sprite.setRotation(angle);
        
        // The image fills a rectangle of the frame's absolute size centred on the origin. The
        // sprite's scale, position and rotation then place it.
        gfx.drawImage(image,null,new RectF(-halfWidth,-halfHeight,halfWidth,halfHeight));
    }

}
