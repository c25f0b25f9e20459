/*
 * Records the file position when built and seeks back to it on close.
 */
package com.zenvitec.pdf.core

import com.zenvitec.pdf.IPDFFile
import java.io.Closeable

internal class SaveFilePos(private val file: IPDFFile) : Closeable {
    private val pos = file.pos

    override fun close() {
        file.seek(pos)
    }
}
