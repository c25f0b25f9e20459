/*
 * Writes a new PDF from a source PDF and optional attached documents in a single pass over a
 * buffered file stream. Construction reserves the Info, Catalog and Pages object numbers up front,
 * so page objects can refer to their parent before it is written. save is meant to run once. It
 * writes the header, pages, catalog, info, optional encryption dictionary, attachment pages, cross
 * reference and trailer in that order, closes the file, and may then rewrite the header's version
 * digit in place.
 */
package com.zenvitec.nt.pdfsave

import com.zenvitec.df.controller.AttachmentsManager
import com.zenvitec.df.sprite.pdf.PDFOutputInfo
import com.zenvitec.noteanytime.NoteAnytimeApplication
import com.zenvitec.pdf.PDFUtil
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.Date

//ノートPDFを保存するためのクラス
internal class PdfSave(src: File,  //出力元PDFファイル
                       password: String?,  //入力PDFコンテンツのパスワード
                       private val _output: File,  //出力先PDFファイル
                       info: List<PDFOutputInfo>,  //添付PDFの出力情報
                       attachments: AttachmentsManager?  //読み込み済み外部PDFオブジェクト群
) : Closeable {
    private var _encrypt: PdfEncrypt? = null
    private val _stream: OutputStream = BufferedOutputStream(FileOutputStream(_output))
    private val _xref = PdfXref()
    private val _fileid = newUUID()
    private var _objidEncrypt = 0
    /**
     * _xref and _encrypt are initialised above because the writer and _bank take them at
     * construction.
     */
    private val _writer = PdfWriter(_stream, _xref, _encrypt)
    private val _bank: PdfPdf?  = attachments?.let { PdfPdf(_xref, _encrypt, info, it) }
    /**
     * These numbers are reserved before any page, so /Root, /Info and the pages' parent reference
     * are known early.
     */
    private val _objidInfo = _xref.addObject()
    private val _objidRoot = _xref.addObject()
    private val _objidPages = _xref.addObject()
    private val _src = PDFUtil.loadPdf(RandomAccessFile(src, "r"), password)

    override fun close() {
        _src.close()
        _stream.close()
    }

    @JvmOverloads
    fun save(title: String, indices: Iterable<Int>? = null) {
        // バージョン取得
        val pdfver = _src.getVersion().coerceAtLeast(PDFVER)
        saveHeader(pdfver)
        savePages(indices)
        saveCatalog()
        saveDocumentInformation(title)
        _objidEncrypt = _encrypt?.save(_writer) ?: 0  /*暗号化オブジェクト*/
        // _bank saves after savePages because copying the pages registers the attachment pages
        // they reference; the xref follows all objects, and the trailer needs _objidEncrypt set.
        _bank?.save(_writer)
        _xref.save(_writer)
        saveTrailer()
        //ここでcloseとstreamのフラッシュを行います.
        //  close()を行うと以降の保存処理を受け付けないようになります
        close()

        //添付PDFのバージョンが高い場合はヘッダーのバージョン番号を書き換える
        val pdf = _bank
        // The digit is patched only when an attachment needs a newer version than the header
        // already holds.
        if (pdf == null || pdf.maxVer <= pdfver) {
            //完了
        } else {
            RandomAccessFile(_output, "rw").use { out ->
                out.seek(7L)
                // Offset 7 is the digit after "%PDF-1.". With pdfver 4 and maxVer 7 it becomes
                // '7', and values above 9 are capped so the digit stays one character.
                out.writeByte('0'.toInt() + pdf.maxVer.coerceAtMost(9))
            }
        }
    }
    private fun saveHeader(ver: Int) {
        //最初の行はバイナリデータがASCIIファイルとしては無効なASCIIコードで構成されるバイナリファイルであることを宣言する行を記載する.
        //ASCII charactor区切り符で入力ファイル読み取り時のヘッダーが壊れないようにする
        _writer.write("%PDF-1.${ver}\n")
        _writer.write(byteArrayOf(0x25.toByte(), 0xe2.toByte(), 0xe3.toByte(), 0xcf.toByte(), 0xd3.toByte()))
        _writer.write("\n")
    }

    private fun getAppName(): String {
        val context = NoteAnytimeApplication.getInstance().getApplicationContext()
        val applicationInfo = NoteAnytimeApplication.getInstance().getApplicationInfo()

        //アプリケーションラベルのリソースIDを取得
        val labelRes = applicationInfo.labelRes
        return if (labelRes == 0) {
            //リソースIDに含まれていないときはmanifestに自分で書いた名前だと思われる
            applicationInfo.nonLocalizedLabel.toString()
        } else {
            //リソースIDで取り出したアプリケーション名を使う
            context.getString(labelRes)
        }
    }

    private fun saveDocumentInformation(title: String) {
        _writer.beginObject(_objidInfo)
        _writer.beginDictionary()
        _writer.write("/Title${LITERAL(title, _writer.key)}")
        _writer.write("/Producer${LITERAL(SAVERVER, _writer.key)}")
        _writer.write("/Creator${LITERAL(getAppName(), _writer.key)}")
        _writer.write("/CreationDate${TIME(Date(), _writer.key)}")
        _writer.endDictionary()
        _writer.endObject()
    }

    private fun saveCatalog() {
        _writer.beginObject(_objidRoot)
        _writer.beginDictionary()
        _writer.write("/Type/Catalog")
        _writer.write("/Pages ${OBJREF(_objidPages)}")
        _writer.endDictionary()
        _writer.endObject()
    }

    //indices_は保存するPDFのインデックスリスト
    //nullの場合は全ページを出力する
    private fun savePages(indices_: Iterable<Int>?) {
        // null means every page: a 10 page source gives 0..9, and an empty source gives an empty
        // range and /Count 0.
        val indices: Iterable<Int> = indices_ ?: IntRange(0, (_src.getPageCount()) - 1)

        val reader = PdfPdfCopy(_src, _xref, _writer.stream, _encrypt)
        //PDFページ選択保存用
        val listObjid = indices.mapIndexed { outIndex, pdfIndex ->
            val objid = _xref.addObject()
            //ページオブジェクトを保存
            reader.savePage(objid, pdfIndex, _objidPages, _bank)
            objid
        }
        //PDFページオブジェクトリスト出力は直前に行います
        _writer.beginObject(_objidPages)
        _writer.beginDictionary()
        _writer.write("/Type/Pages")
        _writer.write("/Count ${listObjid.size}")
        _writer.write("/Kids[")
        // fold supplies an empty separator before the first reference and a single space before
        // each later one.
        listObjid.fold("") { sep, objid ->
            _writer.write("${sep}${OBJREF(objid)}")
            " "
        }
        _writer.write("]")
        _writer.endDictionary()
        _writer.endObject()
    }

    private fun saveTrailer() {
        _writer.write("trailer\n")
        _writer.beginDictionary()
        // The count is raised by one so /Size also covers object 0.
        _writer.write("/Size ${_xref.getCount() + 1}")
        _writer.write("/Root ${OBJREF(_objidRoot)}")
        _writer.write("/Info ${OBJREF(_objidInfo)}")
        _writer.write("/ID[${(HEX(_fileid))}${(HEX(_fileid))}]")   // /ID[文書が作られたときのIDと最後に更新されたときのID]
        // /Encrypt is written only when save stored a nonzero object number from _encrypt.
        if (_objidEncrypt != 0) {
            _writer.write("/Encrypt ${OBJREF(_objidEncrypt)}")
        }
        _writer.endDictionary()
        _writer.write("startxref\n")
        _writer.write("${_xref.startxref}\n")
        _writer.write("%%EOF\n")
    }
}
