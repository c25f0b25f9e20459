/*
 * Holds an ink as a type plus an array of ARGB colors, built by one factory per type or read back
 * from a DataArchiver. Getters index the array by position: index 0 is the plain, start or main
 * color, and index 1 is the end or sub color. serialize both writes and reads a length-prefixed
 * block, and equals and hashCode compare the type and every color.
 */
package com.zenvitec.mazecclient.stroke;

import android.graphics.Color;

import com.zenvitec.cm.DataArchiver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class StrokeInk implements IStrokeInk {

    StrokeInkType _inkType;
    int[] _colors;

    // Factories
    // =========
    public static IStrokeInk strokeInkPlain( int color ) {
        return new StrokeInk( StrokeInkType.PLAIN, new int[] { color } );
    }

    public static IStrokeInk strokeInkGradation( int colorStart, int colorEnd ) {
        return new StrokeInk( StrokeInkType.GRADIATION, new int[] { colorStart, colorEnd } );
    }

    public static IStrokeInk strokeInkCubic2Surface( int colorMain, int colorSub ) {
        return new StrokeInk( StrokeInkType.CUBIC2SURFACE, new int[] { colorMain, colorSub } );
    }

    // IStrokeInk
    // ==========
    protected StrokeInk( StrokeInkType inkType, int[] colors ) {
        _inkType = inkType;
        // The array is cloned, so the caller can change its own array afterwards without changing
        // this ink.
        _colors = colors.clone();
    }

    @Override
    public StrokeInkType getType() {
        return _inkType;
    }

    @Override
    public int getColor() {
        return _colors[0];
    }

    @Override
    public int getGradationStartColor() {
        return _colors[0];
    }

    @Override
    public int getGradationEndColor() {
        // Needs at least two colors; on a PLAIN ink, index 1 is out of range and throws
        // ArrayIndexOutOfBoundsException.
        return _colors[1];
    }

    @Override
    public int getCubic2SurfaceMainColor() {
        return _colors[0];
    }

    @Override
    public int getCubic2SurfaceSubColor() {
        return _colors[1];
    }

    @Override
    public int getMainColor() {
        return _colors[0];
    }

    @Override
    public int getCountOfColor() {
        return _colors.length;
    }

    @Override
    public int getColorAt( int index ) {
        return _colors[index];
    }

    @Override
    public int[] getColors() {
        return _colors;
    }

    // constructors
    // ============

    public StrokeInk( DataArchiver ar ) {
        // The type starts as NONE and the colors as null, and both stay that way when the archived
        // block has length 0.
        _inkType = StrokeInkType.NONE;
        serialize( ar );
    }

    // methods
    // =======

    /**
     * Serialize.
     * @param ar
     * @return size in bytes.
     */
    @Override
    public int serialize( DataArchiver ar ) {
        int size = 0;
        if ( ar.isStoring() ) {
            // The body goes to a temporary buffer first, so its byte length is known before it is
            // written as the 16-bit prefix; a two-color ink gives 2 + 2 + 2 × 16 = 36 bytes.
            ar.switchDataToTemporary();
            ar.writeInt16( _inkType.getInt16Value() );
            ar.writeInt16( (short)_colors.length );
            for ( int color : _colors ) {
                // Each channel is stored as a 32-bit float from 0 to 1; for example, red 255
                // becomes 1.0.
                ar.writeFloat32( (float)Color.red( color ) / 255.0f );
                ar.writeFloat32( (float)Color.green( color ) / 255.0f );
                ar.writeFloat32( (float)Color.blue( color ) / 255.0f );
                ar.writeFloat32( (float)Color.alpha( color ) / 255.0f );
            }
            ByteArrayOutputStream baos = ar.switchDataBackToMain();
            int len = baos.size();
            // size counts the prefix, as reported by writeInt16, plus the body; when reading it
            // stays 0.
            size += ar.writeInt16( (short)len );
            size += len;
            ar.appendData( baos );
        } else {
            short len = ar.readInt16();
            if ( len == 0 ) {
            } else {
                // At the end the read pointer is moved to pos + len, so any bytes in the block
                // past the colors are skipped. An unknown type code leaves _inkType null.
                int pos = ar.getReadPointer();
                _inkType = StrokeInkType.valueOf( ar.readInt16() );
                short cnt = ar.readInt16();
                if ( cnt > 0 ) {
                    int[] colors = new int[cnt];
                    for ( int i=0; i<cnt; i++ ) {
                        // Each value is scaled back by 255, truncated and clamped to 0–255, so 0.5
                        // gives 127 and values outside 0–1 end up at 0 or 255.
                        int r = (int)( ar.readFloat32() * 255.0f );
                        r = Math.max( 0, Math.min( r, 255 ) );
                        int g = (int)( ar.readFloat32() * 255.0f );
                        g = Math.max( 0, Math.min( g, 255 ) );
                        int b = (int)( ar.readFloat32() * 255.0f );
                        b = Math.max( 0, Math.min( b, 255 ) );
                        int a = (int)( ar.readFloat32() * 255.0f );
                        a = Math.max( 0, Math.min( a, 255 ) );
                        colors[i] = Color.argb( a, r, g, b );
                    }
                    _colors = colors;
                } else {
                    _colors = null;
                }
                ar.setReadPointer( pos + len );
            }
        }
        return size;
    }


    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( !( o instanceof StrokeInk ) ) {
            return false;
        }
        StrokeInk si = (StrokeInk)o;
        if ( this._inkType != si._inkType ) {
            return false;
        }
        int l0 = this._colors.length;
        int l1 = si._colors.length;
        if ( l0 != l1 ) {
            return false;
        }
        for ( int i=0; i<l0; i++ ) {
            if ( this._colors[i] != si._colors[i] ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same type and colors that equals compares, so equal inks get equal hashes.
        return _inkType.hashCode() ^ Arrays.hashCode( _colors );
    }



}
