/*
 * Holds the stroke and optional fill settings for a rubber-band frame outline and copies them onto
 * a Graphics object. Callers adjust the fields through the setters, then call applyToGraphics with
 * a scale factor. Line width and dash lengths are multiplied by that factor, while colors, alphas
 * and the cap shape pass through unchanged. The fill is applied only when a fill color is set, so
 * with the default null the Graphics fill settings are left as they were.
 */
package com.zenvitec.rb;

import android.graphics.Color;

import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.ui.UIUtils;

public class RbPathStyle {
    /// 枠線の描画に使う線の太さ。
    private float _lineWidth = 4.285714f;
    
    /// 枠線の端点の形状。
    private LineCap _lineCap = LineCap.BUTT;

    /// 枠線の色。
    private int _lineColor = UIUtils.rubberBandFrameLineColor();

    /// 枠線のアルファ値。
    private float _lineAlpha = Color.alpha(_lineColor)/255f;
    
    // 破線ピッチ。
    private float[] _lineDash = new float[] {8.571428f, 5.714286f};
    
    /// 有効な内部領域の色。
    private Integer _fillColor = null;  //  invalid
    
    /// 有効な内部領域のアルファ値。
    private float _fillAlpha = 0.f;
    
    /// 枠線の描画に使う線の太さを返す。
    public float lineWidth() { 
        return _lineWidth;
    }

    /// 枠線の描画に使う線の太さを設定する。
    public void setLineWidth(float value) {
        _lineWidth = value;
    }

    /// 枠線の端点の形状を返す。
    public LineCap lineCap() {
        return _lineCap;
    }
    
    /// 枠線の端点の形状を設定する。
    public void setLineCap(LineCap value) {
        _lineCap = value;
    }
    
    /// 枠線の色を返す。
    public int lineColor() {
        return _lineColor;
    }
    
    /// 枠線の色を設定する。
    public void setLineColor(int value) {
        _lineColor = value;
    }

    /// 枠線のアルファ値を返す。
    public float lineAlpha() { 
        return _lineAlpha; 
    }
    
    /// 枠線のアルファ値を設定する。
    public void setLineAlpha(float value) {
        _lineAlpha = value;
    }

    /// 破線のパターンを返す。
    public float[] lineDash() {
        return _lineDash;
    }
    
    /// 破線のパターンを設定する。
    public void setLineDash(float[] value) {
        _lineDash = value;
    }

    /// 内部領域の色。有効でない場合はnullを返す。
    public Integer fillColor() { 
        return _fillColor;
    }

    /// 内部領域の色。nullの場合は無効。
    public void setFillColor(Integer value) {
        _fillColor = value;
    }
    
    /// 内部領域のアルファ値を返す。
    public float fillAlpha() {
        return _fillAlpha;
    }
    
    /// 内部領域のアルファ値を設定する。
    public void setFillAlpha(float value) {
        _fillAlpha = value;
    }

    public RbPathStyle() {}
    
    /**
     * Width and dash are scaled so the frame keeps its proportions at any zoom, e.g. t_scale 2
     * turns width 4.285714 into 8.571428.
     */
    public void applyToGraphics(Graphics gh, float t_scale)
    {
        gh.setLineWidth(this._lineWidth*t_scale);
        gh.setLineCap(this._lineCap);
        
        // 破線は大きさにしたがってスケールさせる。
        if (t_scale != 1.0f) {
            float[] _scaled_line_dash = new float[_lineDash.length];
            for (int i = 0; i <_lineDash.length; i ++) {
                _scaled_line_dash[i] = _lineDash[i] * t_scale;
            }
            gh.setLineDash(_scaled_line_dash);
        } else {
            gh.setLineDash(_lineDash);
        }
        
        gh.setLinePaint(new PaintSolid(_lineColor));
        gh.setLineAlpha(_lineAlpha);
        // Fill alpha is only meaningful with a fill paint, so both are set together or not at all.
        if (_fillColor != null) {
            gh.setFillPaint(new PaintSolid(_fillColor));
            gh.setFillAlpha(_fillAlpha);
        }
    }
}
