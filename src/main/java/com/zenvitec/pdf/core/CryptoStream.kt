/*
 * Serves bytes decrypted by a CipherInputStream that wraps the upstream PDF stream.
 */
package com.zenvitec.pdf.core

import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream

/**
 * Stream with encryption/decryption.
 * Uses javax.crypto.CipherInputStream to provide transparent decryption.
 */
class CryptoStream(
	private val _upper: PDFInputStream,
	cipher: javax.crypto.Cipher
) : PDFInputStream() {
	private val _stream = CipherInputStream(_upper, cipher)

	/**
	 * Closes the cipher stream, then the upstream stream explicitly.
	 */
	override fun close() {
		_stream.close()
		_upper.close()
		super.close()
	}

	override fun _read(buffer: ByteArray, offset: Int, maxRead: Int): Int {
		return readFromStream(_stream, buffer, offset, maxRead)
	}
}
