/*
 * Provides the base for a layer that owns one sprite, attaches to a DrOvOverlay, and repositions
 * that sprite whenever internalUpdate runs. With ignoreCoordinates set, the sprite is placed to
 * cancel the overlay's translation, zoom and rotation, so its contents stay fixed in viewport
 * space. Otherwise it sits at the origin, unscaled and unrotated. Visibility is either set
 * directly, or, with autoVisible, follows hasVisibleContents.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public abstract class DrOvSpriteLayer implements DrOvLayer {
	private int
		m_uid;
	protected DrOvOverlay
		m_overlay;
	protected final Sprite
		m_sprite = new Sprite();
	protected boolean
		m_ignoreCoordinates = false,
		m_autoVisible = false;
	private boolean
		m_hasVisibleContents = false;

	@Override
	public DrOvOverlay overlay() {
		// Only the overlay and autoVisible accessors lock on this; the other fields are read
		// without a lock.
		synchronized (this) { return m_overlay; }
	}

	@Override
	public void setOverlay(DrOvOverlay overlay) {
		synchronized (this) {
			// internalUpdate runs only when attaching to a different overlay; detaching leaves the
			// sprite transform as it is.
			if (m_overlay != overlay) {
				m_overlay = overlay;
				if (overlay != null) {
					internalUpdate();
				}
			}
		}
	}

	@Override
	public boolean ignoreCoordinates()
	{ return m_ignoreCoordinates; }

	@Override
	public void setIgnoreCoordinates(boolean value) {
		if (m_ignoreCoordinates != value) {
			m_ignoreCoordinates = value;
			internalUpdate();
		}
	}

	@Override
	public boolean isVisible()
	{ return m_sprite.isVisible(); }

	@Override
	public void setIsVisible(boolean value) {
		// Ignored while autoVisible is on, because visibility then tracks the contents flag.
		if (! m_autoVisible) {
			m_sprite.setVisible(value);
		}
	}

	@Override
	public boolean autoVisible() {
		synchronized (this) { return m_autoVisible; }
	}

	@Override
	public void setAutoVisible(boolean value) {
		synchronized (this) {
			if (m_autoVisible != value) {
				m_autoVisible = value;
				// Turning auto mode on applies the current contents flag at once; turning it off
				// keeps the current visibility.
				if (value) {
					m_sprite.setVisible(m_hasVisibleContents);
				}
			}
		}
	}

	@Override
	public int uid()
	{ return m_uid; }

	@Override
	public void setUid(int value)
	{ m_uid = value; }

	@Override
	public void repaint() {
		m_sprite.invalidate();
	}

	@Override
	public void repaintWithRect(RectF bounds) {
		m_sprite.invalidate(bounds);
	}

	@Override
	public void clear() {
		m_sprite.getGraphics().clear();
	}

	@Override
	public void destroy() {
		m_sprite.removeChildren();
		m_sprite.getGraphics().clear();
	}

	@Override
	public void internalUpdate() {
		// With overlay zoom 2 the sprite gets scale 0.5 and sits at the canvas point under the
		// viewport origin, so one sprite unit spans one overlay unit.
		if (m_ignoreCoordinates && m_overlay != null) {
			PointF pt = m_overlay.canvasPointFromOverlayPoint(IOSUtil.CGPointZero);
			m_sprite.setX(pt.x);
			m_sprite.setY(pt.y);
			float invZoom = 1.0f / m_overlay.zoom();
			m_sprite.setScaleX(invZoom);
			m_sprite.setScaleY(invZoom);
			m_sprite.setRotation(m_overlay.angleInRadians());
		} else {
			m_sprite.setX(0);
			m_sprite.setY(0);
			m_sprite.setScaleX(1.0f);
			m_sprite.setScaleY(1.0f);
			m_sprite.setRotation(0);
		}
	}

	@Override
	public Sprite sprite()
	{ return m_sprite; }

	protected boolean hasVisibleContents()
	{ return m_hasVisibleContents; }

	/**
	 * Changes sprite visibility only while autoVisible is on; otherwise it just records the flag.
	 */
	protected void setHasVisibleContents(boolean value) {
		if (m_hasVisibleContents != value) {
			m_hasVisibleContents = value;
			if (m_autoVisible)
				m_sprite.setVisible(value);
		}
	}
}
