/*
 * Converts between Android ARGB color ints and six-digit hex strings, one at a time or as lists
 * for serialization. Hex output carries only red, green and blue. Input is parsed by
 * Color.parseColor with a '#' prefix, and an optional opacity replaces the alpha byte.
 */
package com.zenvitec.un.draw2.library.utility.color;

import android.graphics.Color;

import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;

import java.util.ArrayList;
import java.util.List;

public class DrUtColorUtility
{
  // check equality
  public static boolean checkEquality( Integer color1,
                                       Integer color2 )
  {
    // A null on either side counts as unequal and is logged; values are compared as ints, not by
    // Integer identity.
    if( color1 == null || color2 == null ){
      DrUtLogger.error( 0, null );
      return false;
    }

    if( color1.intValue() == color2.intValue() ){
      return true;
    }
    
    return false;
  }



  // hex color
  public static String hexColorStringFromColor( Integer color )
  {
    if( color == null ){
      DrUtLogger.error( 0, null );
      return null;
    }
    
    int c = color.intValue();
    // Alpha is dropped; only RGB goes into the string.
    return hexColorStringFromRGB( Color.red( c ), Color.green( c ), Color.blue( c ) );
  }

  public static String hexColorStringFromRGB( int r, int g, int b )
  {
    // Components are clamped, e.g. (300, -5, 16) gives "ff0010", always lowercase.
    r = clamp( r, 0, 255 );
    g = clamp( g, 0, 255 );
    b = clamp( b, 0, 255 );

    return String.format( "%02x%02x%02x", r, g, b );
  }
    
  public static Integer colorFromHexColorString( String color )
  {
    // Examples:
    //    "FF0000"  => RED
    //    "00FF00"  => GREEN
    
    // The color must be 6 charactors
    if( color.length() != 6 ){
      return null;
    }
    
    Integer realColor;
            
    try{
      // parseColor needs the '#'; bad hex digits make it throw, which is logged and returns null.
      realColor = Color.parseColor( "#" + color );
    }catch( Exception e ){
      DrUtLogger.error( 0, "invalid color format: \"" + color + "\"" );
      return null;
    }

    return realColor;
  }

  public static Integer colorFromHexColorString( String color, float opecity )
  {
    // Examples:
    //    "FF0000"  => RED
    //    "00FF00"  => GREEN
        
        
    int a = (int)(opecity * 255.0f + 0.5f);
    // Opacity is rounded to 0..255, e.g. 0.5 gives 128, and 1.2 clamps to 255.
    if( a < 0 ){
      a = 0;
    }else if( 255 < a ){
      a = 255;
    }
        
    Integer realColor = colorFromHexColorString( color );
    if( realColor == null ){
      return null;
    }
        
    // parseColor sets full alpha, so replace it
    realColor = ( realColor & 0x00FFFFFF ) | ( a << 24 );
        
    return realColor;
  }

  // for serialize
  public static List<String> hexColorStringsFromColors( List<Integer> colors )
  {
    if( colors == null ){
      DrUtLogger.error( 0, null );
      return null;
    }
    
    List<String>  strings = new ArrayList<String>( colors.size() );

    // Entries that fail conversion are skipped, so the output can be shorter than the input and
    // positions need not match.
    for( Integer color : colors ){
      String str = hexColorStringFromColor( color );
      if( str != null ){
        strings.add( str);
      }    
    }
    return strings;
  }


  public static List<Integer> colorsFromHexColorStrings( List<String> strings )
  {
    if( strings == null ){
      DrUtLogger.error( 0, null );
      return null;
    }
    
    List<Integer>  colors = new ArrayList<Integer>( strings.size() );

    for( Object o : strings ){
        
      // Non-String entries, including null, are skipped.
      if( (o instanceof String) == false ){
        continue;
      }

      Integer color = colorFromHexColorString( (String)o );
      if( color != null ){
        colors.add( color );
      }    
    }
    return colors;
  }

  
  
  // private utility
  private static int clamp( int value, int min, int max )
  {
    // Both bounds are inclusive.
    if( value < min ){
      return min;
    }else if( value > max ){
      return max;
    }else{
      return value;
    }
  }
    

}
