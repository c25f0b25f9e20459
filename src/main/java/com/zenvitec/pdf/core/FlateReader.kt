package com.zenvitec.pdf.core

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.InflaterInputStream

/**
 * Flate (Deflate) stream decoder.
 *
 * Uses Java's `InflaterInputStream`, which decodes lazily on `read()` calls.
 *
 * Note: Java's InflaterInputStream automatically skips zlib headers.
 */
internal class FlateReader(upper: PDFInputStream) : FilterStream(upper) {
	/**
	 * Reads inflate lazily from upper through a buffer.
	 */
	private val _decoder = BufferedInputStream(InflaterInputStream(upper))

	/**
	 * Closing _decoder closes upper through the wrapped streams.
	 */
	override fun close() {
		_decoder.close()
	}

	override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
		return readFromStream(_decoder, buffer, offset, maxRead)
	}
}
