/*
 * Reads a line's style, weight, color and alpha from model properties named by a prefix plus a
 * fixed key, and applies them to a Graphics. Defaults come from an optional description map or
 * built-in values. Every getter reads the model on each call, so edits to the model take effect at
 * the next applyToGraphics without rebuilding the object.
 */
package com.zenvitec.un.form;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.WebColor;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.LineCap;
import com.zenvitec.df.sprite.LineJoin;
import com.zenvitec.df.sprite.PaintSolid;

import java.util.Map;

public class UnFormLineStyle
{
    public static class ModelDef
    {
        public static final String STYLE	= "style";
        public static final String WEIGHT	= "weight";
        public static final String COLOR	= "color";
        public static final String ALPHA	= "alpha";
    }

    /***************************************************************************
     * enum
     **************************************************************************/
    public enum LineStyle
    {
        NONE(0),
        SOLID(1),
        DOTTED(2),
        DASHED(3),
        DOT(4),
        CROSS(5) ;

        private int m_value;

        LineStyle(int value)
        {
            m_value = value ;
        }
        
        public int getIntValue()
        {
            return this.m_value ;
        }

        /**
         * Returns null for an int that matches no constant.
         */
        public static LineStyle valueOf(final int value)
        {
            for (LineStyle style : LineStyle.values()) {
                if (style.getIntValue() == value) {
                    return style;
                }
            }
            return null;
        }
    };

    /***************************************************************************
     * member data
     **************************************************************************/
    IModel m_model;
	String m_propname_style;
	String m_propname_weight;
	String m_propname_color;
	String m_propname_alpha;
    
    LineStyle	m_def_style;
    double 		m_def_weight;
    String 		m_def_color;
    double 		m_def_alpha;
	
    /***************************************************************************
     * public member function
     **************************************************************************/
    public UnFormLineStyle(IModel model, String propname_prefix, Map<String, Object> description)
    {
        m_model = model;
        // Property names are the prefix concatenated with the key, so a prefix "top_" reads
        // "top_style", "top_weight", "top_color" and "top_alpha".
        m_propname_style  = propname_prefix + ModelDef.STYLE;
        m_propname_weight = propname_prefix + ModelDef.WEIGHT;
        m_propname_color  = propname_prefix + ModelDef.COLOR;
        m_propname_alpha  = propname_prefix + ModelDef.ALPHA;

        setDefValue(description);
    };
    
    /**
     * Built-in defaults are no line, weight 0.30, "#000000" and alpha 1. A key present in the
     * description overrides its default, and the STYLE entry must already be a LineStyle instance
     * because it is cast.
     */
    void setDefValue(Map<String, Object> description)
    {
    	m_def_style  = LineStyle.NONE;
    	m_def_weight = 0.30;
    	m_def_color  = "#000000";
    	m_def_alpha  = 1;
    	
        if (description != null)
        {
        	if (description.containsKey(ModelDef.STYLE) == true)  m_def_style  = (LineStyle)description.get(ModelDef.STYLE);
        	if (description.containsKey(ModelDef.WEIGHT) == true) m_def_weight = CmUtils.toDouble(description.get(ModelDef.WEIGHT), 0.0f);
        	if (description.containsKey(ModelDef.COLOR) == true)  m_def_color  = CmUtils.toString(description.get(ModelDef.COLOR));
        	if (description.containsKey(ModelDef.ALPHA) == true)  m_def_alpha  = CmUtils.toDouble(description.get(ModelDef.ALPHA), 0.0f);;
        }
    }
    public boolean enabled() { return (this.getStyle() != LineStyle.NONE); }

    /**
     * The default is passed as its int, so a model without the property yields the default style.
     * A stored int that matches no constant yields null.
     */
    public LineStyle getStyle()
    {
    	int style = this.m_def_style.getIntValue();
        
        return LineStyle.valueOf(m_model.getPropertyAsInt(m_propname_style, style));
    }

    public float getWeight()
    {
        return (float)this.m_model.getPropertyAsDouble(this.m_propname_weight, this.m_def_weight);
    }

    public String getColor()
    {
        // A model value overrides the default color only when one is actually set.
        String ret = m_model.getPropertyAsString(this.m_propname_color);

    	// モデルに設定されたカラーを優先する
        if (null != ret)
        {
        	return ret;
        }

        return this.m_def_color;
    }

    public float getAlpha()
    {
        return (float)this.m_model.getPropertyAsDouble(this.m_propname_alpha, this.m_def_alpha);
    }

    public void applyToGraphics(Graphics g)
    {
        float w = this.getWeight();
        g.setLineWidth(w);
        
        // If the color string cannot be parsed into a color, the line paint is set to null.
        Integer pColor = WebColor.colorWithString(this.getColor());
        
        g.setLinePaint((pColor != null) ? new PaintSolid(pColor) : null);

        g.setLineAlpha(this.getAlpha());
        
        g.setLineCap(LineCap.ROUND);
        g.setLineJoin(LineJoin.ROUND);
        
        // SOLID clears the dash pattern. DOTTED uses a dash of length w with a fixed gap of 10.
        // DASHED scales both parts with the weight, so w = 0.3 gives {1.2, 3.0}. NONE, DOT, CROSS
        // and a null style make no dash call, leaving the Graphics' current pattern in place.
        LineStyle style = this.getStyle();
        switch((style != null) ? style : LineStyle.NONE)
        {
            case SOLID:
                g.setLineDash(null);
                break;
            case DOTTED:
            {
                float dashes[] = { w, 10 };
                g.setLineDash(dashes);
                break;
            }           
            case DASHED:
            {
                float dashes[] = { 4 * w, 10 * w };
                g.setLineDash(dashes);
                break;
            }
            default:
                break;
        }
    }
};
