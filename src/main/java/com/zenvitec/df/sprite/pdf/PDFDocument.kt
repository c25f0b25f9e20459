/*
 * Gives one PDF file two lazily opened readers: an Android PdfRenderer for drawing pages and a
 * com.zenvitec.pdf reader for text search, page counts and annotation checks. getPage and
 * reopenFromPage keep at most one PDFPage open at a time through _currentPage, closing the
 * previous one before opening another. A page that has annotations is first flattened by PdfSave
 * into a one-page temporary file, and that file is then rendered in place of the original page.
 * close releases the page, both readers and every temporary file, and after that any access to
 * either reader throws IllegalStateException.
 */
package com.zenvitec.df.sprite.pdf

import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.SparseArray
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmUtils
import com.zenvitec.nt.pdfsave.PdfSave
import com.zenvitec.pdf.PDFUtil
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.io.use

private const val TAG = "PDFDocument"

/**
 * PDF文書。
 *
 * @property[_file][File] PDFファイル。
 * @property[ticket][String] チケット情報。
 */
class PDFDocument(private val _file: File, val ticket: String? = null) : Closeable {
    /**
     * The single open page; getPage hands it back unchanged when the same index is asked for
     * again.
     */
    private var _currentPage: PDFPage? = null
    private var _closed: Boolean = false
    private var _docForTextSearch: com.zenvitec.pdf.PDFDocument? = null

    private var _docForRender: PdfRenderer? = null
    private var _fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Maps a page number to its flattened temporary file, so each page is flattened at most once
     * until close deletes the files.
     */
    private val _flattenPages = SparseArray<File>()

    /**
     * close is idempotent, so calling it again here after an explicit close does nothing.
     */
    protected fun finalize() {
        this.close()
    }

    /**
     * ファイルをクローズする。
     */
    override fun close() {
        if (_closed) {
            return
        }
        _closed = true

        // The open page is closed before the renderer that produced it.
        _currentPage?.internalClose()
        _currentPage = null

        _docForRender?.close()
        _docForRender = null

        if (_fileDescriptor != null) {
            try {
                _fileDescriptor!!.close()
                _fileDescriptor = null
            } catch (e: IOException) {
                Log.e(TAG, "e=$e")
            }
        }

        _docForTextSearch?.close()
        _docForTextSearch = null

        clearFlattenPages()
    }

    fun size(): Int {
        // Uses whichever reader is already open, and opens the renderer only when neither is open.
        return when {
            _docForRender != null -> docForRender.pageCount
            _docForTextSearch != null -> docForTextSearch.getPageCount()
            else -> docForRender.pageCount
        }
    }

    private val docForRender: PdfRenderer
        get() {
            if (_closed) {
                throw IllegalStateException("file already closed")
            }

            val doc = _docForRender ?: run {
                // The descriptor is kept so that close can release it after the renderer.
                val fd = ParcelFileDescriptor.open(_file, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(fd)
                _docForRender = renderer
                _fileDescriptor = fd
                renderer
            }

            return doc
        }

    fun closeFromPage(page: PDFPage) {
        page.internalClose()

        if (_currentPage == page) {
            _currentPage = null
        }
    }

    /**
     * Opens a page again for an existing PDFPage; for a flattened page it also returns the new
     * one-page PDFDocument that holds the rendered page.
     */
    fun reopenFromPage(page: PDFPage, pageIndex: Int): Pair<PdfRenderer.Page, PDFDocument?> {
        val currentPage = _currentPage
        if (currentPage != null) {
            currentPage.internalClose()
            _currentPage = null
        }

        val flattenPage = _flattenPages[pageIndex]
        val result = if (flattenPage == null) {
            docForRender.openPage(pageIndex) to null
        } else {
            val flattenDoc = PDFDocument(flattenPage)
            // The flattened file holds only the requested page, so it is always page 0.
            flattenDoc.docForRender.openPage(0) to flattenDoc
        }

        _currentPage = page

        return result
    }

    /**
     * ページを取得する。
     * @param pageNo[Int] ページ番号。
     * @return[PDFPage] ページ。
     */
    fun getPage(pageNo: Int): PDFPage {
        val currentPage = _currentPage
        if (currentPage != null) {
            if (currentPage.index == pageNo) {
                return currentPage
            }

            currentPage.internalClose()
            _currentPage = null
        }

        // flatten returns null when the page has no annotations or flattening fails, and the page
        // is then opened directly from the renderer.
        val page = flatten(pageNo) ?: PDFPage(this, pageNo, docForRender.openPage(pageNo))

        // Below Android O, the text-search reader supplies a correction matrix for the rendered
        // page; if that fails, the error is logged and the page is returned uncorrected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                val pdfPage = docForTextSearch.getPage(pageNo)
                val matrix = pdfPage.renderCorrectionMatrix
                page.correctRenderPos(matrix)
            } catch (t: Throwable) {
                CmLog.error(t, "failed to get PDF page rotation")
            }
        }

