/*
 * Parses a PDF content stream into Instruction objects, each an operator with the operands read
 * before it. readInstruction collects operands until an operator token, and getIterator or load
 * repeat it until end of input. A BI operator hands off to readBI and readIDLine, which read the
 * inline image dictionary and its raw data through EI and add them as a BI object to the
 * operator's arguments.
 */
package com.zenvitec.pdf.content

import com.zenvitec.pdf.core.IPDFDocument
import com.zenvitec.pdf.core.PDFDictionary
import com.zenvitec.pdf.core.PDFInputStream
import com.zenvitec.pdf.core.PDFObj
import com.zenvitec.pdf.core.PDFParser
import com.zenvitec.pdf.core.byteArrayToString
import com.zenvitec.pdf.core.checkBytes
import com.zenvitec.pdf.core.isWhiteSpace
import com.zenvitec.pdf.core.syntaxError

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * content stream の構文解析
 */
class ContentParser: PDFParser {

    /**
     * Holds an inline image's dictionary and raw bytes and reports itself as a stream. openStream
     * passes the bytes through filterStream with the caller's exclude value.
     */
    class BI(dic: Map<String,PDFObj>, private val _data: ByteArray): PDFDictionary(dic) {
        override val type: PDFObj.Type get() = PDFObj.Type.STREAM
        override fun openStream(exclude: Int): PDFInputStream {
            return filterStream(PDFStringStream(_data), exclude, true)
        }
    }

    constructor(input: PDFInputStream, doc: IPDFDocument): super(input, doc)

    /**
     * An ID token ends the instruction and names its operator, and every other token becomes an
     * operand. At end of input it returns an empty op, which getIterator treats as the stop
     * marker.
     */
    private fun readInstruction(): Instruction {
        val args = mutableListOf<PDFObj>()
        while (true) {
            val (type, data) = this.nextToken()
            when (type) {
                TokenType.EOF -> {
                    if (args.isNotEmpty()) syntaxError("abnormal content termination")
                    return Instruction("")
                }
                TokenType.ID -> {
                    // The tokens between BI and EI are read here, so they never reach the operand
                    // loop.
                    if (checkBytes(data, "BI")) args.add(this.readBI())
                    return Instruction(byteArrayToString(data), args)
                }
                else -> args.add(this.tokenToObject(type, data, null))
            }
        }
    }

    fun getIterator(): Sequence<Instruction> {
        return sequence {
            while (true) {
                val instruction = readInstruction()

                if (instruction.op == "") {
                    break
                } else {
                    yield(instruction)
                }
            }
        }
    }

    fun load(): List<Instruction> {
        return getIterator().toList()
    }

    override fun allowIndirectObject() = false

    /**
     * Reads pairs until the ID keyword. Keys must be names, and entries with a null value are
     * dropped.
     */
    private fun readBI(): PDFObj {
        val dic = mutableMapOf<String,PDFObj>()
        while (true) {
            val key = this.readObject()
            if (key == null) break
            if (key.type != PDFObj.Type.NAME) syntaxError("key must be a name")
            val value = this.readObject() ?: syntaxError("value expected")
            if (!value.isNull()) dic[key.name()] = value
        }

        // Exactly one whitespace byte after ID is consumed and not stored.
        if (!isWhiteSpace(this.eat())) syntaxError("invalid char")

        val buf = ByteArrayOutputStream()
        // Keeps appending lines until a line starting with EI ends the data. The line break before
        // EI stays in the data.
        while (this.readIDLine(buf) > 0) {}
        return BI(dic, buf.toByteArray())
    }

    private fun readObject(): PDFObj? {
        val (type, data) = this.nextToken()
        if (type == TokenType.ID && checkBytes(data, "ID")) return null
        return this.tokenToObject(type, data, null)
    }

    // 1 行分を buf に書き出し、読んだバイト数を返す。"EI" + 空白に達したら 0
    private fun readIDLine(buf: OutputStream): Int {
        // i counts how many bytes of EI the current line has matched. flg stays true only while
        // the line still begins with that prefix, so EI is recognised only at the start of a line.
        var i = 0
        var pos = 0
        var flg = true
        val end = byteArrayOf('E'.code.toByte(), 'I'.code.toByte())
        while (true) {
            val c = this.eat()
            pos += 1
            if (flg) {
                if (i < end.size) {
                    if (c.toByte() == end[i]) ++i else flg = false
                } else {
                    // EI followed by whitespace or end of input ends the data. EI followed by any
                    // other byte, as in EIx, is written out as ordinary data.
                    if (c < 0 || isWhiteSpace(c)) return 0
                    flg = false
                }
                // Bytes matched so far were held back and are written now. For a line starting EX,
                // E is written here and X below.
                if (!flg) buf.write(end, 0, i)
            }

            if (c < 0) break
            if (!flg) buf.write(c)

            if (c == 10) return pos
            if (c == 13) {
                val c2 = this.eat()
                if (c2 != 10) this.back(c2) else {
                    buf.write(c2)
                    pos += 1
                }
                return pos
            }
        }
        syntaxError("read error")
    }
}
