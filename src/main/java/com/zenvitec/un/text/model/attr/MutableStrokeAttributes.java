/*
 * Gives StrokeAttributes setters so font size, weight, underline, strikeout, colour and background
 * colour can be changed in place, and narrows the overwrite method to return this type for
 * chaining. Each value setter also turns on its matching use flag, so setting a value makes it
 * take effect. The setUse methods switch a value on or off without touching the stored value.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

import java.util.EnumSet;

/**
 * Stroke attributes that can be changed.
 */
public class MutableStrokeAttributes extends StrokeAttributes implements IAttributesAccess {

	public MutableStrokeAttributes() {
		super();
	}

	/** A copy of src (the colours are shared, as in Attributes' copy constructor). */
	public MutableStrokeAttributes(Attributes src) {
		super(src);
	}

	/**
	 * Takes from other the properties named in owFlag. A null or empty owFlag changes nothing.
	 * @return this
	 */
	@Override
	public MutableStrokeAttributes overwriteOtherAttributes(Attributes other, EnumSet<PropertyFlag> owFlag) {
		// The superclass copy runs only with a non-null source and at least one flag.
		if (other == null || owFlag == null || owFlag.isEmpty()) {
			return this;
		}
		super.overwriteOtherAttributes(other, owFlag);
		return this;
	}

	@Override
	public void setUseFontSize(boolean use) {
		this.useFontSize = use;
	}

	@Override
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
		// Because the value is kept, a later setUseFontSize(false) hides it and
		// setUseFontSize(true) brings the same size back.
		this.useFontSize = true;
	}

	@Override
	public void setUseFontWeight(boolean use) {
		this.useFontWeight = use;
	}

	@Override
	public void setFontWeight(int fontWeight) {
		this.fontWeight = fontWeight;
		this.useFontWeight = true;
	}

	@Override
	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	@Override
	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
	}

	@Override
	public void setUseColor(boolean use) {
		this.useColor = use;
	}

	@Override
	public void setColor(ColorComponent color) {
		this.color = color;
		this.useColor = true;
	}

	@Override
	public void setUseBackgroundColor(boolean use) {
		this._useBackgroundColor = use;
	}

	@Override
	public void setBackgroundColor(ColorComponent color) {
		this._backgroundColor = color;
		this._useBackgroundColor = true;
	}
}
