/*
 * Holds one color as four float channels, nominally 0 to 1, and converts it to and from packed
 * Android ARGB ints and a DataArchiver stream. The int-taking constructor and set(int) divide each
 * 8-bit channel by 255, getUIColor scales back, and serialize reads or writes depending on the
 * archiver's direction.
 */
package com.zenvitec.un.text.model;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

public class ColorComponent {

	public float alpha;
	public float red;
	public float green;
	public float blue;

	//
	// Constructor
	//
	public ColorComponent(DataArchiver ar) {
		// initializer
		this.serialize(ar);
	}

	public ColorComponent(ColorComponent src) {
		this.alpha = src.alpha;
		this.red = src.red;
		this.green = src.green;
		this.blue = src.blue;
	}

	public ColorComponent(float inAlpha, float inRed, float inGreen, float inBlue) {
		this.alpha = inAlpha;
		this.red = inRed;
		this.green = inGreen;
		this.blue = inBlue;
	}

	/**
	 * デバイス表現の色を RGB カラーコンポーネントで構築する
	 */
	public ColorComponent(int inUIColor) {
		// Each 8-bit channel is divided by 255, so 0xFF gives 1.0 and 0x80 gives 128/255, about
		// 0.502.
		this.alpha = (float) Color.alpha(inUIColor) / 255.0f;
		this.red = (float) Color.red(inUIColor) / 255.0f;
		this.green = (float) Color.green(inUIColor) / 255.0f;
		this.blue = (float) Color.blue(inUIColor) / 255.0f;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (null == o) {
			return false;
		}
		if (!(o instanceof ColorComponent)) {
			return false;
		}
		ColorComponent c = (ColorComponent) o;

		// Channels are compared with float !=, so a NaN channel never matches and 0.0 equals -0.0.
		return !((alpha != c.alpha) || (red != c.red) || (green != c.green) || (blue != c.blue));
	}

	public void set(float inAlpha, float inRed, float inGreen, float inBlue) {
		this.alpha = inAlpha;
		this.red = inRed;
		this.green = inGreen;
		this.blue = inBlue;
	}

	public void set(int inUIColor) {
		this.alpha = (float) Color.alpha(inUIColor) / 255.0f;
		this.red = (float) Color.red(inUIColor) / 255.0f;
		this.green = (float) Color.green(inUIColor) / 255.0f;
		this.blue = (float) Color.blue(inUIColor) / 255.0f;
	}

	public void set(ColorComponent color) {
		this.alpha = color.alpha;
		this.red = color.red;
		this.green = color.green;
		this.blue = color.blue;
	}

	public int getUIColor() {
		// Scaling truncates toward zero: 0.5 becomes 127 (127.5 cut down) and 1.0 becomes 255.
		int a = (int) (this.alpha * 255.0f);
		int r = (int) (this.red * 255.0f);
		int g = (int) (this.green * 255.0f);
		int b = (int) (this.blue * 255.0f);

		// Channels above 1.0 are capped here, so 1.2 gives 306 and then 255.
		a = Math.min(a, 255);
		r = Math.min(r, 255);
		g = Math.min(g, 255);
		b = Math.min(b, 255);

		return Color.argb(a, r, g, b);
	}

	public int serialize(DataArchiver ar) {
		int rc = 0;
		// The stream order is red, green, blue, alpha rather than field order, and both branches
		// must keep that same order.
		if (ar.isStoring()) {
			// storing
			rc += ar.writeFloat32(this.red);
			rc += ar.writeFloat32(this.green);
			rc += ar.writeFloat32(this.blue);
			rc += ar.writeFloat32(this.alpha);
		} else {
			// loading
			this.red = ar.readFloat32();
			this.green = ar.readFloat32();
			this.blue = ar.readFloat32();
			this.alpha = ar.readFloat32();
		}
		// Only the storing branch adds byte counts, so a load returns 0.
		return rc;
	}
}
