/*
 * Indirect reference; resolve() asks the document for object id, generation gen.
 */
package com.zenvitec.pdf.core

class PDFRef internal constructor(val id: Int, val gen: Int, private val _doc: IPDFDocument) : PDFObj() {
    override val type: Type
        get() = Type.REFERENCE

    override fun resolve(): PDFObj = _doc.getObject(id, gen)
}