        _currentPage = page
        return page
    }


    val docForTextSearch: com.zenvitec.pdf.PDFDocument
        get() {
            if (_closed) {
                throw IllegalStateException("file already closed")
            }

            val doc = _docForTextSearch ?: run {
                val loaded = PDFUtil.loadPdf(RandomAccessFile(_file, "r"))
                _docForTextSearch = loaded
                loaded
            }

            return doc
        }

    /**
     * テキスト検索用のページを取得する。（get for text search)
     * @param pageNo[Int] ページ番号。
     * @return[com.zenvitec.pdf.PDFPage] ページ。
     */
    fun getPageForTextSearch(pageNo: Int): com.zenvitec.pdf.PDFPage {
        return docForTextSearch.getPage(pageNo)
    }

    private fun needFlatten(pageNo: Int): Boolean {
        val page = getPageForTextSearch(pageNo)
        return page.annotationCount > 0
    }

    private fun flatten(pageNo: Int): PDFPage? {
        var flattenFile = _flattenPages[pageNo]
        // A cached file skips both the annotation check and the save.
        if (flattenFile == null) {
            try {
                if (!needFlatten(pageNo)) {
                    return null
                }

                flattenFile = File.createTempFile("_flat", ".pdf", getWORKDIR())
                val start = System.currentTimeMillis()
                // Saving only listOf(pageNo) produces a one-page file.
                PdfSave(_file, "", flattenFile, listOf(), null).use { s ->
                    s.save("", listOf(pageNo))
                }
                CmLog.debug("flatten PDF annotation : " + (System.currentTimeMillis() - start) + "msec")
                _flattenPages.put(pageNo, flattenFile)
            } catch (t: Throwable) {
                CmLog.error(t, "flatten PDF failed")
                flattenFile?.delete()
                return null
            }
        }

        val flattenDoc = PDFDocument(flattenFile, null)
        val flattenPage = flattenDoc.docForRender.openPage(0)
        return PDFPage(this, pageNo, flattenPage, flattenDoc)
    }

    /**
     * Each file is deleted before the map is emptied, because clearing first would lose the
     * references needed to find them.
     */
    private fun clearFlattenPages() {
        var i = 0
        val size = _flattenPages.size()
        while (i < size) {
            _flattenPages.valueAt(i++).delete()
        }

        _flattenPages.clear()
    }

    /**
     * Calls size(), so it throws once the document is closed.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        sb.append("{")
        sb.append("PDFDocument n=")
        sb.append(size())
        sb.append("}")

        return sb.toString()
    }

    companion object {
        private const val WORKDIRNAME = "com.zenvitec.df.sprite.pdf.work"

        private fun getWORKDIR(): File {
            val dir = File(CmUtils.getTemporaryDataDirectory(), WORKDIRNAME)
            // The result of mkdir is ignored, so an existing directory is reused.
            dir.mkdir()
            return dir
        }
    }
}
