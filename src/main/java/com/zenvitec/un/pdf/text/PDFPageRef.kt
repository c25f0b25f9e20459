/*
 * Holds one page of a shared PdfDocumentRef for text search, with its own reference that keeps the
 * document open while the page is in use; pageIndex is one-based and is converted to zero-based
 * for lookup.
 */
package com.zenvitec.un.pdf.text

import com.zenvitec.cm.SharedReference
import com.zenvitec.pdf.PDFPage
import com.zenvitec.un.pdf.PdfDocumentRef
import java.io.Closeable

class PDFPageRef(doc: SharedReference<PdfDocumentRef>, pageIndex: Int) : Closeable  {

    private var _doc: SharedReference<PdfDocumentRef>? = doc.newRef()
    private var _page: PDFPage? = doc.get().document.getPageForTextSearch(pageIndex - 1)

	override fun close() {
        if (_doc != null) {
            _doc?.close()
            _doc = null
        }
        _page = null
	}

    val page: PDFPage get() = _page!!
}
