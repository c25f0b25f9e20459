/*
 * Reads an IPDFFile backwards from its end, loading up to 256 bytes at a time from just before the
 * last chunk and returning them highest offset first. A one-character pushback slot lets backLine
 * stop on a separator without losing it, and pos counts that slot.
 */
package com.zenvitec.pdf

import com.zenvitec.pdf.core.ubyte

class BackwardReader(val _file: IPDFFile) {
    // ***************************************************************************
    // Public Constants
    // ***************************************************************************
    companion object {
        // ***************************************************************************
        // Properties (Public Static Const)
        // ***************************************************************************
        const val EOF = -1
        const val LINE_BREAK = "\r\n \t\u0000"
    }

    // ***************************************************************************
    // Private Instance Variables
    // ***************************************************************************
    private var _buffer: ByteArray = ByteArray(256)
    /**
     * File offset of _buffer[0].
     */
    private var _top: Long
    private var _valid: Int
    /**
     * Unread bytes left in _buffer, handed out from index _pos - 1 down to 0.
     */
    private var _pos: Int
    /**
     * Single pushback slot, EOF when empty; a second ungetChar overwrites it.
     */
    private var _unget: Int

    // ***************************************************************************
    // Constructor
    // ***************************************************************************
    init {
        val size = _file.size
        _file.seek(size)
        _top = size
        _valid = 0
        _pos = 0
        _unget = EOF
    }

    // ***************************************************************************
    // Public Instance Methods
    // ***************************************************************************
    fun getChar(): Int {
        if (_unget != EOF) {
            val ch = _unget
            _unget = EOF
            return ch
        }

        if (_pos > 0) {
            _pos--
            return _buffer[_pos].ubyte()
        }

        if (_top == 0L) {
            return EOF
        }

        // With _top = 600 this reads 256 bytes from offset 344; with _top = 88 it reads all 88
        // bytes from offset 0.
        val bufLen = minOf(_top, _buffer.size.toLong()).toInt()
        _top -= bufLen

        _file.seek(_top)
        val readLen = _file.read(_buffer, 0, bufLen)
        if (readLen < bufLen)
            return EOF

        _valid = bufLen
        _pos = _valid
        _pos--
        return _buffer[_pos].ubyte()
    }

    fun ungetChar(ch: Int) {
        _unget = ch
    }

    /**
     * Space, tab and NUL count as separators along with CR and LF.
     */
    private fun isLineBreak(ch: Int): Boolean {
        return LINE_BREAK.indexOfFirst { it == ch.toChar() } >= 0
    }

    /**
     * Skips trailing separators, then counts bytes back to the next separator or the file start,
     * and returns that line's start offset and length; for "ab\ncd" read from the end it stops on
     * \n at offset 2 and returns (3, 2).
     */
    fun backLine(): Pair<Long, Int> {

        var len = 0
        var ch = getChar()

        if (ch == EOF)
            return -1L to 0

        while (isLineBreak(ch))
            ch = getChar()

        ungetChar(ch)

        ch = getChar()
        while (ch != EOF && !isLineBreak(ch)) {
            len++
            ch = getChar()
        }

        // The pushed-back separator makes pos land one past it, on the line's first byte.
        ungetChar(ch)
        return pos to len
    }

    // ***************************************************************************
    // Properties (Public)
    // ***************************************************************************
    /**
     * getter of pos
     */
    val pos: Long
        get() {
            // A pending pushback sits one byte beyond the buffer position.
            var p = _top + _pos
            if (_unget != EOF)
                p++
            return p
        }
}
