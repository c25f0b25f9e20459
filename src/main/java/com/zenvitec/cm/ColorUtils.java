/*
 * Converts between packed Android ARGB ints and two text forms: "#RRGGBB" or "#RRGGBBAA" hex, and
 * "rgba(r,g,b,a)" with components from 0 to 1.
 */
package com.zenvitec.cm;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {
	public static final String FORMAT_RGBA_COLOR = "rgba(%.3f,%.3f,%.3f,%.3f)";
	/**
	 * Group 1 is hex, with pairs in groups 2 to 5. Group 5 repeats, so extra pairs keep only the
	 * last one. Groups 7 to 10 hold the rgba parts.
	 */
	final static  Pattern pattern = Pattern.compile("(#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})*)|([rR][gG][bB][aA][(]([^,]+)[,]([^,]+)[,]([^,]+)[,]([^,)]+)[)])");

	
	public static int colorWithAlpha(int color,int alpha){
		return Color.argb(alpha,Color.red(color),Color.green(color),Color.blue(color));
	}
	public static int colorWithAlphaByFloat(int color, float alpha){
		// Alpha from 0 to 1 is scaled and truncated: 0.5 gives 127.
		return Color.argb((int)(alpha * 255), Color.red(color),Color.green(color),Color.blue(color));
	}
	/**
	 * Finds the first match anywhere in the string; it returns null when nothing matches or a
	 * number fails to parse.
	 */
	public static Integer parseColor(String argb){
		final Matcher m = pattern.matcher(argb);
		try{
			if( m.find() ) {
				String r = m.group(2);
				String g = m.group(3);
				String b = m.group(4);
				String a = m.group(5);
				if (r != null && g != null && b != null) {
					// #RRGGBB or #RRGGBBAA
					if (a == null) {
						// #RRGGBB
						return Color.rgb(Integer.parseInt(r,16), Integer.parseInt(g,16), Integer.parseInt(b,16));
					} else {
						return Color.argb(Integer.parseInt(a,16),Integer.parseInt(r,16), Integer.parseInt(g,16), Integer.parseInt(b,16));
					}
				}
				r = m.group(7);
				g = m.group(8);
				b = m.group(9);
				a = m.group(10);
				if (r != null && g != null && b != null && a != null) {
					// rgba(r,g,b,a) with components from 0 to 1
					return Color.argb(icolor(Double.parseDouble(a)), icolor(Double.parseDouble(r)), icolor(Double.parseDouble(g)), icolor(Double.parseDouble(b)));
				}
			}
		}catch( Exception e ){
			CmLog.error(e);
		}
		return null;
	}

	public static String composeColorString(int color){
		// Locale.US keeps the decimal point, so opaque red gives "rgba(1.000,0.000,0.000,1.000)".
		return String.format(Locale.US, FORMAT_RGBA_COLOR, dcolor(Color.red(color)),dcolor(Color.green(color)),dcolor(Color.blue(color)),dcolor(Color.alpha(color)));
	}

	private static int icolor(double d) {
		return (int)Math.round(d * 255);
	}
	private static double dcolor(int i) {
		return (double)i/255;
	}
	public static int textStandard(){
		return Color.argb(0xff, 0x32, 0x3a, 0x45);
	}
}
