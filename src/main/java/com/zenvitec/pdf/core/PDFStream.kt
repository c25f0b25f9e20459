/*
 * Stream object: a dictionary plus the byte range of its data, which the parser sets through
 * setRange. openStream asks the document for that range with the stream's crypto key, returning it
 * raw for GET_RAW_STREAM and otherwise through filterStream.
 */
package com.zenvitec.pdf.core

class PDFStream internal constructor(dic: Map<String, PDFObj>, protected val _doc: IPDFDocument, protected val _cryptoKey: ByteArray?) : PDFDictionary(dic) {
    override val type: Type
        get() = Type.STREAM

    // an absolute offset of the stream data (not a /Length value)
    var offset: Long = 0
        private set

    var length: Long = 0
        private set

    override fun openStream(exclude: Int): PDFInputStream {
        if (contains("F")) throw PDFException("external file stream is not supported")

        val stream: PDFInputStream = _doc.openStream(offset, length, _cryptoKey)
        if (exclude == GET_RAW_STREAM) return stream

        return filterStream(stream, exclude, false)
    }

    internal fun setRange(offset: Long, length: Long) {
        this.offset = offset
        this.length = length
    }
}
