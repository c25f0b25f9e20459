/*
 * Resolves a fixed RGB color into an android Paint and reuses the caller's Paint when one is
 * given. BLACK and WHITE are shared instances.
 */
package com.zenvitec.df.sprite;

// --------------------------------------------------------------------------------
// PaintSolid
// --------------------------------------------------------------------------------

// 単色の塗りです。色は RGB で指定し、透明度は描画側（Graphics の alpha）で指定します。
public class PaintSolid implements Paint {

	// Black.
	public static final PaintSolid BLACK = new PaintSolid(0x000000);

	// White.
	public static final PaintSolid WHITE = new PaintSolid(0xffffff);

	// Color.
	private final int color;

	// Creates the paint.
	public PaintSolid(int color) {
		this.color = color;
	}

	// Returns the color as given.
	public int getColor() {
		return color;
	}

	// Resolves the paint.
	@Override
	public android.graphics.Paint resolve(android.graphics.Paint result) {
		if (result == null) {
			result = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		}
		// Clearing the shader matters when result is reused, because a shader left from another
		// paint would override the color.
		result.setShader(null);
		// The alpha byte is set opaque; the drawing context applies the alpha of each call.
		result.setColor(0xff000000 | (color & 0xffffff));
		return result;
	}

	@Override
	public String toString() {
		return "{PaintSolid color=" + Integer.toHexString(color) + "}";
	}

}
