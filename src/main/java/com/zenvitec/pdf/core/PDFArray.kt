/*
 * PDF array object. getUnresolved returns Null past the end and throws only for negative indexes.
 * The iterator resolves each element as it is returned.
 */
package com.zenvitec.pdf.core

import java.util.NoSuchElementException

class PDFArray(protected val _array: List<PDFObj>) : PDFObj() {
    override val type get() = Type.ARRAY
    override val count get() = _array.size

    override fun getUnresolved(index: Int): PDFObj {
        if (index < 0) {
            throw IndexOutOfBoundsException()
        }
        return if (index >= _array.size) Null else _array[index]
    }

    override fun iterator(): Iterator<PDFObj> {
        return object: Iterator<PDFObj> {
            private var pos = 0

            override fun hasNext(): Boolean {
                return pos < count
            }

            override fun next(): PDFObj {
                if (pos >= count) {
                    throw NoSuchElementException()
                }
                return _array[pos++].resolve()
            }
        }
    }
}
