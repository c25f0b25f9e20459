/*
 * Random-access, closeable byte source; BackwardReader uses size, seek and read to fetch the file
 * in reverse chunks.
 */
package com.zenvitec.pdf

import java.io.Closeable
import java.io.IOException

/**
 * @interface IPDFFile
 */
interface IPDFFile : Closeable {
    @get:Throws(IOException::class)
    val size: Long
    @get:Throws(IOException::class)
    val pos: Long
    @Throws(IOException::class)
    fun seek(offset: Long)
    @Throws(IOException::class)
    fun skip(length: Int)
    fun read(buffer: ByteArray, offset: Int, maxRead: Int): Int
}
