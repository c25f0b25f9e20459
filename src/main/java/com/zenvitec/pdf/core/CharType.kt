/*
 * Classifies bytes through a 256-entry table of bit flags built once at initialization. For
 * decimal and hex digits the low four bits also hold the digit value, which hex() returns. Each
 * predicate tests one or more flags.
 */
package com.zenvitec.pdf.core

/**
 * Static methods to get character types.
 */
internal object CharType {
	private const val DEC = 0x100
	private const val HEX = 0x200
	private const val OCT = 0x400
	private const val NUM = 0x800
	/**
	 * Low nibble holds the digit value; for example, 'c' stores 12.
	 */
	private const val HEX_MASK = 0x00F

	private const val SPACE = 0x2000
	private const val EOL = 0x4000
	private const val DELIM = 0x8000

	/**
	 * Indexed by byte value, so callers must pass 0..255; only isRegular guards negative input.
	 */
	private val CT = Array(0x100) { 0 }
	
	init {
		for (c in '0'..'9') {
			setFlag(c, DEC or HEX or NUM or (c.code - '0'.code))
		}
		// Digits 0-7 are already marked DEC, so OCT is added to their flags.
		for (c in '0'..'7') {
			setFlag(c, OCT)
		}
		
		for (c in 'a'..'f') {
			setFlag(c, HEX or (c.code - 'a'.code + 10))
		}
		for (c in 'A'..'F') {
			setFlag(c, HEX or (c.code - 'A'.code + 10))
		}
		
		setFlag('.', NUM)
		setFlag('+', NUM)
		setFlag('-', NUM)
		
		// CR and LF get EOL rather than SPACE, so isSpace excludes line ends and isSpace2 includes
		// them.
		setFlag('\u0000', SPACE)
		setFlag(' ', SPACE)
		setFlag('\t', SPACE)
		setFlag('\u000C', SPACE) // formfeed
		setFlag('\r', EOL)
		setFlag('\n', EOL)
		
		val delim = "()<>[]{}/%"
		for (i in delim.indices) {
			setFlag(delim[i], DELIM)
		}
	}

	// Check if a character has a specific flag
	private fun hasFlag(ch: Int, flag: Int): Boolean {
		return (CT[ch] and flag) != 0
	}

	fun isSpace(ch: Int): Boolean {
		return hasFlag(ch, SPACE)
	}

	fun isSpace2(ch: Int): Boolean {
		return hasFlag(ch, SPACE or EOL)
	}

	fun isNum(ch: Int): Boolean {
		return hasFlag(ch, NUM)
	}

	fun isDec(ch: Int): Boolean {
		return hasFlag(ch, DEC)
	}

	fun isHex(ch: Int): Boolean {
		return hasFlag(ch, HEX)
	}

	fun isOct(ch: Int): Boolean {
		return hasFlag(ch, OCT)
	}

	fun isRegular(ch: Int): Boolean {
		// A negative value such as end of stream counts as not regular and avoids an out-of-range
		// index.
		return if (ch < 0) false else !hasFlag(ch, SPACE or EOL or DELIM)
	}

	fun hex(ch: Int): Int {
		return CT[ch] and HEX_MASK
	}

	private fun setFlag(ch: Char, flag: Int) {
		// Uses OR so that flags set earlier are kept.
		CT[ch.code] = CT[ch.code] or flag
	}
}
