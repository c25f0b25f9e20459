/*
 * Creates a uniquely named file in a work folder under the app's temporary data directory and
 * deletes it on close; the companion creates the folder once, and clear empties it.
 */
package com.zenvitec.cm

import java.io.Closeable
import java.io.File
import java.io.IOException

/** 作業フォルダ名  */
private const val WORKDIR = "com.zenvitec.cm.TempFileRef"

/**
 * 一時ファイルを表すクラス。
 */
class TempFileRef @Throws(IOException::class) constructor(prefix: String, suffix: String) : Closeable {

    /** 一時ファイル  */
    private var fileRef: File? = File.createTempFile(prefix, suffix, TEMP_FOLDER)


    /** 一時ファイルを取得します。  */
    val file: File
        get() = fileRef!!


    /**
     * 一時ファイルを破棄します。
     */
    override fun close() {
        fileRef?.delete()
        // After close, the file property throws from its non-null assertion.
        fileRef = null
    }


    companion object {
        /** 一時フォルダ  */
        private val TEMP_FOLDER = File(CmUtils.getTemporaryDataDirectory(), WORKDIR).apply { mkdir() }


        /**
         * 一時フォルダー内のファイルをすべて削除します。
         */
        @JvmStatic
        fun clear() {
            // listFiles returns null if the folder is missing, and non-empty subfolders are not
            // deleted.
            TEMP_FOLDER.listFiles()?.forEach { it.delete() }
        }
    }
}
