/*
 * Loads a PDF from an in-memory byte buffer by writing it to a temporary file and opening it with
 * a PDFReader. The reader, the opened document and a shared reference to the temporary file are
 * kept until close releases all three.
 */
package com.zenvitec.un.pdf

import com.zenvitec.cm.CmUtils
import com.zenvitec.cm.SharedReference
import com.zenvitec.cm.TempFileRef
import com.zenvitec.df.sprite.pdf.PDFDocument
import com.zenvitec.df.sprite.pdf.PDFReader
import java.io.Closeable

class PdfDocumentRef(data: ByteArray, password: String? = null, ticket: String?=null) : Closeable {
    private var _reader: PDFReader? = PDFReader()
    private var _doc: PDFDocument? = null
    private var _fileRef: SharedReference<TempFileRef>? = null

    val document get() = _doc!!

    init {
        // The reference made here is closed when the use block ends, so the newRef taken on
        // success is what keeps the temporary file held afterwards.
        SharedReference(TempFileRef("_pdf", ".pdf")).use { tempFile ->
            val path = tempFile.get().file
            if (!CmUtils.saveBufferToFile(path, data)) {
                throw RuntimeException("load pdf failed")
            }
            val document = _reader!!.createDocument(path, password, ticket)
            if (document == null) {
                close()
                throw RuntimeException("load pdf failed")
            } else {
                _doc = document
                _fileRef = tempFile.newRef()
            }
        }
    }

    override fun close() {
        // A null _reader marks an already closed object, so a second close does nothing.
        if (_reader != null) {
            _doc?.close()
            _doc = null
            _reader?.release()
            _reader = null
            _fileRef?.close()
            _fileRef = null
        }
    }
}
