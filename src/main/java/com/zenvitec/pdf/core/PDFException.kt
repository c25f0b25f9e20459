package com.zenvitec.pdf.core

import android.util.Log

/**
 * Exception for bad PDF input, and each message is also logged under the tag pdf.
 */
class PDFException(msg: String): Exception(msg) {
    init {
        Log.d("pdf", msg)
    }
}
