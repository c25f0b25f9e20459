/*
 * Writes PDF objects and streams and records each object's byte offset in the cross-reference
 * table. A stream object is written in this order: beginObject, beginDictionary, writeStreamProps,
 * endDictionary and beginStream, then the data, then closing the returned stream, then endObject.
 * The length is known only after the data, so /Length points at a separate object that endObject
 * writes afterwards. When encryption is set, each object gets its own key, which is used for its
 * strings and stream data.
 */
package com.zenvitec.nt.pdfsave

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

open class PdfWriter(stream: OutputStream, private val _xref: PdfXref?, private val _encrypt: PdfEncrypt?)
  : PdfStreamWriter(if (stream is PosStream) stream else PosStream(stream)) {

  private val xref
    get() = _xref!!

  /**
   * Counts every byte passed on, which gives the file offsets stored in the xref and the stream
   * length.
   */
  private class PosStream(private val _downstream: OutputStream) : OutputStream() {
    var position: Long = 0
      private set

    override fun close() = _downstream.close()

    override fun flush() = _downstream.flush()

    override fun write(b: ByteArray) {
      position += b.size
      _downstream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
      position += len.toLong()
      _downstream.write(b, off, len)
    }

    override fun write(b: Int) {
      ++position
      _downstream.write(b)
    }

  }

  private open class PlainStream(private val _writer: PdfWriter, protected val _stream: OutputStream) : OutputStream() {

    protected var _closed = false

    /**
     * A second close does nothing, so endstream is written only once; closing the chain flushes
     * the deflater before the length is measured.
     */
    override fun close() {
      if (_closed) return
      _closed = true

      _stream.flush()
      _stream.close()
      _writer.endStream()
    }

    override fun flush() = _stream.flush()

    override fun write(b: Int) = _stream.write(b)

    override fun write(b: ByteArray) = _stream.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = _stream.write(b, off, len)
  }

  private class FlateStream(writer: PdfWriter, stream: OutputStream) :
    PlainStream(writer, BufferedOutputStream(DeflaterOutputStream(stream)))

  private var _objid: Int = 0
  private var _objidLength: Int = 0
  private var _encrypt_key: PdfEncryptKey? = null

  val key
    get() = _encrypt_key

  fun beginObject(objid: Int): Int {
    _objid = objid
    _objidLength = 0

    xref.setObjectOffset(objid, current)
    write("$objid 0 obj\n")
    if (_encrypt != null)
      _encrypt_key = _encrypt.getKey(objid, 0)

    return objid
  }

  fun beginObject() = beginObject(xref.addObject())

  fun endObject() {
    write("endobj\n")
    if (_objidLength != 0) writeLengthObj()
    _encrypt_key = null
  }

  fun beginDictionary() = write("<<")

  fun endDictionary() = write(">>\n")

  private var _compress: Boolean = false

  private var _start: Long = 0

  fun writeStreamProps(compress: Boolean) {
    // Reserves the length object's number now, because the dictionary must refer to it before the
    // stream data exists.
    _objidLength = xref.addObject()
    write("/Length " + OBJREF(_objidLength))

    _compress = compress

    if (compress)
      write("/Filter/FlateDecode")
  }

  fun beginStream(): OutputStream {
    if (_objidLength == 0)
      throw Exception("writeStreamProps() not called")

    write("stream\n")
    _start = current

    // Keeps the file open when the caller closes the stream chain; compression wraps encryption,
    // so data is compressed first and then encrypted.
    var stream: OutputStream = PartialOutputStream(_stream)
    if (_encrypt != null) {
      val fs = _encrypt.filter(stream, _objid, 0)
      if (fs != null) stream = fs
    }

    return when {
      _compress -> FlateStream(this, stream)
      else -> PlainStream(this, stream)
    }
  }

  private var _length: Long = 0

  private fun endStream() {
    // Measures the bytes as stored in the file, after compression and encryption.
    _length = current - _start

    write("\n")
    write("endstream\n")
  }

  private fun writeLengthObj() {
    if (_objidLength == 0)
      return

    // Calling beginObject again resets _objidLength to zero, so the nested endObject writes no
    // further length object.
    beginObject(_objidLength)
    write("$_length\n")
    endObject()
  }

  val stream
    get() = _stream

  /**
   * The constructor always wraps the stream in PosStream, so this cast holds.
   */
  val current: Long
    get() = (_stream as PosStream).position

  private class PartialOutputStream(private val _downstream: OutputStream) : OutputStream() {

    override fun flush() = _downstream.flush()
    override fun close() {}

    override fun write(b: Int) = _downstream.write(b)

    override fun write(b: ByteArray) = _downstream.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) = _downstream.write(b, off, len)
  }
}
