/*
 * Streams the byte range of size bytes that starts at pos in a file through a 4096-byte window.
 * Bytes left in the window are served first. Small reads refill the window, and large reads go
 * straight into the caller's buffer.
 */
package com.zenvitec.pdf

import com.zenvitec.pdf.core.PDFException
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.ubyte

import kotlin.math.min

internal class RawReader(private val _file: IPDFFile, pos: Long, size: Long): PDFInputStream() {
	private val _window = ByteArray(0x1000)
	private var _pos:Long = pos
	private var _size:Long = size
	private var _cur = 0
	private var _rest = 0

	override fun read():Int {
		return if( _rest>0 ) {
			_rest--
			_window[_cur++].ubyte()
		} else {
			super.read()
		}
	}

	override fun _read(buffer: ByteArray, offset:Int, length: Int):Int {
		var off = offset
		var len = length
		if( _rest>0 ) {
			val size = min(len, _rest)
			_window.copyInto(buffer, off, _cur, _cur +size)
			len -= size
			_rest -= size
			_cur += size
			off += size
			if( len==0 ) {
				return off-offset
			}
		}
		// The file is seeked on every refill because only _pos records where this range continues.
		_file.seek(_pos)
		// A request of at least the window size bypasses the window but is capped by the bytes
		// left in the range.
		if( len>=_window.size ) {
			val len1 = min(len.toLong(), _size).toInt()
			if( _file.read(buffer, off, len1) < len1 ) {
				throw PDFException("read error")
			}
			_pos += len1
			_size -= len1
			off += len1
		} else {
			val len2 = min(_window.size.toLong(), _size).toInt()
			if( _file.read(_window, 0, len2) <len2 ) {
				throw PDFException("read error")
			}
			_pos += len2
			_size -= len2
			val len1 = min(len, len2)
			_window.copyInto(buffer, off, 0, len1)
			off += len1
			// A 100-byte read fills 4096 bytes, returns 100 and leaves _rest at 3996 and _cur at
			// 100.
			_rest = len2 -len1
			_cur = len1
		}

		return off - offset
	}
}
