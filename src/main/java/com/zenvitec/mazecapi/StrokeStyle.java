/*
 * Mutable holder of stroke drawing settings, including an ink, a dash pattern, calligraphy values
 * and fountain properties. Setters store values as given, except the dash array, which is copied.
 * equals and hashCode both count the calligraphy fields only when the pen type is 3. They delegate
 * to StrokeInk and StrokeFountainProperties for the nested objects and treat null as equal only to
 * null.
 */
package com.zenvitec.mazecapi;

public class StrokeStyle {

    /**
     * Pen type code. The value 3 makes the calligraphy fields count in equals and hashCode.
     */
    private int _penType;
    private StrokeInk _ink;
    private int _lineColor;
    private float _lineWidthRatio;
    /**
     * Null means no dash pattern. equals treats null as different from any array, including an
     * empty one.
     */
    private float[] _lineDash = null;
    private float _calliAngle;
    private float _calliRate;
    private int _calliPaintType;
    private StrokeFountainProperties _fountainProps;
    
    public int getPenType() {
        return _penType;
    }

    public void setPenType(int penType) {
        _penType = penType;
    }
    
    public StrokeInk getInk() {
        return _ink;
    }

    public void setInk(StrokeInk ink) {
        _ink = ink;
    }
    
    public int getLineColor() {
        return _lineColor;
    }

    public void setLineColor(int lineColor) {
        _lineColor = lineColor;
    }
    
    public float getLineWidthRatio() {
        return _lineWidthRatio;
    }
    
    public void setLineWidthRatio(float lineWidthRatio) {
        _lineWidthRatio = lineWidthRatio;
    }
   
    /**
     * Returns the stored array itself, not a copy, so changes made by the caller affect equals and
     * hashCode.
     */
    public float[] getLineDash() {
        return _lineDash;
    }

    public void setLineDash(float[] lineDash) {
        // Copies a non-null array so that later changes to the caller's array don't reach this
        // style; null stays null.
        _lineDash = (lineDash != null) ? lineDash.clone() : lineDash;
    }

    public float getCalliAngle() {
        return _calliAngle;
    }

    public void setCalliAngle(float calliAngle) {
        _calliAngle = calliAngle;
    }

    public float getCalliRate() {
        return _calliRate;
    }

    public void setCalliRate(float calliRate) {
        _calliRate = calliRate;
    }
    
    public int getCalliPaintType() {
        return _calliPaintType;
    }
    
    public void setCalliPaintType(int type) {
        _calliPaintType = type;
    }
    
    public StrokeFountainProperties getFountainProperties() {
        return _fountainProps;
    }
    
    public void setFountainProperties(StrokeFountainProperties fountainProperties) {
        _fountainProps = fountainProperties;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StrokeStyle)) {
            return false;
        }
        
        StrokeStyle other = (StrokeStyle)obj;

        if (_penType != other._penType) {
            return false;
        }
        
        if (_ink != other._ink) {
            if (_ink == null || other._ink == null) {
                return false;
            } else if (!_ink.equals(other._ink)) {
                return false;
            }
        }
        
        if (_lineColor != other._lineColor) {
            return false;
        }
        
        // Floats are compared with !=, so 0.0 and -0.0 count as equal, and a NaN ratio never
        // equals anything.
        if (_lineWidthRatio != other._lineWidthRatio) {
            return false;
        }
        
        if (_lineDash != other._lineDash) {
            if (_lineDash == null || other._lineDash == null) {
                return false;
            }
            int dash_length = _lineDash.length;
            if (dash_length != other._lineDash.length) {
                return false;
            }
            for (int i = 0; i < dash_length; i++) {
                if (_lineDash[i] != other._lineDash[i]) {
                    return false;
                }
            }
        }
        
        // the calligraphy settings only count for pen type 3
        if (_penType == 3) {
            if (_calliAngle != other._calliAngle) {
                return false;
            }
            
            if (_calliRate != other._calliRate) {
                return false;
            }
            
            if (_calliPaintType != other._calliPaintType) {
                return false;
            }
        }
        
        if (_fountainProps != other._fountainProps) {
            if (_fountainProps == null || other._fountainProps == null) {
                return false;
            } else if (!_fountainProps.equals(other._fountainProps)) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Int fields are XORed, while the float settings are summed into one double and hashed
        // once at the end. For example, width ratio 1.0 with dash {2, 3} gives calc 6.0.
        // Calligraphy values join only for pen type 3, which keeps the hash consistent with
        // equals. Every field is mutable, so a style changed after being stored in a hash-based
        // collection stays filed under its old hash.
        int hashCode = _penType;
        if (_ink != null) {
            hashCode ^= _ink.hashCode();
        }
        hashCode ^= _lineColor;
        double calc = 0.0;
        calc += _lineWidthRatio;

        if (_lineDash != null) {
            for (float dash : _lineDash) {
                calc += dash;
            }
        }
        if (_penType == 3) {
            calc += _calliAngle;
            calc += _calliRate;
            hashCode ^= _calliPaintType;
        }
        if (_fountainProps != null) {
            hashCode ^= _fountainProps.hashCode();
        }
        hashCode ^= ((Double)calc).hashCode();

        return hashCode;
    }

}
