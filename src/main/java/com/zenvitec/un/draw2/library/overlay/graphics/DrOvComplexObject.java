/*
 * Groups child graphic objects under one sprite. Adding a child copies the group's current scale
 * into it and attaches the child's sprite. Scale and update calls then fan out to every child in
 * the list.
 */
package com.zenvitec.un.draw2.library.overlay.graphics;

import java.util.ArrayList;

/**
 * Graphic object made of several child objects that share one sprite, so they are shown, hidden,
 * faded and removed together under one id.
 */
class DrOvComplexObject extends DrOvGraphicObject {

	private final ArrayList<DrOvGraphicObject> m_objects = new ArrayList<DrOvGraphicObject>();

	/** The child takes this object's scale and is drawn as a child sprite. */
	void addObject(DrOvGraphicObject gh) {
		gh.setScale(m_scale);
		// Locked because setScale and update walk the same list under this lock; only the list is
		// guarded, not the sprite.
		synchronized (m_objects) {
			m_objects.add(gh);
		}
		m_sprite.addChild(gh.sprite());
	}

	void setAlpha(float alpha) {
		m_sprite.setAlpha(alpha);
	}

	/** Removes every child object; the complex object itself stays under its id. */
	void clear() {
		synchronized (m_objects) {
			m_objects.clear();
		}
		m_sprite.removeChildren();
	}

	@Override
	void setScale(float value) {
		// The group's own scale changes first, so children added later through addObject pick up
		// the new value.
		super.setScale(value);
		synchronized (m_objects) {
			for (DrOvGraphicObject gh : m_objects) {
				gh.setScale(value);
			}
		}
	}

	@Override
	void update() {
		synchronized (m_objects) {
			for (DrOvGraphicObject gh : m_objects) {
				gh.update();
			}
		}
	}
}
