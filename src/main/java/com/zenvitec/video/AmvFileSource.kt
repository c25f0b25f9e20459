/*
 * A source that returns its file only while the file exists, and null otherwise.
 */
package com.zenvitec.video

import java.io.File

/**
 * A video that is already a local file.
 */
class AmvFileSource(val file: File) : AmvSourceBase() {
    override suspend fun getFileAsync(): File? = if (file.exists()) file else null
}
