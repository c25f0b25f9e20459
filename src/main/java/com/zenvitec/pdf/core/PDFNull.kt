/*
 * Key lookups and index lookups both return this instance, contains is false, and count and
 * iteration are empty; isNull is the one way to tell it from a real empty dictionary or array.
 */
package com.zenvitec.pdf.core

/**
 * The PDF null object; also what lookups of missing entries give. It answers as an empty
 * dictionary and an empty array, so chained lookups through absent entries end in Null.
 */
class PDFNull internal constructor() : PDFObj() {
    override val type get() = Type.NULL
    override fun isNull(): Boolean = true

    override fun getUnresolved(key: String): PDFObj = this
    override fun contains(key: String): Boolean = false
    override val dic: Map<String, PDFObj> get() = emptyMap()

    override val count: Int get() = 0
    override fun getUnresolved(index: Int): PDFObj = this
    override fun iterator(): Iterator<PDFObj> = emptyList<PDFObj>().iterator()
}
