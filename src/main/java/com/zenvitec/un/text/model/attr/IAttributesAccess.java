/*
 * Lets one piece of code edit either kind of mutable attributes. Size, weight, colour and
 * background colour each pair a value with a use flag; underline and strikeout have no flag and
 * are plain booleans.
 */
package com.zenvitec.un.text.model.attr;

import com.zenvitec.un.text.model.ColorComponent;

/**
 * Setters shared by the mutable string and stroke attributes. Setting a value also turns on its
 * "use" flag; setUseXxx(false) drops the value so the default applies.
 */
public interface IAttributesAccess {
	void setUseFontSize(boolean use);
	void setFontSize(float fontSize);

	void setUseFontWeight(boolean use);
	void setFontWeight(int fontWeight);

	void setUnderline(boolean underline);
	void setStrikeout(boolean strikeout);

	void setUseColor(boolean use);
	void setColor(ColorComponent color);

	void setUseBackgroundColor(boolean use);
	void setBackgroundColor(ColorComponent color);
}
