/*
 * Pairs an ink type code with an array of colour ints; the TYPE_ constants name three codes, but
 * any int is accepted. The constructor copies the array, and equals and hashCode compare the type
 * and the colours element by element.
 */
package com.zenvitec.mazecapi;

import java.util.Arrays;

public class StrokeInk {
    public static final int TYPE_PLAIN = 1;
    public static final int TYPE_GRADIATION = 2;
    public static final int TYPE_CUBIC2SURFACE = 3;

    private int _inkType;
    private int[] _colors;

    public StrokeInk(int type, int[] colors) {
        _inkType = type;
        // Copying detaches the ink from the caller's array. A null colors array throws
        // NullPointerException here.
        _colors = colors.clone();
    }
    
    public int getType() {
        return _inkType;
    }

    /**
     * Returns the internal array itself, so writing into it changes what equals and hashCode see.
     */
    public int[] getColors() {
        return _colors;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StrokeInk)) {
            return false;
        }
        
        StrokeInk other = (StrokeInk) obj;
        
        if (_inkType != other._inkType) {
            return false;
        }
        
        int colors_length = _colors.length;
        if (colors_length != other._colors.length) {
            return false;
        }
        
        for (int i = 0; i < colors_length; i++) {
            if (_colors[i] != other._colors[i]) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the colours by content, which matches the element-wise loop in
        // equals.
        return _inkType ^ Arrays.hashCode(_colors);
    }

}
