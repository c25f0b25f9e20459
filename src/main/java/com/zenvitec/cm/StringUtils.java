/*
 * Static helpers over CharSequence text: the walkers step by Character.charCount, and indexFrom
 * and offsetFromIndexToIndex clamp their indexes to 0..length instead of throwing.
 */
package com.zenvitec.cm;

/**
 * String helpers over UTF-16 text. The "UCS4" and index-stepping functions count code points,
 * so a surrogate pair is one unit.
 */
public class StringUtils {
	private StringUtils() {
	}

	/** The number of code points. */
	public static int lengthUCS4(CharSequence s) {
		return Character.codePointCount(s, 0, s.length());
	}

	/** The text in range (UTF-16 indexes). */
	public static String substring(CharSequence s, Range range) {
		// The end is location + length, exclusive; a range reaching past the text makes
		// subSequence throw.
		return s.subSequence(range.location, range.location + range.length).toString();
	}

	/** Deletes the text in range (UTF-16 indexes). */
	public static void delete(StringBuilder s, Range range) {
		s.delete(range.location, range.location + range.length);
	}

	/** A string of count copies of c. */
	public static String stringFromCharacters(char c, int count) {
		StringBuilder sb = new StringBuilder(Math.max(count, 0));
		for (int i = 0; i < count; ++i) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The first index in the whole string of a character in the set.
	 * @return the index, or -1 when there is none
	 */
	public static int indexOfCharacterSet(CharSequence s, CharacterSet set) {
		return indexOfCharacterSet(s, set, new Range(0, s.length()));
	}

	/**
	 * The first index within range of a character in the set.
	 * @return the index, or -1 when there is none
	 */
	public static int indexOfCharacterSet(CharSequence s, CharacterSet set, Range range) {
		// The range is clipped to the text, so a too-long range or a negative start searches only
		// the part that lies inside it.
		int end = Math.min(s.length(), range.location + range.length);
		for (int i = Math.max(0, range.location); i < end; ) {
			int cp = Character.codePointAt(s, i);
			if (set.characterIsMember(cp)) {
				return i;
			}
			// Steps over a whole pair, so a match is always reported at the pair's first char.
			i += Character.charCount(cp);
		}
		return -1;
	}

	/** True when the char at index starts a surrogate pair. */
	public static boolean isSurrogateAtIndex(CharSequence s, int index) {
		return 0 <= index && index + 1 < s.length()
				&& Character.isHighSurrogate(s.charAt(index)) && Character.isLowSurrogate(s.charAt(index + 1));
	}

	/**
	 * True when the char at index belongs to the character before it: the low half of a
	 * surrogate pair, a combining mark or a variation selector.
	 */
	public static boolean isFollowigCodeAtIndex(CharSequence s, int index) {
		if (index <= 0 || index >= s.length()) {
			return false;
		}
		char c = s.charAt(index);
		// A low surrogate counts only when its high half is just before it; a lone low surrogate
		// gives false.
		if (Character.isLowSurrogate(c)) {
			return Character.isHighSurrogate(s.charAt(index - 1));
		}
		int cp = Character.codePointAt(s, index);
		if (0xFE00 <= cp && cp <= 0xFE0F) {	// variation selectors
			return true;
		}
		if (0xE0100 <= cp && cp <= 0xE01EF) {	// variation selectors supplement
			return true;
		}
		// Combining marks are matched by their general category: Mn, Me and Mc.
		switch (Character.getType(cp)) {
			case Character.NON_SPACING_MARK:
			case Character.ENCLOSING_MARK:
			case Character.COMBINING_SPACING_MARK:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The UTF-16 index offset code points away from index (back when negative), kept within
	 * 0 and the string's length.
	 */
	public static int indexFrom(CharSequence s, int index, int offset) {
		int len = s.length();
		// Clamped first, so index -5 acts as 0 and an index past the end acts as the length.
		int i = Math.max(0, Math.min(index, len));
		if (offset >= 0) {
			// Example with "a" + U+1F600 + "b" (length 4): from 0 with offset 2 the index goes 0
			// to 1 to 3; the loop stops early once it reaches the end.
			for (int n = 0; n < offset && i < len; ++n) {
				i += Character.charCount(Character.codePointAt(s, i));
			}
		}
		else {
			for (int n = 0; n > offset && i > 0; --n) {
				i -= Character.charCount(Character.codePointBefore(s, i));
			}
		}
		return i;
	}

	/** The number of code points from index from to index to (negative when to is before). */
	public static int offsetFromIndexToIndex(CharSequence s, int from, int to) {
		int len = s.length();
		int a = Math.max(0, Math.min(from, len));
		int b = Math.max(0, Math.min(to, len));
		// Same string: from 3 to 0 counts the two code points between them and gives -2.
		return a <= b ? Character.codePointCount(s, a, b) : -Character.codePointCount(s, b, a);
	}

	/** The UTF-16 index where the last code point starts; -1 for an empty string. */
	public static int maxIndex(CharSequence s) {
		int len = s.length();
		if (len == 0) {
			return -1;
		}
		// For "a" + U+1F600 (length 3) the last code point takes two chars, so the result is 1.
		return len - Character.charCount(Character.codePointBefore(s, len));
	}

	/** {@link String#regionMatches(boolean, int, String, int, int)} over any CharSequence. */
	public static boolean regionMatches(CharSequence s, boolean ignoreCase, int toffset, String other, int ooffset, int len) {
		// Out-of-range offsets give false rather than an exception; otherwise the region is copied
		// out and compared from its start.
		if (toffset < 0 || ooffset < 0 || toffset + len > s.length() || ooffset + len > other.length()) {
			return false;
		}
		return s.subSequence(toffset, toffset + len).toString().regionMatches(ignoreCase, 0, other, ooffset, len);
	}
}
