/*
 * Collects the attached PDF pages that the output refers to and later copies them into the output
 * file. register reserves one output object number for each distinct ticket and page, and keeps it
 * in _refmap, so repeated requests for the same page share one object. save must run after all
 * register calls: it opens each ticket's document, raises maxVer to the highest version seen and
 * copies each page into its reserved number.
 */
package com.zenvitec.nt.pdfsave

import android.graphics.Matrix
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.SharedReference
import com.zenvitec.df.controller.AttachmentsManager
import com.zenvitec.df.sprite.pdf.PDFOutputInfo
import com.zenvitec.un.pdf.PdfDocumentRef
import com.zenvitec.un.pdf.text.getPdfDocument

//添付PDFのページを出力PDFへコピーします
class PdfPdf(private val _xref: PdfXref, private val _encrypt: PdfEncrypt?, private val _info: List<PDFOutputInfo>, private val _attachments: AttachmentsManager) {
    /**
     * Starts at PDFVER and only grows; PdfSave reads it after save to patch the header.
     */
    var maxVer = PDFVER
        private set
    private val _refmap = mutableMapOf<String, MutableMap<Int, Int>>()

    fun register(tag: Int): Pair<Int, Matrix> {
        val save_info = _info[tag]
        return _register(save_info.ticket, save_info.pageIndex) to save_info.matrix
    }

    //arguments
    //  ticket  　: PDFのチケット
    //  pageIndex : 保存するPDFのページインデックス
    //return
    //  ページに対応するオブジェクト番号を返す(未登録なら新しく割り当てる)
    private fun _register(ticket: String, pageIndex: Int): Int {
        val pageset = _refmap.getOrPut(ticket) { mutableMapOf() }
        return pageset.getOrPut(pageIndex) { _xref.addObject() }
    }
    fun save(writer: PdfWriter) {
        //計測
        val time_s = System.currentTimeMillis()
        for ((ticket, pageSet) in _refmap) {
            (_attachments.getPdfDocument(ticket) as SharedReference<PdfDocumentRef>?)?.use { pdfOjbRef ->
                val pdfDoc = pdfOjbRef.get().document.docForTextSearch
                maxVer = maxVer.coerceAtLeast(pdfDoc.getVersion())
                val reader = PdfPdfCopy(pdfDoc, _xref, writer.stream, _encrypt)
                // Pages are copied in ascending object number: pages 3 and 0 reserved as objects
                // 12 and 15 are written as 12, then 15.
                pageSet.toList().sortedWith(compareBy  { it.second }).forEach { (pageIndex, newIndex) ->
                    reader.savePage(newIndex, pageIndex)
                }
            }
        }
        CmLog.debug("copy PDF in PDF : ${System.currentTimeMillis() - time_s}msec")
    }
}
