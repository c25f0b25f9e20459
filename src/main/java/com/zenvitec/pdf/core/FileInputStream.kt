/*
 * Adapts an IPDFFile to PDFInputStream, passing reads, skips and positioning straight through to
 * the file.
 */
package com.zenvitec.pdf.core

import com.zenvitec.pdf.IPDFFile

/**
 * PDF stream which input from IPDFFile.
 */
internal class FileInputStream(private val _file: IPDFFile) : PDFInputStream() {
	override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
		return _file.read(buffer, offset, maxRead)
	}

	/**
	 * Returns the requested length rather than a count reported by the file.
	 */
	override fun skip(length: Long): Long {
		_file.skip(length.toInt())
		return length
	}

	override fun getPos(): Long {
		return _file.pos
	}

	override fun seek(pos: Long) {
		_file.seek(pos)
	}
}
