/*
 * Wraps the JCE RC4 cipher for streams and whole arrays; each call creates a fresh cipher, so its
 * keystream starts at the beginning.
 */
package com.zenvitec.pdf.core

import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.SecretKeySpec

internal object RC4 {
    fun getReader(upper: PDFInputStream, key: ByteArray): PDFInputStream {
        return CryptoStream(upper, createCipher(key))
    }

    fun getWriter(downstream: OutputStream, key: ByteArray): OutputStream {
        return CipherOutputStream(downstream, createCipher(key))
    }

    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        return createCipher(key).doFinal(data)
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        return encrypt(data, key)
    }

    private fun createCipher(key: ByteArray): Cipher {
        val c = Cipher.getInstance("RC4")
        // RC4 XORs data with a keystream, so decrypt mode also encrypts, and decrypt simply calls
        // encrypt.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "RC4"))
        return c
    }
}
