package com.zenvitec.pdf.core

/**
 * PDF name object whose name() returns the stored text.
 */
class PDFNameObj(private val _val: String) : PDFObj() {
    override val type get() = Type.NAME
    override fun name(): String { return _val }
}
