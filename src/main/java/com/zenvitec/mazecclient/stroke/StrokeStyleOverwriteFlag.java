/*
 * Ties each overwritable style property to one bit and converts between an EnumSet of these flags
 * and an int bitmask.
 */
package com.zenvitec.mazecclient.stroke;

import java.util.EnumSet;

/*
 * Bit flags selecting which stroke style properties are overwritten.
 */
public enum StrokeStyleOverwriteFlag {
	/**
	 * Color is split into an RGB bit and an alpha bit, so either part can be overwritten on its
	 * own.
	 */
	LINE_COLOR_RGB (0x1<<0),
	LINE_COLOR_A (0x1<<1),
	LINE_WIDTH_RATIO (0x1<<2), 
	CALLI_ANGLE (0x1<<3), 
	CALLI_RATE (0x1<<4), 
	CALLI_PAINT_TYPE (0x1<<5), 
	LINE_DASH (0x1<<6),
	INK (0x1<<7),
	PEN_TYPE (0x1<<8),
	FOUNTAIN_PROPS (0x1<<9)
	;
	
	private int value;
	        
	StrokeStyleOverwriteFlag(int value){
	    this.value = value;
	}
	        
	public int getIntValue(){
	    return value;
	}
	        
	/**
	 * Matches only a single-flag value; a combined mask such as 3, or any unknown value, returns
	 * null.
	 */
	public static StrokeStyleOverwriteFlag valueOf(int value) {
	    for(StrokeStyleOverwriteFlag type : values()){
	        if(type.getIntValue() == value){
	            return type;
	        }
	    }
	    return null;
	}
	
	/**
	 * ORs the bits of the set, so {LINE_COLOR_RGB, INK} gives 1 | 128 = 129, and an empty set
	 * gives 0.
	 */
	public static int enumSetToInt(EnumSet<StrokeStyleOverwriteFlag> owFlagSet){
	    int ret = 0;
	    for(StrokeStyleOverwriteFlag value: owFlagSet){
	        ret |= value.getIntValue();
	    }
	    return ret;
	}
	
	/**
	 * Bits outside the ten defined flags are ignored; for example, 0x401 yields only
	 * LINE_COLOR_RGB.
	 */
	public static EnumSet<StrokeStyleOverwriteFlag> enumSetFromInt(int owFlags){
	    EnumSet<StrokeStyleOverwriteFlag> retSet = EnumSet.noneOf(StrokeStyleOverwriteFlag.class);
	    for(StrokeStyleOverwriteFlag flagItem : StrokeStyleOverwriteFlag.values()){
	        if( ((flagItem.getIntValue() & owFlags) != 0) ){
	            retSet.add(flagItem);
	        }
	    }
	    return retSet;
	}

}
