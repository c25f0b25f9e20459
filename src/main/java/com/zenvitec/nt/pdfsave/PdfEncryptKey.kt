/*
 * Wraps one object's RC4 key so that callers can encrypt byte arrays.
 */
package com.zenvitec.nt.pdfsave

import com.zenvitec.pdf.core.RC4

class PdfEncryptKey internal constructor(private val _key: ByteArray) {

    fun encrypt(data: ByteArray): ByteArray {
        return RC4.encrypt(data, _key)
    }
}
