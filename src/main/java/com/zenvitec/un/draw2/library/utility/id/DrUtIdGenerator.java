/*
 * Converts DrUtId values and plain numbers to and from text, and hands out new ids from a
 * synchronized counter. Numbers are written in base 92 using the characters of CHARSET_TABLE. An
 * id is written as its count alone, or as "prefix count" with a single space when the prefix is
 * nonzero. Parsing first checks the whole string against ID_PATTERN, which is built from the same
 * character table, and then decodes each token. Zero means absent throughout: encoding 0 gives
 * null, and text that fails to parse decodes to 0.
 */
package com.zenvitec.un.draw2.library.utility.id;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrUtIdGenerator {

	// const definition - same scheme  (DO NOT MODIFY)
	static final int     MAX_DIGITS     = 10;
	/**
	 * BASE equals CHARSET_TABLE's length of 92 characters. With 10 digits it covers every
	 * non-negative long, since 92^10 exceeds Long.MAX_VALUE.
	 */
	static final int     BASE           = 92;
	static final char    INVERSE_OFFSET = '!';
	static final char    SEPARATOR      = ' ';
	/**
	 * Indexed by character minus '!', so its 94 slots span '!' to '~'. Characters that are not in
	 * CHARSET_TABLE keep the value 0.
	 */
	private static final char[]  INVERSE_TABLE  = new char['~' - INVERSE_OFFSET + 1];
	private static final Pattern ID_PATTERN;

	// const definition - expansion scheme
	private static final char[]  CHARSET_TABLE =
		(
			"0123456789" +
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
			"abcdefghijklmnopqrstuvwxyz" +
			"\"#$%&'()*+,-./:;<=>@[\\]^_`{|}~"
		).toCharArray();

	static {
		// const definition - inverse of CHARSET_TABLE
		for (int i = 0; i < CHARSET_TABLE.length; i++) {
			// Stores each character's digit value at its slot, so the table undoes encodeToChar.
			INVERSE_TABLE[CHARSET_TABLE[i] - INVERSE_OFFSET] = (char) i;
		}
		// const definition - ID pattern: "count" or "prefix count", each 1 to MAX_DIGITS characters
		StringBuilder charClass = new StringBuilder("[");
		for (char c : CHARSET_TABLE) {
			charClass.append(String.format("\\u%04x", (int) c));
		}
		String pattern_string =
			 "(" + charClass + "]{1," + MAX_DIGITS + "})";
		// Because matches() is used, the whole string must be one token, or two tokens joined by a
		// single space, each 1 to 10 characters long.
		ID_PATTERN =
			Pattern.compile(pattern_string + "(?:" + SEPARATOR + pattern_string + ")?");
	}

	// local static utility: character encoder
	static char encodeToChar(char c) {	// -> CHARSET_TABLE
		return CHARSET_TABLE[c];
	}

	// local static utility: character decoder
	static char decodeFromChar(char c) {	// <- CHARSET_TABLE
		return INVERSE_TABLE[c - INVERSE_OFFSET];
	}

	// local static utility: 64bit encoder
	static String encode64bitToString(long integer) {
		char[] string = new char[MAX_DIGITS];
		int p = string.length - 1;
		while (integer >= BASE) {
			long newInteger = integer / BASE;
			// Digits are filled from the right, least significant first. For example, 100 is 1×92
			// + 8, which encodes to "18".
			string[p] = encodeToChar((char) (integer - newInteger * BASE));
			integer = newInteger; p--;
		}
		string[p] = encodeToChar((char) integer);
		// Only the filled tail of the buffer is returned, so the result has no leading padding.
		return new String(string, p, string.length - p);
	}

	// local static utility: 64bit decoder
	static long decode64bitFromString(/*const*/ String string) {
		long integer = 0;
		char[] string_chars = string.toCharArray();
		for (char curChar: string_chars) {
			// Decoding works most significant first, so "18" gives 1×92 + 8 = 100.
			integer = integer * BASE + decodeFromChar(curChar);
		}
		return integer;
	}

	// local static utility: input string checker
	static class Reference<T> { T value; }
	static String checkStringInput(/*const*/ String encodedString, Reference<String> encodedPrefix) {
		if (encodedString == null) { return null; }

		Matcher matcher = ID_PATTERN.matcher(encodedString);
		if (!matcher.matches()) { return null; }
		// Group 2 is present only in the two-token form. There, group 1 is the prefix and group 2
		// is the count.
		String encoder_idString = matcher.group(2);
		if (encoder_idString != null) {
			// In the one-token form the reference is left untouched, so callers must clear it
			// beforehand.
			if (encodedPrefix != null) { encodedPrefix.value = matcher.group(1); }
			return encoder_idString;
		} else {
			return matcher.group(1);
		}
	}

	// local static utility: string encoder
	static String encodeToString(long idInt, /*const*/ String encodedPrefix) {
		// A count of 0 has no text form and yields null.
		if (idInt == 0) { return null; }

		String encoded_idString = encode64bitToString(idInt);
		return (encodedPrefix != null ? encodedPrefix+SEPARATOR+encoded_idString : encoded_idString);
	}

	// local static utility: string decoder
	static long decodeFromString(/*const*/ String encodedString, Reference<String> encodedPrefix) {
		String checked_string = checkStringInput(encodedString, encodedPrefix);
		// Text that is null or does not match the pattern decodes to 0.
		if (checked_string == null) { return 0; }

		return decode64bitFromString(checked_string);
	}

    private long m_count  = 0;
    private long m_prefix = 0;

	public long count() {
		synchronized (this) {
			return m_count;
		}
	}

	public void setCount(long count) {
		synchronized (this) {
			m_count = count;
		}
	}

	public long prefix() {
		synchronized (this) {
			return m_prefix;
		}
	}

	public void setPrefix(long prefix) {
		synchronized (this) {
			m_prefix = prefix;
		}
	}

// DrUtId

	public DrUtId generateId() {
		long nextCount;
		long prefix;
		// Long-run continuation detection
		synchronized (this) {
			long count  = m_count;
			if (count == Long.MAX_VALUE) { return null; }
	
			// The count is incremented before it is issued, so a fresh generator's first id has
			// count 1.
			m_count = count + 1;
			nextCount = m_count;
			prefix = m_prefix;
		}
		return DrUtId.idWithCount(nextCount, prefix);
	}

	// NB: may be not reentrant
	private static final ThreadLocal<Reference<String>> TLSStringRef = new ThreadLocal<Reference<String>>() {
		// Each thread gets one Reference that is reused across calls instead of allocating a new
		// one per parse.
		@Override protected Reference<String> initialValue() { return new Reference<String>(); };
	};
	
	public static DrUtId idFromString(/*const*/ String encodedString) {
		Reference<String> prefix_string = TLSStringRef.get();
		// The reference is reset, so a prefix left from an earlier call on this thread cannot leak
		// into a one-token string.
		prefix_string.value = null;
		long id_count  = decodeFromString(encodedString, prefix_string);
		long id_prefix = (prefix_string.value != null ? decodeFromString(prefix_string.value, null) : 0);
		// Text that does not parse yields count 0 and prefix 0, and that id has no string form.
		return DrUtId.idWithCount(id_count, id_prefix);
	}

	public static String stringFromId(DrUtId id) {
		if (id == null)			{ return null; }
		long id_prefix = id.prefix();
		long id_count = id.count();
		// A zero prefix is omitted, so prefix 1 with count 100 gives "1 18", while prefix 0 gives
		// "18".
		String prefix_string = (id_prefix != 0 ? encode64bitToString(id_prefix) : null);
		return encodeToString(id_count, prefix_string);
	}

	public static long numberFromString(/*const*/ String encodedString) {
		return decodeFromString(encodedString, null);
	}

	public static String stringFromNumber(long number) {
		if (number == 0)			{ return null; }
		return encodeToString(number, null);
	}

	public static List<String> idStringsFromIds(List<DrUtId> idList) {
		if (idList == null)     { return null; }

		List<String> idStringList = new ArrayList<String>(idList.size());
		for (DrUtId id : idList) {
			String idString = stringFromId(id);
			if (idString != null) {
				// Ids with no string form, such as null or count 0, are dropped, so the result can
				// be shorter than the input.
				idStringList.add(idString);
			}
		}
		return idStringList;
	}

	public static List<DrUtId> idsFromIdStrings(List<String> idStringList) {
		if (idStringList == null) { return null; }

		List<DrUtId> idList = new ArrayList<DrUtId>(idStringList.size());
		for (/*const*/ String idString : idStringList) {
			DrUtId id = DrUtIdGenerator.idFromString(idString);
			if (id != null) {
				idList.add(id);
			}
		}
		return idList;
	}
}
