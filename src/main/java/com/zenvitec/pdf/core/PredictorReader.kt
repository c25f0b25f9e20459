/*
 * Undoes PNG row predictors. fill reads one predictor byte and a row of columns*_colors bytes,
 * then rebuilds the row against the previous one. _read hands the row out piecewise through _rest.
 */
package com.zenvitec.pdf.core

internal class PredictorReader(upper: PDFInputStream, columns: Int, private val _colors: Int) : FilterStream(upper) {
    private var _rest = 0
    private val _rowSize = columns * _colors
    private val _prev = ByteArray(_rowSize)
    /**
     * The first _colors bytes are never written and stay zero as the left neighbour of the first
     * pixel. With colors 3 and columns 2 the row is 9 bytes, output from index 3.
     */
    private val _row = ByteArray(_rowSize + _colors)
    private val _ul = ByteArray(_colors)

    private fun row(i: Int): Int {
        return _row[i].ubyte()
    }
    private fun prev(i: Int): Int {
        return _prev[i].ubyte()
    }
    private fun ul(i: Int): Int {
        return _ul[i % _colors].ubyte()
    }

    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        var offset = offset
        var maxRead = maxRead
        var i = offset

        while (maxRead > 0) {
            if (_rest == 0 && !fill()) break

            val n = minOf(_rest, maxRead)
            System.arraycopy(_row, _row.size - _rest, buffer, offset, n)
            _rest -= n
            offset += n
            maxRead -= n
        }

        return offset - i
    }

    private fun fill(): Boolean {
        val predictor = _upper.read()
        if (predictor < 0) return false

        // A short row ends the stream, and its partial bytes are dropped.
        if (_upper._read(_row, _colors, _rowSize) < _rowSize) return false

        _ul.fill(0)
        for (i in 0 until _rowSize) {
            val n = _colors + i
            when (predictor) {
                1 -> _row[n] = (row(n) + row(i)).toByte()
                2 -> _row[n] = (row(n) + prev(i)).toByte()
                3 -> _row[n] = (row(n) + (row(i) + prev(i)) / 2).toByte()
                4 -> _row[n] = (row(n) + paeth(row(i), prev(i), ul(i))).toByte()
            }
            // Saving the old _prev value lets ul(i) return the upper-left byte. Predictor 0 or an
            // unknown one leaves the bytes as read.
            _ul[i % _colors] = _prev[i]
            _prev[i] = _row[n]
        }

        _rest = _rowSize
        return true
    }
}
