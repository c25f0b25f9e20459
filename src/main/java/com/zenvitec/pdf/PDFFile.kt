/*
 * Adapts a RandomAccessFile to IPDFFile, with reads that repeat until the request is filled or no
 * more bytes come.
 */
package com.zenvitec.pdf

import com.zenvitec.pdf.core.PDFException

import java.io.RandomAccessFile

class PDFFile(private val _stream: RandomAccessFile) : IPDFFile {
    override fun close() {
        _stream.close()
    }

    override fun read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var n = maxRead
        var i = offset
        // Returns the bytes actually read, which is fewer than maxRead only at end of file.
        while (n > 0) {
            val nr = _stream.read(buffer, i, n)
            if (nr <= 0) {
                break
            }
            i += nr
            n -= nr
        }
        return i - offset
    }

    override fun skip(length: Int) {
        // Throws when fewer bytes than requested could be skipped.
        if (_stream.skipBytes(length) < length) {
            throw PDFException("skip failed")
        }
    }

    override fun seek(offset: Long) {
        _stream.seek(offset)
    }

    override val pos: Long
        get() = _stream.filePointer

    override val size: Long
        get() = _stream.length()
}
