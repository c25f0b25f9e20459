/*
 * Holds the state of one highlight pass: its process stage, the overlay layer and edit context it
 * uses, a snapshot sprite and the bounds the snapshot covers. The bounds rectangle starts as the
 * null rectangle and grows by union in addSnapShotBounds. clearSnapShotBounds or destroy resets
 * it, and destroy also sets the stage back to NONE and drops every reference.
 */
package com.zenvitec.un.draw2.module.element;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.un.draw2.library.overlay.graphics.DrOvGraphicsLayer;
import com.zenvitec.un.draw2.library.utility.IOSUtil;

public class DrHighlightContext {

	private DrHighlightProcess m_process;
	private DrOvGraphicsLayer m_layer;
	private DrEditContext m_editContext;
	private Sprite m_snapShot;
	private final RectEx m_snapShotBounds;

	public DrHighlightContext() {
		super();
		m_snapShotBounds = new RectEx();
		setProcess(DrHighlightProcess.NONE);
		m_snapShotBounds.set(IOSUtil.CGRectNull);
	}
	public DrHighlightProcess process() {
		return m_process;
	}
	public void setProcess(DrHighlightProcess process) {
		m_process = process;
	}
	public DrOvGraphicsLayer layer() {
		return m_layer;
	}
	public void setLayer(DrOvGraphicsLayer layer) {
		m_layer = layer;
	}
	public DrEditContext editContext() {
		return m_editContext;
	}
	public void setEditContext(DrEditContext editContext) {
		m_editContext = editContext;
	}
	public Sprite snapShot() {
		return m_snapShot;
	}
	public void setSnapShot(Sprite snapShot) {
		m_snapShot = snapShot;
	}
	/**
	 * Returns the held rectangle itself, so a caller that changes it changes this context's
	 * bounds.
	 */
	public RectEx snapShotBounds() {
		return  m_snapShotBounds;
	}

	public void addSnapShotBounds(final RectEx rect) {
		// The result is written back into the held rectangle, so the bounds grow in place.
		IOSUtil.CGRectUnion(m_snapShotBounds, rect, m_snapShotBounds);
	}

	public void clearSnapShotBounds() {
		m_snapShotBounds.set(IOSUtil.CGRectNull);
	}

	public void destroy() {
		setProcess(DrHighlightProcess.NONE);
		setLayer(null);
		setEditContext(null);
		setSnapShot(null);
		m_snapShotBounds.set(IOSUtil.CGRectNull);
	}
}
