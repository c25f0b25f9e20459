/*
 * Maps object number and generation to where each PDF object lives, read from classic xref tables,
 * xref streams, or a front-to-back scan. read and readSequential fill _table and return the
 * trailer. getObj then loads an entry lazily, from its file offset or by decoding its object
 * stream, and caches it in the Entry. Prev links are followed after the current section, and add
 * never overwrites, so the section read first wins.
 */
package com.zenvitec.pdf.core

import com.zenvitec.pdf.IPDFFile

internal class PDFXRef(val _doc: IPDFDocument) {
    var isInit = false
        private set

    private val _table = mutableMapOf<Pair<Int, Int>, Entry>()

    /**
     * File offsets of xref sections already read; readPrev checks this so a Prev chain that loops
     * back stops instead of recursing forever.
     */
    private val _sections = mutableSetOf<Long>()

    /**
     * A negative object number means no indirect object starts at pos, so a classic table is read;
     * otherwise the object is taken as an xref stream. Either way the trailer dictionary is
     * returned.
     */
    fun read(file: IPDFFile, pos: Long): PDFObj {
        _sections.add(pos)
        file.seek(pos)
        val parser = PDFParser(FileInputStream(file), _doc)
        val (obj, num, _) = parser.readIndirectObject()
        return if (num < 0) {
            val trailer = readTable(parser, file)
            trailer
        } else {
            readStream(file, obj)
        }
    }

    /**
     * * オブジェクトの大まかなレイアウトを先頭から順に読み込む.
     *   テーブル/ストリームが壊れている可能性あり
     */
    fun readSequential(file: IPDFFile): PDFObj {
        file.seek(0)
        return FileInputStream(file).use { stream ->
            val parser = PDFParser(stream, _doc)
            var trailer: PDFObj
            // Objects are stored already parsed up to the first non-positive number, so getObj
            // never seeks for them.
            while (true) {
                val (obj, objNum, gen) = parser.readIndirectObject()
                if (objNum <= 0) {
                    isInit = true
                    trailer = parser.readTrailer()
                    break
                }
                _table[objNum to gen] = Entry(obj = obj)
            }
            trailer
        }
    }

    /**
     * Unknown ids give PDFObj.Null. SaveFilePos restores the file position after loading, so a
     * caller in mid-parse is not disturbed.
     */
    fun getObj(file: IPDFFile, id: Int, gen: Int): PDFObj {
        val entry = _table[id to gen] ?: return PDFObj.Null
        if (entry.obj == null) {
            SaveFilePos(file).use {
                if (entry.strm >= 0) {
                    if (gen != 0) throw PDFException("object generation in object stream must be 0")

                    // Loading the container may itself go through getObj; decoding it then fills
                    // every entry of that stream at once.
                    val objStrm = getObj(file, entry.strm, 0)
                    if (objStrm.type != PDFObj.Type.STREAM) throw PDFException("bad object stream")

                    decodeObjectStream(entry.strm, objStrm)
                    if (entry.obj == null) throw PDFException("object stream is broken")
                } else {
                    file.seek(entry.offset)
                    FileInputStream(file).use { stream ->
                        val (obj, objNum, objGen) = PDFParser(stream, _doc).readIndirectObject()
                        if (id != objNum || gen != objGen) throw PDFException("bad xref")
                        entry.obj = obj
                    }
                }
            }
        }
        return entry.obj!!.resolve()
    }

    private fun readTable(parser: PDFParser, file: IPDFFile): PDFObj {
        parser.eatEOL()
        // p marks the position after the last complete subsection, and the parser is rewound to it
        // before the trailer is read.
        var p = parser.getRawPos()
        while (true) {
            val num = parser.eatInt()
            if (num < 0) break

            val cnt = parser.eatInt()
            parser.eatEOL()

            // Each entry is exactly 20 bytes. Only in-use 'n' entries are added, but free ones
            // still count, so header '5 2' maps its entries to ids 5 and 6.
            val buf = ByteArray(20)
            if (cnt > 0) {
                var i = 0
                while (true) {
                    val n = parser.read(buf, 0, buf.size)
                    if (n < buf.size) throw PDFException("failed to read xref table")
                    val str = byteArrayToString(buf)
                    val m = XREF_ENTRY.find(str) ?: throw PDFException("failed to read xref table")
                    if (m.groups[3]!!.value == "n") {
                        val offset = m.groups[1]!!.value.toLong()
                        val gen = m.groups[2]!!.value.toInt()
                        add(num + i, gen, offset)
                    }
                    i++
                    if (i >= cnt) break
                }
            }

            p = parser.getRawPos()
        }

        parser.setRawPos(p)

        isInit = true
        val dic = parser.readTrailer()
        if (dic.contains("Prev")) readPrev(file, dic["Prev"].longVal())
        return dic
    }

    private fun readPrev(file: IPDFFile, pos: Long) {
        if (pos !in _sections) read(file, pos)
    }

    private fun readStream(file: IPDFFile, xref: PDFObj): PDFObj {
        WReader(xref).use { reader ->
            val ranges = mutableListOf<Pair<Int, Int>>()
            // Without Index the rows cover ids 0 to Size-1; Index holds start/count pairs, so [0 3
            // 10 2] gives ids 0, 1, 2, 10 and 11.
            if (!xref.contains("Index")) {
                val size = xref["Size"].intVal()
                ranges.add(0 to size)
            } else {
                val range = xref["Index"]
                val rangeCnt = range.count / 2
                if (rangeCnt > 0) {
                    var j = 0
                    while (true) {
                        val start = range[j * 2].intVal()
                        val count = range[j * 2 + 1].intVal()
                        ranges.add(start to count)
                        j++
                        if (j >= rangeCnt) break
                    }
                }
            }

            for ((start, count) in ranges) {
                for (i in 0 until count) {
                    if (!reader.next()) throw PDFException("stream is unexpectedly end")
                    // type 1: offset and generation, type 2: object stream number and index
                    val t = reader.get(0)
                    // Rows of any other type are consumed but add nothing.
                    if (t == 1L) {
                        val offset = reader.get(1)
                        val gen = reader.get(2).toInt()
                        add(i + start, gen, offset)
                    } else if (t == 2L) {
                        val strm = reader.get(1).toInt()
                        val index = reader.get(2).toInt()
                        addCompressed(i + start, strm, index)
                    }
                }
            }

            if (xref.contains("Prev")) readPrev(file, xref["Prev"].longVal())
        }

        return xref
    }

    private fun add(id: Int, gen: Int, offset: Long) {
        if (!_table.containsKey(id to gen)) _table[id to gen] = Entry(offset = offset)
    }

    private fun addCompressed(id: Int, strm: Int, index: Int) {
        // The index within the stream is kept in the offset field, keyed under generation 0.
        if (!_table.containsKey(id to 0)) _table[id to 0] = Entry(strm, index.toLong())
    }

    private fun decodeObjectStream(strm: Int, objStrm: PDFObj) {
        ObjectStreamReader(objStrm, _doc).use { reader ->
            while (reader.next()) {
                val o = PDFParser(reader, _doc).run {
                    readObject(null)
                }
                val entry = _table[reader.id to 0]
                // Only entries still pointing to this stream take the object, so an id whose kept
                // entry lies elsewhere is left alone.
                if (entry != null && entry.strm == strm) {
                    entry.obj = o
                }
            }
        }
    }

    /**
     * strm >= 0 marks an object inside an object stream, and offset then holds its index;
     * otherwise offset is a byte position.
     */
    private class Entry(val strm: Int = -1, val offset: Long = -1, var obj: PDFObj? = null)
}
