/*
 * Holds a pen style's line width, RGB color, alpha and an ink id, reading the first three from the
 * backing model in init_ and writing them back whenever their setters change a value. Every setter
 * path goes through a private update method that clamps the value, then a save method that removes
 * the model property when the value equals its default (width 1, black, alpha 1) and writes it
 * otherwise. Subclasses supply the pen type and their own equality, cloning and copying hooks. The
 * public clone and copy methods call those hooks first and then transfer the shared fields,
 * scaling the width. applyTo pushes the state into a Path or Graphics for drawing.
 */
package com.zenvitec.un.draw2.library.style.pen;

import android.graphics.Color;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Path;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.style.DrStStyle;
import com.zenvitec.un.draw2.library.style.DrStStyleType;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.math.DrUtMathUtility;

public abstract class DrStPenStyle extends DrStStyle
{

    // ==================================================================
    // Properties.
    // ==================================================================

    private float   m_lineWidth;
    /**
     * Kept within 0 to 1 by updateLineAlpha.
     */
    private float   m_lineAlpha;

    private int     m_lineColorRed;
    private int     m_lineColorGreen;
    private int     m_lineColorBlue;
    /**
     * Opaque packed color rebuilt from the three components by every updateLineColorRGB call; it
     * is null until the first such call, which is why applyTo falls back to black.
     */
    private Integer m_lineColor;

    /**
     * Not stored in the model and not part of equality; cloneWithScale carries it over, but
     * copyToPenStyle does not.
     */
    private String m_inkId;
    

    // ==================================================================
    // Model property key strings.
    // ==================================================================

    // ペンの種類.
    protected final static String MODEL_PROPERTY_PEN_TYPE   = "P";

    // ペンの太さ.
    protected final static String MODEL_PROPERTY_LINE_WIDTH = "W";

    // ペンの色.
    protected final static String MODEL_PROPERTY_LINE_COLOR = "C";

    // ペンのアルファ値.
    protected final static String MODEL_PROPERTY_LINE_ALPHA = "A";

    
    // ==================================================================
    // DrStStyleインターフェース.
    // ==================================================================
    
