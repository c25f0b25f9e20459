/*
 * Contract for one overlay layer. The layer is bound to its overlay through setOverlay, holds
 * visibility, auto-visibility and coordinate-ignoring flags plus an int id, and repaints either
 * wholly or only within a given rectangle.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.RectF;

import com.zenvitec.df.sprite.Sprite;

/**
 * One layer of a DrOvOverlay; sprite layers draw through sprite(), others return null there.
 */
public interface DrOvLayer {
	DrOvLayerType type();

	DrOvOverlay overlay();
	void setOverlay(DrOvOverlay overlay);

	boolean ignoreCoordinates();
	void setIgnoreCoordinates(boolean value);

	boolean isVisible();
	void setIsVisible(boolean value);

	boolean autoVisible();
	void setAutoVisible(boolean value);

	int uid();
	void setUid(int value);

	void repaint();
	void repaintWithRect(RectF bounds);

	void clear();
	void destroy();

	/** Called by the overlay whenever its coordinates change. */
	void internalUpdate();

	Sprite sprite();
}
