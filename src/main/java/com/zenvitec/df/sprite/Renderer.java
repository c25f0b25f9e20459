/*
 * Lets a Layer change how its content is painted by swapping renderers.
 */
package com.zenvitec.df.sprite;

/**
 * Paints the content of a Layer: as vectors, as a bitmap, or over the main renderer.
 */
interface Renderer
{
	/** the layer to paint; null detaches the renderer */
	void setOwner(Layer layer);

	void paint(CanvasContext ctx);
}
