package com.zenvitec.pdf.core

/**
 * Interface for PDFDocument, used by core classes.
 */
interface IPDFDocument {
	fun decrypt(data: ByteArray, cryptoKey: ByteArray): ByteArray
	fun getCryptoKey(id: Int, gen: Int, stream: Boolean): ByteArray?
	fun getObject(id: Int, gen: Int): PDFObj
	/**
	 * offset and length locate the raw stream bytes, and cryptoKey may be null.
	 */
	fun openStream(offset: Long, length: Long, cryptoKey: ByteArray?): PDFInputStream
}
