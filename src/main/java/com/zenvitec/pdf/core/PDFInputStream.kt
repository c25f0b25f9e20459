/*
 * Base stream in which subclasses implement _read, returning bytes copied with 0 meaning the end.
 * read adapts this to InputStream's -1 convention. readFromStream keeps reading until maxRead is
 * filled or the source ends. getPos and seek throw unless a subclass overrides them.
 */
package com.zenvitec.pdf.core

import java.io.EOFException
import java.io.InputStream

abstract class PDFInputStream: InputStream() {
    override fun read(): Int {
        val buf = ByteArray(1)
        return  if (_read(buf, 0, 1) < 1) -1 else buf[0].ubyte()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }
        val n = _read(buffer, offset, length)
        // A result of 0 from _read means the end of the data.
        return if (n == 0) -1 else n
    }

    protected fun readFromStream(stream: InputStream, buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var pos = offset
        var maxRead = maxRead
        while (maxRead > 0) {
            var n = -1
            try {
                n = stream.read(buffer, pos, maxRead)
            } catch (e: EOFException) { /* nop */}
            if (n <= 0) {
                break
            }
            pos += n
            maxRead -= n
        }
        return pos - offset
    }

    abstract fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int

    open fun getPos(): Long {
        throw NotImplementedError()
    }

    open fun seek(pos: Long) {
        throw NotImplementedError()
    }
}
