/*
 * Implements a sprite layer that keeps a list of drawers, each of which can belong to at most one
 * layer. Adding a drawer sets its layer. Removing detaches it at once, or, for a drawer that is
 * still ending, later through the viewport's postRepaintCallback. Changes to the list are guarded
 * by locking on the list itself. Visibility is manual: the constructor marks the contents visible,
 * and setAutoVisible is overridden to do nothing.
 */
package com.zenvitec.un.draw2.library.overlay.drawer;

import com.zenvitec.un.draw2.library.overlay.DrOvLayerType;
import com.zenvitec.un.draw2.library.overlay.DrOvSpriteLayer;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class DrOvDrawerLayer extends DrOvSpriteLayer {
	private final ArrayList<DrOvDrawer>
		m_drawers = new ArrayList<DrOvDrawer>();

	public DrOvDrawerLayer() {
		// Disable automatic visibility
		super.setAutoVisible(false);

		// Must have visible contents
		super.setHasVisibleContents(true);
	}

	public boolean addDrawer(DrOvDrawer drawer) {
		synchronized (m_drawers) {
			// Returns false for a drawer that is already listed or already owned by any layer.
			if (m_drawers.indexOf(drawer) >= 0)
				return false;
			if (drawer.layer() != null)
				return false;
			m_drawers.add(drawer);
		}
		// setLayer runs outside the list lock.
		drawer.setLayer(this);
		return true;
	}

	public boolean removeDrawer(final DrOvDrawer drawer)
	{
		synchronized (m_drawers) {
			int index = m_drawers.indexOf(drawer);
			if (index < 0)
				return false;
			// Returns false when the drawer is listed but reports a different layer.
			if (drawer.layer() != this)
				return false;
			m_drawers.remove(index);
		}

		if (drawer.ending()) {
			// Detach after the next repaint
			m_overlay.getViewport().postRepaintCallback(new Runnable() {
				@Override
				public void run() {
					drawer.setLayer(null);
				}
			});
		} else {
			drawer.setLayer(null);
		}

		return true;
	}

	public boolean removeAllDrawers() {
		synchronized (m_drawers) {
			int count = m_drawers.size();
			if (count > 0) {
				// Drawers that are not ending are detached immediately. Ending ones are copied
				// into remains and the list is cleared, so they stop being listed before the
				// deferred setLayer(null).
				for (Iterator<DrOvDrawer> it = m_drawers.iterator(); it.hasNext();) {
					DrOvDrawer drawer = it.next();
					if (! drawer.ending()) {
						it.remove();
						drawer.setLayer(null);
					}
				}

				if (m_drawers.size() > 0) {
					final ArrayList<DrOvDrawer> remains = new ArrayList<DrOvDrawer>(m_drawers);
					m_drawers.clear();
					m_overlay.getViewport().postRepaintCallback(new Runnable() {
						@Override
						public void run() {
							for (DrOvDrawer drawer : remains) {
								drawer.setLayer(null);
							}
						}
					});
				}
			}
		}

		// Repaints and returns true even when there were no drawers.
		super.repaint();
		return true;
	}

	public boolean checkDrawer(DrOvDrawer drawer)
	{
		synchronized (m_drawers) {
			return m_drawers.indexOf(drawer) >= 0;
		}
	}

	// DrOvLayer

	@Override
	public DrOvLayerType type()
	{ return DrOvLayerType.DRAWER; }

	@Override
	public void setAutoVisible(boolean value) {
		// Ignore
	}

	@Override
	public void clear() {
		// Remove all drawers
		removeAllDrawers();

		// Call super
		super.clear();
	}

	@Override
	public void destroy() {
		// Remove all drawers
		removeAllDrawers();
	}

	// Utility

	// Posts the action to the viewport
	void invokeLater(Runnable action)
	{
		// When post returns false the error is logged and the action never runs.
		if (!m_overlay.getViewport().post(action))
			DrUtLogger.error(0,"could not post action");
	}
}
