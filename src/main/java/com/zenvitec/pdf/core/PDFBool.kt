package com.zenvitec.pdf.core

/**
 * Boolean PDF value, whose boolVal returns the stored flag.
 */
class PDFBool(private val _val: Boolean) : PDFObj() {
    override val type get() = Type.BOOL
    override fun boolVal(): Boolean { return _val }
}
