/*
 * Receives download begin, progress, cancel-enabled and end events, plus the managing
 * NtResourceDownloadManager.
 */
package com.zenvitec.nt.dl

interface INtDownloadProgressListener
{
    //  Download ダウンロード開始
    fun onDownloadBegin(messageId: Int, count: Int, total: Int)

    fun onDownloadProgress(percent: Int)

    fun onDownloadCancelEnabled()

    fun onDownloadEnd()

    fun connectManager(manager: NtResourceDownloadManager)
}
