/*
 * Adds AttachmentsManager extensions that build PdfDocumentRef and PDFPageRef objects from an
 * attachment's data and cache them per ticket, logging and returning null when loading fails.
 */
package com.zenvitec.un.pdf.text

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.SharedReference
import com.zenvitec.df.controller.AttachmentsManager
import com.zenvitec.un.pdf.PdfDocumentRef

private const val CACHE_TYPE_SPRITE_PDF = "pdfdocument"

fun AttachmentsManager.getPdfDocument(ticket:String, password: String? = null): SharedReference<PdfDocumentRef>? {
	this.holdCache(CACHE_TYPE_SPRITE_PDF)
	return getData(ticket, CACHE_TYPE_SPRITE_PDF) { blob ->
        try {
			PdfDocumentRef(blob.data, password, ticket);
        } catch (e: Exception) {
            CmLog.error(e, "failed to load PDF")
            null
        }
    }
}

fun AttachmentsManager.getPdfPage(ticket:String, pageIndex:Int):SharedReference<PDFPageRef>? {
	val ref = getPdfDocument(ticket)
	// use closes this call's document reference when the block ends, while each PDFPageRef holds
	// its own reference through newRef.
	return ref?.use {
		// For example, page 3 is cached under "pdfpage:3" among the ticket's entries.
		val cacheKey = "pdfpage:${pageIndex}"
		val cache = getCache<PDFPageRef>(ticket, cacheKey)
		if (cache != null) {
			cache
		} else {
			try {
				// This return leaves the whole function from inside the lambda, and use still
				// closes ref.
				return setCache(ticket, cacheKey, PDFPageRef(ref, pageIndex))
			} catch (e:Exception) {
				CmLog.error(e, "failed to read pdf page $pageIndex")
				null
			}
		}
	}
}
