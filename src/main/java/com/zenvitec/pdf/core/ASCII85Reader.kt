/*
 * Decodes ASCII85: each group of five base-85 characters becomes up to four bytes, which are
 * stored at the tail of _buffer. _rest counts the bytes not yet handed out. fill reads one group,
 * expands z to four zero bytes and stops at the ~> marker. A short final group is padded before
 * decoding.
 */
package com.zenvitec.pdf.core

/**
 * ASCII85 encoded stream decoder.
 * Decodes ASCII85 (base-85) encoded data.
 */
internal class ASCII85Reader(upper: PDFInputStream) : FilterStream(upper) {
	private var _eod = false
	private var _rest = 0
	private val _buffer = ByteArray(4)

	/**
	 * Copies from offset size - _rest so the bytes come out in order, and refills only once _rest
	 * reaches zero.
	 */
	override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
		var off = offset
		var remaining = maxRead
		while (remaining > 0 && (_rest != 0 || fill())) {
			val toCopy = minOf(_rest, remaining)
			val srcOffset = _buffer.size - _rest
			_buffer.copyInto(buffer, off, srcOffset, srcOffset + toCopy)
			_rest -= toCopy
			off += toCopy
			remaining -= toCopy
		}
		return off - offset
	}

	private fun fill(): Boolean {
		if (_eod) return false

		var count = 0
		val buf = ByteArray(5)

		loop@ while (count < 5) {
			val c = _upper.read()
			if (c < 0) throw PDFException("invalid ASCII85 stream")
			if (isWhiteSpace(c)) continue

			when (c) {
				0x7E -> { // ~
					if (_upper.read() != 0x3E) throw PDFException("invalid ASCII85 stream") // >
					_eod = true
					break@loop
				}
				0x7A -> { // z
					// z is only legal at the start of a group; it sets count to 5, which yields
					// four zero bytes.
					if (count != 0) throw PDFException("invalid ASCII85 stream")
					while (count < 5) buf[count++] = 0
					break@loop
				}
				else -> {
					if (c !in 0x21..0x75) throw PDFException("invalid ASCII85 stream")
					buf[count++] = (c - 0x21).toByte()
				}
			}
		}

		// A single character cannot encode even one byte.
		if (count == 1) throw PDFException("invalid ASCII85 stream")

		if (count == 0) {
			if (_eod) return false
			else throw PDFException("invalid ASCII85 stream")
		}

		// n characters yield n-1 bytes; for example, a final group of 3 characters gives 2 bytes.
		_rest = count - 1

		while (count < 5) buf[count++] = 84 // "u" - "!"

		var v = 0L
		// Long is needed because 85^5 exceeds Int.MAX_VALUE.
		for (i in 0 until 5) v = v * 85 + buf[i]

		// Store the _rest decoded bytes at the end of _buffer
		var shift = (4 - _rest) * 8
		var pos = _buffer.size - 1
		// Writes backwards from the end with a rising shift, so for _rest=2 the slots [2] and [3]
		// receive v>>24 and v>>16, the top two bytes.
		for (i in 0 until _rest) {
			_buffer[pos--] = ((v shr shift) and 0xFF).toByte()
			shift += 8
		}

		return true
	}
}
