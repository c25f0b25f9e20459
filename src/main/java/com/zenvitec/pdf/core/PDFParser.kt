package com.zenvitec.pdf.core

import java.nio.charset.StandardCharsets

internal interface ITokenVisitor {
    fun tokenSpace()

    fun token(token: ByteArray?, mayNumber: Boolean, isName: Boolean, ch: Int)

    fun literal(str: ByteArray?)
}

private const val TOKEN_END_STREAM: String = "endstream"

/**
 * Compares byte by byte against each char code, so only ASCII strings can match; a size mismatch
 * returns false at once.
 */
internal fun checkBytes(bin: ByteArray, str: String): Boolean {
    if (bin.size != str.length) return false
    for (i in 0 until str.length) {
        if (bin[i] != str[i].code.toByte()) return false
    }
    return true
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun syntaxError(msg: String): Nothing = throw PDFException(msg)

@Suppress("NOTHING_TO_INLINE")
internal inline fun isWhiteSpace(ch: Int): Boolean = CharType.isSpace2(ch)

internal val EMPTY_BYTES: ByteArray = ByteArray(0)

internal fun byteArrayToString(token: ByteArray): String = String(token, StandardCharsets.US_ASCII)

/**
 * Returns null when the token is not a valid Int, including out-of-range values; a null token
 * throws.
 */
internal fun tryParseInt(token: ByteArray?): Int? = byteArrayToString(token!!).toIntOrNull()

internal fun parseDouble(token: ByteArray?): Double = byteArrayToString(token!!).toDouble()

@Suppress("NOTHING_TO_INLINE")
internal inline fun isInvalidCryptoKey(cryptoKey: ByteArray?): Boolean = cryptoKey != null && cryptoKey.size < 5
