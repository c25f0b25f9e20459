/*
 * Lets a downloader be told to stop its current download.
 */
package com.zenvitec.nt.dl

interface INtCancellableDownloader
{
    /**
     * キャンセル処理を行います.
     */
    fun cancelDownload()
}
