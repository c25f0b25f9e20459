/*
 * Lays out several lines of text as child sprites under this graphic's root sprite. resetTexts
 * first measures each line, then positions the lines within the block according to the alignments,
 * and finally places the root at the centre point with the given rotation. setScale also scales
 * the root sprite. getSizeOfTexts measures the text block without building a graphic.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;

class DrOvGraphicText extends DrOvGraphicObject {

    public DrOvGraphicText (
        String[] texts, PointF center, int horizontalAlignment, int verticalAlignment,
        float angle, String fontName, float fontSize, int textColor, float textAlpha,
        int textAlignment, float textMargin) {

        resetTexts(texts, center, horizontalAlignment, verticalAlignment, angle,
                   fontName, fontSize, textColor, textAlpha, textAlignment, textMargin);
    }

    public void resetTexts(String[] texts, PointF center, int horizontalAlignment, int verticalAlignment,
                           float angle, String fontName, float fontSize, int textColor, float textAlpha,
                           int textAlignment, float textMargin) {

        // Compute placement of each line and the resulting size (uncentered)
        final int n = texts.length;
        // nn is the index of the last line, which gets no margin after it.
        final int nn = n-1;
        final Sprite[] lines = new Sprite[n];
        final PointF[] origins = new PointF[n];
        float maxWidth = 0;
        float y = 0;
        for (int i=0 ; i!=n ; ++i) {

            Sprite p = new Sprite();
            Graphics gfx = p.getGraphics();
            gfx.setTextPaint(new PaintSolid(textColor));
            gfx.setTextAlpha(textAlpha);
            gfx.setFontName(fontName);
            gfx.setFontSize(fontSize);
            gfx.drawString(0f, 0f, texts[i]);
            RectF bounds = gfx.bounds();
            float width = bounds.width();
            // The origin's x holds the line's width, not a position. It is turned into an offset
            // in the second loop.
            PointF origin = new PointF(width, y);
            if (width > maxWidth) {
                maxWidth = width;
            }
            // Example: two lines each 20 high with margin 5 put line two at y 25 and make the
            // total height y 45.
            y += bounds.height() + (i==nn ? 0 : textMargin);
            lines[i] = p;
            origins[i] = origin;
        }

        // The alignment values are multiplied by half the block size. With maxWidth 100,
        // horizontalAlignment 1 gives x0 -50, which centres the block, and 2 gives x0 -100.
        // verticalAlignment does the same with the total height.
        final float x0 = -(horizontalAlignment*0.5f)*maxWidth;
        final float y0 = -(verticalAlignment*0.5f)*y;

        Sprite root = sprite();
        int m = root.getNumChildren();
        // Removes earlier lines from the end backwards so that indices stay valid. Each call
        // therefore rebuilds the lines from scratch.
        while(m>0) {
            root.removeChildAt(--m);
        }

        // Add sub-sprites
        for (int i=0 ; i!=n ; ++i) {
            final float dx = maxWidth - origins[i].x;
            final float ax = x0 + (textAlignment*0.5f)*dx;
            final float ay = y0 + origins[i].y;
            lines[i].setX(ax);
            lines[i].setY(ay);
            root.addChild(lines[i]);
        }
        
        // Place and rotate the whole thing at the given point
        root.setX(center.x);
        root.setY(center.y);
        root.setRotation(angle);
    }
    
    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // Besides rescaling the shadow, the whole text block is scaled uniformly.
        m_sprite.setScaleX(scale);
        m_sprite.setScaleY(scale);
    }

    public static SizeF getSizeOfTexts(String[] item, String fontName, float fontSize, float spacing) {
        Sprite p = new Sprite();
        Graphics gfx = p.getGraphics();
        gfx.setFontName(fontName);
        gfx.setFontSize(fontSize);
        RectF lastRes = null;
        float y = 0;
        for(String text : item) {
            gfx.drawString(0f, y, text);
            // bounds cover everything drawn so far, so the next line starts below them
            lastRes = gfx.getBounds();
            // y is set from the height so far plus the spacing, rather than added to, because the
            // bounds already include every earlier line.
            y = lastRes.height() + spacing;
        }
        
    	// The size is the width and height of the final bounds, which cover all the lines drawn.
    	return new SizeF(lastRes.width(),lastRes.height());
    }

}
