/*
 * Provides getter and setter pairs for text unit settings: font color, family and size, border
 * style, background color and its alpha, line height, ruled line style and vertical writing.
 * Colors and styles are passed as strings, sizes and alpha as floats, and vertical writing as a
 * flag.
 */
package com.zenvitec.un.text;

public interface IUnTextSettings {
    String getTextUnitFontColor();
    void setTextUnitFontColor(String fontColor);
    String getTextUnitFontFamily();
    void setTextUnitFontFamily(String fontFamily);
    float getTextUnitFontSize();
    void setTextUnitFontSize(float fontSize);

    String getTextUnitBorderStyle();
    void setTextUnitBorderStyle(String borderStyle);

    String getTextUnitBackgroundColor();
    void setTextUnitBackgroundColor(String textUnitBackgroundColor);
    float getTextUnitBackgroundColorAlpha();
    void setTextUnitBackgroundColorAlpha(float textUnitBackgroundColorAlpha);

    float getTextUnitLineHeight();
    void setTextUnitLineHeight(float lineHeight);

    String getTextUnitRuledLineStyle();
    void setTextUnitRuledLineStyle(String ruledLineStyle);

    boolean getTextUnitVerticalWriting();
    void setTextUnitVerticalWriting(boolean verticalWriting);
}
