/*
 * Decodes PDF run-length data. readPreByte reads a length byte and sets _rest and _repeat, and
 * _read copies literal bytes or the repeated value, so one run may span several calls.
 */
package com.zenvitec.pdf.core

internal class RLEReader(upper: PDFInputStream) : FilterStream(upper) {
    private var _rest = 0
    private var _repeat = 0
    private var _eod = false

    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var offset = offset
        var maxRead = maxRead
        var i = offset

        while (maxRead > 0) {
            if (_rest == 0 && !readPreByte()) break

            val n = minOf(_rest, maxRead)
            if (_repeat < 0) {
                if (_upper._read(buffer, offset, n) < n) throw PDFException("invalid RLE stream")
            } else {
                for (j in 0 until n) {
                    buffer[j + offset] = _repeat.toByte()
                }
            }

            offset += n
            _rest -= n
            maxRead -= n
        }

        return offset - i
    }

    private fun readPreByte(): Boolean {
        if (_eod) return false

        val n = _upper.read()
        if (n < 0) throw PDFException("invalid RLE stream")

        // 128 marks the end of data; later reads return 0 bytes.
        if (n == 128) {
            _eod = true
            return false
        }

        if (n < 128) {
            _rest = n + 1
            _repeat = -1
        } else {
            // For example, 254 repeats the next byte 3 times, while 2 copies the next 3 bytes
            // literally, marked by _repeat -1.
            _rest = 257 - n
            _repeat = _upper.read()
            if (_repeat < 0) throw PDFException("invalid RLE stream")
        }

        return true
    }
}
