@file:JvmName("PDFDocumentKt")

package com.zenvitec.pdf

/**
 * Appended to the key hash when metadata is left unencrypted.
 */
internal val FF4 = byteArrayOf(0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte())
internal val EmptyString = ByteArray(0)

/**
 * Compares two ASCII strings.
 *
 * @param s1 An ASCII string.
 * @param s2 An ASCII string.
 * @return Returns 0 if s1 equals s2, a negative value if s1 sorts before s2, or a positive value otherwise.
 */
internal fun compareNames(s1: ByteArray, s2: ByteArray): Int {
    // Compares byte by byte. If one name is a prefix of the other, the shorter sorts first: "ab"
    // against "abc" gives -1.
    val n1 = s1.size
    val n2 = s2.size
    for (i in 0 until minOf(n1, n2)) {
        if ((s1[i].toInt() and 0xff) > (s2[i].toInt() and 0xff)) {
            return 1
        } else if ((s1[i].toInt() and 0xff) < (s2[i].toInt() and 0xff)) {
            return -1
        }
    }
    return n1 - n2
}
