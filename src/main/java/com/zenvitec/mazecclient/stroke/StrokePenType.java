/*
 * Lists pen types with their 16-bit codes; no constant uses code 1.
 */
package com.zenvitec.mazecclient.stroke;

public enum StrokePenType {
    NONE        ( (short)0 ),
    STANDARD    ( (short)2 ),
    CALLIGRAPHY ( (short)3 ),
    FOUNTAIN    ( (short)4 );

    private short v;
    StrokePenType( short val ) {
        v = val;
    };
    public short getInt16Value() {
        return v;
    }
    public static StrokePenType valueOf( short pttn ) {
        // Returns the constant whose code equals pttn, or null when none does, as happens for 1.
        for ( StrokePenType mode: StrokePenType.values() ) {
            if ( mode.getInt16Value() == pttn ) {
                return mode;
            }
        }
        return null;
    }
};
