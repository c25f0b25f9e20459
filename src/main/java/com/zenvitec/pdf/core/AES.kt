package com.zenvitec.pdf.core

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES decryption utility for PDF data.
 * Uses AES-CBC with PKCS#5 padding via javax.crypto.
 */
object AES {
	private const val IV_LENGTH = 16

	/**
	 * Creates a decrypting stream reader for AES-CBC encrypted PDF data.
	 * Reads the 16-byte IV from the upper stream, then wraps it with a CipherInputStream.
	 */
	fun getReader(upper: PDFInputStream, key: ByteArray): PDFInputStream {
		// CBC needs the IV before anything can be decrypted, so the first 16 bytes of the stream
		// are taken as the IV.
		val iv = ByteArray(IV_LENGTH)
		upper.read(iv)
		return CryptoStream(upper, createCipher(key, iv))
	}

	/**
	 * Decrypts raw AES-CBC encrypted data (without reading IV from a stream).
	 * The first 16 bytes of input are treated as the IV.
	 */
	fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
		// Input shorter than 16 bytes makes copyOfRange throw.
		val iv = data.copyOfRange(0, IV_LENGTH)
		val encrypted = data.copyOfRange(IV_LENGTH, data.size)
		val cipher = createCipher(key, iv)
		// doFinal removes the PKCS#5 padding, and bad padding makes it throw.
		return cipher.doFinal(encrypted)
	}

	private fun createCipher(key: ByteArray, iv: ByteArray): Cipher {
		val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
		val ivSpec = IvParameterSpec(iv)
		val keySpec = SecretKeySpec(key, "AES")
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
		return cipher
	}
}
