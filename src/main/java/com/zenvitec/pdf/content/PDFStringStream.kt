/*
 * Serves a byte array as an input stream, copying from the current position. Once the bytes run
 * out, each read returns 0.
 */
package com.zenvitec.pdf.content

import com.zenvitec.pdf.core.PDFInputStream

class PDFStringStream(private val _str: ByteArray): PDFInputStream() {

    private var _pos = 0
    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        val rlen = minOf(maxRead, _str.size - _pos)
        _str.copyInto(buffer, offset, _pos, _pos + rlen)
        _pos += rlen
        return rlen
    }
}
