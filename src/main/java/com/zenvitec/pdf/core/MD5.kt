/*
 * Wraps the platform MD5 digest, and finalize resets it so it can hash again.
 */
package com.zenvitec.pdf.core

import java.security.MessageDigest

class MD5 {
    private val _hash: MessageDigest = MessageDigest.getInstance("MD5")

    fun update(data: ByteArray) {
        _hash.update(data);
    }

    fun finalize(): ByteArray {
        val result = _hash.digest()
        _hash.reset()
        return result
    }
}
