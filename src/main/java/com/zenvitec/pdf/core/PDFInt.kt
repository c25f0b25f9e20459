package com.zenvitec.pdf.core

/**
 * Integer PDF number, and longVal and doubleVal widen it without loss.
 */
class PDFInt(private val _val: Int) : PDFObj() {
    override val type: Type
        get() = Type.INT

    override fun intVal(): Int {
        return _val
    }

    override fun longVal(): Long {
        return _val.toLong()
    }

    override fun doubleVal(): Double {
        return _val.toDouble()
    }
}
