/*
 * Turns color names into Android ARGB ints. A fixed table of named colors and a few hex spellings
 * of black and white is checked first, and any other name is handed to ColorUtils.parseColor.
 */
package com.zenvitec.cm;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class WebColor {
	/**
	 * Filled once in the static block; keys must be lower case because colorWithString lowercases
	 * its input before the lookup.
	 */
	static Map<String,Integer> colorMap = new HashMap<String,Integer>();
	static {
	    int black = Color.rgb(0, 0, 0);
	    int white = Color.rgb(255, 255, 255);
	    colorMap.put("black",   black); /* CSS3 */
	    colorMap.put("gray",    Color.rgb(128, 128, 128)); /* CSS3 */
	    colorMap.put("darkgray",  Color.rgb(85, 85, 85));
	    colorMap.put("lightgray",  Color.rgb(170, 170, 170));
	    colorMap.put("white",   white);
	    colorMap.put("red",     Color.rgb(255,   0,   0));/* CSS3 */
	    colorMap.put("green",   Color.rgb(  0, 255,   0));
		colorMap.put("blue", Color.rgb(0, 0, 255));/* CSS3 */
		colorMap.put("cyan", Color.rgb(0, 255, 255));/* CSS3 */
		colorMap.put("yellow", Color.rgb(255, 255, 0));/* CSS3 */
		colorMap.put("magenta", Color.rgb(255, 0, 255));/* CSS3 */
		colorMap.put("orange", Color.rgb(255, 128, 0));
		colorMap.put("purple", Color.rgb(128, 0, 128));/* CSS3 */
		colorMap.put("brown", Color.rgb(153, 102, 51));
		// 0 is an ARGB value with alpha 0, whereas Color.rgb always sets alpha to 255.
		colorMap.put("transparent", 0);
		colorMap.put("aqua", Color.rgb(0, 255, 255)); /* CSS3 */
		colorMap.put("fuchsia", Color.rgb(255, 0, 255)); /* CSS3 */
		colorMap.put("lime", Color.rgb(0, 255, 0)); /* CSS3 */
		colorMap.put("maroon", Color.rgb(136, 0, 0));
		colorMap.put("pink", Color.rgb(255, 192, 203)); /* CSS3 */
		colorMap.put("navy", Color.rgb(0, 0, 128)); /* CSS3 */
		colorMap.put("silver", Color.rgb(192, 192, 192)); /* CSS3 */
		colorMap.put("olive", Color.rgb(128, 128, 0)); /* CSS3 */
		colorMap.put("teal", Color.rgb(0, 128, 128)); /* CSS3 */
	    // Keys are hex strings without '#', so "FFF" matches after lowercasing but "#fff" falls
	    // through to parseColor.
	    colorMap.put("fff", white);
	    colorMap.put("ffff", white);
	    colorMap.put("ffffff", white);
	    colorMap.put("ffffffff", white);
	    colorMap.put("000", black);
	    colorMap.put("f000", black);
	    colorMap.put("000000", black);
	    colorMap.put("ff000000", black);
	}

	public static Integer colorWithString(String name) {
	    // A null name throws NullPointerException here.
	    name = name.toLowerCase();

	    Integer result = colorMap.get(name);
	    if(result != null)
	        return result;

	    return ColorUtils.parseColor(name);
	}

	public static int colorWithString(String name, int defaultValue) {
		Integer result = colorWithString(name);
		// If both lookups leave null, defaultValue is returned; a table hit such as "Teal" returns
		// Color.rgb(0, 128, 128) whatever the default is.
		return (result != null ? result : defaultValue);
	}
}
