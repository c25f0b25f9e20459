/*
 * String object whose stringVal returns the stored array itself, not a copy.
 */
package com.zenvitec.pdf.core

open class PDFString internal constructor(protected val _val: ByteArray) : PDFObj() {
    override val type: Type
        get() = Type.STRING

    override fun stringVal(): ByteArray {
        return _val
    }
}
