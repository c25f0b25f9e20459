/*
 * Paints the owner's stage through the viewport matrix. The dirty rectangle is converted to
 * content coordinates while the stage paints. Nothing is drawn when the owner or its viewport is
 * null.
 */
package com.zenvitec.df.sprite;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

class RenderAsVector implements Renderer
{

	private Layer owner;

	RenderAsVector()
	{
	}

	private void paintAsVector(Viewport viewport, CanvasContext ctx)
	{
		Canvas canvas = ctx.getCanvas();
		canvas.save();
		Matrix m = viewport.getViewportMatrix();
		canvas.concat(m);
		RectF dirtyRect = ctx.getDirtyRect();
		float old_left = dirtyRect.left;
		float old_top = dirtyRect.top;
		float old_right = dirtyRect.right;
		float old_bottom = dirtyRect.bottom;
		Matrix viewportInvMatrix = viewport.getViewportInverseMatrix();
		// mapRect changes the context's dirty rect in place into content coordinates for the
		// stage. The saved edges are put back afterwards, so the caller sees screen coordinates
		// again.
		viewportInvMatrix.mapRect(dirtyRect);
		paintContent(ctx);
		dirtyRect.left = old_left;
		dirtyRect.top = old_top;
		dirtyRect.right = old_right;
		dirtyRect.bottom = old_bottom;
		canvas.restore();
	}

	private void paintContent(CanvasContext ctx)
	{
		Stage stage = owner.getStage();
		// A layer without a stage paints nothing.
		if (stage != null)
			stage.paint(ctx);
	}

	// ----- Renderer --------------------------------------------------

	public void setOwner(Layer layer)
	{
		owner = layer;
	}

	public void paint(CanvasContext ctx)
	{
		if (owner != null)
		{
			Viewport viewport = owner.getViewport();
			if (viewport != null)
				paintAsVector(viewport, ctx);
		}
	}
}
