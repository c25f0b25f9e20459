/*
 * Base for decoders that read another stream; closing also closes it.
 */
package com.zenvitec.pdf.core

/**
 * Upper-level filter stream.
 */
internal abstract class FilterStream(protected val _upper: PDFInputStream) : PDFInputStream() {
	override fun close() {
		_upper.close()
		super.close()
	}
}
