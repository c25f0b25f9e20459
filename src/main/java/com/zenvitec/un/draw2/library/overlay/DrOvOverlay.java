/*
 * Manages a stage whose root sprite hosts layer sprites, and keeps two matrices between canvas and
 * viewport coordinates, each the inverse of the other. updateCoordinatesWithZoom (zoom and
 * translation) or updateCoordinates (display bounds, rotation and zoom) rebuilds both matrices and
 * repositions the root sprite. It then calls internalUpdate on every layer so each layer can
 * re-read the new transforms. m_layers holds every added layer, but only DrOvSpriteLayer instances
 * also become children of the root sprite. Layers are attached and detached through setOverlay.
 */
package com.zenvitec.un.draw2.library.overlay;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.cm.RectEx;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrOvOverlay extends Stage {
	private int
		m_uid;
	/**
	 * Holds every layer in insertion order; only DrOvSpriteLayer entries are mirrored as
	 * root-sprite children.
	 */
	private final List<DrOvLayer>
		m_layers = new ArrayList<DrOvLayer>();
	/**
	 * Each update method builds one of these two and derives the other with invert, so they stay
	 * mutual inverses.
	 */
	private final Matrix
		m_fromCanvasToViewport = new Matrix(),
		m_fromViewportToCanvas = new Matrix();
	/**
	 * After updateCoordinatesWithZoom this is translate plus the viewport size divided by zoom;
	 * updateCoordinates copies its argument here.
	 */
	private final RectEx
		m_displayBounds = new RectEx();
	private float
		m_angleInRadians,
		m_zoom;
	private boolean
		m_queueing;

	public DrOvOverlay() {
		super.setSprite(new Sprite());
		m_displayBounds.set(0, 0, 0, 0);
		m_angleInRadians = 0;
		m_zoom = 1.0f;
		m_fromCanvasToViewport.reset();
		m_fromViewportToCanvas.reset();
		m_queueing = false;
	}

	public RectEx displayBounds()
	{ return m_displayBounds; }
	public float angleInRadians()
	{ return m_angleInRadians; }
	public float zoom()
	{ return m_zoom; }
	public PointF translate()
	{ return new PointF(m_displayBounds.x, m_displayBounds.y); }
	/**
	 * Counts root-sprite children, so layers that are not DrOvSpriteLayer are not included.
	 */
	public int layerCount()
	{ return super.getSprite().getNumChildren(); }
	public boolean queueing()
	{ return m_queueing; }

	@Override
	public void setQueueing(boolean value) {
		m_queueing = value;
		super.setQueueing(value);
	}

	@Override
	public boolean isVisible()
	{ return super.getSprite().isVisible(); }
	/**
	 * Changes only the root sprite's visibility; setIsVisible further down calls the stage's
	 * setVisible instead.
	 */
	public void setIsVisble(boolean value)
	{ super.getSprite().setVisible(value); }

	public int uid()
	{ return m_uid; }

	public void setUid(int value)
	{ m_uid = value; }

	/**
	 * Maps canvas point translate to the viewport origin with no rotation, and leaves the stored
	 * angle untouched. Returns early when zoom and translate already match, so layers are not
	 * updated again.
	 */
	public void updateCoordinatesWithZoom(float zoom, PointF translate) {
		if (zoom == m_zoom && translate.x == m_displayBounds.x && translate.y == m_displayBounds.y)
			return;

		super.setZoom(zoom);
		Viewport viewport = super.getViewport();
		Sprite sprite = super.getSprite();
		PointF pt = viewport.viewportToStage(IOSUtil.CGPointZero);
		// Puts canvas point translate at viewport origin: with translate (100, 50) and zoom 2 the
		// sprite moves by (-100, -50) unzoomed units from that origin, which the stage zoom
		// scales; the origin is divided by zoom for the same reason.
		sprite.setX(pt.x / zoom - translate.x);
		sprite.setY(pt.y / zoom - translate.y);
		m_zoom = zoom;
		// Stores the visible canvas rectangle: an 800x600 viewport at zoom 2 with translate (100,
		// 50) gives (100, 50, 400, 300).
		m_displayBounds.set(translate.x, translate.y, viewport.getWidth() / zoom, viewport.getHeight() / zoom);
		// Canvas to viewport subtracts translate and then scales: canvas (150, 100) becomes (50,
		// 50) and then (100, 100).
		m_fromCanvasToViewport.setTranslate(-translate.x, -translate.y);
		m_fromCanvasToViewport.postScale(zoom, zoom);
		m_fromCanvasToViewport.invert(m_fromViewportToCanvas);

		// Runs after both matrices are rebuilt, because layer updates read this overlay's
		// transforms.
		for (DrOvLayer layer : m_layers) {
			layer.internalUpdate();
		}
	}

	/**
	 * Builds viewport-to-canvas so that the viewport centre maps to the centre of displayBounds,
	 * rotated by the angle and scaled by 1/zoom. Returns early when bounds, angle and zoom all
	 * match.
	 */
	public void updateCoordinates(RectEx displayBounds, float angleInRadians, float zoom) {
		if (displayBounds.equals(m_displayBounds) && angleInRadians == m_angleInRadians && zoom == m_zoom)
			return;

		Viewport viewport = super.getViewport();
		// Falls back to the document's main view while this stage has no viewport.
		if (viewport == null)
			viewport = NtEditorWindowController.getInstance().getDocument().getMainView();
		if (viewport == null) {
			// Returns before storing anything, so the previous bounds, angle, zoom and matrices
			// remain.
			DrUtLogger.error(0,null);
			return;
		}

		m_displayBounds.set(displayBounds);
		m_angleInRadians = angleInRadians;
		m_zoom = zoom;

		// zoom must be nonzero, since 0 would make invZoom infinite.
		float invZoom = 1.0f / zoom;
		float ox = IOSUtil.CGRectGetMidX(displayBounds);
		float oy = IOSUtil.CGRectGetMidY(displayBounds);
		// The pre-calls apply in reverse order: a viewport point is shifted by minus the centre,
		// scaled, rotated, then moved to the bounds centre. With 800x600, zoom 2, angle 0 and
		// centre (300, 200), viewport (800, 600) becomes (400, 300), then (200, 150), then (500,
		// 350).
		m_fromViewportToCanvas.setTranslate(ox, oy);
		m_fromViewportToCanvas.preRotate((float) Math.toDegrees(angleInRadians));
		m_fromViewportToCanvas.preScale(invZoom, invZoom);
		float cx = viewport.getWidth() / 2.0f;
		float cy = viewport.getHeight() / 2.0f;
		m_fromViewportToCanvas.preTranslate(-cx, -cy);
		m_fromViewportToCanvas.invert(m_fromCanvasToViewport);

		super.setZoom(zoom);
		// pt1 is where the stage origin lands in the viewport and pt2 is where the canvas origin
		// lands. Their difference divided by zoom gives the sprite offset in unzoomed stage units.
		PointF pt1 = viewport.stageToViewport(IOSUtil.CGPointZero);
		PointF pt2 = IOSUtil.CGPointApplyAffineTransform(IOSUtil.CGPointZero, m_fromCanvasToViewport);
		Sprite sprite = super.getSprite();
		sprite.setX((pt2.x - pt1.x) * invZoom);
		sprite.setY((pt2.y - pt1.y) * invZoom);
		// Negated because the sprite maps canvas content into the viewport, the reverse direction
		// of the rotation in m_fromViewportToCanvas.
		sprite.setRotation(-angleInRadians);

		for (DrOvLayer layer : m_layers) {
			layer.internalUpdate();
		}
	}

	public void addLayer(DrOvLayer layer) {
		m_layers.add(layer);
		if (layer instanceof DrOvSpriteLayer)
			super.getSprite().addChild(layer.sprite());
		// Called last because DrOvSpriteLayer.setOverlay runs internalUpdate, which reads this
		// overlay's matrices.
		layer.setOverlay(this);
	}

	public boolean insertLayer(DrOvLayer layer, int index) {
		// The index is checked against the root-sprite child count and then used for both the list
		// and the children. A negative index makes the list insert throw.
		if (index > layerCount())
			return false;
		m_layers.add(index, layer);
		if (layer instanceof DrOvSpriteLayer)
			super.getSprite().addChildAt(layer.sprite(), index);
		layer.setOverlay(this);
		return true;
	}

	public void removeLayer(DrOvLayer layer) {
		int index = m_layers.indexOf(layer);
		// Layers that are not in the list are ignored.
		if (index < 0)
			return;
		if (layer instanceof DrOvSpriteLayer)
			getSprite().removeChild(layer.sprite());
		m_layers.remove(index);
		layer.setOverlay(null);
	}

	/**
	 * Removes every root child in one call, then detaches each layer before the list is emptied.
	 */
	public void removeAllLayers() {
		super.getSprite().removeChildren();
		for (DrOvLayer layer : m_layers)
			layer.setOverlay(null);
		m_layers.clear();
	}

	public DrOvLayer layerAtIndex(int index) {
		// Throws on an out-of-range index.
		return m_layers.get(index);
	}

	/**
	 * Linear search; with duplicate uids the first match wins, and null is returned when there is
	 * no match.
	 */
	public DrOvLayer layerWithId(int id) {
		for (DrOvLayer layer : m_layers) {
			if (layer.uid() == id) {
				return layer;
			}
		}
		return null;
	}

	public void repaintAllLayers() {
		super.invalidate();
	}

	public void repaintAllLayersWithRect(RectF bounds) {
		super.invalidate(bounds);
	}

	public void clearAllLayers() {
		for (DrOvLayer layer : m_layers) {
			layer.clear();
		}
	}

	/**
	 * Returns the live matrix rather than a copy, so changing it alters this overlay's mapping.
	 */
	public Matrix matrixFromCanvasToOverlay() {
		return m_fromCanvasToViewport;
	}

	public Matrix matrixFromOverlayToCanvas() {
		return m_fromViewportToCanvas;
	}

	public PointF canvasPointFromOverlayPoint(PointF pt) {
		return IOSUtil.CGPointApplyAffineTransform(pt, m_fromViewportToCanvas);
	}

	public PointF overlayPointFromCanvasPoint(PointF pt) {
		return IOSUtil.CGPointApplyAffineTransform(pt, m_fromCanvasToViewport);
	}

	// Detaches all layers from this overlay
	public void destroy() {
		removeAllLayers();
	}

	public void setIsVisible(boolean value) {
		super.setVisible(value);
	}

	// Display density of the viewport, or 1 when there is no viewport
	public float density() {
		Viewport vp = getViewport();
		if (vp != null) {
			return vp.getResources().getDisplayMetrics().density;
		} else {
			return 1.0f;
		}
	}

	// The overlay reports every point as contained
	public boolean containsPoint(PointF pt) {
		return true;
	}
}
