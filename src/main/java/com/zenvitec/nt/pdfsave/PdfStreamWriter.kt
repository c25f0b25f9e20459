/*
 * Writes raw bytes, and strings as the low eight bits of each char.
 */
package com.zenvitec.nt.pdfsave

import java.io.OutputStream

open class PdfStreamWriter(protected val _stream: OutputStream) {

  fun write(buff: ByteArray) = _stream.write(buff)

  fun write(str: String) =
    write(ByteArray(str.length) { i -> str[i].code.toByte() })
}
