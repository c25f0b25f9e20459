/*
 * Base class for overlay graphics that each own one Sprite. It holds a display scale together with
 * unscaled drop-shadow offset and blur values. The shadow applied to the sprite is always these
 * values times the current scale. Subclasses redraw in update and may extend setScale.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import android.graphics.PointF;

import com.zenvitec.df.sprite.DropShadow;
import com.zenvitec.df.sprite.Sprite;

abstract class DrOvGraphicObject {
	final Sprite m_sprite = new Sprite();
	/**
	 * Starts at 0, so a shadow set before the first setScale has zero offset and blur.
	 */
	float m_scale = 0;
	float m_offsetX, m_offsetY;
	float m_blur;
	
	void update() { }
	
	boolean visible() {
		return m_sprite.isVisible();
	}
	
	void setVisible(boolean v) {
		m_sprite.setVisible(v);
	}

	float scale() {
		return m_scale;
	}
	
    void setScale (float value) {
        m_scale = value;
        // The shadow is rescaled from the stored unscaled values, so repeated calls do not
        // compound.
        DropShadow sh = m_sprite.getDropShadow();
        if(sh != null) {
	        sh.x = m_offsetX * m_scale;
	        sh.y = m_offsetY * m_scale;
	        sh.blur = m_blur * m_scale;
        }
    }
	

	void setShadowColor(Integer color, float alpha, PointF offset, float blur) {
		// A null colour removes the shadow. Otherwise the unscaled offset and blur are kept, so
		// that later setScale calls can rescale them.
		if(color != null) {
			m_offsetX = offset.x;
			m_offsetY = offset.y;
			m_blur    = blur;
			DropShadow sh = new DropShadow();
			sh.color = color;
			sh.alpha = alpha;
			sh.x = m_offsetX * m_scale;
			sh.y = m_offsetY * m_scale;
			sh.blur = m_blur * m_scale;
			m_sprite.setDropShadow(sh);
		}
		else {
			m_sprite.setDropShadow(null);
		}
	}

	Sprite sprite() {
	    return m_sprite;
	}


}
