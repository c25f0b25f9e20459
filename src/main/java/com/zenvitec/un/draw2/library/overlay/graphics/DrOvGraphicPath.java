/*
 * A graphic that draws a stored Bezier path with a pen style into its sprite. update clears the
 * sprite's graphics and redraws using a copy of the style scaled by the current scale. resetPath
 * and setStyle only store new values, so update must run before the change appears.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.Path;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.un.draw2.library.style.pen.DrStSimplePenStyle;

class DrOvGraphicPath extends DrOvGraphicObject {

	Path					m_path;
	DrStSimplePenStyle	m_style;
	
	DrOvGraphicPath(Path path, DrStSimplePenStyle style) {
		m_path = path;
		m_style = style;
	}
	
	void resetPath(Path path, DrStSimplePenStyle style) {
		m_path = path;
		setStyle(style);
	}

	@Override
	void setScale (float scale) {
	    super.setScale(scale);
	}

	DrStSimplePenStyle style() { return m_style; }
	void setStyle(DrStSimplePenStyle s) { m_style = s; }
		
	@Override
	void update() {
		drawInContext(m_sprite.getGraphics());
	}

    void drawInContext(Graphics ctx) {
        ctx.clear();
        // A scaled copy is made on every draw, so m_style itself stays unscaled and scale changes
        // do not accumulate.
        DrStSimplePenStyle tmp = (DrStSimplePenStyle) m_style.cloneWithScale(m_scale, null);
        tmp.applyTo(ctx);
        ctx.drawBezierPath(m_path);
    }
	
}
