/*
 * Writes ints as base-62 digit strings and issues them from a counter, using the digits 0-9, then
 * A-Z, then a-z, in that order. The 6 digits cover every non-negative int, since 62^6 exceeds
 * Integer.MAX_VALUE.
 */
package com.zenvitec.un.draw2.library.utility.id;

public class DrUtOldIdGenerator {

	private static final String  s_charset     = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final int     s_basenum     = 62;
	private static final int     s_max_digits  = 6;
	private static       char    encode_char(int n) {
		return s_charset.charAt(n);
	}
	private static int decode_char(char c) {
		return s_charset.indexOf(c);
	}
	private int m_count = 0;

	public static String Encode(int n) {
		char[] s = new char[s_max_digits];
		int p = s_max_digits - 1;
		while (n >= s_basenum) {
			int m = n / s_basenum;
			// Digits are filled from the right: 100 is 1×62 + 38, which encodes to "1c".
			s[p] = encode_char(n - m * s_basenum);
			n = m;
			p--;
		}
		s[p] = encode_char(n);
		return new String(s, p, s_max_digits - p);
	}
	public static int Decode(String s) {
		int n = 0;
		char[] ch = s.toCharArray();
		for (char c : ch) {
			n = n * s_basenum + decode_char(c);
		}
		return n;
	}

	public int count() {
		return m_count;
	}
	public void setCount(int count) {
		m_count = count;
	}

	public String generate() {
		// Long-run continuation detection
		synchronized (this) {
			int c = m_count;
			if (c == Integer.MAX_VALUE) { return null; }
	
			m_count = c + 1;
			// The value before the increment is encoded, so a fresh generator returns "0" first;
			// the counter stops at Integer.MAX_VALUE and returns null there.
			return Encode(c);
		}
	}
}
