/*
 * Joins the streams of a contents object, which may be a single stream, an array of streams or
 * null, into one input read in order. The constructor opens every stream up front and sets
 * _current to the first. _read drains _current, moves on when a read returns 0, and close closes
 * them all.
 */
package com.zenvitec.pdf.content

import com.zenvitec.pdf.core.PDFException
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.PDFObj

class ContentStream(contents: PDFObj): PDFInputStream() {

    private val _streams: List<PDFInputStream>
    private val _enum: Iterator<PDFInputStream>
    private var _current: PDFInputStream?

    init
    {
        val list = mutableListOf<PDFInputStream>()

        when (contents.type)
        {
            PDFObj.Type.STREAM -> {
                list.add(contents.openStream())
            }

            PDFObj.Type.ARRAY -> {
                for (ref in contents) {
                    list.add(ref.openStream())
                }
            }

            PDFObj.Type.NULL -> {
            }

            else -> throw PDFException("invalid contents")
        }

        _streams = list
        _enum = _streams.iterator()
        if (_enum.hasNext()) {
            _current = _enum.next()
        } else {
            _current = null
        }
    }

    override fun close()
    {
        for (stream in _streams) {
            stream.close()
        }
        super.close()
    }

    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var pos = offset
        var n = maxRead
        while (_current != null && 0 < n) {
            val rlen = _current!!._read(buffer, pos, n)
            if (rlen == 0) {
                if (_enum.hasNext()) {
                    // ストリームの境目に空白を挟む
                    _current = _enum.next()
                    // A space goes between streams so the last token of one and the first of the
                    // next are not read as one. Reading streams a and b with room for 10 bytes
                    // returns the 3 bytes a, space, b.
                    buffer[pos] = ' '.code.toByte()
                    pos += 1
                    n -= 1
                } else {
                    // A null _current means every stream is exhausted, so later reads return 0.
                    _current = null
                    break
                }
            } else {
                pos += rlen
                n -= rlen
            }
        }
        return (pos - offset)
    }
}