    @Override
    protected boolean init_()
    {
        // 各プロパティを取得する.
        float lineWidth = 1.0f;
        // These defaults (width 1, black, fully opaque) apply when there is no model or a property
        // is absent, matching the values the save methods treat as defaults and remove.
        int lineColorRed = 0, lineColorGreen = 0, lineColorBlue = 0;
        float lineAlpha = 1.0f;
        if (model() != null) {
            // プロパティ「太さ」.
            lineWidth = DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, 1.0f, model());
            // プロパティ「色」.
            Integer lineColor = DrAcModel.colorForName(MODEL_PROPERTY_LINE_COLOR, model());
            // A missing color property leaves black, the counterpart of saveLineColor removing the
            // property for black.
            if (lineColor != null) {
                lineColorRed = Color.red(lineColor);
                lineColorGreen = Color.green(lineColor);
                lineColorBlue = Color.blue(lineColor);
            }
            // プロパティ「不透明度(0-1)」.
            lineAlpha = DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_ALPHA, 1.0f, model());
        }
        
        // ペンの太さを更新する.
        updateLineWidth(lineWidth);
        // ペンの色を更新する.
        updateLineColorRGB(lineColorRed, lineColorGreen, lineColorBlue);
        // アルファ値を更新する.
        updateLineAlpha(lineAlpha);
        
        return true;
    }
    
    @Override
    protected DrStStyleType type_()
    {
        return DrStStyleType.PEN;
    }

    @Override
    protected boolean isEqualToStyle_(DrStStyle style)
    {
        // The type check guards the cast below; any non-pen style is unequal.
        if (style.type() != DrStStyleType.PEN) {
            // ペンスタイル以外とは等しくならない.
            return false;
        }
        DrStPenStyle penStyle = (DrStPenStyle)style;
        return isEqualToPenStyle(penStyle);
    }

    @Override
    protected DrStStyle cloneWithFamily_(IModel targetFamilyModel)
    {
        // Scale 1 makes the clone keep the same width.
        return cloneWithScale(1.0f, targetFamilyModel);
    }

    @Override
    protected boolean copyToStyle_(DrStStyle style)
    {
        // A non-pen target is rejected before the cast, and nothing is copied.
        if (style.type() != DrStStyleType.PEN) {
            return false;
        }
        
        return copyToPenStyle((DrStPenStyle)style, 1.0f);
    }
    
    
    // ==================================================================
    // ペン種類の取得.
    // ==================================================================

    public DrStPenType penType()
    {
        return penType_();
    }

    protected abstract DrStPenType penType_();

    // ==================================================================
    // ペンの太さの取得/設定.
    // ==================================================================

    public float lineWidth()
    {
        return m_lineWidth;
    }

    public void setLineWidth(float lineWidth)
    {
        // Exact comparison against the stored, already clamped value. An unchanged value skips the
        // model write, while a negative input is still clamped to 0 and saved.
        if (m_lineWidth != lineWidth) {
            updateLineWidth(lineWidth);
            saveLineWidth();
        }
    }

    // ==================================================================
    // ペンの色の取得/設定.
    // ==================================================================
    
    public int lineColorRed()
    {
        return m_lineColorRed;
    }
    
    public int lineColorGreen()
    {
        return m_lineColorGreen;
    }
    
    public int lineColorBlue()
    {
        return m_lineColorBlue;
    }
    
    public Integer lineColor()
    {
        return m_lineColor;
    }

    // ==================================================================
    // ペンのアルファ値の取得/設定.
    // ==================================================================
    
    public float lineAlpha()
    {
        return m_lineAlpha;
    }

    public void setLineAlpha(float lineAlpha)
    {
        if (m_lineAlpha != lineAlpha) {
            updateLineAlpha(lineAlpha);
            saveLineAlpha();
        }
    }

    public String inkId() {return m_inkId;}
    public void setInkId(String value) {m_inkId = value;}

    public void setLineColorRGB(int lineColorRed, int lineColorGreen, int lineColorBlue)
    {
        // Only a real change in some component triggers the clamp and the model write.
        if (m_lineColorRed != lineColorRed || m_lineColorGreen != lineColorGreen || m_lineColorBlue != lineColorBlue) {
            updateLineColorRGB(lineColorRed, lineColorGreen, lineColorBlue);
            saveLineColor();
        }
    }
    
    public void setLineColorWithColor(Integer lineColor)
    {
        int lineColorRed = 0, lineColorGreen = 0, lineColorBlue = 0;

        // A null color means black, and the alpha byte of a given color is discarded; opacity
        // comes only from setLineAlpha.
        if (lineColor != null) {
            lineColorRed = Color.red(lineColor);
            lineColorGreen = Color.green(lineColor);
            lineColorBlue = Color.blue(lineColor);
        }
        setLineColorRGB(lineColorRed, lineColorGreen, lineColorBlue);
    }

    // ==================================================================
    // ペンスタイルの同値性を調べる.
    // ==================================================================

    protected abstract boolean isEqualToPenStyle_(DrStPenStyle penStyle);
    
    public boolean isEqualToPenStyle(DrStPenStyle penStyle)
    {
        if (penStyle == null) {
            return false;
        }
        // The same instance is equal without comparing fields. Otherwise the shared fields are
        // compared first and the subclass hook second, so the hook only sees styles that already
        // match on width, color and alpha.
        if (penStyle == this) {
            return true;
        }

        if (checkEquality(this, penStyle) == false) {
            return false;
        }
        if (isEqualToPenStyle_(penStyle) == false) {
            return false;
        }

        return true;
    }
    
    
    // ==================================================================
    // ペンスタイルの複製を生成する.
    // ==================================================================
    
    protected abstract DrStPenStyle cloneWithScale_(float scale, IModel targetFamilyModel);

    public DrStPenStyle cloneWithScale(float scale, IModel targetFamilyModel)
    {
        // The subclass creates the instance; the shared fields are then set through the public
        // setters, so a clone backed by a model also saves them there.
        DrStPenStyle clone = cloneWithScale_(scale, targetFamilyModel);
        if (clone != null) {
            // Width is scaled, e.g. width 2.0 at scale 1.5 gives 3.0; color and alpha are copied
            // unchanged.
            clone.setLineWidth(m_lineWidth * scale);
            clone.setLineColorRGB(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
            clone.setLineAlpha(m_lineAlpha);
            clone.setInkId(inkId());
        } else {
            // A failed subclass clone is logged and null is returned to the caller.
            DrUtLogger.error(0, null);
        }
        return clone;
    }

    
    // ==================================================================
    // ペンスタイルの状態をコピーする.
    // ==================================================================
    
    protected abstract boolean copyToPenStyle_(DrStPenStyle peinStyle, float scale);
    
    public boolean copyToPenStyle(DrStPenStyle penStyle, float scale)
    {
        // If the subclass hook refuses, this method leaves the target's width, color and alpha
        // untouched.
        if (copyToPenStyle_(penStyle, scale) == false) {
            return false;
        }

        // The setters save to the target's model, and only values that differ from its current
        // state are written.
        penStyle.setLineWidth(m_lineWidth * scale);
        penStyle.setLineColorRGB(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
        penStyle.setLineAlpha(m_lineAlpha);

        return true;
    }

    
    // ==================================================================
    // ユーティリティースタティックメソッド.
    // ==================================================================

    public static IModel newEmptyPenStyleModelWithFamily(IModel model)
    {
        // スタイルの基本モデルを取得する.
        IModel styleModel = newEmptyStyleModelWithFamily(model);
        if (styleModel != null) {
            // Marks the new model as a pen style so that checkPenStyleModel accepts it.
            DrAcModel.setIntPropertyForName("T", DrStStyleType.PEN, styleModel);
        } else {
            DrUtLogger.error(0, null);
        }

        return styleModel;
    }

    public static boolean checkPenStyleModel(IModel styleModel)
    {
        // スタイルのモデルとして正当か?.
        if (DrStStyle.checkStyleModel(styleModel) == false) {
            return false;
        }

        // 種類がペンか?.
        DrStStyleType styleType = DrStStyle.getStyleTypeFromModel(styleModel);
        if (styleType != DrStStyleType.PEN) {
            return false;
        }

        return true;
    }
    
    /**
     * Returns NONE both when the property is missing and when the model is null or not a pen
     * style; only the latter is logged.
     */
    public static DrStPenType getPenTypeFromModel(IModel styleModel)
    {
        // ペンスタイルのモデルとして正当か?.
        if (styleModel != null && checkPenStyleModel(styleModel)) {
            // プロパティ「ペン種類」を取得する.
            return DrAcModel.intPropertyForName(MODEL_PROPERTY_PEN_TYPE, DrStPenType.NONE, styleModel) ;
        }
        
        DrUtLogger.error(0, null);
        
        return DrStPenType.NONE;
    }

    public static float getLineWidthFromModel(IModel model)
    {
        // ペンスタイルのモデルとして正当か?.
        if (model != null && checkPenStyleModel(model)) {
            // プロパティ「線の太さ」を取得する.
            return DrAcModel.floatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, 1.0f, model);
        }
        
        DrUtLogger.error(0, null);

        // An invalid model yields 0, not the default width 1 returned for a valid model without
        // the property.
        return 0.0f;
    }

    public static boolean checkEquality(DrStPenStyle penStyle1, DrStPenStyle penStyle2)
    {
        if (penStyle1 == null || penStyle2 == null) {
            return false;
        }
        if (penStyle1 == penStyle2) {
            return true;
        }
        // Width goes through DrUtMathUtility.checkEquality with the argument 5, color components
        // are compared exactly, and alpha is compared with exact float equality.
        if (DrUtMathUtility.checkEquality(penStyle1.lineWidth(), penStyle2.lineWidth(), 5) == false) {
            return false;
        }
        if (penStyle1.lineColorRed() != penStyle2.lineColorRed() || penStyle1.lineColorGreen() != penStyle2.lineColorGreen() || penStyle1.lineColorBlue() != penStyle2.lineColorBlue()) {
            return false;
        }
        if (penStyle1.lineAlpha() != penStyle2.lineAlpha()) {
            return false;
        }

        return true;
    }


    // ==================================================================
    // サブメソッド群.
    // ==================================================================
    
    private void updateLineWidth(float lineWidth)
    {
        // Negative widths become 0; there is no upper bound.
        m_lineWidth      = lineWidth < 0.0f ? 0.0f : lineWidth;
    }
    
    private void updateLineColorRGB(int lineColorRed, int lineColorGreen, int lineColorBlue)
    {
        int red       = lineColorRed, green       = lineColorGreen, blue       = lineColorBlue;
        // Any negative component resets all three to black, e.g. (-1, 200, 100) becomes (0, 0, 0).
        // Values above 255 are clamped one by one, e.g. (300, 10, 20) becomes (255, 10, 20).
        if (red < 0 || green < 0 || blue < 0) {
            red = green = blue = 0;
        }
        if (red > 255) {
            red = 255;
        }
        m_lineColorRed   = red;
        if (green > 255) {
            green = 255;
        }
        m_lineColorGreen = green;
        if (blue > 255) {
            blue = 255;
        }
        m_lineColorBlue  = blue;
        
        // Color.rgb yields a fully opaque color; the pen's transparency is kept separately in
        // m_lineAlpha.
        m_lineColor      = Color.rgb(m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
    }
    
    private void updateLineAlpha(float lineAlpha)
    {
        float alpha = lineAlpha;
        // Out-of-range values are clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        else if (alpha > 1.0f) {
            alpha = 1.0f;
        }
        m_lineAlpha = alpha;
    }
    
    private void saveLineWidth()
    {
        // Without a model, changes live only in this object.
        if (model() == null) {
            return;
        }
        // 幅を保存する.
        float lineWidth = m_lineWidth;
        // Width 1 is the default that init_ and getLineWidthFromModel assume, so it is removed
        // rather than stored.
        if (lineWidth != 1.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_LINE_WIDTH, lineWidth, model());
        }
        else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_WIDTH, model());
        }
    }
    
    private void saveLineColor()
    {
        if (model() == null) {
            return;
        }

        // 既定色(黒).
        if (m_lineColorRed == 0 && m_lineColorGreen == 0 && m_lineColorBlue == 0) {
            // Black is the default init_ assumes when the property is missing, so removing it
            // keeps the model sparse.
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_COLOR, model());
        }
        else {
            DrAcModel.setColorRGBForName(MODEL_PROPERTY_LINE_COLOR, m_lineColorRed, m_lineColorGreen, m_lineColorBlue, model());
        }
    }

    private void saveLineAlpha()
    {
        if (model() == null) {
            return;
        }

        // 非透過.
        float alpha = m_lineAlpha;
        // Fully opaque is the default, so alpha 1 removes the property.
        if (alpha != 1.0f) {
            DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_LINE_ALPHA, alpha, model());
        }
        else {
            DrAcModel.removePropertyForName(MODEL_PROPERTY_LINE_ALPHA, model());
        }
    }

    public void applyTo(Path path)
    {
        path.setLineWidth(m_lineWidth);
        // The width is always set, but paint and alpha are set only for a visible line, so a zero
        // width or alpha leaves the path's earlier paint and alpha in place.
        if (m_lineWidth > 0 && m_lineAlpha > 0) {
            path.setLinePaint(new PaintSolid((m_lineColor != null) ? m_lineColor : Color.BLACK));
            path.setLineAlpha(m_lineAlpha);
        }
    }

    public void applyTo(Graphics context)
    {
        context.setLineWidth(m_lineWidth);
        // Same rule as the Path overload: the width is always applied, and paint and alpha are
        // applied only when both width and alpha are positive.
        if (m_lineWidth > 0 && m_lineAlpha > 0) {
            context.setLinePaint(new PaintSolid((m_lineColor != null) ? m_lineColor : Color.BLACK));
            context.setLineAlpha(m_lineAlpha);
        }
    }

    public int getLineColorARGB() {
        // Alpha is scaled to a byte by truncation, e.g. 0.5 gives 127 (0.5 times 255 is 127.5),
        // then clamped to 0 through 255 before packing with the stored color components.
        int alpha8 = (int)(m_lineAlpha * 0xFF);
        if (alpha8 < 0x00) alpha8 = 0x00; else
        if (alpha8 > 0xFF) alpha8 = 0xFF;
        return Color.argb(alpha8, m_lineColorRed, m_lineColorGreen, m_lineColorBlue);
    }
}
