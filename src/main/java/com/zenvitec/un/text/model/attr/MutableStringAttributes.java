/*
 * Adds setters and a selective copy to StringAttributes by writing straight into the inherited
 * fields. The IAttributesAccess setters change the attributes shared with strokes; the rest change
 * string-only settings such as font name, italic, spell mark and the composing colours.
 * overwriteOtherAttributes merges another set of attributes one property at a time, as chosen by a
 * flag set, and returns this so calls can be chained.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

import java.util.EnumSet;

/**
 * String attributes that can be changed.
 */
public class MutableStringAttributes extends StringAttributes implements IAttributesAccess {

	public MutableStringAttributes() {
		super();
	}

	/** A copy of src, including the font, italic, spell and composing settings. */
	public MutableStringAttributes(StringAttributes src) {
		super(src);
	}

	/** A copy of the common attributes of src; the string-only settings start at their defaults. */
	public MutableStringAttributes(Attributes src) {
		super(src);
	}

	/**
	 * Takes from other the properties named in owFlag, including the string-only ones (font name,
	 * italic, spell mark, composing colours and underline). A null or empty owFlag changes nothing.
	 * @return this
	 */
	@Override
	public MutableStringAttributes overwriteOtherAttributes(Attributes other, EnumSet<PropertyFlag> owFlag) {
		// Checked before the superclass call, so neither the common nor the string-only properties
		// change when there is no source or no flag.
		if (other == null || owFlag == null || owFlag.isEmpty()) {
			return this;
		}
		// The superclass copies the common properties first. String-only properties follow only
		// when other is itself StringAttributes, so a source of any other kind passes on just the
		// common ones.
		super.overwriteOtherAttributes(other, owFlag);
		if (other instanceof StringAttributes) {
			StringAttributes o = (StringAttributes) other;
			if (owFlag.contains(PropertyFlag.FontName)) {
				this.fontName = o.fontName;
			}
			if (owFlag.contains(PropertyFlag.Italic)) {
				this.italic = o.italic;
			}
			if (owFlag.contains(PropertyFlag.SpellErrorMark)) {
				this._spellErrorMark = o._spellErrorMark;
			}
			// The use flag moves together with its value, so this ends in the same state as the
			// source: if the source has its composing colour off, this one's is turned off too.
			if (owFlag.contains(PropertyFlag.ComposingColor)) {
				this._useComposingColor = o._useComposingColor;
				this._composingColor = o._composingColor;
			}
			if (owFlag.contains(PropertyFlag.ComposingBgColor)) {
				this._useComposingBgColor = o._useComposingBgColor;
				this._composingBgColor = o._composingBgColor;
			}
			if (owFlag.contains(PropertyFlag.ComposingUnderline)) {
				this._composingUnderline = o._composingUnderline;
			}
		}
		return this;
	}

	//------------------------------------------------------------------------------------------
	// IAttributesAccess

	@Override
	public void setUseFontSize(boolean use) {
		// Only the flag changes; fontSize keeps its last value, and turning the flag back on
		// brings that value back.
		this.useFontSize = use;
	}

	@Override
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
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

	/**
	 * No use flag exists here: the boolean itself is the setting, and false means no underline.
	 */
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

	//------------------------------------------------------------------------------------------
	// string only

	/** null means the default font. */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	/** Red wavy line under a spelling error. */
	public void setSpellErrorMark(boolean mark) {
		this._spellErrorMark = mark;
	}

	/** Underline of text being composed by the input method. */
	public void setComposingUnderline(boolean underline) {
		this._composingUnderline = underline;
	}

	/**
	 * Takes a packed int colour, not a ColorComponent as setColor does.
	 */
	public void setComposingColor(int color) {
		this._composingColor = color;
		this._useComposingColor = true;
	}

	/**
	 * Clears both the flag and the value, unlike setUseColor(false), which keeps the value: after
	 * setComposingColor(0xffff0000) and then this call, the flag is false and the value is 0.
	 */
	public void resetComposingColor() {
		this._useComposingColor = false;
		this._composingColor = 0;
	}

	public void setComposingBgColor(int color) {
		this._composingBgColor = color;
		this._useComposingBgColor = true;
	}

	/**
	 * Clears both the flag and the value, the same way resetComposingColor does.
	 */
	public void resetComposingBgColor() {
		this._useComposingBgColor = false;
		this._composingBgColor = 0;
	}
}
