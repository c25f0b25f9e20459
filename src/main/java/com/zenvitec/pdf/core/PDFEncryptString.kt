package com.zenvitec.pdf.core

/**
 * String object whose stringVal always throws PDFException("encrypted").
 */
internal class PDFEncryptString: PDFString(EMPTY_BYTES) {
    override fun stringVal(): Nothing {
        throw PDFException("encrypted")
    }
}
