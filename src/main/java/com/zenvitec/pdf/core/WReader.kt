/*
 * Reads entries of a PDF cross-reference stream by pulling one whole entry into a buffer per
 * next() call and then decoding up to three fixed-width fields from it. The widths come from the
 * stream's W array, and cumulative offsets into the buffer are kept in _w. Call next() and check
 * that it returns true before reading fields with value() or get().
 */
package com.zenvitec.pdf.core

import java.io.Closeable

/**
 * PDFのXRefStreamの1エントリの高速なリーダークラス.
 *
 * エントリーサイズがW0+W1+W2のバイト長だ。 W0〜W2はこのクラス内部で格納している。
 * 大量の小さな入力の呼び出しでオーバーヘッドを減らすため、入力ストリームは内部で1エントリ分バッファリングする。
 */
internal class WReader(stream: PDFObj): Closeable {
    private val _reader: PDFInputStream = stream.openStream()
    private val _w = IntArray(4)
    private val _buf: ByteArray

    init {
        // Wパラメータを読む
        val w = stream.get("W")
        if (w.type != PDFObj.Type.ARRAY || w.count < 3) {
            throw PDFException("bad xref W")
        }
        val widths = IntArray(w.count) { w[it].intVal() }
        // Each width must be 0..8 so that a field fits into a Long.
        if (widths.any { it < 0 || it > Long.SIZE_BYTES }) {
            throw PDFException("bad xref W")
        }
        // バッファ確保
        _buf = ByteArray(widths.sum())

        // オフセット初期化
        _w[0] = 0
        // _w holds running offsets: W=[1,2,1] gives _w=[0,1,3,4], and field n spans _w[n] until
        // _w[n+1].
        _w[1] = widths[0]
        _w[2] = widths[1] + _w[1]
        _w[3] = widths[2] + _w[2]
    }

    override fun close() {
        _reader.close()
    }

    /**
     * 次のエントリに移動する.
     */
    fun next() = _reader._read(_buf, 0, _buf.size) == _buf.size

    /**
     * 現在のエントリから指定フィールドを読み取る.
     * @param n フィールド番号（0-2）
     * @param def デフォルト値
     * @return フィールドの値、なければデフォルト値
     */
    fun value(n: Int, def: Int): Long {
        // n must be 0..2, since _w[n+1] is read.
        var pos = _w[n]
        val end = _w[n + 1]

        // A zero-width field is absent, so the caller's default is returned.
        if (pos == end)
            return def.toLong()

        var num = 0L
        while (pos < end) {
            // Shifting left by 8 before each byte reads the field big-endian, so bytes 01 02 give
            // 258.
            num = (num shl 8) + _buf[pos++].ubyte()
        }
        return num
    }

    /**
     * 現在のエントリから指定フィールドを読み取る.
     * @param n フィールド番号（0-2）
     * @return フィールドの値、なければフィールド0は1、それ以外は0
     */
    fun get(n: Int): Long = value(n, if (n == 0) 1 else 0)
}
