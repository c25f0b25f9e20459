/*
 * Lists ink types with the 16-bit codes that StrokeInk writes to and reads from archives.
 */
package com.zenvitec.mazecclient.stroke;

public enum StrokeInkType {
    NONE        ( (short)0 ),
    /** 単色（上位にカラーを1つ持つ） */
    PLAIN       ( (short)1 ),
    /** グラデーション（上位にカラーを2つ持つ） */
    GRADIATION  ( (short)2 ),
    /** 立体カリグラ（上位にカラーを2つ持つ） */
    CUBIC2SURFACE ( (short)3 );

    private short v;
    StrokeInkType( short val ) {
        v = val;
    };
    public short getInt16Value() {
        return v;
    }
    public static StrokeInkType valueOf( short value ) {
        // Searches the constants in order; a code with no match, such as 4, returns null.
        for ( StrokeInkType vType: StrokeInkType.values() ) {
            if ( vType.getInt16Value() == value ) {
                return vType;
            }
        }
        return null;
    }
};
