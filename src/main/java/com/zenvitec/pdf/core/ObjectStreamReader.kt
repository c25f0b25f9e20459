/*
 * Exposes each object inside a PDF object stream as its own bounded stream. The header holds N
 * pairs of object number and offset relative to First. initIndex parses that header through this
 * stream itself, and next() then skips the upper stream to each object in turn. _read stops at the
 * following object's offset. Callers must call next() before reading or using id.
 */
package com.zenvitec.pdf.core

internal class ObjectStreamReader(obj: PDFObj, private val _doc: IPDFDocument): PDFInputStream() {
    private val _upper = obj.openStream()
    private val _first = obj.get("First").intVal()
    private val _n = obj.get("N").intVal()
    private val _index = ArrayList<Pair<Int, Int>>()
    private var _pos: Int = 0
    private var _i = -1
    private var _next = _first

    init {
        initIndex()
    }

    val id get(): Int { return _index[_i].first }

    override fun close() {
        _upper.close()
    }

    private fun initIndex() {
        // each entry of the header takes at least one byte before First
        if (_first < 0 || _n < 0 || _n > _first) {
            throw PDFException("invalid object stream")
        }
        // _next still equals First here, so the parser cannot read past the header.
        val p = PDFParser(this, _doc)
        if (_n > 0) {
            var i = 0
            do {
                val id = p.eatInt(false)
                val offset = p.eatInt(false)
                // Keeps _first + offset from overflowing Int.
                if (offset < 0 || offset > Int.MAX_VALUE - _first) {
                    throw PDFException("invalid object stream")
                }
                _index.add(Pair(id, _first + offset))
                i++
            } while (i < _n)
        }
        // Sentinel entry so the last object reads to the end of the stream.
        _index.add(Pair(-1, Int.MAX_VALUE))
    }

    override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
        val len = kotlin.math.min(maxRead, _next - _pos)
        val n = _upper._read(buffer, offset, len)
        _pos += n
        return n
    }

    operator fun next(): Boolean {
        if (++_i >= _n) {
            return false
        } else {
            val pos = _index[_i].second
            // Offsets must not go backwards, because the upper stream only skips forward.
            if (pos < _pos) {
                throw PDFException("invalid object stream")
            }
            _upper.skip((pos-_pos).toLong())
            _pos = pos
            _next = _index[_i+1].second
            return true
        }
    }
}
