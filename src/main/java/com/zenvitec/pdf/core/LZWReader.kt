/*
 * Decodes LZW-compressed data where the code width grows one code early. getBits pulls
 * variable-width codes from the upper stream. fill decodes codes into _buffer until it meets a
 * clear or end-of-data code. _read hands out those bytes and calls fill again once they run out.
 * Each fill starts with an empty table, so a clear code just ends one batch.
 */
package com.zenvitec.pdf.core

import kotlin.math.min

internal class LZWReader(upper: PDFInputStream, earlyChange: Boolean): FilterStream(upper) {
    // dictionary entry: a run of `len` bytes starting at `pos` in _buffer
    private class Prev(val pos: Int, val len: Int)

    private var _bits = 0
    private var _restBits: Int = 0
    /**
     * Code width in bits, from 9 up to 12.
     */
    private var _codeBits = 9
    private var _eod = false
    private val _buffer = ArrayList<Byte>()
    private val _dic = ArrayList<Prev>()
    /**
     * Number of decoded bytes at the end of _buffer that have not yet been returned.
     */
    private var _rest: Int = 0

    init {
        if (!earlyChange) {
            throw PDFException("unsupported LZW")
        }
    }

    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var dst = offset
        var maxRead = maxRead
        while (maxRead > 0 && (_rest != 0 || fill())) {
            val len = min(_rest, maxRead)
            // The unread bytes are the last _rest entries of _buffer.
            var pos = _buffer.size - _rest
            if (len > 0) {
                var i = 0
                do {
                    buffer[dst++] = _buffer[pos++]
                } while (++i < len)
            }
            _rest -= len
            maxRead -= len
        }
        return dst - offset
    }

    private fun fill(): Boolean {
        if (_eod) {
            return false
        }
        clearTable()
        var code: Int
        while (true) {
            code = getBits(_codeBits)
            if (code < 0) {
                throw PDFException("invalid LZW stream")
            } else if (code == 256) {
                break
            } else if (code == 257) {
                break
            } else {
                val pos = _buffer.size
                val len: Int
                if (code < 256) {
                    _buffer.add(code.toByte())
                    // A literal's entry covers two bytes: this one and the first byte that the
                    // next code appends.
                    len = 2
                } else {
                    val prevIndex = code - 258
                    if (prevIndex >= _dic.size) {
                        throw PDFException("invalid LZW stream")
                    }
                    val prev = _dic[prevIndex]
                    var i = prev.pos
                    val l = prev.pos + prev.len
                    if (i < l) {
                        do {
                            // Adding bytes while copying lets a code refer to the entry just made,
                            // because its last byte is the first byte copied.
                            _buffer.add(_buffer[i++])
                        } while (i < l)
                    }
                    len = prev.len + 1
                }
                _dic.add(Prev(pos, len))
                // For example, at 9 bits, 254 entries give 254 + 258 = 512, so the width becomes
                // 10 bits.
                if (_dic.size + 258 >= 1 shl _codeBits && _codeBits < 12) {
                    if (++_codeBits > 12) {
                        throw PDFException("invalid LZW stream")
                    }
                }
            }
        }
        _rest = _buffer.size
        if (code == 257) {
            _eod = true
        }
        return true
    }

    private fun clearTable() {
        _dic.clear()
        _buffer.clear()
        _codeBits = 9
    }

    private fun getBits(n: Int): Int {
        var i = _restBits
        while (n > i) {
            _bits = _bits shl 8
            val b = _upper.read()
            if (b < 0) {
                return -1
            }
            _bits = _bits or b
            i = _restBits + 8
            _restBits = i
        }
        // Takes the top n of the i unused low bits. For example, n = 9 after two bytes shifts
        // right by 7, masks 0x1FF and leaves 7 bits.
        i = _bits shr (i - n) and (1 shl n) - 1
        _restBits -= n
        return i
    }
}
