/*
 * Converts flip-card colours between packed ARGB ints and their hex text form, and derives darker
 * and lighter shades of a colour. colorFromString never throws: any input it cannot read yields
 * DEFAULT_COLOR.
 */
package com.zenvitec.un.flip;

import android.graphics.Color;

import java.util.Locale;

/**
 * Colour helpers for flip cards. The model stores colours as eight lowercase hex digits, alpha
 * first ("aarrggbb", e.g. "ff000000" for opaque black).
 */
public class UnFlipUnitUtil {

	/** Colour used when the stored string is missing or unreadable (opaque white). */
	public static final int DEFAULT_COLOR = 0xffffffff;

	/** Factor applied to each colour channel by darkerColorForColor. */
	private static final float DARKER_FACTOR = 0.75f;

	/** Share of the way to white that lighterColorForColor moves each channel. */
	private static final float LIGHTER_FACTOR = 0.3f;

	private UnFlipUnitUtil() {
	}

	/** "aarrggbb" for the colour. */
	public static String stringFromColor(int color) {
		// %08x pads with zeros and prints a negative int as unsigned hex, so 0xff000000 becomes
		// "ff000000" and 0x00ffffff becomes "00ffffff".
		return String.format(Locale.US, "%08x", color);
	}

	/**
	 * Reads "aarrggbb", "rrggbb" (opaque) or either with a leading '#'.
	 * @return the colour, or DEFAULT_COLOR when the string is null or not such a colour
	 */
	public static int colorFromString(String string) {
		if (string == null) {
			return DEFAULT_COLOR;
		}
		String s = string.trim();
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		try {
			if (s.length() == 8) {
				// Parsed as a long because eight digits with alpha 80 or more, such as "ff000000",
				// overflow Integer.parseInt; the cast keeps the low 32 bits.
				return (int) Long.parseLong(s, 16);
			} else if (s.length() == 6) {
				// Six digits carry no alpha, so it is forced to ff: "00ff00" becomes 0xff00ff00.
				return 0xff000000 | Integer.parseInt(s, 16);
			}
		} catch (NumberFormatException e) {
			// fall through
		}
		return DEFAULT_COLOR;
	}

	/** The colour with each channel scaled down, same alpha. */
	public static int darkerColorForColor(int color) {
		// Each channel is truncated, so red 255 becomes (int) 191.25 = 191.
		return Color.argb(Color.alpha(color),
				(int) (Color.red(color) * DARKER_FACTOR),
				(int) (Color.green(color) * DARKER_FACTOR),
				(int) (Color.blue(color) * DARKER_FACTOR));
	}

	/** The colour with each channel moved towards white, same alpha; black becomes dark grey. */
	public static int lighterColorForColor(int color) {
		return Color.argb(Color.alpha(color),
				lighter(Color.red(color)),
				lighter(Color.green(color)),
				lighter(Color.blue(color)));
	}

	private static int lighter(int channel) {
		// Channel 100 gives 100 + round(155 * 0.3) = 147; channel 0 gives round(76.5) = 77, which
		// is why black turns dark grey.
		return Math.min(255, channel + Math.round((255 - channel) * LIGHTER_FACTOR));
	}
}
