/*
 * Decodes ASCIIHex data by joining pairs of hex digits into bytes, skipping whitespace and
 * stopping at '>'.
 */
package com.zenvitec.pdf.core

/**
 * ASCIIHex encoded stream decoder.
 * Decodes hexadecimal-encoded data, skipping whitespace.
 */
internal class ASCIIHexReader(upper: PDFInputStream) : FilterStream(upper) {
	private var _eod = false

	override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
		var pos = offset
		var remaining = maxRead
		while (remaining > 0) {
			val h = getHex()
			if (h < 0) break
			// For an odd digit count the missing low digit counts as 0, so "A>" yields 0xA0.
			buffer[pos++] = ((h shl 4) or maxOf(getHex(), 0)).toByte()
			remaining--
		}
		return pos - offset
	}

	private fun getHex(): Int {
		// Once '>' has been seen, every later call returns -1 without reading upstream.
		if (_eod) return -1

		while (true) {
			var ch = _upper.read()
			if (ch < 0) throw PDFException("invalid ASCIIHex stream")
			if (isWhiteSpace(ch)) continue

			val c = ch.toChar()
			return when (c) {
				'>' -> {
					_eod = true
					-1
				}
				in '0'..'9' -> ch - '0'.code
				in 'a'..'f' -> ch - 'a'.code + 10
				in 'A'..'F' -> ch - 'A'.code + 10
				else -> throw PDFException("invalid ASCIIHex stream")
			}
		}
	}
}
