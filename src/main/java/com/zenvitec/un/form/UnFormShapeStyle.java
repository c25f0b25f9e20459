/*
 * Extends UnFormLineStyle's prefix-plus-key property scheme with a fill color and fill alpha. Line
 * attributes are delegated to an inner UnFormLineStyle built from the same model, prefix and
 * description. applyToGraphics sets the line attributes first and then the fill attributes.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.Map;

public class UnFormShapeStyle
{
	public static class ModelDef
    {
        public static final String FILL_COLOR = "fillColor";
        public static final String FILL_ALPHA = "fillAlpha";
    }

	UnFormLineStyle m_lineStyle;
    IModel m_model;
    String m_attrname_fillColor;
    String m_attrname_fillAlpha;
    String m_propname_fillColor;
    String m_propname_fillAlpha;
    
    String m_def_fillColor;
    double m_def_fillAlpha;

    public UnFormShapeStyle(IModel model, String propname_prefix, Map<String, Object> description)
    {
        m_lineStyle = new UnFormLineStyle(model, propname_prefix, description);

        m_model = model;
        m_attrname_fillColor = ModelDef.FILL_COLOR;
        m_attrname_fillAlpha = ModelDef.FILL_ALPHA;
        
        // The same prefix as the line style, so "top_" reads "top_fillColor" and "top_fillAlpha".
        m_propname_fillColor = propname_prefix + ModelDef.FILL_COLOR;
        m_propname_fillAlpha = propname_prefix + ModelDef.FILL_ALPHA;
        
        setDefValue(description);
    }
    
    /**
     * Without a description the fill defaults to no color and alpha 0. A FILL_COLOR entry must be
     * a String, because it is cast.
     */
    private void setDefValue(Map<String, Object> description)
    {
        m_def_fillColor = null;
    	m_def_fillAlpha = 0.0f;
    	
        if (description != null)
        {
        	String description_fillColor = (String) description.get(ModelDef.FILL_COLOR);
        	if (description_fillColor != null)
        	{
        		m_def_fillColor = description_fillColor;
        	}
        	
        	Object description_fillAlpha = description.get(ModelDef.FILL_ALPHA);
        	if (description_fillAlpha != null)
        	{
        		m_def_fillAlpha = CmUtils.toDouble(description_fillAlpha);
        	}
        }
    }
    
    /**
     * A shape counts as drawn if its outline is enabled or a fill color exists in the model or the
     * defaults.
     */
    public boolean enabled() { return m_lineStyle.enabled() || (this.fillColor() != null); }

    public UnFormLineStyle.LineStyle getStyle() { return m_lineStyle.getStyle(); }
    public double getWeight() { return m_lineStyle.getWeight(); }
    public String getColor() { return m_lineStyle.getColor(); }
    public float getAlpha() { return m_lineStyle.getAlpha(); }

    public String fillColor()
    {
        // A fill color set in the model takes priority over the default.
        String ret = m_model.getPropertyAsString(m_propname_fillColor);
 
        // モデルに設定されたカラーを優先する
        if (null != ret)
        {
        	return ret;
        }

        return m_def_fillColor;
    };
    
    public float fillAlpha()
    {
        return (float)m_model.getPropertyAsDouble(this.m_propname_fillAlpha, this.m_def_fillAlpha);
    };

    public void applyToGraphics(Graphics g)
    {
        m_lineStyle.applyToGraphics(g);

        String fillColor = this.fillColor();
        if (fillColor != null)
        {
        	// 0xFF000000 is passed as the fallback for when the color string cannot be parsed.
        	Integer pColor = WebColor.colorWithString(fillColor, 0xFF000000);
            g.setFillPaint(new PaintSolid(pColor));
        }
        else
        {
        	g.setFillPaint(null);
        }

        // Set in both branches, so a null fill paint is still paired with the current fill alpha.
        g.setFillAlpha(this.fillAlpha());
    };
};
