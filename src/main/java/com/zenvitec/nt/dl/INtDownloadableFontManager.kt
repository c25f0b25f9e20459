package com.zenvitec.nt.dl

import java.io.File

/**
 * Font install hooks. Every call identifies the font by a string key.
 */
interface INtDownloadableFontManager
{
    /**
     * フォントがインストールされているかを確認します.
     *
     * @param key フォントを識別するためのキー
     * @return インストールされている場合は true
     */
    fun isFontInstalled(key: String): Boolean


    /**
     * フォントをインストールします.
     *
     * @param key フォントを識別するためのキー
     * @param file フォントがあるディレクトリ（zipファイルを展開した後のディレクトリ）
     * @return インストールに成功した場合は true
     */
    fun installFont(key: String, file: File): Boolean


    /**
     * フォントをアンインストールします.
     *
     * @param key フォントを識別するためのキー
     */
    fun uninstallFont(key: String?)


    /** システム情報のキー一覧 */
    val sysInfoKeys: Array<String>

}
