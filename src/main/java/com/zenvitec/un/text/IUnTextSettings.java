package com.zenvitec.un.text;

/**
 * Default text-unit style settings, with colors and styles passed as strings.
 */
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
    /**
     * The parameter name differs, but this sets the background color read by
     * getTextUnitBackgroundColor.
     */
    void setTextUnitBackgroundColor(String foundationColor);
    float getTextUnitBackgroundColorAlpha();
    void setTextUnitBackgroundColorAlpha(float foundationColorAlpha);

    float getTextUnitLineHeight();
    void setTextUnitLineHeight(float lineHeight);

    String getTextUnitRuledLineStyle();
    void setTextUnitRuledLineStyle(String ruledLineStyle);

    boolean getTextUnitVerticalWriting();
    void setTextUnitVerticalWriting(boolean verticalWriting);
}
