/*
 * Formats the tokens of a PDF file as text: object references, literal and hex strings, names and
 * dates. The string helpers take an optional per-object key, and when one is given the bytes are
 * encrypted before they are written out.
 */
package com.zenvitec.nt.pdfsave

import com.zenvitec.pdf.core.ubyte
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

private const val ESCAPE_NAME = "#()<>[]{}/%"
private val TIME_FORMAT = SimpleDateFormat("yyyyMMddHHmmssX")

fun OBJREF(objref: Int) =
  "$objref 0 R"

fun LITERAL(str: String, key: PdfEncryptKey? = null): String {
  // Without a key and with only ASCII characters, the string is escaped and written directly;
  // otherwise it goes through BINARY as bytes.
  if (key == null && str.none { it > 0x7F.toChar() })
    return buildString {
      append('(')
      for (ch in str) {
        when (ch) {
          '(', ')', '\\' -> {
            append('\\').append(ch)
          }
          '\t' -> {
            append("\\t")
          }
          '\r' -> {
            append("\\r")
          }
          '\n' -> {
            append("\\n")
          }
          else -> if (ch < ' ') {
            // octal escape
            val n = ch.code
            // Control characters become a three-digit octal escape, so code 1 gives \001 and code
            // 27 gives \033.
            append('\\')
            append('0')
            append('0' + ((n shr 3) and 7))
            append('0' + (n and 7))
          } else {
            append(ch)
          }
        }
      }
      append(')')
    }

  val bytes = when {
    // Any non-ASCII character switches the string to UTF-16BE with a leading byte-order mark, the
    // form PDF text strings use for Unicode.
    str.any { it > 0x7F.toChar() } -> "\uFEFF$str".toByteArray(Charsets.UTF_16BE)
    else -> str.toByteArray(Charsets.US_ASCII)
  }
  return BINARY(bytes, key)
}

/**
 * Each byte from BINARY arrives as the char of the same value, so only line breaks, parentheses
 * and backslashes need escaping.
 */
private fun appendChar(b: StringBuilder, ch: Char) {
  when {
    ch == '\r' -> b.append("\\r")
    ch == '\n' -> b.append("\\n")
    ch == '(' || ch == ')' || ch == '\\' -> b.append('\\').append(ch)
    else -> b.append(ch)
  }
}

fun BINARY(bin_: ByteArray, key: PdfEncryptKey? = null): String {
  val bin = key?.encrypt(bin_) ?: bin_

  return buildString {
    append('(')
    for (b in bin)
      appendChar(this, b.ubyte().toChar())
    append(')')
  }
}

fun HEX(data_: ByteArray, key: PdfEncryptKey? = null): String {
  val data = key?.encrypt(data_) ?: data_

  return buildString {
    append('<')
    for (b in data)
      // Two uppercase hex digits per byte, so bytes 0x0A and 0xFF give <0AFF>.
      append(String.format("%02X", b.ubyte()))
    append('>')
  }
}

fun NAME(name: String): String {
  return buildString {
    append('/')
    for (ch in name) {
      when {
        // Spaces, control characters, non-ASCII characters and PDF delimiters become #XX, so "A B"
        // gives /A#20B.
        ch <= ' ' || ch >= 0x7F.toChar() || ch in ESCAPE_NAME -> {
          append(String.format("#%02X", ch.code))
        }
        else -> append(ch)
      }
    }
  }
}

fun TIME(dt: Date, key: PdfEncryptKey? = null) =
  LITERAL("D:" + TIME_FORMAT.format(dt) + "'00", key)

/**
 * A random 16-byte file identifier for the trailer's /ID (and the encryption key).
 */
fun newUUID(): ByteArray {
  val uuid = UUID.randomUUID()
  return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
}

/**
 * Cuts the bytes to size, or pads them with zeros up to it.
 */
internal fun resize(data: ByteArray, size: Int): ByteArray = data.copyOf(size)
