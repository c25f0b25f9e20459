/*
 * Holds helpers that decode PDF strings, turn PDF arrays into rects and matrices, and open a
 * document from a file. A document that is still locked after the optional unlock is closed and
 * rejected.
 */
package com.zenvitec.pdf

import android.graphics.Matrix
import android.graphics.RectF

import com.zenvitec.pdf.core.MatrixUtil
import com.zenvitec.pdf.core.PDFObj

import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import kotlin.jvm.JvmStatic

object PDFUtil {
	private val PDFDocEncoding = Charset.forName("windows-1252")

	/**
	 * PDFの文字列表現をデコードする。
	 * 長さ２以上で始まる２バイトが0xFE、0xFFの場合はUTF-16-BEとして復号される。
	 * よってbyteArrayの先頭が0xFE、0xFFの場合は最初の文字が無視される。
	 */
	fun getDisplayString(data: ByteArray): String {
		return if (data.isEmpty())
			""
		else if( data.size>=2 && data[0] == 0xfe.toByte() && data[1] == 0xff.toByte() )
			// The UTF-16BE decoder keeps the FE FF byte-order mark as a U+FEFF character, and
			// substring(1) removes it.
			String(data, Charsets.UTF_16BE).substring(1)
		else
			String(data, PDFDocEncoding)
	}

	fun rectFromArray(arr: PDFObj): RectF {
		val x0 = arr[0].floatVal()
		val y0 = arr[1].floatVal()
		val x1 = arr[2].floatVal()
		val y1 = arr[3].floatVal()
		// Corners may come in any order: an array of 612,792,0,0 gives negative sizes, which
		// makeRect normalizes to 0,0,612,792.
		return makeRect(x0, y0, x1 - x0, y1 - y0)
	}

	fun makeRect(x: Float, y: Float, w: Float, h: Float): RectF {
		val xr = if (w >= 0f) Pair(x, x + w) else Pair(x + w, x)
		val yr = if (h >= 0f) Pair(y, y + h) else Pair(y + h, y)
		return RectF(xr.first, yr.first, xr.second, yr.second)
	}

	fun matrixFromArray(arr: Iterable<PDFObj>): Matrix {
		return MatrixUtil.matrix(arr.map { it.floatVal() })
	}

	/**
	 * ファイルからPDFを読み込む。
	 * パスワードが必要なPDFの場合、例外が発生する。
	 */
	@JvmStatic
	fun loadPdf(stream: RandomAccessFile, password:String? = null):PDFDocument {
		val file = PDFFile(stream)
		val doc = PDFDocument(file)
		doc.load()
		// An empty password skips unlock, so only unencrypted files pass. The caller owns the
		// returned document and must close it.
		if( password!=null && password.isNotEmpty() ) {
			doc.unlock(password.toByteArray(StandardCharsets.US_ASCII))
		}
		if( doc.isLocked() ) {
			doc.close()
			throw Exception("password needed")
		}
		return doc
	}
}
