/*
 * Mirrors Android's path fill types in both directions: toType maps to the platform value, and
 * valueOf maps back, treating any fill type other than WINDING as EVEN_ODD.
 */
package com.zenvitec.df.sprite;

public enum FillRule {
	EVEN_ODD{
		android.graphics.Path.FillType toType(){
			return android.graphics.Path.FillType.EVEN_ODD;
		}
	},
	WINDING{
		android.graphics.Path.FillType toType(){
			return android.graphics.Path.FillType.WINDING;
		}
	};
	
	abstract android.graphics.Path.FillType toType();
	
	static FillRule valueOf( android.graphics.Path.FillType  fillType ){
		switch( fillType ){
		case WINDING: return WINDING;
		case EVEN_ODD: 
		default:  return EVEN_ODD;
		}
	}
}
