package com.zenvitec.pdf.core

/**
 * Real PDF number. intVal and longVal truncate toward zero, so 2.7 gives 2 and -2.7 gives -2.
 */
class PDFDouble(private val _val: Double) : PDFObj() {
    override val type: Type
        get() = Type.DOUBLE

    override fun intVal(): Int {
        return _val.toInt()
    }

    override fun longVal(): Long {
        return _val.toLong()
    }

    override fun doubleVal(): Double {
        return _val
    }
}
